/*
 * Each test writes a three-requirement database and a trace into a temporary folder, runs
 * GeneralGenerateReportCTESK.main on them, and checks the HTML it writes. reset runs before every
 * test, so shared static state starts the same each time. read strips whitespace before the markup
 * is compared.
 */
package com.galdafen.aspectrace.sampleApp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The requirement pages that GeneralGenerateReportCTESK writes from a trace, and their absence
 * with -r.
 */
public class RequirementReportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void reset() {
		// These are static, so they outlive the per-test instance JUnit creates and must be
		// restored by hand.
		GeneralGenerateReportCTESK.tracingRequirements = true;
		SummaryCollector.getDbList().clear();
		SummaryCollector.getAllDbList().clear();
	}

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws IOException {
		// Every whitespace run is removed, which is why the assertions expect "<ahref" and
		// "<td>1<td>1<td>1".
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll("\\s+", "");
	}

	/** Runs the generator on a trace where R1 passes, R2 fails and R3 is not reached. */
	private File report(String... options) throws IOException {
		File db = write("reqs.xml", "<requality><req qid=\"R1\"><name>First</name></req>"
				+ "<req qid=\"R2\"><name>Second</name></req><req qid=\"R3\"><name>Third</name></req></requality>");
		// The trace points at the database by absolute path under dbid "core", and R3 appears in
		// no event.
		File trace = write("trace.xml", "<trace t:def-channel=\"0\">"
				+ "<requirement:db dbid=\"core\" name=\"Core\" location=\"" + db.getAbsolutePath() + "\"/>"
				+ "<test:start name=\"T1\"/>"
				+ "<requirement:pass qid=\"R1\" db=\"core\"/>"
				+ "<requirement:fail qid=\"R2\" db=\"core\">broken</requirement:fail>"
				+ "<test:end name=\"T1\" verdict=\"false\"/></trace>");
		File out = new File(tmp.getRoot(), "report");
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		// Options go first, then the output directory after -d, with the trace path last.
		args.addAll(Arrays.asList("-d", out.getPath(), trace.getPath()));
		GeneralGenerateReportCTESK.main(args.toArray(new String[0]));
		return out;
	}

	@Test
	public void writesRequirementPages() throws IOException {
		File out = report();
		String all = read(new File(out, "requirements.html"));
		assertTrue(all, all.contains("<ahref=\"requirements/core.html\">Core</a>"));
		// One requirement passed, one failed and one was never reached, so every count is 1; this
		// check cannot tell the columns apart.
		assertTrue(all, all.contains("<td>1<td>1<td>1"));
		String index = read(new File(out, "index.html"));
		assertTrue(index, index.contains("<ahref=\"requirements/core.html\">core</a><td>1<td>1<td>1"));
		String core = read(new File(out, "requirements/core.html"));
		assertTrue(core, core.contains("<td>R1<td>First<td>passed<td>T1"));
		assertTrue(core, core.contains("<td>R2<td>Second<td>failed<td>T1"));
		// R3 has no test column, since no test reached it.
		assertTrue(core, core.contains("<td>R3<td>Third<td>uncovered"));
	}

	@Test
	public void noRequirementPagesWithR() throws IOException {
		File out = report("-r");
		// With -r the index page is still written, but neither the summary page nor the
		// per-database folder is.
		assertTrue(new File(out, "index.html").exists());
		assertFalse(new File(out, "requirements.html").exists());
		assertFalse(new File(out, "requirements").exists());
	}
}
