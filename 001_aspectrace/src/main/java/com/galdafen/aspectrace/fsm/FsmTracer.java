/*
 * Writes the fsm-aspect trace nodes that FsmAdapter turns back into listener messages; each method
 * builds a TraceNode and sends it through Tracer. traceFsmStart returns the integer id that the
 * other calls take. FSMs and transitions are framed by tags opened on start and closed on end, so
 * start and end calls must be paired with the same arguments.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.MessageLevel;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.Tracer;
import com.galdafen.aspectrace.error.ErrorTracer;

import java.util.Map;

/**
 * Class for message tracing the FSM model during its work
 * Messaging is done by tracing the trace nodes of the fsm aspect.
 */
public class FsmTracer {

    // different types of failures...
    public static final int FAILURE_INDETERM = 0;

    public static final String ASPECT = "fsm";

    /**
     * Indexed by the kind passed to traceFailure, so kind must be a valid index, here only
     * FAILURE_INDETERM (0); any other value throws ArrayIndexOutOfBoundsException.
     */
    private static final String shortDescs[] = {
        "Indeterministic behavior"
    };

    // Counters used to generate ids
    private static int fsmCounter = 0;

    /**
     * Numbers transitions across all FSMs, not per FSM; like fsmCounter it starts at zero and is
     * incremented only under the FsmTracer.class lock.
     */
    private static int transCounter = 0;

    private static void traceNode(TraceNode n) {
        TraceMessage msg = new TraceMessage(ASPECT, n);
        Tracer.traceMessage(msg);
    }

    /**
     * Must produce the same text as the id built in traceFsmStart, or later nodes and tags would
     * name an FSM whose tag was never opened.
     */
    private static String createFsmId(int id) {
        return "dfsm." + id;
    }

    /**
     * 
     * @param fullName full name of the traced FSM
     * @return an id of traced FSM. It can be used in later commands
     */
    public static int traceFsmStart(String fullName) {
        int res;
        synchronized (FsmTracer.class) {
            res = ++fsmCounter;
        }

        String id = "dfsm." + res;

        Tracer.traceTagStart(ASPECT, id, null);
        TraceNode n = new TraceNode("start", "name", id, "full-name", fullName);
        traceNode(n);
        return res;
    }

    public static void traceFsmEnd(int fsmId) {
        String fid = createFsmId(fsmId);
        TraceNode n = new TraceNode("end", "name", fid);
        traceNode(n);
        Tracer.traceTagEnd(ASPECT, fid, null);
    }

    public static void traceState(int fsmId, int stateId, String stateName) {
        TraceNode n = new TraceNode("state", "id", Integer.toString(stateId), "name", stateName, "fsm",
                createFsmId(fsmId));
        traceNode(n);
    }

    public static void traceTransitionStart(int fsmId, String transName) {
        String fid = createFsmId(fsmId);
        Tracer.traceTagStart(ASPECT, transName, fid);
        TraceNode n = new TraceNode("start-transition", "name", transName, "fsm", fid);
        traceNode(n);
    }
    
    public static int traceTransitionStartEx(int fsmId, String transName) {
        int res;
        synchronized (FsmTracer.class) {
            res = ++transCounter;
        }

        String tid = transName + ":" + res;
        String fid = createFsmId(fsmId);
        // Opens two nested tags, the transition name under the FSM and then a per-call tag under
        // it. With fsmId 3, name go and counter 7, these are go under dfsm.3 and go:7 under go,
        // and 7 is returned for traceTransitionEndEx.
        Tracer.traceTagStart(ASPECT, transName, fid);
        Tracer.traceTagStart(ASPECT, tid, transName);
        TraceNode n = new TraceNode("start-transition", "name", transName, "fsm", fid, "id", Integer.toString(res));
        traceNode(n);
        return res;
    }

    public static void traceTransitionEnd(int fsmId, String transName) {
        String fid = createFsmId(fsmId);
        TraceNode n = new TraceNode("end-transition", "name", transName, "fsm", fid);
        traceNode(n);
        Tracer.traceTagEnd(ASPECT, transName, fid);
    }
    
    public static void traceTransitionEndEx(int fsmId, String transName, int transId) {
        String tid = transName + ":" + transId;
        String fid = createFsmId(fsmId);
        TraceNode n = new TraceNode("end-transition", "name", transName, "fsm", fid, "id", Integer.toString(transId));
        traceNode(n);
        // Closes the tags in the reverse order of traceTransitionStartEx; transId must be the
        // value that call returned, or the tag closed is not the one opened.
        Tracer.traceTagEnd(ASPECT, tid, transName);
        Tracer.traceTagEnd(ASPECT, transName, fid);
    }

    public static void traceIterationVariable(int fsmId, String type, String name, Object value) {
        TraceNode n = new TraceNode("iteration-variable", "type", type, "name", name, "value", String.valueOf(value),
                "fsm", createFsmId(fsmId));
        traceNode(n);
    }

    public static void traceSummary(int fsmId, Map<String, String> properties) {
        TraceNode n = new TraceNode("summary", "fsm", createFsmId(fsmId));
        for (Map.Entry<String, String> me : properties.entrySet()) {
            // Properties are emitted in the map's iteration order; FsmAdapter rejects the whole
            // summary if any property lacks a name or a value.
            n.addChild(new TraceNode("property", "name", me.getKey(), "value", me.getValue()));
        }
        traceNode(n);

    }

    public static void traceBrowserMessage(int fsmId, MessageLevel level, String msg) {
        // The level is written as text that FsmAdapter parses back with MessageLevel.valueOf, and
        // it reads the message from the first child.
        TraceNode n = new TraceNode("browser-message", "fsm", createFsmId(fsmId), "level", level.toString());
        n.addTextChild(msg);
        traceNode(n);
    }

    public static void traceFailure(int kind, final String desc) {
        ErrorTracer.traceFailure(FsmTracer.ASPECT, shortDescs[kind], desc, null, 2);
    }
}
