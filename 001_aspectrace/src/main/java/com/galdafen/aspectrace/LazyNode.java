package com.galdafen.aspectrace;

/**
 * Interface for lazy evaluation of TraceNode. It avoids spending time and memory on traces that are
 * never read.
 */
public interface LazyNode {
    /** Transforms this object into standard TraceNode */
    TraceNode toNode() throws UnsupportedOperationException;
}
