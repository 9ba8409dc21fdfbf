/*
 * Gathers coverage messages into per-aspect coverage structures, records where each element was
 * first covered, and renders one HTML page per structure with a sub-page per covered leaf.
 * Structure messages register declared structures; coverage messages naming an unknown structure
 * create a collectable structure that grows element by element. processCoverageMessage marks the
 * covered element and all its ancestors in firstCoveredEnv and counts hits on the leaf, and
 * getPages then makes a page for every known structure. The page and leaf caches are shared by the
 * inner classes, and resolve maps "aspect:name" references to a structure's page.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.coverage.CoverageListener;
import com.galdafen.aspectrace.coverage.CoverageMessage;
import com.galdafen.aspectrace.coverage.CoverageStructureMessage;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.html.StaticResource;
import com.galdafen.aspectrace.ref.ReferenceResolver;
import com.galdafen.coverage.CollectableCoverageStructure;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageStructure;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Collector and resolver of coverage -related messages.
 */
public class CoverageCollector implements ConfigurableGenerator, CoverageListener, ReferenceResolver<HtmlReportPage> {
    /**
     * Boolean.parseBoolean treats any value other than a case-insensitive "true" as false, so a
     * misspelt value turns off hits or first-covered output.
     */
    public static final String PROP_GENERATE_HITS = "CoverageCollector.generate.hits";
    public static final String PROP_GENERATE_FIRST_COVERED = "CoverageCollector.generate.first.covered";
    public static final String PROP_GENERATE_PINERY = "CoverageCollector.generate.pinery";

    /**
     * Maps aspect, then structure name, to the structure; the inner LinkedHashMap keeps structures
     * in the order they first appeared, which getPages follows.
     */
    protected Map<String, LinkedHashMap<String, CoverageStructure>> structs = new HashMap<String, LinkedHashMap<String, CoverageStructure>>();
    /**
     * Key presence alone means the element is covered; the value is the tag context of the first
     * direct coverage, or null for elements marked only as ancestors or when first-covered output
     * is off.
     */
    protected Map<CoverageElement, Map<String, Set<String>>> firstCoveredEnv = new HashMap<CoverageElement, Map<String, Set<String>>>();
    protected Map<CoverageElement, String> firstCoveredInChannel = new HashMap<CoverageElement, String>();

    /**
     * These defaults match the fallbacks in configure, so an unconfigured collector behaves like
     * one configured with empty properties.
     */
    protected boolean configHits = true, configFirstCovered = true, configPinery = false;

    /**
     * Construct non-configured collector. Call {@link #configure(java.util.Properties)} to apply configuration later.
     */
    public CoverageCollector() {
    }

    /**
     * Construct and configure collected according to config.
     * @param config Collector configuration.
     */
    public CoverageCollector(Properties config) {
        configure(config);
    }

    /**
     * Configure collector with a list of properties.
     * @param config Configuration.
     */
    @Override
    public void configure(Properties config) {
        configHits = Boolean.parseBoolean(config.getProperty(PROP_GENERATE_HITS, "true"));
        configFirstCovered = Boolean.parseBoolean(config.getProperty(PROP_GENERATE_FIRST_COVERED, "true"));
        configPinery = Boolean.parseBoolean(config.getProperty(PROP_GENERATE_PINERY, "false"));
    }

    @Override
    public void processCoverageStructure(CoverageStructureMessage csm) {
        CoverageStructure cs = csm.getCS();
        String aspect = cs.getTargetAspect();
        LinkedHashMap<String, CoverageStructure> aspectStructs = this.structs.get(aspect);
        if (aspectStructs == null) {
            aspectStructs = new LinkedHashMap<String, CoverageStructure>();
            this.structs.put(aspect, aspectStructs);
        }
        // The first structure seen under a name wins, including a collectable one already created
        // by an earlier coverage message; later declarations with that name are ignored.
        if (!aspectStructs.containsKey(cs.getName())) {
            aspectStructs.put(cs.getName(), cs);
        }
    }

    /**
     * Finds the element a coverage message refers to. A missing structure is created as
     * collectable and the chain is added to it; a declared structure must already contain the
     * chain, otherwise IllegalArgumentException is thrown.
     */
    protected CoverageElement getCE(CoverageMessage cm) {
        String aspect = cm.getTargetAspect();
        LinkedHashMap<String, CoverageStructure> aspectStructs = this.structs.get(aspect);
        if (aspectStructs == null) {
            aspectStructs = new LinkedHashMap<String, CoverageStructure>();
            this.structs.put(aspect, aspectStructs);
        }
        String structName = cm.getStructName();
        CoverageStructure cached = aspectStructs.get(structName);
        CollectableCoverageStructure ccs = null;
        if (cached == null) {
            ccs = new CollectableCoverageStructure(aspect, structName);
            cached = ccs;
            aspectStructs.put(structName, cached);
        } else if (cached instanceof CollectableCoverageStructure) {
            ccs = (CollectableCoverageStructure) cached;
        }
        CoverageElement ce;
        if (ccs != null) {
            ce = ccs.addElement(true, cm.getElementChain());
        } else {
            ce = cached.findElement(cm.getElementChain());
            if (ce == null) {
                throw new IllegalArgumentException("Unknown coverage element: " + Arrays.toString(cm.getElementChain()) +
                        " in coverage structure \"" + cached.getName() + "\" for aspect " + aspect);
            }
        }
        return ce;
    }

    @Override
    public void processCoverageMessage(CoverageMessage cm) {
        // Tags are read only when the first-covered column is enabled; otherwise every entry
        // stores null.
        Map<String, Set<String>> context = configFirstCovered ? cm.getAllTags() : null;
        CoverageElement ce = getCE(cm);
        CoverageElement current = ce;
        while (current != null) {
            // Writes when the element was never covered, or when it was marked only as an ancestor
            // (null) and now arrives with tags: covering A/B marks A with null, and a later
            // message for A itself replaces that with its own tags and channel.
            if (!firstCoveredEnv.containsKey(current) || (context != null && firstCoveredEnv.get(current) == null)) {
                firstCoveredEnv.put(current, context);
                firstCoveredInChannel.put(current, cm.getChannel());
            }
            // The walk ends at the root, where getParent returns null, so every ancestor counts as
            // covered and its row is not shown as uncovered.
            current = current.getParent();
            context = null; // Only the covered element itself keeps the tag context
        }
        // getPage creates the page if needed, and getLeaf normalizes, so hits on an unnamed
        // element are counted on its parent's leaf.
        getPage(ce.getStructure()).getLeaf(ce).hits++;
    }

    @Override
    public void processTagChange(TagMessage msg) {
        // Skip
    }

    @Override
    public void attachedToAdapter(String aspect, AspectAdapter adapter) {
        // Skip
    }

    @Override
    public ReportPage[] getPages() {
        // Creating pages here ensures structures that were declared but never covered still
        // produce a page showing everything uncovered.
        for (Map<String, CoverageStructure> map : structs.values()) {
            for (CoverageStructure cs : map.values()) {
                getPage(cs);
            }
        }
        ArrayList<ReportPage> pages = new ArrayList<ReportPage>();
        pages.addAll(this.pages.values());
        pages.addAll(this.leaves.values());
        // The stylesheet named by setStyle is added once, and only when at least one page exists.
        if (!pages.isEmpty()) {
            pages.add(new StaticResource("/com/galdafen/aspectrace/sampleApp/report.css", "report.css"));
        }
        return pages.toArray(new ReportPage[pages.size()]);
    }

    /**
     * An unnamed element stands for its parent, so coverage checks and leaf lookups are keyed by
     * the parent instead.
     */
    protected static CoverageElement normalize(CoverageElement ce) {
        if (ce.getName() == null) {
            return ce.getParent();
        }
        return ce;
    }

    /**
     * Pages are keyed by structure and leaves by normalized element; leaves is shared by all
     * pages, so a leaf belongs to the page that created it first.
     */
    private Map<CoverageStructure, CoveragePage> pages = new LinkedHashMap<CoverageStructure, CoveragePage>();
    private Map<CoverageElement, Leaf> leaves = new HashMap<CoverageElement, Leaf>();

    protected CoveragePage getPage(CoverageStructure cs) {
        CoveragePage cp = pages.get(cs);
        if (cp != null) {
            return cp;
        }
        cp = new CoveragePage(cs);
        pages.put(cs, cp);
        return cp;
    }

    protected class CoveragePage extends HtmlReportPage {
        CoverageStructure cs;
        protected int coveredLeafCount;
        protected int hitCount;

        protected CoveragePage() {
        }

        protected CoveragePage(CoverageStructure cs) {
            this.cs = cs;
            String path = cs.getTargetAspect() + "-" + cs.getName() + ".html";
            // Characters <, >, : and / become underscores, so aspect "a/b" with name "x:y" gives
            // "coverage/a_b-x_y.html".
            path = path.replaceAll("[<>:/]", "_");
            setPath("coverage/" + path);
            setTitle("Coverage report: " + cs.getTargetAspect() + " :: " + cs.getName());
            setStyle("report.css");

            // Only elements covered at this point get leaf pages here; leaves covered later are
            // created by processCoverageMessage or generateRows through getLeaf.
            buildSubPages(cs.getElements());
        }

        protected Leaf getLeaf(CoverageElement ce) {
            ce = normalize(ce);
            Leaf l = leaves.get(ce);
            if (l != null) {
                return l;
            }
            l = new Leaf(this, ce);
            leaves.put(ce, l);
            return l;
        }

        /**
         * Descends only into covered elements, creating a leaf for each covered element without
         * children.
         */
        void buildSubPages(CoverageElement elems[]) {
            for (int i = 0; i < elems.length; i++) {
                CoverageElement elem = elems[i];
                if (firstCoveredEnv.containsKey(normalize(elem))) {
                    if (!elem.hasChildren()) {
                        getLeaf(elem);
                    } else {
                        buildSubPages(elem.getExtendedChildren());
                    }
                }
            }
        }

        @Override
        public String getAspect() {
            return "coverage";
        }

        @Override
        public void generatePageBody(PrintWriter pw) {
            // The counters are reset because generateRows adds to them on each rendering.
            hitCount = 0;
            coveredLeafCount = 0;

            CoverageElement elements[] = cs.getElements();
            int maxDepth = getMaxDepth(elements);
            // Table columns are the element tree depth plus one for hits and one for first
            // covered, so depth 3 with both enabled gives 5 columns.
            int width = maxDepth + (configHits ? 1 : 0) + (configFirstCovered ? 1 : 0);

            if (getParentPage() == null) {
                pw.println("<h1>Coverage report</h1>");
            }
            pw.println("<table class=\"coverage\">");
            pw.println("<tr><td colspan=\"" + width + "\">");
            pw.println("<b>Aspect:</b> " + encodeSimple(cs.getTargetAspect()) + "<br/>");
            pw.println("<b>Coverage name:</b> " + encodeSimple(cs.getName()));

            if (configHits || configFirstCovered) {
                pw.println("<tr><th colspan=\"" + maxDepth + "\">Coverage elements");
                if (configHits) {
                    pw.println("<th style='text-align: center;'>Hits");
                }
                if (configFirstCovered) {
                    pw.println("<th>First covered");
                }
            }
            pw.println("<tr>");

            generateRows(pw, elements, maxDepth);
            pw.println("<tr><th colspan=\"" + width + "\">");
            pw.print("Total leaf coverage: <b>" + coveredLeafCount + " / ");
            // A collectable structure only knows elements already reported, so its total leaf
            // count is shown as a red question mark.
            if (cs instanceof CollectableCoverageStructure) {
                pw.print("<font color=\"#FF0000\">?</font></b>");
            } else {
                // Every leaf takes one row, so getHeight over the top-level elements is the total
                // number of leaves.
                pw.print(getHeight(cs.getElements()));
            }
            if (configHits) {
                pw.print("<br>Hits: " + hitCount);
            }
            pw.println("</b>");
            pw.println("</table><br/>");
        }

        /**
         * Writes one table row per leaf, depth first. The first element shares the row opened by
         * the caller and later ones open a new row; each cell spans as many rows as leaves below
         * it, and colspan shrinks by one per level so leaf cells stretch to the hits column.
         */
        protected void generateRows(PrintWriter pw, CoverageElement elements[], int colspan) {
            for (int i = 0; i < elements.length; i++) {
                CoverageElement ce = elements[i];

                CoverageElement children[] = ce.getExtendedChildren();
                int height = getHeight(children);

                boolean isCovered = firstCoveredEnv.containsKey(normalize(ce));
                // Uncovered means there is no record; semicovered means the element is covered but
                // some descendant is not.
                String tdClass = !isCovered ? "uncovered" : (hasUncoveredLeaves(ce) ? "semicovered" : "covered");

                String name = ce.getName();
                if (name == null || name.length() == 0) {
                    name = "&minus;";
                } else {
                    name = encodeSimple(name);
                }
                if (i > 0) {
                    pw.println("<tr>");
                }
                pw.print("<td class=\"" + tdClass + "\"");
                if (height > 1) {
                    pw.print(" rowspan=" + height);
                }
                // A leaf above the deepest level spans the remaining depth columns so the hits and
                // first-covered cells line up.
                if (children.length == 0 && colspan > 1) {
                    pw.print(" colspan=" + colspan);
                }
                pw.print(">");
                pw.print(name);
                pw.println("</td>");

                if (children.length == 0) {
                    if (isCovered) {
                        Leaf leaf = getLeaf(ce);
                        // Counted only while rendering, so the total reflects coverage at the time
                        // the page is generated.
                        coveredLeafCount++;
                        if (configHits) {
                            pw.print("<td class=\"" + tdClass + "\"align=center>" + leaf.hits);
                            hitCount += leaf.hits;
                        }
                        if (configFirstCovered) {
                            pw.print("<td class=\"" + tdClass + "\">&nbsp;");
                            leaf.generateRefs(pw, true);
                        }
                    } else {
                        if (configHits) {
                            pw.print("<td class=\"uncovered\" align=\"center\">0");
                        }
                        if (configFirstCovered) {
                            pw.print("<td class=\"uncovered\">&nbsp;&minus;");
                        }
                    }
                    pw.println("</tr>");
                } else {
                    // Children render one column deeper, so their leaves need one column less to
                    // reach the end of the element columns.
                    generateRows(pw, children, colspan - 1);
                }
            }
        }

        /**
         * Recursion stops at the first uncovered element found, including the element itself.
         */
        protected boolean hasUncoveredLeaves(CoverageElement ce) {
            if (!firstCoveredEnv.containsKey(normalize(ce))) {
                return true;
            }
            CoverageElement children[] = ce.getExtendedChildren();
            for (int i = 0; i < children.length; i++) {
                if (hasUncoveredLeaves(children[i])) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Counts the rows an element subtree occupies: an empty array counts as one row, so a
         * childless element is 1 and an element with children [leaf, element with two leaves]
         * gives 1 + 2 = 3.
         */
        protected int getHeight(CoverageElement elems[]) {
            if (elems.length == 0) {
                return 1;
            }
            int sum = 0;
            for (int i = 0; i < elems.length; i++) {
                sum += getHeight(elems[i].getExtendedChildren());
            }
            return sum;
        }

        /**
         * Depth is 1 for a flat list and grows by one per level found through getChildren; an
         * element with a child that has its own child gives 3.
         */
        protected int getMaxDepth(CoverageElement elems[]) {
            int maxDepth = 1;
            for (int i = 0; i < elems.length; i++) {
                CoverageElement children[] = elems[i].getChildren();
                if (children.length > 0) {
                    int depth = getMaxDepth(children) + 1;
                    if (maxDepth < depth) {
                        maxDepth = depth;
                    }
                }
            }
            return maxDepth;
        }
    }

    /**
     * Sub-page for one covered leaf, holding its hit count. It takes the tag marks and channel
     * recorded in firstCoveredEnv and firstCoveredInChannel when it is created, and
     * processCoverageMessage records them before it calls getLeaf.
     */
    protected class Leaf extends HtmlReportPage {
        int hits = 0;

        Leaf(CoveragePage cp, CoverageElement ce) {
            // With first-covered output off, no tag marks are set on the leaf.
            if (configFirstCovered) {
                Map<String, java.util.Set<String>> marks = firstCoveredEnv.get(ce);
                setTagMarks(marks);
            }
            setParent(cp, null);
            setAssociatedChannel(firstCoveredInChannel.get(ce));
        }

        @Override
        public String getAspect() {
            return "coverage";
        }

        @Override
        public void generatePageBody(PrintWriter pw) {
        }

        @Override
        public void generateRefs(PrintWriter pw, boolean compact) {
            // In pinery mode the usual references are followed by the values of the "pinery" tag
            // in bold; without that tag only the references are written.
            if (configPinery) {
                super.generateRefs(pw, compact);

                Set<String> pineryTags = this.getTagMarks().get("pinery");
                if (pineryTags == null) {
                    return;
                }

                pw.print("<b>");
                for (String s : pineryTags) {
                    pw.print(encodeSimple(s));
                    pw.print(" ");
                }
                pw.println("</b>");
            } else {
                // Outside pinery mode an empty pageRefs list prints "no context" instead of
                // nothing.
                if (pageRefs.isEmpty()) {
                    pw.println("<i>no context</i>");
                } else {
                    super.generateRefs(pw, compact);
                }
            }
        }
    }

    protected HtmlReportPage resolve(CoverageStructure cs) {
        return getPage(cs);
    }

    /**
     * Splits the reference at its first colon into aspect and structure name, so "java:a:b" looks
     * up name "a:b" under aspect "java". A missing colon, a trailing colon, an unknown aspect or
     * an unknown name gives null, and the channel is not used.
     */
    @Override
    public HtmlReportPage resolve(String channel, String ref) {
        int colonIndex = ref.indexOf(':');
        if (colonIndex < 0 || colonIndex == ref.length() - 1) {
            return null;
        }
        String targetAspect = ref.substring(0, colonIndex);
        Map<String, CoverageStructure> aspectStructs = this.structs.get(targetAspect);
        if (aspectStructs == null) {
            return null;
        }
        String csName = ref.substring(colonIndex + 1);
        CoverageStructure cs = aspectStructs.get(csName);
        if (cs == null) {
            return null;
        }
        // Returns the structure's page, creating it through getPage if no page exists yet.
        return resolve(cs);
    }
}
