/*
 * Supplies empty bodies for the listener callbacks except processSummaryMessage and
 * processBrowserMessage, which concrete subclasses must still implement, so a subclass overrides
 * only what it needs.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;

public abstract class AbstractFsmListener implements FsmListener {

    public void attachedToAdapter(String aspect, AspectAdapter adapter) throws IllegalStateException {
    }

    public void processTagChange(TagMessage msg) {
    }

    public void processFsmStart(FsmStartMessage msg) {
    }

    public void processFsmEnd(FsmEndMessage msg) {
    }

    public void processStateMessage(FsmStateMessage msg) {
    }

    public void processTransitionMessage(TransitionMessage msg) {
    }

    public void processIterationVariable(IterVarMessage msg) {
    }

}
