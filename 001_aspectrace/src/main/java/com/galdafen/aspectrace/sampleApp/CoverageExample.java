/*
 * Writes a coverage trace to an XML trace file and then builds an HTML report from that same file,
 * using the annotated coverage structures nested here. generateTrace first registers the structure
 * classes, then sends coverage elements grouped between test start and end messages.
 * generateReport reads the file back through a processor manager whose listeners also act as
 * reference resolvers and page sources for the report generator. The nested classes describe
 * coverage spaces, and their static helpers turn integers and objects into elements, instances or
 * dot-separated path strings, all via Sign.get. main relies on the trace being written and ended
 * before the report step reads it.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.Tracer;
import com.galdafen.aspectrace.coverage.CoverageTracer;
import com.galdafen.aspectrace.error.ErrorTracer;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.test.TestTracer;
import com.galdafen.coverage.Coverage;
import com.galdafen.coverage.CoverageBase;
import com.galdafen.coverage.CoverageCombinator;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageProcessor;
import com.galdafen.coverage.CoverageStructure;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class demonstrates use of aspectrace for model coverage collecting
 *
 */
public class CoverageExample {

    /**
     * Relative to the working directory; both phases use this one path, so the report reads
     * exactly what the trace step wrote.
     */
    private static final String TRACE_NAME = "./my_test.atrace";

    /**
     * The trace file must be fully written and closed by generateTrace before generateReport reads
     * it back, so the order of these calls matters.
     */
    public static void main(String[] args) {
        generateTrace();
        generateReport();
    }

    /***************************************************************************
     * Generating trace for sample
     **************************************************************************/
    public static void generateTrace() {
        try {

            // The XML output must be registered before any structure or element is traced, or
            // those messages have no file to go to.
            Tracer.getInstance().addXmlTrace(new File(TRACE_NAME));
            // Built once and reused below, where an element is looked up by path inside this
            // structure object rather than by class.
            CoverageStructure myCovStr = CoverageProcessor
                    .toStructure(MyCoverage.class);
            // Send structures
            CoverageTracer.traceCoverageStructure(myCovStr);
            // Structures are sent for each class whose elements are traced later, before any
            // element of it is traced.
            CoverageTracer.traceCoverageStructure(QuadB.class);
            CoverageTracer.traceCoverageStructure(Plane.class);
            CoverageTracer.traceCoverageStructure(BranchMpCoverage.class);

            // TEST "static"
            TestTracer.traceTestStart("static");
            // static coverage elements
            CoverageTracer.traceCoverageElement(CoverageProcessor.findElement(
                    QuadB.class, QuadB.getPath(1, 0, -5, 7, false)));
            // Builds the path "X1." plus QuadB.getPath; for (5, 0, -2, -3, true) that is
            // "X1.POSITIVE.ZERO.NEGATIVE.NEGATIVE.true".
            CoverageTracer.traceCoverageElement(MyCoverage.getElement(5, 0, -2,
                    -3, true));
            CoverageTracer.traceCoverageElement(MyCoverage.getElement(5, 2, 1,
                    -3, false));
            CoverageTracer.traceCoverageElement(CoverageProcessor.findElement(
                    Plane.class, Plane.getPath(-1, 0)));
            // For (-5, 0) the path is "X2.NEGATIVE.ZERO".
            CoverageTracer.traceCoverageElement(MyCoverage.getElement(-5, 0));
            // For -5 the path is "X3.NEGATIVE".
            CoverageTracer.traceCoverageElement(MyCoverage.getElement(-5));
            CoverageTracer.traceCoverageElement(CoverageProcessor.findElement(
                    myCovStr, "X3.POSITIVE"));
            // "X5" names a field whose type has no fields, so the path has a single segment.
            CoverageTracer.traceCoverageElement(CoverageProcessor.findElement(
                    MyCoverage.class, "X5"));
            TestTracer.traceTestEnd("static", true);

            // TEST non-static
            TestTracer.traceTestStart("non-static");
            // non-static coverage elements
            MyCoverage mc = new MyCoverage();
            // Fields given by name in a map; the second Plane below is given positionally instead,
            // in declaration order x then y.
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("x", Sign.POSITIVE);
            m.put("y", Sign.ZERO);
            mc.X1 = CoverageBase.create(QuadB.class,
                    CoverageBase.create(Plane.class, m), CoverageBase.create(
                            Plane.class, Sign.NEGATIVE, Sign.POSITIVE), true);
            // The whole MyCoverage value is traced, and then its X1 part on its own.
            CoverageTracer.traceCoverageElement(mc);
            CoverageTracer.traceCoverageElement(mc.X1);
            // Sets only X1, built from Plane(NEGATIVE, ZERO), Plane(NEGATIVE, NEGATIVE) and true.
            CoverageTracer.traceCoverageElement(MyCoverage.get(-5, 0, -2, -3,
                    true));

            // A fresh instance, so X1 from the previous value does not stay set next to X2.
            mc = new MyCoverage();
            mc.X2 = CoverageBase.create(Plane.class, Sign.NEGATIVE,
                    Sign.POSITIVE);
            CoverageTracer.traceCoverageElement(mc);
            CoverageTracer.traceCoverageElement(mc.X2);
            // For (-1, -1) only X2 is set, to Plane(NEGATIVE, NEGATIVE); for 0 below only X3 is
            // set, to ZERO.
            CoverageTracer.traceCoverageElement(MyCoverage.get(-1, -1));
            CoverageTracer.traceCoverageElement(MyCoverage.get(0));
            // X4 holds an EmptyProduct whose three fields are field-less EmptyUnion instances.
            mc = MyCoverage.getX4();
            CoverageTracer.traceCoverageElement(mc);
            CoverageTracer.traceCoverageElement(MyCoverage.getX6());
            TestTracer.traceTestEnd("non-static", true);

            // TEST Branch coverage
            TestTracer.traceTestStart("Branch");
            /*
             * Cases for put(k, v): 1. not present(k) -- new key 1.1 k=null,
             * v!=null 1.2 k!=null, v=null 1.3 k==null, v==null
             * 
             * 2. present(k) 2.1 k=null, v!=null 2.2 k!=null, v=null 2.3 k==null,
             * v==null
             */
            HashMap<Object, Object> map = new HashMap<Object, Object>();

            // A null map selects branch1, whose class has no fields.
            CoverageTracer.traceCoverageElement(BranchMpCoverage.getVal(null,
                    "", ""));

            // k and v mirror the arguments of the trace call just after, so each put performs the
            // case that was traced.
            Object k = null;
            Object v = "";
            // On the empty map with a null key the marked path is "xk" and the key is absent,
            // giving "branch2.xk".
            CoverageTracer.traceCoverageElement(BranchMpCoverage.getElem(map,
                    null, ""));
            // The put comes after tracing, so the next lookup for the same key sees it present.
            map.put(k, v);

            k = "";
            v = null;
            // "" is absent, so Branch2.get("", null) is used and only the xv flag among x, xv, xk,
            // xkv is true.
            CoverageTracer.traceCoverageElement(BranchMpCoverage.getVal(map,
                    "", null));
            map.put(k, v);

            k = null;
            v = "";
            // The null key is now present after the earlier put, so the same call gives
            // "branch3.xk".
            CoverageTracer.traceCoverageElement(BranchMpCoverage.getElem(map,
                    null, ""));
            map.put(k, v);

            k = "";
            // The assignment inside the argument sets v to 10 for the put below; "" is present, so
            // Branch3.get picks "x".
            CoverageTracer.traceCoverageElement(BranchMpCoverage.getVal(map,
                    "", v = new Integer(10)));
            map.put(k, v);

            // Mark test pass
            TestTracer.traceTestEnd("Branch", true);

            // Iterator
            TestTracer.traceTestStart("iterator");
            System.out.println("------------------");
            // Each enumerated MyCoverage value is printed by its name path and traced.
            for (MyCoverage c1 : CoverageProcessor.enumerator(MyCoverage.class)) {
                System.out.println(Arrays.toString(c1.getElement()
                        .getNamePath()));
                CoverageTracer.traceCoverageElement(c1);
            }
            System.out.println("------------------");
            // The do-while traces the initial value before the first increment and stops once
            // increment returns false.
            BranchMpCoverage c2 = CoverageBase
                    .createInit(BranchMpCoverage.class);
            do {
                System.out.println(Arrays.toString(c2.getElement()
                        .getNamePath()));
                CoverageTracer.traceCoverageElement(c2);
            } while (c2.increment());
            TestTracer.traceTestEnd("iterator", true);
            // Count
            System.out.println("------------------");
            // Counts are only printed, not traced.
            System.out.println("MyCoverage: "
                    + CoverageProcessor.countValues(MyCoverage.class)
                    + " values");
            System.out.println("BranchMpCoverage: "
                    + CoverageProcessor.countValues(BranchMpCoverage.class)
                    + " values");
            
            // Strings
            TestTracer.traceTestStart("String");
            // Row i is paired with Sign.values()[i], so row 0 goes with POSITIVE, row 1 with ZERO
            // and row 2 with NEGATIVE; a fourth row would throw ArrayIndexOutOfBoundsException.
            String [][] strings = { {"a", "b", "+"}, {"-", "a", "b", "-", "-"}, {"***", "zzz"} };
            for (int i=0; i < strings.length; i++) {
                Sign sign = Sign.values()[i];
                for (String string: strings[i]) {
                    // Repeated strings such as "-" in row 1 are traced once per occurrence.
                    StringProduct s = CoverageBase.create(StringProduct.class, sign, string);
                    CoverageTracer.traceCoverageElement(s);
                }
            }
            // One instance is reused, and each change of a field is followed by a trace of the new
            // value.
            StringUnion su = new StringUnion();
            su.sign = Sign.ZERO;
            CoverageTracer.traceCoverageElement(su);
            su.sign = Sign.NEGATIVE;
            CoverageTracer.traceCoverageElement(su);
            // sign is cleared before str is set, so each traced value has only one field set.
            su.sign = null;
            su.str = "Строка 1";
            CoverageTracer.traceCoverageElement(su);
            su.str = "Строка 2";
            CoverageTracer.traceCoverageElement(su);
            TestTracer.traceTestEnd("String", true);
        } catch (Throwable e) {
            e.printStackTrace();
            // The failure goes into the same trace, which the finally block then ends.
            ErrorTracer.traceFailure("test", "Exception", null, e);
        } finally {
            // Ending the trace in finally closes the trace file even after a failure, so
            // generateReport can still read what was written.
            Tracer.getInstance().endTrace();
        }
    }

    
    /***************************************************************************
     * Generating reports from trace
     **************************************************************************/
    public static void generateReport() {
        try {

            TraceProcessorManager tpm = new TraceProcessorManager();
            ReportGenerator rg = new ReportGenerator();

            // Add files from which trace will be collected
            tpm.addTrace(new File(TRACE_NAME));

            // Add collectors
            CoverageCollector cc = new CoverageCollector();
            // The same collector receives "coverage" messages during processing and resolves
            // "coverage" references during generation.
            tpm.addListener("coverage", cc);
            rg.addRefResolver("coverage", cc);

            TestProcessor tp = new TestProcessor();
            tpm.addListener("test", tp);
            rg.addRefResolver("test", tp);

            // Uses both names registered above, so it comes after both resolvers are added.
            rg.addAutoRef("coverage","test");
            
            // Process trace
            tpm.process();

            // Generate report
            rg.setGenerationDir(new File("./!Report"));
            rg.addResource(
                    "/com/galdafen/aspectrace/sampleApp/report.css",
                    "report.css");
            rg.addIndexPage();
            // Pages are taken only after process() has run, since the collectors fill them while
            // the trace is processed.
            rg.addPages(cc.getPages());
            rg.addPages(tp.getPages());
            rg.generateReport();
            
        } catch (Throwable e) {
            // The trace is already ended at this point, so report errors are only printed.
            e.printStackTrace();
        }
    }

    /***************************************************************************
     * Structures
     **************************************************************************/
    @Coverage // signs
    public static enum Sign {
        /**
         * The annotation gives a display name, while paths use the constant name returned by
         * getPath.
         */
        @Coverage(name = "Плюс")
        POSITIVE,
        @Coverage(name = "Ноль")
        ZERO,
        @Coverage(name = "Минус")
        NEGATIVE;

        public static String getPath(int x) {
            return get(x).name();
        }

        /**
         * Only the sign of x matters: 7 gives POSITIVE, 0 gives ZERO and -3 gives NEGATIVE.
         */
        public static Sign get(int x) {
            if (x > 0)
                return POSITIVE;
            if (x < 0)
                return NEGATIVE;
            return ZERO;
        }
    }

    @Coverage(comb = CoverageCombinator.PRODUCT)
    public static class Plane extends CoverageBase {
        public Sign x;
        public Sign y;

        public static String getPath(int x, int y) {
            // For (1, 0) this gives "POSITIVE.ZERO".
            return Sign.getPath(x) + '.' + Sign.getPath(y);
        }

        public static Plane get(int x, int y) {
            // Values are passed in field order, x then y.
            return create(Plane.class, Sign.get(x), Sign.get(y));
        }

    }

    @Coverage(comb = CoverageCombinator.PRODUCT)
    public static class QuadB extends CoverageBase {
        @Coverage(prefix = "A: ", flatten = true)
        public Plane a;
        @Coverage(prefix = "B: ", flatten = true)
        public Plane b;
        /**
         * The boolean is the last path segment, as in getPath below.
         */
        public boolean dual;

        public static String getPath(int x, int y, int z, int t, boolean b) {
            // Five segments: two per Plane and then the boolean, such as
            // "NEGATIVE.ZERO.NEGATIVE.NEGATIVE.true".
            return Plane.getPath(x, y) + '.' + Plane.getPath(z, t) + '.' + b;
        }

        public static QuadB get(int x, int y, int z, int t, boolean b) {
            return create(QuadB.class, Plane.get(x, y), Plane.get(z, t), b);
        }
    }
    
    /**
     * Three fields whose type has no fields.
     */
    @Coverage(comb = CoverageCombinator.PRODUCT)
    public static class EmptyProduct extends CoverageBase {
        public EmptyUnion a;
        public EmptyUnion b;
        public EmptyUnion c;
    }
    
    @Coverage(comb = CoverageCombinator.UNION)
    public static class EmptyUnion extends CoverageBase {
    }
    
    @Coverage(name = "Geometry", comb = CoverageCombinator.UNION, aspect = "myAspect")
    public static class MyCoverage extends CoverageBase {
        @Coverage(name = "Точка на 4-хмерной плоскости X boolean")
        public QuadB X1;
        @Coverage(name = "Точка на плоскости", flatten = true)
        public Plane X2;
        @Coverage(name = "Точка на прямой")
        public Sign X3;
        @Coverage(name = "Особый случай X4")
        public EmptyProduct X4;
        @Coverage(name = "Особый случай X5")
        public EmptyUnion X5;
        @Coverage(name = "Особый случай X6")
        public CoverageBase X6;

        /**
         * Each getElement overload prefixes the field name matching its argument count: X1 for
         * five values, X2 for two and X3 for one.
         */
        public static CoverageElement getElement(int x, int y, int z, int t,
                boolean b) {
            return CoverageProcessor.findElement(MyCoverage.class, "X1."
                    + QuadB.getPath(x, y, z, t, b));
        }

        public static CoverageElement getElement(int x, int y) {
            return CoverageProcessor.findElement(MyCoverage.class, "X2."
                    + Plane.getPath(x, y));
        }

        public static CoverageElement getElement(int x) {
            return CoverageProcessor.findElement(MyCoverage.class, "X3."
                    + Sign.getPath(x));
        }        
        
        /**
         * Each get overload sets only the one field its arguments describe and leaves the others
         * null.
         */
        public static MyCoverage get(int x, int y, int z, int t, boolean b) {
            MyCoverage r = new MyCoverage();
            r.X1 = QuadB.get(x, y, z, t, b);
            return r;
        }

        public static MyCoverage get(int x, int y) {
            MyCoverage r = new MyCoverage();
            r.X2 = Plane.get(x, y);
            return r;
        }

        public static MyCoverage get(int x) {
            MyCoverage r = new MyCoverage();
            r.X3 = Sign.get(x);
            return r;
        }
  
        public static MyCoverage getX4() {
            MyCoverage r = new MyCoverage();
            r.X4 = CoverageBase.create(EmptyProduct.class, new EmptyUnion(), new EmptyUnion(), new EmptyUnion());
            return r;
        }

        public static MyCoverage getX5() {
            MyCoverage r = new MyCoverage();
            // Same layout as the getX4 and getX6 helpers, but for the X5 field.
            r.X5 = CoverageBase.create(EmptyUnion.class);
            return r;
        }

        public static MyCoverage getX6() {
            MyCoverage r = new MyCoverage();
            r.X6 = CoverageBase.getEmpty();
            return r;
        }
    }
    
    @Coverage(name = "Marked-path coverage for method Map.put()", comb = CoverageCombinator.UNION, aspect = "oracle")
    public static class BranchMpCoverage extends CoverageBase {
        @Coverage(name = "Exception thrown")
        public Branch1 branch1;
        @Coverage(name = "Place new value")
        public Branch2 branch2;
        @Coverage(name = "Replacing the old value")        
        public Branch3 branch3;
        
        /**
         * A null map, a new key and an existing key each set a different single field.
         */
        public static BranchMpCoverage getVal(Map<?,?> map, Object key, Object val) {
            BranchMpCoverage r = new BranchMpCoverage();
            if (map == null) {
              r.branch1 = new Branch1();
            } else if (!map.containsKey(key)) {
              r.branch2 = Branch2.get(key, val);
            } else {
              r.branch3 = Branch3.get(key, val);
            }
            return r;
        }

        /**
         * Returns the element that getVal would produce, found by path string; for a null map the
         * marked path stays empty, giving "branch1.".
         */
        public static CoverageElement getElem(Map<?,?> map, Object key, Object val) {
            StringBuilder markedPath = new StringBuilder();
            String branch;
            if (map == null)
                branch = "branch1";
            else {
                markedPath.append('x');
                // marks follow the field names: x, xk, xv, xkv
                if (key == null) markedPath.append('k');
                // 'v' is appended after 'k', so a null key and null value give "xkv", matching the
                // field names.
                if (val == null) markedPath.append('v');
                if (!map.containsKey(key))
                     branch = "branch2";
                else 
                    branch = "branch3";
            }
            return CoverageProcessor.findElement(BranchMpCoverage.class, branch +'.'+markedPath);
        }
        
        
    }
    
    @Coverage(comb = CoverageCombinator.UNION)
    public static class Branch extends CoverageBase {
    }
    
    public static class Branch1 extends Branch {
    }

    public static class Branch2 extends Branch {
        @Coverage(name = "Place new value")
        public CoverageBase x;
        @Coverage(name = "Value is null; Place new value")
        public CoverageBase xv;
        @Coverage(name = "Key is null; Place new value")
        public CoverageBase xk;
        @Coverage(name = "Key is null; Value is null; Place new value")
        public CoverageBase xkv;
        
        public static Branch2 get(Object key, Object val) {
            // One boolean per field in the order x, xv, xk, xkv, and exactly one is true for any
            // key and value.
            return create(Branch2.class, key != null && val != null, key != null && val == null, key == null && val != null, key == null && val == null);
        }
    }

    public static class Branch3 extends Branch {
        @Coverage(name = "Replacing the old value")
        public CoverageBase x;
        @Coverage(name = "Value is null; Replacing the old value")
        public CoverageBase xv;
        @Coverage(name = "Key is null; Replacing the old value")
        public CoverageBase xk;
        @Coverage(name = "Key is null; Value is null; Replacing the old value")
        public CoverageBase xkv;
        
        public static Branch3 get(Object key, Object val) {
            // The chosen field is named directly, by the same null tests as in Branch2.get.
            return create(Branch3.class, (key == null) ? ((val == null) ? "xkv" : "xk") : ((val == null) ? "xv" : "x"));
        }
    }
    
    @Coverage(comb = CoverageCombinator.PRODUCT)
    public static class StringProduct extends CoverageBase {
        public Sign sign;
        public String str;
    }

    @Coverage(comb = CoverageCombinator.UNION)
    public static class StringUnion extends CoverageBase {
        public Sign sign;
        public String str;
    }
    
}
