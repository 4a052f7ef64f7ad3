/*
 * Manages one external process that all test classes share. start launches stubs/EcrDevice.java
 * with the JVM's own java binary, on the port from gnu.io.rxtx.SerialPorts, and waits for it to
 * report ready. printed hands out the journal lines written since its previous call.
 */
package elderex.jpos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the ECR stand-in (stubs/EcrDevice.java) once for the test JVM, on the port the
 * settings name, and reads what it printed from its journal under target/.
 */
public class EcrStandIn {

    private static final Path JOURNAL = Paths.get("target", "ecr-journal.txt");
    private static Process process;
    private static int linesRead;

    public static synchronized void start() throws Exception {
        if (process != null)
            return;
        // The old journal is deleted so that printed counts lines from this run only.
        Files.deleteIfExists(JOURNAL);
        Path output = Paths.get("target", "ecr-stand-in.txt");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/EcrDevice.java",
                System.getProperty("gnu.io.rxtx.SerialPorts"), "--journal", JOURNAL.toString())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls the captured output every 100 ms, up to 600 times, so startup may take about a
        // minute before it fails.
        for (int i = 0; i < 600; i++) {
            if (new String(Files.readAllBytes(output), StandardCharsets.ISO_8859_1).contains("ready"))
                return;
            Thread.sleep(100);
        }
        throw new IllegalStateException("the ECR stand-in did not start: see " + output);
    }

    /** The lines printed since the last call. */
    public static synchronized List<String> printed() throws Exception {
        List<String> all = Files.exists(JOURNAL)
                ? Files.readAllLines(JOURNAL, StandardCharsets.ISO_8859_1) : new ArrayList<String>();
        // subList is a view of all, so it is copied before being returned.
        List<String> fresh = new ArrayList<>(all.subList(linesRead, all.size()));
        linesRead = all.size();
        return fresh;
    }
}
