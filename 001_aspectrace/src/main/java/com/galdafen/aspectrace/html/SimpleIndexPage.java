package com.galdafen.aspectrace.html;

import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Index page of all HTML pages registered in the {@link ReportGenerator}.
 * Lists every HTML page except pages that have a master page (see
 * {@link HtmlReportPage#getMasterPage()}), unnamed pages and the page itself.
 */
public class SimpleIndexPage extends HtmlReportPage {

    public SimpleIndexPage(){
        // Written as "index.html" at the root of the generation directory.
        super("index.html");
        setTitle("Report index");
    }

    @Override
    public void generatePageBody(PrintWriter pw){
        pw.println("<h1>All report pages</h1>");
        // Shows the time this page was written, in the default Date format.
        pw.println("<p>Generated: " + Calendar.getInstance().getTime() + "</p>");
        // Reads the generator's pages at write time, so the listing includes every page registered
        // by then.
        for(HtmlReportPage p : getGenerator().getHtmlPages()){
            if(accept(p)){
                pw.print(p.generateRef(this, null));
                pw.println("<br/>");
            }
        }
    }

    public boolean accept(HtmlReportPage p){
        return p != this && p.getMasterPage() == null && p.getPath() != null;
    }
}
