/*
 * Carries one decoded oracle end: its signature and the call id, or -1 when the end was traced
 * without one.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.AspectMessage;

public class OracleEndMessage extends AspectMessage {
    String signature;
    int id = -1;

    OracleEndMessage(OracleAdapter adapter) {
        super(adapter);
    }

    public String getSignature() {
        return signature;
    }

    public int getId() {
        return id;
    }
}
