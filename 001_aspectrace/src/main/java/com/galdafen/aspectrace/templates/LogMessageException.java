package com.galdafen.aspectrace.templates;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exception carrying a message to be printed to the log.
 * 
 */
public class LogMessageException extends Exception {
    /** Serial version identifier */
    private static final long serialVersionUID = 1291107347995755134L;
    
    /** Level of the logged message */
    private final Level level;

    /** Objects to print to the log */
    private final Object[] msgObjects;
    
    /**
     * Creates a message exception
     * @param level the level of the exception
     * @param message the message
     */
    public LogMessageException(Level level, String message) {
        // Without message objects or a cause, log writes only the message text.
        super(message);
        this.level = level;
        this.msgObjects = null;
    }
    
    /**
     * Creates a message exception
     * @param level the level of the exception
     * @param message the message
     * @param cause the real cause
     */
    public LogMessageException(Level level, String message, Throwable cause) {
        super(message, cause);
        this.level = level;
        this.msgObjects = null;
    }
    
    /**
     * Creates a message exception
     * @param level the level of the exception
     * @param message the message
     * @param msgObject the object to be logged
     */
    public LogMessageException(Level level, String message, Object msgObject) {
        // A single object is wrapped in a one-element array, so log passes it on as parameter {0}.
        super(message);
        this.level = level;
        this.msgObjects = new Object[] {msgObject};
    }

    /**
     * Creates a message exception
     * @param level the level of the exception
     * @param message the message
     * @param msgObjects the objects to be logged
     */    
    public LogMessageException(Level level, String message, Object[] msgObjects) {
        super(message);
        this.level = level;
        this.msgObjects = msgObjects;
    }

    /**
     * @return the level of the message
     */
    public Level getLevel() {
        return level;
    }
    
    

    /**
     * @return the msgObjects
     */
    public Object[] getMsgObjects() {
        return msgObjects;
    }

    /**
     * Logs the message
     * @param l the logger
     */
    public void log(Logger l) {
        // The cause is checked first, so any message objects are not logged when a cause is
        // present. The check against this also skips a cause that points back to this exception.
        if (getCause() != null && getCause() != this) {
            l.log(level, getMessage(), getCause());
            return;
        }
        if (msgObjects != null) {
            // The message is used as a parameterized pattern, so placeholders like {0} are filled
            // from msgObjects.
            l.log(level, getMessage(), msgObjects);
            return;
        }
        l.log(level, getMessage());
    }
}
