package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.TraceProvider;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.provider.XmlFileParser;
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
   static final String DEFAULT_PROPERTIES = "GeneratorCTESK.properties";

   public static final String CSS = "report.css";

   public static final String CSS_SRC = "/com/galdafen/aspectrace/sampleApp/report.css";

   private TraceProcessorManager tpm = new TraceProcessorManager();

   private ReportGenerator rg = new ReportGenerator();

   private ContextProviderRegistry<HtmlReportPage> registry = new ContextProviderRegistry<HtmlReportPage>();

   private CoverageCollectorCTESK cc;

   private ErrorCollector ec;

   private OracleCollector oc;

   private FsmGraphProcessor gp;

   private TestProcessor tp;

   private TraceTracker tt;

   private RequirementProcessor reqtp;

   protected static boolean tracingErrors = true;

   protected static boolean tracingCoverage = true;

   protected static boolean tracingFSM = true;

   private Properties config;

   private List<TraceProvider> traces;

   private static void usage() {
      System.err.println("Usage: GenerateReportCTESK [-config config_file] [-f] [-e] [-c] [-d report_dir] sources");
      System.err.println("  where source ::= trace_name | -tcp port_number");
      System.err.println("  default config file is " + DEFAULT_PROPERTIES);
   }

   private static InputStream openResourceOrFile(String resourceOrFile) throws IOException {
      // Try to find resource and if not found open as file
      URL resourceURL = GeneralGenerateReportCTESK.class.getResource("/" + resourceOrFile);
      // The resource check uses an absolute "/" path on the class, while the loader call takes the
      // bare name; both resolve from the classpath root.
      if (resourceURL != null) {
         return GeneralGenerateReportCTESK.class.getClassLoader().getResourceAsStream(resourceOrFile);
      } else {
         return new FileInputStream(resourceOrFile);
      }
   }

   public static void main(String[] args) {
      Properties config = new Properties();
      String configPath = DEFAULT_PROPERTIES;
      String outDir = null;

      List<TraceProvider> traces = new ArrayList<TraceProvider>();

      try {//Parsing arguments
         for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-d")) {
               i++;
               // "-d" as the last argument makes args[i] throw, which is caught below and prints
               // usage.
               outDir = args[i];
            } else if (args[i].equals("-e")) { //-e - don't count errors
               tracingErrors = false;
            } else if (args[i].equals("-c")) {//-c don't count coverage
               tracingCoverage = false;
            } else if (args[i].equals("-f")) {// -f don't count fsm
               tracingFSM = false;
            } else {
               String[] tracesFromArgs = args[i].split(";");
               for (String str : tracesFromArgs){
                  traces.add(new XmlFileParser(str));
               }
            }

         }
      } catch (RuntimeException e) {
         usage();
         return;
      }
      InputStream configStream = null;
      try {  // Loading configuration file
         configStream = openResourceOrFile(configPath);
         config.load(configStream);
         configStream.close();
      } catch (Exception e) {
         // Without a configuration nothing can be built, so failure here aborts instead of
         // continuing.
         throw new RuntimeException("Failed to load properties from " + configPath, e);
      }

      if (outDir == null) {
         outDir = config.getProperty("default.out", "Reports/Report") + "_" + System.currentTimeMillis();
      }

      GeneralGenerateReportCTESK m = new GeneralGenerateReportCTESK(config, traces, outDir);
      m.generateFromTrace();
   }

   public GeneralGenerateReportCTESK(Properties config, List<TraceProvider> traces, String generationDir) {
      this.config = config;
      this.traces = traces;
      rg.setDefaultCharset(config.getProperty("page.encoding", "utf-8"));
      rg.setGenerationDir(new File(generationDir));

      try {
         initComponents();
      } catch (Exception e) {
         e.printStackTrace();
         throw new IllegalStateException(e);
      }
   }

   void initComponents() throws Exception {

      tt = new TraceTracker();
      // The empty aspect name registers the tracker for the "" aspect; the FSM processor below is
      // added to it as well.
      tpm.addListener("", tt);
      registry.registerProvider("TraceTracker", tt);

      boolean useHC = Boolean.parseBoolean(config.getProperty("CoverageCollector.huge", "false"));
      // The coverage collector is always created, even with "-c", because generateReport reads its
      // pages unconditionally.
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

      boolean useImpl = Boolean.parseBoolean(config.getProperty("FsmGraphProcessor.track.impl", "false"));
      // Overrides the configured value, so the FsmAndImpl variant and the "impl" listener are
      // always used when errors are traced.
      useImpl = true;
      if (tracingFSM) {
         if (tracingErrors) {
            gp = useImpl ? new FsmAndImpl(rg, ec) : new FsmGraphProcessor(rg, ec);
         } else {
            // Without error tracing ec is null, so the plain processor gets no error collector.
            gp = new FsmGraphProcessor(rg, null);
         }
         gp.configure(config);

         tpm.addListener("fsm", gp);
         tpm.addListener("error", gp);
         tpm.addListener("", gp);
         if (useImpl) {
            tpm.addListener("impl", gp);
         }

         rg.addRefResolver("fsm", gp);

         registry.registerProvider("FsmGraphProcessor", gp);
      }

      tp = new TestProcessor(config);
      tpm.addListener("test", tp);
      rg.addRefResolver("test", tp);
      registry.registerProvider("TestProcessor", tp);

      reqtp = new RequirementProcessor(config);
      tpm.addListener("requirement", reqtp);
      rg.addRefResolver("requirement", reqtp);
      registry.registerProvider("RequirementProcessor", reqtp);

      // Section providers are attached only after every provider is registered, so proxies built
      // from the registry can see all of them.
      if (tracingErrors) {
         ec.addSectionProvider(registry
               .getProxyProvider(getListPropOrAll("ErrorCollector.section.providers"), HtmlReportPage.class));
      }

      if (tracingFSM) {
         gp.addSectionProvider(registry
               .getProxyProvider(getListPropOrAll("FsmGraphProcessor.section.providers"), HtmlReportPage.class));
      }

      if (tracingErrors) {
         setAutoRefs("error");
      }
      if (tracingFSM) {
         setAutoRefs("fsm");
      }
      if (tracingCoverage) {
         setAutoRefs("coverage");
      }
      setAutoRefs("test");
      setAutoRefs("requirement");
   }

   private String[] getListProp(String propName) {
      // An unset property yields {""}, so setAutoRefs adds one auto-reference to an empty aspect
      // name.
      return config.getProperty(propName, "").split("\\s*,\\s*");

   }

   private String[] getListPropOrAll(String propName) {
      String propValue = config.getProperty(propName, "");
      if (propValue.equals("*"))
         return ContextProviderRegistry.ALL;
      return config.getProperty(propName, "").split("\\s*,\\s*");
   }

   private void setAutoRefs(String targetAspect) {
      for (String asp : getListProp("autoref." + targetAspect)) {
         boolean biDirect;
         // A trailing "+" marks a bidirectional reference, e.g. "fsm+" links to "fsm" both ways.
         if (asp.endsWith("+")) {
            biDirect = true;
            asp = asp.substring(0, asp.length() - 1);
         } else
            biDirect = false;
         rg.addAutoRef(targetAspect, asp, biDirect);
      }
   }

   void generateFromTrace () {
      try {
         for ( TraceProvider trace : traces )
            tpm.addProvider(trace);
         // Processing errors are printed but the report is still generated from whatever was
         // collected.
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
      HtmlReportPage TI = rg.addIndexPage();
      TI.setTitle("Report generated by GeneralGenerateReportCTESK");
      HtmlReportPage details = rg.addDetailsPage(TI);
      details.setTitle("Details");

      rg.addGenericReport("FSM", "fsm", TI);
      // Generic reports are added even for aspects switched off by flags; their sections are then
      // presumably just empty.
      rg.addGenericReport("Failures", "error", TI);
      rg.addGenericReport("Coverage", "coverage", TI);

      rg.addPages(tp.getPages());
      rg.addPages(reqtp.getPages());
      if (tracingErrors) {
         rg.addPages(ec.getPages());
      }
      rg.addPages(cc.getPages());
      rg.addPages(oc.getPages());

      rg.generateReport();

      System.err.println("Report generated successfully");



   }

}
