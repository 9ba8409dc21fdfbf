/*
 * Traces the structure of the annotated Job class and one covered value into a temporary file,
 * then reads the file back with a CoverageCollector listening on the "coverage" aspect. The same
 * collector resolves "coverage" references and supplies the pages for the ReportGenerator, which
 * writes the HTML report into a temporary folder. The test then reads the Job page and checks the
 * covered cells and the leaf total.
 */
package com.galdafen.aspectrace.coverage;

import static org.junit.Assert.assertTrue;

import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.Tracer;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.provider.XmlFileParser;
import com.galdafen.aspectrace.sampleApp.CoverageCollector;
import com.galdafen.coverage.Coverage;
import com.galdafen.coverage.CoverageBase;
import com.galdafen.coverage.CoverageCombinator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Coverage from end to end: a structure defined by an annotated class is traced with a covered
 * value, read back from the trace file and reported.
 */
public class CoverageReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public enum Level {
        LOW, HIGH
    }

    /**
     * PRODUCT chains level above flag, so the structure has 2 × 2 = 4 leaves: LOW.false, LOW.true,
     * HIGH.false and HIGH.true.
     */
    @Coverage(name = "Job", aspect = "job", comb = CoverageCombinator.PRODUCT)
    public static class Job extends CoverageBase {
        public Level level;
        public boolean flag;
    }

    @Test
    public void traceReadBackAndReport() throws Exception {
        File trace = tmp.newFile("job.atrace");
        Tracer.getInstance().addXmlTrace(trace);
        try {
            CoverageTracer.traceCoverageStructure(Job.class);
            // Covers the leaf HIGH.true, one leaf of the four.
            CoverageTracer.traceCoverageElement(CoverageBase.create(Job.class, Level.HIGH, true));
        } finally {
            // In finally, so the trace is ended even when tracing throws.
            Tracer.getInstance().endTrace();
        }

        TraceProcessorManager tpm = new TraceProcessorManager();
        tpm.addProvider(new XmlFileParser(trace));
        CoverageCollector cc = new CoverageCollector();
        tpm.addListener("coverage", cc);
        tpm.process();

        ReportGenerator rg = new ReportGenerator();
        File dir = tmp.newFolder("report");
        rg.setGenerationDir(dir);
        rg.addRefResolver("coverage", cc);
        rg.addIndexPage();
        rg.addPages(cc.getPages());
        rg.generateReport();

        // The file name job-Job matches the aspect and name given in the @Coverage annotation.
        String page = new String(Files.readAllBytes(new File(dir, "coverage/job-Job.html").toPath()),
                StandardCharsets.UTF_8);
        // HIGH is semicovered because only one of its two children is covered; below it false is
        // uncovered and true is covered. (?s) lets .* run across line breaks.
        assertTrue(page.matches("(?s).*<td class=\"semicovered\"[^>]*>HIGH</td>\\s*<td class=\"uncovered\">false</td>.*"
                + "<td class=\"covered\">true</td>.*"));
        // One covered leaf out of the 4 leaves of LOW/HIGH × false/true.
        assertTrue(page.contains("Total leaf coverage: <b>1 / 4"));
    }
}
