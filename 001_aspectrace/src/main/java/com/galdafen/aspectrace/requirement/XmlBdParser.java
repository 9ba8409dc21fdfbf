/*
 * Reads a requirements XML file with a Woodstox stream reader and fills a map of DBEntry objects
 * keyed by qid. The file location is fixed once, and a string location is resolved against the
 * working directory. process walks the stream events. For each req element it collects the first
 * attribute as qid, the name text, and the desc and ldesc CDATA, and it stores each entry when the
 * next req starts or when requality ends. finalizeParsing closes the reader and rethrows parse
 * errors as IllegalArgumentException with the line and column.
 */
package com.galdafen.aspectrace.requirement;

import com.ctc.wstx.api.ReaderConfig;
import com.ctc.wstx.api.WstxInputProperties;
import com.ctc.wstx.stax.MinimalInputFactory;
import com.galdafen.aspectrace.TraceNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlBdParser implements XmlReqDBConstants {

	private ArrayList<TraceNode> nodeStack = new ArrayList<TraceNode>();
	private boolean insideTrace = false;
	private XMLStreamReader xmlReader = null;
	/**
	 * Shared by all instances and built on first use in getFactory, which is synchronized so that
	 * only one factory is created.
	 */
	private static MinimalInputFactory factory;

	private URL DBFile;

	public XmlBdParser() {
	}

	/**
	 * sets the file to parse
	 * 
	 * @param db
	 *            -- location of file
	 */
	public XmlBdParser(String db) {
		this.setDb(db);
	}

	/**
	 * sets the stream to parse
	 * 
	 * @param db
	 *            -- location of file in URL format
	 */
	public XmlBdParser(URL db) {
		this.setDb(db);
	}

	/**
	 * A relative path such as reqs/db.xml resolves to a file URL under the current directory; a
	 * string that is already an absolute URL is used unchanged.
	 */
	public void setDb(String db) {
		try {
			File cwd = new File(".");
			URL base = cwd.toURI().toURL();
			this.setDb(new URL(base, db));
		} catch (MalformedURLException mue) {
			throw new RuntimeException(mue);
		}
	}

	public void setDb(URL db) {
		// The location can be set only once per instance; a second call, including one after a
		// constructor has set it, throws.
		if (DBFile != null) {
			throw new IllegalStateException("DB already set");
		}
		DBFile = db;
	}

	protected InputStream getInputStream() throws IOException {
		return new BufferedInputStream(DBFile.openStream());
	}

	protected String getSysId() {
		return DBFile.toString();
	}

	protected String getTraceDesc() {
		return getSysId();
	}

	private static synchronized MinimalInputFactory getFactory() {
		if (factory != null) {
			return factory;
		}

		factory = MinimalInputFactory.newMinimalInstance();

		factory.setProperty(WstxInputProperties.P_INPUT_PARSING_MODE,
				WstxInputProperties.PARSING_MODE_DOCUMENT);

		// replace the reader flags with a fixed set, then drop two more
		ReaderConfig config = factory.getConfig();
		// Location tracking supplies the error position, and line feed normalisation means the
		// newline replacement below also covers CRLF input.
		config.setConfigFlags(ReaderConfig.CFG_COALESCE_TEXT | ReaderConfig.CFG_PRESERVE_LOCATION
				| ReaderConfig.CFG_AUTO_CLOSE_INPUT | ReaderConfig.CFG_NORMALIZE_LFS);

		config.clearConfigFlag(ReaderConfig.CFG_REPORT_PROLOG_WS);

		config.clearConfigFlag(ReaderConfig.CFG_NAMESPACE_AWARE);

		return factory;
	}

	public void process(String dbId, HashMap<String, DBEntry> base)
		throws IOException, IllegalStateException, IllegalArgumentException
	{
		if (xmlReader != null) {
			throw new IllegalStateException("Parsing already started");
		}

		Exception parseException = null;
		try {
			xmlReader = getFactory().createXMLStreamReader(getSysId(),
					getInputStream());

			String currentTag = "";
			String currentQid = "";
			String currentName = "";
			String currentDesc = "";
			String currentLdesc = "";

			// isFirst keeps the first req from storing anything, since no req precedes it.
			boolean isFirst = true;

			while (xmlReader.hasNext()) {
				int event = xmlReader.next();

				switch (event) {

				case XMLStreamConstants.START_ELEMENT:
					currentTag = xmlReader.getLocalName();
					if ("req".equals(currentTag)) {
						if (!isFirst) {
							DBEntry dbEntry = new DBEntry(dbId, currentQid,
									currentName, currentDesc, currentLdesc);
							base.put(currentQid, dbEntry);

							currentName = "";
							currentDesc = "";
							currentLdesc = "";
						}

						// qid is taken from the first attribute of req, whatever that attribute is
						// called.
						currentQid = xmlReader.getAttributeValue(0);

						if (isFirst)
							isFirst = false;
					}
					break;

				case XMLStreamConstants.END_ELEMENT:
					// Text after a closing element belongs to no field.
					currentTag = "";

					// The last req is stored when requality closes. With three reqs, for example,
					// the second and third starts store the first two and this stores the third. A
					// file without any req still stores one entry keyed by the empty string.
					if ("requality".equals(xmlReader.getLocalName())) {
						DBEntry dbEntry = new DBEntry(dbId, currentQid,
								currentName, currentDesc, currentLdesc);
						base.put(currentQid, dbEntry);
					}
					break;

				case XMLStreamConstants.CHARACTERS:
					if ("name".equals(currentTag)) {
						// Text is appended because it can arrive in several events, and newlines
						// become <br> for the HTML pages; desc and ldesc are read only from CDATA
						// events.
						currentName += xmlReader.getText().replaceAll("\\n", "<br>");
					}
					break;
				case XMLStreamConstants.CDATA:
					if ("desc".equals(currentTag)) {
						currentDesc += xmlReader.getText().replaceAll("\\n",
								"<br>");
					}
					if ("ldesc".equals(currentTag)) {
						currentLdesc += xmlReader.getText().replaceAll("\\n",
								"<br>");
					}
					break;
				}
			}
		} catch (XMLStreamException xse) {
			parseException = xse;
		} catch (IllegalArgumentException iae) {
			parseException = iae;
		} finally {
			finalizeParsing(parseException);
		}
	}

	private void finalizeParsing(Exception parseException)
		throws IllegalArgumentException
	{
		String loc = null;
		if (parseException != null && xmlReader != null) {
			Location location = xmlReader.getLocation();
			loc = "  in " + getTraceDesc() + ", line "
					+ location.getLineNumber() + ", column "
					+ location.getColumnNumber();
		}

		try {
			if (xmlReader != null) {
				xmlReader.close();
			}
		} catch (XMLStreamException xse) {
			// A close error is reported only when no earlier error is being carried.
			if (parseException == null) {
				parseException = xse;
			}
		}
		// Clearing the reader lets this instance run process again on the same file.
		xmlReader = null;
		nodeStack.clear();
		if (insideTrace) {
			insideTrace = false;
		}
		if (parseException != null) {
			String text = parseException.getMessage();
			if (loc != null) {
				// The position is added on its own line after the original message, naming the
				// file, the line and the column.
				text += "\n" + loc;
			}
			throw new IllegalArgumentException(text, parseException);
		}
	}
}
