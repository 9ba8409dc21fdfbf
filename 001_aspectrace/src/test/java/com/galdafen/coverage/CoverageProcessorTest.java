/*
 * Checks how CoverageProcessor reads coverage classes. countValues gives the number of values,
 * where unions add and products multiply. toStructure gives a tree, cached per class, with one
 * leaf per value. findElement resolves dotted name paths. Values can be enumerated either with
 * createInit and increment or with enumerator. The leaves helpers flatten a structure depth first,
 * giving the order the enumerations are compared against.
 */
package com.galdafen.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdafen.aspectrace.sampleApp.CoverageExample.BranchMpCoverage;
import com.galdafen.aspectrace.sampleApp.CoverageExample.MyCoverage;
import com.galdafen.aspectrace.sampleApp.CoverageExample.Plane;
import com.galdafen.aspectrace.sampleApp.CoverageExample.StringProduct;
import com.galdafen.aspectrace.sampleApp.MicroTeskExample.AddDivSits2;
import com.galdafen.aspectrace.sampleApp.MicroTeskExample.AddSits;
import com.galdafen.aspectrace.sampleApp.MicroTeskExample.InstrSeq3;
import com.galdafen.aspectrace.sampleApp.MicroTeskExample.InstrSeq3Filtered;
import com.galdafen.aspectrace.sampleApp.MicroTeskExample.RegDepVector;
import com.galdafen.aspectrace.sampleApp.MicroTeskExample.TwoInstrDep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The value model of coverage types: counts, dotted paths and the order of values.
 */
public class CoverageProcessorTest {

    /**
     * Depth first: an element's leaves all come before its next sibling's. Leaves are appended to
     * r, which is returned so calls can chain.
     */
    static List<CoverageElement> leaves(CoverageElement[] elements, List<CoverageElement> r) {
        for (CoverageElement e : elements) {
            if (e.hasChildren()) {
                leaves(e.getChildren(), r);
            } else {
                r.add(e);
            }
        }
        return r;
    }

    static List<CoverageElement> leaves(Class<?> c) {
        return leaves(CoverageProcessor.toStructure(c).getElements(), new ArrayList<CoverageElement>());
    }

    @Test
    public void unionsAddAndProductsMultiply() {
        assertEquals(16, CoverageProcessor.countValues(RegDepVector.class));
        assertEquals(48, CoverageProcessor.countValues(TwoInstrDep.class));
        assertEquals(62208, CoverageProcessor.countValues(InstrSeq3.class));
        assertEquals(2304, CoverageProcessor.countValues(InstrSeq3Filtered.class));
        assertEquals(4, CoverageProcessor.countValues(AddDivSits2.class));
        assertEquals(9, CoverageProcessor.countValues(BranchMpCoverage.class));
        assertEquals(177, CoverageProcessor.countValues(MyCoverage.class));
        // the structure has one leaf per value
        assertEquals(177, leaves(MyCoverage.class).size());
        assertEquals(2304, leaves(InstrSeq3Filtered.class).size());
        // A product holding a free String, and String itself, must be rejected with
        // IllegalArgumentException.
        for (Class<?> c : new Class<?>[] {StringProduct.class, String.class}) {
            try {
                CoverageProcessor.toStructure(c);
                fail(c.getName());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void dottedPathsUseIdentifiersAndMatchValues() {
        CoverageStructure cs = CoverageProcessor.toStructure(MyCoverage.class);
        // A second call returns the same structure object.
        assertSame(cs, CoverageProcessor.toStructure(MyCoverage.class));
        assertEquals("myAspect", cs.getTargetAspect());
        assertEquals("Geometry", cs.getName());
        // Plane sets no name or aspect, so its structure is named after its class and its aspect
        // is empty.
        assertEquals(Plane.class.getName(), CoverageProcessor.toStructure(Plane.class).getName());
        assertEquals(Plane.class.getName(), Plane.get(1, 1).getStructName());
        assertEquals("", Plane.get(1, 1).getTargetAspect());

        // Segments are value names below the top branch X1; get(1, 0, -5, 7, false) maps
        // 1→POSITIVE, 0→ZERO, -5→NEGATIVE, 7→POSITIVE and must land on the same element.
        CoverageElement x1 = CoverageProcessor.findElement(cs, "X1.POSITIVE.ZERO.NEGATIVE.POSITIVE.false");
        assertArrayEquals(new String[] {"X1", "POSITIVE", "ZERO", "NEGATIVE", "POSITIVE", "false"}, x1.getNamePath());
        assertSame(x1, MyCoverage.get(1, 0, -5, 7, false).getElement());
        assertSame(MyCoverage.get(1).getElement(), CoverageProcessor.findElement(cs, "X3.POSITIVE"));
        assertSame(MyCoverage.get(-1, 0).getElement(), CoverageProcessor.findElement(cs, "X2.NEGATIVE.ZERO"));
        assertEquals(3, CoverageProcessor.findElement(cs, "X1.POSITIVE").getChildren().length);

        CoverageElement xk = CoverageProcessor.findElement(BranchMpCoverage.class, "branch2.xk");
        assertSame(xk, BranchMpCoverage.getVal(new HashMap<Object, Object>(), null, "").getElement());
        // The trailing dot gives an empty last segment, which resolves to the leaf branch1 itself.
        CoverageElement b1 = CoverageProcessor.findElement(BranchMpCoverage.class, "branch1.");
        assertEquals("branch1", b1.getName());
        assertFalse(b1.hasChildren());
        assertSame(b1, BranchMpCoverage.getVal(null, "", "").getElement());
        try {
            // Segments must match a name exactly; "POS" is not taken as a prefix of POSITIVE.
            CoverageProcessor.findElement(cs, "X3.POS");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void valuesComeInLeafOrderOnceEach() {
        List<CoverageElement> expected = leaves(BranchMpCoverage.class);
        List<CoverageElement> seen = new ArrayList<CoverageElement>();
        // createInit gives the first value. increment moves to the next in leaf order and returns
        // false after the last, leaving the object back at the first value.
        BranchMpCoverage c = CoverageBase.createInit(BranchMpCoverage.class);
        do {
            seen.add(c.getElement());
        } while (c.increment());
        assertEquals(expected, seen);
        // after the last value it starts over
        assertSame(expected.get(0), c.getElement());

        expected = leaves(TwoInstrDep.class);
        seen.clear();
        List<TwoInstrDep> values = new ArrayList<TwoInstrDep>();
        // enumerator yields a new object per value in leaf order, so kept values keep their
        // elements.
        for (TwoInstrDep t : CoverageProcessor.enumerator(TwoInstrDep.class)) {
            values.add(t);
            seen.add(t.getElement());
        }
        assertEquals(expected, seen);
        // each value is an object of its own
        assertSame(expected.get(0), values.get(0).getElement());
        assertEquals("TwoInstrDep: [[REG_EQ,REG_EQ,REG_EQ,REG_EQ], ADDR_EQ]", values.get(0).toString());

        // For an enum the enumeration is values() in declaration order.
        assertEquals(Arrays.asList(AddSits.values()), CoverageProcessor.enumerator(AddSits.class));
        Iterator<InstrSeq3> it = CoverageProcessor.enumerator(InstrSeq3.class).iterator();
        // Each InstrSeq3 value has a 13-segment path; the second value's last segment is checked.
        assertEquals(13, it.next().getCEPath().length);
        assertEquals("IntegerOverflow", it.next().getCEPath()[12]);
    }
}
