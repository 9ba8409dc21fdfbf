/*
 * Command-line entry point that turns one or more trace sources (XML files or TCP ports) into an
 * HTML report. main parses the flags, loads a properties file and picks an output directory, then
 * builds a generator. The constructor wires collectors and processors as listeners on a
 * TraceProcessorManager, as reference resolvers on a ReportGenerator and as named providers in a
 * registry. generateFromTrace feeds every trace through the manager and then asks each component
 * for its pages. The static tracing flags must be set before construction, because initComponents
 * reads them.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.TraceProvider;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.html.TemplateIndexPage;
import com.galdafen.aspectrace.provider.XmlFileParser;
import com.galdafen.aspectrace.provider.XmlSocketServer;
import com.galdafen.aspectrace.ref.ContextProviderRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class GeneralGenerateReportCTESK {
    /**
     * Looked up first as a classpath resource, then as a file path.
     */
    static final String DEFAULT_PROPERTIES = "GeneratorCTESK.properties";

    public static final String CSS = "report.css";
    public static final String CSS_SRC = "/com/galdafen/aspectrace/sampleApp/" + CSS;

	private static void usage() {
		System.err.println("Usage: GenerateReportCTESK [-config config_file] [-f] [-e] [-c] [-r] [-d report_dir] sources");
		System.err.println("  where source ::= trace_name | -tcp port_number");
		System.err.println("  default config file is " + DEFAULT_PROPERTIES);
	}

	private static InputStream openResourceOrFile(String resourceOrFile) throws IOException {
		// The leading slash makes Class.getResource search from the classpath root. The class
		// loader call below takes the same name without the slash. When no resource matches, the
		// name is opened as a file relative to the working directory.
		URL resourceURL = GeneralGenerateReportCTESK.class.getResource("/" + resourceOrFile);
		if (resourceURL != null)
			return GeneralGenerateReportCTESK.class.getClassLoader().getResourceAsStream(resourceOrFile);
		return new FileInputStream(resourceOrFile);
	}

    public static void main(String[] args) {
        Properties config = new Properties();
        String configPath = DEFAULT_PROPERTIES;
        String outDir = null;
        List<TraceProvider> traces = new ArrayList<TraceProvider>();
        try {
			// Options that take a value read it with args[++i], so a missing value throws
			// ArrayIndexOutOfBoundsException. A non-numeric port throws NumberFormatException.
			// Both are RuntimeExceptions, which print the usage text.
			for (int i = 0; i < args.length; i++) {
            	if (args[i].equals("-d")) {
            		outDir = args[++i];
				} else if (args[i].equals("-config")) {
					configPath = args[++i];
				} else if (args[i].equals("-e"))
					tracingErrors = false;
				else if (args[i].equals("-c"))
					tracingCoverage = false;
				else if (args[i].equals("-f"))
					tracingFSM = false;
				else if (args[i].equals("-r"))
					tracingRequirements = false;
				else if (args[i].equals("-tcp"))
					traces.add(new XmlSocketServer(Integer.parseInt(args[++i]), true));
				else {
					// A single argument can hold several traces separated by semicolons, so
					// "a.xml;b.xml" adds two parsers.
					String[] tracesFromArgs = args[i].split(";");
					for (String traceName : tracesFromArgs) {
						traces.add(new XmlFileParser(traceName));
					}
				}
            }
		} catch (RuntimeException e) {
            usage();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Passed on before the generator exists, so requirement summaries follow the -r switch.
		SummaryCollector.setTracingRequirements(tracingRequirements);
        try {
            InputStream is = openResourceOrFile(configPath);
            try {
                // The stream is closed even if loading fails. Any error, including a missing file,
                // stops the run with the config path in the message.
                config.load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to load properties from " + configPath, e);
        }
        if (outDir == null) {
			// Without -d, the directory is default.out (or Reports/Report) plus "_" and the
			// current time in milliseconds, so repeated runs do not overwrite each other.
			outDir = config.getProperty("default.out", "Reports/Report") + "_" + System.currentTimeMillis();
        }
        GeneralGenerateReportCTESK generator = new GeneralGenerateReportCTESK(config, traces, outDir);
        generator.generateFromTrace();
    }

    /**
     * Routes trace events to listeners by aspect name; the collectors below subscribe to it.
     */
    private TraceProcessorManager tpm = new TraceProcessorManager();
    private ReportGenerator rg = new ReportGenerator();
    private ContextProviderRegistry<HtmlReportPage> registry = new ContextProviderRegistry<HtmlReportPage>();
    /**
     * Fields for features switched off stay null; later uses are guarded by the same flags.
     */
    private CoverageCollectorCTESK cc;
	private ErrorCollector ec;
	private OracleCollector oc;
	private FsmGraphProcessor gp;
	private TestProcessor tp;
	private TraceTracker tt;
	private RequirementProcessor reqtp;

	/**
	 * Static and shared by every instance, so main sets them before any generator is created.
	 */
	protected static boolean tracingErrors = true;
	protected static boolean tracingCoverage = true;
	protected static boolean tracingFSM = true;
	protected static boolean tracingRequirements = true;

	private Properties config;
	private List<TraceProvider> traces;

    public GeneralGenerateReportCTESK(Properties config, List<TraceProvider> traces,
									  String generationDir) {
        this.config = config;
		this.traces = traces;
        rg.setDefaultCharset(config.getProperty("page.encoding", "utf-8"));
		rg.setGenerationDir(new File(generationDir));
		try {
			// Setup failures are printed and rethrown unchecked, so a half-wired generator is
			// never returned.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
            throw new IllegalStateException(e);
		}
    }

    void initComponents() throws Exception {
		// track trace structure
		tt = new TraceTracker();
		tpm.addListener("", tt);
		registry.registerProvider("TraceTracker", tt);
		boolean useHC = Boolean.parseBoolean(config.getProperty("CoverageCollector.huge", "false"));
		// Built even when coverage tracing is off, because generateReport asks cc for pages
		// without checking the flag.
		cc = useHC ? new HugeCoverageCollectorCTESK(config) : new CoverageCollectorCTESK(config);
		if (tracingCoverage) {
			tpm.addListener("coverage", cc);
			rg.addRefResolver("coverage", cc);
		}
		if (tracingErrors) {
			ec = new ErrorCollector(config);
			tpm.addListener("error", ec);
		}
		oc = new OracleCollector(config);
		tpm.addListener("oracle", oc);
		rg.addRefResolver("oracle", oc);
		registry.registerProvider("OracleCollector", oc);
		// the configured value is overridden: implementation tracking is always on
		boolean useImpl = Boolean.parseBoolean(config.getProperty("FsmGraphProcessor.track.impl", "false"));
		useImpl = true;
		if (tracingFSM) {
			if (tracingErrors){
				// With errors traced, the FSM processor gets the error collector, and the override
				// above selects FsmAndImpl. With -e it gets null, and impl events are not
				// subscribed.
				gp = useImpl ? new FsmAndImpl(rg, ec) : new FsmGraphProcessor(rg, ec);
			} else {
				gp = new FsmGraphProcessor(rg, null);
				useImpl = false;
			}
			gp.configure(config);
			tpm.addListener("fsm", gp);
			// One processor subscribes to several aspects, so it sees FSM, error and impl events
			// interleaved in trace order.
			tpm.addListener("error", gp);
			tpm.addListener("", gp);
			if (useImpl)
				tpm.addListener("impl", gp);
			rg.addRefResolver("fsm", gp);
			registry.registerProvider("FsmGraphProcessor", gp);
		}
		tp = new TestProcessor(config);
		tpm.addListener("test", tp);
		rg.addRefResolver("test", tp);
		registry.registerProvider("TestProcessor", tp);
		//use requirements
		if (tracingRequirements) {
			reqtp = new RequirementProcessor(config);
			tpm.addListener("requirement", reqtp);
			rg.addRefResolver("requirement", reqtp);
			registry.registerProvider("RequirementProcessor", reqtp);
		}
		// configure section providers
		if (tracingErrors)
			ec.addSectionProvider(registry.getProxyProvider(getListPropOrAll("ErrorCollector.section.providers"),
					HtmlReportPage.class));
		if (tracingFSM)
			gp.addSectionProvider(registry.getProxyProvider(getListPropOrAll("FsmGraphProcessor.section.providers"),
				HtmlReportPage.class));
		// add auto-references to named aspect
		if (tracingErrors)
			setAutoRefs("error");
		if (tracingFSM)
			setAutoRefs("fsm");
		if (tracingCoverage)
			setAutoRefs("coverage");
		setAutoRefs("test");
		if (tracingRequirements)
			setAutoRefs("requirement");
    }

    private String[] getListProp(String propName) {
        // Splits on commas and trims surrounding spaces, so "a , b" gives {"a", "b"}.
        return config.getProperty(propName, "").split("\\s*,\\s*");
    }

    private String[] getListPropOrAll(String propName) {
        String propValue = config.getProperty(propName, "");
        // A lone "*" selects every registered provider instead of a named list.
        if (propValue.equals("*"))
            return ContextProviderRegistry.ALL;
        return propValue.split("\\s*,\\s*");
    }

    private void setAutoRefs(String targetAspect) {
		// Reads autoref.<aspect>; for example, "autoref.error = fsm+, test" adds a bidirectional
		// error–fsm reference and a one-way error–test reference.
		for (String asp : getListProp("autoref." + targetAspect)) {
            // a trailing '+' marks a bidirectional reference
            boolean biDirect;
            if (asp.endsWith("+")) {
                biDirect = true;
                asp = asp.substring(0, asp.length() - 1);
            } else {
                biDirect = false;
            }
			rg.addAutoRef(targetAspect, asp, biDirect);
        }
    }

    void generateFromTrace() {
        try {
			for (TraceProvider trace : traces) {
				tpm.addProvider(trace);
			}
            // A failure while processing is reported, and the report is still built from whatever
            // events were handled before it.
            tpm.process();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println();
            System.err.println("Trying to generate report after failure...");
        }
        try {
            generateReport();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void generateReport() throws IOException {
        System.err.println("Generating report...");
        // The template pages below take their index as a TemplateIndexPage.
        HtmlReportPage indexPage = new TemplateIndexPage();
        rg.addPage(indexPage);
		indexPage.setTitle("Report generated by GeneralGenerateReportCTESK");
		rg.addDetailsPage(indexPage).setTitle("Details");
        // Each generic report is titled, bound to an aspect and linked from the index under the
        // given list name.
        rg.addGenericReport("FSM", "fsm", indexPage, "fsmList");
        rg.addGenericReport("Failures", "error", indexPage, "failuresList");
        rg.addGenericReport("Coverage", "coverage", indexPage, "coveragesList");
		if (tracingRequirements)
			rg.addAllDBPage(); // comment out to exclude all d/b page
        // Test and oracle pages are added without a check because those components are created in
        // every configuration.
        rg.addPages(tp.getPages());
		if (tracingRequirements)
			rg.addPages(reqtp.getPages());
		if (tracingErrors)
			rg.addPages(ec.getPages());
        rg.addPages(cc.getPages());
		rg.addPages(oc.getPages());
        // Writes every page added above into the generation directory set in the constructor.
        rg.generateReport();
        System.err.println("Report generated successfully");
    }
}
