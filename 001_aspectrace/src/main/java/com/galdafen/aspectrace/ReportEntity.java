package com.galdafen.aspectrace;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Parent of classes that represent information about some entity that's either
 * relevant during processing, e.g. activemessageset, or cached for further
 * reports, e.g. cov%s.
 */
public abstract class ReportEntity {
    /**
     * Map {aspect -> list of tags} tags defined at time when this entity data
     * was acquired.
     */
    private Map<String, Set<String>> tagMarks;

    /** Aspect of this entity; <code>null</code> by default */
    // TODO: can objects derived from ReportEntity be "deferred"?
    public String getAspect() {
        // Subclasses override this to name their aspect.
        return null;
    }

    public void setTagMarks(final Map<String, Set<String>> marks) {
        // Stores the given map itself, not a copy, so later changes by the caller show through.
        tagMarks = marks;
    }

    public Map<String, Set<String>> getTagMarks() {
        // Never returns null. Unset marks read as the shared immutable empty map.
        return tagMarks != null ? tagMarks : Collections.EMPTY_MAP;
    }

    /** Channel that this entity refers to. */
    private String associatedChannel;

    /** Set associated channel. */
    public void setAssociatedChannel(final String associatedChannel) {
        this.associatedChannel = associatedChannel;
    }

    /** Channel that this entity refers to */
    public String getAssociatedChannel() {
        return associatedChannel;
    }
}
