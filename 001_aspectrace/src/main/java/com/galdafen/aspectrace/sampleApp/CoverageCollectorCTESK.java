/*
 * Gathers coverage structures and coverage hit messages per aspect and turns them into HTML report
 * pages: one per coverage structure, plus one small page per covered leaf.
 * processCoverageStructure registers declared structures. processCoverageMessage resolves each
 * message to an element through getCE, marks that element and its ancestors covered in
 * firstCoveredEnv, and counts a hit on the element's Leaf. getPages then makes sure every
 * registered structure has a page, and CoveragePage renders a nested table whose cell classes and
 * totals come from the same shared maps. The configure flags decide which columns appear and what
 * a Leaf prints as its references, while resolve maps "aspect:structure" references back to these
 * pages.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.coverage.CoverageListener;
import com.galdafen.aspectrace.coverage.CoverageMessage;
import com.galdafen.aspectrace.coverage.CoverageStructureMessage;
import com.galdafen.aspectrace.html.HeaderContext;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.html.StaticResource;
import com.galdafen.aspectrace.ref.ReferenceResolver;
import com.galdafen.aspectrace.templates.DocumentContext;
import com.galdafen.coverage.CollectableCoverageStructure;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageStructure;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * All state lives in instance maps, so one instance must see the structures and messages before
 * getPages and page generation run; a page built earlier only holds Leaf pages for elements that
 * were covered when it was created.
 */
public class CoverageCollectorCTESK implements ConfigurableGenerator,
        CoverageListener, ReferenceResolver<HtmlReportPage> {
    /**
     * Property keys read by configure; values go through Boolean.parseBoolean, so any text other
     * than "true" in some letter case turns the option off.
     */
    public static final String PROP_GENERATE_HITS = "CoverageCollector.generate.hits";
    public static final String PROP_GENERATE_FIRST_COVERED = "CoverageCollector.generate.first.covered";
    public static final String PROP_GENERATE_PINERY = "CoverageCollector.generate.pinery";

    // 1) aspect id -> 2) coverage struct name -> структуры покрытия
    protected Map<String, LinkedHashMap<String, CoverageStructure>> structs = new HashMap<>();
    // соответствие покрытия с первыми тестами, которые его покрыли
    // важно: окружение - словарь имя_тега -> список данных
    protected Map<CoverageElement, Map<String, Set<String>>> firstCoveredEnv = new HashMap<>();
    // канал для покрытия
    protected Map<CoverageElement, String> firstCoveredInChannel = new HashMap<>();
    // конфигурируемые параметры всплывают на страницу
    protected boolean configHits = true;
    /**
     * When on, the tags of each covering message are kept and a "First covered" column is printed.
     */
    protected boolean configFirstCovered = false;
    /**
     * When on, Leaf references also list the tags stored under the "pinery" key.
     */
    protected boolean configPinery = false;

    /**
     * Leaves every option at its field default: hits on, first covered and pinery off.
     */
    public CoverageCollectorCTESK() {
    }
    
    public CoverageCollectorCTESK(Properties config) {
        configure(config);
    }
    
    /**
     * Missing keys fall back to the same defaults as the fields, so empty Properties reset the
     * options to hits on and the others off.
     */
    @Override
    public void configure(Properties config) {
        configHits = Boolean.parseBoolean(
        	config.getProperty(
        		PROP_GENERATE_HITS, "true"
        	));
        configFirstCovered = Boolean.parseBoolean(
            config.getProperty(
            	PROP_GENERATE_FIRST_COVERED, "false"
            ));
        configPinery = Boolean.parseBoolean(
            config.getProperty(
		            PROP_GENERATE_PINERY, "false"
            ));
    }
    
    /**
     * Only the first structure registered under a given aspect and name is kept, and later ones
     * with that name are ignored. The LinkedHashMap keeps registration order, which getPages
     * follows when it creates pages.
     */
    @Override
    public void processCoverageStructure(CoverageStructureMessage csm) {
        CoverageStructure cs = csm.getCS();
        String aspect = cs.getTargetAspect();
        LinkedHashMap<String, CoverageStructure> aspectStructs = structs.get(aspect);
        if (aspectStructs == null) {
            aspectStructs = new LinkedHashMap<>();
            structs.put(aspect, aspectStructs);
        }
        if (!aspectStructs.containsKey(cs.getName())) {
            aspectStructs.put(cs.getName(), cs);
        }
    }
    
    /**
     * For an unknown structure name a CollectableCoverageStructure is created, and for such
     * structures the element chain goes to addElement instead of being looked up. A structure
     * registered ahead of time must already hold the chain; otherwise an IllegalArgumentException
     * names the chain, the structure and the aspect.
     */
    protected CoverageElement getCE(CoverageMessage cm) {
        String aspect = cm.getTargetAspect();
        LinkedHashMap<String, CoverageStructure> aspectStructs = structs.get(aspect);
        if (aspectStructs == null) {
            aspectStructs = new LinkedHashMap<>();
            structs.put(aspect, aspectStructs);
        }
        String structName = cm.getStructName();
        CoverageStructure cs = aspectStructs.get(structName);
        CollectableCoverageStructure struct = null;
        // Storing the new structure here lets later messages with the same name reuse it rather
        // than create another.
        if (cs == null) {
            cs = struct = new CollectableCoverageStructure(aspect, structName);
            aspectStructs.put(structName, struct);
        } else if (cs instanceof CollectableCoverageStructure) {
            struct = (CollectableCoverageStructure)cs;
        }
        CoverageElement ce;
        if (struct != null) {
            ce = struct.addElement(true, cm.getElementChain());
        } else {
            ce = cs.findElement(cm.getElementChain());
            if (ce == null) {
                throw new IllegalArgumentException("Unknown coverage element: " + Arrays.toString(cm.getElementChain())
                    + " in coverage structure \"" + cs.getName() + "\" for aspect " + aspect);
            }
        }
        return ce;
    }
    
    /**
     * The presence of a key in firstCoveredEnv is what marks an element covered everywhere in the
     * report.
     */
    @Override
    public void processCoverageMessage(CoverageMessage cm) {
        // отмечаем покрытым соответствующий блок дерева
        Map<String, Set<String>> context = configFirstCovered ? cm.getAllTags(): null;
        CoverageElement ce = getCE(cm);
        for (CoverageElement current = ce; current != null; current = current.getParent()) {
	        // An element already present keeps its first entry, unless its stored value is null
	        // and tags are at hand, so a later tagged message can fill in an earlier untagged
	        // record. Because context is cleared after the first pass, only the hit element itself
	        // gets tags. Ancestors are stored with null and are never updated once present, but
	        // they do get the channel of the first message that reached them.
	        if (!firstCoveredEnv.containsKey(current) ||
			        (context != null && firstCoveredEnv.get(current) == null)) {
		        firstCoveredEnv.put(current, context);
            	firstCoveredInChannel.put(current, cm.getChannel());
            }
	        context = null;
        }
        // getLeaf normalizes the element, so hits on an unnamed leaf add to its parent's Leaf.
        getPage(ce.getStructure()).getLeaf(ce).hits++;
    }
    
    @Override
    public void processTagChange(TagMessage msg) {
        // здесь ничего не делаем
    }
    
    @Override
    public void attachedToAdapter(String aspect, AspectAdapter aa) {
        // здесь ничего не делаем
    }
    
    /**
     * Calling getPage for every registered structure gives uncovered structures a page too. The
     * result lists structure pages in creation order, then leaf pages in no set order, then the
     * stylesheet, which is added only when at least one page exists.
     */
    @Override
    public ReportPage[] getPages() {
        // обеспечиваем наличие страниц для всего, что зарегистрировано, пусть даже оно не покрыто
        for (Map<String, CoverageStructure> map: structs.values()) {
            for (CoverageStructure cs: map.values()) {
                getPage(cs);
            }
        }
        ArrayList<ReportPage> pages = new ArrayList<>();
        pages.addAll(this.pages.values());
        pages.addAll(leaves.values());
        if (!pages.isEmpty()) {
            pages.add(new StaticResource("/com/galdafen/aspectrace/sampleApp/report.css", "report.css"));
        }
        return pages.toArray(new ReportPage[pages.size()]);
    }
    
    // Для безымянных листьев возвращает родительскую ветку.
    protected static CoverageElement normalize(CoverageElement ce) {
        // Only a null name counts as unnamed; an element with an empty name stays itself, although
        // generateRows prints both as a minus sign.
        if (ce.getName() == null) {
            return ce.getParent();
        }
        return ce;
    }
    
    /**
     * Caches one page per structure and is filled by getPage; the LinkedHashMap keeps the order in
     * which pages were first requested.
     */
    private Map<CoverageStructure, CoveragePage> pages = new LinkedHashMap<>();
    
    /**
     * Leaf pages for all structures share this map, keyed by the normalized element, so each
     * element has at most one Leaf and one hit counter.
     */
    private Map<CoverageElement, Leaf> leaves = new HashMap<>();
    
    /**
     * Creates the page lazily and caches it; creating it also builds Leaf pages for elements
     * already covered at that moment.
     */
    protected CoveragePage getPage(CoverageStructure cs) {
        CoveragePage page = pages.get(cs);
        if (page != null) {
            return page;
        }
        page = new CoveragePage(cs);
        pages.put(cs, page);
        return page;
    }

    /**
     * coveredLeafCount and hitCount are rebuilt by generateRows on each generatePageBody call.
     */
    public class CoveragePage extends HtmlReportPage {
        CoverageStructure cs;
        protected int coveredLeafCount;
        protected int hitCount;
        private File reportDir;

        
        protected CoveragePage() {
            // do nothing
        }
        
        protected CoveragePage(CoverageStructure cs) {
            this.cs = cs;
            // The characters <, >, : and / become underscores, so aspect "a:b" with structure
            // "x/y" gives "coverage/a_b-x_y.html".
            String path = cs.getTargetAspect() + "-" + cs.getName() + ".html";
            path = path.replaceAll("[<>:/]", "_");
            setPath("coverage/" + path);
            setTitle("Coverage report: " + cs.getTargetAspect() + " :: " + cs.getName());
            setStyle("report.css");
            buildSubPages(cs.getElements());
        }
        
        protected Leaf getLeaf(CoverageElement ce) {
            ce = normalize(ce);
            Leaf leaf = leaves.get(ce);
            if (leaf != null) {
                return leaf;
            }
            leaf = new Leaf(this, ce);
            leaves.put(ce, leaf);
            return leaf;
        }

        /**
         * Walks only covered branches. A covered element with children is descended into, and a
         * covered element without children gets its Leaf, while uncovered subtrees are skipped
         * entirely.
         */
        void buildSubPages(CoverageElement elems[]) {
            for (int i=0; i<elems.length; i++) {
                CoverageElement elem = elems[i];
                if (firstCoveredEnv.containsKey(normalize(elem))) {
                    if (!elem.hasChildren()) {
                        // attach leaf into current page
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
            pw.println("<h1>" + getTitle() + "</h1>");
            pw.println("<p>Generated: " +
                Calendar.getInstance().getTime() + "</p>");

            DocumentContext doc = new DocumentContext();
            // Any exception from the template part is printed to standard error, and the coverage
            // table below is still written.
            try {
                // Velocity initialization
                Properties props = new Properties();
                props.put("resource.loader", "classpath");
                props.put("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
                Velocity.init(props);
                VelocityContext velocityContext = new VelocityContext();
                String templateName = "overview-failure.vm";

                Template template = Velocity.getTemplate(doc.getTemplatePackage() + templateName);
                HeaderContext headerContext = new HeaderContext(getGenerator(), this);
                SummaryCollector summary = new SummaryCollector();
                velocityContext.put("doc", doc);
                velocityContext.put("current", this);
                velocityContext.put("docContext", headerContext);
                velocityContext.put("summary", summary);
                template.merge(velocityContext, pw);

                ReportGenerator generator = getGenerator();
                this.reportDir =  generator.getGenerationDir();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Both counters are reset because generateRows adds to them while writing rows;
            // without the reset, a second render would double the totals.
            hitCount = 0;
            coveredLeafCount = 0;
            CoverageElement[] elements = cs.getElements();
            int maxDepth = getMaxDepth(elements);
            // The footer spans the tree columns plus one column per enabled extra field; for
            // example, depth 3 with hits on and first covered off gives width 4.
            int width = maxDepth + (configHits?1:0) + (configFirstCovered?1:0);
            pw.println("<b>Aspect:</b> " + cs.getTargetAspect() + "<br/>");
            pw.println("<b>Coverage name:</b> " +
                    encodeSimple(cs.getName()));
            pw.println(
                "<table width=\"50%\" border=\"0\" class=\"border\" cellspacing=\"0\"> ");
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
            String coverageString = coveredLeafCount + " / ";
            // A collectable structure only holds elements seen in messages, so its full leaf count
            // is unknown and a red question mark is shown; a predeclared structure shows its leaf
            // count from getHeight.
            if (cs instanceof CollectableCoverageStructure) {
                pw.print("<font color=\"#FF0000\">?</font></b>");
                coverageString += "<font color=\"#FF0000\">?</font></b>";
            } else {
                pw.print(getHeight(cs.getElements()));
                coverageString += getHeight(cs.getElements());
            }
            if (configHits) {
                pw.print("<br>Hits: " + hitCount);
            }
            pw.println("</b>");

            // The total is handed to SummaryCollector through a static call, not through the
            // instance placed in the template context.
            SummaryCollector.setTotalCoverage(coverageString);

            pw.println("</table><br/>");



        }
        
        /**
         * Writes one table row per leaf. A branch cell spans as many rows as its subtree has
         * leaves and sits in the same row as its first child, so "<tr>" is opened only for later
         * siblings. Each recursion passes colspan - 1, so leaf cells fill the remaining tree
         * columns and the data cells line up: with maxDepth 3, a top-level leaf gets colspan 3 and
         * a leaf one level down gets 2.
         */
        protected void generateRows(PrintWriter pw, CoverageElement[] elements, int colspan) {
            for (int i=0; i<elements.length; i++) {
                CoverageElement ce = elements[i];
                CoverageElement[] children = ce.getExtendedChildren();
                int height = getHeight(children);
                boolean isCovered = firstCoveredEnv.containsKey(normalize(ce));
                // The class is "uncovered" if the element is not recorded, "semicovered" if it is
                // recorded but some element below it is not, and "covered" otherwise.
                String tdClass = !isCovered
                	? "uncovered"
                	: hasUncoveredLeaves(ce)
	                	? "semicovered" 
	                	: "covered";
                // null or empty name -> &minus;
                String name = ce.getName();
                if (name == null || name.length() == 0) {
                    name = "&minus;";
                }
                if (i > 0) {
                    pw.println("<tr>");
                }
                pw.print("<td class=\"" + tdClass + "\"");
                if (height > 1) {
                    pw.print(" rowspan=" + height);
                }
                if (children.length == 0 && colspan > 1) {
                    pw.print(" colspan=" + colspan);
                }
                pw.print(">");
                pw.print(name);
                pw.println("</td>");
                if (children.length == 0) {
                    // Only covered leaves add to coveredLeafCount and hitCount; uncovered leaves
                    // print 0 and a minus sign without creating a Leaf.
                    if (isCovered) {
                        Leaf leaf = getLeaf(ce);
                        coveredLeafCount++;
                        if (configHits) {
                            pw.print(
                                "<td class=\"" + tdClass + "\"align=center>"
                                		+ leaf.hits);

                            hitCount += leaf.hits;
                        }
                        if (configFirstCovered) {
                            pw.print("<td class=\"" + tdClass + "\">&nbsp;");
                            leaf.generateRefs(pw, true);
                        }
                    } else {
                        // not covered leaf
                        if (configHits) {
                            pw.print("<td class=\"uncovered\" align=\"center\">0");
                        }
                        if (configFirstCovered) {
                            pw.print("<td class=\"uncovered\">&nbsp;&minus;");
                        }
                    }
                    pw.println("</tr>");
                } else {
                    generateRows(pw, children, colspan - 1);
                }
            }
        }

	    /**
	     * Returns true when this element or any element beneath it is missing from
	     * firstCoveredEnv; a covered element without children returns false.
	     */
	    protected boolean hasUncoveredLeaves(CoverageElement ce) {
						if (!firstCoveredEnv.containsKey(normalize(ce))) {
					            // leaf must be uncovered
					            return true;
					        }
					        // check chidren
					        CoverageElement[] children = ce.getExtendedChildren();
					        for (int i=0; i<children.length; i++) {
					            if (hasUncoveredLeaves(children[i])) {
					                // found uncovered children
					                return true;
					            }
					        }
					        // all children are covered
	              return false;
	          }
	        
	/**
	 * Counts table rows, with an empty array counting as one, so the result is the number of
	 * leaves below. For elements [A with children B and C, D], A contributes 2 and D contributes
	 * 1, giving 3.
	 */
	protected int getHeight(CoverageElement[] elems) {
		if (elems.length == 0) {
		    return 1;
		} else {
		    int sum = 0;
		    for (int i=0; i < elems.length; i++) {
		        sum += getHeight(elems[i].getExtendedChildren());
		    }
		    return sum;
		}
	}
	
	/**
	 * Counts nesting levels and is at least 1, even for an empty array; A containing B containing
	 * C gives 3.
	 */
	protected int getMaxDepth(CoverageElement[] elems) {
		int maxDepth = 1;
		for (int i=0; i<elems.length; i++) {
		    CoverageElement[] children = elems[i].getChildren();
		    if (children.length > 0) {
		        int depth = 1 + getMaxDepth(children);
		        if (maxDepth < depth) {
		            maxDepth = depth;
		        }
		    }
		}
		return maxDepth;
	}
	
	public int getLevel() {
		// return level 1 - eq summary
		return 1;
	}
 }
    
    /**
     * A report page for one covered leaf element, holding its hit count, the tags of the message
     * that first covered it and that message's channel. It writes no body of its own, and its
     * generateRefs output fills the First covered cell.
     */
    protected class Leaf extends HtmlReportPage {
        int hits = 0;
        
        Leaf(CoveragePage page, CoverageElement ce) {
            // Tags are attached only when first-covered collection is on, since otherwise
            // firstCoveredEnv holds no tags.
            if (configFirstCovered) {
	            Map<String, Set<String>> marks = firstCoveredEnv.get(ce);
                setTagMarks(marks);
            }
            setParent(page, null);
            setAssociatedChannel(firstCoveredInChannel.get(ce));
        }
        
        @Override
        public String getAspect() {
            return "coverage";
        }

	    @Override
	    public void generatePageBody(PrintWriter pw) {
		    // do nothing
	    }

        /**
         * With pinery on, the normal references are followed by the "pinery" tag values in bold,
         * separated by spaces; nothing extra is printed when that key is absent. Otherwise, a leaf
         * without page references prints "no context" in italics.
         */
        @Override
        public void generateRefs(PrintWriter pw, boolean compact) {
	        if (configPinery) {
		        super.generateRefs(pw, compact);
		        // also print PINERY tags
		        Set<String> pineryTags = getTagMarks().get("pinery");
		        if (pineryTags == null) {
			        return;
		        }
		        pw.print("<b>");
				    for (String tag : pineryTags) {
					        pw.print(tag);
							    pw.print(" ");
						    }
						    pw.println("</b>");
		      } else {
	        	if (pageRefs.isEmpty()) {
			        pw.println("<i>no context</i>");
		        } else {
	        		super.generateRefs(pw, compact);
	        	}
			  }
        }
    }
    
    /**
     * Delegates to getPage, so a page is always returned, created on demand.
     */
    protected HtmlReportPage resolve(CoverageStructure cs) {
        return getPage(cs);
    }
    
    /**
     * Accepts references of the form "aspect:structure", split at the first colon, so "a:b:c"
     * gives aspect "a" and structure "b:c". A reference with no colon or ending in one, or naming
     * an unknown aspect or structure, yields null; a match returns the structure's page.
     */
    @Override
    public HtmlReportPage resolve(String channel, String ref) {
        int colonIndex = ref.indexOf(':');
        if (colonIndex >= 0 && colonIndex != ref.length() - 1) {
            String targetAspect = ref.substring(0, colonIndex);
            Map<String, CoverageStructure> aspectStructs = structs.get(targetAspect);
            if (aspectStructs == null) {
                return null;
            }
            String csName = ref.substring(colonIndex + 1);
            CoverageStructure cs = aspectStructs.get(csName);
            if (cs == null) {
                return null;
            }
            return resolve(cs);
        }
        return null;
    }
}
