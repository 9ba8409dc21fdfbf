/*
 * Turns each fsm-aspect trace message into a typed message object and hands it to every registered
 * FsmListener. processMessage first lets the superclass handle the message. It then dispatches on
 * the node name, copies attributes into the new message's package-private fields and calls the
 * matching listener method. A node it cannot parse or does not recognise raises
 * IllegalArgumentException, so a listener never sees a half-built message.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.MessageLevel;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that converts trace messages of the fsm aspect into
 * FSM messages and passes them to the registered {@link FsmListener}s.
 */
public class FsmAdapter extends AspectAdapter {

    @Override
    public String getAspect() {
        return FsmTracer.ASPECT;
    }

    @Override
    public Class<FsmListener> getListenerClass() {
        return FsmListener.class;
    }

    @Override
    protected void processMessage(TraceMessage msg) throws IllegalArgumentException {
        // The superclass handling runs before the fsm-specific dispatch, so it has already
        // happened even when this method later throws.
        super.processMessage(msg);

        String msgName = msg.getName();
        if (msgName.equals("start")) {
            FsmStartMessage fMsg = new FsmStartMessage(this);
            // For nodes written by FsmTracer.traceFsmStart the name is the generated id, such as
            // dfsm.1, and full-name is the caller's FSM name.
            fMsg.name = msg.getAttr("name");
            fMsg.fullName = msg.getAttr("full-name");
            for (FsmListener lst : getListeners()) {
                lst.processFsmStart(fMsg);
            }
        } else if (msgName.equals("end")) {
            FsmEndMessage fMsg = new FsmEndMessage(this);
            fMsg.name = msg.getAttr("name");
            for (FsmListener lst : getListeners()) {
                lst.processFsmEnd(fMsg);
            }
        } else if (msgName.equals("state")) {
            FsmStateMessage sMsg = new FsmStateMessage(this);
            sMsg.fsm = msg.getAttr("fsm");
            sMsg.id = msg.getAttr("id");
            sMsg.name = msg.getAttr("name");
            for (FsmListener lst : getListeners()) {
                lst.processStateMessage(sMsg);
            }
        } else if (msgName.equals("start-transition")) {
            TransitionMessage tMsg = new TransitionMessage(this);
            tMsg.isStart = true;
            tMsg.name = msg.getAttr("name");
            tMsg.fsm = msg.getAttr("fsm");
            // FsmTracer writes an id attribute only from its Ex variants, where it is the
            // transition counter value.
            tMsg.id = msg.getAttr("id");
            for (FsmListener lst : getListeners()) {
                lst.processTransitionMessage(tMsg);
            }
        } else if (msgName.equals("end-transition")) {
            TransitionMessage tMsg = new TransitionMessage(this);
            tMsg.isStart = false;
            tMsg.name = msg.getAttr("name");
            tMsg.fsm = msg.getAttr("fsm");
            tMsg.id = msg.getAttr("id");
            for (FsmListener lst : getListeners()) {
                lst.processTransitionMessage(tMsg);
            }
        } else if (msgName.equals("iteration-variable")) {
            IterVarMessage vMsg = new IterVarMessage(this);
            vMsg.type = msg.getAttr("type");
            vMsg.name = msg.getAttr("name");
            vMsg.value = msg.getAttr("value");
            vMsg.fsm = msg.getAttr("fsm");
            for (FsmListener lst : getListeners()) {
                lst.processIterationVariable(vMsg);
            }
        } else if (msgName.equals("summary")) {
            FsmSummaryMessage sMsg = new FsmSummaryMessage(this);
            Map<String, String> data = new LinkedHashMap<String, String>();
            // Every child must be a property node with both a name and a value, and names must be
            // unique. data.put returns the earlier value for a repeated name, so a second property
            // x makes the whole summary invalid. Listeners are called only after every child
            // passes.
            for (TraceNode tr : msg.getChildren()) {
                Map<String, String> attrs = tr.getAttrs();
                String name = attrs.get("name");
                String value = attrs.get("value");
                if (!"property".equals(tr.getName()) || name == null || value == null || data.put(name, value) != null) {
                    throw new IllegalArgumentException("Invalid summary message");
                }
            }
            // The LinkedHashMap keeps the properties in trace order, and the wrapper stops
            // listeners from changing the map they all share.
            sMsg.data = Collections.unmodifiableMap(data);

            for (FsmListener lst : getListeners()) {
                lst.processSummaryMessage(sMsg);
            }
        } else if (msgName.equals("browser-message")) {
            FsmBrowserMessage bMsg = new FsmBrowserMessage(this);
            bMsg.fsm = msg.getAttr("fsm");
            try {
                // valueOf needs the level text to match a MessageLevel constant name exactly. A
                // missing level, an unknown name or a missing text child throws, and each case is
                // rewrapped as IllegalArgumentException.
                bMsg.level = MessageLevel.valueOf(msg.getAttr("level"));
                bMsg.msg = msg.getChildren().get(0).getText();
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid browser message", e);
            }

            for (FsmListener lst : getListeners()) {
                lst.processBrowserMessage(bMsg);
            }
        } else {
            throw new IllegalArgumentException("Unsupported fsm node: " + msgName);
        }

    }

    @Override
    protected List<FsmListener> getListeners() {
        return (List<FsmListener>) super.getListeners();
    }

}
