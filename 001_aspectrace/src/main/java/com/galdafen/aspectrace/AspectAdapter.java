package com.galdafen.aspectrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract parent for classes that extract/aggregate/etc information from
 * particular aspect's messages.
 */
public abstract class AspectAdapter {
    /**
     * Listeners are kept in attach order, and processTagMessage notifies them in that order. The
     * same listener added twice is stored twice.
     */
    private List<AspectListener> listeners = new ArrayList<AspectListener>();

    private TraceProvider traceProvider;

    /** Name of current channel. Updated from each processed trace message. */
    private String currentChannel;

    /**
     * Called by Tracer to attach listener to adapter
     * 
     * @param listener
     * @throws ClassCastException
     *             if listener is not subinterface of
     *             {@link #getListenerClass()}
     * @throws IllegalStateException
     *             if adapter stopped accepting new listeners
     * @throws NullPointerException
     *             if listener is null
     */
    public void addListener(final AspectListener listener) throws ClassCastException, IllegalStateException,
            NullPointerException {
        if (listener == null) {
            throw new NullPointerException();
        }
        // The type is checked before attachedToAdapter is called, so a listener of the wrong
        // interface is never told it was attached.
        if (!getListenerClass().isInstance(listener)) {
            throw new ClassCastException("Invalid listener class: " + listener.getClass() + " does not implement "
                    + getListenerClass());
        }
        // TODO: add lock checking
        listener.attachedToAdapter(getAspect(), this);
        listeners.add(listener);
    }

    /**
     * Detach listener from adapter
     * 
     * @throws IllegalStateException
     *             if adapter not accepting listeners
     */
    public void removeListener(final AspectListener listener) throws IllegalStateException {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
        // TODO: check if adapter has any listeners left, run stop hooks if
        // it's not
    }

    /**
     * Process trace message.
     * 
     * @param msg
     */
    protected void processMessage(final TraceMessage msg) throws IllegalArgumentException {
        // The channel is recorded first, so AspectMessages built from this adapter while the
        // message is handled take it as their channel.
        setCurrentChannel(msg.getChannel());
        // TODO: pass msg to all listeners that match their
        // map/filter/reduce/tag
    }

    /**
     * @return interface that should be implemented by listeners attaching to
     *         this adapter
     */
    public abstract Class<? extends AspectListener> getListenerClass();

    /**
     * @return aspect that is handled by this adapter
     */
    public abstract String getAspect();

    /**
     * Called by Tracer to process tag message
     */
    protected void processTagMessage(final TagMessage msg) {
        // pass to all listeners
        for (final AspectListener lst : getListeners()) {
            // A listener that throws stops delivery to the listeners after it, and the exception
            // reaches the caller.
            lst.processTagChange(msg);
        }
        // TODO: move TagMessage to commons, separate by marks,
        // schedule handleActiveTags or handleTagLifetime after
        // adapter.processMessages in this case.
    }

    /** @return adapter's listeners */
    protected List<? extends AspectListener> getListeners() {
        // Returns the live list, not a copy.
        return listeners;
    }

    /**
     * Called by TraceProvider.setAdapter. Until then getTraceProvider returns null, and the tag
     * methods below throw NullPointerException.
     */
    final void setTraceProvider(final TraceProvider traceProvider) {
        this.traceProvider = traceProvider;
    }

    /** Gets trace provider this adapter requests messages/tags from */
    protected final TraceProvider getTraceProvider() {
        return traceProvider;
    }

    /** @return Current channel */
    public String getCurrentChannel() {
        return currentChannel;
    }

    /** Set current channel */
    protected void setCurrentChannel(final String currentChannel) {
        this.currentChannel = currentChannel;
    }

    /**
     * Adds processor tag. If parent is <code>null</code>, tag is defined for
     * channel; otherwise, for all children of parent node. For example, one can
     * create interface between Scenario Control and Scenario Func Cov aspects:
     * set "op a1" tag in Scenario Control and "a1 goo" tag in Scenario Func Cov
     * aspect, then in Scenario Func Cov tag must be defined that matches button
     * clicks that open pages under the "page group" corresponding to a1.
     * 
     * TODO: maybe, we need to special-case setting of channel and/or parent to
     * "current"... What values or partial absence of values must mean that the
     * tag value is/must be changed on "current" context?
     * 
     * @param tag
     * @param parent
     */
    public void addProcessorTag(final String tag, final String parent) {
        // TODO determine correct channel automatically
        final String channel = null;
        // The channel is always null here, so TagMessage falls back to Tracer.getChannel().
        traceProvider.addProcessorTag(getAspect(), channel, tag, parent);
    }

    /** Removes tag registered with {@link #addProcessorTag(String, String)} */
    public void removeProcessorTag(final String tag, final String parent) {
        // TODO determine correct channel automatically
        final String channel = null;
        traceProvider.removeProcessorTag(getAspect(), channel, tag, parent);
    }

    /**
     * @return Set of currently active tags defined in adapters that this one
     *         reads messages from.
     */
    public final Map<String, Set<String>> getAllTags() {
        // The provider returns copies, so changing the result leaves provider state alone.
        return traceProvider.getAllTags();
    }

    /** Returns set of currently active tags defined in this adapter */
    protected final Set<String> getMyTags() {
        // Returns the provider's live set for this aspect, created empty on first request.
        return traceProvider.getTags(getAspect());
    }

    /**
     * Called before starting processing trace
     * 
     * @param providerDesc
     *            description of the processed trace
     */
    public void processingStarted(final String providerDesc) {
        // override
    }

    /**
     * Called after processing trace
     * 
     * @param providerDesc
     *            description of the processed trace
     * @param normally
     *            whether processing finished normally
     */
    public void processingFinished(final String providerDesc, final boolean normally) {
        // override
    }
}
