package com.galdafen.aspectrace.requirement;

/**
 * One requirement result reported by the trace; isPassed holds the status, "passed" or "failed".
 */
public class ReqInfo {

	public String reqId;
	public String db;
	public String message;
	public String testName;
	/**
	 * A status string, not a boolean. Compare it with equals against "passed" or "failed".
	 */
	public String isPassed;

	public ReqInfo(String reqId, String db, String message, String testName, String isPassed) {
		this.reqId = reqId;
		this.db = db;
		this.message = message;
		this.testName = testName;
		this.isPassed = isPassed;
	}

	public String getTestName() {
		return testName;
	}

	/**
	 * The status string, not a boolean: "passed" or "failed".
	 */
	public String isPassed() {
		return isPassed;
	}
}
