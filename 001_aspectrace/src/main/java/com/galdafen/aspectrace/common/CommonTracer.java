/*
 * Emits, on the calling thread's tracer, a "channel" node under the empty aspect that carries the
 * id and description.
 */
package com.galdafen.aspectrace.common;

import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.Tracer;

public class CommonTracer {
	public static final String ASPECT = "";

	public static void traceChannelDesc(String channel, String desc) {
		Tracer.traceMessage(new TraceMessage(ASPECT, new TraceNode("channel", "id", channel, "desc", desc)));
	}

}
