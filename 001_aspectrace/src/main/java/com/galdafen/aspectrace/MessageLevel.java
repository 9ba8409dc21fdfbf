package com.galdafen.aspectrace;

/**
 * Enum for possible trace message levels.
 */
public enum MessageLevel {
    /**
     * Declared from most to least severe, so ordinal order follows severity.
     */
    FATAL, ERROR, WARNING, INFO, DEBUG
}
