package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectMessage;

/**
 * Message about the start of an FSM.
 * It is passed to the listeners of the adapter.
 */
public class FsmStartMessage extends AspectMessage {

    /**
     * The generated FSM id, such as dfsm.1; fullName is the name the caller gave.
     */
    String name;

    String fullName;

    // Public methods...
    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    FsmStartMessage(FsmAdapter adapter) {
        super(adapter);
    }

}
