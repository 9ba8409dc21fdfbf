package com.galdafen.aspectrace.html;

import com.galdafen.aspectrace.ref.ReferenceManager;
import com.galdafen.aspectrace.ref.ReferenceResolver;
import com.galdafen.aspectrace.requirement.AllDBReports;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main class for report HTML generation.
 */
public class ReportGenerator {

    /**
     * Maps an aspect, channel and reference to report pages through registered resolvers.
     */
    protected ReferenceManager<HtmlReportPage> refMan = new ReferenceManager<HtmlReportPage>();
    /**
     * The key is a two-element list [fromAspect, toAspect], which compares element-wise. The value
     * is the bidirectional flag; re-adding a pair overwrites it.
     */
    protected Map<List<String>, Boolean> autoRefs = new HashMap<List<String>, Boolean>();
    /**
     * Insertion order is the generation order and the order of index listings. Re-adding a page is
     * ignored.
     */
    protected LinkedHashSet<ReportPage> pages = new LinkedHashSet<ReportPage>();
    private File dir;
    private String defaultCharset = "utf-8";

    /**
     * Keyed by identity, so pages that are equal but distinct keep separate writers. An entry
     * lives from startGeneration until finishGeneration.
     */
    protected IdentityHashMap<HtmlReportPage.Streamable, PrintWriter> streams =
            new IdentityHashMap<HtmlReportPage.Streamable, PrintWriter>();

    public void setGenerationDir(File dir){
        this.dir = dir;
        if(!dir.exists()) dir.mkdirs();
    }

    public File getGenerationDir(){
        return dir;
    }

    public String getDefaultCharset(){
        return defaultCharset;
    }

    public void setDefaultCharset(String charset){
        defaultCharset = charset;
    }

    /**
     * Adds a report page to the report. This method shouldn't be called during the
     * report build process.
     * If the page is already added, this method does nothing.
     * @param p
     */
    public void addPage(ReportPage p){
        // Returning on duplicates keeps a streamable page from opening its file a second time.
        if(!pages.add(p)) return;
        p.setGenerator(this);
        if(p instanceof HtmlReportPage.Streamable) {
            HtmlReportPage.Streamable s = (HtmlReportPage.Streamable) p;
            // useStream is checked now, so setParent and setPath must be called before addPage.
            // The generation directory must also be set, because the file is opened immediately.
            if(s.useStream()){
                try {
                    startGeneration(s);
                } catch (IOException e) {
                    // Wrapped as unchecked because addPage declares no checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Adds many pages at once.
     * @param ps Many pages to add.
     */
    public void addPages(ReportPage ps[]){
        for(int i=0; i<ps.length; i++) addPage(ps[i]);
    }

    /**
     * Adds the index page to the system. This method provides a shortcut for creating indexes
     * on all registered HTML pages (minus child pages which are listed in the parent pages).
     * @return The newly created index page.
     */
    public HtmlReportPage addIndexPage(){
        // The index reads the page list only while it generates, so pages added after this call
        // are still listed.
        HtmlReportPage p = new SimpleIndexPage();
        addPage(p);
        return p;
    }

    public TemplateDetailsPage addDetailsPage(HtmlReportPage index){
        TemplateDetailsPage p = new TemplateDetailsPage(index);
        addPage(p);
        return p;
    }

    public TemplateGenericReportsPage addGenericReport(String name, String aspect, HtmlReportPage index, String reportType){
        TemplateGenericReportsPage p = new TemplateGenericReportsPage(name, aspect, index, reportType);
        addPage(p);
        return p;
    }

    public AllDBReports addAllDBPage(){
        AllDBReports p = new AllDBReports();
        addPage(p);
        return p;
    }

    public StaticResource addResource(String inPath, String outPath){
        StaticResource sr = new StaticResource(inPath, outPath);
        addPage(sr);
        return sr;
    }

    /**
     * @return All pages added to the report.
     */
    public ReportPage[] getPages(){
        return pages.toArray(new ReportPage[pages.size()]);
    }

    /**
     * @return HTML pages added to the report.
     */
    public HtmlReportPage[] getHtmlPages(){
        List<HtmlReportPage> r = new ArrayList<HtmlReportPage>();
        for(ReportPage rp : pages){
            if(rp instanceof HtmlReportPage) r.add((HtmlReportPage)rp);
        }
        return r.toArray(new HtmlReportPage[r.size()]);
    }

    private static List<String> pair(String fromAspect, String toAspect){
        List<String> r = new ArrayList<String>(2);
        r.add(fromAspect); r.add(toAspect);
        return r;
    }

    /**
     * Adds automatic reference from one aspect to another. When an {@link HtmlReportPage} of
     * the <em>from</em> aspect has {@link HtmlReportPage#getTagMarks()} that contains
     * some tags of aspect <em>to</em>, and if the same channel is provided, an additional
     * reference to the corresponding page will be added to this page.
     * @param fromAspect Aspect of the referring page
     * @param toAspect Aspect of the referred page
     */
    public void addAutoRef(String fromAspect, String toAspect){
        addAutoRef(fromAspect, toAspect, false);
    }

    /**
     * Adds automatic reference from one aspect to another. When an <tt>HtmlReportPage</tt> of
     * the <em>from</em> aspect has {@link HtmlReportPage#getTagMarks()} that contains
     * some tags of aspect <em>to</em>, and if the same channel is provided, an additional
     * reference to the corresponding <tt>HtmlReportPage</tt> will be added to this page.
     * The method additionally allows to create a bidirectional reference.
     * @param fromAspect Aspect of the referring page
     * @param toAspect Aspect of the referred page
     * @param bidirect Specifies if create bidirectional reference
     */
    public void addAutoRef(String fromAspect, String toAspect, boolean bidirect){
        autoRefs.put(pair(fromAspect, toAspect), bidirect);
    }

    public void removeAutoRef(String fromAspect, String toAspect){
        autoRefs.remove(pair(fromAspect, toAspect));
    }

    public void addRefResolver(String aspect, ReferenceResolver<? extends HtmlReportPage> resolver){
        refMan.addResolver(aspect, (ReferenceResolver<HtmlReportPage>) resolver);
    }

    public void removeRefResolver(String aspect, ReferenceResolver<? extends HtmlReportPage> resolver){
        refMan.removeResolver(aspect, (ReferenceResolver<HtmlReportPage>) resolver);
    }

    public HtmlReportPage resolve(String aspect, String channel, String ref){
        return refMan.resolve(aspect, channel, ref);
    }

    public HtmlReportPage[] resolveMulti(String aspect, String channel, String ref){
        List<HtmlReportPage> results = refMan.resolveMulti(aspect, channel, ref);
        return results.toArray(new HtmlReportPage[results.size()]);
    }

    /**
     * For each page with an aspect, each tag mark of a target aspect links to every page resolved
     * for that mark in the page's channel. A bidirectional rule adds a back link to the top of the
     * referring page.
     */
    protected void buildAutoRefs(){
        for(ReportPage rp : pages){
            if(!(rp instanceof HtmlReportPage)) continue;
            HtmlReportPage p = (HtmlReportPage) rp;

            String asp = p.getAspect();
            if(asp == null) continue;

            for(Map.Entry<List<String>, Boolean> ar: autoRefs.entrySet()){
                String fromAspect = ar.getKey().get(0);
                if(!asp.equals(fromAspect)) continue;
                String toAspect = ar.getKey().get(1);
                Set<String> marks = p.getTagMarks().get(toAspect);
                // A null result means the page has no tags of the target aspect.
                if(marks == null) continue;

                boolean bidirect = ar.getValue().booleanValue();
                for(String mark : marks){
                    // Resolve pages of the target aspect in the same channel for the tag mark
                    HtmlReportPage[] targets = resolveMulti(toAspect, p.getAssociatedChannel(), mark);
                    for(int i=0; i<targets.length; i++){
                        p.addPageRef(targets[i], mark);
                        if(bidirect){
                            targets[i].addPageRef(p, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a report for currently registered pages.
     * Should be called after all pages are added and relationship between pages are established.
     * See also {@link ReportPage#generate()}.
     */
    public void generateReport() throws IOException, IllegalStateException {
        // All links are built before any output is finished, so streamed and regular pages print
        // complete link sections.
        buildAutoRefs();
        for(ReportPage p : pages) p.buildRefs();
        for(ReportPage p : pages) {
            // Pages without a path produce no file.
            if(p.getPath() == null) continue;
            if(p instanceof HtmlReportPage){
                HtmlReportPage hp = (HtmlReportPage) p;
                if(hp.getParentPage() != null) continue; // Will be generated in its parent directly
            }
            if(p instanceof HtmlReportPage.Streamable){
                HtmlReportPage.Streamable s = (HtmlReportPage.Streamable) p;
                // Streamed pages are finished on their already open writer, not regenerated.
                if(s.useStream()){
                    finishGeneration(s);
                    continue;
                }
            }
            p.generate();
        }
    }

    protected void startGeneration(HtmlReportPage.Streamable s) throws IOException {
        // A page without a path gets no writer, so finishGeneration later does nothing for it.
        if(s.getPath() == null) return;
        PrintWriter pw = createWriter(s);
        streams.put(s, pw);
        s.startGeneration(pw);
    }

    protected void finishGeneration(HtmlReportPage.Streamable s){
        PrintWriter pw = streams.get(s);
        // Removing the entry after closing makes a repeated call a no-op.
        if(pw == null) return;
        s.finishGeneration(pw);
        pw.close();
        streams.remove(s);
    }

    protected PrintWriter createWriter(HtmlReportPage hp) throws IOException {
        // The page path is resolved against the generation directory. If no directory was set, the
        // parent is null and the path resolves like a plain File path.
        File f = new File(getGenerationDir(), hp.getPath());
        File fDir = f.getParentFile();
        if(fDir != null && !fDir.isDirectory())
            fDir.mkdirs();
        // Creates or truncates the file. An unknown charset name fails with
        // UnsupportedEncodingException, which is an IOException.
        return new PrintWriter(f, hp.getCharset());
    }
}
