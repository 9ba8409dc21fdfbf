package com.galdafen.aspectrace;

import java.io.Serializable;

/**
 * Abstract parent for all trace messages passing through 
 * MessageStreams.
 */
public abstract class AbstractTraceMessage implements Serializable {
    public enum Kind {
        TRACE_MESSAGE, TAG_MESSAGE, DEBUG_MESSAGE
    }

    public abstract Kind getKind();

    private final String aspect;
    private final String channel;

    /**
     * Default constructor.
     * 
     * @param aspect
     * @param channel
     *            channel of the message; if <code>null</code>, the one from {@link Tracer} is used
     */
    protected AbstractTraceMessage(final String aspect, final String channel) {
        this.aspect = aspect;
        // A null channel is resolved from Tracer once, here at construction, so later channel
        // changes in Tracer do not affect this message.
        this.channel = channel == null ? Tracer.getChannel() : channel;
    }

    public final String getAspect() {
        return aspect;
    }

    public final String getChannel() {
        return channel;
    }
}
