/*
 * Makes a sample trace file with MainApp, then writes a Generator.properties that names that trace
 * and three processor classes. It runs GeneralGenerateReport in a child JVM whose working
 * directory is the temporary folder. It then checks the report left in the one directory whose
 * name starts with "out".
 */
package com.galdafen.aspectrace.sampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GeneralGenerateReport reads Generator.properties from its working directory, so it runs in a
 * process of its own started in a temporary folder.
 */
public class GeneralGenerateReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void reportFromConfiguredTraceAndProcessors() throws Exception {
        // Only a path here; the MainApp run below writes the sample trace to it because the
        // config's default.trace names it.
        File trace = new File(tmp.getRoot(), "sample.atrace");
        File config = tmp.newFile("sample.properties");
        Files.write(config.toPath(), ("default.trace=" + trace.getPath()).getBytes(StandardCharsets.ISO_8859_1));
        MainApp.main(new String[] {"-config", config.getPath(), "-d", tmp.newFolder().getPath(), "-sample"});

        String pkg = "com.galdafen.aspectrace.sampleApp.";
        // Backslashes become slashes so that a Windows path is not read as properties-style
        // escapes; tracesDelim sets ';' as the separator of the traces list.
        String generator = String.join("\n",
                "traces=" + trace.getPath().replace('\\', '/'),
                "tracesDelim=;",
                "aspect.test.name=test",
                "aspect.test.processor=" + pkg + "TestProcessor",
                "aspect.oracle.name=oracle",
                "aspect.oracle.processor=" + pkg + "OracleCollector",
                "aspect.coverage.name=coverage",
                "aspect.coverage.processor=" + pkg + "CoverageCollector",
                "reference.1=coverage->oracle",
                "reportDirectory=out");
        Files.write(new File(tmp.getRoot(), "Generator.properties").toPath(),
                generator.getBytes(StandardCharsets.ISO_8859_1));
        // Starts the same JVM binary with the test's own class path, runs it in the temporary
        // folder so it finds Generator.properties there, and merges stderr into stdout.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), GeneralGenerateReport.class.getName())
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's output is the assertion message, so a failure shows its log.
        assertEquals(output, 0, p.waitFor());
        assertTrue(output, output.contains("Report was generated"));

        // The filter matches the reportDirectory "out" even if a suffix is added to that name;
        // exactly one such directory must exist.
        File[] outs = tmp.getRoot().listFiles((d, n) -> n.startsWith("out"));
        assertEquals(1, outs.length);
        Map<String, String> report = MainAppTest.readReport(outs[0]);
        assertTrue(report.containsKey("report.css"));
        assertTrue(report.get("index.html").contains("href=\"test/account_test.exe.html\""));
        String oracle = MainAppTest.pagesOf(report, "oracle");
        assertTrue(oracle.contains("Call count: 2"));
        // (?s) lets '.' cross newlines: an element with class "covered" and text A must follow
        // deposit_spec somewhere in the oracle pages.
        assertTrue(oracle.matches("(?s).*deposit_spec.*class=\"covered\"[^>]*>A<.*"));
    }
}
