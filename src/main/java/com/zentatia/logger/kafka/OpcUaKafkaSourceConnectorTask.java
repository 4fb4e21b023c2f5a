/*
 * Runs a Kafka Connect source task that unpacks a bundled zip of native programs into a work
 * directory, launches a producer program and, when HA is enabled, an HA node manager script, and
 * turns each line of their console output into a Kafka record. start waits for the configured port
 * to be free and for earlier producer processes under this worker to exit. It then prepares the
 * work directory and starts the processes. Each process gets a daemon reader thread that queues
 * its lines and sets a volatile ready flag when a marker line appears. poll drains both queues
 * into records for two topics and runs liveness and HTTP health checks. stop clears the flags,
 * ends the producer's process tree and then the HA script, and joins each reader thread.
 */
package com.zentatia.logger.kafka;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;

/**
 * Kafka Connect calls start once, then poll repeatedly, then stop. The process, thread and queue
 * fields below are shared between those calls and the reader threads.
 */
public class OpcUaKafkaSourceConnectorTask extends SourceTask {

    /**
     * Built in start. Most methods here read it, so they assume start has run.
     */
    private OpcUaKafkaSourceConnectorConfig config;
    /**
     * Producer process. It is also the root of the process tree searched by
     * findPidsByExecutableName when no parent is given.
     */
    private Process process;
    /**
     * Daemon thread that copies the producer's merged stdout/stderr into stdoutLines.
     */
    private Thread executor;
    /**
     * Unbounded queue, so offer from the reader thread never blocks or drops. poll empties it on
     * each call.
     */
    private BlockingQueue<String> stdoutLines;

    /**
     * HA counterparts of process, executor and stdoutLines. They stay null when HA is disabled.
     */
    private Process haProcess;
    private Thread haExecutor;
    private BlockingQueue<String> haStdoutLines;
    /**
     * Set true only after startProcesses returns. Reader threads log an IOException only while it
     * is true, so stream errors during stop stay quiet.
     */
    private volatile boolean running = false;
    /**
     * Written by the HA reader thread when a ready line arrives. startHaProcess spins on it, and
     * the health check counts the HA process only once it is set.
     */
    private volatile boolean haStarted = false;
    /**
     * The producer's readiness flag, used the same way by startOvlProcess and the health check.
     */
    private volatile boolean ovlStarted = false;
    /**
     * The reader loops test this only after readLine returns, so a reader blocked on a silent
     * stream notices it only when a line arrives or the stream closes.
     */
    private volatile boolean shutdownFlag = false;
    /**
     * Epoch millis of the last HTTP health request. The initial 0 makes the first check run at
     * once.
     */
    private long lastHealthcheck = 0L;

    // Kafka Schema for messages produced to the topic
    private static final Schema VALUE_SCHEMA = SchemaBuilder.struct()
            .name("com.zentatia.logger.kafka.Record")
            .field("application", Schema.STRING_SCHEMA)
            .field("cluster", Schema.STRING_SCHEMA)
            .field("node", Schema.STRING_SCHEMA)
            .field("message", Schema.STRING_SCHEMA)
            .field("timestamp", Schema.STRING_SCHEMA)
            .build();

    @Override
    public String version() {
        // Hard-coded version string reported to the Connect framework.
        return "1.0.1";
    }

    /**
     * All descendants of this worker's JVM are searched, so the producers of the other tasks it
     * runs are seen.
     */
    public boolean isProcessRunning(String processName) throws IOException {
        // The search is rooted at the worker JVM. The helper also appends this task's own producer
        // pid whenever process is set, so the result is then never empty.
        return !findPidsByExecutableName(processName, ProcessHandle.current()).isEmpty();
    }

    /**
     * Attempt to terminate a process by PID.
     *
     * @param pid             the OS process id
     * @param gracefulTimeout how long (ms) to wait for graceful exit before forcing
     * @return true if the process is no longer alive at the end of this call
     */
    public static boolean terminateProcess(long pid, long gracefulTimeout) {
        // A pid with no visible process gives false here, not true.
        Optional<ProcessHandle> opt = ProcessHandle.of(pid);
        if (opt.isEmpty()) {
            return false;
        }

        ProcessHandle ph = opt.get();
        // destroy returns false when the platform cannot request a normal exit. In that case the
        // forced-kill request result is returned directly, without waiting for the process to
        // exit.
        boolean requested = ph.destroy();
        if (!requested) {
            return ph.destroyForcibly();
        }

        // Waits up to gracefulTimeout ms for exit. For example, 5000 waits up to five seconds
        // before escalating.
        CompletableFuture<ProcessHandle> exitFuture = ph.onExit();
        try {
            exitFuture.get(gracefulTimeout, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException te) {
            // After the graceful window, a forced kill is requested and given one extra second, so
            // the worst case is gracefulTimeout plus about 1000 ms.
            boolean forced = ph.destroyForcibly();
            if (!forced) {
                return !ph.isAlive();
            }
            try {
                ph.onExit().get(1, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
            return !ph.isAlive();
        } catch (Exception e) {
            // Any other failure of the wait just reports whether the process is alive at that
            // moment.
            return !ph.isAlive();
        }
    }

    /**
     * when this task starts, let's wait until the existing OPC UA process of another task is stopped
     */
    private boolean waitUntilOvlStops() {
        // With the start-up check disabled, the task proceeds without looking for earlier
        // processes.
        if (config.checkIfProcessRunningAtStart() == false) {
            return true;
        }

        // Matched case-insensitively as a substring of the command or command line, so any longer
        // name containing it also matches.
        String processName = "idako";
        long timeout = config.processExitWaitTimeout();
        try {
            // Polls once a second. With a timeout of 10000 ms, the loop makes about ten checks
            // before giving up.
            if (isProcessRunning(processName)) {
                System.out.println("OpcUaConnector: " + processName + " is running, waiting for it to finish...");
                long startTime = System.currentTimeMillis();
                while (isProcessRunning(processName)) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed > timeout) {
                        System.out.println("Timeout reached, process did not complete in " + timeout + " milliseconds.");
                        break;
                    }
                    // sleep to avoid busy waiting
                    Thread.sleep(1000);
                }
                // Checks again because the loop can also end through the timeout break.
                if (!isProcessRunning(processName)) {
                    return true;
                } else {
                    System.out.println("OpcUaConnector: the process " + processName + " from other task is still running.");
                    return false;
                }
            } else {
                return true;
            }
        } catch (IOException ex) {
            // An error during the check is treated like a process still running: false is returned
            // and start aborts.
            System.out.println("OpcUaConnector: failed to check if the process " + processName + " is running, error: " + ex);
        } catch (InterruptedException ex) {
            System.out.println("OpcUaConnector: failed to check if the process " + processName + " is running, error: " + ex);
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * The port counts as free only if a ServerSocket can bind to it. Any exception, including a
     * permission error or an out-of-range port, counts as busy. The socket is closed at once by
     * try-with-resources.
     */
    public boolean isTcpPortAvailable(int port) {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            serverSocket.setReuseAddress(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void start(Map<String, String> props) {
        // Readiness flags are cleared before any process starts, so the wait loops in
        // startOvlProcess and startHaProcess react only to lines from this run.
        haStarted = false;
        ovlStarted = false;
        shutdownFlag = false;

        System.out.println("OpcUaConnector: Starting ...");
        config = new OpcUaKafkaSourceConnectorConfig(props);
        // Validation runs before any port or process work, so a bad configuration fails before
        // anything is launched.
        config.validate();

        // The port wait shares processExitWaitTimeout with the process wait. With 30000 ms, it
        // checks about once a second and throws after roughly 30 s.
        long startTime = System.currentTimeMillis();
        int checkCounter = 0;
        // keep checking until the OVL TCP port is free on the node
        while (!isTcpPortAvailable(Integer.parseInt(config.ovlPort()))) {
            // The waiting message is printed only on the first failed check.
            if (++checkCounter == 1) {
                System.out.println("OpcUaConnector: TCP port " + config.ovlPort() + " is not free, waiting until it is available ...");
            }
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > config.processExitWaitTimeout()) {
                System.out.println("OpcUaConnector: TCP port " + config.ovlPort() + " is not free");
                throw new RuntimeException("OpcUaConnector: TCP port " + config.ovlPort() + " is not free");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("OpcUaConnector: interrupted while waiting for TCP port " + config.ovlPort(), e);
            }
        }

        // Runs after the port is free. Both waits use the same timeout separately, so start can
        // block up to about twice processExitWaitTimeout.
        if (!waitUntilOvlStops()) {
            System.out.println("OpcUaConnector: another OPC UA Producer process is still running, which is not allowed.");
            throw new RuntimeException("OpcUaConnector: another OPC UA Producer process is still running, which is not allowed.");
        }

        // The queues must exist before the reader threads start, because those threads offer lines
        // into them.
        stdoutLines = new LinkedBlockingQueue<>();
        haStdoutLines = new LinkedBlockingQueue<>();

        try {
            prepareWorkDir();
            System.out.println("OpcUaConnector: work folder have been prepared to run");

            System.out.println("OpcUaConnector: starting child processess...");
            startProcesses();
            // Reached only when the producer, and the HA script if enabled, reported ready. On any
            // exception, running stays false.
            running = true;
            System.out.println("OpcUaConnector: starting child processess completed ...");
        } catch (Exception e) {
            // Any failure is wrapped into a RuntimeException, which makes the framework fail the
            // task start. This includes extraction, permission and readiness failures.
            System.err.println("OpcUaConnector:: failed to start wrapped OPC UA Producer process" + e);
            throw new RuntimeException("OpcUaConnector: failed to start wrapped OPC UA Producer process", e);
        }
    }

    /**
     * Reading the attributes proves the path resolves to something. Any IOException, such as a
     * missing file or denied access, gives false and a log line.
     */
    public boolean isFileTrulyThere(Path path) {
        try {
            // try getting the basic file attributes
            Files.readAttributes(path, BasicFileAttributes.class);
            return true;
        } catch (IOException e) {
            System.out.println("File " + path.toString() + " not found");
            return false;
        }
    }

    private void prepareWorkDir() throws IOException {
        // Made absolute and normalized so the startsWith check in extractEmbeddedZip compares
        // paths of the same form.
        Path workDir = Paths.get(config.workDir()).toAbsolutePath().normalize();
        Files.createDirectories(workDir);

        Path executablePath = workDir.resolve(config.executableName());
        // An existing executable is kept unless the bundled zip is newer by 15 minutes or more.
        if (isFileTrulyThere(executablePath)) {
            System.out.println("OpcUaConnector: files already extracted");

            // check the last modified date of the executable in the folder
            // and last modified date of the zip in resources
            // if the zip is updated 15 minutes or more after the executable is extracted
            // then we'll re-extract the executable and set file attributes

            String zipfileName = "zentatia/idako-oraclelinux-4.3.2.zip";
            // When the resource reports no modification time, "now" is used. That usually makes
            // the zip look newer, so the files are extracted again.
            FileTime zipFileTime = getResourceModificationTime(zipfileName);
            FileTime exeTime = Files.getLastModifiedTime(executablePath);
            // Positive when the zip is newer, and toMinutes truncates. Executable at minute 0 and
            // zip at minute 20 gives 20, so the files are re-extracted. Zip at minute -60 gives
            // -60, so extraction is skipped.
            long diffInMins = Duration.between(exeTime.toInstant(), zipFileTime.toInstant()).toMinutes();
            System.out.println("Exe timestamp is " + exeTime.toInstant().toString()
                    + ", zip timestamp = " + zipFileTime.toInstant().toString());
            if (diffInMins < 15) {
                System.out.println("The existing executable is up to date.");
                return;
            } else {
                System.out.println("The existing executable needs to be updated.");
            }
        }

        // These three files must exist after extraction. A missing one makes
        // setPosixFilePermissions throw an IOException that propagates to start.
        Path idakoPath = workDir.resolve("idako");
        Path haNodePath = workDir.resolve("ha_node");
        Path haStartScriptPath = workDir.resolve("start-ha-node-manager.sh");

        System.out.println("OpcUaConnector: extracting OPC UA Producer files in folder " + workDir.toString());
        // Existing files are overwritten in place. Files absent from the zip are left alone.
        extractEmbeddedZip(workDir);

        try {
            // Owner read/write/execute; group and others read/execute. The scripts and binaries
            // need the execute bits to be launched by ProcessBuilder.
            Set<PosixFilePermission> perms = EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_EXECUTE
            );
            Files.setPosixFilePermissions(executablePath, perms);
            Files.setPosixFilePermissions(idakoPath, perms);
            Files.setPosixFilePermissions(haNodePath, perms);
            Files.setPosixFilePermissions(haStartScriptPath, perms);
        } catch (UnsupportedOperationException e) {
            System.err.println("OpcUaConnector: exception thrown when attempted to set permissoins for OPC UA executable files: " + e);
        }
    }

    //========================
    // Extract embedded ZIP
    //========================
    private String detectOsForZip() {
        // Returns a constant, so extractEmbeddedZip always selects the linux archive name.
        return "linux";
    }

    private FileTime getResourceModificationTime(String resourceName) throws IOException {

        // Looked up through the class loader, the same way extractEmbeddedZip opens the archive. A
        // missing resource fails prepareWorkDir.
        URL resourceUrl = getClass().getClassLoader().getResource(resourceName);
        if (resourceUrl == null) {
            throw new FileNotFoundException("Resource not found: " + resourceName);
        }

        URLConnection connection = resourceUrl.openConnection();
        // URLConnection.getLastModified returns 0 when the time is unknown, which the next check
        // handles.
        long lastModified = connection.getLastModified();

        if (lastModified == 0L) {
            // fallback: return now as a placeholder, don't fail
            return FileTime.from(Instant.now());
        }

        return FileTime.fromMillis(lastModified);
    }

    private void extractEmbeddedZip(Path workDir) throws IOException {
        String osName = detectOsForZip();
        String resourceName;
        if ("windows".equals(osName)) {
            resourceName = "zentatia/idako-windows-4.3.2.zip";
        } else {
            resourceName = "zentatia/idako-oraclelinux-4.3.2.zip";
        }

        // Null means the resource is absent from the class path. That is reported as
        // FileNotFoundException rather than a NullPointerException later.
        InputStream zipStream = getClass().getClassLoader().getResourceAsStream(resourceName);
        if (zipStream == null) {
            throw new FileNotFoundException("Embedded ZIP not found in JAR: " + resourceName);
        }

        // Closing the ZipInputStream also closes the underlying resource stream.
        try (ZipInputStream zis = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entries whose normalized path leaves workDir, such as ones containing "..", are
                // rejected. prepareWorkDir hands in workDir absolute and normalized.
                Path targetPath = workDir.resolve(entry.getName()).normalize();
                if (!targetPath.startsWith(workDir)) {
                    throw new IOException("Zip entry outside target dir: " + entry.getName());
                }

                // Directory entries are created, and file entries also create their parents. This
                // works even when the archive has no separate directory entries or lists them
                // after their files.
                if (entry.isDirectory()) {
                    Files.createDirectories(targetPath);
                } else {
                    Files.createDirectories(targetPath.getParent());
                    // TRUNCATE_EXISTING stops a shorter new file from keeping the tail of an
                    // older, longer one.
                    try (OutputStream os = Files.newOutputStream(targetPath,
                            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        // read returns -1 at the end of the current entry, which ends the copy for
                        // that file.
                        while ((len = zis.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                    }
                }
                // Closing the entry before getNextEntry moves the stream past any unread data.
                zis.closeEntry();
            }
        }
    }

    // Utility to wait until process alive or exited for at least a grace period.
    private static boolean waitAlive(Process p, Duration grace) {
        Instant currentTime = Instant.now();
        // If it exits before grace -> return false
        while (Duration.between(currentTime, Instant.now()).compareTo(grace) <= 0) {
            if (p.isAlive()) break;
            sleepQuietly(50);
        }
        if (!p.isAlive()) return false;
        // Wait out most of the grace window; if it dies in that period return false
        while (p.isAlive() && Duration.between(currentTime, Instant.now()).compareTo(grace) <= 0)
            sleepQuietly(50);
        return p.isAlive();
    }

    /**
     * An interrupt is swallowed, so the sleep just ends early and the caller's loop carries on.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    // console lines that signal the wrapped processes are ready
    private boolean isHaReadyLine(String line) {
        // A plain substring test, so the marker text anywhere in a line counts as ready.
        return line.contains("High Availability Node Manager");
    }

    private boolean isOvlReadyLine(String line) {
        return line.contains("Industrial Data Collector");
    }


    private void startHaProcess() throws IOException {
        // The path is not normalized here, but it resolves to the same directory prepareWorkDir
        // filled.
        Path workDir = Paths.get(config.workDir()).toAbsolutePath();
        Path executable = workDir.resolve("start-ha-node-manager.sh");
        if (!Files.exists(executable)) {
            String msg = "OpcUaConnector: failed to start HA service, executable not found at " + executable;
            System.err.println(msg);
            throw new FileNotFoundException(msg);
        }
        System.out.println("OpcUaConnector: starting HA process with executable at " + executable.toString());

        // The script is launched directly, so it relies on the execute permission set during
        // extraction.
        ProcessBuilder pb = new ProcessBuilder(executable.toString()).directory(workDir.toFile());

        // stderr is merged into stdout, so one reader thread sees both streams in order.
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);

        // pass environment variables with configuration settings
        Map<String, String> env = pb.environment();
        if (config.haDbClusterId().isEmpty() == false) {
            env.put("HA_CLUSTER_ID", config.haDbClusterId());
        }
        if (config.haNodeId().isEmpty() == false) {
            env.put("HA_NODE_ID", config.haNodeId());
        }
        if (config.haPriority().isEmpty() == false) {
            env.put("HA_PRIORITY", config.haPriority());
        }
        if (config.haDbHost().isEmpty() == false) {
            env.put("HA_DB_HOSTNAME", config.haDbHost());
        }
        if (config.haDbPort().isEmpty() == false) {
            env.put("HA_DB_PORT", config.haDbPort());
        }
        if (config.haDbUser().isEmpty() == false) {
            env.put("HA_DB_USER", config.haDbUser());
        }
        if (config.haDbPassword().isEmpty() == false) {
            env.put("HA_DB_PASSWORD", config.haDbPassword());
        }
        if (config.haDbName().isEmpty() == false) {
            env.put("HA_DB_NAME", config.haDbName());
        }
        if (config.haDbTableName().isEmpty() == false) {
            env.put("HA_DB_TABLENAME", config.haDbTableName());
        }

        // The HA manager is always told to health-check the producer's /health endpoint on
        // localhost, using the producer's protocol and port.
        env.put("HA_HEALTH_CHECK_ENABLED", "ON");

        env.put("HA_HEALTH_CHECK_URL", config.ovlProtocol() + "://localhost:" + config.ovlPort() + "/health");

        if (config.haHealthCheckInterval().isEmpty() == false) {
            env.put("HA_HEALTH_CHECK_INTERVAL", config.haHealthCheckInterval());
        }
        if (config.haHealthCheckTimeout().isEmpty() == false) {
            env.put("HA_HEALTH_CHECK_TIMEOUT", config.haHealthCheckTimeout());
        }
        if (config.haMaxHealthCheckFailures().isEmpty() == false) {
            env.put("HA_MAX_HEALTH_CHECK_FAILURES", config.haMaxHealthCheckFailures());
        }
        if (config.haHeartbeatInterval().isEmpty() == false) {
            env.put("HA_HEARTBEAT_INTERVAL", config.haHeartbeatInterval());
        }
        if (config.haHeartbeatTimeout().isEmpty() == false) {
            env.put("HA_HEARTBEAT_TIMEOUT", config.haHeartbeatTimeout());
        }

        // Every variable is printed, including inherited ones. Only keys containing PASSWORD are
        // skipped.
        for (Map.Entry<String, String> entry : env.entrySet()) {
            if (entry.getKey().contains("PASSWORD")) {
                continue; // do not log passwords
            }
            System.out.println("OpcUaConnector: HA Environment variable " + entry.getKey() + "=" + entry.getValue());
        }

        // The lambda reads haProcess when the thread runs, so the field must be assigned before
        // the thread starts. That is why pb.start comes before haExecutor.start.
        haExecutor = new Thread(() -> {
            System.out.println("OpcUaConnector: HA output redirect thread started");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(haProcess.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null && !shutdownFlag) {
                    System.out.println("OpcUaConnector: HA output: " + line);

                    // mark the HA service as started once its ready line appears
                    if (!haStarted && isHaReadyLine(line)) {
                        haStarted = true;
                    }
                    // Lines are queued even after the ready flag is set, so the ready line itself
                    // also becomes a record.
                    haStdoutLines.offer(line);
                }
            } catch (IOException e) {
                if (running) {
                    System.err.println("OpcUaConnector: unexpected error in HA output redirect thread: " + e);
                }
            }
        });

        // As a daemon, a reader blocked on the pipe does not keep the worker JVM alive.
        haExecutor.setDaemon(true);
        haProcess = pb.start();
        haExecutor.start();

        // The callback runs asynchronously when the script exits and only logs its exit code.
        haProcess.onExit().thenRun(() -> System.out.println("OpcUaConnector: HA process has finished with exit code: " + haProcess.exitValue()));

        // Liveness Check
        Duration readyTimeout = Duration.ofSeconds(10);
        if (!haProcess.isAlive()) {
            System.err.println("OpcUaConnector: HA service exited immediately after starting");
            throw new IOException("OpcUaConnector: HA service exited immediately after starting");
        }

        System.out.println("OpcUaConnector: OPC UA HA Service process started. Waiting for console output ...");

        Instant currentTime = Instant.now();
        // Checks every 100 ms, so about 100 rounds. An early exit or the ready flag ends the loop
        // before the deadline.
        while (Duration.between(currentTime, Instant.now()).compareTo(readyTimeout) <= 0) {
            if (!haProcess.isAlive()) {
                System.err.println("OpcUaConnector: HA service already stopped");
                throw new IOException("pcUaConnector: HA service already stopped");
            }
            if (haStarted) {
                System.out.println("OpcUaConnector: OPC UA HA Service ready!");
                return;
            }
            sleepQuietly(100);
        }

        System.out.println("OpcUaConnector: HA process running is " + haProcess.isAlive());
        System.out.println("OpcUaConnector: HA service did not log messages to the console, considering it as failed.");
        // Reaching this point means the process was still alive, or finished only at the end,
        // without printing the marker line within the window.
        throw new IOException("OpcUaConnector: HA service did not log messages to the console, considering it as failed.");
    }

    private void startOvlProcess() throws IOException {
        Path workDir = Paths.get(config.workDir()).toAbsolutePath();
        // The producer binary name comes from configuration, while the HA script name is fixed.
        Path executable = workDir.resolve(config.executableName());
        if (!Files.exists(executable)) {
            String msg = "OpcUaConnector: failed to start wrapped connector process, executable not found at: " + executable;
            System.out.println(msg);
            throw new FileNotFoundException(msg);
        }

        // No redirectOutput is set, and the ProcessBuilder default is a pipe, so
        // process.getInputStream carries the merged output.
        ProcessBuilder pb = new ProcessBuilder(executable.toString()).directory(workDir.toFile());

        pb.redirectErrorStream(true);

        // pass environment variables with configuration settings
        Map<String, String> env = pb.environment();
        if (config.ovlConfigDbType().isEmpty() == false) {
            env.put("OVL_CONFIGDB_TYPE", config.ovlConfigDbType());
        }
        if (config.ovlConfigDbHost().isEmpty() == false) {
            env.put("OVL_CONFIGDB_HOST", config.ovlConfigDbHost());
        }
        if (config.ovlConfigDbPort().isEmpty() == false) {
            env.put("OVL_CONFIGDB_PORT", config.ovlConfigDbPort());
        }
        if (config.ovlConfigDbUsername().isEmpty() == false) {
            env.put("OVL_CONFIGDB_USERNAME", config.ovlConfigDbUsername());
        }
        if (config.ovlConfigDbPwd().isEmpty() == false) {
            env.put("OVL_CONFIGDB_PWD", config.ovlConfigDbPwd());
        }
        if (config.ovlConfigDbPath().isEmpty() == false) {
            env.put("OVL_CONFIGDB_PATH", config.ovlConfigDbPath());
        }
        if (config.ovlProtocol().isEmpty() == false) {
            env.put("OVL_PROTOCOL", config.ovlProtocol());
        }
        if (config.ovlPort().isEmpty() == false) {
            // Only set when non-empty. start has already parsed ovlPort as an int, so it holds a
            // number here.
            env.put("OVL_PORT", config.ovlPort());
        }

        for (Map.Entry<String, String> entry : env.entrySet()) {
            // Keys containing PWD are also hidden, which covers OVL_CONFIGDB_PWD.
            if (entry.getKey().contains("PASSWORD") || entry.getKey().contains("PWD")) {
                continue; // do not log passwords
            }
            System.out.println("OpcUaConnector: OPC UA Producer Environment variable " + entry.getKey() + "=" + entry.getValue());
        }

        // Same ordering rule as the HA reader: the process field must be assigned before this
        // thread starts reading from it.
        executor = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                System.out.println("OpcUaConnector: OPC UA Producer output redirect thread has started");
                String line;
                while ((line = reader.readLine()) != null && !shutdownFlag) {
                    System.out.println("OpcUaConnector: OPC UA Producer output: " + line);

                    // mark the OPC UA Producer as started once its ready line appears
                    if (!ovlStarted && isOvlReadyLine(line)) {
                        ovlStarted = true;
                    }
                    stdoutLines.offer(line);
                }
            } catch (IOException e) {
                if (running) {
                    System.out.println("OpcUaConnector: unexpected error in the OPC UA Producer output redirect thread: " + e);
                }
            }
        });

        executor.setDaemon(true);
        process = pb.start();
        executor.start();

        process.onExit().thenRun(() -> System.out.println("OpcUaConnector: OPC UA Producer process has finished with exit code: " + process.exitValue()));

        // Liveness Check
        Duration readyTimeout = Duration.ofSeconds(30);
        if (!process.isAlive()) {
            System.out.println("OpcUaConnector: OPC UA Producer process exited shortly after starting.");
            throw new IOException("OpcUaConnector: OPC UA Producer process exited shortly after starting.");
        }

        Instant currentTime = Instant.now();
        // A strict comparison, unlike the HA loop, and a 30 s window checked every 100 ms.
        while (Duration.between(currentTime, Instant.now()).compareTo(readyTimeout) < 0) {
            if (!process.isAlive()) {
                System.out.println("OpcUaConnector: OPC UA Producer already stopped");
                throw new IOException("OpcUaConnector: OPC UA Producer already stopped");
            }
            if (ovlStarted) {
                System.out.println("OpcUaConnector: OPC UA Producer is ready!");
                return;
            }
            sleepQuietly(100);
        }

        System.out.println("OpcUaConnector: OPC UA Producer process running is " + process.isAlive());
        System.out.println("OpcUaConnector: OPC UA Producer process did not log messages to the console, considering it as failed.");
        throw new IOException("OpcUaConnector: OPC UA Producer process did not log messages to the console, considering it as failed.");
    }

    /**
     * One counter shared by the producer and HA liveness checks. It is reset only in
     * startProcesses. With only the producer dead, the fourth poll that sees it dead throws. With
     * both dead, each poll adds 2, so the second poll reaches 4 and throws on the HA check.
     */
    private int failureCounter = 0;

    /**
     * The producer starts first, and the HA script starts only after the producer has printed its
     * ready line. The HA script is handed the producer's health URL.
     */
    private void startProcesses() throws IOException {
        failureCounter = 0;
        startOvlProcess();
        if (config.haEnabled()) {
            startHaProcess();
        } else {
            System.out.println("OpcUaConnector: HA service not enabled, not starting it.");
        }
    }

    // Keep track of number of polls made
    private int pollCounter = 0;

    @Override
    public List<SourceRecord> poll() throws InterruptedException {
        List<SourceRecord> records = new ArrayList<>();
        String line;
        while ((line = stdoutLines.poll()) != null) {

            // mark the OPC UA Producer as started once its ready line appears
            if (!ovlStarted && isOvlReadyLine(line)) {
                ovlStarted = true;
            }
            // Construct source and offset maps to track position in the source
            Map<String, Object> sourcePartition = Collections.singletonMap("opcua-connector", "default");
            Map<String, Object> sourceOffset = Collections.singletonMap("timestamp", Instant.now().toString());
            // The cluster and node fields come from the HA settings even for producer records, so
            // both record streams carry the same identity.
            Struct value = new Struct(VALUE_SCHEMA)
                    .put("application", "OPC UA Connector")
                    .put("cluster", config.haDbClusterId())
                    .put("node", config.haNodeId())
                    .put("message", line)
                    .put("timestamp", Instant.now().toString());

            // Construct the source record
            SourceRecord record = new SourceRecord(
                    sourcePartition,
                    sourceOffset,
                    config.topic(),
                    VALUE_SCHEMA,
                    value);
            // Add the record to the list of records to be returned
            records.add(record);
        }

        // the same for the output of the HA service
        while ((line = haStdoutLines.poll()) != null) {
            if (!haStarted && isHaReadyLine(line)) {
                haStarted = true;
            }

            // Construct source and offset maps to track position in the source
            Map<String, Object> sourcePartition = Collections.singletonMap("opcua-ha-service", "default");
            Map<String, Object> sourceOffset = Collections.singletonMap("timestamp", Instant.now().toString());

            Struct value = new Struct(VALUE_SCHEMA)
                    .put("application", "HA Service for OPC UA Connector")
                    .put("cluster", config.haDbClusterId())
                    .put("node", config.haNodeId())
                    .put("message", line)
                    .put("timestamp", Instant.now().toString());

            SourceRecord record = new SourceRecord(
                    sourcePartition,
                    sourceOffset,
                    config.haTopic(),
                    VALUE_SCHEMA,
                    value);
            records.add(record);
        }

        // Perform Healthcheck
        performHealthcheckIfNeeded();

        // Print the number of records produced at the first polls
        if (pollCounter < 3)
            System.out.println("OpcUaConnector: polling " + pollCounter + ", produced " + records.size() + " records");

        pollCounter += 1;

        // Pause before returning to avoid busy waiting
        if (records.isEmpty())
            Thread.sleep(config.pollIntervalMs());

        return records;
    }

    private void performHealthcheckIfNeeded() {
        // When disabled, this skips the liveness counting as well as the HTTP request.
        if (!config.healthcheckEnabled()) return;

        // Check whether our wrapped process is alive (if started)
        if (ovlStarted && running && process != null && !process.isAlive()) {
            failureCounter++;
            // The task fails only on the fourth dead observation, so a few polls pass before the
            // framework sees a ConnectException.
            if (failureCounter > 3) {
                throw new ConnectException("OpcUaConnector: Producer process is not running");
            }
        }

        // also check whether the HA process is alive (if enabled and started)
        if (config.haEnabled()) {
            // Counted only after HA printed its ready line, into the same failureCounter as the
            // producer.
            if (running && haStarted && haProcess != null && !haProcess.isAlive()) {
                failureCounter++;
                if (failureCounter > 3) {
                    throw new ConnectException("OpcUaConnector: HA process is not running");
                }
            }
        }
        long now = System.currentTimeMillis();
        // Throttles only the HTTP request. With an interval of 60000 ms and polls every 500 ms,
        // about one poll in 120 sends it.
        if (now - lastHealthcheck < config.healthcheckIntervalMs()) return;
        lastHealthcheck = now;

        HttpURLConnection conn = null;
        // Same endpoint as the HA_HEALTH_CHECK_URL given to the HA script.
        String endpointUrl = String.format("%s://localhost:%s/health",
                config.ovlProtocol(), config.ovlPort());
        try {
            URL url = new URL(endpointUrl);
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                // This trust manager accepts any certificate chain and the verifier below accepts
                // any host name. A self-signed certificate on localhost therefore does not end the
                // request.
                TrustManager[] trustAll = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustAll, new SecureRandom());
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setSSLSocketFactory(sslContext.getSocketFactory());
                https.setHostnameVerifier((hostname, session) -> true);
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestMethod("GET");
            // Each timeout is 3 s. A timeout lands in the catch below, like any other failure.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            int status = conn.getResponseCode();
            // The status is logged but not evaluated. Any response code counts the same.
            System.err.println("OpcUaConnector:: Healthcheck returned status " + status + " on " + endpointUrl);

            // read the HTTP response body
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(
                            status >= 400 ? conn.getErrorStream() : conn.getInputStream()
                    )
            );
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }

            // print out the response
            System.out.println("OpcUaConnector: Healthcheck response is: \n" + sb.toString());
        } catch (Exception e) {
            // Failures are only logged. The HTTP check never raises an error or changes
            // failureCounter.
            System.err.println("OpcUaConnector: Healthcheck failed on " + endpointUrl + ": " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Searches descendant processes for executable name (case-insensitive)
    // Returns list of matching PIDs, plus the pid of this task's main producer process
    public List<Long> findPidsByExecutableName(String name) {
        // With no parent, the task's own producer process is the search root.
        return findPidsByExecutableName(name, null);
    }

    public List<Long> findPidsByExecutableName(String name, ProcessHandle parent) {
        // Lowercasing both sides makes the match case-insensitive.
        String target = name.toLowerCase();
        ProcessHandle parentProcess = parent;
        if (parentProcess == null && this.process != null) {
            // lookup processes by parent process first
            parentProcess = this.process.toHandle();
        }
        List<Long> result = new ArrayList<>();

        // With no root, the result is an empty list.
        if (parentProcess == null) {
            System.out.println("OpcUaConnector: the producer main process is not running yet.");

        } else {
            // collect once, a stream cannot be consumed more than once
            List<ProcessHandle> processes = parentProcess.descendants().collect(Collectors.toList());
            if (processes.isEmpty()) {
                System.out.println("OpcUaConnector: this task's producer main process has no child processes");
            } else {
                System.out.println("OpcUaConnector: this task's producer main process has " + processes.size() + " child processes");
                // A child matches if the name appears in its executable path or its full command
                // line. Either may be unavailable, and then counts as empty.
                result = processes.stream()
                        .filter(child -> {
                            ProcessHandle.Info childInfo = child.info();
                            String childCmd = childInfo.command().orElse("").toLowerCase();
                            String childCmdLine = childInfo.commandLine().orElse("").toLowerCase();
                            return childCmd.contains(target) || childCmdLine.contains(target);
                        })
                        .map(ProcessHandle::pid)
                        .collect(Collectors.toList());
            }
            // The producer pid is appended whether or not its command matches, so stop terminates
            // the root process too. The name test only changes the log line.
            if (this.process != null) {
                ProcessHandle.Info info = this.process.info();
                String cmd = info.command().orElse("").toLowerCase();
                String cmdLine = info.commandLine().orElse("").toLowerCase();
                if (cmd.contains(target) || cmdLine.contains(target)) {
                    // this process has the same name
                    System.out.println("OpcUaConnector: main producer process name is " + name);
                } else {
                    System.out.println("OpcUaConnector: main producer process command: " + info.commandLine() + ", info: " + info.toString());
                }
                result.add(this.process.pid());
            }
        }

        return result;
    }

    @Override
    public void stop() {
        System.out.println("OpcUaConnector: stopping task ...");

        // Set first, so the reader threads stop at their next line and do not log the stream
        // errors the following kills cause.
        shutdownFlag = true;
        running = false;

        if (this.process != null) {

            System.out.println("OpcUaConnector: stopping OPC UA Producer process ...");

            String processName = "idako";
            try {
                // The list holds matching descendants of the producer plus the producer's own pid.
                List<Long> pids = findPidsByExecutableName(processName);
                if (pids.size() < 1) {
                    System.out.println("OpcUaConnector: No process found with the name: " + processName + " to stop, probably already stopped.");
                } else {
                    for (Long pid : pids) {
                        try {
                            System.out.println("OpcUaConnector: stopping process " + processName + " with pid = " + pid + " ...");
                            // Each pid gets the full graceful timeout, plus up to 1 s after a
                            // forced kill. For example, three pids at 10000 ms can take about 33 s
                            // in total.
                            terminateProcess(pid, config.processExitWaitTimeout());
                            System.out.println("OpcUaConnector: stopped process with id " + pid);
                        } catch (Exception ex) {
                            System.out.println("OpcUaConnector: failed to stop process with id " + pid);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("OpcUaConnector: producer process stopping fired error: " + e.getMessage());
                e.printStackTrace();
            }
            // destroy the process that started the script
            this.process.destroy();
            try {
                // If the process has not exited within the timeout, it is killed without a further
                // wait.
                if (!this.process.waitFor(config.processExitWaitTimeout(), TimeUnit.MILLISECONDS)) {
                    System.out.println("OpcUaConnector: OPC UA Producer process did not stop within " + config.processExitWaitTimeout() + " milliseconds, killing......");
                    this.process.destroyForcibly();
                    System.out.println("OpcUaConnector: OPC UA Producer process stopped forcibly");
                }
            } catch (InterruptedException e) {
                System.out.println("OpcUaConnector: OPC UA Producer process could not be stopped gracefully");
                Thread.currentThread().interrupt();
            }
        }
        if (executor != null) {
            try {
                System.out.println("OpcUaConnector: OPC UA Producer: waiting for the output redirect thread stop");
                // The join has no timeout. It returns only once the reader's loop ends, when the
                // stream closes or a line arrives after shutdownFlag is set.
                executor.join();
                System.out.println("OpcUaConnector: OPC UA Producer output redirect thread stopped");
            } catch (InterruptedException e) {
                System.out.println("OpcUaConnector: OPC UA Producer output redirect thread could not be stopped gracefully");
                Thread.currentThread().interrupt();
            }
            // Cleared so a second stop call does not join the same thread again.
            executor = null;
        }

        // HA cleanup
        if (haProcess != null) {
            System.out.println("OpcUaConnector: stopping HA process ...");
            // Only the script process is signalled, and the wait is a fixed 30 s, independent of
            // processExitWaitTimeout.
            haProcess.destroy();
            try {
                if (!haProcess.waitFor(30, TimeUnit.SECONDS)) {
                    System.out.println("OpcUaConnector: HA process did not stop withint 30 seconds, killing......");
                    haProcess.destroyForcibly();
                    System.out.println("OpcUaConnector: HA process stopped by force.");
                }
            } catch (InterruptedException e) {
                System.out.println("OpcUaConnector: HA process could not be stopped gracefully");
                Thread.currentThread().interrupt();
            }
            System.out.println("OpcUaConnector: HA process stopped.");
        }
        if (haExecutor != null) {
            try {
                System.out.println("OpcUaConnector: HA: waiting for the output redirect thread stop");
                // Same untimed join as the producer reader, after the HA process has been stopped.
                haExecutor.join();
                System.out.println("OpcUaConnector: HA output redirect thread stopped");
            } catch (InterruptedException e) {
                System.out.println("OpcUaConnector: HA output redirect thread could not be stopped gracefully");
                Thread.currentThread().interrupt();
            }
            haExecutor = null;
        }
    }

}
