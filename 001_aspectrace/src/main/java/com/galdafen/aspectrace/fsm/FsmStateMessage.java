/*
 * Holds the fsm, id and name attributes FsmAdapter copies from a state node; FsmTracer writes the
 * id as a decimal integer and fsm as dfsm.N.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectMessage;

public class FsmStateMessage extends AspectMessage {

    String fsm;

    String id;

    String name;

    // Public methods...
    public String getFsm() {
        return fsm;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    FsmStateMessage(FsmAdapter adapter) {
        super(adapter);
    }

}
