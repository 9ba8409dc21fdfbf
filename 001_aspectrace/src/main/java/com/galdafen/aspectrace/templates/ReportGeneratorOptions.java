package com.galdafen.aspectrace.templates;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;

/**
 * Options for reports generator.
 * 
 */
public class ReportGeneratorOptions {

    /** Product version property */
    private static final String P_PRODUCT_VERSION = "product.version";

    /** Product build property */
    private static final String P_PRODUCT_BUILD = "product.build";

    /** Static initializer of META-INF version of the package information */
    static {
        // The defaults are set before load, so any key missing from the resource keeps its
        // default. The build then falls back to the time this class was loaded.
        Properties versionProperties = new Properties();
        versionProperties.setProperty(P_PRODUCT_VERSION, "SNAPSHOT");
        versionProperties.setProperty(P_PRODUCT_BUILD, new Date().toString());
        // If the resource is missing or cannot be read, the defaults are used and no error is
        // raised.
        InputStream versionResource = ReportGeneratorOptions.class.getClassLoader().getResourceAsStream(
                "META-INF/stargen.version");
        if (versionResource != null) {
            try {
                try {
                    versionProperties.load(versionResource);
                } finally {
                    versionResource.close();
                }
            } catch (IOException e) {
                // just miss this information
            }
        }
        // These two assignments set blank final fields, so they must stay in this block. Moving
        // them elsewhere would fail to compile.
        PRODUCT_VERSION = versionProperties.getProperty(P_PRODUCT_VERSION);
        PRODUCT_BUILD = versionProperties.getProperty(P_PRODUCT_BUILD);
    }

    /** Full name of the product */
    public static final String PRODUCT_NAME = "GaldaFen test report generator";

    /** The version of the package */
    public static final String PRODUCT_VERSION;

    /** The build version of the package */
    public static final String PRODUCT_BUILD;

    /** HTML report directory option */
    public static final String[] OPTION_HTML_REPORT = new String[] { "d", "html-report", "HTML_REPORT" };

    /** XML (SQL) report file option */
    public static final String[] OPTION_XML_REPORT = new String[] { "x", "xml-report", "XML_REPORT" };

    /** Maximal number of failure links in JavaTESK menu file */
    public static final String[] OPTION_JAVATESK_MENU_MAXIMAL_FAILURES_NUMBER = new String[] { "f",
            "javatesk-menu-maximal-failures-number", "JAVATESK_MENU_MAXIMAL_FAILURES_NUMBER" };

    /** Number of initial package components to shorten in the menu list */
    public static final String[] OPTION_JAVATESK_MENU_SHORTEN_PACKAGES = new String[] { "ah",
            "javatesk-menu-shorten-packages", "JAVATESK_MENU_SHORTEN_PACKAGES" };

    /** Number of initial package components to shorten in the JavaTESK report */
    public static final String[] OPTION_JAVATESK_REPORT_SHORTEN_PACKAGES = new String[] { "ar",
            "javatesk-report-shorten-packages", "JAVATESK_REPORT_SHORTEN_PACKAGES" };

    /** Maximum failures per scenario in the CTESK report */
    public static final String[] OPTION_CTESK_REPORT_MAXIMAL_FAILURES_PER_SCENARIO = new String[] { "crmfps",
            "ctesk-report-maximal-failures-per-scenario", "CTESK_REPORT_MAXIMAL_FAILURES_PER_SCENARIO" };

    /** Bug DB data source option */
    public static final String[] OPTION_BUG_DB_SOURCE = new String[] { "bdbs", "bug-db-source", "XML_BUG_DB_SOURCE" };

    /** Bug body creation XSLT processor option */
    public static final String[] OPTION_BUG_BODY_XSLT = new String[] { "bbxslt", "bug-body-xslt", "BUG_BODY_XSLT" };

    /** Failure grouping option */
    public static final String[] OPTION_FAILURE_GROUPING_SCHEMA = new String[] { "fgs", "failure-grouping-schema",
            "FAILURE_GROUPING_SCHEMA" };

    /** Create scenario FSM report / report extra information */
    public static final String[] OPTION_CREATE_SCENARIO_FSM_REPORT = new String[] { "fsm",
            "create-scenario-fsm-report", "CREATE_SCENARIO_FSM_REPORT" };

    /** Create frame and series coverage report / report extra information */
    public static final String[] OPTION_CREATE_FRAME_AND_SERIES_REPORT = new String[] { "fasc",
            "create-frame-and-series-coverage-report", "CREATE_FRAME_AND_SERIES_COVERAGE_REPORT" };

    /** Maximal number of the structural failures in the report */
    public static final String[] OPTION_MAXIMAL_STRUCTURAL_FAILURES_COUNT = new String[] { "msfc",
            "maximal-structural-failures-count", "MAXIMAL_STRUCTURAL_FAILURES_COUNT" };

    /** Maximal number of the failures reported per scenario */
    public static final String[] OPTION_MAXIMAL_FAILURES_PER_SCENARIO_COUNT = new String[] { "mfpsc",
            "maximal-failures-per-scenario-count", "MAXIMAL_FAILURES_PER_SCENARIO_COUNT" };

    /** Maximal number of the interim failures reported per scenario */
    public static final String[] OPTION_MAXIMAL_INTERIM_FAILURES_PER_SCENARIO_COUNT = new String[] { "mifpsc",
            "maximal-interim-failures-per-scenario-count", "MAXIMAL_INTERIM_FAILURES_PER_SCENARIO_COUNT" };

    /** Strip XML values */
    public static final String[] OPTION_STRIP_XML_VALUES = new String[] { "stripxml", "strip-xml-values",
            "STRIP_XML_VALUES" };

    /** Prime formula mode */
    public static final String[] OPTION_PRIME_FORMULA_MODE = new String[] { "crpfm",
            "ctesk-report-prime-formula-mode", "PRIME_FORMULA_MODE" };

    /** Multi-line marked path */
    public static final String[] OPTION_MULTILINE_MARKED_PATH = new String[] { "mlmp", "multi-line-marked-path",
            "MULTILINE_MARKED_PATH" };

    /** Override default context name */
    public static final String[] OPTION_DEFAULT_CONTEXT_NAME = new String[] { "not present", "not present",
            "DEFAULT_CONTEXT_NAME" };

    /** Override failure matcher class name */
    public static final String[] OPTION_FAILURE_MATCHER_CLASS_NAME = new String[] { "not present", "not present",
            "FAILURE_MATCHER_CLASS_NAME" };

    /** Override failure buncher class name */
    public static final String[] OPTION_FAILURE_BUNCHER_CLASS_NAME = new String[] { "not present", "not present",
            "FAILURE_BUNCHER_CLASS_NAME" };

    /** Append options to JVM when dispatching */
    public static final String[] OPTION_JVM_OPTIONS = new String[] { "J", "not present",
            "JVM_OPTIONS" };

    /** XML report directory deepness in the "near directory" option */
    private int nearDirLevel = 0;

    /** HTML report directory */
    private File htmlReportDir = null;

    /** XML report file name */
    private File xmlReportFile = null;

    /** Maximal number of failure links in JavaTESK menu file */
    private int javateskMenuMaximalFailuresNumber = 0;

    /** Number of initial package components to shorten in the menu list */
    private int javateskMenuShortenPackages = 2;

    /** Number of initial package components to shorten in the JavaTESK report */
    private int javateskReportShortenPackages = 0;

    /** Maximum failures per scenario in the CTESK report */
    private int cteskReportMaximalFailuresPerScenario = 1;

    /** Failure matcher class name */
    private String failureMatcherClassName = "com.galdafen.bugdb.matcher.FailureMatcher";

    /** Is failure matcher created? */
    private boolean failureMatcherCreated = false;

    /** Bug DB data source */
    private String bugDBSource = null;

    /** XSL transformer file for the transformation of the bug body */
    private String bugBodyXSLT = null;

    /** XSL transformers processor for the transformation of the bug body */
    private Transformer bugBodyXslTransformer = null;

    /** Failure buncher class name */
    private String failureBuncherClassName = "com.galdafen.buncher.failure.FailureBuncher";

    /** Is failure buncher created? */
    private boolean failureBuncherCreated = false;

    /** Failure grouping schema */
    private String failureGroupingSchema = null;

    /** Perform failure grouping */
    private boolean failureGrouping = false;

    /** Create report for scenario FSM */
    private boolean createScenarioFSMReport = true;

    /** Create frame and series coverage report */
    private boolean createFrameAndSeriesCoverageReport = true;

    /** Maximal number of the structural failures in the report */
    private int maximalStructuralFailuresCount = 20;

    /** Maximal number of the failures per scenario in the report */
    private int maximalFailuresPerScenarioCount = 0;

    /** Maximal number of the interim failures per scenario in the report */
    private int maximalInterimFailuresPerScenarioCount = 0;

    /** Strip the XML values */
    private boolean stripXMLValues = false;

    /** Prime formula mode */
    private String primeFormulaMode = "any";

    /** Multi-line marked path mode */
    private Boolean multilineMarks = null;

    /** Override default context name */
    private String defaultContextName = "Default Context";

    /** Append options to JVM when dispatching */
    private String jvmOptions = null;

    /** Logger */
    private Logger logger;

    /** Command line of execution */
    private String commandLine;

    /**
     * Looks for the resource or file; if the file does not exist, returns a new File
     * with the specified file name.
     * @param resourceOrFile the resource to find
     * @return file, corresponding to the resource
     */
    private File findResourceOrFile(String resourceOrFile) {
        // A class-path resource is used only if it maps to a file that exists on disk. Otherwise
        // the name is taken as a file path.
        File found =  null;
        // A name without a leading slash is resolved relative to this class's package.
        URL resourceURL = ReportGeneratorOptions.class.getResource(resourceOrFile);
        if (resourceURL != null) {
            // Only encoded spaces are decoded here. Other percent escapes stay in the path, so
            // such a resource file is not found and the fallback is used.
            String resourceFileName = resourceURL.getFile().replaceAll("%20", " ");
            found = new File(resourceFileName);
        }
        if (found != null && found.exists())
        	return found;
        // The returned File is not checked for existence.
        return new File(resourceOrFile);
    }

    /**
     * @return the HTML report directory
     */
    public File getHTMLReportDirectory() {
    	return htmlReportDir;
    }
}
