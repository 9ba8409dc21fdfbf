package com.galdafen.aspectrace;

/**
 * Methods may throw anything. MessageStream catches and discards every Throwable they throw.
 */
public interface MessageStreamListener {
    // TODO: specify type of generated exception
    void handleStreamStart() throws Throwable;

    void handleStreamMessage(AbstractTraceMessage msg) throws Throwable;

    void handleStreamEnd(boolean normal) throws Throwable;
}
