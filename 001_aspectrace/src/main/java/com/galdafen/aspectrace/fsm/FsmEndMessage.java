/*
 * Holds the FSM id, such as dfsm.1, that FsmAdapter copies from an end node's name attribute.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectMessage;

public class FsmEndMessage extends AspectMessage {

    String name;

    FsmEndMessage(FsmAdapter adapter) {
        super(adapter);
    }

    public String getName() {
        return name;
    }

}
