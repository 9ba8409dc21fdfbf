package com.galdafen.coverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A node of a coverage structure. The root of a structure has no parent; the elements below it
 * are named by the parts of value paths.
 */
public class CoverageElement {
    private final String name;
    private boolean forcedLeaf;
    private final List<CoverageElement> children = new ArrayList<CoverageElement>();
    private CoverageElement parent;
    private CoverageStructure structure;
    /** Stands for a forced leaf hit by itself, among its extended children. */
    private CoverageElement self;

    public CoverageElement(String name, CoverageElement... children) {
        this(name, false, Arrays.asList(children));
    }

    /**
     * Creates an element that adopts the given children.
     * @param forcedLeaf the element is coverable by itself even when it has children.
     */
    public CoverageElement(String name, boolean forcedLeaf, List<CoverageElement> children) {
        this.name = name;
        this.forcedLeaf = forcedLeaf;
        for (CoverageElement child : children) {
            addChild(child);
        }
    }

    void addChild(CoverageElement child) {
        // The child is reparented and its subtree bound to this element's structure, which is null
        // until the tree itself is bound.
        child.parent = this;
        child.bind(structure);
        children.add(child);
    }

    /** Binds this element and its subtree to the structure. */
    void bind(CoverageStructure cs) {
        structure = cs;
        for (CoverageElement child : children) {
            child.bind(cs);
        }
    }

    void setForcedLeaf() {
        forcedLeaf = true;
    }

    /** The child of the given name (null-safe), or null. */
    CoverageElement getChild(String name) {
        for (CoverageElement child : children) {
            // Names are matched null-safely, so a null name finds a child whose name is null.
            if (name == null ? child.name == null : name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /** The path part; null for the root and for the element that stands for its parent. */
    public String getName() {
        return name;
    }

    public CoverageElement[] getChildren() {
        // A new array on each call; changing it does not change the children.
        return children.toArray(new CoverageElement[children.size()]);
    }

    /**
     * The children, preceded for a forced leaf that has children by a nameless child standing
     * for the element itself.
     */
    public CoverageElement[] getExtendedChildren() {
        if (!forcedLeaf || children.isEmpty()) {
            return getChildren();
        }
        // self is created once and reused, so every call returns the same self element. Its
        // structure is refreshed each time in case the tree was bound later.
        if (self == null) {
            self = new CoverageElement(null);
            self.parent = this;
        }
        self.structure = structure;
        List<CoverageElement> r = new ArrayList<CoverageElement>(children.size() + 1);
        r.add(self);
        r.addAll(children);
        return r.toArray(new CoverageElement[r.size()]);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isForcedLeaf() {
        return forcedLeaf;
    }

    /** The parent element, or null for the root and for the elements right below it. */
    public CoverageElement getParent() {
        // Children of the root report no parent, so the root is hidden from callers.
        return parent != null && parent.parent != null ? parent : null;
    }

    /** The parent element, including the root; null only for the root. */
    public CoverageElement getRawParent() {
        return parent;
    }

    public CoverageStructure getStructure() {
        return structure;
    }

    /** The elements from the one below the root down to this one; empty for the root. */
    public CoverageElement[] getPath() {
        LinkedList<CoverageElement> path = new LinkedList<CoverageElement>();
        // Stops before the root, so the root is left out. Example: root, x, y gives x, y.
        for (CoverageElement e = this; e.parent != null; e = e.parent) {
            path.addFirst(e);
        }
        return path.toArray(new CoverageElement[path.size()]);
    }

    /** The names of {@link #getPath()}. */
    public String[] getNamePath() {
        CoverageElement[] path = getPath();
        String[] r = new String[path.length];
        for (int i = 0; i < path.length; i++) {
            r[i] = path[i].name;
        }
        return r;
    }
}
