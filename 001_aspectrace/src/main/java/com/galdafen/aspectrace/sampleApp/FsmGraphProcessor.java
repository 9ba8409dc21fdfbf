/*
 * Builds one HTML page for each FSM run on a channel, writing states, transitions, failures,
 * summaries and browser messages into that page's writer as the trace messages arrive. curPage
 * maps each channel to its active page. processFsmStart creates and registers that page, later
 * messages for the channel look it up and print into it, and processFsmEnd flushes pending
 * failures and clears the entry. Failures are only counted when they arrive; they are printed as
 * links at the next transition end or FSM end. The pages also resolve references and render link
 * text for them, and getRelated supplies an "FSM info" context section to other pages.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.common.ChannelMessage;
import com.galdafen.aspectrace.common.CommonListener;
import com.galdafen.aspectrace.error.ErrorListener;
import com.galdafen.aspectrace.error.FailureMessage;
import com.galdafen.aspectrace.fsm.FsmBrowserMessage;
import com.galdafen.aspectrace.fsm.FsmEndMessage;
import com.galdafen.aspectrace.fsm.FsmListener;
import com.galdafen.aspectrace.fsm.FsmStartMessage;
import com.galdafen.aspectrace.fsm.FsmStateMessage;
import com.galdafen.aspectrace.fsm.FsmSummaryMessage;
import com.galdafen.aspectrace.fsm.IterVarMessage;
import com.galdafen.aspectrace.fsm.TransitionMessage;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.ref.ContextProvider;
import com.galdafen.aspectrace.ref.ReferenceResolver;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FsmGraphProcessor implements FsmListener,
        ErrorListener, CommonListener, ConfigurableGenerator,
        ReferenceResolver<HtmlReportPage>, ContextProvider<HtmlReportPage>
{
    public static final String FSM_PREFIX = "fsm-";
    public static final String COMMON_TRANSITION_PREFIX = "transition-";

    protected ReportGenerator rg;
    protected ErrorCollector ec;
    
    /**
     * Indices of failures recorded since the last flush. The list is shared by all channels, so a
     * flush on one channel's page prints every failure pending from any channel, then empties the
     * list.
     */
    protected List<Integer> savedFailures = new ArrayList<Integer>();
    /**
     * Running failure number passed to ec.getPage when failures are flushed; it only advances
     * while failure tracking is enabled.
     */
    protected int curErrIdx = 0;
    
    private List<ContextProvider<HtmlReportPage>> providers = new ArrayList<ContextProvider<HtmlReportPage>>();
    
    protected boolean configTransitionTags = true; //generate tags for transitions, do include them into messages and failure pages
    protected boolean configTrackFailures = true; //add info about failures to transitions/state
    protected boolean configDetailedIds = false;
    
    public FsmGraphProcessor(ReportGenerator rg, ErrorCollector ec) {
        this.ec = ec;
        this.rg = rg;
    }
    
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so any other value of a
     * present property turns that option off.
     */
    public void configure(Properties config) {
        configTransitionTags = Boolean.parseBoolean(
                config.getProperty("FsmGraphProcessor.generate.transition.tags", "true")
                );
        configTrackFailures = Boolean.parseBoolean(
                config.getProperty("FsmGraphProcessor.track.failures", "true")
                );
        configDetailedIds = Boolean.parseBoolean(
                config.getProperty("FsmGraphProcessor.generate.detailed.ids", "false")
                );
    }
    
    /**
     * allPages is a LinkedHashSet, so pages come back in the order their FSMs started.
     */
    public ReportPage[] getPages() {
        return allPages.toArray(new HtmlReportPage[allPages.size()]);
    }
    
    public void addSectionProvider(ContextProvider<HtmlReportPage> sp) {
        providers.add(sp);
    }
    
    /**
     * processFsmEnd stores null for the channel rather than removing the key, so getRelated
     * returns null for a channel whose FSM has ended.
     */
    protected Map<String, FsmPage> curPage = new HashMap<String, FsmPage>();
    protected Set<FsmPage> allPages = new LinkedHashSet<FsmPage>();

    /**
     * single FSM view
     */
    protected class FsmPage extends HtmlReportPage.Streamable {
        protected String curState = null;
        protected Transition curTrans = null;
        protected int curTransIdx = 0;
        
        protected String fsmName;
        protected String fsmAnchorName;
        protected String transitionPrefix;
        protected String traceDesc;
        
        /**
         * Reads the outer fsmIndex and currentTraceDesc at construction, so processFsmStart must
         * build the page before it increments fsmIndex. For example, fsmName "login" with fsmIndex
         * 3 gives the anchor "fsm-login-3" and the transition prefix "transition-login-3-".
         */
        public FsmPage(int index, String channelId, String fsmName) {
            super("scenario/fsm-report-"+index+".html");
            setTitle("FSM traverse history: " + fsmName + " in channel " + channelId);
            setStyle("report.css");
            rg.addResource("/com/galdafen/aspectrace/sampleApp/report.css", "report.css");
            setAssociatedChannel(channelId);
            traceDesc = currentTraceDesc;
            this.fsmName = fsmName;
            fsmAnchorName = FSM_PREFIX + fsmName + '-' + fsmIndex;
            transitionPrefix = COMMON_TRANSITION_PREFIX+fsmName+'-'+fsmIndex+'-';
        }
        
        public String getAspect() {
            return "fsm";
        }
        
        /**
         * Keeps the writer that every later process method prints into. The "Context:" heading is
         * printed once, before the first section any provider returns, and the trailing break only
         * appears if at least one section was printed.
         */
        public void startBody(PrintWriter pw) {
            this.pw = pw;
            pw.println("<h1>FSM traverse history: " + escapeHtml(fsmName) + "</h1>");
            boolean first = true;
            for (ContextProvider<HtmlReportPage> sp : providers) {
                HtmlReportPage[] sections = sp.getRelated(getAssociatedChannel(), this);
                if (sections == null) continue;
                for (HtmlReportPage section : sections) {
                    if (first) {
                        first = false;
                        pw.println("<h2>Context:</h2>");
                    }
                    section.setParent(this, null);
                    section.generatePageBody(pw);
                }
            }
            if (!first) pw.println("<br>");
            pw.println("<a class=\"transition\" name=\"" + escapeHtml(fsmAnchorName) + "\">" + escapeHtml(fsmAnchorName) + ": <b>Start</b></a><br>");
        }
        
        /**
         * Transition marks are stripped to their local part for display: on the page with prefix
         * "transition-login-3-", the mark "transition-login-3-2" shows as "2". A mark with only
         * the common prefix, such as "transition-x", shows as "x". Other marks fall through to the
         * base class.
         */
        public String generateRef(HtmlReportPage from, String mark) {
            if (mark != null) {
                if (mark.equals(fsmAnchorName))
                    return generateTextRef(from, null,
                            configDetailedIds ? "<b>FSM</b> " + escapeHtml(fsmName) + " in trace " + escapeHtml(traceDesc) +
                                    ", channel " + escapeHtml(getAssociatedChannel()) : "<b>FSM</b> " + escapeHtml(fsmName));
                if (mark.startsWith(COMMON_TRANSITION_PREFIX)) {
                    if(mark.startsWith(transitionPrefix)) mark = mark.substring(transitionPrefix.length());
                    else mark = mark.substring(COMMON_TRANSITION_PREFIX.length());
                    return generateTextRef(from, mark,
                            configDetailedIds ? "<b>FSM</b> " + escapeHtml(fsmName) + " in trace " + escapeHtml(traceDesc) +
                                    ", channel " + escapeHtml(getAssociatedChannel()) +
                                    ", <b>transition</b> " + escapeHtml(mark) :
                                        "<b>FSM</b> " + escapeHtml(fsmName) + ", <b>transition</b> " + escapeHtml(mark));

                }
            }
            return super.generateRef(from, mark);
        }
        
        PrintWriter getPw() {
            return pw;
        }
    }
    
    /**
     * Counts FSM starts across all channels and traces and is never reset, so every page's anchor
     * and transition prefix stays distinct within this processor.
     */
    int fsmIndex = 0;
    String currentTraceDesc;
    
    public void processFsmStart(FsmStartMessage msg) {
        FsmPage page = new FsmPage(fsmIndex, msg.getChannel(), msg.getFullName());
        curPage.put(msg.getChannel(), page);
        page.setTagMarks(msg.getAllTags());
        allPages.add(page);
        rg.addPage(page);
        // The FSM tag has no parent; transition tags are nested under it.
        msg.getAdapter().addProcessorTag(page.fsmAnchorName, null);
        
        fsmIndex++;
    }
    
    public void processFsmEnd(FsmEndMessage msg) {
        FsmPage page = curPage.get(msg.getChannel());
        // Failures still pending when the FSM ends are listed at the bottom of its page.
        processFailures(page);
        msg.getAdapter().removeProcessorTag(page.fsmAnchorName, null);
        curPage.put(msg.getChannel(), null);
    }
    
    public void processStateMessage(FsmStateMessage msg) {
        FsmPage page = curPage.get(msg.getChannel());
        // States are only accepted between transitions. Like the other handlers, this expects a
        // prior processFsmStart for the message's channel.
        if (page.curTrans != null) throw new IllegalArgumentException("State inside transition");
        page.curState = msg.getName();
        page.getPw().println("<b>State:</b> " + escapeHtml(page.curState) + "<br>");
    }
    
    public void processTransitionMessage(TransitionMessage msg) {
        FsmPage page = curPage.get(msg.getChannel());
        if (msg.isStart()) {
            // The counter starts at 0, so a page's first transition gets index 1 and anchor "1".
            page.curTransIdx++;
            page.curTrans = new Transition(page);
            page.curTrans.name = msg.getName();
            page.curTrans.idx = page.curTransIdx;
            // The tag is added under the FSM anchor, and the end branch below removes it with the same parent.
            if (configTransitionTags) msg.getAdapter().addProcessorTag(page.curTrans.getFullMark(), page.fsmAnchorName);
        } else {
            // The transition is written at its end rather than its start, so that the iteration
            // variables collected in between appear in its heading.
            page.curTrans.dump(page.getPw());
            processFailures(page);
            if (configTransitionTags) msg.getAdapter().removeProcessorTag(page.curTrans.getFullMark(), page.fsmAnchorName);
            page.curTrans = null;
        }
    }
    
    private void processFailures(FsmPage page) {
        for (Integer i : savedFailures) {
            int idx = i.intValue();
            ErrorCollector.FailurePage errorPage = null;
            // Any exception from getPage is swallowed and handled the same way as a missing page.
            if (ec != null) try { errorPage = ec.getPage(idx); } catch (Exception e) {}
            // Failure numbers are shown starting from one: index 0 prints as "Error #1".
            if (errorPage == null) page.getPw().print("<font color=\"#DD0000\">Error #" + (idx+1) + " (no page)</font>");
            else page.getPw().print(errorPage.generateRef(page, null));
            page.getPw().println("<br>");
        }
        savedFailures.clear();
    }
    
    public void processIterationVariable(IterVarMessage msg) {
        FsmPage page = curPage.get(msg.getChannel());
        if (page.curTrans == null) throw new IllegalArgumentException("Iteration variable outside transition");
        // Each entry reads like a declaration, for example "int i = 4".
        page.curTrans.itVars.add(msg.getType() + " " + msg.getName() + " = " + msg.getValue());
    }
    
    public void processSummaryMessage(FsmSummaryMessage msg) {
        FsmPage page = curPage.get(msg.getChannel());
        page.getPw().println("<br><table class=\"section\" width=\"1005\"><tr><th>Summary");
        ArrayList<TraceNode> nodes = new ArrayList<TraceNode>();
        // Each summary entry is both printed as a table row and kept as a property node carrying
        // its name and value.
        for (Map.Entry<String, String> me : msg.getData().entrySet()) {
            page.getPw().println("<tr><td>"+escapeHtml(me.getKey())+" = "+escapeHtml(me.getValue()));
            nodes.add(new TraceNode("property", "name", me.getKey(), "value", me.getValue()));
        }
        // The index and HeaderContext read these per trace.
        SummaryCollector.addToSummaryCollector(currentTraceDesc, nodes);
        page.getPw().println("</table><br>");
    }
    
    public void processBrowserMessage(FsmBrowserMessage msg) {
        FsmPage page = curPage.get(msg.getChannel());
        page.getPw().println("<font color=\"#00DD00\">Browser message: "+escapeHtml(msg.getMsg())+" (severity: "+escapeHtml(msg.getLevel())+")</font><br>");
    }
    
    /**
     * String.valueOf turns null into "null" and lets a Transition be passed in directly, which
     * escapes its toString form. Quotes and apostrophes are escaped as well, so the result is also
     * usable inside attribute values.
     */
    private static String escapeHtml(Object o) {
        String s = String.valueOf(o);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    protected static class Transition {
        String name;
        int idx;
        ArrayList<String> itVars = new ArrayList<String>();
        FsmPage page;
        
        public Transition(FsmPage page) {
            this.page = page; 
        }
        
        public void dump(PrintWriter pw) {
            // The anchor is just the numeric index, so it is written without escaping; the longer
            // prefixed mark is only used for tags and references.
            String anchor = getAnchor();
            pw.println("<br><a class=\"transition\" name=\"" + anchor + "\"/>Transition " + anchor + ":</a><br>");
            pw.println("<b>Scenario method:</b> " + escapeHtml(toString()) + "<br>");
        }
        
        /**
         * For example, name "step" with variables "int i = 1" and "String s = a" gives "step( int
         * i = 1, String s = a )"; with no variables, only the name is returned.
         */
        public String toString() {
            if (itVars.isEmpty()) return name;
            StringBuilder sb = new StringBuilder();
            sb.append(name).append("( ");
            for (int i=0; i<itVars.size(); i++) {
                if (i>0) sb.append(", ");
                sb.append(itVars.get(i));
            }
            sb.append(" )");
            return sb.toString();
        }
        
        public String getAnchor() {
            return Integer.toString(idx);
        }
        
        public String getFullMark() {
            return page.transitionPrefix + getAnchor();
        }
    }
    
    /**
     * Only increments a counter; the failure content itself is not read here.
     */
    public void processFailure(FailureMessage msg) {
        if (configTrackFailures) {
            savedFailures.add(new Integer(curErrIdx));
            curErrIdx++;
        }
    }
    
    public void processTagChange(TagMessage msg) {
        
    }

    public void attachedToAdapter(String aspect, AspectAdapter adapter) {
        
    }

    public void processingStarted(String traceDesc) {
        currentTraceDesc = traceDesc;
    }

    public void processingFinished(String traceDesc, boolean normally) {
        currentTraceDesc = null;
    }

    public void processChannelMessage(ChannelMessage msg) {
        
    }

    public void processGlobalTagChange(TagMessage msg) {
        
    }
    
    /**
     * The channel filter is skipped when either side is null. The first page in start order whose
     * FSM anchor equals ref, or whose transition prefix starts ref, is returned; otherwise the
     * result is null.
     */
    public HtmlReportPage resolve(String channel, String ref) {
        for (FsmPage p : allPages) {
            String pChan = p.getAssociatedChannel();
            if (pChan != null  && channel != null && !pChan.equals(channel)) continue;
            if (ref.equals(p.fsmAnchorName)) return p;
            if (ref.startsWith(p.transitionPrefix)) return p;
        }
        return null;
    }

    /**
     * The state and transition are captured when this is called, not when the section is rendered,
     * so the section shows the FSM's position at the moment the related page asked for context. At
     * most one section is returned.
     */
    public HtmlReportPage[] getRelated(String channel, final HtmlReportPage target) {
        final FsmPage page = curPage.get(channel);
        if (page == null) return null;
        // The state name is escaped here, so the placeholder markup for a missing state is printed
        // as it stands.
        final String state = page.curState != null ? escapeHtml(page.curState) : "<i>undefined</i>";
        final Transition trans = page.curTrans;
        HtmlReportPage r = new HtmlReportPage() {
            public void generatePageBody(PrintWriter pw) {
                pw.println("<table class=\"section\" width=\"100%\">");
                pw.println("<tr><th colspan=\"2\">FSM info");
                pw.println("<tr><td>Scenario<td>" + page.generateRef(target, page.fsmAnchorName));
                pw.println("<tr><td>State<td>" + state);
                if (trans != null)
                    pw.println("<tr><td>Transition<td>" + page.generateRef(target, trans.getFullMark()) +
                        ": <b>" + escapeHtml(trans) + "</b>");
                pw.println("</table>");
            }
        };
        return new HtmlReportPage[] {r};
    }
}
