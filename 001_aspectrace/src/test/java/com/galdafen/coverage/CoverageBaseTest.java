/*
 * Checks the ways CoverageBase.create takes values: a map keyed by field name, values in field
 * order, nested created values, or no values at all. Each result is checked by the string path
 * getCEPath gives. Static getters of the CoverageExample types are checked the same way. Values
 * that are incomplete, of the wrong type, keyed by an unknown name or set twice in a union must
 * throw IllegalArgumentException.
 */
package com.galdafen.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galdafen.aspectrace.sampleApp.CoverageExample.Branch2;
import com.galdafen.aspectrace.sampleApp.CoverageExample.Branch3;
import com.galdafen.aspectrace.sampleApp.CoverageExample.EmptyUnion;
import com.galdafen.aspectrace.sampleApp.CoverageExample.MyCoverage;
import com.galdafen.aspectrace.sampleApp.CoverageExample.Plane;
import com.galdafen.aspectrace.sampleApp.CoverageExample.QuadB;
import com.galdafen.aspectrace.sampleApp.CoverageExample.Sign;
import com.galdafen.aspectrace.sampleApp.CoverageExample.StringProduct;
import com.galdafen.aspectrace.sampleApp.CoverageExample.StringUnion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The forms of create and the paths of the values they give.
 */
public class CoverageBaseTest {

    @Test
    public void createFromPositionsMapsBooleansAndFieldNames() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("x", Sign.POSITIVE);
        m.put("y", Sign.ZERO);
        // Two Planes, one from a map and one positional, plus a boolean; the path flattens the
        // nested values in order and prints the boolean as "true".
        QuadB q = CoverageBase.create(QuadB.class, CoverageBase.create(Plane.class, m),
                CoverageBase.create(Plane.class, Sign.NEGATIVE, Sign.POSITIVE), true);
        assertArrayEquals(new String[] {"POSITIVE", "ZERO", "NEGATIVE", "POSITIVE", "true"}, q.getCEPath());

        // These branches give a path of only the field name, and the field holds the shared empty
        // value from getEmpty().
        Branch2 b2 = Branch2.get(null, "");
        assertArrayEquals(new String[] {"xk"}, b2.getCEPath());
        assertSame(CoverageBase.getEmpty(), b2.xk);
        Branch3 b3 = Branch3.get("", null);
        assertArrayEquals(new String[] {"xv"}, b3.getCEPath());
        assertSame(CoverageBase.getEmpty(), b3.xv);

        // A union created with no values gives an empty path.
        assertArrayEquals(new String[0], CoverageBase.create(EmptyUnion.class).getCEPath());
        assertArrayEquals(new String[] {"X4"}, MyCoverage.getX4().getCEPath());
        assertArrayEquals(new String[] {"X5"}, MyCoverage.getX5().getCEPath());
        assertArrayEquals(new String[] {"X6"}, MyCoverage.getX6().getCEPath());

        assertArrayEquals(new String[] {"POSITIVE", "a"},
                CoverageBase.create(StringProduct.class, Sign.POSITIVE, "a").getCEPath());
        StringUnion su = new StringUnion();
        // A union with a String part gives the field name, then the string itself, non-ASCII text
        // unchanged.
        su.str = "Строка 1";
        assertArrayEquals(new String[] {"str", "Строка 1"}, su.getCEPath());
    }

    @Test
    public void badValuesAreRejected() {
        StringUnion both = new StringUnion();
        both.sign = Sign.ZERO;
        both.str = "a";
        // Cases in order: too few values, strings where Sign values go, unknown field "z", two
        // parts of a union set, and two objects with nothing set.
        for (Runnable r : new Runnable[] {
            () -> CoverageBase.create(Plane.class, Sign.ZERO),
            () -> CoverageBase.create(Plane.class, "x", "y"),
            () -> CoverageBase.create(Plane.class, Collections.singletonMap("z", Sign.ZERO)),
            () -> both.getCEPath(),
            () -> new MyCoverage().getCEPath(),
            () -> new Plane().getCEPath()}) {
            try {
                r.run();
                // fail() throws AssertionError, which the catch below does not take, so a case
                // that returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
