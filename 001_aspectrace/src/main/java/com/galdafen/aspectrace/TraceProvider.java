package com.galdafen.aspectrace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provider for traces in different aspects. Within trace provider, aspects can
 * interact through common tag namespace.
 */
public abstract class TraceProvider {
    /**
     * Active tags per aspect, in start order. Starting a tag that is already active does not
     * duplicate it.
     */
    private Map<String, LinkedHashSet<String>> activeTags = new HashMap<String, LinkedHashSet<String>>();

    /** Adapter instances used for each aspect */
    private Map<String, AspectAdapter> adapters = new HashMap<String, AspectAdapter>();

    /**
     * True while fireMessage runs. Tag messages fired meanwhile are queued in pendingTags and
     * delivered after the adapter returns.
     */
    private boolean isInProcessing = false;
    private List<TagMessage> pendingTags = new ArrayList<TagMessage>();

    protected TraceProvider() {
        // disable default ctor
    }

    /**
     * Start reading trace contents, notify registered handlers and
     * attached adapters.
     */
    public void process() throws IOException, IllegalStateException, IllegalArgumentException {
        // override, calling super.process()
    }

    /**
     * Attach to TPManager. Initializes adapter list from manager.
     */
    protected void attachToManager(final TraceProcessorManager tpm) {
        tpm.attachAdapters(this);
    }

    /**
     * Adds adapter. Calls <code>adapter.setTraceProvider(this)</code>.
     * 
     * @param aspect
     * @param adapter
     * @throws IllegalArgumentException
     *             if adapter aspect and parameter do not match, or another
     *             adapter already set for aspect
     * @throws NullPointerException
     *             if adapter is null
     */
    protected final void setAdapter(final String aspect, final AspectAdapter adapter)
            throws IllegalArgumentException, IllegalStateException, NullPointerException {
        // A null aspect or a null adapter throws NullPointerException here.
        if (!aspect.equals(adapter.getAspect())) {
            throw new IllegalArgumentException("Attempt to set adapter for wrong aspect");
        }

        final AspectAdapter oldAdapter = adapters.get(aspect);
        // Setting the same adapter again does nothing, so a manager can attach its adapters before
        // every run.
        if (oldAdapter == adapter) {
            return;
        }
        if (oldAdapter != null) {
            throw new IllegalArgumentException("Another adapter for aspect " + aspect + " already set");
        }

        adapters.put(aspect, adapter);
        // The provider is set only after the checks pass, so a rejected adapter keeps its previous
        // provider.
        adapter.setTraceProvider(this);
    }

    /** @return Adapter for <code>aspect</code> */
    public final AspectAdapter getAdapter(final String aspect) {
        return adapters.get(aspect);
    }

    /** Remove adapter for <code>aspect</code> */
    public final void removeAdapter(final String aspect) {
        // TODO: check somehow if trace is being processed, throw exception if
        // so
        adapters.remove(aspect);
    }

    /** Fire event for processor start. */
    protected synchronized void fireTraceStart(final String traceDesc) {
        // call on aspect ''
        final AspectAdapter defAd = getAdapter("");
        // Only the "" adapter hears of trace start and end. Aspect adapters are not told.
        if (defAd != null) {
            defAd.processingStarted(traceDesc);
        }
    }

    /** Fire event for processor termination. */
    protected synchronized void fireTraceEnd(final String traceDesc, final boolean verdict) {
        final AspectAdapter defAd = getAdapter("");
        if (defAd != null) {
            defAd.processingFinished(traceDesc, verdict);
        }
    }

    /**
     * Convenience method for constructing TraceMessage around TraceNode.
     * 
     * @see #fireMessage(TraceMessage)
     */
    protected final void fireMessage(final String aspect, final String channel, final TraceNode n)
            throws IllegalArgumentException {
        fireMessage(new TraceMessage(aspect, channel, n));
    }

    /**
     * Fires message in named aspect. Channel is optional; if not specified,
     * default is used.
     */
    protected synchronized void fireMessage(final TraceMessage msg) throws IllegalArgumentException {
        isInProcessing = true;
        try {

            // pass to adapter assigned to aspect
            // if adapter null, return
            final AspectAdapter adapter = adapters.get(msg.getAspect());
            // Messages for an aspect with no adapter are dropped without error.
            if (adapter == null) {
                return;
            }
            adapter.processMessage(msg);

            // if there were tag updates during processing of message -
            // process 'em
            while (!pendingTags.isEmpty()) {
                // Snapshot, then clear. Tags fired while these are delivered, with isInProcessing
                // still true, form a new batch, and the loop runs until none is left.
                final TagMessage[] msgs = pendingTags.toArray(new TagMessage[pendingTags.size()]);
                pendingTags.clear();
                for (int i = 0; i < msgs.length; i++) {
                    doFireTag(msgs[i]);
                }
            }
        } finally {
            // Reset even when an adapter throws. Tags still queued then stay in pendingTags until
            // a later fireMessage drains them.
            isInProcessing = false;
        }
    }

    /** Handle tag message. Passes to adapters in aspect and in "". */
    protected synchronized void fireTagMessage(final TagMessage msg) throws IllegalArgumentException {
        // handle only when message is not being processed,
        // save the message and postpone handling otherwise
        if (isInProcessing) {
            // Deferring keeps tag changes from reaching adapters in the middle of a trace message.
            // They are delivered later in arrival order.
            pendingTags.add(msg);
            return;
        }
        doFireTag(msg);
    }

    /**
     * Fires sync message. When aspect doesn't support
     * merging the durative messages at some place - "sync" nodes must be added
     * to prevent incorrect results in that place.
     */
    protected final void fireSyncMessage(final String aspect, final String channel, final String name)
            throws IllegalArgumentException {
        // start=false and sync=true: the active tag sets stay untouched, and only adapters are
        // notified.
        fireTagMessage(new TagMessage(aspect, channel, name, null, false, true, false));
    }

    private void doFireTag(final TagMessage msg) throws IllegalArgumentException {
        final String aspect = msg.getAspect();
        final String tag = msg.getTag();

        // maintain "active in aspect" set
        if (!msg.isSync()) {
            // The active set changes before adapters see the message, so getMyTags and getAllTags
            // already reflect it. Removing an inactive tag does nothing.
            if (msg.isStart()) {
                getTags(aspect).add(tag);
            } else {
                getTags(aspect).remove(tag);
            }
        }

        // pass to application-scope adapter
        doFireTag0("", msg);

        // pass to aspect-scope adapter, if aspect name is not ""
        if (aspect != null && aspect.length() != 0) {
            // Runs after the "" adapter has seen the message. The check keeps a message of aspect
            // "" from reaching that adapter twice.
            doFireTag0(aspect, msg);
        }
    }

    private void doFireTag0(final String aspect, final TagMessage msg) {
        final AspectAdapter adapter = adapters.get(aspect);
        if (adapter != null) {
            adapter.processTagMessage(msg);
        }
    }

    protected final void addProviderTag(final String aspect, final String channel, final String tag,
            final String parent) {
        // Provider tags carry isUser=false. The processor variants below differ only by passing
        // true.
        final TagMessage msg = new TagMessage(aspect, channel, tag, parent, true, false, false);
        fireTagMessage(msg);
    }

    protected final void removeProviderTag(final String aspect, final String channel, final String tag,
            final String parent) {
        final TagMessage msg = new TagMessage(aspect, channel, tag, parent, false, false, false);
        fireTagMessage(msg);
    }

    protected final void addProcessorTag(final String aspect, final String channel, final String tag,
            final String parent) {
        final TagMessage msg = new TagMessage(aspect, channel, tag, parent, true, false, true);
        fireTagMessage(msg);
    }

    protected final void removeProcessorTag(final String aspect, final String channel, final String tag,
            final String parent) {
        final TagMessage msg = new TagMessage(aspect, channel, tag, parent, false, false, true);
        fireTagMessage(msg);
    }

    /** Returns currently active tags in aspect */
    protected Set<String> getTags(final String aspect) {
        // Stores an empty set on first request, even for unknown aspects. getAllTags skips such
        // empty entries.
        LinkedHashSet<String> tags = activeTags.get(aspect);
        if (tags == null) {
            tags = new LinkedHashSet<String>();
            activeTags.put(aspect, tags);
        }
        return tags;
    }

    /** Returns copies of non-empty active tag sets for all aspects. */
    protected Map<String, Set<String>> getAllTags() {
        // Capacity equals the number of aspects with load factor 1, so even a full copy never
        // resizes.
        final Map<String, Set<String>> r = new HashMap<String, Set<String>>(activeTags.size(), 1.0f);
        for (final Map.Entry<String, LinkedHashSet<String>> me : activeTags.entrySet()) {
            final LinkedHashSet<String> val = me.getValue();
            if (val.isEmpty()) {
                continue;
            }
            // Each set is cloned, so callers cannot change active tags through the result.
            r.put(me.getKey(), (Set<String>) val.clone());
        }
        return r;
    }
}
