/*
 * Turns oracle call events from a trace into HTML report pages. Start messages create or reuse one
 * OraclePage per signature and count its calls, and open a fresh OracleCallPage that collects
 * marks until the end message clears it. While a call is open, getRelated offers that page as
 * context, and resolve finds per-signature pages. During report building each OraclePage fetches
 * coverage pages and embeds or cross-links them, as configure decided.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.Parameter;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.html.StaticResource;
import com.galdafen.aspectrace.oracle.AbstractOracleListener;
import com.galdafen.aspectrace.oracle.MarkMessage;
import com.galdafen.aspectrace.oracle.OracleEndMessage;
import com.galdafen.aspectrace.oracle.OracleStartMessage;
import com.galdafen.aspectrace.ref.ContextProvider;
import com.galdafen.aspectrace.ref.ReferenceResolver;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OracleCollector extends AbstractOracleListener implements
		ConfigurableGenerator, ReferenceResolver<HtmlReportPage>,
		ContextProvider<HtmlReportPage> {

	public OracleCollector() {
	}

	public OracleCollector(Properties config) {
		configure(config);
	}

	private static final String COVERAGE_ANCHOR = "coverage";

	private boolean configIncludeCoverage = true; // writes coverage to the oracle page 
	private boolean configLinkCoverage = false; // links coverage collector page to the oracle page 
	
	/** Настройка автоматической генерации отчета о покрытии OracleTrace
	 * (свойство <code>OracleCollector.coverages</code>). 
	 * <ul> 
	 * <li><code>null</code> - настройка по умолчанию ('include').
	 * <li>любое другое значение, например <code>'', 'none'</code> - никаких связей.
	 * <li><code>'include'</code> - написать покрытие на одной странице и включить его в тело функции. 
	 * <li><code>'link'&nbsp;</code> - обеспечить взаимные ссылки между функцией и покрытием. 
	 * </ul> 
	 */
	public void configure(Properties config) {
		// Matching ignores case: "LINK" gives include off and link on, "none" turns both off, and
		// an absent property keeps the field defaults.
		String coverageProp = config.getProperty("OracleCollector.coverages");
		if (coverageProp != null) {
			configIncludeCoverage = "include".equalsIgnoreCase(coverageProp);
			configLinkCoverage = "link".equalsIgnoreCase(coverageProp);
		}
	}
	
	Map<String, OraclePage> oracles = new HashMap<String, OraclePage>();

	/**
	 * Page for the oracle call between a start and an end message, or null outside any call.
	 */
	OracleCallPage currentCall = null;

	public void processOracleStart(OracleStartMessage msg) {
		String signature = msg.getSignature();		
		OraclePage op = oracles.get(signature);
		if (op == null) {
			op = new OraclePage(signature);
			oracles.put(signature, op);
		}
		// Repeated calls share one page and its count, while the call page is new each time.
		op.counter++;
		currentCall = new OracleCallPage(msg.getSignature(), msg
				.getParameters());
	}

	public void processOracleEnd(OracleEndMessage msg) {
		currentCall = null;
	}

	public void processMark(MarkMessage msg) {
		currentCall.marks.add(msg.getName());
	}

	public ReportPage[] getPages() {
		if(oracles.isEmpty()) {
			return new ReportPage[0];
		}
		
		// One extra slot holds the stylesheet: with two oracles the array has three entries, the
		// pages at 0 and 1 and report.css at 2.
		ReportPage r[] = new ReportPage[oracles.size()+1];
		oracles.values().toArray(r);
		r[r.length-1] = new StaticResource("/com/galdafen/aspectrace/sampleApp/report.css", "report.css");
		return r;
	}

	protected class OraclePage extends HtmlReportPage {
		public OraclePage(String signature) {
			// Angle brackets in the signature become square brackets in the path, so List<String>
			// get() maps to oracle/List[String] get().html.
			super(
					"oracle/"
							+ signature.replace('<', '[').replace('>', ']')
							+ ".html");
			setTitle("Oracle " + signature);
			setStyle("report.css");
			this.signature = signature;
		}

		String signature;

		int counter = 0;

		List<HtmlReportPage> coverageSections;

		/**
		 * Three coverage views are requested, by signature, by marked path and disjunct; any not
		 * found comes back null and is skipped.
		 */
		public void buildRefs() {
			addCoverageSection(getGenerator().resolve("coverage", null, "oracle:"+signature));			
			addCoverageSection(getGenerator().resolve("coverage", null, "oracle:marked path:"+signature));			
			addCoverageSection(getGenerator().resolve("coverage", null, "oracle:disjunct:"+signature));
		}

		private void addCoverageSection(HtmlReportPage section) {	
			if(section == null) {
				return;
			}
			// Embedding wins over linking; when include is on, the link setting is not consulted.
			if (configIncludeCoverage) {
				if (coverageSections == null) {
					coverageSections = new ArrayList<HtmlReportPage>();
				}
				coverageSections.add(section);
				// Будем считать, что тэг заменяет стандартное логическое имя
				section.setParent(this, COVERAGE_ANCHOR);
			} else if (configLinkCoverage) {
				addPageRef(section, null);
				section.addPageRef(this, null);
			}
		}

		public void generatePageBody(PrintWriter pw) {
			pw.println("<h1>Oracle info: "+encodeSimple(signature)+"</h1>");
			pw.println("Call count: " + counter);
			
			// Coverage section
			
			if (coverageSections != null) {
				pw.print("<h2><a name=\""
						+ COVERAGE_ANCHOR + "\">");
				pw.println("Coverage reports:</a></h2>");

				for (HtmlReportPage p : coverageSections)
					p.generatePageBody(pw);
			}
		}

		/**
		 * Никогда не использует сигнатуру метода как тэг
		 */
		public String generateRef(HtmlReportPage from, String mark) {
			// remove logical link on ourselves
			if (mark != null && mark.equals(signature)) {
				// A mark equal to the signature would point back at this page itself, so it is
				// dropped.
				mark = null;
			}
			return super.generateRef(from, mark);
		}
	}

	public HtmlReportPage[] getRelated(String channel, HtmlReportPage target) {
		// The same open call page is returned whatever the channel or target; outside a call no
		// context is offered.
		if (currentCall == null)
			return null;
		return new HtmlReportPage[] { currentCall };
	}

	/**
	 * Written at the top of each call page: show(id, al) toggles the element with that id, swaps
	 * the clicked link's text and returns false so the link does not navigate.
	 */
	static String showScript[] = 
	{
			"<script type=\"text/javascript\"><!--",
			"function show(id,al) {",
			"\tel=document.getElementById(id);",
			"\tif(el.style.display != 'none') {",
			"\t\tel.style.display = 'none';",
			"\t\tal.innerHTML = '+';",
			"\t} else {",
			"\t\tel.style.display = '';",
			"\t\tal.innerHTML = '&#150;';",
			"\t}",			
			"\treturn false;",
			"}",
			"--></script>"
	};
	
	protected static class OracleCallPage extends HtmlReportPage implements Cloneable {
		String signature;
		Parameter[] params;
		List<String> marks = new ArrayList<String>();

		public OracleCallPage(String signature, Parameter[] parameters) {
			this.signature = signature;
			this.params = parameters;
		}

		public void generatePageBody(PrintWriter pw) {
			for(int i=0;i<showScript.length;i++)
				pw.println(showScript[i]);
			
			pw.println("<table class=\"section\" width=\"100%\">");
			pw.println("<tr><th colspan=\"2\">Test situation</th></tr>");
					// If the oracle channel can resolve the signature, the cell links to the
					// per-signature page; otherwise it shows the encoded signature as text.
					HtmlReportPage oraPage = getGenerator().resolve("oracle", null, signature);
					String head = (oraPage == null)? 
						encodeSimple(signature) : oraPage.generateRef(this, null);
					pw.println("<tr><td width=\"15%\"><b>Oracle</b></td><td width=\"85%\">" + head + "</td></tr>");
					
					pw.println("<tr><td colspan=\"2\"><b>Call parameters:</b></td></tr>");
					for (Parameter p : params) {
						pw.print("<tr><td colspan=\"2\">");
						pw.print(encodeMultiLine(encodeSimple(p.getType()) + " <b>"
								+ encodeSimple(p.getName()) + "</b> = "
								+ encodeSimple(p.getValue())));
						pw.println("</td></tr>");
					}
					if (marks.size() > 0) 					{
						String markInfo = marks.toString();
						// The mark list in its List.toString form, such as [a, b], becomes link
						// text to the marked-path coverage page when one exists.
						HtmlReportPage covPage = getGenerator().resolve("coverage", null, "oracle:marked path:"+signature);
						if(covPage != null) {
							markInfo = covPage.generateTextRef(this, null, markInfo);
						}
						pw.println("<tr><td><b>Marked path</b></td>");
						pw.println("<td>" + markInfo + "</td></tr>");
					}
			pw.println("</table>");
		}

		/**
		 * Static, so ids stay distinct across all call pages: id1, id2 and so on.
		 */
		private static int paramNum = 0;
		
		private static String encodeMultiLine(String s) {
			// A multi-line value shows its first line with a + toggle and hides the rest in a pre
			// block, so "a\nb" shows a and hides b.
			int idx = s.indexOf('\n');
			if (idx >= 0) {
				paramNum++;
				String uid = "id"+paramNum;
				return "<code>[<a onclick=\"return show('"
						+ uid
						+ "', this)\" href=\"#\" class=\"expand\">+</a>]"
						+ s.substring(0, idx)
						+ "</code>"
						+ "<pre id=\""
						+ uid
						+ "\" style=\"display:none\" class=\"expand\">"
						+ s.substring(idx + 1) + "</pre>";
			} else {
				return "<code>" + s + "</code>";
			}

		}
	}

	/**
	 * Ref is taken as an oracle signature; the channel is not checked, and an unknown signature
	 * gives null.
	 */
	public HtmlReportPage resolve(String channel, String ref) {
		return oracles.get(ref);
	}

}
