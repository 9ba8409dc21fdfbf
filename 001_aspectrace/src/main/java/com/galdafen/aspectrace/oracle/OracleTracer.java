/*
 * Emits oracle-aspect trace records that OracleAdapter decodes: oracle start and end wrapped in
 * tags, pre- and postcondition verdicts, formula values and texts, marks, branches, and failures
 * routed to ErrorTracer. The Ex variants take a call id from a shared counter and open a nested
 * tag "signature:id". Each traceOracleStartEx must therefore be closed by traceOracleEndEx with
 * the same signature and the returned id.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.Parameter;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.Tracer;
import com.galdafen.aspectrace.error.ErrorTracer;

public class OracleTracer {
    public static final String ASPECT = "oracle";

    private static void traceNode(TraceNode n) {
        TraceMessage msg = new TraceMessage(ASPECT, n);
        Tracer.traceMessage(msg);
    }

    /**
     * Shared across threads and changed only inside the synchronized increment below, so
     * concurrent starts get distinct ids beginning at 1.
     */
    private static int callCounter = 0;

    private static String idToTag(String signature, int callId) {
        return signature + ':' + callId;
    }

    public static void traceOracleStart(String signature, Parameter... params) {
        Tracer.traceTagStart(ASPECT, signature, null);
        TraceNode n = new TraceNode("start", "name", signature);
        for (Parameter p: params) {
            n.addChild(p.toNode());
        }
        traceNode(n);
    }

    public static int traceOracleStartEx(String signature, Parameter... params) {
        int res;
        synchronized (OracleTracer.class) {
            res = ++callCounter;
        }
        String tag = idToTag(signature, res);
        // The plain signature tag opens first and the "signature:id" tag opens inside it;
        // traceOracleEndEx closes them in reverse order. For "check()" and id 5 the tag is
        // "check():5".
        Tracer.traceTagStart(ASPECT, signature, null);
        Tracer.traceTagStart(ASPECT, tag, signature);
        TraceNode n = new TraceNode("start", "name", signature, "id", Integer.toString(res));
        for (Parameter p: params) {
            n.addChild(p.toNode());
        }
        traceNode(n);
        return res;
    }

    public static void traceOracleEnd(String signature) {
        TraceNode n = new TraceNode("end", "name", signature);
        traceNode(n);
        Tracer.traceTagEnd(ASPECT, signature, null);
    }

    public static void traceOracleEndEx(String signature, int callId) {
        TraceNode n = new TraceNode("end", "name", signature, "id", Integer.toString(callId));
        traceNode(n);
        Tracer.traceTagEnd(ASPECT, idToTag(signature, callId), signature);
        Tracer.traceTagEnd(ASPECT, signature, null);
    }

    public static void tracePreVerdict(boolean verdict) {
        TraceNode n = new TraceNode("pre", "verdict", Boolean.toString(verdict));
        traceNode(n);
    }

    public static void tracePostVerdict(boolean verdict) {
        TraceNode n = new TraceNode("post", "verdict", Boolean.toString(verdict));
        traceNode(n);
    }

    /**
     * A formula text and its value are linked only by id, so tracePrimeFormula must use the same
     * id as the matching traceFormulaMeaning.
     */
    public static void traceFormulaMeaning(int id, String formula) {
        TraceNode n = new TraceNode("formula-meaning", "id", Integer.toString(id), "formula", formula);
        traceNode(n);
    }

    public static void tracePrimeFormula(int id, boolean value) {
        TraceNode n = new TraceNode("formula", "id", Integer.toString(id), "value", Boolean.toString(value));
        traceNode(n);
    }

    public static void traceMark(String mark) {
        TraceNode n = new TraceNode(MarkMessage.MARK, "name", mark);
        traceNode(n);
    }

    public static void traceBranch(String branch) {
        TraceNode n = new TraceNode(MarkMessage.BRANCH, "name", branch);
        traceNode(n);
    }

    public static final int FAILURE_PRE_VIOLATION = 0;
    public static final int FAILURE_POST_VIOLATION = 1;

    /**
     * Indexed by kind, so its order must match the FAILURE_ constants; any other kind throws
     * ArrayIndexOutOfBoundsException in traceFailure.
     */
    private static final String[] shortDescs = {
            "Precondition violation",   // 0 FAILURE_PRE_VIOLATION
            "Postcondition violation"   // 1 FAILURE_POST_VIOLATION
    };

    public static void traceFailure(int kind, String desc) {
        ErrorTracer.traceFailure(ASPECT, shortDescs[kind], desc, null, 2);
    }
}
