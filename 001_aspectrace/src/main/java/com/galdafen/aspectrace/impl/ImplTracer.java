/*
 * Emits impl-aspect trace records around a traced method: a tag named by the signature is opened,
 * a "start" node carries the parameters, and an "end" node carries the return value or exception
 * before the tag is closed. The Ex variants add a per-call id from a shared counter and a nested
 * tag "signature:id", so overlapping calls of one method stay apart. Each start must be paired
 * with the end of the same variant, signature and id.
 */
package com.galdafen.aspectrace.impl;

import com.galdafen.aspectrace.Parameter;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.Tracer;

public class ImplTracer {
    public static final String ASPECT = "impl";

    private static void traceNode(TraceNode n) {
        TraceMessage msg = new TraceMessage(ASPECT, n);
        Tracer.traceMessage(msg);
    }

    /**
     * Shared by all threads and changed only inside the synchronized increment below, so
     * concurrent calls get distinct ids starting at 1.
     */
    private static int callCounter = 0;

    private static String idToTag(String signature, int callId) {
        return signature + ':' + callId;
    }

    public static void traceMethodStart(String signature, Parameter... params) {
        Tracer.traceTagStart(ASPECT, signature, null);
        TraceNode n = new TraceNode("start", "name", signature);
        for (Parameter p: params) {
            n.addChild(p.toNode());
        }
        traceNode(n);
    }

    public static int traceMethodStartEx(String signature, Parameter... params) {
        int res;
        synchronized (ImplTracer.class) {
            res = ++callCounter;
        }
        // For signature "run()" and counter value 3 the tag is "run():3"; it opens inside the
        // plain signature tag, and traceMethodEndEx closes it first.
        String tag = idToTag(signature, res);
        Tracer.traceTagStart(ASPECT, signature, null);
        Tracer.traceTagStart(ASPECT, tag, signature);
        TraceNode n = new TraceNode("start", "name", signature, "id", Integer.toString(res));
        for (Parameter p: params) {
            n.addChild(p.toNode());
        }
        traceNode(n);
        return res;
    }

    public static void traceMethodEnd(String signature, Object retVal, Object exception) {
        TraceNode n = new TraceNode("end", "name", signature);
        // The exception child is added before the return child, and either may be missing;
        // ImplAdapter accepts them in any order.
        if (exception != null) {
            TraceNode n2 = new TraceNode("exception", "type", exception.getClass().getName());
            n2.addTextChild(exception.toString());
            n.addChild(n2);
        }
        if (retVal != null)
            n.addChild(TraceNode.createNodeWithText("return", retVal.toString()));
        traceNode(n);
        Tracer.traceTagEnd(ASPECT, signature, null);
    }

    public static void traceMethodEndEx(String signature, int callId, Object retVal, Object exception) {
        TraceNode n = new TraceNode("end", "name", signature, "id", Integer.toString(callId));
        if (exception != null) {
            TraceNode n2 = new TraceNode("exception", "type", exception.getClass().getName());
            n2.addTextChild(exception.toString());
            n.addChild(n2);
        }
        if (retVal != null)
            n.addChild(TraceNode.createNodeWithText("return", retVal.toString()));
        traceNode(n);
        Tracer.traceTagEnd(ASPECT, idToTag(signature, callId), signature);
        Tracer.traceTagEnd(ASPECT, signature, null);
    }
}
