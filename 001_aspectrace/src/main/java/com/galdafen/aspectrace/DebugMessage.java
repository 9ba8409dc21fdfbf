package com.galdafen.aspectrace;

/**
 * Message that is generated during trace processing and is not
 * intended to be forwarded to trace file, so it exists only during runtime
 */
public final class DebugMessage extends AbstractTraceMessage {
    String text;

    public DebugMessage(final String text) {
        // There is no aspect, and the null channel makes the base class take Tracer.getChannel().
        super(null, null);
        this.text = text;
    }

    @Override
    public Kind getKind() {
        return Kind.DEBUG_MESSAGE;
    }

    public String getText() {
        return text;
    }
}
