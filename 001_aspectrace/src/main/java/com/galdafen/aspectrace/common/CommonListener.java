package com.galdafen.aspectrace.common;

import com.galdafen.aspectrace.AspectListener;
import com.galdafen.aspectrace.TagMessage;

/**
 * Aspectrace listener interface for default aspect
 *
 */
public interface CommonListener extends AspectListener {

	/**
	 * Trace processing started
	 * @param traceDesc trace description
	 */
	void processingStarted(String traceDesc);

	/**
	 * Trace processing finished
	 * @param traceDesc trace description
	 * @param normally TRUE if finished normally, FALSE - abnormal finish
	 */
	void processingFinished(String traceDesc, boolean normally);

	/**
	 * Global tag processing
	 * @param msg message with tag data
	 */
	void processGlobalTagChange(TagMessage msg);

	/**
	 * Channel description processing
	 * @param msg message with channel data
	 */
	void processChannelMessage(ChannelMessage msg);
}
