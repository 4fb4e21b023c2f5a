/*
 * Tests the connector task, which starts an external collector process in a work directory and
 * returns what it reports as source records. Each test builds settings with props, using JUnit's
 * temporary directory and a port from freePort. It then calls start, reads records through
 * pollUntil or poll, and calls stop in a finally block so the started processes end even when an
 * assertion fails. recordOf picks one record from a polled list by a substring of its message
 * field.
 */
package com.zentatia.logger.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpcUaKafkaSourceConnectorTaskTest {

    @TempDir
    Path tmp;

    private final OpcUaKafkaSourceConnectorTask task = new OpcUaKafkaSourceConnectorTask();

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed on return, so only the
     * number is handed to the task.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Map<String, String> props(Path workDir, int port) {
        Map<String, String> props = new HashMap<>();
        props.put(OpcUaKafkaSourceConnectorConfigDef.OVL_WORK_DIR_CONFIG, workDir.toString());
        props.put(OpcUaKafkaSourceConnectorConfigDef.OVL_PORT_CONFIG, Integer.toString(port));
        // 5000 ms is the lowest stop wait the connector accepts, since 4999 is refused in the
        // connector test.
        props.put(OpcUaKafkaSourceConnectorConfigDef.OVL_WAIT_PROCESS_STOP, "5000");
        props.put(OpcUaKafkaSourceConnectorConfigDef.POLL_INTERVAL_MS_CONFIG, "100");
        return props;
    }

    // polls until a record's message passes the test, for at most 20 s
    private List<SourceRecord> pollUntil(Predicate<String> message) throws InterruptedException {
        List<SourceRecord> records = new ArrayList<>();
        // Records pile up across polls, so a matching record from an earlier poll still ends the
        // loop; there is no sleep between polls.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            records.addAll(task.poll());
            if (records.stream().anyMatch(r -> message.test(((Struct) r.value()).getString("message")))) {
                return records;
            }
        }
        // On timeout the error lists every record collected so far, which shows what did arrive.
        throw new AssertionError("no record came: " + records);
    }

    private static SourceRecord recordOf(List<SourceRecord> records, String text) {
        return records.stream().filter(r -> ((Struct) r.value()).getString("message").contains(text))
                .findFirst().orElseThrow();
    }

    @Test
    void startRunsProducerAndHaManagerAndStopEndsThem() throws Exception {
        // The work path keeps a "." segment, so start is run with a path that is not normalised.
        Map<String, String> props = props(Paths.get(tmp + "/./work"), freePort());
        props.put(OpcUaKafkaSourceConnectorConfigDef.HA_CLUSTER_ENABLED, "true");
        props.put(OpcUaKafkaSourceConnectorConfigDef.HA_CLUSTER_ID, "cluster_a");
        props.put(OpcUaKafkaSourceConnectorConfigDef.HA_NODE_ID, "node_b");
        List<Long> pids;
        try {
            task.start(props);
            // More than one pid is expected: the wrapper script and idako itself, as the assertion
            // message says.
            pids = task.findPidsByExecutableName("idako");
            assertTrue(pids.size() > 1, "the wrapper and idako: " + pids);
            // Waiting for the HA manager's message means both the producer and HA records can then
            // be looked up in the same accumulated list.
            List<SourceRecord> records = pollUntil(m -> m.contains("High Availability Node Manager"));

            SourceRecord producer = recordOf(records, "Industrial Data Collector");
            assertEquals("opcua-connector-out", producer.topic());
            Struct value = (Struct) producer.value();
            assertEquals("OPC UA Connector", value.getString("application"));
            assertEquals("cluster_a", value.getString("cluster"));
            assertEquals("node_b", value.getString("node"));
            SourceRecord ha = recordOf(records, "High Availability Node Manager");
            assertEquals("opcua-connector-ha-out", ha.topic());
            assertEquals("HA Service for OPC UA Connector", ((Struct) ha.value()).getString("application"));
        } finally {
            task.stop();
        }
        // After stop, each pid seen earlier must be gone; ProcessHandle.of gives empty for an
        // ended process, which counts as not alive.
        for (long pid : pids) {
            assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "pid " + pid);
        }
    }

    @Test
    void healthCheckReachesTheProducerOverHttpsAndFailsOnceItIsKilled() throws Exception {
        Map<String, String> props = props(tmp, freePort());
        props.put(OpcUaKafkaSourceConnectorConfigDef.OVL_PROTOCOL_CONFIG, "https");
        try {
            task.start(props);
            pollUntil(m -> m.contains("GET /health"));

            // Every idako process is killed forcibly, and then 20 polls, 100 ms apart, must raise
            // ConnectException within about 2 s.
            for (long pid : task.findPidsByExecutableName("idako")) {
                ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
            }
            assertThrows(ConnectException.class, () -> {
                for (int i = 0; i < 20; i++) {
                    task.poll();
                    Thread.sleep(100);
                }
            });
        } finally {
            task.stop();
        }
    }

    @Test
    void startFailsWhileTheProducerPortStaysTaken() throws Exception {
        // The port stays bound while start runs, so start must throw. Afterwards no
        // start-logger.sh may exist, which shows the port is checked before anything is extracted.
        try (ServerSocket taken = new ServerSocket(0)) {
            Map<String, String> props = props(tmp, taken.getLocalPort());
            assertThrows(RuntimeException.class, () -> task.start(props));
        }
        assertFalse(Files.exists(tmp.resolve("start-logger.sh")));
    }

    @Test
    void startKeepsANewerExecutableAndExtractsAgainOverAnOldOne() throws Exception {
        Path executable = tmp.resolve("start-logger.sh");
        String kept = "#!/bin/sh\necho Industrial Data Collector kept\nexec sleep 60\n";
        Files.writeString(executable, kept);
        executable.toFile().setExecutable(true);
        long zipTime = getClass().getClassLoader().getResource("zentatia/idako-oraclelinux-4.3.2.zip")
                .openConnection().getLastModified();
        // The script is dated 60 s after the bundled zip's last-modified time, so start must leave
        // it as written.
        Files.setLastModifiedTime(executable, FileTime.fromMillis(zipTime + 60000));
        Map<String, String> props = props(tmp, freePort());
        try {
            task.start(props);
            assertEquals(kept, Files.readString(executable));
        } finally {
            task.stop();
        }

        // Dated 15 minutes before the zip, the script counts as old, and a fresh task must extract
        // it again to match the stubs copy.
        Files.setLastModifiedTime(executable, FileTime.fromMillis(zipTime - 15 * 60000));
        OpcUaKafkaSourceConnectorTask again = new OpcUaKafkaSourceConnectorTask();
        try {
            again.start(props);
            assertEquals(Files.readString(Paths.get("stubs/idako-oraclelinux-4.3.2/start-logger.sh")),
                    Files.readString(executable));
        } finally {
            again.stop();
        }
    }
}
