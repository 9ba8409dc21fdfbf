/*
 * Reads an XML trace from a TCP connection, taken either from a server socket bound by the public
 * constructor or from a socket already connected and passed to the protected one. getInputStream
 * prefers the server socket, accepting a new client on each call. An optional channel prefix
 * renames channel ids to prefix:id, with each renamed id cached. closeSocket closes whatever is
 * open, and finalize calls it too.
 */
package com.galdafen.aspectrace.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

/**
 * @internal This provider parses an XML trace received over a TCP socket.
 * <p>
 * For more information about trace parsing, see {@link XmlStreamParser}
 * <p> 
 * <b>Note:</b> supports only traces in well-formed XML
 */
public class XmlSocketParser extends  XmlStreamParser {
	protected ServerSocket serverSock;
	protected int port;
	protected Socket connection;
	
	protected String channelPrefix;
	protected HashMap<String, String> channelIds = new HashMap<String, String>();
	
	private String traceDesc;

	/**
	 * Binding here means a port in use fails construction with IOException; for port 5000 the
	 * description is "tcp:5000".
	 */
	public XmlSocketParser(int port) throws IOException {
		super();
		this.port = port;
		setTraceDesc("tcp:" + port);
		serverSock = new ServerSocket(port);
	}
	
	/**
	 * Leaves port at 0 and the description null until setTraceDesc is called.
	 */
	protected XmlSocketParser(Socket sock) {
		super();
		connection = sock;
	}

	public synchronized void closeSocket() {
		try {
			if(serverSock != null) {
				serverSock.close();
				serverSock = null;
			}
			if(connection != null) {
				connection.close();
				connection = null;
			}
		} catch(IOException e) {
			// ignore it
		}
	}

	protected void finalize() throws Throwable {
		try {
			closeSocket();
		} finally {
			super.finalize();
		}
	}

	/**
	 * The cache is cleared because every cached name embeds the old prefix.
	 */
	protected void setChannelPrefix(String prefix) {
		channelPrefix = prefix;
		channelIds.clear();
	}

	protected String getChannelPrefix() {
		return channelPrefix;
	}

	@Override
	protected InputStream getInputStream() throws IOException, IllegalStateException {
		Socket s;
		if(serverSock != null) {
			// accept blocks until a client connects.
			s = serverSock.accept();
			System.err.println("XmlSocketParser: new connection accepted on port " + port);
		} else if(connection != null) {
			s = connection;
		} else {
			throw new IllegalStateException("No open sockets");
		}
		return s.getInputStream();
	}

	@Override
	protected String getSysId() {
		// A socket stream has no system id, so null is passed to the XML reader.
		return null;
	}

	@Override
	protected String getTraceDesc() {
		return traceDesc;
	}

	public void setTraceDesc(String traceDesc) {
		this.traceDesc = traceDesc;
	}

	@Override
	protected String channelFor(String traceChannelId) {
		// Without a prefix, ids pass through unchanged.
		if(channelPrefix == null) {
			return traceChannelId;
		}
		// With prefix "7", id "main" becomes "7:main" and is stored, so later lookups return the
		// same string.
		String verbose = channelIds.get(traceChannelId);
		if(verbose == null) {
			verbose = channelPrefix + ':' + traceChannelId;
			channelIds.put(traceChannelId, verbose);
		}
		return verbose;
	}
}
