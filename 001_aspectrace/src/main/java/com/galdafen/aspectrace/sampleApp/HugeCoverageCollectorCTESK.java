package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.coverage.CoverageMessage;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.html.StaticResource;
import com.galdafen.coverage.CollectableCoverageStructure;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageStructure;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * HugeCoverageCollector class which is extended
 * from sample coverage collector with a possibility to split a report into several pages.
 *
 */
public class HugeCoverageCollectorCTESK extends CoverageCollectorCTESK {

    /**
     * Without a configuration the report has a Hits column and no First covered column.
     */
    public HugeCoverageCollectorCTESK() {
        configFirstCovered = false;
        configHits = true;
    }

    public HugeCoverageCollectorCTESK(Properties config) {
        configure(config);
    }

    /**
     * Threshold property for setting the maximum tree height in the coverage tree on one page.
     * If the coverage tree is higher than the threshold value, a coverage report is divided into several html pages.
     */
    public static final String PROP_THRESHOLD = "HugeCoverageCollector.threshold";

    /**
     * Default value for tree height in one page
     */
    public static final int DEFAULT_THRESHOLD = 100;

    /**
     * The maximum tree height in the coverage tree on one page.
     */
    protected int threshold = DEFAULT_THRESHOLD;

    /**
     * A missing or non-numeric threshold keeps the current value, which is 100 unless changed
     * earlier. Every leaf count is at least 1, so a threshold of 1 or less gives every element
     * that has siblings its own page.
     */
    public void configure(Properties config) {
        super.configure(config);
        String value = config.getProperty(PROP_THRESHOLD);
        if (value != null) {
            try {
                threshold = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // ignore input parsing errors
            }
        }

    }

    /**
     * Class that stores information about hits for one element
     * (hit count and first covered fields)
     */
    protected class ElemInfo extends HtmlReportPage {
    
        /**
         * Created on the first message for an element. Tag marks come from that first message
         * only, and only when the First covered column is enabled.
         */
        public ElemInfo(CoverageMessage cm, CoverageElement ce) {
            if (configFirstCovered)
                setTagMarks(cm.getAllTags());
            setAssociatedChannel(firstCoveredInChannel.get(ce));
        }

        public String getAspect() {
            return "coverage";
        }

        public void generatePageBody(PrintWriter pw) {
        }

        /**
         * Raised once per coverage message for the element, so the first message leaves it at 1.
         */
        int hitCount = 0;
    }

    /**
     * Map showing information about coverage for CoverageElement
     */
    protected Map<CoverageElement, ElemInfo> elemInfos = new HashMap<CoverageElement, ElemInfo>();

    /**
     * Method for adding information about coverage for CoverageElement
     *
     * @param cm coverage message
     */
    public void processCoverageMessage(CoverageMessage cm) {
        // Repeated messages for the same element share one ElemInfo and only raise its hit count.
        CoverageElement ce = getCE(cm);
        ElemInfo hi = elemInfos.get(ce);
        if (hi == null) {
            hi = new ElemInfo(cm, ce);
            elemInfos.put(ce, hi);
        }
        hi.hitCount++;
    }

    /**
     * Map for storing leaves number for each var in coverage tree
     */
    private Map<CoverageElement, Integer> leafCounts = new HashMap<CoverageElement, Integer>();

    /**
     * Method for getting leaves number for CoverageElement
     *
     * @param ce var in coverage tree
     * @return leaves number for var in coverage tree
     */
    protected int getLeafCount(CoverageElement ce) {
        // Only inner nodes are cached, and a leaf returns 1 without caching. Entries are never
        // removed. Example: a node whose children hold 2 and 3 leaves counts 5.
        Integer cached = leafCounts.get(ce);
        if (cached != null)
            return cached.intValue();

        CoverageElement[] children = ce.getExtendedChildren();
        if (children.length == 0) {
            return 1;
        }
        int count = 0;
        for (CoverageElement child : children) {
            count += getLeafCount(child);
        }
        leafCounts.put(ce, new Integer(count));
        return count;
    }

    /**
     * Map for getting CoveragePage by CoverageElement
     */
    protected Map<CoverageElement, CoveragePage> pages = new HashMap<CoverageElement, CoveragePage>();

    /**
     * Method for getting collection of report pages.
     * First page is root, last page is static page
     * (html equivalent of css file)
     */
    public ReportPage[] getPages() {
        // This local list hides the pages map field. getPage still registers each page in the map,
        // and generateRows and getHeight rely on that map to draw links.
        List<ReportPage> pages = new ArrayList<ReportPage>();

        for (Map<String, CoverageStructure> aspectStructs : structs.values()) {
            for (CoverageStructure cs : aspectStructs.values()) {
                CoverageElement root = cs.getRoot();
                // The leaf count, not the depth, is compared with the threshold. With the default
                // of 100, a structure with 100 leaves is split and one with 99 stays on a single
                // page.
                int height = getLeafCount(root);
                CoveragePage rootPage = getPage(root);
                pages.add(rootPage);
                if (height >= threshold)
                    dumpSubPages(pages, root, rootPage);
            }
        }

        // With no structures, not even the stylesheet is returned.
        if (pages.isEmpty())
            return new ReportPage[0];

        // The array is one slot longer than the list, and the extra last slot receives the
        // stylesheet. Example: 3 pages give an array of 4 with the stylesheet at index 3.
        ReportPage[] rp = pages.toArray(
            new ReportPage[pages.size() + 1]
        );
        rp[rp.length - 1] = new StaticResource(
            "/com/galdafen/aspectrace/sampleApp/report.css",
            "report.css"
        );
        return rp;
    }

    /**
     * Method for recursively filling collector with sub-pages for coverage
     *
     * @param collector     stores all pages for coverage report
     * @param elem          var in coverage tree
     * @param parentPage    parent page for children var of elem
     */
    protected void dumpSubPages(Collection<ReportPage> collector, CoverageElement elem,
                                CoveragePage parentPage) {
        // Pages are added parent first, depth first. A child at or above the threshold gets its
        // own page only when it has siblings. A lone child is flattened, and its subtree goes on
        // splitting under the same parent page.
        CoverageElement[] children = elem.getExtendedChildren();
        for (CoverageElement child : children) {
            // Every child that was hit has its ElemInfo listed as a page, whatever its size,
            // attached to the nearest ancestor page.
            ElemInfo elemi = getLeaf(child);
            if (elemi != null) {
                collector.add(elemi);
                elemi.setParent(parentPage, null);
            }

            int height = getLeafCount(child);
            if (height >= threshold) {
                if (children.length > 1) {
                    CoveragePage myPage = getPage(child);
                    myPage.setMasterPage(parentPage);
                    collector.add(myPage);
                    dumpSubPages(collector, child, myPage);
                } else
                    dumpSubPages(collector, child, parentPage);
            }
        }
    }

    /**
     * Method for getting CoveragePage by CoverageElement.
     * If there is not such page OR the map is empty method creates new page

     * @param ce var in coverage tree
     * @return CoveragePage for concrete var in coverage tree
     */
    protected CoveragePage getPage(CoverageElement ce) {
        // There is one page per element, and repeated calls return the same instance. Membership
        // in this map is what marks an element as split off.
        CoveragePage cp = pages.get(ce);
        if (cp == null) {
            cp = new CoveragePage(ce);
            pages.put(ce, cp);
        }
        return cp;
    }

    /**
     * Method for getting ElemInfo for CoverageElement,
     * or null if there is no information about its hits
     *
     * @param ce var in coverage tree
     * @return ElemInfo for concrete var in coverage tree
     */
    protected ElemInfo getLeaf(CoverageElement ce) {
        // Looks up the normalized element, as getHits does, and returns null for an element that
        // was never hit.
        return elemInfos.get(normalize(ce));
    }

    /**
     * Class for information about coverage in html page
     */
    protected class CoveragePage extends HtmlReportPage {

        /**
         * Constructor for page from concrete var in coverage tree
         *
         * @param rootElem var in coverage tree
         */
        protected CoveragePage(CoverageElement rootElem) {
            // The file name joins the target aspect, the structure name and, below the root, the
            // element's name path with '-'. Example: aspect "a", structure "s" and name path ["x",
            // "y"] give "coverage/a-s-x-y.html".
            this.rootElem = rootElem;
            CoverageStructure cs = rootElem.getStructure();
            String[] namePath = rootElem.getNamePath();
            String path = cs.getTargetAspect() + '-' + cs.getName();
            if (rootElem.getRawParent() != null)
                path += '-' + join(namePath, "-");
            // Replaces <, >, :, / and backslash with '_', so the name path stays one file name
            // under coverage/.
            path = path.replaceAll("[<>:/\\\\]", "_");
            setPath("coverage/" + path + ".html");
            String title = "Coverage report: " + cs.getTargetAspect()
                + " :: " + cs.getName();
            if (rootElem.getRawParent() != null)
                title += " / " + join(namePath, " / ");
            setTitle(title);
            setStyle("report.css");
        }

        public String getAspect() {
            return "coverage";
        }

        /**
         * Method for generation html page
         *
         * @param pw the receiver of html code
         */
        public void generatePageBody(PrintWriter pw) {
            // Reset on each call because rows add to it as they are written, so generating a page
            // twice gives the same total.
            this.coveredCount = 0;
            CoverageElement[] elements = rootElem.getExtendedChildren();
            CoverageStructure cs = rootElem.getStructure();
            int maxDepth = getMaxDepth(elements);
            // One column per tree level, plus one for each enabled extra column. Example: depth 3
            // with Hits shown and First covered hidden gives 4.
            int width = maxDepth + (configHits ? 1 : 0) + (configFirstCovered ? 1 : 0);
            if (getParentPage() == null) {
                pw.println("<h1>Coverage report</h1>");
            }
            pw.println("<table class=\"coverage\">");
            pw.println("<tr><td colspan=\"" + width + "\">");
            pw.println("<b>Aspect:</b> " + encodeSimple(cs.getTargetAspect()) + "<br>");
            pw.println("<b>Coverage name:</b> " + encodeSimple(cs.getName()));
            if (rootElem.getRawParent() != null) {
                CoverageElement[] path = rootElem.getPath();
                pw.println("<br>");
                pw.println("<b>Depth:</b> " + path.length + "<br>");
                pw.println("<b>Path:</b> ");
                // The breadcrumb starts at the structure root and lists every getPath() entry
                // except the last. This element's own name is printed after the loop. getPath()
                // must return at least one entry here. Example: a path of 3 shows the root,
                // path[0], path[1], then this element.
                CoverageElement[] ancestors = new CoverageElement[path.length];
                ancestors[0] = cs.getRoot();
                System.arraycopy(path, 0, ancestors, 1, path.length - 1);
                for (int i = 0; i < ancestors.length; i++) {
                    CoverageElement ce = ancestors[i];
                    if (i > 0)
                        pw.print(" &raquo; ");
                    // Ancestors that have their own page become links, with the root labelled
                    // "(Root)". The others are plain text.
                    CoveragePage uplink = pages.get(ce);
                    if (uplink != null)
                        pw.print(
                            uplink.generateTextRef(
                                this, null,
                                ce.getRawParent() == null ? "(Root)" : ce.
                                    getName()
                            )
                        );
                    else
                        pw.print(encodeSimple(ce.getName()));
                }
                pw.println(" &raquo; " + encodeSimple(rootElem.getName()));
            }
            if (configHits || configFirstCovered)
                pw.println("<tr><th colspan=\"" + maxDepth
                    + "\">Coverage elements");
            if (configHits)
                pw.println("<th style='text-align: center;'>Hits");
            if (configFirstCovered)
                pw.println("<th>First covered");
            pw.println("<tr>");
            generateRows(pw, elements, maxDepth);
            pw.println("<tr><th colspan=\"" + width + "\">");
            pw.print("Total coverage: <b>" + this.coveredCount + " / ");
            // A collectable structure has no known total, so a red "?" is shown. Otherwise the
            // total is the row count of the direct children, in which each split-off element
            // counts once, matching how coveredCount counts it.
            if (cs instanceof CollectableCoverageStructure)
                pw.print("<font color=\"#FF0000\">?</font></b>");
            else
                pw.print(getHeight(rootElem.getChildren()));
            pw.println("</b>");
            pw.println("</table><br/>");
        }

        /**
         * Method for generating rows of html table for all elements of coverage tree
         *
         * @param pw       the receiver of html code
         * @param elements rows to generate
         * @param colspan  max coverage tree depth
         */
        protected void generateRows(PrintWriter pw,
                                    CoverageElement[] elements, int colspan) {
            // Builds a nested table. An element spans as many rows as getHeight gives for its
            // children, and its first child continues the element's row instead of opening a new
            // one. colspan shrinks by one per level, so leaves fill the remaining name columns.
            for (int i = 0; i < elements.length; i++) {
                CoverageElement ce = elements[i];
                // Hits are summed over the whole subtree, so a node is covered if any descendant
                // was hit. A covered node with a leaf that lacks an ElemInfo is shown as
                // semicovered.
                boolean isCovered = getHits(normalize(ce)) != 0;
                String tdClass =  !isCovered ? "uncovered" : hasUncoveredLeaves(ce) ? "semicovered" : "covered";

                // A split-off element is drawn as one row linking to its page, and its subtree is
                // not expanded here.
                if (pages.containsKey(ce)) {
                    pw.print("<td class=\"" + tdClass + "\"");
                    if (colspan > 1)
                        pw.print(" colspan=" + colspan);
                    pw.println("><i> &raquo;&raquo;&raquo; ");
                    pw.println(getPage(ce).generateTextRef(this, null,
                        ce.getName()));
                    pw.println(" (" + getLeafCount(ce)
                        + " leaves)");
                    pw.println("</i></td>");
                    if (configHits)
                        pw.print("<td class=\"" + tdClass + "\"align=center><i>" + getHits(ce)
                            + "</i></td>");
                    if (configFirstCovered) {
                        pw.print("<td class=\"" + tdClass + "\">&nbsp;");
                        ElemInfo elemi = getLeaf(ce);
                        if (elemi != null)
                            elemi.generateRefs(pw, true);
                        else
                            pw.print("&raquo;&raquo;&raquo;");
                    }
                    pw.println("</tr>");
                    if (isCovered) this.coveredCount++;
                    continue;
                }

                CoverageElement[] children = ce.getExtendedChildren();
                // The number of rows this element spans. Example: a node whose two children are
                // leaves spans 2 rows.
                int height = getHeight(children);
                String name = ce.getName();
                if (name == null || name.length() == 0)
                    name = "&minus;";
                else
                    name = encodeSimple(name);
                if (i > 0)
                    pw.println("<tr>");
                pw.print("<td class=\"" + tdClass + "\"");
                if (height > 1)
                    pw.print(" rowspan=" + height);
                // Example: with 3 name columns, a leaf on the second level gets colspan 2.
                if (children.length == 0 && colspan > 1)
                    pw.print(" colspan=" + colspan);
                pw.print(">");
                pw.print(name);
                pw.println("</td>");

                if (children.length == 0) {
                    if (isCovered) {
                        // Only covered leaves and covered split-off elements are counted, each as
                        // one, which are the same units as the total.
                        this.coveredCount++;
                        if (configHits)
                            pw.print("<td class=\"" + tdClass + "\"align=center>" + getHits(ce));
                        if (configFirstCovered) {
                            pw.print("<td class=\"" + tdClass + "\">&nbsp;");
                            getLeaf(ce).generateRefs(pw, true);
                        }
                    }
                    else {
                        if (configHits)
                            pw.print("<td class=\"uncovered\" align=\"center\">0");
                        if (configFirstCovered)
                            pw.print("<td class=\"uncovered\">&nbsp;&minus;");
                    }
                    pw.println("</tr>");
                } else
                    generateRows(pw, children, colspan - 1);
            }
        }

        /**
         * Method for getting coverage element hits count
         *
         * @param ce var to count hits
         * @return hits count
         */
        protected int getHits(CoverageElement ce) {
            // Sums the element's own hits and all descendants' hits through getChildren. Example:
            // a node hit twice, with children hit 1 and 0 times, returns 3.
            ElemInfo elemi = elemInfos.get(normalize(ce));
            int sum = (elemi != null) ? elemi.hitCount : 0;
            for (CoverageElement child : ce.getChildren()) {
                sum += getHits(child);
            }
            return sum;
        }

        /**
         * Method for getting a result whether the element has uncovered leaves or not
         *
         * @param ce var to count hits
         * @return true if leaves have not hits
         */
        protected boolean hasUncoveredLeaves(CoverageElement ce) {
            // A leaf counts as uncovered when no message was recorded for it. An inner node counts
            // if any extended child holds such a leaf.
            if (ce.isLeaf())
                return ! elemInfos.containsKey(CoverageCollectorCTESK.normalize(ce));
            
            CoverageElement[] children = ce.getExtendedChildren();
            for (int i = 0; i < children.length; i++)
                if (hasUncoveredLeaves(children[i]))
                    return true;
            return false;      
        }

        /**
         * Method for getting coverage elements tree height
         *
         * @param elems coverage tree
         * @return coverage tree height
         */
        protected int getHeight(CoverageElement[] elems) {
            // An empty array still takes one row, for the element itself. An element with its own
            // page, other than this page's root, counts as one row. Example: children [leaf, node
            // with 3 leaves, split-off node] give 1 + 3 + 1 = 5.
            if (elems.length == 0) return 1;
            int sum = 0;
            for (int i = 0; i < elems.length; i++) {
                CoverageElement ce = elems[i];
                if (ce != this.rootElem && pages.containsKey(ce))
                    sum++;
                else
                    sum += getHeight(ce.getExtendedChildren());
            }
            return sum;
        }

        /**
         * Method for getting coverage elements tree depth
         *
         * @param elems coverage tree
         * @return coverage tree depth
         */
        protected int getMaxDepth(CoverageElement[] elems) {
            // Never below 1, even for an empty array. Example: one element with a child that has a
            // child gives 3.
            int maxDepth = 1;
            for (int i = 0; i < elems.length; i++) {
                CoverageElement[] children = elems[i].getChildren();
                if (children.length > 0) {
                    int depth = getMaxDepth(children) + 1;
                    if (maxDepth < depth)
                        maxDepth = depth;
                }
            }
            return maxDepth;
        }

        protected CoverageElement rootElem;
        protected int coveredCount;
    }

    protected static String join(String[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * A reference to a structure resolves to its root page, creating that page if none exists yet.
     */
    protected HtmlReportPage resolve(CoverageStructure cs) {
        return getPage(cs.getRoot());
    }
}
