package com.galdafen.aspectrace;

/**
 * Map/filter/reduce aggregator of trace info: when information in some
 * aspect/channel/context needs to be aggregated/pre-processed before custom
 * handling, listeners are used to provide this processing as
 * easily configurable commons.
 */
public interface AspectListener {
    /**
     * Adapter class calls this when listener attached to it
     * 
     * @param aspect
     * @param adapter
     * 
     * @throws ClassCastException
     *             if this listener is not of adapter's listener's type
     * @throws IllegalStateException
     *             if adapter doesn't accept handlers for further aspects
     * @throws NullPointerException
     *             if adapter or aspect are null
     */
    void attachedToAdapter(String aspect, AspectAdapter adapter);

    /** Process tag change */
    void processTagChange(TagMessage msg);
}
