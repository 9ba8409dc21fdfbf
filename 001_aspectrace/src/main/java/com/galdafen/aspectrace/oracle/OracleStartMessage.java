/*
 * Carries one decoded oracle start: its signature, the call id (-1 when none was traced) and the
 * parameters in node order.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.AspectMessage;
import com.galdafen.aspectrace.Parameter;

import java.util.ArrayList;
import java.util.List;

public class OracleStartMessage extends AspectMessage {
    String signature;

    List<Parameter> parameters = new ArrayList<Parameter>();

    int id = -1;

    OracleStartMessage(OracleAdapter adapter) {
        super(adapter);
    }

    public String getSignature() {
        return signature;
    }

    public int getId() {
        return id;
    }

    /**
     * Each call returns a new array, so callers cannot change the stored list through it.
     */
    public Parameter[] getParameters() {
        return parameters.toArray(new Parameter[parameters.size()]);
    }
}
