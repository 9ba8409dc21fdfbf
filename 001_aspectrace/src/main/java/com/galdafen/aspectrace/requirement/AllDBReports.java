/*
 * Renders the top-level requirements coverage page at requirements.html. generatePageBody writes a
 * heading and the current time. It then sets up Velocity with a classpath resource loader and
 * merges the allDBReports.vm template, taken from the DocumentContext template package, into the
 * same writer. The template context holds a DocumentContext as doc, this page as current, a
 * HeaderContext built from the generator and this page as docContext, and a new SummaryCollector
 * as summary. After the merge, reportDir is set to the generator's output directory.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.html.HeaderContext;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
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

public class AllDBReports extends HtmlReportPage {
	public File reportDir;

	public String title = "Generated";

	public Map<String, String> summaryInfo = new HashMap<String, String>();
	public ArrayList<String> summaryKeys = new ArrayList<String>();
	private ArrayList<String> reportTypes = new ArrayList<String>();

	/**
	 * Binds the page to the given channel; the no-argument constructor leaves the channel unset.
	 */
	public AllDBReports(String channel) {
		setPath("requirements.html");
		setTitle("Requirements coverage report");
		setAssociatedChannel(channel);
	}

	public AllDBReports(){
		setPath("requirements.html");
		setTitle("Requirements coverage report");
	}

	@Override
	public void generatePageBody(PrintWriter pw) {
		pw.println("<h1>Covered Requirements Report</h1>");
		pw.println("<p>Generated: " + Calendar.getInstance().getTime() + "</p>");
		DocumentContext doc = new DocumentContext();
		try {
			Properties props = new Properties();
			props.put("resource.loader", "classpath");
			props.put("classpath.resource.loader.class",
					ClasspathResourceLoader.class.getName());

			// Velocity is initialised on every call, and its only resource loader is the classpath
			// one, so the template is looked up by resource name on the classpath.
			Velocity.init(props);
			VelocityContext vc = new VelocityContext();

			reportTypes.add("summary");
			reportTypes.add("details");
			HeaderContext docCont = new HeaderContext(getGenerator(), this);
			SummaryCollector sc = new SummaryCollector();
			vc.put("doc", doc);
			// The template reaches this page's getters, such as getReportType and getLevel,
			// through the name current.
			vc.put("current", this);
			vc.put("docContext", docCont);
			vc.put("summary", sc);
			
			Template tmplt = Velocity.getTemplate(doc.getTemplatePackage()
					+ "allDBReports.vm");

			tmplt.merge(vc, pw);

			// reportDir is set only after the merge, so on the first render it is still null while
			// the template runs.
			ReportGenerator rg = getGenerator();
			reportDir = rg.getGenerationDir();

		} catch (Exception ex) {
			// Wrapped as unchecked, so a failure stops the report instead of leaving the page
			// with just the heading and date.
			throw new RuntimeException(ex);
		}
	}

	public String getReportType() {
		return "requirements";
	}

	public int getLevel() {
		return 0;
	}
}
