/*
 * Keeps one Tracer per thread and sends trace messages from that thread out through its channels.
 * getInstance looks up the calling thread's tracer in a map with weak thread keys, creating it on
 * first use. When a thread is collected, its ThreadRef lands in the reference queue, and the next
 * getInstance call ends that tracer's channels. Messages pass through the tracer's filters and
 * then to each channel. A tracer with no channels hands its messages to the master tracer instead.
 * A shutdown hook ends every tracer still in the map when the JVM exits.
 */
package com.galdafen.aspectrace;

import com.galdafen.aspectrace.tracer.TraceFileWriter;
import com.galdafen.aspectrace.tracer.TraceToProcessor;
import com.galdafen.aspectrace.tracer.XmlFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public final class Tracer implements Cloneable {
	public static final String PROP_DEF_CHANNEL = "default.channel";
	public static final String PROP_FILE_ENCODING = "file.encoding";
	public static final String DEFAULT_CHANNEL = "0";
	public static final String DEFAULT_ENCODING = "windows-1251";
	/**
	 * Used as the fallback for new Properties(defProps), so added channels see the default channel
	 * and encoding unless a caller sets them.
	 */
	private static final Properties defProps = new Properties();
	/**
	 * Set from allocateChannelId when the tracer is built; setChannel replaces it for the calling
	 * thread's tracer.
	 */
	private String channelId;
	/**
	 * Receives the messages of any tracer that has no channels of its own.
	 */
	private static Tracer masterTracer;
	/**
	 * Every read and write of this map is synchronized on the map itself.
	 */
	private static WeakHashMap<Thread, ThreadRef> tracers = new WeakHashMap<Thread, ThreadRef>();
	private static ReferenceQueue<Thread> queue = new ReferenceQueue<Thread>();

	static {
		defProps.put(PROP_DEF_CHANNEL, DEFAULT_CHANNEL);
		defProps.put(PROP_FILE_ENCODING, DEFAULT_ENCODING);
		// Ends every live tracer at JVM exit so each channel gets its end-of-trace call.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (tracers) {
					for (ThreadRef tref : tracers.values())
						tref.tr.endTrace();
				}
			}

		}));
	}

	/**
	 * Holds the thread weakly but the tracer strongly, so the tracer can still be ended after its
	 * thread is collected and the reference is taken from the queue.
	 */
	static class ThreadRef extends WeakReference<Thread> {
		Tracer tr;

		ThreadRef(Thread thr, Tracer tr) {
			super(thr, queue);
			this.tr = tr;
		}
	}

	private Tracer() {
		channelId = allocateChannelId();
	}

	public static Tracer getInstance() {
		{
			Reference<? extends Thread> ref;

			// finish tracers whose threads have been collected
			while ((ref = queue.poll()) != null) {
				synchronized (tracers) {
					tracers.size();
				}
				Tracer tr = ((ThreadRef) ref).tr;

				// The master tracer is skipped so its channels stay open for the tracers that
				// forward to it.
				if (tr != masterTracer)
					tr.endTrace();
			}
		}
		Thread currentThread = Thread.currentThread();
		// Lookup and creation happen under one lock, so a thread cannot end up with two tracers.
		synchronized (tracers) {
			ThreadRef tref = tracers.get(currentThread);

			if (tref == null) {
				tref = new ThreadRef(currentThread, new Tracer());
				tracers.put(currentThread, tref);
			}
			return tref.tr;
		}
	}

	public static void setMasterTracer() {
		masterTracer = getInstance();
	}

	@Override
	protected void finalize() {
		endTrace();
	}

	/**
	 * The static channel accessors act on the calling thread's tracer.
	 */
	public static String getChannel() {
		return getInstance().get_channel();
	}

	public String get_channel() {
		return channelId;
	}

	public static void setChannel(String c) {
		getInstance().channelId = c;
	}

	static int channelIdCounter = 0;

	/**
	 * Synchronized on the class, so concurrent tracers get distinct ids "0", "1", "2" and so on,
	 * in creation order.
	 */
	public synchronized static String allocateChannelId() {
		return String.valueOf(channelIdCounter++);
	}

	/**
	 * Turns the trace start properties, each message kind and the trace end into text.
	 */
	public static interface Formatter {

		public String formatTraceStart(Properties props);

		public String formatMessage(TraceMessage msg);

		public String formatTagMessage(TagMessage msg);

		public String formatDebugMessage(DebugMessage msg);

		public String formatTraceEnd();
	}

	/**
	 * A channel is started once, then gets each message, then is ended.
	 */
	public static interface Channel {

		void startTrace(Properties props) throws IOException, IllegalStateException, IllegalArgumentException;

		void dispatch(AbstractTraceMessage msg) throws IOException, IllegalStateException, IllegalArgumentException;

		void endTrace() throws IOException, IllegalStateException, IllegalArgumentException;

	}

	public static interface Writer {

		public void startTrace(String header, Properties props) throws IOException, IllegalStateException,
				IllegalArgumentException;

		public void writeMessage(String message) throws IOException, IllegalStateException, IllegalArgumentException;

		public void endTrace(String footer) throws IOException, IllegalStateException, IllegalArgumentException;
	}

	/**
	 * Formats with its formatter and passes the text to its writer. trace_message reads these two
	 * fields directly so it can reuse cached text.
	 */
	public static final class FormattedChannel implements Channel {
		Formatter formatter;
		Writer writer;

		public FormattedChannel(Formatter formatter, Writer writer) {
			this.formatter = formatter;
			this.writer = writer;
		}

		@Override
		public void startTrace(Properties props) throws IOException, IllegalStateException, IllegalArgumentException {
			writer.startTrace(formatter.formatTraceStart(props), props);
		}

		@Override
		public void dispatch(AbstractTraceMessage msg) throws IOException, IllegalStateException,
				IllegalArgumentException {
			writer.writeMessage(format(formatter, msg));
		}

		@Override
		public void endTrace() throws IOException, IllegalStateException, IllegalArgumentException {
			writer.endTrace(formatter.formatTraceEnd());
		}

	}

	/**
	 * Picks the formatter method from the message kind and casts to match. Any other kind throws
	 * ClassCastException.
	 */
	static String format(Formatter f, AbstractTraceMessage msg) {
		switch (msg.getKind()) {
			case TRACE_MESSAGE:
				return f.formatMessage((TraceMessage) msg);
			case TAG_MESSAGE:
				return f.formatTagMessage((TagMessage) msg);
			case DEBUG_MESSAGE:
				return f.formatDebugMessage((DebugMessage) msg);
			default:
				throw new ClassCastException();
		}
	}

	private List<Channel> channels = new ArrayList<Channel>();
	private List<MessageStreamFilter> filters = new ArrayList<MessageStreamFilter>();

	public void addTracing(Formatter f, Writer w, Properties props) throws IllegalStateException,
			IllegalArgumentException, IOException {

		addTracing(new FormattedChannel(f, w), props);
	}

	public void addTracing(Formatter f, Writer w) throws IllegalStateException, IllegalArgumentException, IOException {
		addTracing(new FormattedChannel(f, w), new Properties(defProps));
	}

	public void addTracing(Channel chn) throws IllegalStateException, IllegalArgumentException, IOException {
		addTracing(chn, new Properties(defProps));
	}

	/**
	 * startTrace runs before the add, so a channel whose start throws is never added.
	 */
	public synchronized void addTracing(Channel chn, Properties props) throws IllegalStateException,
			IllegalArgumentException, IOException {

		chn.startTrace(props);
		channels.add(chn);
	}

	public void addXmlTrace(File f) throws IOException, IllegalStateException, IllegalArgumentException {

		addTracing(new XmlFormatter(), new TraceFileWriter(f), defProps);
	}

	public void addXmlTrace(File f, String encoding) throws IOException, IllegalStateException,
			IllegalArgumentException {

		// Only the encoding is overridden; the other keys still fall back to the defaults.
		Properties p = new Properties(defProps);
		p.setProperty(PROP_FILE_ENCODING, encoding);
		addTracing(new XmlFormatter(), new TraceFileWriter(f), p);
	}

	public void addXmlTrace(String pattern) throws IOException, IllegalStateException, IllegalArgumentException {
		// The pattern is resolved once, when the trace is added.
		addXmlTrace(TraceUtils.resolveFilePattern(pattern));
	}

	public void addXmlTrace(String pattern, String encoding) throws IOException, IllegalStateException,
			IllegalArgumentException {
		addXmlTrace(TraceUtils.resolveFilePattern(pattern), encoding);
	}

	public void addProcessor(TraceProcessorManager manager) throws IllegalArgumentException, IllegalStateException,
			IOException {
		addTracing(new TraceToProcessor(manager));
	}

	public synchronized void addMessageStreamFilter(MessageStreamFilter messageStreamFilter) {
		filters.add(messageStreamFilter);
	}

	public synchronized void removeMessageStreamFilter(MessageStreamFilter messageStreamFilter) {
		filters.remove(messageStreamFilter);
	}

	/**
	 * Holds the formatted text of the current message for each formatter instance, so channels
	 * that share a formatter format it only once.
	 */
	private Map<Formatter, String> formatCache = new HashMap<Formatter, String>();

	public synchronized void trace_message(AbstractTraceMessage msg) {

		// With no channels the message goes to the master tracer, unless this tracer is the
		// master, which would loop back to itself.
		if (channels.size() == 0) {
			if (masterTracer != null && masterTracer != this)
				masterTracer.trace_message(msg);
			return;
		}
		msg = TraceUtils.applyFilters(filters, msg);
		// A filter dropped the message, so no channel sees it.
		if (msg == null)
			return;
		for (Channel chn : channels) {
			try {
				if (chn instanceof FormattedChannel) {
					FormattedChannel fc = (FormattedChannel) chn;
					String s = formatCache.get(fc.formatter);

					if (s == null) {
						s = format(fc.formatter, msg);
						formatCache.put(fc.formatter, s);
					}
					fc.writer.writeMessage(s);
				} else
					chn.dispatch(msg);
			} catch (Throwable e) {
				tracingError(e);
			}
		}
		// Cleared after each message so the next message is never written with stale text.
		formatCache.clear();
	}

	/**
	 * Prints the stack trace to standard error.
	 */
	public static void tracingError(Throwable e) {
		e.printStackTrace();
	}

	public void trace_tag_start(String aspect, String tag, String parent) {
		// The channel comes from the static getChannel, that is, from the calling thread's tracer,
		// which need not be this instance.
		trace_message(new TagMessage(aspect, getChannel(), tag, parent, true, false, false));
	}

	public void trace_tag_end(String aspect, String tag, String parent) {
		trace_message(new TagMessage(aspect, getChannel(), tag, parent, false, false, false));
	}

	public void trace_sync_tag(String aspect, String name) {
		// A sync tag has no parent, and its second flag is set instead of the first.
		trace_message(new TagMessage(aspect, getChannel(), name, null, false, true, false));
	}

	public void trace_debug(String text) {
		trace_message(new DebugMessage(text));
	}

	public synchronized void endTrace() {

		// Ends each channel in turn; one failing does not stop the rest.
		for (Channel chn : channels) {
			try {
				chn.endTrace();
			} catch (Throwable e) {
				tracingError(e);
			}
		}
		// Cleared, so a second call does nothing and new channels can be added afterwards.
		channels.clear();
	}

	/**
	 * The static helpers send to the calling thread's tracer.
	 */
	public static void traceMessage(AbstractTraceMessage msg) {
		getInstance().trace_message(msg);
	}

	public static void traceDebug(String text) {
		getInstance().trace_debug(text);
	}

	public static void traceTagStart(String aspect, String tag, String parent) {
		getInstance().trace_tag_start(aspect, tag, parent);
	}

	public static void traceTagEnd(String aspect, String tag, String parent) {
		getInstance().trace_tag_end(aspect, tag, parent);
	}

	public static void traceSyncTag(String aspect, String name) {
		getInstance().trace_sync_tag(aspect, name);
	}

}
