package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.AspectListener;

/**
 * Receives the messages of the "requirement" aspect.
 */
public interface RequirementListener extends AspectListener {

	void processRequirementStart(RequirementStartMessage msg);

	/**
	 * A database named by a trace record, given by its id, name and location.
	 */
	void processRequirementDb(String dbId, String dbName, String location);

	void processRequirementPassed(String id, String db);

	/**
	 * Called once per child node of the fail record, with that child's text as message.
	 */
	void processRequirementFailed(String id, String db, String message);
}
