/*
 * Renders details.html: a heading and the generation time are written directly, then
 * overview-details.vm is merged with four context objects, doc, current (this page), docContext
 * and summary. The HeaderContext is built with this page, so page links in the template are
 * relative to details.html. The remaining members are what the template can read from current: the
 * accepted page list, summary data and the "details" report type.
 */
package com.galdafen.aspectrace.html;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;
import com.galdafen.aspectrace.templates.DocumentContext;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateDetailsPage extends HtmlReportPage {

	public File reportDir;
	public String title = "Generated";

	public Map<String, String> summaryInfo = new HashMap<String, String>();

	public ArrayList<String> summaryKeys = new ArrayList<String>();

	public TemplateIndexPage tmpltInd;

	/**
	 * The page passed in must be a TemplateIndexPage, or the cast throws ClassCastException.
	 */
	public TemplateDetailsPage(HtmlReportPage ti) {
		this.setPath("details.html");
		this.setTitle("Report details");
		tmpltInd = (TemplateIndexPage) ti;
	}

	/**
	 * Overridden with an empty body, so nothing is written for the head.
	 */
	@Override
	public void generatePageHead(PrintWriter pw) {
	}

	@Override
	public void generatePageBody(PrintWriter pw) {
		pw.println("<h1>Test Report</h1>");
		pw.println("<p>Generated: " + Calendar.getInstance().getTime() + "</p>");
		DocumentContext doc = new DocumentContext();
		try {
			// The class-path loader is set before init, so the template is found whichever page
			// initialises Velocity first.
			Velocity.setProperty("resource.loader", "classpath");
			Velocity.setProperty("classpath.resource.loader.class",
					ClasspathResourceLoader.class.getName());
			Velocity.init();
			VelocityContext vc = new VelocityContext();
			HeaderContext docCont = new HeaderContext(getGenerator(), this);
			SummaryCollector sc = new SummaryCollector();
			vc.put("doc", doc);
			vc.put("current", this);
			vc.put("docContext", docCont);
			vc.put("summary", sc);
			// The template name is appended to the package prefix from DocumentContext and loaded
			// through the class-path loader configured above.
			Template tmplt = Velocity.getTemplate(doc.getTemplatePackage()
					+ "overview-details.vm");
			tmplt.merge(vc, pw);
			ReportGenerator rg = getGenerator();
			// reportDir is only set after a successful merge.
			reportDir = rg.getGenerationDir();
		} catch (Exception ex) {
			// Wrapped as unchecked, so a template or rendering failure stops the report instead
			// of leaving the page with just the heading lines.
			throw new RuntimeException(ex);
		}
	}

	public boolean accept(HtmlReportPage hrp) {
		return (hrp != this) && (hrp.getMasterPage() == null)
				&& (hrp.getPath() != null);
	}

	public ArrayList<String> getPages() {
		ArrayList<String> result = new ArrayList<String>();
		for (HtmlReportPage p : this.getGenerator().getHtmlPages()) {
			if (accept(p)) {
				// Same format as HeaderContext.getPages, but links are made relative to this page.
				result.add(p.getAspect() + p.generateRef(this, null));
			}
		}
		return result;
	}

	@Override
	public String getTitle() {
		return "Generated report details";
	}

	public ArrayList<String> getSummaryKeys() {
		return summaryKeys;
	}

	public String getSummaryInfoValue(String key) {
		return summaryInfo.get(key);
	}

	public Map<String, String> getSummaryInfo() {
		return summaryInfo;
	}

	public void setSummaryInfo(Map<String, String> summaryInfo) {
		this.summaryInfo = summaryInfo;
	}

	public String getReportType() {
		return "details";
	}

	/**
	 * Returns null for any collector.
	 */
	public String parseSummary(SummaryCollector sc) {
		return null;
	}

	public int getLevel() {
		return 0;
	}

}
