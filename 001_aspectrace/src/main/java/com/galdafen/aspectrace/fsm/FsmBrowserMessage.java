/*
 * Carries a browser message's level, text and FSM id; FsmAdapter sets the fields directly, parsing
 * the level with MessageLevel.valueOf and taking the text from the node's first child.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;
import com.galdafen.aspectrace.MessageLevel;

public class FsmBrowserMessage extends AspectMessage {

    String fsm;

    MessageLevel level;

    String msg;

    // Public methods...
    public MessageLevel getLevel() {
        return level;
    }

    public String getMsg() {
        return msg;
    }

    public String getFsm() {
        return fsm;
    }

    FsmBrowserMessage(AspectAdapter adapter) {
        super(adapter);
    }
}
