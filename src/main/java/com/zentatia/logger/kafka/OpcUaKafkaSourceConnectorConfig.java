/*
 * Wraps the connector's raw string properties in typed accessors backed by Kafka's AbstractConfig,
 * parsing them against the definition built by OpcUaKafkaSourceConnectorConfigDef.configDef().
 * Construction parses the values and fills in defaults, while validate() adds two range checks
 * that the caller must invoke separately. Integer options are returned as strings through
 * intToString, so a non-positive value becomes an empty string rather than a number. Password
 * options are unwrapped to plain text.
 */
package com.zentatia.logger.kafka;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigException;

public class OpcUaKafkaSourceConnectorConfig extends AbstractConfig {

    /**
     * Rejects any protocol other than exactly lowercase "http" or "https", so "HTTPS" fails, and
     * any process-stop wait under 5000 ms; the default of 60000 passes. Nothing in this class
     * calls it, so a caller must run it after construction to get these checks.
     */
    public void validate() throws ConfigException {
        if (!ovlProtocol().equals("http") && !ovlProtocol().equals("https")) {
                throw new ConfigException("Invalid protocol: " + ovlProtocol());
        }
        if (processExitWaitTimeout() < 5000) {
            throw new ConfigException("Invalid option opcua.connector.wait.process.stop.timeout.ms (less than 5000 ms");
        }
        
    }

    /**
     * Maps zero and negative values to an empty string, so a port left at its default of 0 yields
     * "" while 4880 yields "4880". Every int-backed accessor below goes through here.
     */
    private String intToString(Integer value) {
        if (value > 0) {
            return value.toString();
        }
        else {
            return "";
        }
    }
    
    /**
     * The parent constructor parses originals against the shared definition, fills in defaults for
     * missing keys and throws ConfigException for values that cannot be converted to the declared
     * type.
     */
    public OpcUaKafkaSourceConnectorConfig(Map<String, String> originals) {
        super(OpcUaKafkaSourceConnectorConfigDef.configDef(), originals);
    }

    public String workDir() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.OVL_WORK_DIR_CONFIG);
    }

    public String executableName() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.OVL_EXECUTABLE_NAME_CONFIG);
    }
   
    public String topic() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.TOPIC_CONFIG);
    }

    /**
     * Falls back to the main topic only when the HA topic is explicitly set to empty, because its
     * declared default is non-empty; for example, an empty value gives "opcua-connector-out".
     */
    public String haTopic() {
        String t = getString(OpcUaKafkaSourceConnectorConfigDef.HA_TOPIC_CONFIG);
        if (t == null || t.isEmpty()) {
            t = topic();            
        }
        return t;
    }

    public long pollIntervalMs() {
        return getLong(OpcUaKafkaSourceConnectorConfigDef.POLL_INTERVAL_MS_CONFIG);
    }

    public boolean healthcheckEnabled() {
        return getBoolean(OpcUaKafkaSourceConnectorConfigDef.HEALTHCHECK_ENABLED_CONFIG);
    } 

    public long healthcheckIntervalMs() {
        return getLong(OpcUaKafkaSourceConnectorConfigDef.HEALTHCHECK_INTERVAL_MS_CONFIG);
    }

    public String ovlConfigDbType() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.OVL_CONFIGDB_TYPE_CONFIG);
    }

    public String ovlConfigDbHost() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.OVL_CONFIGDB_HOST_CONFIG);
    }

    public String ovlConfigDbPort() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.OVL_CONFIGDB_PORT_CONFIG));
    }

    public String ovlConfigDbUsername() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.OVL_CONFIGDB_USERNAME_CONFIG);
    }

    /**
     * Unwraps the Password holder to its plain text; with the declared default this returns an
     * empty string.
     */
    public String ovlConfigDbPwd() {
        return getPassword(OpcUaKafkaSourceConnectorConfigDef.OVL_CONFIGDB_PWD_CONFIG).value();
    }

    public String ovlConfigDbPath() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.OVL_CONFIGDB_PATH_CONFIG);
    }

    public String ovlProtocol() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.OVL_PROTOCOL_CONFIG);
    }

    public String ovlPort() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.OVL_PORT_CONFIG));
    }

    /* HA Cluster options */

    public boolean haEnabled() {
        return getBoolean(OpcUaKafkaSourceConnectorConfigDef.HA_CLUSTER_ENABLED);
    }

    public String haDbClusterId() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.HA_CLUSTER_ID);
    }
    
    public String haNodeId() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.HA_NODE_ID);
    }

    /**
     * Priority is declared with the string default "100", which ConfigDef parses to an int, so
     * this returns "100" unless overridden; a priority of 0 or below comes back as "".
     */
    public String haPriority() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.HA_PRIORITY));
    }

    public String haDbHost() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.HA_DB_HOSTNAME);
    }

    public String haDbPort() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.HA_DB_PORT));
    }

    public String haDbUser() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.HA_DB_USER);
    }

    public String haDbPassword() {
        return getPassword(OpcUaKafkaSourceConnectorConfigDef.HA_DB_PASSWORD).value();
    }

    public String haDbName() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.HA_DB_NAME);
    }

    public String haDbTableName() {
        return getString(OpcUaKafkaSourceConnectorConfigDef.HA_DB_TABLENAME);
    }

    public String haHealthCheckInterval() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.HA_HEALTH_CHECK_INTERVAL));
    }

    public String haHealthCheckTimeout() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.HA_HEALTH_CHECK_TIMEOUT));
    }

    public String haMaxHealthCheckFailures() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.HA_MAX_HEALTH_CHECK_FAILURES));
    }

    public String haHeartbeatInterval() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.HA_HEARTBEAT_INTERVAL));
    }

    public String haHeartbeatTimeout() {
        return intToString(getInt(OpcUaKafkaSourceConnectorConfigDef.HA_HEARTBEAT_TIMEOUT));
    }

    public boolean checkIfProcessRunningAtStart() {
        return getBoolean(OpcUaKafkaSourceConnectorConfigDef.OVL_CHECK_PROCESS_ON_START);
    }

    /**
     * Read by validate(), which requires a value of at least 5000.
     */
    public long processExitWaitTimeout() {
        return getLong(OpcUaKafkaSourceConnectorConfigDef.OVL_WAIT_PROCESS_STOP);
    }
}
