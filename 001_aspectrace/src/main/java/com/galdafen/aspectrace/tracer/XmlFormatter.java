/*
 * Renders trace events as pieces of XML text: formatTraceStart gives the declaration and the
 * opening trace element, messages become elements, tags become empty tag-start, tag-end or sync
 * elements, debug text becomes a comment, and formatTraceEnd gives the closing tag.
 * formatTraceStart must run first, as it sets the encoding and the default channel that later
 * channels are compared with. formatMessage is synchronized because its recursive walk shares
 * builders and per-node fields.
 */
package com.galdafen.aspectrace.tracer;

import com.galdafen.aspectrace.DebugMessage;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.Tracer;

import java.util.Map;
import java.util.Properties;

public class XmlFormatter
	implements Tracer.Formatter, XmlConstants
{
	private final static String	nl	= System.getProperty("line.separator");

	private String encoding;
	private String defChannel;
	private StringBuilder nodeSb = new StringBuilder(512);

	@Override
	public String formatTraceStart(Properties props)
	{
		// Read with the same property and default that TraceFileWriter uses for its writer
		// encoding.
		encoding = props.getProperty(Tracer.PROP_FILE_ENCODING, Tracer.DEFAULT_ENCODING);
		defChannel = props.getProperty(Tracer.PROP_DEF_CHANNEL, Tracer.DEFAULT_CHANNEL);

		StringBuilder sb = new StringBuilder(256);
		sb.append("<?xml"); //$NON-NLS-1$
		appendAttr(sb, "version", "1.0"); //$NON-NLS-1$
		appendAttr(sb, "encoding", encoding); //$NON-NLS-1$
		sb.append("?>").append(nl); //$NON-NLS-1$
		sb.append('<').append(TAGNAME_TRACE);
		appendAttr(sb, "format", "mixed"); //$NON-NLS-1$
		appendAttr(sb, "version", "3.0"); //$NON-NLS-1$
		if (defChannel != null)
			appendAttr(sb, ATTR_TRACE_DEFCHANNEL, defChannel);

		sb.append('>').append(nl); //$NON-NLS-1$

		return sb.toString();
	}

	@Override
	synchronized public String formatMessage(TraceMessage msg)
	{
		// Both apply to the root node only: appendNode clears them after first use, so child
		// elements get no aspect prefix and no channel attribute.
		nodeNs = msg.getAspect();
		nodeChannel = msg.getChannel();
		appendNode(msg.getNode());
		String s = nodeSb.toString();
		nodeSb.setLength(0);
		return s;
	}

	private StringBuilder formatSpaces = new StringBuilder();
	private String nodeNs;
	private String nodeChannel;

	private void appendNode(TraceNode node)
	{
		if (node.isText()) {
			nodeSb.append(encodeText(node.getText()));
			return;
		}

		// Example: aspect "test" and node "end" give "test:end"; a null or empty aspect leaves
		// "end".
		String fullName = (nodeNs == null || nodeNs.length() == 0) ? node.getName() : nodeNs + ':' + node.getName();
		nodeNs = null;

		nodeSb.append(formatSpaces);
		nodeSb.append('<').append(fullName);
		// The channel attribute is left out when it equals the default channel named on the trace
		// element.
		if (nodeChannel != null && !nodeChannel.equals(defChannel))
			appendAttr(nodeSb, ATTR_CHANNEL, nodeChannel);
		nodeChannel = null;
		for (Map.Entry<String, String> me : node.getAttrs().entrySet())
			appendAttr(nodeSb, me.getKey(), me.getValue());

		if (node.hasChildren()) {
			nodeSb.append('>');
			// A lone text child stays inline, as <a>text</a>; other children go on their own
			// lines, two spaces deeper, with the closing tag at the parent's indent.
			if (node.getChildren().size() == 1 && node.getChild(0).isText())
				nodeSb.append(encodeText(node.getChild(0).getText()));
			else {
				nodeSb.append(nl);
				for (TraceNode child : node.getChildren()) {
					formatSpaces.append("  "); //$NON-NLS-1$
					appendNode(child);
					formatSpaces.setLength(formatSpaces.length() - 2);
				}
				nodeSb.append(formatSpaces);
			}
			nodeSb.append("</").append(fullName).append('>'); //$NON-NLS-1$
		}
		else
			nodeSb.append("/>"); //$NON-NLS-1$
		nodeSb.append(nl);
	}

	@Override
	public String formatTagMessage(TagMessage msg)
	{
		// User tags are not written; passing one throws IllegalArgumentException.
		if (msg.isUser())
			throw new IllegalArgumentException("Tracing user tag");

		StringBuilder sb = new StringBuilder(128);

		String channel = msg.getChannel();
		String aspect = msg.getAspect();
		String tag = msg.getTag();
		sb.append('<');
		// Sync elements carry any non-null channel, while tag-start and tag-end carry it only when
		// it differs from the default, and carry the parent only when it is set. Example: a start
		// tag with aspect "test" and name "t1" on the default channel gives <tag-start
		// aspect="test" name="t1"/>.
		if (msg.isSync()) {
			sb.append(TAGNAME_SYNC);
			appendAttr(sb, ATTR_SYNC_CHANNEL, channel);
			appendAttr(sb, ATTR_SYNC_ASPECT, aspect);
			appendAttr(sb, ATTR_SYNC_NAME, tag);
		}
		else {
			sb.append(msg.isStart() ? TAGNAME_TAG_START : TAGNAME_TAG_END);
			if (channel != null && !channel.equals(defChannel))
				appendAttr(sb, ATTR_CHANNEL, channel);
			appendAttr(sb, ATTR_TAG_ASPECT, aspect);
			appendAttr(sb, ATTR_TAG_NAME, tag);
			if (msg.getParent() != null)
				appendAttr(sb, ATTR_TAG_PARENT, msg.getParent());
		}
		sb.append("/>").append(nl); //$NON-NLS-1$

		return sb.toString();
	}

	/**
	 * Example: text "x---y" gives <!-- x- - -y -->, since each hyphen that is followed by another
	 * gains a space.
	 */
	@Override
	public String formatDebugMessage(DebugMessage msg)
	{
		// A comment may not hold "--", so a space goes between two hyphens.
		return "<!-- " + msg.getText().replaceAll("-(?=-)", "- ") + " -->" + nl; //$NON-NLS-1$
	}

	@Override
	public String formatTraceEnd()
	{
		return "</trace>" + nl; //$NON-NLS-1$
	}

	/**
	 * A null name or value drops the whole attribute rather than writing an empty one.
	 */
	private static void appendAttr(StringBuilder sb, String attrName, String attrValue)
	{
		if (attrName == null || attrValue == null)
			return;

		sb.append(' ');
		sb.append(attrName);
		sb.append("=\""); //$NON-NLS-1$
		sb.append(encodeAttr(attrValue));
		sb.append('"');
	}

	/**
	 * Escapes markup characters and line breaks as references, because XML parsers read a literal
	 * line break in an attribute value back as a space.
	 */
	private static CharSequence encodeAttr(String s)
	{
		int length = s.length();
		StringBuilder sb = new StringBuilder(length * 2 + 16);
		for (int i = 0; i < length; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				sb.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				sb.append("&gt;"); //$NON-NLS-1$
				break;
			case '&':
				sb.append("&amp;"); //$NON-NLS-1$
				break;
			case '"':
				sb.append("&quot;"); //$NON-NLS-1$
				break;
			case '\r':
				// A CR of a CRLF pair is dropped, the LF is encoded alone
				if (i + 1 < s.length() && s.charAt(i + 1) == '\n')
					break;
				sb.append("&#x0D;"); //$NON-NLS-1$
				break;
			case '\n':
				sb.append("&#x0A;"); //$NON-NLS-1$
				break;
			default:
				sb.append(ch);
				break;
			}
		}

		// Every escape lengthens the output, so the same length with no CR means nothing changed,
		// and the original string is returned. Example: "a\r\nb" becomes "a&#x0A;b".
		if (sb.length() == length && s.indexOf('\r') < 0)
			return s;

		return sb;
	}

	/**
	 * Text with markup characters or a CR is wrapped in one CDATA section instead of being
	 * escaped, so "a<b" gives <![CDATA[a<b]]>.
	 */
	private CharSequence encodeText(String s)
	{
		// Text without markup characters or CR is written as it is.
		if (s.indexOf('<') < 0 && s.indexOf('&') < 0 && !s.contains("]]>") && s.indexOf('\r') < 0)
			return s;

		int length = s.length();
		StringBuilder sb = new StringBuilder(length * 2 + 16);
		sb.append("<![CDATA["); //$NON-NLS-1$
		for (int i = 0; i < length; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			// Example: "x]]>y" gives <![CDATA[x]]]]><![CDATA[>y]]>.
			case '>':
				// "]]>" would end the section, so the section is closed before '>' and reopened.
				if (i >= 2 && s.charAt(i - 1) == ']' && s.charAt(i - 2) == ']')
					sb.append("]]><![CDATA["); //$NON-NLS-1$
				sb.append(ch);
				break;
			// A CR before an LF is dropped; a lone CR falls through to default and is kept.
			case '\r':
				if (i + 1 < s.length() && s.charAt(i + 1) == '\n')
					break;

			default:
				sb.append(ch);
				break;
			}
		}

		return sb.append("]]>"); //$NON-NLS-1$
	}

	/**
	 * Only objects whose class is exactly XmlFormatter compare equal to it, whatever their
	 * encoding or default channel.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == XmlFormatter.class;
	}

	@Override
	public int hashCode()
	{
		return XmlFormatter.class.hashCode();
	}
}
