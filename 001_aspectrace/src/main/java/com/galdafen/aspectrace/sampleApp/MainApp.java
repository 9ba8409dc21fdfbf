package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.MessageLevel;
import com.galdafen.aspectrace.Parameter;
import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.TraceProvider;
import com.galdafen.aspectrace.TraceUtils;
import com.galdafen.aspectrace.Tracer;
import com.galdafen.aspectrace.common.CommonTracer;
import com.galdafen.aspectrace.coverage.CoverageTracer;
import com.galdafen.aspectrace.fsm.FsmTracer;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.oracle.MarkedPath;
import com.galdafen.aspectrace.oracle.OracleTracer;
import com.galdafen.aspectrace.provider.XmlFileParser;
import com.galdafen.aspectrace.provider.XmlSocketServer;
import com.galdafen.aspectrace.ref.ContextProviderRegistry;
import com.galdafen.aspectrace.test.TestTracer;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageStructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Main application class providing a convenient command-line interface for the report generation tool.
 * Several trace sources can be processed in once. When all these sources are exhausted, the report is generated.
 */
public class MainApp
{
  /**
   * Given without a leading slash because openResourceOrFile adds one for the class path lookup.
   */
  static final String DEFAULT_PROPERTIES = "com/galdafen/aspectrace/sampleApp/MainApp.properties";

  public static final String CSS = "report.css";
  public static final String CSS_SRC =
      "/com/galdafen/aspectrace/sampleApp/report.css";

  private TraceProcessorManager tpm = new TraceProcessorManager();
  private ReportGenerator rg = new ReportGenerator();
  private ContextProviderRegistry<HtmlReportPage> registry =
      new ContextProviderRegistry<HtmlReportPage>();
  private CoverageCollector cc;
  private ErrorCollector ec;
  private OracleCollector oc;
  private FsmGraphProcessor gp;
  private TestProcessor tp;
  private TraceTracker tt;
  private Properties config;
  private List<TraceProvider> traces;

  /**
   * Displays usage.
   */
  private static void usage()
  {
    System.err.println(
        "Usage: MainApp [-config config_file] [-d report_dir]  -sample | sources");
    System.err.println("  where source ::= trace_name | -tcp port_number");
    System.err.println(
        "  default config file is " + DEFAULT_PROPERTIES);
  }

  /**
   * Finds a resource from a class path or a file from a file system.
   * The resource name is given according to {@link Class#getResourceAsStream}
   * @param resourceOrFile resource name or file name
   * @return input stream
   * @throws IOException if the resource or file is not accessible
   */
  private static InputStream openResourceOrFile(String resourceOrFile)
      throws IOException
  {
    // getResource needs a leading slash to resolve from the class path root, while the class
    // loader call takes the name without it. If no such resource exists, the name is opened as a
    // file path.
    URL resourceURL = MainApp.class.getResource("/" + resourceOrFile);
    if (resourceURL != null)
      return MainApp.class.getClassLoader().getResourceAsStream(resourceOrFile);
    else
      return new FileInputStream(resourceOrFile);
  }

  /**
   * Runs the processor from the command-line. Several trace providers can be
   * specified with a -tcp or with a filename. The report will be generated when
   * all of them are ready to supply the records. Report directory can be
   * optionally set with <code>-d</code> options preceding the trace source.
   * To generate a sample report, specify <code>-sample</code>. The data are
   * referenced from a default trace or an on-fly trace if the
   * <code>default.trace</code> property is not set.
   * @param args comand-line parameters
   */
  public static void main(String[] args)
  {
    Properties config = new Properties();
    String configPath = DEFAULT_PROPERTIES;
    String outDir = null;
    List<TraceProvider> traces = new ArrayList<TraceProvider>();
    boolean sample = false;
    try
    {
      // A flag given as the last argument makes args[++i] throw ArrayIndexOutOfBoundsException. A
      // non-numeric -tcp port throws NumberFormatException. Both are caught as RuntimeException
      // and print usage.
      for (int i = 0; i < args.length; i++)
      {
        if (args[i].equals("-d"))
          outDir = args[++i];
        else if (args[i].equals("-config"))
          configPath = args[++i];
        else if (args[i].equals("-sample"))
          sample = true;
        else
        {
          if (args[i].equals("-tcp"))
          {
            int port = Integer.parseInt(args[++i]);
            traces.add(new XmlSocketServer(port, true));
          }
          else
          {
            traces.add(new XmlFileParser(args[i]));
          }
        }
      }
    }
    catch (RuntimeException e)
    {
      usage();
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return;
    }
    // Exactly one mode is allowed: -sample with no trace sources, or trace sources without
    // -sample. Passing both, or neither, prints usage.
    if (sample != traces.isEmpty())
    {
      usage();
      return;
    }

    // Load properties resource as a stream from a class path or from a file
    InputStream configStream = null;
    try
    {
      configStream = openResourceOrFile(configPath);
      try
      {
        config.load(configStream);
      }
      finally
      {
        configStream.close();
      }
    }
    catch (Exception e)
    {
      // Any failure to open or read the configuration aborts the run.
      throw new RuntimeException("Failed to load properties from " +
          configPath, e);
    }

    if (outDir == null)
      outDir = config.getProperty("default.out", "!Report");
    if (sample)
    {
      String trace = config.getProperty("default.trace");
      if (trace != null)
      {
        // generateTrace writes the default trace file, and generateFromTrace then reads it back
        // through this parser, so the two calls must stay in this order.
        MainApp m = new MainApp(config, Collections.singletonList(new XmlFileParser(trace)), outDir);
        m.generateTrace(trace, false);
        m.generateFromTrace();
      }
      else
      {
        // No trace file is configured, so the processor manager is attached to the tracer and
        // generateTrace builds the report itself.
        MainApp m = new MainApp(config, Collections.EMPTY_LIST, outDir);
        m.generateTrace(null, true);
      }

      return;
    }

    MainApp m = new MainApp(config, traces, outDir);
    m.generateFromTrace();
  }

  MainApp(Properties config, List<TraceProvider> traces, String generationDir)
  {
    this.config = config;
    this.traces = traces;
    // Pages are written in utf-8 unless page.encoding overrides it.
    rg.setDefaultCharset(config.getProperty("page.encoding", "utf-8"));
    rg.setGenerationDir(new File(generationDir));
    try
    {
      initComponents();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // A component that fails to initialize leaves the instance unusable, so construction fails.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Initializes components.
   * @throws Exception if a component fails to initialize
   */
  void initComponents() throws Exception
  {
    tt = new TraceTracker();
    tpm.addListener("", tt);
    registry.registerProvider("TraceTracker", tt);

    // Boolean.parseBoolean treats any value other than a case-insensitive "true" as false.
    boolean useHC = Boolean.parseBoolean(config.getProperty(
        "CoverageCollector.huge", "false"));
    cc = useHC ? new HugeCoverageCollector(config) :
        new CoverageCollector(config);
    tpm.addListener("coverage", cc);
    rg.addRefResolver("coverage", cc);

    ec = new ErrorCollector(config);
    tpm.addListener("error", ec);

    oc = new OracleCollector(config);
    tpm.addListener("oracle", oc);
    rg.addRefResolver("oracle", oc);
    registry.registerProvider("OracleCollector", oc);

    boolean useImpl = Boolean.parseBoolean(config.getProperty(
        "FsmGraphProcessor.track.impl", "false"));
    // The "impl" aspect listener below is registered only for the FsmAndImpl variant.
    gp = useImpl ? new FsmAndImpl(rg, ec) :
        new FsmGraphProcessor(rg, ec);
    gp.configure(config);
    tpm.addListener("fsm", gp);
    // Errors can be contained in scenario
    tpm.addListener("error", gp);
    // Trace markers should be tracked in the graph
    tpm.addListener("", gp);
    if (useImpl)
      tpm.addListener("impl", gp);
    rg.addRefResolver("fsm", gp);
    registry.registerProvider("FsmGraphProcessor", gp);

    tp = new TestProcessor(config);
    tpm.addListener("test", tp);
    rg.addRefResolver("test", tp);
    registry.registerProvider("TestProcessor", tp);

    // Section providers are registered via the registry
    ec.addSectionProvider(registry.getProxyProvider(getListPropOrAll(
        "ErrorCollector.section.providers"), HtmlReportPage.class));
    gp.addSectionProvider(registry.getProxyProvider(getListPropOrAll(
        "FsmGraphProcessor.section.providers"), HtmlReportPage.class));

    // Each call reads the property "autoref." plus the aspect name, for example autoref.error.
    setAutoRefs("error");
    setAutoRefs("fsm");
    setAutoRefs("coverage");
  }

  /**
   * Obtains a list from the property value specified by the name.
   * List entries should be separated with the commas
   * @param propName property name
   * @return list entries split, can contain zero elements
   */
  private String[] getListProp(String propName)
  {
    // The separator regex trims spaces only around commas, so "a , b+" gives ["a", "b+"]. Leading
    // and trailing spaces of the whole value stay. An unset or empty property gives a single
    // empty-string entry.
    return config.getProperty(propName, "").split("\\s*,\\s*");
  }

  /**
   * Obtains a list from the property value specified by the name.
   * List entries should be separated with the commas. If the value is equal to
   * "*", the {@link ContextProviderRegistry#ALL} is returned instead.
   * @param propName property name
   * @return list entries split or all provider constant, does not contain
   *   <code>null</code> entries but can contain zero elements
   */
  private String[] getListPropOrAll(String propName)
  {
    String propValue = config.getProperty(propName, "");
    // Only the exact value "*" selects all providers. A value like " *" is split like any other
    // list.
    if (propValue.equals("*"))
      return ContextProviderRegistry.ALL;
    else
      return propValue.split("\\s*,\\s*");
  }

  /**
   * Obtains auto-reference aspects from properties and adds them to
   * ReportGenerator.
   * @param targetAspect aspect the auto-references are added for
   */
  private void setAutoRefs(String targetAspect)
  {
    for (String asp : getListProp("autoref." + targetAspect))
    {
      boolean biDirect;
      // A trailing '+' marks a bidirectional reference and is stripped from the name. For example,
      // "oracle+" gives aspect "oracle" with biDirect true.
      if (asp.endsWith("+"))
      {
        biDirect = true;
        asp = asp.substring(0, asp.length() - 1);
      }
      else
        biDirect = false;
      rg.addAutoRef(targetAspect, asp, biDirect);
    }
  }

  /**
   * Builds a report from incoming trace providers.
   * Report is generated even if some of providers throw exceptions
   */
  void generateFromTrace()
  {
    // A failure while adding or processing providers is only reported. The report is still built
    // from whatever records arrived before the failure.
    try
    {
      for (TraceProvider trace : traces)
        tpm.addProvider(trace);
      tpm.process();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.err.println();
      System.err.println("Trying to generate report after failure...");
    }
    try
    {
      generateReport();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Takes all HtmlReportPage providers from the trace processors and adds these
   * pages to the report generator. Invokes {@link ReportGenerator#generateReport()}.
   * @throws IOException if the report cannot be written
   */
  void generateReport() throws IOException
  {
    // Pages from each processor are added after the index page and before the single
    // generateReport call.
    System.err.println("Generating report...");
    rg.addIndexPage().setTitle("Report generated by MainApp");
    rg.addPages(tp.getPages());
    rg.addPages(ec.getPages());
    rg.addPages(cc.getPages());
    rg.addPages(oc.getPages());
    rg.generateReport();
    System.err.println("Report generated successfully");
  }

  /**
   * Generates a sample trace. Optionally attaches the processor to generate
   * a report when the trace records are not registered.
   * @param traceName file to write the XML trace to, or <code>null</code>
   * @param onFly if true the trace processor is attached for on-the-fly
   *   report generation. Otherwise, the access to trace or results should be
   *   arranged by other means.
   */
  void generateTrace(String traceName, boolean onFly)
  {
    try
    {
      // Must run before any trace output is configured or any record is emitted below.
      Tracer.setMasterTracer();
      if (traceName != null)
        Tracer.getInstance().addXmlTrace(new File(traceName),
            config.getProperty("trace.encoding", "utf-8"));
      if (onFly)
        Tracer.getInstance().addProcessor(tpm);

      TestTracer.traceTestStart("account_test.exe");
      // The returned fsmId ties every later FSM record to this scenario.
      int fsmId = FsmTracer.traceFsmStart("account_scenario");
      CommonTracer.traceChannelDesc("0", "My test");
      Tracer.traceSyncTag("test", "start");
      FsmTracer.traceState(fsmId, 0, "0");
      FsmTracer.traceTransitionStart(fsmId, "deposit");
      FsmTracer.traceIterationVariable(fsmId, "int", "i", "1");

      CoverageElement elA, elB, elU;
      CoverageStructure depositCs =
          new CoverageStructure("oracle", "marked path:deposit_spec(int)",
          new CoverageElement[] {
          new CoverageElement("branch Empty account", new CoverageElement[] {
          new CoverageElement("Non-zero deposit", new CoverageElement[]
          {
          elA = new CoverageElement("A"),
          elB = new CoverageElement("B"),
          elU = new CoverageElement("Unreachable")
          }),
          new CoverageElement("Zero deposit"),
          }),
          new CoverageElement("branch Non-empty account"),
          });
      CoverageTracer.traceCoverageStructure(depositCs);
      OracleTracer.traceOracleStart("deposit_spec(int)",
          new Parameter("int", "i", "1"));
      OracleTracer.tracePreVerdict(true);
      CoverageTracer.traceCoverageElement(elA);
      CoverageTracer.traceCoverageElement(elB);
      // Marked impossible rather than covered, so the report can tell it apart from an element
      // that was merely missed.
      CoverageTracer.traceElementImpossible(elU);
      MarkedPath mp = new MarkedPath(depositCs);
      mp.traceMark("Non-zero deposit");
      mp.traceMark("B");
      mp.traceBranch("Empty account");
      CoverageTracer.traceCoverageElement("impl", "deposit(int)", "5-10");
      CoverageTracer.traceCoverageElement("impl", "deposit(int)", "25-37");
      OracleTracer.tracePostVerdict(true);
      OracleTracer.traceOracleEnd("deposit_spec(int)");
      FsmTracer.traceTransitionEnd(fsmId, "deposit");

      FsmTracer.traceState(fsmId, 1, "1");
      FsmTracer.traceTransitionStart(fsmId, "withdraw");
      FsmTracer.traceIterationVariable(fsmId, "int", "i", "1");
      FsmTracer.traceTransitionEnd(fsmId, "withdraw");

      FsmTracer.traceState(fsmId, 0, "0");
      // The Ex variants return an id that must be passed to the matching End call. The same
      // applies to callId with traceOracleEndEx.
      int transId = FsmTracer.traceTransitionStartEx(fsmId, "deposit");
      FsmTracer.traceIterationVariable(fsmId, "int", "i", "1");

      int callId = OracleTracer.traceOracleStartEx("deposit_spec(int)",
          new Parameter("int", "i", "1"));
      OracleTracer.tracePreVerdict(true);
      MarkedPath mp2 = new MarkedPath(depositCs);
      mp2.traceBranch("Non-empty account");
      CoverageTracer.traceCoverageElement("impl", "deposit(int)", "25-37");
      // The same line range is traced twice, once with an "exception" qualifier and once without.
      CoverageTracer.traceCoverageElement("impl", "deposit(int)", "45-99", "exception");
      CoverageTracer.traceCoverageElement("impl", "deposit(int)", "45-99");
      OracleTracer.traceFailure(OracleTracer.FAILURE_POST_VIOLATION, "Failed to deposit anything");
      OracleTracer.tracePostVerdict(false);
      OracleTracer.traceOracleEndEx("deposit_spec(int)", callId);

      FsmTracer.traceTransitionEndEx(fsmId, "deposit", transId);
      FsmTracer.traceState(fsmId, 0, "0");
      FsmTracer.traceFailure(FsmTracer.FAILURE_INDETERM,
          "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd.\n\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: 1, \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: 0.");
      FsmTracer.traceSummary(fsmId, TraceUtils.createStringMap("transitions", "2", "non-determ", "1"));
      FsmTracer.traceBrowserMessage(fsmId, MessageLevel.ERROR, "Non-determinism...");
      FsmTracer.traceFsmEnd(fsmId);
      TestTracer.traceTestEnd("account_test.exe", false);
      // In on-the-fly mode the report is built from records already pushed to tpm, before endTrace
      // runs in the finally block.
      if (onFly)
        generateReport();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // In finally, so the trace is ended even when tracing or report generation throws.
      Tracer.getInstance().endTrace();
    }
  }
}
