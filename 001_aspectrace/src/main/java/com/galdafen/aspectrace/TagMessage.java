package com.galdafen.aspectrace;

/** Message generated when tag set changes. */
public final class TagMessage extends AbstractTraceMessage {
    private final String tag;
    private final String parent;
    private final boolean isStart;
    /**
     * When isSync is true, TraceProvider ignores isStart and leaves the active tag sets unchanged.
     */
    private final boolean isSync;
    /**
     * Processor tags pass true. Provider tags and sync messages pass false.
     */
    private final boolean isUser;

    /** Default constructor. */
    public TagMessage(final String aspect, final String channel, final String tag, final String parent,
            final boolean isStart, final boolean isSync, final boolean isUser) {
        super(aspect, channel);
        this.tag = tag;
        this.parent = parent;
        this.isStart = isStart;
        this.isSync = isSync;
        this.isUser = isUser;
    }

    @Override
    public Kind getKind() {
        return Kind.TAG_MESSAGE;
    }

    /** The tag itself. */
    public String getTag() {
        return tag;
    }

    /** Parent of tag. */
    public String getParent() {
        return parent;
    }

    /** @return true if tag is started at that point, false - if ended. */
    public boolean isStart() {
        return isStart;
    }

    /**
     * @return true if this is a sync message rather than a tag start or end.
     */
    public boolean isSync() {
        return isSync;
    }

    /**
     * @return true if tag is defined by aspect processor, false - if it's
     *         defined by trace provider
     */
    public boolean isUser() {
        return isUser;
    }

    @Override
    public String toString() {
        // Sync takes precedence: a sync message prints "sync" whatever isStart holds.
        return "TagMessage " + getAspect() + ':' + tag + (isSync ? " sync" : isStart ? " start" : " end")
                + ", channel=" + getChannel();
    }
}
