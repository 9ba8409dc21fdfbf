package com.galdafen.aspectrace.provider;

import com.galdafen.aspectrace.AbstractTraceMessage;
import com.galdafen.aspectrace.DebugMessage;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceProvider;
import com.galdafen.aspectrace.Tracer;
import com.galdafen.aspectrace.tracer.XmlFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * @internal This provider binds a socket and goes to listen on it. Every incoming connection
 * is treated as a trace and parsed in its own thread.
 * <p>
 * For more information about trace parsing, see {@link XmlStreamParser}
 * <p> 
 * <b>Note:</b> supports only traces in well-formed XML
 * <p>
 * Each connection has its own channel list. These channels are renamed to prefix:id,
 * the prefix being allocated per connection, while passing to trace processors.
 * <p>
 *  <b>WARNING!</b> Messages in each trace are passed to all trace
 *  processors in the stream order, but messages from different traces
 *  may be interleaved.
 */
public class XmlSocketServer extends TraceProvider {
	protected ServerSocket serverSock;
	protected int port;
	protected volatile boolean shutdownFlag = false;
	protected boolean autoTerminate;
	protected PrintWriter messageLog;
	protected XmlFormatter logFormatter;
	
	public XmlSocketServer(int port, boolean autoTerminate) throws IOException
	{
		super();
		this.port = port;
		serverSock = new ServerSocket(port);
		// A 1 ms timeout makes accept in process return almost at once, so the same loop can also
		// drain queued messages. The resulting SocketTimeoutException is expected.
		serverSock.setSoTimeout(1);
		setAutoTerminate(autoTerminate);
	}
	
	public void setAutoTerminate(boolean autoTerminate) {
		this.autoTerminate = autoTerminate;
	}
	
	public boolean getAutoTerminate() {
		return autoTerminate;
	}
	
	/**
	 * Every message taken from the queue is written to this stream as XML. The writer is closed by
	 * closeSocket.
	 */
	public void setDebugLog(OutputStream logStream) {
		messageLog = new PrintWriter(logStream);
		logFormatter = new XmlFormatter();
	}

	/**
	 * Handler threads remove themselves when done, so access goes through this map's monitor.
	 */
	protected final Map<Thread,ConnectionHandler> threads = new HashMap<Thread,ConnectionHandler>();

	
	/**
	 * Handler threads add to this queue and only the thread running process takes from it, so
	 * processors are called from that one thread.
	 */
	private Queue<AbstractTraceMessage> messages = new LinkedList<AbstractTraceMessage>();
	
	protected AbstractTraceMessage pollMessage() {
		synchronized(messages) {
			return messages.poll();
		}
	}
	protected void enqueueMessage(AbstractTraceMessage msg) {
		synchronized(messages) {
			messages.offer(msg);
		}
	}
	/**
	 * True when no handler is left and nothing is queued. Handlers queue their messages before
	 * they leave the map, so an empty map seen under both locks means the queue is final.
	 */
	protected boolean isDrained() {
		synchronized(threads) {
			synchronized(messages) {
				return threads.isEmpty() && messages.isEmpty();
			}
		}
	}
	
	/**
	 * Reports one trace for the whole port and returns only after mayTerminate was called and
	 * every handler thread has finished. Afterwards the socket is closed, so a second call throws
	 * IllegalStateException.
	 */
	public void process() throws IOException, IllegalStateException, IllegalArgumentException {
		if(serverSock == null) {
			throw new IllegalStateException("Socket already closed");
		}
		
		boolean verdict = false;
		
		String traceDesc = "tcp:" + port;
		fireTraceStart(traceDesc);

		try {
			do {
				if(serverSock != null) {
					try {
						// Если есть новый сокет, запускаем для него обработчик
						Socket sock = serverSock.accept();
	
						// The handler is put in the map before its thread starts. Otherwise the
						// loop could see an empty map and stop while this connection is still
						// being parsed.
						ConnectionHandler ch = new ConnectionHandler(sock);
						Thread t = new Thread(ch);
						synchronized(threads) {
							threads.put(t,ch);
						}
						System.err.println("XmlSocketServer: new connection accepted on port " + port);
						t.start();
					} catch(SocketTimeoutException e) {
						// ok
					}
				}
	
					// Передаём процессорам сообщения, накопленные обработчиками соединений.
					// Цикл продолжается, пока не разрешено завершение или пока
					// остаются работающие обработчики.
					AbstractTraceMessage msg;
					while ((msg = pollMessage()) != null) {	
						if (messageLog != null) {
							String s = null;
							switch (msg.getKind()) {
							case TRACE_MESSAGE:
								s = logFormatter.formatMessage((TraceMessage) msg);
								break;
							case TAG_MESSAGE:
								s = logFormatter.formatTagMessage((TagMessage) msg);
								break;
							case DEBUG_MESSAGE:
								s = logFormatter.formatDebugMessage((DebugMessage) msg);
								break;
							}
							if (s != null) {
								messageLog.print(s);
							}
						}
						// Debug messages are only logged and never passed to processors.
						switch (msg.getKind()) {
						case TRACE_MESSAGE:
							fireMessage((TraceMessage) msg);
							break;
						case TAG_MESSAGE:
							fireTagMessage((TagMessage) msg);
							break;
						}
					}
			} while (!shutdownFlag || !isDrained());
		} catch(Throwable e) {
			// ensure serverSock is closed correctly
			fireTraceEnd(traceDesc, verdict);
			// On failure the trace is ended with verdict false, the socket is closed, and the
			// error is rethrown.
			closeSocket();
			throw e;
		}
		
		verdict = true;
		fireTraceEnd(traceDesc, verdict);
		closeSocket();

	}
	
	/**
	 * Also sets the shutdown flag, so process can end once the handlers finish.
	 */
	public synchronized void closeSocket() {
		mayTerminate();

		if(serverSock == null) {
			return;
		}
		
		try {
			serverSock.close();
		} catch (IOException e) {
		}
		serverSock = null;

		if (messageLog != null) {
			messageLog.close();
			messageLog = null;
		}
	}
	
	/**
	 * Only requests shutdown. process keeps running until all handler threads have finished.
	 */
	public void mayTerminate() {
		shutdownFlag = true;
	}
	
	protected void finalize() throws Throwable {
		try {
			closeSocket();
		} finally {
			super.finalize();
		}
	}

	
	/**
	 * Parses one connection on its own thread. Its channels are renamed prefix:id, with the prefix
	 * taken from Tracer.allocateChannelId.
	 */
	protected class ConnectionHandler extends XmlSocketParser implements Runnable {

		protected ConnectionHandler(Socket sock) {
			super(sock);
			setChannelPrefix(Tracer.allocateChannelId());
			setTraceDesc("tcp:" + XmlSocketServer.this.port + ':' + getChannelPrefix());
		}

		/**
		 * Runs on the handler thread, so messages are queued and fired later by process.
		 */
		@Override
		protected void fireMessage(TraceMessage msg) {
			// override means that messages must be queued
			enqueueMessage(msg);
		}
		
		@Override
		protected void fireTagMessage(TagMessage msg) {
			// override means that messages must be queued
			enqueueMessage(msg);
		}
		
		/**
		 * Per-connection trace start and end are not reported, because process reports one trace
		 * for the server.
		 */
		@Override
		protected void fireTraceStart(String traceDesc) {
			// suppress calls to super implementation
		}
		
		@Override
		protected void fireTraceEnd(String traceDesc, boolean verdict) {
			// suppress calls to super implementation
		}

		/**
		 * The thread leaves the map even when parsing fails, so process can stop.
		 * super.closeSocket closes only this connection. With autoTerminate, the first finished
		 * connection lets process end once the remaining handlers finish.
		 */
		public void run() {
			try {
				process();
			} catch(Exception e) {
				e.printStackTrace();
			}
			synchronized(threads) {
				threads.remove(Thread.currentThread());
			}
			System.err.println("XmlSocketServer: connection closed on port " + XmlSocketServer.this.port);
			super.closeSocket();
			if(autoTerminate) {
				XmlSocketServer.this.mayTerminate();
			}
		}
		
	}

}
