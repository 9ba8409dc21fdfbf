/*
 * Listener for the common aspect with empty default handlers, so subclasses override only what
 * they need.
 */
package com.galdafen.aspectrace.common;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;

public abstract class AbstractCommonListener implements CommonListener {

	@Override
	public void attachedToAdapter(String aspect, AspectAdapter adapter) throws IllegalStateException {
	}

	@Override
	public void processingStarted(String traceDesc) {
	}

	@Override
	public void processTagChange(TagMessage msg) {
		// Tags with an empty aspect are rejected by default.
		throw new IllegalArgumentException("Tag for default aspect");
	}

	@Override
	public void processGlobalTagChange(TagMessage msg) {
	}

	@Override
	public void processChannelMessage(ChannelMessage msg) {
	}

	@Override
	public void processingFinished(String traceDesc, boolean normally) {
	}

}
