package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectMessage;

/**
 * Value of an FSM iteration variable. The fields are set only by FsmAdapter in this package.
 */
public class IterVarMessage extends AspectMessage {

    /**
     * The fsm field has no getter here; it is read only from within this package.
     */
    String fsm;

    String type;

    String name;

    String value;

    // Public methods...
    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Package-private, so only classes in this package, such as FsmAdapter, create and fill these
     * messages.
     */
    IterVarMessage(FsmAdapter adapter) {
        super(adapter);
    }
}
