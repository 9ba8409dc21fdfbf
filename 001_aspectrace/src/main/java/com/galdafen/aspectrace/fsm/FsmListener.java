/*
 * Declares one callback per kind of fsm trace message; FsmAdapter builds the matching message
 * object from each incoming node and calls the same method on every registered listener.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectListener;

/**
 * Interface of listeners of the FSM messages
 */
public interface FsmListener extends AspectListener {
    void processFsmStart(FsmStartMessage msg);

    void processFsmEnd(FsmEndMessage msg);

    void processStateMessage(FsmStateMessage msg);

    void processTransitionMessage(TransitionMessage msg);

    void processIterationVariable(IterVarMessage msg);

    void processSummaryMessage(FsmSummaryMessage msg);

    void processBrowserMessage(FsmBrowserMessage msg);
}
