/*
 * Renders one report page per aspect: the constructor fixes its path as the aspect name plus
 * ".html" and its title as the report name plus " reports", and generatePageBody writes that title
 * as a heading before merging genericReports.vm with doc, current, docContext and summary. Because
 * current is this page, the template can read aspectName, reportName and the report type given at
 * construction. The HeaderContext is built with this page, so its links are relative to this page.
 */
package com.galdafen.aspectrace.html;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;
import com.galdafen.aspectrace.templates.DocumentContext;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateGenericReportsPage extends HtmlReportPage {

	public File reportDir;
	public Map<String, String> summaryInfo = new HashMap<String, String>();

	public ArrayList<String> summaryKeys = new ArrayList<String>();

	public TemplateIndexPage tmpltInd;

	public String aspectName;
	public String reportName;
	public String title;

	public String getAspectName() {
		return aspectName;
	}

	public void setAspectName(String aspectName) {
		this.aspectName = aspectName;
	}

	private String reportType;

	public TemplateGenericReportsPage(String name, String aspect,
			HtmlReportPage ti, String reportType) {
		// Example: aspect "login" gives "login.html"; a null aspect gives "null.html".
		this.setPath(aspect + ".html");
		this.title = name + " reports";
		this.setTitle(this.title);
		// ti must be a TemplateIndexPage, or the cast throws ClassCastException.
		tmpltInd = (TemplateIndexPage) ti;
		aspectName = aspect;
		this.reportName = name;
		this.reportType = reportType;
	}

	@Override
	public void generatePageHead(PrintWriter pw) {
	}

	@Override
	public void generatePageBody(PrintWriter pw) {
		pw.println("<h1>" + reportName + " reports</h1>");
		DocumentContext doc = new DocumentContext();
		try {
			// The class-path loader is set before init, so the template is found whichever page
			// initialises Velocity first.
			Velocity.setProperty("resource.loader", "classpath");
			Velocity.setProperty("classpath.resource.loader.class",
					ClasspathResourceLoader.class.getName());
			Velocity.init();
			VelocityContext vc = new VelocityContext();
			vc.put("doc", doc);
			vc.put("current", this);
			HeaderContext docCont = new HeaderContext(getGenerator(), this);
			vc.put("docContext", docCont);
			SummaryCollector sc = new SummaryCollector();
			vc.put("summary", sc);
			Template tmplt = Velocity.getTemplate(doc.getTemplatePackage()
					+ "genericReports.vm");
			tmplt.merge(vc, pw);
			ReportGenerator rg = getGenerator();
			// reportDir is only set once the merge succeeds.
			this.reportDir = rg.getGenerationDir();
		} catch (Exception ex) {
			// Wrapped as unchecked, so a failure stops the report instead of leaving the page
			// with just the heading.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same rule as HeaderContext.accept: excludes this page, pages with a master page, and pages
	 * without a path.
	 */
	public boolean accept(HtmlReportPage hrp) {
		return (hrp != this) && (hrp.getMasterPage() == null)
				&& (hrp.getPath() != null);
	}

	public ArrayList<String> getPages() {
		ArrayList<String> result = new ArrayList<String>();
		for (HtmlReportPage p : this.getGenerator().getHtmlPages()) {
			if (accept(p)) {
				// Aspect prefix plus a link to that page, relative to this one.
				result.add(p.getAspect() + p.generateRef(this, null));
			}
		}
		return result;
	}

	/**
	 * Returns the "<name> reports" title set in the constructor.
	 */
	@Override
	public String getTitle() {
		return title;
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

	/**
	 * Returns the type given to the constructor, while the index and details pages return fixed
	 * values.
	 */
	public String getReportType() {
		return this.reportType;
	}

	public int getLevel() {
		return 0;
	}

}
