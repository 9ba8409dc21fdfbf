/*
 * Decodes trace messages of the impl aspect into typed method start and end messages and passes
 * each one to every registered ImplListener. Start parameters come from the node's children, and
 * the end's return value and exception come from its "return" and "exception" children. Unknown
 * node names, non-numeric ids and malformed end nodes throw IllegalArgumentException before any
 * listener runs.
 */
package com.galdafen.aspectrace.impl;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.Parameter;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;

import java.util.List;

public class ImplAdapter extends AspectAdapter {
    @Override
    public String getAspect() {
        return ImplTracer.ASPECT;
    }

    @Override
    public Class<ImplListener> getListenerClass() {
        return ImplListener.class;
    }

    @Override
    protected void processMessage(TraceMessage msg) throws IllegalArgumentException {
        super.processMessage(msg);
        String msgName = msg.getName();
        if (msgName.equals("start")) {
            MethodStartMessage msm = new MethodStartMessage(this);
            msm.signature = msg.getAttr("name");
            // Only calls traced with the Ex variants carry an id; otherwise the message keeps its
            // default of -1.
            String id = msg.getAttr("id");
            if (id != null)
                try {
                    msm.id = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid start id:" + id, e);
                }
            for (TraceNode n : msg.getNode().getChildren()) {
                msm.parameters.add(Parameter.fromNode(n));
            }
            for (ImplListener lst: getListeners()) {
                lst.processMethodStart(msm);
            }
        } else if (msgName.equals("end")) {
            MethodEndMessage mem = new MethodEndMessage(this);
            mem.signature = msg.getAttr("name");
            String id = msg.getAttr("id");
            if (id != null)
                try {
                    mem.id = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid end id:" + id, e);
                }
            // Each child must be a "return" or "exception" node whose first child gives the text,
            // and the exception's type attribute is not read; any other child aborts the whole
            // message.
            for (TraceNode ch: msg.getChildren()) {
                if (ch.isNode() && ch.getName().equals("return")) {
                    mem.retVal = ch.getChild(0).getText();
                } else if (ch.isNode() && ch.getName().equals("exception")) {
                    mem.exception = ch.getChild(0).getText();
                } else
                    throw new IllegalArgumentException("Invalid structure of method end message");
            }
            for (ImplListener lst: getListeners()) {
                lst.processMethodEnd(mem);
            }
        } else
            throw new IllegalArgumentException("Unsupported impl node: " + msgName);
    }

    /**
     * The cast is unchecked, so a registered listener of another type fails only when the loops
     * above call it.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<ImplListener> getListeners() {
        return (List<ImplListener>)super.getListeners();
    }
}
