/*
 * Records the start and end of a test as "test"-aspect trace nodes and hands them to Tracer.
 * TestAdapter reads back the same node names and the name and verdict attributes.
 */
package com.galdafen.aspectrace.test;

import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.Tracer;

public class TestTracer
{
	public static final String	ASPECT			= "test";

	public static void traceTestStart(String name)
	{
		TraceNode n = new TraceNode("start", "name", name);
		traceNode(n);
	}

	public static void traceTestEnd(String name, boolean verdict)
	{
		TraceNode n = new TraceNode("end", "name", name, "verdict", Boolean.toString(verdict));
		traceNode(n);
	}

	private static void traceNode(TraceNode n)
	{
		TraceMessage msg = new TraceMessage(ASPECT, n);
		Tracer.traceMessage(msg);
	}
}
