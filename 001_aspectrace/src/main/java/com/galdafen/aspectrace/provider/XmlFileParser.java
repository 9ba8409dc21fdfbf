package com.galdafen.aspectrace.provider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @internal This provider parses an XML trace stored in a file.
 * <p>
 * For more information about trace file parsing, see {@link XmlStreamParser}
 * <p> 
 * <b>Note:</b> supports only traces in the well-formed XML-files
 */
public class XmlFileParser extends XmlStreamParser {
	private File traceFile; 
	
	public XmlFileParser() {
		super();
	}
	public XmlFileParser(String trace) {
		super();
		setTrace(trace);
	}
	public XmlFileParser(File trace) {
		super();
		setTrace(trace);
	}
	
	public void setTrace(String trace) {
		setTrace(new File(trace));
	}
	/**
	 * The file can be set only once. A null argument leaves it unset.
	 */
	public void setTrace(File trace) {
		if(traceFile != null) {
			throw new IllegalStateException("trace already set");
		}
		traceFile = trace;
	}

	/**
	 * Opens a new stream on every call.
	 */
	protected InputStream getInputStream() throws IOException {
		return new BufferedInputStream(new FileInputStream(traceFile));
	}

	/**
	 * The file path is both the system id and the description used in error locations.
	 */
	protected String getSysId() {
		return traceFile.toString();
	}
	
	protected String getTraceDesc() {
		return getSysId();
	}

}
