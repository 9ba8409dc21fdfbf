/*
 * Passes every traced message, debug ones included, through MessageStream's fire methods between
 * one stream start and one stream end. The start is announced once however often startTrace is
 * called, and dispatch outside that span throws IllegalStateException.
 */
package com.galdafen.aspectrace.tracer;

import com.galdafen.aspectrace.AbstractTraceMessage;
import com.galdafen.aspectrace.MessageStream;
import com.galdafen.aspectrace.Tracer;

import java.util.Properties;

/**
 * Tracer.Channel implementation that can provide trace messages to the MessageStream
 *
 */
public class TraceToStream
	extends MessageStream
	implements Tracer.Channel
{
	private boolean	started	= false;

	@Override
	synchronized public void startTrace(Properties props)
	{
		if (started)
			return;

		fireStreamStart();
		started = true;
	}

	@Override
	synchronized public void dispatch(AbstractTraceMessage msg)
		throws IllegalStateException, IllegalArgumentException
	{
		if (!started)
			throw new IllegalStateException("Tracing has finished or not started yet");

		fireStreamMessage(msg);
	}

	@Override
	synchronized public void endTrace()
	{
		// Ends the stream as normal only if it was started.
		if (started)
			fireStreamEnd(true);
		started = false;
	}
}
