/*
 * Routes trace messages for the empty common aspect to CommonListener instances. Tags with an
 * empty aspect go to the base adapter, and tags from any other aspect reach the listeners as
 * global tag changes. Each "channel" node becomes a ChannelMessage built from its id and desc
 * attributes.
 */
package com.galdafen.aspectrace.common;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.TraceMessage;

import java.util.List;

public class CommonAdapter extends AspectAdapter {

	@Override
	public String getAspect() {
		return CommonTracer.ASPECT;
	}

	@Override
	public Class<CommonListener> getListenerClass() {
		return CommonListener.class;
	}

	@Override
	public void processingStarted(String providerDesc) {
		for (CommonListener lst : getListeners())
			lst.processingStarted(providerDesc);
	}

	@Override
	public void processingFinished(String providerDesc, boolean normally) {
		for (CommonListener lst : getListeners())
			lst.processingFinished(providerDesc, normally);
	}

	@Override
	protected void processTagMessage(TagMessage msg) {
		if (msg.getAspect().equals(""))
			super.processTagMessage(msg);
		else
			for (CommonListener lst : getListeners())
				lst.processGlobalTagChange(msg);
	}

	@Override
	protected void processMessage(TraceMessage msg) throws IllegalArgumentException {
		super.processMessage(msg);
		String msgName = msg.getName();
		// "channel" is the only node name accepted; any other name throws IllegalArgumentException
		// after the base adapter has processed it.
		if (msgName.equals("channel")) {
			String id = msg.getAttr("id");
			String desc = msg.getAttr("desc");
			ChannelMessage cMsg = new ChannelMessage(this, id, desc);
			for (CommonListener lst : getListeners())
				lst.processChannelMessage(cMsg);
		} else
			throw new IllegalArgumentException("Unsupported default aspect node: " + msgName);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<CommonListener> getListeners() {
		return (List<CommonListener>) super.getListeners();
	}
}
