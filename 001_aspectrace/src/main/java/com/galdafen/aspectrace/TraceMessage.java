package com.galdafen.aspectrace;

import java.util.List;
import java.util.Map;

/**
 * Trace message standing for a single trace event: tool call, function call,
 * etc.
 * TraceMessage can provide TraceNode directly, or a LazyNode.  
 */
public final class TraceMessage extends AbstractTraceMessage {
    /**
     * The constructors set exactly one of node and lazyNode. getNode fills node from lazyNode on
     * first use.
     */
    private TraceNode node;
    private LazyNode lazyNode;

    /**
     * Constructor for message with channel assigned, with standard XML node attached.
     * @throws NullPointerException if node is <code>null</code>.
     */
    public TraceMessage(final String aspect, final String channel, final TraceNode node) {
        super(aspect, channel);
        this.node = node;
        lazyNode = null;
        // setReady swaps empty attrs and child lists for immutable empty ones and recurses into
        // children. A null node throws NullPointerException here.
        node.setReady();
    }

    /**
     * Constructor for message with standard XML node attached, channel determined by {@link Tracer}.
     * @throws NullPointerException if node is <code>null</code>.
     */
    public TraceMessage(final String aspect, final TraceNode node) {
        this(aspect, null, node);
    }

    /**
     * Constructor for message with channel assigned, with LazyNode attached.
     */
    public TraceMessage(final String aspect, final String channel, final LazyNode node) {
        super(aspect, channel);
        // The node is not built here. Building waits until getNode is first called.
        lazyNode = node;
        this.node = null;
    }

    /**
     * Constructor for message with LazyNode attached, channel determined by {@link Tracer}.
     */
    public TraceMessage(final String aspect, final LazyNode node) {
        this(aspect, null, node);
    }

    @Override
    public Kind getKind() {
        return Kind.TRACE_MESSAGE;
    }

    /** @return Related XML node, created from LazyNode if necessary */
    public TraceNode getNode() {
        if (node == null) {
            // Built once and cached. lazyNode is kept, so getLazyNode still returns it afterwards.
            node = getLazyNode().toNode();
        }
        return node;
    }

    /**
     * @return LazyNode attached to this message, or <code>null</code> if
     *         message contains normal XML Node
     */
    public LazyNode getLazyNode() {
        return lazyNode;
    }

    /** Shortcut method to access internal XML node */
    public String getName() {
        return getNode().getName();
    }

    /** Shortcut method to access internal XML node */
    public Map<String, String> getAttrs() {
        return getNode().getAttrs();
    }

    /** Shortcut method to access internal XML node */
    public String getAttr(final String attrName) {
        return getNode().getAttr(attrName);
    }

    /** Shortcut method to access internal XML node */
    public void removeAttr(final String attrName) {
        // Changes the cached node in place, and every later getter sees the change.
        getNode().removeAttr(attrName);
    }

    /** Shortcut method to access internal XML node */
    public List<TraceNode> getChildren() {
        return getNode().getChildren();
    }

    @Override
    public String toString() {
        // Calls getNode through getName and getAttrs, so printing forces a lazy node to be built.
        return "TraceMessage " + getAspect() + ':' + getName() + " channel=" + getChannel() + " attrs="
                + getAttrs();
    }
}
