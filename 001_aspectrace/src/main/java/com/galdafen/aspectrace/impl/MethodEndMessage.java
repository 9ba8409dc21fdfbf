/*
 * Carries one decoded method end: its signature, the call id or -1 when none was traced, and the
 * text of the return value or exception, either of which stays null when absent.
 */
package com.galdafen.aspectrace.impl;

import com.galdafen.aspectrace.AspectMessage;

public class MethodEndMessage extends AspectMessage {
    String signature;
    int id = -1;
    String exception;
    String retVal;

    MethodEndMessage(ImplAdapter adapter) {
        super(adapter);
    }

    public String getSignature() {
        return signature;
    }

    public int getId() {
        return id;
    }

    public String getException() {
        return exception;
    }

    public String getRetVal() {
        return retVal;
    }
}
