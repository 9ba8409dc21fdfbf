/*
 * Builds an HTML trace report from a properties file. It reads the trace file paths, the class
 * names set for each aspect and the reference pairs, instantiates those classes by reflection and
 * registers them with a TraceProcessorManager and a ReportGenerator. The traces are processed
 * first. Pages are then gathered from each resolver by a reflective getPages call and written,
 * with a stylesheet and an index page, into a timestamped directory. ConfigParser loads the file
 * once and answers key lookups. Any throwable in generateReport is printed and ends the run,
 * except a failure inside trace processing, after which generation still goes on.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectListener;
import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.ref.ReferenceResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralGenerateReport {

   /**
    * ASPECT_REGEX picks every key under "aspect."; ASPECT_NAME_REGEX keeps only keys like
    * "aspect.sql.name" and captures "aspect.sql", the prefix used to look up the sibling
    * .processor, .listener and .resolver keys.
    */
   private static final Pattern ASPECT_REGEX = Pattern.compile("^aspect\\..*");
   private static final Pattern ASPECT_NAME_REGEX = Pattern.compile("^(aspect\\.[^.]+)\\.name$");

   static final String DEFAULT_PROPERTIES = "Generator.properties";

   public static final String CSS = "report.css";

   public static final String CSS_SRC = "/com/galdafen/aspectrace/sampleApp/report.css";

   public GeneralGenerateReport() {
   }

   public static void main(String[] args) {
      generateReport();
   }

   public static void generateReport() {
      try {
         System.out.println(">>> Generating report...");
         // Maps aspect names to their ReferenceResolver instances
         Map<String, ReferenceResolver<? extends HtmlReportPage>> aspectNameToResolverInstance =
               new HashMap<String, ReferenceResolver<? extends HtmlReportPage>>();
         TraceProcessorManager tpm = new TraceProcessorManager();
         ReportGenerator rg = new ReportGenerator();
         rg.setDefaultCharset("windows-1251");
         ConfigParser config = new ConfigParser(DEFAULT_PROPERTIES);
         String traces = config.getValue("traces");
         System.out.println("Traces to process: " + traces);
         String delims = config.getValue("tracesDelim");
         // The delimiter is used as a regex; if either the traces or the tracesDelim key is
         // absent, split gets a null and throws NullPointerException, which the outer catch prints
         // before any report is written.
         String parsedTraces[] = traces.split(delims);
         for (String trace : parsedTraces) {
            tpm.addTrace(new File(trace));
         }
         // Keys come back in Properties hash order, so aspects are registered in no fixed order,
         // not in file order.
         ArrayList<String> pattAspectKeys = getKeysSetByPattern(config.info, ASPECT_REGEX);
         System.out.println("\nAspects and classes:");
         for (String strName : pattAspectKeys) {
            Matcher matcherName = ASPECT_NAME_REGEX.matcher(strName);
            if(matcherName.matches()) {
               String aspectPrefix = matcherName.group(1);
               String aspectName = config.getValue(strName, null);
               String processorName = config.getValue(aspectPrefix + ".processor", null);

               String
                     listenerName = null,
                     resolverName = null;
               // In file can be either single aspect processor name or a pair
               // listener/resolver.
               if (aspectName==null) {
                  System.err.println("ERROR: Aspect name is not specified , prefix = "+ aspectPrefix);
               }
               // A processor key wins; only when it is absent are the listener and resolver keys
               // read, so those keys are ignored whenever a processor is given.
               if (processorName==null) {
                  listenerName = config.getValue(aspectPrefix+".listener",null);
                  resolverName = config.getValue(aspectPrefix+".resolver",null);
                  if (listenerName == null) {
                     System.err.println("ERROR: Processor and listener for aspect " + aspectName + " are not specified");
                  }
                  if (resolverName == null) {
                     System.err.println("ERROR: Processor and resolver for aspect " + aspectName + " are not specified");
                  }
               }
               // The entry is skipped only when all four values are missing; an aspect that names
               // a class but has no name is still registered, under a null aspect name.
               if (aspectName == null && processorName == null && resolverName==null && listenerName==null) {
                  System.out.println("Error in parsing property file, ");
                  continue;
               }
               System.out.println("Aspect " + aspectName + ":");
               // The processor class must implement both AspectListener and ReferenceResolver,
               // because the same instance is registered as listener and as resolver; continue
               // skips the listener and resolver branches below.
               if (processorName != null) {
                  System.out.println("\tprocessor = " + processorName);
                  // newInstance needs an accessible no-argument constructor; a missing class or a
                  // failed cast propagates to the outer catch and ends generation.
                  Class<?> cls = Class.forName(processorName);
                  AspectListener listener = (AspectListener) cls.newInstance();
                  tpm.addListener(aspectName, listener);
                  rg.addRefResolver(aspectName, (ReferenceResolver) listener);
                  aspectNameToResolverInstance.put(aspectName, (ReferenceResolver) listener);
                  continue;
               }
               if (listenerName != null) {
                  System.out.println("\tlistener = " + listenerName);
                  Class<?> cls = Class.forName(listenerName);
                  AspectListener listener = (AspectListener) cls.newInstance();
                  tpm.addListener(aspectName, listener);
                  // With a listener and no resolver, the listener is kept only for page collection
                  // and is not passed to addRefResolver, so it must also be a ReferenceResolver or
                  // the cast fails.
                  if (resolverName == null) {
                    aspectNameToResolverInstance.put(aspectName, (ReferenceResolver) listener);
                  }
               }
               if (resolverName != null) {
                  System.out.println("\tresolver = " + resolverName);
                  Class<?> cls = Class.forName(resolverName);
                  ReferenceResolver<? extends HtmlReportPage> resolver =
                        (ReferenceResolver ) cls.newInstance();
                  rg.addRefResolver(aspectName, resolver);
                  // The map is keyed by aspect name, so this replaces a listener stored for the
                  // same name, and two prefixes with the same name keep only the last one handled.
                  aspectNameToResolverInstance.put(aspectName, resolver);
               }
            }
         }
         System.out.println();
         // With matches() the whole key must match, so the reluctant quantifier still accepts any
         // key starting with "reference."; each value must look like "from->to", and one without
         // "->" makes fromToRef[1] throw and ends generation.
         Pattern pattReference = Pattern.compile("reference\\..*?");
         ArrayList<String> pattRefKeys = getKeysSetByPattern(config.info, pattReference);
         System.out.println("References:");
         for (String str : pattRefKeys) {
            String ref = config.getValue(str);
            String[] fromToRef = ref.split("->");
            System.out.println(fromToRef[0] + " -> " + fromToRef[1]);
            rg.addAutoRef(fromToRef[0], fromToRef[1]);
         }
         try {
            // Catching here lets the report be built from whatever the listeners gathered before
            // the failure.
            tpm.process();
         } catch (Exception e) {
            e.printStackTrace();
            System.err.println();
            System.err.println("Trying to generate report after failure...");
         }
         String reportDir = config.getValue("reportDirectory", null);

         // If report directory was not defined, set it
         if (reportDir == null) {
            // The millisecond timestamp makes each run write to a new directory; a configured
            // value is used as a prefix with no separator, so "out/rep" becomes "out/rep" followed
            // by the digits.
            reportDir = "./Report"+System.currentTimeMillis();
            System.out.println("INFO: Report directory is not defined, write in " + reportDir);
         } else {
            reportDir = reportDir+System.currentTimeMillis();
         }
         rg.setGenerationDir(new File(reportDir));



         // If path to resource was not defined, set default
         String
               inPath =  config.getValue("styleFilePath.in", null),
               outPath = config.getValue("styleFilePath.out", null);
         // Both paths must be set; if either is missing, both are reset to the bundled stylesheet
         // pair.
         if (inPath == null || outPath == null) {
            inPath = CSS_SRC;
            outPath = CSS;
            System.out.println("INFO: Path to resource is not defined, got default" + inPath + " " + outPath);
         }
         rg.addResource(inPath, outPath);
         rg.addIndexPage();
         // Collect the pages of every resolver through its getPages() method
         for (String aspectMapKey: aspectNameToResolverInstance.keySet()) {
            ReferenceResolver<? extends HtmlReportPage> instance = aspectNameToResolverInstance.get(aspectMapKey);
            Method getPagesReflect = instance.getClass().getMethod("getPages");
            ReportPage[] rp = (ReportPage[]) getPagesReflect.invoke(instance);
            System.out.println("rp = " +rp.length);
            rg.addPages(rp);
         }
         rg.generateReport();
         System.out.println("Report was generated");


      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Rebuilds key strings from the "[a, b, c]" form of keySet().toString(), splitting on ", " and
    * stripping "[" from the first piece and "]" from the last. For keys x and y, "[x, y]" gives
    * "[x" and "y]", then "x" and "y". With one key, counter 1 equals keysNumber, so "[x]" loses
    * both brackets. An empty set yields one empty string. A key containing ", " is cut into
    * pieces.
    */
   public static ArrayList<String> getKeysSetByPattern(Properties properties, Pattern patt) {
      String keyString = properties.keySet().toString();
      String[] keyArrays = keyString.split(", ");
      ArrayList<String> result = new  ArrayList<String>();
      int keysNumber = keyArrays.length;
      int counter = 0;
      for (String raw : keyArrays) {
         if (++counter == 1) {
            raw = raw.substring(1, raw.length());
         }
         if (counter == keysNumber) {
            raw = raw.substring(0, raw.length() - 1);
         }
         Matcher matcher = patt.matcher(raw);
         if (matcher.matches()) {
            result.add(raw);
         }
      }
      return result;
   }

   /**
    * <code>Properties</code> parser. It reads data
    *
    * @see Properties
    */

   public static class ConfigParser {

      /**
       * Filled once by readFromFile; generateReport reads it directly when selecting keys by
       * pattern.
       */
      Properties info = new Properties();
      BufferedReader br;
      FileInputStream fin = null;

      /**
       * Default constructor for <code>ConfigParser</code> class.
       */

      public ConfigParser() {
         try {
            br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }

      /**
       * @param name Path to file with <code>Properties</code>, this constructor uses method {@link #readFromFile readFromFile(String) }
       */

      public ConfigParser(String name) {
         try {
            br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            // Loading happens at construction, so lookups on this instance reflect the file as it
            // was then.
            readFromFile(name);
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }

      /**
       * Method used to store all key-value inputs from <code>Properties</code> file in
       * {@link #info <code>info</code>}.
       *
       * @param name Path to file with <code>Properties</code>
       */

      public void readFromFile(String name) {
         try {
            // A missing file is only reported; info stays empty and every later lookup returns
            // null or its default.
            fin = new FileInputStream(name);
         } catch (FileNotFoundException e) {
            System.out.println("file " + name + " not found");
         }
         try {
            if (fin != null) {
               try {
                  // Properties.load with a stream reads the file as ISO 8859-1.
                  info.load(fin);
               } finally {
                  // The stream is closed whether load succeeds or throws; an IOException from
                  // either is reported with the same generic message.
                  fin.close();
               }
            }
         } catch (IOException e) {
            System.out.println("Error reading file.");
         }
      }

      /**
       * Provides method for getting information from given <code>Properties</code> file
       * and stored in it keys-values.
       *
       * @param key Key, parameter string
       * @return Sequence of characters - looking for data specified by <code>key</code> in
       *         <code>Properties</code>, if nothing was found - returns null
       */

      public String getValue(String key) {
         return info.getProperty(key);
      }

      public String getValue(String key, String defaultValue) {
         // Returns defaultValue when the key is absent, which generateReport relies on to detect
         // keys it can do without.
         return info.getProperty(key, defaultValue);
      }

      /**
       * @return Keys, assigned to all values in structure
       */

      public Enumeration<Object> getKeys() {
         return info.keys();
      }

   }

}
