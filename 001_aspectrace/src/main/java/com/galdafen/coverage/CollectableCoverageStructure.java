package com.galdafen.coverage;

/**
 * A coverage structure that is not known in advance and grows with the element chains seen.
 */
public class CollectableCoverageStructure extends CoverageStructure {

    public CollectableCoverageStructure(String targetAspect, String name) {
        super(targetAspect, name, new CoverageElement[0]);
    }

    /**
     * Finds or appends each element of the chain and returns the last one, the same element for a
     * repeated chain.
     * @param forceLeaf marks the returned element as a forced leaf, so it stays coverable by
     *    itself when later chains add children below it.
     */
    public CoverageElement addElement(boolean forceLeaf, String... chain) {
        CoverageElement e = getRoot();
        for (String name : chain) {
            // Children are matched by name, so a repeated chain returns the existing element and
            // adds nothing.
            CoverageElement child = e.getChild(name);
            if (child == null) {
                child = new CoverageElement(name);
                e.addChild(child);
            }
            e = child;
        }
        if (forceLeaf) {
            // The forced-leaf mark is only ever set here, never cleared by a later chain.
            e.setForcedLeaf();
        }
        return e;
    }
}
