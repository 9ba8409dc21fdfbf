/*
 * Relays a MessageStream to the trace processors by registering as the stream's listener and
 * turning its start, message and end callbacks into trace start, message and trace end events
 * named by streamName. The manager gets addProvider at construction but attachToManager only when
 * the stream starts. The stream is set once, so a stream must exist before process() hands control
 * to it.
 */
package com.galdafen.aspectrace.provider;

import com.galdafen.aspectrace.AbstractTraceMessage;
import com.galdafen.aspectrace.MessageStream;
import com.galdafen.aspectrace.MessageStreamListener;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.TraceProvider;

import java.io.IOException;

/**
 * @internal This {@link com.galdafen.aspectrace.TraceProvider} implementation
 * reads a stream of trace messages through the {@linkplain MessageStream} interface
 * and passes {@linkplain TraceMessage} and {@linkplain TagMessage} instances to the trace processors.
 * Debug messages are skipped.
 */
public class StreamTraceProvider extends TraceProvider implements MessageStreamListener {
	protected String streamName;
	protected MessageStream stream;
	protected TraceProcessorManager tpm;

	public StreamTraceProvider(String streamName, TraceProcessorManager tpm) {
		this(null, streamName, tpm);
	}
	public StreamTraceProvider(MessageStream stream, String streamName, TraceProcessorManager tpm) {
		this.streamName = streamName;
		this.tpm = tpm;
		if(stream != null) {
			setStream(stream);
		}
		if(tpm != null) {
			tpm.addProvider(this);
		}
	}
	/**
	 * Only one stream is ever accepted: a second call throws, even with the same stream, while a
	 * null argument is ignored and leaves the slot open.
	 */
	public void setStream(MessageStream stream) throws IllegalStateException {
		if(this.stream != null) {
			throw new IllegalStateException("Stream already set");
		}
		if(stream != null) {
			this.stream = stream;
			stream.addListener(this);
		}
	}

	// Стример запущен - сообщаем, что трассировка началась
	public void handleStreamStart() {
		// Attachment happens before the start event is fired, using the manager given at
		// construction.
		attachToManager(tpm);
		fireTraceStart(streamName);
	}

	public void handleStreamMessage(AbstractTraceMessage msg) {
		// Debug messages are dropped silently; any other unknown kind throws out of this callback.
		switch(msg.getKind()) {
		case TRACE_MESSAGE:
			fireMessage((TraceMessage)msg); break;
		case TAG_MESSAGE:
			fireTagMessage((TagMessage)msg); break;
		case DEBUG_MESSAGE: 
			break;
		default:
			throw new IllegalArgumentException("Unsupported message class: " + msg.getClass());
		}
	}

	public void handleStreamEnd(boolean success) {
		// The same streamName as at start is used, so start and end events carry matching
		// descriptions.
		fireTraceEnd(streamName, success);
	}
	
	public void process() throws IOException, IllegalStateException, IllegalArgumentException {
		stream.process();
	}
}
