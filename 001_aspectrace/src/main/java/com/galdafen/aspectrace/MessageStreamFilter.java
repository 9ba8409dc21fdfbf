package com.galdafen.aspectrace;

/**
 * Simple constraint on passing the message through cascaded MessageStreams.
 * Filter can be "always-pass-null" etc.
 */
public interface MessageStreamFilter {
    /**
     * The result is what passes on to the next stream. It may be the same message, another one, or
     * null.
     */
    AbstractTraceMessage filter(AbstractTraceMessage msg);
}
