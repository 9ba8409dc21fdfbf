/*
 * Turns test start and end events into one report page per test and lets other report pages point
 * at the running test. A start message builds a TestPage numbered in arrival order, registers it,
 * and sets the processor tag test.N on the adapter. The end message removes that tag and stores
 * the verdict. While a test is open, getRelated supplies a small section linking to it, and
 * resolve maps a test.N tag back to its page.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.html.StaticResource;
import com.galdafen.aspectrace.ref.ContextProvider;
import com.galdafen.aspectrace.ref.ReferenceResolver;
import com.galdafen.aspectrace.test.TestListener;

import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class TestProcessor implements TestListener, ReferenceResolver<HtmlReportPage>, ContextProvider<HtmlReportPage>, ConfigurableGenerator {
	
	/**
	 * Default constructor.
	 */
	public TestProcessor() {}
	
	/**
	 * Constructor taking TestProcessor configuration as a parameter.
	 * @param config TestProcessor configuration
	 */
	public TestProcessor(Properties config) {
		configure(config);
	}
	
	
	/**
	 * Takes no settings; the given properties are ignored.
	 */
	public void configure(Properties config) {
	}
	
	
	public ReportPage[] getPages() {
		if(allPages.isEmpty()) {
			return new ReportPage[0];
		}
		
		// Same layout as the page list plus the stylesheet in the last slot, so three tests give
		// four entries.
		ReportPage r[] = new ReportPage[allPages.size()+1];
		allPages.toArray(r);
		r[r.length-1] = new StaticResource("/com/galdafen/aspectrace/sampleApp/report.css", "report.css");
		return r;
	}
	
	
	int testNum = 0;
	AspectAdapter adapter;
	String testName;

	public void attachedToAdapter(String aspect, AspectAdapter adapter) {
		this.adapter = adapter;
	}

	protected TestPage curPage;
	
	public void processTestStart(String testName) 
	{
		// adapter must already be set by attachedToAdapter, since the page takes its channel from
		// it.
		curPage = new TestPage(adapter.getCurrentChannel(), testName, testNum);
		allPages.add(curPage);
		// Requirement results record the test that is running.
		SummaryCollector.setCurrentTestName(testName);
		
		// Это наша первая проблема - как установить нужный тэг?
		adapter.addProcessorTag("test." + testNum, null);		
		// Incremented after tagging, so the first test is test.0 and the end handler rebuilds the
		// tag as testNum - 1.
		testNum++;
	}

	public void processTestEnd(String testName, boolean verdict) 
	{
		// Сбрасываем тэг теста (номер уже увеличен в processTestStart)
		adapter.removeProcessorTag("test." + (testNum - 1), null);		
		
		// Запоминаем вердикт теста
		curPage.verdict = verdict;

		// Clearing the page stops getRelated from linking later pages to a finished test.
		curPage = null;
	}
	
	public void processTagChange(TagMessage msg) {}
	
	/*
	 * Реализация процессора
	 */
	
	protected Set<TestPage> allPages = new LinkedHashSet<TestPage>();
	
	protected static class TestPage extends HtmlReportPage {
		String testName;
		String tag;
		/**
		 * Null until the test ends, in which case no verdict line is written.
		 */
		Boolean verdict;
				
		TestPage(String channel, String testName, int testNum) {			
			this.testName = testName;
			this.tag = "test."+testNum;
			setAssociatedChannel(channel);
			
			setPath("test/"+testName+".html");
			setTitle("Test "+testName);
			setStyle("report.css");			
		}

		public void generatePageBody(PrintWriter pw) {
			pw.println("<h1>Test "+testName+"</h1>");
			if(verdict != null) {
				pw.println("Verdict: <b>"+verdict+"</b>");
			}
		}

		/**
		 * Никогда не использует тэг теста как метку
		 */
		public String generateRef(HtmlReportPage from, String mark) {
			// The test's own tag as a mark would point back at this page, so it is dropped.
			if(tag.equals(mark)) {
				mark = null;
			}
			return super.generateRef(from, mark);
		}
	}

	public HtmlReportPage[] getRelated(String channel, final HtmlReportPage target) 
	{
		if(curPage == null) return null;
		
		// Текущее поддерево структуры теста!
		final TestPage testPage = curPage;
		
		return new HtmlReportPage[] {
				new HtmlReportPage() {
					public void generatePageBody(PrintWriter pw) {
						pw.println("<table class=\"section\" width=\"100%\">");
						pw.println("<tr><th colspan=\"2\">Test suite");
						pw.println("<tr><td>Test<td>" + testPage.generateRef(target, null));
						pw.println("</table>");
					}
				}
		};
	}
	
	public HtmlReportPage resolve(String channel, String ref) {
		for(TestPage p: allPages) {
			String pChan = p.getAssociatedChannel();
			// A null channel on either side matches any channel; otherwise the channels must be
			// equal, and the first page in start order wins.
			if(ref.equals(p.tag) && (pChan == null || channel == null || pChan.equals(channel))) {
				return p;
			}
		}
		return null;
	}
}
