package com.galdafen.aspectrace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides message stream for aspect results.
 * No other abstractions for processing (filters, etc) are available for MessageStream,
 * but it can be cascaded.
 */
public abstract class MessageStream {
    /**
     * Listeners are notified in the order added. Duplicates are kept and notified once per entry.
     */
    protected List<MessageStreamListener> listeners = new ArrayList<MessageStreamListener>();

    /**
     * Protected, so streams are created only through subclasses.
     */
    protected MessageStream() {
        // disable constructor from outside package
    }

    public void addListener(final MessageStreamListener e) {
        if (e == null) {
            throw new NullPointerException();
        }
        listeners.add(e);
    }

    public void removeListener(final MessageStreamListener e) {
        listeners.remove(e);
    }

    /**
     * Processes the stream. Does nothing by default; subclasses override it.
     * @throws IOException if input cannot be read
     * @throws IllegalStateException if input is in wrong state
     * @throws IllegalArgumentException if input is invalid
     */
    public void process() throws IOException, IllegalStateException, IllegalArgumentException {
        // override
    }

    /**
     * Notifies all listeners about stream start; listener failures are ignored.
     */
    protected synchronized void fireStreamStart() {
        // Catching Throwable, errors included, means one failing listener never keeps the rest
        // from being notified. The fire methods are synchronized on the stream, so they do not
        // interleave.
        for (final MessageStreamListener msl : listeners) {
            try {
                msl.handleStreamStart();
            } catch (final Throwable e) {
                // TODO: log or drop
            }
        }
    }

    /**
     * Passes message to all listeners; listener failures are ignored.
     */
    protected synchronized void fireStreamMessage(final AbstractTraceMessage msg) {
        // The same message object goes to every listener, in list order.
        for (final MessageStreamListener msl : listeners) {
            try {
                msl.handleStreamMessage(msg);
            } catch (final Throwable e) {
                // TODO: log or drop
            }
        }
    }

    /**
     * Notifies all listeners about stream end; listener failures are ignored.
     */
    protected synchronized void fireStreamEnd(final boolean normal) {
        for (final MessageStreamListener msl : listeners) {
            try {
                msl.handleStreamEnd(normal);
            } catch (final Throwable e) {
                // TODO: log and drop
            }
        }
    }
}
