package com.galdafen.aspectrace.html;

import java.util.Objects;

/**
 * Reference from one report page to a mark on another page.
 * Two references are equal when they have the same origin, target and mark.
 */
public class PageRef extends ExternalRef {

    private HtmlReportPage to;
    private String mark;

    public PageRef(HtmlReportPage from, HtmlReportPage to, String mark){
        this.from = from;
        this.to = to;
        this.mark = mark;
    }

    @Override
    public String generateRef(){
        // The target page builds the reference, given the origin page and the mark.
        return to.generateRef(from, mark);
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof PageRef)) return false;
        PageRef r = (PageRef) o;
        // Pages are compared by identity, which matches hashCode's use of identityHashCode. The
        // mark may be null.
        return from == r.from && to == r.to && Objects.equals(mark, r.mark);
    }

    @Override
    public int hashCode(){
        return Objects.hash(System.identityHashCode(from), System.identityHashCode(to), mark);
    }
}
