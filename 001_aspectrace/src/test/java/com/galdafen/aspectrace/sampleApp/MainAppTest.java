/*
 * Calls MainApp.main in-process with an output directory (-d) and one trace source: -sample, a
 * trace file path, or a -tcp port. It then reads every written file into a map and checks pages by
 * substring and regex. readReport and pagesOf are shared with GeneralGenerateReportTest.
 * assertSampleReport holds the checks that any source of the sample trace must pass. Runs that
 * need a trace file first run -sample with a config whose default.trace names that file.
 */
package com.galdafen.aspectrace.sampleApp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MainApp's runs: the sample report on the fly, from a trace file, from a socket, and with the
 * huge coverage collector.
 */
public class MainAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Every file of a report, keyed by its path relative to the report directory. */
    static Map<String, String> readReport(File dir) throws IOException {
        // A TreeMap keeps keys sorted, so the text pagesOf concatenates comes in a fixed order.
        Map<String, String> r = new TreeMap<String, String>();
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                // Subdirectory entries come back relative to the subdirectory and are prefixed
                // here, so keys always use '/', e.g. "oracle/x.html".
                for (Map.Entry<String, String> e : readReport(f).entrySet())
                    r.put(f.getName() + "/" + e.getKey(), e.getValue());
            } else {
                // Pages are decoded as UTF-8.
                r.put(f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return r;
    }

    /**
     * Concatenates every page whose key lies under dir at any depth; matching on "dir/" keeps a
     * sibling such as "oracleX/" out. Gives an empty string when no page matches.
     */
    static String pagesOf(Map<String, String> report, String dir) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : report.entrySet())
            if (e.getKey().startsWith(dir + "/")) sb.append(e.getValue());
        return sb.toString();
    }

    /**
     * Writes the lines, joined by newlines, to a fresh temporary file and returns it; used for
     * -config files and, in one test, for a trace.
     */
    private File config(String... lines) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    /** The pages the sample trace must give, whatever the trace source. */
    static void assertSampleReport(File dir) throws IOException {
        Map<String, String> report = readReport(dir);
        // If the index is missing this is null and the next check fails with a
        // NullPointerException.
        String index = report.get("index.html");
        for (String page : new String[] {"test/", "failure/", "coverage/", "oracle/", "scenario/"})
            assertTrue(page + " is not linked from the index", index.contains("href=\"" + page));
        assertTrue(report.containsKey("report.css"));
        // The sample test ends with a false verdict.
        assertTrue(report.get("test/account_test.exe.html").contains("Verdict: <b>false</b>"));
        String fsm = pagesOf(report, "scenario");
        assertTrue(fsm.contains("deposit") && fsm.contains("withdraw"));
        assertTrue(pagesOf(report, "failure").contains("Failed to deposit anything"));
        assertTrue(pagesOf(report, "oracle").contains("Call count: 2"));
        // The default config links the oracle's coverage; another config includes it in the page.
        String coverage = pagesOf(report, "coverage") + pagesOf(report, "oracle");
        assertTrue(coverage.contains("deposit_spec"));
        assertTrue(coverage.matches("(?s).*class=\"covered\"[^>]*>A<.*"));
        assertTrue(coverage.matches("(?s).*class=\"covered\"[^>]*>B<.*"));
    }

    @Test
    public void sampleOnTheFly() throws IOException {
        File out = new File(tmp.getRoot(), "report");
        // The output directory is not created beforehand; the report run creates it.
        MainApp.main(new String[] {"-d", out.getPath(), "-sample"});
        assertSampleReport(out);
    }

    @Test
    public void sampleTraceFileThenReportFromIt() throws IOException {
        File trace = new File(tmp.getRoot(), "sample.atrace");
        File first = new File(tmp.getRoot(), "first");
        // The first run writes both the sample trace and a report, so the trace must be non-empty.
        MainApp.main(new String[] {"-config", config("default.trace=" + trace.getPath()).getPath(),
                "-d", first.getPath(), "-sample"});
        assertTrue(trace.length() > 0);
        assertSampleReport(first);

        File second = new File(tmp.getRoot(), "second");
        // A bare path argument makes the trace file the source; it must give the same report as
        // the on-the-fly run.
        MainApp.main(new String[] {"-d", second.getPath(), trace.getPath()});
        assertSampleReport(second);
    }

    @Test(timeout = 60000)
    public void traceSentToSocket() throws Exception {
        File trace = new File(tmp.getRoot(), "sample.atrace");
        MainApp.main(new String[] {"-config", config("default.trace=" + trace.getPath()).getPath(),
                "-d", new File(tmp.getRoot(), "first").getPath(), "-sample"});
        int port;
        // Binding port 0 picks a free port, which is released again so MainApp can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        File out = new File(tmp.getRoot(), "tcp");
        String[] args = {"-d", out.getPath(), "-tcp", String.valueOf(port)};
        // MainApp blocks waiting for a connection, so it runs on its own thread.
        Thread app = new Thread(() -> MainApp.main(args));
        app.start();
        Socket s = null;
        // Retries every 50 ms until MainApp listens; the test timeout bounds the wait.
        while (s == null) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        // Closing the stream ends the trace; join then waits until MainApp has written the report.
        try (OutputStream os = s.getOutputStream()) {
            os.write(Files.readAllBytes(trace.toPath()));
        }
        app.join();
        assertSampleReport(out);
        // Each connection's channels are renamed with a prefix of their own.
        assertTrue(readReport(out).get("index.html").matches("(?s).*account_scenario in channel \\d+:\\d+<.*"));
    }

    @Test
    public void hugeCoverageSpreadsTreeOverPages() throws IOException {
        File out = new File(tmp.getRoot(), "huge");
        // With threshold 2, the coverage tree is split over sub-pages named by the page prefix
        // plus the branch names joined by '-'.
        MainApp.main(new String[] {"-config", config("OracleCollector.coverages=link", "CoverageCollector.huge=true",
                "HugeCoverageCollector.threshold=2").getPath(), "-d", out.getPath(), "-sample"});
        Map<String, String> report = readReport(out);
        String prefix = "coverage/oracle-marked path_deposit_spec(int)";
        // The top page links each branch with its leaf count instead of showing all of it.
        assertTrue(report.get(prefix + ".html").contains(">branch Empty account</a>\n (4 leaves)"));
        String sub = report.get(prefix + "-branch Empty account-Non-zero deposit.html");
        assertTrue(sub.contains("<b>Path:</b> "));
        assertTrue(sub.matches("(?s).*class=\"covered\"[^>]*>A<.*"));
    }

    @Test
    public void implCallsGoToTheFsmPageOfTheirChannel() throws IOException {
        // The trace has default channel 0; FSM f1 (S1) and impl call one() are on channel 0, f2
        // (S2) and two() on channel 1.
        File trace = config("<trace t:def-channel=\"0\">", "<fsm:start name=\"f1\" full-name=\"S1\"/>",
                "<fsm:start name=\"f2\" full-name=\"S2\" t:ch=\"1\"/>", "<impl:start name=\"one()\"/>",
                "<impl:start name=\"two()\" t:ch=\"1\"/>", "<fsm:state id=\"0\" name=\"0\" fsm=\"f2\" t:ch=\"1\"/>",
                "<fsm:state id=\"0\" name=\"0\" fsm=\"f1\"/>", "<fsm:end name=\"f1\"/>",
                "<fsm:end name=\"f2\" t:ch=\"1\"/>", "</trace>");
        File out = new File(tmp.getRoot(), "impl");
        MainApp.main(new String[] {"-config", config("FsmGraphProcessor.track.impl=true").getPath(),
                "-d", out.getPath(), trace.getPath()});
        // Each scenario page belongs to one FSM and must show only the impl call from its own
        // channel.
        for (String page : readReport(new File(out, "scenario")).values()) {
            boolean first = page.contains("history: S1");
            assertTrue(page.contains(first ? "Impl call: one()" : "Impl call: two()"));
            assertFalse(page.contains(first ? "two()" : "one()"));
        }
    }

    @Test
    public void missingTraceFileStillReportsAndMissingValueGivesUsage() throws IOException {
        PrintStream err = System.err;
        // System.err is swapped for a buffer with autoflush and restored in finally, so later
        // tests print as usual.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            File out = new File(tmp.getRoot(), "missing");
            // A trace file that does not exist still gives an index page and a retry message,
            // without the usage text.
            MainApp.main(new String[] {"-d", out.getPath(), new File(tmp.getRoot(), "none.atrace").getPath()});
            assertTrue(new File(out, "index.html").isFile());
            assertTrue(captured.toString().contains("Trying to generate report after failure..."));
            assertFalse(captured.toString().contains("Usage: MainApp"));

            // -d with no value after it makes MainApp print its usage.
            MainApp.main(new String[] {"-sample", "-d"});
            assertTrue(captured.toString().contains("Usage: MainApp"));
        } finally {
            System.setErr(err);
        }
    }
}
