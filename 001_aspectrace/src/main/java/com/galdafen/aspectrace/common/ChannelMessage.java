/*
 * Carries a channel description for the empty aspect, with the id stored as the message channel.
 */
package com.galdafen.aspectrace.common;

import com.galdafen.aspectrace.AspectMessage;

public class ChannelMessage extends AspectMessage {
	private String desc;

	ChannelMessage(CommonAdapter adapter, String id, String desc) {
		super("", id, adapter);
		this.desc = desc;
	}

	public String getId() {
		return getChannel();
	}

	public String getDesc() {
		return desc;
	}

}
