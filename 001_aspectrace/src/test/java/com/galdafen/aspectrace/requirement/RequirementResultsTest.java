/*
 * Writes requirement databases and traces as XML files into a temporary folder, sends each trace
 * through a TraceProcessorManager to a RequirementProcessor on the "requirement" aspect, and reads
 * the results back from SummaryCollector's static maps. The db helper both writes a database file
 * and returns the trace record that names it, so a test builds its whole trace as one string. The
 * parser test calls XmlBdParser directly before going through a trace.
 */
package com.galdafen.aspectrace.requirement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.sampleApp.RequirementProcessor;
import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the requirement pages rest on: results per database and the database parser's
 * error paths.
 */
public class RequirementResultsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * SummaryCollector's lists are static and filled by every processing run, so they are cleared
	 * before each test to keep tests apart.
	 */
	@Before
	public void clearSummary() {
		SummaryCollector.getDbList().clear();
		SummaryCollector.getAllDbList().clear();
	}

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Writes a database file with the given qids and returns the db record naming it. */
	private String db(String id, String... qids) throws IOException {
		// Each req uses its qid as both the attribute and the name; the record gives the absolute
		// path, so the file is found wherever the test runs.
		StringBuilder sb = new StringBuilder("<requality>");
		for (String qid : qids)
			sb.append("<req qid=\"" + qid + "\"><name>" + qid + "</name></req>");
		File f = write(id + ".xml", sb.append("</requality>").toString());
		return "<requirement:db dbid=\"" + id + "\" name=\"" + id + "\" location=\"" + f.getAbsolutePath() + "\"/>";
	}

	private void process(String records) throws Exception {
		process(new RequirementProcessor(), records);
	}

	private void process(RequirementListener listener, String records) throws Exception {
		TraceProcessorManager tpm = new TraceProcessorManager();
		tpm.addListener("requirement", listener);
		// Files.write overwrites trace.xml on each call, and every record is wrapped in a trace
		// with default channel 0.
		tpm.addTrace(write("trace.xml", "<trace t:def-channel=\"0\">" + records + "</trace>"));
		tpm.process();
	}

	@Test
	public void failedAfterPassedStaysFailedAndCountsArePerDatabase() throws Exception {
		// A1 passes and then fails, A2 and A3 pass, B1 fails, and B2 is never traced.
		process(db("a", "A1", "A2", "A3") + db("b", "B1", "B2")
				+ "<requirement:pass qid=\"A1\" db=\"a\"/>"
				+ "<requirement:fail qid=\"A1\" db=\"a\">wrong</requirement:fail>"
				+ "<requirement:pass qid=\"A2\" db=\"a\"/>"
				+ "<requirement:pass qid=\"A3\" name=\"Third\" db=\"a\"/>"
				+ "<requirement:fail qid=\"B1\" db=\"b\"/>");

		DbInfo a = SummaryCollector.getDbList().get("a");
		// isPassed returns a string; A1 is "failed" even though a pass came first.
		assertEquals("failed", a.getContent().get("A1").isPassed());
		assertEquals("passed", a.getContent().get("A3").isPassed());
		// Database a: A2 and A3 passed and A1 failed, none left, giving "2 1 0"; database b: B1
		// failed and B2 uncovered, giving "0 1 1".
		assertEquals("2 1 0", a.getNumPassed() + " " + a.getNumFailed() + " " + a.getNumUncovered());
		DbInfo b = SummaryCollector.getDbList().get("b");
		assertEquals("0 1 1", b.getNumPassed() + " " + b.getNumFailed() + " " + b.getNumUncovered());
	}

	@Test
	public void failWithoutMessageReachesListeners() throws Exception {
		final List<String> failed = new ArrayList<String>();
		// Overrides the failure callback to record the id and message that the processor passes
		// on.
		process(new RequirementProcessor() {
			public void processRequirementFailed(String id, String db, String message) {
				failed.add(id + ":" + message);
			}
		}, db("a", "A1") + "<requirement:fail qid=\"A1\" db=\"a\"/>");
		// An empty fail element gives a null message, which prints as "null".
		assertEquals("[A1:null]", failed.toString());
	}

	@Test
	public void parserErrors() throws Exception {
		// A broken file throws with its location, keeping the entries read before the fault.
		File broken = write("broken.xml", "<requality><req qid=\"R1\"><name>one</name></req>"
				+ "<req qid=\"R2\"><name>two</oops></requality>");
		// process fills the map it is given, so what was read before the error can be checked
		// after the throw.
		HashMap<String, DBEntry> base = new HashMap<String, DBEntry>();
		try {
			new XmlBdParser(broken.getAbsolutePath()).process("d", base);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("broken.xml, line 1"));
		}
		assertEquals("[R1]", base.keySet().toString());

		try {
			// A file that does not exist throws IOException, not IllegalArgumentException.
			new XmlBdParser(new File(tmp.getRoot(), "missing.xml").getAbsolutePath()).process("d", base);
			fail();
		} catch (IOException e) {
		}

		// Through the trace, a database that fails to parse is still listed, with what was read.
		process("<requirement:db dbid=\"d\" name=\"D\" location=\"" + broken.getAbsolutePath() + "\"/>");
		// Only R1 was read before the fault, and the database is still found under its dbid "d".
		assertEquals("[R1]", SummaryCollector.getAllDbList().get("d").getContent().keySet().toString());
	}
}
