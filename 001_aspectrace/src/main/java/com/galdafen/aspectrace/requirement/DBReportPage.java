/*
 * Renders the requirements coverage page for one database at requirements/<dbId>.html.
 * generatePageBody writes a heading and the current time and initialises Velocity with a classpath
 * loader. It then loads dbReport.vm from the DocumentContext template package and merges it into
 * the writer. The context holds a DocumentContext, this page, a HeaderContext and a new
 * SummaryCollector. The template can read the display name through getDbName, while the file name
 * comes from the id. After the merge, reportDir holds the generator's output directory.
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

public class DBReportPage extends HtmlReportPage {
	public File reportDir;
	public String title = "Generated";

	public String dbName;

	public Map<String, String> summaryInfo = new HashMap<String, String>();
	public ArrayList<String> summaryKeys = new ArrayList<String>();
	private ArrayList<String> reportTypes = new ArrayList<String>();

	public String getDbName() {
		return dbName;
	}

	/**
	 * dbId only forms the file path and dbName only the displayed name, so two databases with the
	 * same display name still get separate files when their ids differ.
	 */
	public DBReportPage(String channel, String dbId, String dbName) {
		this.dbName = dbName;
		setPath("requirements/" + dbId + ".html");
		setTitle("Requirements coverage");
		setAssociatedChannel(channel);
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

			Velocity.init(props);
			VelocityContext vc = new VelocityContext();

			// If the template cannot be loaded, the catch below stops the report.
			Template tmplt = Velocity.getTemplate(doc.getTemplatePackage()
					+ "dbReport.vm");

			// Each call appends these two entries again, so the list grows with every render of
			// the same page object.
			reportTypes.add("summary");
			reportTypes.add("details");
			HeaderContext docCont = new HeaderContext(getGenerator(), this);
			vc.put("doc", doc);
			vc.put("current", this);
			vc.put("docContext", docCont);
			SummaryCollector sc = new SummaryCollector();
			vc.put("summary", sc);

			tmplt.merge(vc, pw);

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

	/**
	 * Returns 1 where the top-level page returns 0; this page's path lies one directory deeper,
	 * under requirements/.
	 */
	public int getLevel() {
		return 1;
	}
}
