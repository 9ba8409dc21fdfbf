package com.galdafen.coverage;

import java.util.Arrays;
import java.util.List;

/**
 * A named tree of coverage elements for a target aspect. Its leaves are the values to cover.
 */
public class CoverageStructure {
    private final String targetAspect;
    private final String name;
    private final CoverageElement root;

    public CoverageStructure(String targetAspect, String name, CoverageElement[] elements) {
        this(targetAspect, name, Arrays.asList(elements));
    }

    /** Puts the elements below a new nameless root and binds the whole tree to this structure. */
    public CoverageStructure(String targetAspect, String name, List<CoverageElement> elements) {
        this.targetAspect = targetAspect;
        this.name = name;
        // The root has no name, so paths begin at its children.
        root = new CoverageElement(null, false, elements);
        // Runs after the root exists, so the whole tree is bound at once.
        root.bind(this);
    }

    public String getTargetAspect() {
        return targetAspect;
    }

    public String getName() {
        return name;
    }

    /** The elements right below the root. */
    public CoverageElement[] getElements() {
        return root.getChildren();
    }

    public CoverageElement getRoot() {
        return root;
    }

    /**
     * The element reached from the root by one name per level, or null if there is none.
     * An empty chain gives the root.
     */
    public CoverageElement findElement(String... chain) {
        CoverageElement e = root;
        // The null check ends the walk at the first name without a child, so getChild is never
        // called on null.
        for (int i = 0; i < chain.length && e != null; i++) {
            e = e.getChild(chain[i]);
        }
        return e;
    }
}
