/*
 * Exercises the Prometheus statistics exporter through its option parser, its file-collecting
 * runnable, its HTTP endpoint and its whole main run. Counts are read back from the default
 * CollectorRegistry, which is shared by the whole JVM, so the collector test records baselines and
 * asserts on differences. Started threads are stopped by interrupt, or for main by deleting the
 * pid file, then joined with a five-second limit. await and metrics poll because the collector and
 * server work on their own threads.
 */
package com.ibm.spm.xmlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.prometheus.client.CollectorRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsForPrometheusTest {
    private static final String JOBS = "curam_xmlserver_jobs_total";
    
    @TempDir
    Path folder;
    
    
    @Test
    void optionsSetTheirValues() throws Exception {
        assertTrue(parseArgs("-httpPort", "9191", "-checkInterval", "3", "-statisticsFolder", "some/dir"));
        assertEquals(9191, StatsForPrometheus.paramHttpPort);
        assertEquals(3, StatsForPrometheus.paramCheckInterval);
        assertEquals("some/dir", StatsForPrometheus.paramStatsFolder);
    }
    
    
    @Test
    void badOptionsAreRefused() throws Exception {
        // A trailing stray argument, a non-numeric port and an option missing its value must each
        // make parsing return false.
        assertFalse(parseArgs("-httpPort", "1", "-checkInterval", "1", "-statisticsFolder", "d", "extra"));
        assertFalse(parseArgs("-httpPort", "abc"));
        assertFalse(parseArgs("-checkInterval"));
        assertFalse(parseArgs("-statisticsFolder"));
    }
    
    
    @Test
    void collectingCountsEachNewLineOnce() throws Exception {
        Path stats = folder.resolve("ThreadPoolWorker-1");
        // A header line, one full PDF success, a three-field PDF line and a failure; the counts
        // below expect only the full PDF line and the failure to be counted.
        Files.writeString(stats, "Success\tType\tElapsed\tStart\tEnd\tBytes\n"
                + "true\tPDF\t1500\t-\t-\t12000\n"
                + "true\tPDF\t700\n"
                + "false\tHTML\t300\t-\t-\t0\n");
        // Baselines, since earlier tests in the same JVM may already have moved these samples.
        double success = jobs("success", "PDF");
        double fail = jobs("fail", "");
        double bucket = bucket("1.5");
        double below = bucket("1.0");
        double bytes = bytes();
        
        Thread collector = new Thread(new ProcessStatsData(1, folder.toFile().listFiles()));
        collector.start();
        try {
            // The failure is the last line written, so waiting for its count means the earlier
            // lines have had their pass.
            await(() -> jobs("fail", "") > fail);
            assertEquals(success + 1, jobs("success", "PDF"));
            assertEquals(fail + 1, jobs("fail", ""));
            // Elapsed 1500 must land in the 1.5 bucket but not the 1.0 one, so the value is read
            // as milliseconds and counted as 1.5 seconds.
            assertEquals(bucket + 1, bucket("1.5"));
            assertEquals(below, bucket("1.0"));
            // Only the full PDF line's 12000 adds to the byte sum; the failure adds 0 and the
            // short line adds nothing.
            assertEquals(bytes + 12000, bytes());
            
            // A bad number is skipped; a line without its line end waits until it has one.
            Thread.sleep(300);
            Files.writeString(stats, "true\tTEXT\tabc\t-\t-\t5\ntrue\tPDF\t200\t-\t-\t1", StandardOpenOption.APPEND);
            // Long enough for at least one pass to see the second line without its line end.
            Thread.sleep(1500);
            // Completes the pending line so its byte field reads 100, not 1, bringing the sum to
            // 12100.
            Files.writeString(stats, "00\n", StandardOpenOption.APPEND);
            await(() -> bytes() >= bytes + 12100);
            // One more pass must find nothing new.
            Thread.sleep(1500);
            // The TEXT line with a bad elapsed value adds neither a job nor its 5 bytes, and the
            // completed PDF line counts exactly once.
            assertEquals(success + 2, jobs("success", "PDF"));
            assertEquals(fail + 1, jobs("fail", ""));
            assertEquals(bytes + 12100, bytes());
        } finally {
            collector.interrupt();
            collector.join(5000);
        }
    }
    
    
    @Test
    void servingAnswersUntilInterrupted() throws Exception {
        // Forces static initialisation of ProcessStatsData before the server is asked for output
        // containing JOBS.
        Class.forName(ProcessStatsData.class.getName());
        int port = freePort();
        Thread server = new Thread(new HttpServerEndPoint(1, port));
        server.start();
        assertTrue(await(() -> String.valueOf(metrics(port)).contains(JOBS)));
        
        server.interrupt();
        server.join(5000);
        // Once the server thread has ended, a connection to its port must be refused.
        assertThrows(IOException.class, () -> new Socket("localhost", port).close());
    }
    
    
    @Test
    void wholeRunServesCountsUntilPidFileIsDeleted() throws Exception {
        File pidFile = new File("tmp/StatsForPrometheus.pid");
        // Remembered so cleanup removes the tmp folder only if this test created it.
        boolean tmpExisted = pidFile.getParentFile().exists();
        pidFile.getParentFile().mkdirs();
        pidFile.createNewFile();
        int port = freePort();
        Thread run = new Thread(() -> StatsForPrometheus.main(new String[] { "-httpPort", "" + port,
                "-checkInterval", "1", "-statisticsFolder", folder.toString() }));
        try {
            run.start();
            Thread.sleep(1500);
            // main must keep running while the pid file exists.
            assertTrue(run.isAlive());
            Files.writeString(folder.resolve("ThreadPoolWorker-7"), "true\tRTF\t200\t-\t-\t100\n");
            // RTF is used by no other test, so its count is exactly 1.0 here.
            String served = JOBS + "{status=\"success\",type=\"RTF\",} 1.0";
            assertTrue(await(() -> String.valueOf(metrics(port)).contains(served)));
            
            // Deleting the pid file is what must make main return within the join limit.
            pidFile.delete();
            run.join(5000);
            assertFalse(run.isAlive());
        } finally {
            pidFile.delete();
            if (!tmpExisted) {
                pidFile.getParentFile().delete();
            }
        }
    }
    
    
    private static boolean parseArgs(String... args) throws Exception {
        Method parseArgs = StatsForPrometheus.class.getDeclaredMethod("parseArgs", String[].class);
        parseArgs.setAccessible(true);
        // Cast to Object so the array is passed as the one argument instead of being spread as
        // varargs.
        return (Boolean) parseArgs.invoke(null, (Object) args);
    }
    
    
    private static double jobs(String status, String type) {
        return sample(JOBS, new String[] { "status", "type" }, status, type);
    }
    
    
    private static double bucket(String le) {
        return sample("curam_xmlserver_job_connect_seconds_bucket", new String[] { "le" }, le);
    }
    
    
    private static double bytes() {
        return sample("curam_xmlserver_job_data_length_bytes_sum", new String[0]);
    }
    
    
    /** A sample of the default registry, 0 before it has one. */
    private static double sample(String name, String[] labelNames, String... labelValues) {
        Double value = CollectorRegistry.defaultRegistry.getSampleValue(name, labelNames, labelValues);
        // Null means the registry has no such sample yet.
        return value == null ? 0 : value;
    }
    
    
    /** Body of a 200 answer from /metrics, or null when the port does not answer so. */
    private static String metrics(int port) {
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/metrics")).build(),
                    HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body() : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
    
    
    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed on return so the code
        // under test can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
    
    
    /** Polls for up to five seconds; true once done holds. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Checks before each sleep, so a condition already true returns at once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
    
}
