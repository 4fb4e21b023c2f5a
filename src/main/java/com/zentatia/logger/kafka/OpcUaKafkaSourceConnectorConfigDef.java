/*
 * Declares every property key the connector accepts and builds the Kafka ConfigDef that gives each
 * key its type, default, importance and documentation. OpcUaKafkaSourceConnectorConfig looks
 * values up by these same constants, so renaming a key here changes the property that users must
 * set. configDef() builds a fresh definition on each call. Every entry has a default, so no
 * property is required, and values of the wrong type are rejected when the config object is
 * constructed.
 */
package com.zentatia.logger.kafka;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class OpcUaKafkaSourceConnectorConfigDef {

    /**
     * The work directory and script name default to "/home/appuser/opcua" and "start-logger.sh".
     * Both are plain strings with no validator, so any value is accepted.
     */
    public static final String OVL_WORK_DIR_CONFIG = "opcua.connector.work.dir";
    public static final String OVL_EXECUTABLE_NAME_CONFIG = "opcua.connector.executable.name";
    /**
     * Boolean with default true, read through checkIfProcessRunningAtStart().
     */
    public static final String OVL_CHECK_PROCESS_ON_START = "opcua.connector.check.process.on.start";
    /**
     * Declared LONG with a default of 60000 ms. validate() in the config class rejects values
     * below 5000, a bound that this definition itself does not enforce.
     */
    public static final String OVL_WAIT_PROCESS_STOP = "opcua.connector.wait.process.stop.timeout.ms";    
    public static final String TOPIC_CONFIG = "opcua.connector.out.topic";
    /**
     * Its default differs from the main topic's, so haTopic() falls back to the main topic only
     * when this key is set to an empty string.
     */
    public static final String HA_TOPIC_CONFIG = "opcua.connector.ha.out.topic";  
    /**
     * The poll interval defaults to 10000 ms and the healthcheck interval to 5000 ms; both are
     * LONG and neither has a range check.
     */
    public static final String POLL_INTERVAL_MS_CONFIG = "opcua.connector.poll.interval.ms";
    public static final String HEALTHCHECK_ENABLED_CONFIG = "opcua.connector.healthcheck.enabled";
    public static final String HEALTHCHECK_INTERVAL_MS_CONFIG = "opcua.connector.healthcheck.interval.ms";
    /**
     * Defaults to "SQLite"; the definition does not restrict the value to the two types named in
     * its documentation.
     */
    public static final String OVL_CONFIGDB_TYPE_CONFIG = "opcua.connector.configdb.type"; /* SQLite_or_PostgreSQL */   
    public static final String OVL_CONFIGDB_HOST_CONFIG = "opcua.connector.configdb.host"; /* PostgreSQL database */
    /**
     * Defaults to 0, which the config class returns as an empty string; the HA database port
     * behaves the same way.
     */
    public static final String OVL_CONFIGDB_PORT_CONFIG = "opcua.connector.configdb.port"; /* PostgreSQL database */
    public static final String OVL_CONFIGDB_USERNAME_CONFIG = "opcua.connector.configdb.username"; /* PostgreSQL database */
    /**
     * Declared as PASSWORD so that Kafka masks the value when the config is printed; the accessor
     * still returns the plain text.
     */
    public static final String OVL_CONFIGDB_PWD_CONFIG = "opcua.connector.configdb.pwd";
    public static final String OVL_CONFIGDB_PATH_CONFIG = "opcua.connector.configdb.path"; /* filename for SQLite or dbname for PostgreSQL */
    /**
     * Defaults to "http"; only validate() limits the value to "http" or "https".
     */
    public static final String OVL_PROTOCOL_CONFIG = "opcua.connector.protocol"; /* http_or_https */
    /**
     * INT with a default of 4880, so ovlPort() yields "4880" unless the key is set to a
     * non-positive number.
     */
    public static final String OVL_PORT_CONFIG = "opcua.connector.port";
    /**
     * Boolean declared with the string default "false", which ConfigDef parses into a Boolean when
     * the key is defined.
     */
    public static final String HA_CLUSTER_ENABLED = "opcua.connector.ha.cluster.enabled";
    public static final String HA_CLUSTER_ID = "opcua.connector.ha.cluster.id";
    public static final String HA_NODE_ID = "opcua.connector.ha.node.id";
    /**
     * INT declared with the string default "100", which ConfigDef parses the same way; a
     * non-numeric default here would make configDef() itself throw.
     */
    public static final String HA_PRIORITY = "opcua.connector.ha.priority";
    /**
     * The HA database host, user and password default to empty and the port to 0, while the
     * database and table names default to "ovlhadb" and "nodes".
     */
    public static final String HA_DB_HOSTNAME = "opcua.connector.ha.db.host.name";
    public static final String HA_DB_PORT = "opcua.connector.ha.db.port.number";
    public static final String HA_DB_USER = "opcua.connector.ha.db.user";
    public static final String HA_DB_PASSWORD = "opcua.connector.ha.db.password";
    public static final String HA_DB_NAME = "opcua.connector.ha.db.name";
    public static final String HA_DB_TABLENAME = "opcua.connector.ha.db.table.name";
    /**
     * The five HA timing options below are all INT. The health check interval and timeout default
     * to 1000 ms, the failure limit to 3, and the heartbeat interval and timeout to 1000. All five
     * pass through intToString, so a value of 0 or less becomes an empty string.
     */
    public static final String HA_HEALTH_CHECK_INTERVAL = "opcua.connector.ha.health.check.interval";
    public static final String HA_HEALTH_CHECK_TIMEOUT = "opcua.connector.ha.health.check.timeout";
    public static final String HA_MAX_HEALTH_CHECK_FAILURES = "opcua.connector.ha.max.health.check.failures";
    public static final String HA_HEARTBEAT_INTERVAL = "opcua.connector.ha.heartbeat.interval";
    public static final String HA_HEARTBEAT_TIMEOUT = "opcua.connector.ha.heartbeat.timeout";

    public static ConfigDef configDef() {
        // Each define call adds one key and returns the same ConfigDef, so the whole chain yields
        // a single definition; defining the same name twice would make ConfigDef throw.
        return new ConfigDef()
            .define(OVL_WORK_DIR_CONFIG, Type.STRING, "/home/appuser/opcua", 
                Importance.HIGH, "Work directory where OPC Ua Source Connector will be extracted and executed")
            .define(OVL_EXECUTABLE_NAME_CONFIG, Type.STRING, "start-logger.sh", 
                Importance.MEDIUM, "Executable or script name to run")
            .define(TOPIC_CONFIG, Type.STRING, "opcua-connector-out", 
                Importance.HIGH, "Topic name to redirect OPC UA Connector console output messages")
            .define(HA_TOPIC_CONFIG, Type.STRING, "opcua-connector-ha-out", 
                Importance.HIGH, "Topic name to redirect console output messages of the HA Service for the OPC UA Connector. If empty, messages are redirected to the same topic as for the connector.")
            .define(OVL_CONFIGDB_TYPE_CONFIG, Type.STRING, "SQLite", 
                Importance.MEDIUM, "Type of the database to store configuration settings: SQLite or PostgreSQL")
            .define(OVL_CONFIGDB_HOST_CONFIG, Type.STRING, "", 
                Importance.MEDIUM, "Host name of the PostgreSQL database. Not used if the database type is SQLite.")
            .define(OVL_CONFIGDB_PORT_CONFIG, Type.INT, 0, 
                Importance.MEDIUM, "Port number of the PostgreSQL database. Not used if the database type is SQLite.")
            .define(OVL_CONFIGDB_USERNAME_CONFIG, Type.STRING, "", 
                Importance.MEDIUM, "UserName to connect to the PostgreSQL database. Not used if the database type is SQLite.")
            .define(OVL_CONFIGDB_PWD_CONFIG, Type.PASSWORD, "", 
                Importance.MEDIUM, "Password to connect to the PostgreSQL database. Not used if the database type is SQLite.")
            .define(OVL_CONFIGDB_PATH_CONFIG, Type.STRING, "./data/config.db", 
                Importance.MEDIUM, "File name of the SQLite database (if the type is SQLite), or database name (if the type is PostgreSQL).")
            .define(OVL_PROTOCOL_CONFIG, Type.STRING, "http", 
                Importance.MEDIUM, "Protocol of the OPC UA Connector Configuration endpoint: http or https")
            .define(OVL_PORT_CONFIG, Type.INT, 4880,
                Importance.MEDIUM, "Port Number of the OPC UA Connector configiration endpoint.")
            .define(POLL_INTERVAL_MS_CONFIG, Type.LONG, 10000L, 
                Importance.MEDIUM, "Interval of polling wrapped OPC UA producer in milliseconds")
            .define(HEALTHCHECK_ENABLED_CONFIG, Type.BOOLEAN, true, 
                Importance.LOW, "Enable healthcheck of the wrapped OPC UA  Producer")
            .define(HEALTHCHECK_INTERVAL_MS_CONFIG, Type.LONG, 5000L, 
                Importance.LOW, "Healthcheck interval in milliseconds")
            .define(OVL_CHECK_PROCESS_ON_START, Type.BOOLEAN, true, 
                Importance.LOW, "At start check if the previous OPC UA Producer process stopped. Appied at connector task restart.")
            .define(OVL_WAIT_PROCESS_STOP, Type.LONG, 60000L, 
                Importance.LOW, "Duration in milliseconds to wait for stop of the previous OPC UA Producer process.")
            .define(HA_CLUSTER_ENABLED, Type.BOOLEAN, "false",
                Importance.HIGH, "True if this node is member node of the High Availability (HA) Cluster. Other HA options (excepting Cluster Id and Node Id) are applicable only when this option is False.")
            .define(HA_CLUSTER_ID, Type.STRING, "ha_cluster_1",
                Importance.HIGH, "ID of the HA cluster. This field is also used in log messages redirected to the Kafka topic.")
            .define(HA_NODE_ID, Type.STRING, "node_1",
                Importance.HIGH, "ID of this node in the HA cluster. This field is also used in log messages redirected to the Kafka topic..")
            .define(HA_PRIORITY, Type.INT, "100", 
                Importance.MEDIUM, "Priority of the node. If all nodes are operational, then the node with the highest priority bemoces an Active node.")
            .define(HA_DB_HOSTNAME, Type.STRING, "", 
                Importance.MEDIUM, "Host name of the database used to exchange HA hearbeat messages")
            .define(HA_DB_PORT, Type.INT, 0, 
                Importance.MEDIUM, "Port number of the database used to exchange HA hearbeat messages")
            .define(HA_DB_USER, Type.STRING, "", 
                Importance.MEDIUM, "User name to connect to the database used to exchange HA hearbeat messages")
            .define(HA_DB_PASSWORD, Type.PASSWORD, "", 
                Importance.MEDIUM, "Password to connect to the database used to exchange HA hearbeat messages")
            .define(HA_DB_NAME, Type.STRING, "ovlhadb", 
                Importance.MEDIUM, "Name of the database used to exchange HA hearbeat messages")
            .define(HA_DB_TABLENAME, Type.STRING, "nodes", 
                Importance.MEDIUM, "Name of the table in the database used to exchange HA hearbeat messages")
            .define(HA_HEALTH_CHECK_INTERVAL, Type.INT, 1000,  
                Importance.MEDIUM, "Interval (in ms) to check health of the wrapped OPC UA Source Connector application")
            .define(HA_HEALTH_CHECK_TIMEOUT, Type.INT, 1000, 
                Importance.MEDIUM, "Timeout (in ms) of the application health check calls")
            .define(HA_MAX_HEALTH_CHECK_FAILURES, Type.INT, 3, 
                Importance.MEDIUM, "Number of consecutive failures of application health check calls after which the application is considered as failed")
            .define(HA_HEARTBEAT_INTERVAL, Type.INT, 1000, 
                Importance.MEDIUM, "Interval to publish HA heartbeat messages in the database")
            .define(HA_HEARTBEAT_TIMEOUT, Type.INT, 1000, 
                Importance.MEDIUM, "Time elapsed since the last published hearbeat message, after which the node is considered as failed.");
    }    
}
