/*
 * Element and attribute names of the XML trace format that XmlFormatter writes.
 */
package com.galdafen.aspectrace.tracer;

public interface XmlConstants
{
	String TAGNAME_TRACE		= "trace";
	String ATTR_TRACE_DEFCHANNEL = "t:def-channel";
	String TAGNAME_TAG_START	= "tag-start";
	String TAGNAME_TAG_END		= "tag-end";
	String ATTR_TAG_ASPECT		= "aspect";
	String ATTR_TAG_NAME		= "name";
	String ATTR_TAG_PARENT		= "parent";
	String TAGNAME_SYNC			= "sync";
	String ATTR_SYNC_ASPECT		= "aspect";
	/**
	 * Same text as ATTR_CHANNEL, so sync and other elements mark their channels alike.
	 */
	String ATTR_SYNC_CHANNEL	= "t:ch";
	String ATTR_SYNC_NAME		= "name";
	String ATTR_CHANNEL			= "t:ch";
	String XMLNS_URI			= "http://galdafen.com/aspectrace/xml-trace";
}
