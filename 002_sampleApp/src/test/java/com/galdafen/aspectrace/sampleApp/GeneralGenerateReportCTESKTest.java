/*
 * Calls GeneralGenerateReportCTESK.main in-process on generated XML traces and checks the files it
 * writes. It also drives ReportGenerator directly with template pages. The tracing flags and
 * SummaryCollector lists are static and outlive a run, so reset runs before and after each test
 * and again between cases in one test. report puts the output directory first with -d, captures
 * stderr during the run, and checks every written page before returning the file map.
 */
package com.galdafen.aspectrace.sampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.html.TemplateDetailsPage;
import com.galdafen.aspectrace.html.TemplateGenericReportsPage;
import com.galdafen.aspectrace.html.TemplateIndexPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;

import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The template report of GeneralGenerateReportCTESK: the pages it writes from traces, the flags
 * that leave an aspect out, and the rules of the template pages.
 */
public class GeneralGenerateReportCTESKTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Running before and after keeps state left by one test, or by a failed one, out of the next.
	 */
	@Before
	@After
	public void reset() {
		GeneralGenerateReportCTESK.tracingErrors = true;
		GeneralGenerateReportCTESK.tracingCoverage = true;
		GeneralGenerateReportCTESK.tracingFSM = true;
		GeneralGenerateReportCTESK.tracingRequirements = true;
		SummaryCollector.getSummaryCollector().clear();
		SummaryCollector.getDbList().clear();
		SummaryCollector.getAllDbList().clear();
	}

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A trace with a test, an FSM and its summary, an oracle, a failure, coverage and a requirement. */
	private String trace(String name, String states) throws IOException {
		// Rewritten on each call with the same content; the trace refers to it by absolute path.
		File db = write("reqs.xml", "<requality><req qid=\"R1\"><name>First</name></req></requality>");
		// One test T1 with a false verdict; the states argument goes into the FSM summary so two
		// traces can be told apart in the index.
		return write(name, "<trace t:def-channel=\"0\"><test:start name=\"T1\"/>"
				+ "<requirement:db dbid=\"core\" name=\"Core\" location=\"" + db.getAbsolutePath() + "\"/>"
				+ "<requirement:pass qid=\"R1\" db=\"core\"/>"
				+ "<fsm:start name=\"f\" full-name=\"S\"/><fsm:state id=\"0\" name=\"0\" fsm=\"f\"/>"
				+ "<fsm:start-transition name=\"go\" fsm=\"f\"/><oracle:start name=\"go_spec\"/>"
				+ "<oracle:pre verdict=\"true\"/><coverage:element aspect=\"impl\" cs=\"go\" name=\"1-2\"/>"
				+ "<error:failure aspect=\"oracle\"><short-desc>Broken</short-desc><description>d</description>"
				+ "</error:failure><oracle:post verdict=\"false\"/><oracle:end name=\"go_spec\"/>"
				+ "<fsm:end-transition name=\"go\" fsm=\"f\"/>"
				+ "<fsm:summary fsm=\"f\"><property name=\"States\" value=\"" + states + "\"/></fsm:summary>"
				+ "<fsm:end name=\"f\"/><test:end name=\"T1\" verdict=\"false\"/></trace>").getPath();
	}

	private static Map<String, String> read(File dir) throws IOException {
		Map<String, String> r = new TreeMap<String, String>();
		// Walks the whole tree; keys are paths relative to dir with '/' on any OS.
		for (Path p : (Iterable<Path>) Files.walk(dir.toPath()).filter(Files::isRegularFile)::iterator)
			r.put(dir.toPath().relativize(p).toString().replace('\\', '/'),
					new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
		return r;
	}

	/** Runs the program; nothing may print an exception, leave a Velocity reference or say "unknown". */
	private Map<String, String> report(String... args) throws IOException {
		File out = tmp.newFolder();
		List<String> all = new ArrayList<String>(Arrays.asList("-d", out.getPath()));
		all.addAll(Arrays.asList(args));
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			GeneralGenerateReportCTESK.main(all.toArray(new String[0]));
		} finally {
			System.setErr(err);
		}
		// The captured stderr is the message, so a failure shows what was printed.
		assertFalse(buf.toString(), buf.toString().contains("Exception"));
		Map<String, String> r = read(out);
		for (Map.Entry<String, String> e : r.entrySet())
			assertFalse(e.getKey(), e.getValue().contains("$") || e.getValue().contains("unknown"));
		return r;
	}

	@Test
	public void reportFromTwoTraces() throws IOException {
		// Two traces are passed as one argument separated by ';'.
		Map<String, String> r = report(trace("a.xml", "3/5") + ";" + trace("b.xml", "4/6"));
		String index = r.get("index.html");
		assertTrue(index, index.contains("a.xml\n<tr><td>States<td>3/5"));
		assertTrue(index, index.contains("b.xml\n<tr><td>States<td>4/6"));
		// The second trace's FSM page is listed with its summary in the index, and the first one's
		// in fsm.html.
		assertTrue(index, index.contains("href=\"scenario/fsm-report-1.html\""));
		assertTrue(index, index.contains("href=\"requirements/core.html\""));
		assertTrue(r.get("details.html").contains("href=\"test/T1.html\""));
		assertTrue(r.get("details.html").contains("href=\"oracle/go_spec.html\""));
		assertTrue(r.get("fsm.html").contains("href=\"scenario/fsm-report-0.html\""));
		assertTrue(r.get("error.html").contains("href=\"failure/Failure_2.html\""));
		assertTrue(r.get("coverage.html").contains("href=\"coverage/impl-go.html\""));
		// Pages in a subdirectory link back up with "../".
		assertTrue(r.get("coverage/impl-go.html").contains("href=\"../coverage.html\""));
		assertTrue(r.get("requirements/core.html").contains("T1"));
	}

	/** A trace sent to the -tcp port is reported as a trace file is. */
	@Test(timeout = 60000)
	public void reportFromTcpPort() throws Exception {
		final int port;
		// Binding port 0 picks a free port, which is released again for the report run to bind.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		final byte[] trace = Files.readAllBytes(new File(trace("a.xml", "3/5")).toPath());
		// Retries every 50 ms until the report run listens. The thread is a daemon so a timed-out
		// run cannot keep the JVM alive.
		Thread sender = new Thread(() -> {
			while (true) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					s.getOutputStream().write(trace);
					return;
				} catch (IOException e) {
					LockSupport.parkNanos(50000000L);
				}
			}
		});
		sender.setDaemon(true);
		sender.start();
		// main blocks here until the trace has arrived over the socket.
		Map<String, String> r = report("-tcp", String.valueOf(port));
		sender.join();
		assertTrue(r.get("details.html").contains("href=\"test/T1.html\""));
	}

	/** -e, -c and -f each leave their aspect's pages out, and the rest is still written. */
	@Test
	public void flagsLeaveAspectsOut() throws IOException {
		// Each case gives a flag, a directory prefix that must not appear, and the summary page
		// that must say "Pages: 0".
		String[][] cases = {{"-e", "failure/", "error.html"}, {"-c", "coverage/", "coverage.html"},
				{"-f", "scenario/", "fsm.html"}};
		for (String[] c : cases) {
			// Each case starts from the same static flags and collector lists.
			reset();
			Map<String, String> r = report(c[0], trace("a.xml", "3/5"));
			assertTrue(c[0], r.containsKey("index.html") && r.containsKey("test/T1.html"));
			assertTrue(c[0], r.get(c[2]).contains("Pages: 0"));
			for (String page : r.keySet())
				assertFalse(page, page.startsWith(c[1]));
		}
	}

	/** Each template page finds its template when it is the first to start Velocity. */
	@Test
	public void templatePagesRenderFirst() throws Exception {
		// Replacing RuntimeSingleton's private field with a fresh RuntimeInstance each round
		// leaves Velocity uninitialized, so the first page rendered is the one that starts it.
		Field ri = RuntimeSingleton.class.getDeclaredField("ri");
		ri.setAccessible(true);
		for (int first = 0; first < 3; first++) {
			ri.set(null, new RuntimeInstance());
			// requirements.vm, the index with the requirement DBs, in the last round
			SummaryCollector.setTracingRequirements(first == 2);
			TemplateIndexPage index = new TemplateIndexPage();
			List<HtmlReportPage> pages = new ArrayList<HtmlReportPage>(Arrays.asList(
					new TemplateDetailsPage(index), new TemplateGenericReportsPage("FSM", "fsm", index, "fsmList"), index));
			// Rotating by -first puts a different page first each round: details, then the FSM
			// list, then the index.
			Collections.rotate(pages, -first);
			// An empty page under scenario with aspect "fsm"; the index, details and FSM pages
			// must all link to it.
			pages.add(new HtmlReportPage("scenario/s.html") {
				public String getAspect() {
					return "fsm";
				}

				public void generatePageBody(PrintWriter pw) {
				}
			});
			File out = tmp.newFolder();
			ReportGenerator rg = new ReportGenerator();
			rg.setGenerationDir(out);
			rg.addPages(pages.toArray(new HtmlReportPage[0]));
			rg.generateReport();
			Map<String, String> r = read(out);
			for (String page : new String[] {"index.html", "details.html", "fsm.html"})
				assertTrue(page, r.get(page).contains("href=\"scenario/s.html\""));
			// The index links the requirements page only in the round where requirement tracing is
			// on.
			assertEquals(first == 2, r.get("index.html").contains("href=\"requirements.html\""));
		}
	}
}
