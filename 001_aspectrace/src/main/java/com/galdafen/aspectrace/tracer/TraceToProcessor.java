/*
 * Feeds traced messages straight into a TraceProcessorManager as a provider whose source is named
 * "<on-the-fly>". The constructor registers it with the manager, startTrace attaches and announces
 * the trace, dispatch forwards trace and tag messages while started, and endTrace announces a
 * normal end. All three methods are synchronized, so calls from several threads reach the manager
 * one at a time.
 */
package com.galdafen.aspectrace.tracer;

import com.galdafen.aspectrace.AbstractTraceMessage;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.TraceProvider;
import com.galdafen.aspectrace.Tracer;

import java.util.Properties;

/**
 * Tracer.Channel implementation that can be attached to the trace processor manager
 *
 */
public class TraceToProcessor
	extends TraceProvider
	implements Tracer.Channel
{
	public static final String	SOURCE_DESC	= "<on-the-fly>";

	private TraceProcessorManager tpm;
	private boolean			started	= false;

	public TraceToProcessor(TraceProcessorManager tpm)
	{
		this.tpm = tpm;
		tpm.addProvider(this);
	}

	@Override
	synchronized public void startTrace(Properties props)
	{
		// Repeated starts are ignored, so the trace start is announced only once.
		if (started)
			return;

		attachToManager(tpm);

		fireTraceStart(SOURCE_DESC);
		started = true;
	}

	@Override
	synchronized public void dispatch(AbstractTraceMessage msg)
		throws IllegalStateException, IllegalArgumentException
	{
		if (!started)
			throw new IllegalStateException("Tracing has finished or not started yet");

		switch (msg.getKind()) {
		case TRACE_MESSAGE:
			fireMessage((TraceMessage) msg);
			break;
		case TAG_MESSAGE:
			fireTagMessage((TagMessage) msg);
			break;
		case DEBUG_MESSAGE:
			// Debug messages are not passed to the processor
			break;
		default:
			throw new IllegalArgumentException("Unsupported message class: " + msg.getClass());
		}
	}

	@Override
	synchronized public void endTrace()
	{
		// Without a prior start no end is announced; afterwards started is false, so a later
		// startTrace runs again.
		if (started)
			fireTraceEnd(SOURCE_DESC, true);
		started = false;
	}
}
