package com.galdafen.aspectrace.html;

/**
 * External reference associated with a page. External reference is
 * used inside a {@link HtmlReportPage} to point to the page.
 */
public abstract class ExternalRef {

    /**
     * Page that holds the generated reference. Nothing in this class assigns it.
     */
    protected HtmlReportPage from;

    /**
     * Generate HTML fragment referencing the page
     * @return Valid HTML code
     */
    public abstract String generateRef();
}
