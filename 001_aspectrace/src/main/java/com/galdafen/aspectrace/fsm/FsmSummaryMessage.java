/*
 * Holds the summary properties FsmAdapter collected in trace order, as an unmodifiable map that
 * the adapter assigns directly through package access before notifying listeners.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

import java.util.Map;

public class FsmSummaryMessage extends AspectMessage {

    String fsm;

    Map<String, String> data;

    public Map<String, String> getData() {
        return data;
    }

    public String getFsm() {
        return fsm;
    }

    FsmSummaryMessage(AspectAdapter adapter) {
        super(adapter);
    }
}
