package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.AspectMessage;

/**
 * Message about a "start" record of the requirement aspect.
 * It is passed to the listeners of the adapter.
 */
public class RequirementStartMessage extends AspectMessage {

	/**
	 * Package-private, so only this package sets it; others read it through getName.
	 */
	String name;

	RequirementStartMessage(RequirementAdapter adapter) {
		super(adapter);
	}

	public String getName() {
		return name;
	}
}
