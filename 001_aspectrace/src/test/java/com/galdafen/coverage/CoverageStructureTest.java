package com.galdafen.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Elements bound to structures, and structures collected from element chains.
 */
public class CoverageStructureTest {

    @Test
    public void elementsAreBoundBelowAHiddenRoot() {
        CoverageElement a, top;
        CoverageStructure cs = new CoverageStructure("oracle", "s", new CoverageElement[] {
            top = new CoverageElement("top", new CoverageElement("mid", a = new CoverageElement("A")))});
        assertSame(cs, a.getStructure());
        assertSame(cs, cs.getRoot().getStructure());
        assertSame(a, cs.findElement("top", "mid", "A"));
        // Every level must be named; skipping "mid" finds nothing.
        assertNull(cs.findElement("top", "A"));
        assertSame(cs.getRoot(), cs.findElement());
        assertArrayEquals(new String[] {"top", "mid", "A"}, a.getNamePath());
        assertEquals("top", a.getPath()[0].getName());
        assertSame(top, a.getParent().getParent());
        // getParent of a top-level element is null, while getRawParent shows the hidden root.
        assertNull(top.getParent());
        assertSame(cs.getRoot(), top.getRawParent());
        assertNull(cs.getRoot().getRawParent());
        assertEquals(0, cs.getRoot().getNamePath().length);
    }

    @Test
    public void collectedChainsGiveForcedLeaves() {
        CollectableCoverageStructure cs = new CollectableCoverageStructure("impl", "f");
        // addElement creates any missing elements along the chain and returns the last one; the
        // same chain again returns the same element.
        CoverageElement exc = cs.addElement(true, "45-99", "exception");
        CoverageElement range = cs.addElement(true, "45-99");
        assertSame(range, exc.getParent());
        assertSame(exc, cs.addElement(true, "45-99", "exception"));
        // A chain of one null name also maps to a single reused element; with "45-99" it makes two
        // top-level elements.
        assertSame(cs.addElement(true, (String) null), cs.addElement(true, (String) null));
        assertEquals(2, cs.getElements().length);
        assertSame(cs, exc.getStructure());

        // a forced leaf with children stands for itself in a nameless first extended child
        CoverageElement[] ext = range.getExtendedChildren();
        assertEquals(2, ext.length);
        assertNull(ext[0].getName());
        assertSame(range, ext[0].getParent());
        assertSame(cs, ext[0].getStructure());
        assertSame(exc, ext[1]);
        assertSame(ext[0], range.getExtendedChildren()[0]);
        assertEquals(1, range.getChildren().length);
        // A forced leaf with no children has no extended children.
        assertEquals(0, exc.getExtendedChildren().length);
        // an element that only leads to others is not a forced leaf
        CoverageElement via = cs.addElement(true, "1-4", "x").getParent();
        assertFalse(via.isForcedLeaf());
        assertEquals(1, via.getExtendedChildren().length);
    }
}
