/*
 * Carries one decoded method start: its signature, the call id (-1 when none was traced) and the
 * parameters in node order.
 */
package com.galdafen.aspectrace.impl;

import com.galdafen.aspectrace.AspectMessage;
import com.galdafen.aspectrace.Parameter;

import java.util.ArrayList;
import java.util.List;

public class MethodStartMessage extends AspectMessage {
    String signature;

    List<Parameter> parameters = new ArrayList<>();

    int id = -1;

    MethodStartMessage(ImplAdapter adapter) {
        super(adapter);
    }

    public String getSignature() {
        return signature;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns a fresh array, so callers can change it without affecting the stored list.
     */
    public Parameter[] getParameters() {
        return parameters.toArray(new Parameter[parameters.size()]);
    }
}
