package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.html.ReportPage;

import java.util.Properties;

/**
 * Component that collects data or other statistics and generates a report pages given set of properties.
 */
public interface ConfigurableGenerator {
    /**
     * Configure generator with list of properties and apply this configuration to all pages to be generated.
     */
    void configure(Properties config);

    /**
     * Obtain generated report pages for all messages processed before.
     * @return Generated report pages.
     */
    ReportPage[] getPages();
}
