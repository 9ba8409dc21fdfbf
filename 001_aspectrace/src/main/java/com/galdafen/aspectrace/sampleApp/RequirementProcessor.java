/*
 * Turns requirement-database events into HTML report pages. Each processRequirementDb call, after
 * attachedToAdapter has supplied the adapter, builds a DBReportPage for the adapter's current
 * channel, records it in creation order and registers a numbered processor tag. getRelated then
 * offers a small section linking any page to the newest database page, and getPages hands back all
 * database pages followed by the shared stylesheet. Pass, fail and tag-change events are ignored,
 * and a requirement start is only echoed to standard output.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.html.StaticResource;
import com.galdafen.aspectrace.ref.ContextProvider;
import com.galdafen.aspectrace.ref.ReferenceResolver;
import com.galdafen.aspectrace.requirement.DBReportPage;
import com.galdafen.aspectrace.requirement.RequirementListener;
import com.galdafen.aspectrace.requirement.RequirementStartMessage;

import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * RequirementProcessor class which is intended
 * for the requirement processings.
 * It generates requirement database report pages.
 */
public class RequirementProcessor implements RequirementListener, 
        ReferenceResolver<HtmlReportPage>, ContextProvider<HtmlReportPage>, ConfigurableGenerator {
    /**
     * Next number for the processor tag; it starts at 0 and grows by one per database page, so the
     * third page registered gets tag requirement.2.
     */
    int reqNum = 0;
    /**
     * Set by attachedToAdapter; processRequirementDb dereferences it, so that call must come
     * first.
     */
    AspectAdapter adapter = null;

    String reqName = null;
    String message = null;

    /**
     * Accessor for message property
     *
     * @return message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Constructor.
     */
    public RequirementProcessor() {
    }

    public RequirementProcessor(Properties config) {
        configure(config);
    }

    /**
     * Property for enabling tracing of test tags.
     */
    public static final String PROP_TEST_TRACING = "RequirementProcessor.testTagTracing";

    protected boolean configTestTracing = true;

    public void configure(Properties config) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
        // property keeps tracing on while a value such as "yes" turns it off.
        configTestTracing = Boolean.parseBoolean(
            config.getProperty(PROP_TEST_TRACING, "true"));
    }

    public ReportPage[] getPages() {
        // With no database pages the result is empty and carries no stylesheet either.
        if (allPages.isEmpty())
            return new ReportPage[0];
        ReportPage[] rp = new ReportPage[allPages.size() + 1];
        // The array has one spare slot, so toArray fills the first slots in set order and puts
        // null after them; the next statement replaces that null with the stylesheet, giving for
        // example two database pages at indexes 0 and 1 and the CSS at index 2.
        allPages.toArray(rp);
        rp[rp.length - 1] = new StaticResource(
            "/com/galdafen/aspectrace/sampleApp/report.css",
            "report.css"
        );
        return rp;
    }

    /**
     * Remembers the aspect adapter this processor is attached to.
     *
     * @param aspect running aspect
     * @param adapter associated aspect adapter
     */
    public void attachedToAdapter(String aspect, AspectAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Adds a report page to a set
     * of ordinary report pages (instance of DBReportPage class).
     * In fact this method is a factory of DB report pages.
     *
     * @see com.galdafen.aspectrace.requirement.RequirementListener#processRequirementDb(java.lang.String, java.lang.String, java.lang.String)
     */
    public void processRequirementDb(String dbId, String dbName, String location) {
        // The newest page also becomes curPage, which getRelated links to.
        curPage = new DBReportPage(adapter.getCurrentChannel(), dbId, dbName);
        allPages.add(curPage);
        adapter.addProcessorTag("requirement." + reqNum, null);
        reqNum++;
    }

    /**
     * Handler for the "requirement passed" message.
     * Our processor does nothing in this case.
     * 
     * @see com.galdafen.aspectrace.requirement.RequirementListener#processRequirementPassed(java.lang.String, java.lang.String)
     */
    public void processRequirementPassed(String id, String db) {}

    /**
     * Handler for the "requirement failed" message.
     * Our processor does nothing in this case.
     * 
     * @see com.galdafen.aspectrace.requirement.RequirementListener#processRequirementFailed(java.lang.String, java.lang.String, java.lang.String)
     */
    public void processRequirementFailed(String id, String db, String message) {}

    public void processTagChange(TagMessage msg) {}
    /**
     * Insertion-ordered, so getPages lists database pages in the order their events arrived.
     */
    protected Set<DBReportPage> allPages = new LinkedHashSet<DBReportPage>();

    /**
     * This class describes report page of certain requirement
     * (extends generic HTML report page)
     *
     */
    protected static class RequirementPage extends HtmlReportPage {
        String dbName;
        String location;
        String id;
        String message;
        String tag;

        public String getDbName() {
            return dbName;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * For reqNum 4 this gives tag requirement.4, file requirements/req4.html and title
         * requirement 4.
         */
        RequirementPage(String channel, int reqNum) {
            this.tag = "requirement." + reqNum;
            setAssociatedChannel(channel);
            setPath("requirements/req" + reqNum + ".html");
            setTitle("requirement " + reqNum);
            setStyle("report.css");
        }
        
        public void generatePageBody(PrintWriter pw) {
            pw.println("<h1>Requirement " + dbName + " from " + location + "</h1>");
            pw.println("Message: <b>" + message + "</b>");
        }

        public String generateRef(HtmlReportPage from, String mark) {
            // A mark equal to this page's own tag is dropped so the link targets the page itself
            // rather than an anchor inside it; a null mark never matches.
            if (tag.equals(mark))
                mark = null;
            return super.generateRef(from, mark);
        }
    }

    public HtmlReportPage[] getRelated(String channel, HtmlReportPage target) {
        // Before any database event there is nothing to relate, so null is returned.
        if (curPage == null)
            return null;
        // Captured as a final local so the anonymous page keeps the page that was current at this
        // call even if curPage later changes.
        final DBReportPage reqPage = curPage;

        return new HtmlReportPage[] {
            new HtmlReportPage() {
                public void generatePageBody(PrintWriter pw) {
                    pw.println("<table class=\"section\" width=\"100%\">");
                        pw.println("<tr><th colspan=\"2\">Test suite");
                        pw.println("<tr><td>Requirement<td>" + reqPage.generateRef(target, null));
                    pw.println("</table>");
                }

            }

        };
    }

    public HtmlReportPage resolve(String channel, String ref) {
        // No reference is ever resolved by this processor.
        return null;
    }

    protected DBReportPage curPage;

    @Override
    public void processRequirementStart(RequirementStartMessage msg) {
        Map<String, Set<String>> context = null;
        if (configTestTracing) {
            context = msg.getAllTags();
        }
        // Printed on every start message whatever configTestTracing holds.
        System.out.println("Processing requirement start message, msg.getAllTags = " + msg.getAllTags());
    }

}
