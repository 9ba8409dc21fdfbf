/*
 * Holds one database's requirement results, keyed by requirement id, and derives passed, failed
 * and uncovered counts from them. Each count getter recomputes its value by scanning content and
 * comparing each entry's isPassed against "passed" or "failed". The getters do not read the
 * numPassed and numFailed fields set by the second constructor.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.util.HashMap;

public class DbInfo {

	public String name;
	public String location;
	public int numPassed;
	public int numFailed;
	public int numUncovered;

	public HashMap<String, ReqInfo> content = new HashMap<String, ReqInfo>();

	/**
	 * A later record with the same reqId replaces the earlier one, so the last result reported for
	 * a requirement is the one counted.
	 */
	public void addToContent(ReqInfo ri) {
		content.put(ri.reqId, ri);
	}

	public void changeReqContentToFailed(ReqInfo ri) {
		content.remove(ri.reqId);
		content.put(ri.reqId, ri);
	}

	public HashMap<String, ReqInfo> getContent() {
		return content;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setNumUncovered(int numUncovered) {
		this.numUncovered = numUncovered;
	}

	public String getName() {
		return name;
	}

	public int getNumPassed() {
		int result = 0;

		for (ReqInfo ri : content.values()) {
			if (ri.isPassed.equals("passed"))
				result++;
		}

		return result;
	}

	public int getNumFailed() {
		int result = 0;

		for (ReqInfo ri : content.values()) {
			if (ri.isPassed.equals("failed"))
				result++;
		}

		return result;
	}

	/**
	 * Starts from the number of requirements in the database that SummaryCollector holds under
	 * this name and subtracts each passed or failed entry. For example, 10 requirements with 3
	 * passed and 2 failed leave 5. A database must be registered under name for the lookup to
	 * work.
	 */
	public int getNumUncovered() {
		int result = SummaryCollector.getAllDbList().get(name).getContent()
				.size();

		for (ReqInfo ri : content.values()) {
			if (ri.isPassed.equals("failed"))
				result--;
			if (ri.isPassed.equals("passed"))
				result--;
		}

		return result;
	}

	public DbInfo(String name) {
		this.name = name;
	}

	public DbInfo(String name, int numPassed, int numFailed) {
		this.name = name;
		this.numPassed = numPassed;
		this.numFailed = numFailed;
	}

	public String getLinkToReport(int level) {
		// The link target is built from name, prefixed by the relative path SummaryCollector gives
		// for the level.
		return "<a href=\"" + SummaryCollector.getRelativePath(level)
				+ "requirements/" + name + ".html" + "\">" + name + "</a>";

	}

}
