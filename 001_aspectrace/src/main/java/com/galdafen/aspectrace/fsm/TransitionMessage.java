package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectMessage;

/**
 * Message about the start or the end of an FSM transition.
 */
public class TransitionMessage extends AspectMessage {

    /**
     * Used for both the start and the end of a transition; isStart picks the side. id is set only
     * by the Ex tracer calls.
     */
    String name;

    String fsm;

    String id;

    boolean isStart;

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

    public boolean isStart() {
        return isStart;
    }

    TransitionMessage(FsmAdapter fsmAdapter) {
        super(fsmAdapter);
    }

}
