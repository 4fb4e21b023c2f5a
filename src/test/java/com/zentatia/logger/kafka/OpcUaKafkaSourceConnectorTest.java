/*
 * Tests the connector and its config. taskConfigs hands out one independent copy of the settings
 * given to start. Validation refuses some values, and the HA topic falls back in a set order.
 */
package com.zentatia.logger.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;

class OpcUaKafkaSourceConnectorTest {

    @Test
    void startHandsExactlyOneTaskItsOwnCopyOfTheSettings() {
        Map<String, String> props = new HashMap<>();
        props.put(OpcUaKafkaSourceConnectorConfigDef.OVL_WORK_DIR_CONFIG, "/tmp/opcua-connector-test");
        OpcUaKafkaSourceConnector connector = new OpcUaKafkaSourceConnector();
        connector.start(props);
        // Changing the caller's map after start must not reach the task settings, so start keeps
        // its own copy.
        props.put(OpcUaKafkaSourceConnectorConfigDef.OVL_WORK_DIR_CONFIG, "/tmp/changed-later");

        // Three tasks are requested, but only one config comes back.
        List<Map<String, String>> taskConfigs = connector.taskConfigs(3);
        assertEquals(1, taskConfigs.size());
        assertEquals(Map.of(OpcUaKafkaSourceConnectorConfigDef.OVL_WORK_DIR_CONFIG, "/tmp/opcua-connector-test"),
                taskConfigs.get(0));
        // Changing a returned map must not affect a later call, so each call returns a fresh copy.
        taskConfigs.get(0).put(OpcUaKafkaSourceConnectorConfigDef.OVL_PORT_CONFIG, "1");
        assertEquals(1, connector.taskConfigs(1).get(0).size());
    }

    @Test
    void startRefusesAnUpperCaseProtocolAndAShortStopTimeout() {
        OpcUaKafkaSourceConnector connector = new OpcUaKafkaSourceConnector();
        // The protocol check is case sensitive, and 4999 is one below the lowest accepted stop
        // wait.
        assertThrows(ConfigException.class,
                () -> connector.start(Map.of(OpcUaKafkaSourceConnectorConfigDef.OVL_PROTOCOL_CONFIG, "HTTPS")));
        assertThrows(ConfigException.class,
                () -> connector.start(Map.of(OpcUaKafkaSourceConnectorConfigDef.OVL_WAIT_PROCESS_STOP, "4999")));
    }

    @Test
    void anEmptyHaTopicFallsBackToTheMainTopic() {
        Map<String, String> props = new HashMap<>();
        props.put(OpcUaKafkaSourceConnectorConfigDef.TOPIC_CONFIG, "main-topic");
        // With no HA topic set, the HA topic's own default wins over the main topic; only an empty
        // HA topic falls back to the main one.
        assertEquals("opcua-connector-ha-out", new OpcUaKafkaSourceConnectorConfig(props).haTopic());
        props.put(OpcUaKafkaSourceConnectorConfigDef.HA_TOPIC_CONFIG, "");
        assertEquals("main-topic", new OpcUaKafkaSourceConnectorConfig(props).haTopic());
    }
}
