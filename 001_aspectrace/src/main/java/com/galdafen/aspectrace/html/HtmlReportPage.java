package com.galdafen.aspectrace.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashSet;

/**
 * HTML report page. This is a generic class for all HTML report
 * page types.
 * A report page may be also a child page. Child page is contained
 * inside its master page and need not be referenced by page name.
 * A concrete HTML page class may implement a variety of other functionalities.
 */
public abstract class HtmlReportPage extends ReportPage {

    private String title;
    private String style;
    /**
     * Keeps links in insertion order and drops duplicates. Whether two links count as equal is
     * decided by PageRef.
     */
    protected LinkedHashSet<PageRef> pageRefs = new LinkedHashSet<PageRef>();
    /**
     * A non-null parent makes this a child page. Path, charset, generator and links are then taken
     * from the parent, and only the body is written, inside the parent's output.
     */
    private HtmlReportPage parentPage = null;
    private String parentMark;
    private HtmlReportPage master;

    public HtmlReportPage(){
    }

    public HtmlReportPage(String path){
        super(path);
    }

    public HtmlReportPage getParentPage(){
        return parentPage;
    }

    public String getParentMark(){
        return parentMark;
    }

    /**
     * Makes this page a child page with the specified master page and reference mark.
     * @param parent
     * @param parentMark
     */
    public void setParent(HtmlReportPage parent, String parentMark){
        parentPage = parent;
        this.parentMark = parentMark;
    }

    /**
     * Sets the master page of this page. Reference mark is not specified.
     * @param master Master page.
     */
    public void setMasterPage(HtmlReportPage master){
        this.master = master;
    }

    /**
     * Returns {@link #getParentPage()} or, if parent page is null, the page
     * set with {@link #setMasterPage(HtmlReportPage)}.
     */
    public HtmlReportPage getMasterPage() {
        // A parent set with setParent takes precedence over a master set with setMasterPage.
        HtmlReportPage parent = getParentPage();
        if(parent != null) return parent;
        return master;
    }

    /**
     * @return {@link #getParentPage()}->{@link #getGenerator()} or
     * {@link ReportPage#getGenerator()}.
     */
    @Override
    public ReportGenerator getGenerator(){
        HtmlReportPage parent = getParentPage();
        if(parent != null) return parent.getGenerator();
        return super.getGenerator();
    }

    /**
     * @return {@link #getParentPage()}->{@link #getPath()} or {@link ReportPage#getPath()}
     */
    @Override
    public String getPath(){
        // With nested children this walks up to the top-level page, so every child shares one
        // output file.
        HtmlReportPage parent = getParentPage();
        if(parent != null) return parent.getPath();
        return super.getPath();
    }

    /**
     * @return {@link #getParentPage()}->{@link #getCharset()} or {@link ReportPage#getCharset()}
     */
    @Override
    public String getCharset(){
        HtmlReportPage parent = getParentPage();
        if(parent != null) return parent.getCharset();
        return super.getCharset();
    }

    /**
     * Generates all the contents of this page.
     * @throws java.io.IOException
     */
    @Override
    public void generate() throws IOException {
        // The writer is created here and closed here. generatePage itself never closes it.
        PrintWriter pw = getGenerator().createWriter(this);
        generatePage(pw);
        pw.close();
    }

    public void generatePage(PrintWriter pw){
        // A child gets no head, link section or tail, because the parent wraps it. Its own
        // pageRefs are therefore never printed by this method.
        if(getParentPage() != null) {
            generatePageBody(pw);
        } else {
            generatePageHead(pw);
            generatePageBody(pw);
            generateRefSection(pw);
            generatePageTail(pw);
        }
    }

    protected void generatePageHead(PrintWriter pw){
        pw.println("<html>");
        pw.println("<head>");
        generateHeadContents(pw);
        pw.println("</head>");
        pw.println("<body>");
    }

    protected void generateHeadContents(PrintWriter pw){
        // Uses the same getCharset() that ReportGenerator.createWriter uses to encode the file, so
        // the declared and actual charsets agree.
        pw.println("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +
            getCharset() + "\">");
        // The title falls back to the path. If both are null, encodeSimple yields an empty title.
        pw.println("  <title>" + encodeSimple(getTitle()) + "</title>");
        String css = getStyle();
        if(css != null){
            // The style path is relative to the generation directory and is rewritten relative to
            // this page. For example, page "a/b/p.html" and style "style.css" give
            // "../../style.css".
            pw.println("  <style type=\"text/css\" media=\"all\">@import \"" +
                getRelativePathTo(css) + "\";</style>");
        }
    }

    protected void generatePageTail(PrintWriter pw){
        // Close body and HTML
        pw.println("</body></html>");
    }

    /**
     * Generates the main contents of the page to the specified print writer.
     * The head of the page will be generated automatically if this page is not a child of
     * some other page (see {@link #getPath()}, {@link #getParentPage()}). The tail will be
     * generated automatically in the same cases.
     * A page does not close the stream passed to it after generation.
     * @param pw The stream to generate page to.
     */
    public abstract void generatePageBody(PrintWriter pw);

    /**
     * Sets the title for this page.
     * @param title
     */
    public void setTitle(String title){
        this.title = title;
    }

    /**
     * @return The title of this page. If no title was explicitly specified with {@link #setTitle(String)}
     * then the path of this page is returned as title.
     */
    public String getTitle(){
        if(title != null) return title;
        else return getPath();
    }

    /**
     * Sets the specified CSS style for this page.
     * The path of the style will be included in the page's generated HTML-head
     * (if it is not a child page).
     * @param cssStyle
     */
    public void setStyle(String cssStyle){
        this.style = cssStyle;
    }

    /**
     * @return CSS style of this page. You should call {@link #setStyle(String)}
     * first. The style's path must be relative to the generation directory.
     */
    public String getStyle() {
        return style;
    }

    /**
     * Adds reference to another page with the specified mark.
     * @param otherPage
     * @param mark
     * @return True if a reference was created, or false if such reference already exists
     */
    public boolean addPageRef(HtmlReportPage otherPage, String mark){
        // Returns false when an equal link is already held.
        return pageRefs.add(new PageRef(this, otherPage, mark));
    }

    /**
     * Adds a reference to another page.
     * @param ref
     * @return True if a reference was created, or false if such reference already exists
     */
    public boolean addPageRef(PageRef ref){
        // The origin is compared by identity; an equal but different page object is rejected.
        if(ref.from != this) throw new IllegalArgumentException("Illegal reference origin");
        return pageRefs.add(ref);
    }

    /**
     * @return URL of the specified mark on this page relative to the specified from page.
     */
    public String getRelativeRef(HtmlReportPage from, String mark){
        HtmlReportPage parent = getParentPage();
        // A child never has its own URL. The requested mark is dropped and replaced by the parent
        // mark on the parent, recursively.
        if(parent != null) return parent.getRelativeRef(from, getParentMark());
        // A null mark links to the top of the page with no fragment.
        if(mark == null) return getRelativePathFrom(from);
        return getRelativePathFrom(from) + '#' + mark;
    }

    /**
     * Generates reference to the specified mark on this page relative to the specified from page.
     * Generates a reference in form <a href=.../>...</a>. The link text is this <tt>Page</tt>'s
     * title followed by the mark, if defined. If this page is a child of another page, then the
     * reference to the parent mark on the parent page is generated instead.
     */
    public String generateRef(HtmlReportPage from, String mark){
        HtmlReportPage parent = getParentPage();
        // As in getRelativeRef, a child resolves to its parent's title and parent mark.
        if(parent != null) return parent.generateRef(from, getParentMark());

        // The mark is appended to the link text without escaping.
        String markPostfix = ((mark == null) ? "" : ("#" + mark));
        return "<a href=\"" + getRelativeRef(from, mark) + "\">" +
                encodeSimple(getTitle()) + markPostfix + "</a>";
    }

    protected static String encodeSimple(String s){
        // A null input gives an empty string rather than an exception.
        if(s == null) return "";
        int len = s.length();
        StringBuilder sb = new StringBuilder(len*2+4);
        char ch;
        for(int i=0; i<len; i++){
            ch = s.charAt(i);
            switch(ch){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(ch);
            }
        }
        // Every replacement is longer than the character it replaces, so an unchanged length means
        // nothing was escaped. The original string is then returned.
        if(len == sb.length()) return s;
        else return sb.toString();
    }

    /**
     * Generates a reference to another report page using the specified text instead of the name of the page.
     * @param from The referring page
     * @param mark Reference mark on this page. Pass null if you refer to the page start.
     * @param refText Text to display as link.
     */
    public String generateTextRef(HtmlReportPage from, String mark, String refText){
        // refText is inserted as-is, so the caller must pass valid HTML.
        return "<a href=\"" + getRelativeRef(from, mark) + "\">" + refText + "</a>";
    }

    /**
     * Generates references to other pages if any exist.
     * The title 'Context links' for the link list is also generated.
     */
    protected void generateRefSection(PrintWriter pw){
        // With no links, not even the heading is written.
        if(pageRefs.size() == 0) return;
        pw.println("<br/><hr/><h2>Context links</h2>");
        generateRefs(pw, false);
    }

    /**
     * Generates a list of links for the references held by this page if any.
     * @param pw
     * @param compact Specifies if display the links in one line or one-per-line
     */
    public void generateRefs(PrintWriter pw, boolean compact){
        // The delimiter follows every link, including the last.
        String delim = compact ? "&nbsp;" : "<br/>\n";
        for(PageRef pRef : pageRefs){
            pw.print(pRef.generateRef());
            pw.print(delim);
        }
    }

    /**
     * HTML report page that is able to write itself to a {@link java.io.PrintWriter}
     * stream. The stream must be already connected to the output device (file).
     * A {@link Streamable} page supports the "advanced" interactive page
     * generation process. {@link #startGeneration(java.io.PrintWriter)} method is called
     * when the page is added to the generator and the generation of this page
     * starts. The stream passed to this method is used to generate a report contents.
     * When the whole system of pages is created the generator calls <em>finish generation</em>
     * method for each page, and the streamable pages can use it to generate additional details.
     */
    public static abstract class Streamable extends HtmlReportPage {

        protected PrintWriter pw;

        public Streamable(){
        }

        public Streamable(String path){
            super(path);
        }

        /**
         * Only top-level pages get their own stream. A child is written through its parent.
         */
        public boolean useStream(){
            return getParentPage() == null;
        }

        /**
         * Deliberately empty. Streamed content goes through startBody/finishBody and the stored
         * writer, not through generatePage.
         */
        @Override
        public void generatePageBody(PrintWriter pw){
        }

        /**
         * Called when the page is added to the generator. The head is written at once, and the
         * writer is kept so subclasses can keep writing the body until finishGeneration.
         */
        public void startGeneration(PrintWriter pw){
            this.pw = pw;
            generatePageHead(pw);
            startBody(pw);
        }

        /**
         * Runs at report generation, after all links are built, so the link section is complete.
         * The writer is left open; the generator closes it.
         */
        public void finishGeneration(PrintWriter pw){
            finishBody(pw);
            generateRefSection(pw);
            generatePageTail(pw);
        }

        public void startBody(PrintWriter pw){
        }

        public void finishBody(PrintWriter pw){
        }
    }
}
