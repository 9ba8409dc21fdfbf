package com.galdafen.aspectrace.provider;

import com.ctc.wstx.api.ReaderConfig;
import com.ctc.wstx.api.WstxInputProperties;
import com.ctc.wstx.stax.MinimalInputFactory;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.TraceProvider;
import com.galdafen.aspectrace.tracer.XmlConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * @internal
 * Base trace provider that parses an XML trace from the stream returned by {@link #getInputStream()}.
 * <p>
 * The root element must be {@code <trace>}; its {@code t:def-channel} attribute sets the default channel.
 * Top-level {@code <tag-start>}, {@code <tag-end>} and {@code <sync>} elements without a namespace prefix
 * are handled as tag and sync messages and must not have content. Every other top-level element is
 * parsed into a {@link TraceNode} tree which is passed on as a message once it is complete;
 * its namespace prefix gives the aspect and its {@code t:ch} attribute overrides the default channel.
 * <p> 
 * <b>Note:</b> supports only well-formed XML
 */
public abstract class XmlStreamParser extends TraceProvider implements XmlConstants {
	/**
	 * Open elements of the current top-level message, outermost first. The list is empty between
	 * messages.
	 */
	private ArrayList<TraceNode> nodeStack = new ArrayList<TraceNode>();
	/**
	 * Attribute cache for the current start element. It is reset at each START_ELEMENT and filled
	 * lazily by getXmlAttrs.
	 */
	private Map<String, String> curAttrs = null;
	/**
	 * insideTag is true between the start and end of a tag-start, tag-end or sync element.
	 */
	private boolean insideTag = false, insideTrace = false;
	private String defChannel, curChannel;
	private XMLStreamReader xmlReader = null;

	/**
	 * Shared by all parsers and created once under the class lock.
	 */
	private static MinimalInputFactory factory;
	
	private static synchronized MinimalInputFactory getFactory() {
		if(factory != null) {
			return factory;
		}
		
		factory = MinimalInputFactory.newMinimalInstance();
		factory.setProperty(WstxInputProperties.P_INPUT_PARSING_MODE, WstxInputProperties.PARSING_MODE_DOCUMENT);
		ReaderConfig config = factory.getConfig();
		// The two flags are cleared after setConfigFlags, so the clears are not overwritten.
		config.setConfigFlags(ReaderConfig.CFG_COALESCE_TEXT | ReaderConfig.CFG_PRESERVE_LOCATION
				| ReaderConfig.CFG_AUTO_CLOSE_INPUT | ReaderConfig.CFG_NORMALIZE_LFS);
		config.clearConfigFlag(ReaderConfig.CFG_REPORT_PROLOG_WS);
		config.clearConfigFlag(ReaderConfig.CFG_NAMESPACE_AWARE);
		return factory;
	}
	
	/**
	 * @internal Template method for getting the system id of the trace stream, may be null.
	 */
	protected abstract String getSysId();

	/**
	 * @internal Template method for opening the trace stream.
	 */
	protected abstract InputStream getInputStream() throws IOException, IllegalStateException;
	
	/**
	 * Template method to get trace provider description for use in generated
	 * errors etc.
	 * 
	 * @return An arbitrary string (without newlines), e.g. trace filename
	 */
	protected abstract String getTraceDesc();

	/**
	 * Template method to map trace channel ids to other values.
	 * <p>
	 * @param traceChannelId channel id as it appears in the {@code t:ch} or
	 * {@code t:def-channel} attributes of the trace
	 * @return channel id to be set in the messages passed to trace processors
	 */
	protected String channelFor(String traceChannelId) {
		return traceChannelId;
	}

	/**
	 * @internal Parses the trace read from {@link #getInputStream()}.
	 * Parse errors are rethrown as {@link IllegalArgumentException}
	 * with the error location appended.
	 */
	public void process() throws IOException, IllegalStateException, IllegalArgumentException {
		// A run cannot be re-entered. xmlReader is set back to null in finalizeParsing, so a
		// finished parser can run again.
		if(xmlReader != null) {
			throw new IllegalStateException("Parsing already started");
		}
		curChannel = null;
		defChannel = null;
		// Holds the prefix of the current top-level element, fixed for the whole message.
		String aspect = null;
		Exception parseException = null;
		try {
			xmlReader = getFactory().createXMLStreamReader(getSysId(), getInputStream());

			while(xmlReader.hasNext()) {
				switch(xmlReader.next()) {
				case XMLStreamConstants.START_ELEMENT: {
					String eName = xmlReader.getLocalName();
					// Names are split at the first colon: "t:call" gives ns "t" and shortName
					// "call".
					int colonIndex = eName.indexOf(':');
					String ns = colonIndex < 0? null : eName.substring(0, colonIndex);
					String shortName = colonIndex < 0? eName : eName.substring(colonIndex + 1);
					
					int depth = nodeStack.size();
					// Drops the previous element's attributes before any getXmlAttrs call.
					curAttrs = null;
					
					// tag-start, tag-end and sync elements must be empty.
					if(insideTag) { // опрятно отслеживаем ошибку в тэгах, содержащих данные 
						throw new IllegalArgumentException("Tag node has child node(s)");
					} else if(depth != 0 && ns != null) {
						throw new IllegalArgumentException("XML namespace in child node: " + eName + " is illegal here");
					} else if(depth == 0 && ns == null) {
						if(TAGNAME_TRACE.equals(shortName)) {
							if(insideTrace) {
								throw new IllegalArgumentException("Nested <trace> tag in XML trace");
							}
							defChannel = getXmlAttrs().get(ATTR_TRACE_DEFCHANNEL);
							if(defChannel == null) {
								defChannel = "";
							}
							fireTraceStart(getTraceDesc());
							insideTrace = true;
							// This break leaves the switch, so trace, tag and sync elements are
							// never pushed on nodeStack. Their END_ELEMENT is recognised by name
							// at depth 0.
							break;
						} else if(!insideTrace) {
							throw new IllegalArgumentException("<trace> tag expected in XML trace");
						} else if(TAGNAME_TAG_START.equals(shortName)) {
							processTag(true);
							insideTag = true;
							break;
						} else if(TAGNAME_TAG_END.equals(shortName)) {
							processTag(false);
							insideTag = true;
							break;
						} else if(TAGNAME_SYNC.equals(shortName)) {
							processSyncTag();
							insideTag = true;
							break;
						}
					}
					// Reached for prefixed top-level elements and unprefixed ones other than
					// trace, tag and sync. Unprefixed ones get aspect "".
					if(depth == 0) {
						String ch = getXmlAttrs().get(ATTR_CHANNEL);
						curChannel = ch != null? ch: defChannel;
						aspect = ns != null? ns: "";
					}
					TraceNode n = new TraceNode(shortName, getXmlAttrs());
					addChildToLast(n);
					nodeStack.add(n);
					break;
				}
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.CDATA: {
					String txt = xmlReader.getText();
					// Whitespace-only text is skipped at every depth.
					if(txt.trim().length() == 0) {
						break;
					} else if(insideTag) { // опрятно отслеживаем ошибку в тэгах, содержащих данные 
						throw new IllegalArgumentException("CHARACTERS or CDATA inside tag node");
					}
					int depth = nodeStack.size();
					if(depth == 0) {
						throw new IllegalArgumentException("CHARACTERS or CDATA on top level in XML trace");
					}
					// Text is attached to the innermost open element.
					TraceNode n = TraceNode.createTextNode(txt);
					addChildToLast(n);
					break;
				}
				case XMLStreamConstants.END_ELEMENT:
				{
					int depth = nodeStack.size(); 
					String eName = xmlReader.getLocalName();
					int colonIndex = eName.indexOf(':');
					String ns = colonIndex < 0? null : eName.substring(0, colonIndex);
					String shortName = colonIndex < 0? eName : eName.substring(colonIndex + 1);
					
					if(depth == 0 && ns == null) {
						if(TAGNAME_TRACE.equals(shortName)) {
							insideTrace = false;
							fireTraceEnd(getTraceDesc(), true);
							break;
						} else if(TAGNAME_TAG_START.equals(shortName) 
						|| TAGNAME_TAG_END.equals(shortName) 
						|| TAGNAME_SYNC.equals(shortName)) {
							insideTag = false;
							break;
						}
					}
					// At depth 1 the whole top-level tree is complete and is sent as one message,
					// with its channel mapped through channelFor.
					TraceNode n = nodeStack.remove(depth - 1);
					if(depth == 1) {
						fireMessage(aspect, channelFor(curChannel), n);
					}
					break;
				} } // switch
			} // while
		} catch(XMLStreamException e) {
			// Only XML and argument errors get the location appended. An IOException propagates
			// after finalizeParsing has run.
			parseException = e;
		} catch(IllegalArgumentException e) {
			parseException = e;
		} finally {
			finalizeParsing(parseException);
		}
	}
	
	/**
	 * Runs on every exit from process. An open trace is ended with verdict false, so processors
	 * see a matching end even when parsing fails or input stops early. A close error is reported
	 * only if nothing else failed.
	 */
	private void finalizeParsing(Exception parseException) throws IllegalArgumentException 
	{
		String loc = null;
		if(parseException != null && xmlReader != null) {
			Location location = xmlReader.getLocation();
			loc = "  in " + getTraceDesc() + 
				", line " + location.getLineNumber() + ", column " + location.getColumnNumber();
		} 

		try {
			if(xmlReader != null) {
				xmlReader.close();
			}
		} catch(XMLStreamException e) {
			if(parseException == null) {
				parseException = e;
			}
		}
		xmlReader = null;
		nodeStack.clear();
		insideTag = false;
		if(insideTrace) {
			insideTrace = false;
			fireTraceEnd(getTraceDesc(), false);
		}
		
		if(parseException != null) {
			String text = parseException.getMessage();
			if(loc != null) {
				text = text + "\n" + loc;
			}
			// Example message: "Tag node has child node(s)\n  in trace.xml, line 3, column 5".
			throw new IllegalArgumentException(text, parseException);
		}
		
	}

	/**
	 * A top-level node has no parent and is only pushed by the caller.
	 */
	private void addChildToLast(TraceNode n) {
		int pIndex = nodeStack.size() - 1;
		if(pIndex >= 0) {
			nodeStack.get(pIndex).addChild(n);
		}
	}

	/**
	 * Also updates curChannel, falling back to the default channel. The aspect, name and parent
	 * attributes may be null.
	 */
	private void processTag(boolean isStart) {
		Map<String, String> attrs = getXmlAttrs();
		String aspect = attrs.get(ATTR_TAG_ASPECT);
		String tag = attrs.get(ATTR_TAG_NAME);
		String parent = attrs.get(ATTR_TAG_PARENT);
		curChannel = attrs.get(ATTR_CHANNEL);
		if(curChannel == null) {
			curChannel = defChannel;
		}
		if (isStart) {
			addProviderTag(aspect, channelFor(curChannel), tag, parent);
		} else {
			removeProviderTag(aspect, channelFor(curChannel), tag, parent);
		}
	}
	private void processSyncTag() {
		Map<String, String> attrs = getXmlAttrs();
		String aspect = attrs.get(ATTR_SYNC_ASPECT);
		String channel = attrs.get(ATTR_SYNC_CHANNEL);
		String name = attrs.get(ATTR_SYNC_NAME);
		fireSyncMessage(aspect, channelFor(channel != null ? channel : defChannel), name);
	}
	private Map<String, String> getXmlAttrs() {
		if(curAttrs != null) {
			return curAttrs;
		}
		int count = xmlReader.getAttributeCount();
		if(count == 0) {
			curAttrs = Collections.emptyMap();
		} else {
			// Capacity equals the attribute count with load factor 1, so filling the map does not
			// resize it.
			curAttrs = new HashMap<String, String>(count, 1);
			for(int i = 0; i < count; ++i) {
				curAttrs.put(
					xmlReader.getAttributeLocalName(i),
					xmlReader.getAttributeValue(i)); 
			}
		}
		return curAttrs;
	}
}
