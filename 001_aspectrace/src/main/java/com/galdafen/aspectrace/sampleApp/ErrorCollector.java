package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.error.ErrorListener;
import com.galdafen.aspectrace.error.FailureMessage;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.html.StaticResource;
import com.galdafen.aspectrace.ref.ContextProvider;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A ErrorCollector collects any failure from the applications and generates a
 * failure pages (ReportPage nodes) at the report generation. It supports
 * contextual processing with ContextProviders.
 * 
 * A ContextProvider can return some sections related to a failure page from
 * its getRelated(..) method. These sections will be added to the report pages
 * with the failure details near the failure description.
 * 
 */
public class ErrorCollector implements ErrorListener, ConfigurableGenerator {

    // Failures found
    private List<FailurePage> failures = new ArrayList<FailurePage>();

    // List of all context providers
    private List<ContextProvider<HtmlReportPage>> providers = new ArrayList<ContextProvider<HtmlReportPage>>();

    // --- Generation configuration ---
    boolean configDebugTags = false;
    /**
     * Defaults match those used by configure() when a property is missing.
     */
    boolean configStack = true;

    public class FailurePage extends HtmlReportPage {
        FailureMessage msg;
        List<HtmlReportPage> sections = new ArrayList<HtmlReportPage>();

        FailurePage(int index, FailureMessage msg) {
            // Page numbers start at 1, so index 0 gives Failure_1.html.
            super("failure/Failure_" + (index + 1) + ".html");
            setTitle("Failure #" + (index + 1) + ": " + msg.getShortDesc());
            setStyle("report.css");
            this.msg = msg;
            // Tag marks are taken from the message when the page is made, so later tag changes do
            // not affect it.
            setTagMarks(msg.getAllTags());
        }

        void addSections(HtmlReportPage[] sections) {
            for (HtmlReportPage section : sections) {
                // Sections are reparented to this page, and their bodies are written inline into
                // it, not as separate pages.
                section.setParent(this, null);
                this.sections.add(section);
            }
        }

        public String getAspect() {
            return "error";
        }

        public void generatePageBody(PrintWriter pw) {
            pw.println("<h1>" + getTitle() + "</h1>");
            pw
                    .println("<table class=\"section\" width=\"100%\">");

            pw.println("<tr><th colspan=\"2\">Failure information");

            pw.println("<tr><td width=\"15%\"><b>Origin aspect</b><td width=\"85%\">"
                    + msg.getOriginAspect());
            pw.println("<tr><td><b>Short desc<td>" + msg.getShortDesc());
            pw.println("<tr><td><b>Failure text<td>" + msg.getFullDesc());
            // A stack is written only when stack output is enabled and the message has stack
            // elements.
            if (configStack && msg.getStackSize() > 0) {
                pw.println("<tr><th colspan=\"2\">Call stack");
                for (int i = 0; i < msg.getStackSize(); i++)
                    pw.println("<tr><td colspan=\"2\">" + msg.getStackElement(i));
            }
            if (configDebugTags && !getTagMarks().isEmpty()) {
                pw.println("<tr><th colspan=\"2\">Tag context");
                for (Map.Entry<String, Set<String>> me : getTagMarks().entrySet())
                    pw.println("<tr><td>" + me.getKey() + "<td>"
                            + me.getValue());
            }
            pw.println("</table>");

            if (sections.size() > 0) {
                pw.println("<br/><h2>Failure context:</h2>");
                for (HtmlReportPage p : sections) {
                    p.generatePageBody(pw);
                    pw.println("<br>");
                }
            }
        }
    }

    public ErrorCollector() {
    }

    public ErrorCollector(Properties config) {
        configure(config);
    }

    public void configure(Properties config) {
        configDebugTags = Boolean.parseBoolean(config.getProperty(
                "ErrorCollector.generate.debug.tags", "false"));
        configStack = Boolean.parseBoolean(config.getProperty(
                "ErrorCollector.generate.stack", "true"));
    }

    // --------------- Methods to process aspectrace messages ---------------

    public void processFailure(FailureMessage msg) {
        // The current list size gives this page the next number, so pages must be added in the
        // same order.
        FailurePage page = new FailurePage(failures.size(), msg);
        // Add all sections related to this failure
        for (ContextProvider<HtmlReportPage> sp : providers) {
            // Providers are asked in the order they were added, and a null result simply adds
            // nothing.
            HtmlReportPage[] sections = sp.getRelated(msg.getChannel(),
                    page);
            if (sections != null) {
                page.addSections(sections);
            }
        }
        failures.add(page);
    }

    public void processTagChange(TagMessage msg) {
        // Not needed
    }

    public void attachedToAdapter(String aspect, AspectAdapter adapter) {
        // nothing to do now
    }

    // ------------------ Methods to generate HTML pages ------------------

    public FailurePage getPage(int index) {
        return failures.get(index);
    }

    /**
     * Returns all failure pages, plus the CSS style file
     */
    public ReportPage[] getPages() {
        // Failure pages
        if (failures.isEmpty())
            return new HtmlReportPage[0];
        // One extra slot holds the stylesheet that the failure pages refer to. With no failures,
        // the stylesheet is left out.
        ReportPage[] r = new ReportPage[failures.size() + 1];
        failures.toArray(r);
        r[r.length - 1] = new StaticResource(
                "/com/galdafen/aspectrace/sampleApp/report.css", "report.css");
        return r;
    }

    // ------------------ Methods to change configuration ------------------

    /**
     * Adds given provider to the list of failure section providers.
     */
    public void addSectionProvider(ContextProvider<HtmlReportPage> sp) {
        providers.add(sp);
    }
}
