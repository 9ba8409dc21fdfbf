/*
 * Renders index.html: heading and generation time, then a template chosen by
 * SummaryCollector.isTracingRequirements, requirements.vm when it is true and overview.vm
 * otherwise, merged with doc, current, docContext and summary. Unlike the other template pages it
 * initialises Velocity by passing a Properties object that holds the same class-path loader
 * settings.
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
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateIndexPage extends HtmlReportPage {

	public File reportDir;
	public String title = "Generated";

	public Map<String, String> summaryInfo = new HashMap<String, String>();

	public ArrayList<String> summaryKeys = new ArrayList<String>();

	private ArrayList<String> reportTypes = new ArrayList<String>();

	/**
	 * Fixes path and title; unlike the details and per-aspect pages it needs no index page to be
	 * built.
	 */
	public TemplateIndexPage() {
		this.setPath("index.html");
		this.setTitle("Report index");
	}

	@Override
	public void generatePageHead(PrintWriter pw) {
	}

	@Override
	public void generatePageBody(PrintWriter pw) {
		pw.println("<h1>Test Report</h1>");
		pw.println("<p>Generated: " + Calendar.getInstance().getTime() + "</p>");
		DocumentContext doc = new DocumentContext();
		try {
			Properties props = new Properties();
			props.put("resource.loader", "classpath");
			props.put("classpath.resource.loader.class",
					ClasspathResourceLoader.class.getName());
			Velocity.init(props);
			String templateName = "overview.vm";
			if (SummaryCollector.isTracingRequirements()) {
				templateName = "requirements.vm";
			}
			VelocityContext vc = new VelocityContext();
			// Appended on every call, so rendering the page twice leaves four entries.
			reportTypes.add("summary");
			reportTypes.add("details");
			// Built with this page so template links are relative to index.html.
			HeaderContext docCont = new HeaderContext(getGenerator(), this);
			SummaryCollector sc = new SummaryCollector();
			vc.put("doc", doc);
			vc.put("current", this);
			vc.put("docContext", docCont);
			vc.put("summary", sc);
			Template tmplt = Velocity.getTemplate(doc.getTemplatePackage()
					+ templateName);
			tmplt.merge(vc, pw);
			ReportGenerator rg = getGenerator();
			// Set only after the merge succeeds.
			this.reportDir = rg.getGenerationDir();
		} catch (Exception ex) {
			// Wrapped as unchecked, so a failure stops the report instead of leaving the page
			// with just the heading and time.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Fixed, the same value HeaderContext returns.
	 */
	public String getReportType() {
		return "summary";
	}

	public int getLevel() {
		return 0;
	}

}
