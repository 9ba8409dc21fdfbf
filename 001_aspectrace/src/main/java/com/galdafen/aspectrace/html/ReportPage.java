package com.galdafen.aspectrace.html;

import com.galdafen.aspectrace.ReportEntity;

import java.io.IOException;

/**
 * Common base class for report entities that produce output. <p>
 * All entities included to a report must be inherited from this class,
 * e.g. pages, diagrams, web resources and so on. A <tt>ReportPage</tt>
 * consumes associated data and generates HTML document or any other type of output.
 */
public abstract class ReportPage extends ReportEntity {

    /**
     * Used only when no charset is set and no generator is attached.
     */
    public static final String DEFAULT_CHARSET = "utf-8";

    private ReportGenerator generator;
    private String path;
    private String charset;

    public ReportPage(){
    }

    public ReportPage(String path){
        setPath(path);
    }

    public void setPath(String newPath){
        path = newPath;
    }

    public String getPath(){
        return path;
    }

    public String getRelativePathFrom(String from){
        return getRelativePath(from, getPath());
    }

    public String getRelativePathFrom(ReportPage from){
        return getRelativePath(from.getPath(), getPath());
    }

    public String getRelativePathTo(String to){
        return getRelativePath(getPath(), to);
    }

    public String getRelativePathTo(ReportPage to){
        return getRelativePath(getPath(), to.getPath());
    }

    /**
     * Both arguments are '/'-separated paths relative to the generation directory, and their last
     * segment is the file name. For example, from "a/b/x.html" to "a/c/y.html" gives
     * "../c/y.html".
     */
    protected static String getRelativePath(String from, String to){
        String[] fromPath = from.split("/");
        String[] destPath = to.split("/");
        int fpl = fromPath.length-1;
        int dpl = destPath.length-1;

        int match = 0;
        // The comparison stops before either file name, so two pages in the same directory get
        // just the target file name.
        while(match < fpl && match < dpl)
            if(!fromPath[match].equals(destPath[match])) break;
            else match++;

        StringBuilder sb = new StringBuilder();
        for(int i=match; i<fpl; i++) sb.append("../");
        for(int i=match; i<dpl; i++) sb.append(destPath[i]).append('/');
        sb.append(destPath[dpl]);

        return sb.toString();
    }

    /**
     * Generates all the data stored in this page. <p>
     * This method is called by the {@link ReportGenerator} during
     * report building process for <em>all pages</em> that should be generated separately.
     * However, the <tt>ReportPage</tt> may be configured so that it does not need
     * to generate its contents separately and instead another page (its parent) does it.
     * <p>
     * Depending on the document type, this method should open
     * a stream to write to, e.g. create a {@link java.io.PrintWriter} object.
     * But a <tt>PrintWriter</tt> used for this page <em>should be closed from this method</em>
     */
    public abstract void generate() throws IOException;

    public void setCharset(String charset){
        this.charset = charset;
    }

    /**
     * @return Charset of this page. If the charset was not explicitly set with {@link #setCharset(String)}
     * then the default charset of the document generator (if it exists) is returned.
     * If the generator is not available, UTF-8 is returned.
     */
    public String getCharset(){
        // Lookup order is the explicit charset, then the generator default, then DEFAULT_CHARSET.
        if(charset != null) return charset;
        if(getGenerator() != null) return getGenerator().getDefaultCharset();
        return DEFAULT_CHARSET;
    }

    /**
     * This method should be called during the generation process.
     */
    public void buildRefs(){
    }

    public ReportGenerator getGenerator(){
        return generator;
    }

    /**
     * Assigned by ReportGenerator.addPage when the page is registered.
     */
    protected void setGenerator(ReportGenerator generator){
        this.generator = generator;
    }
}
