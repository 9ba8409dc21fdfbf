/*
 * Gives the report templates data about the generated pages and the collected summaries. It is
 * built with the generator, whose page list it scans, and with the page being rendered, which
 * generateRef uses as the base of each link, so one instance serves one rendering. Page lists pass
 * through accept and can be narrowed to one aspect and capped at REPRESENTED_LIST entries, while
 * the max getters scan every SummaryCollector key and parse numbers out of its attribute strings.
 * summaryKeys stays empty until setSummaryKeys is called.
 */
package com.galdafen.aspectrace.html;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HeaderContext extends HtmlReportPage {

	/**
	 * Upper bound on the entries returned by getPagesFilterCutted.
	 */
	public final static int REPRESENTED_LIST = 5;

	ReportGenerator repGen;
	HtmlReportPage callingPage;

	public static int getRepresentedList() {
		return REPRESENTED_LIST;
	}

	public HeaderContext(ReportGenerator rg, HtmlReportPage hrp) {
		repGen = rg;
		callingPage = hrp;
	}

	public File reportDir;
	public String title = "Generated";

	public Map<String, String> summaryInfo = new HashMap<String, String>();

	public ArrayList<String> summaryKeys = new ArrayList<String>();

	private ArrayList<String> reportTypes = new ArrayList<String>();

	/**
	 * Keeps a page only if it is not this object, has no master page and has a path.
	 */
	public boolean accept(HtmlReportPage rp) {
		return (rp != this) && (rp.getMasterPage() == null)
				&& (rp.getPath() != null);
	}

	@Override
	public void generatePageBody(PrintWriter pw) {

	}

	public ArrayList<String> getPages() {
		ArrayList<String> result = new ArrayList<String>();
		for (HtmlReportPage p : repGen.getHtmlPages()) {
			if (accept(p)) {
				// Aspect and link are joined with no separator; a null aspect becomes the text
				// "null" in front of the link.
				result.add(p.getAspect() + p.generateRef(callingPage, null));
			}
		}
		return result;
	}

	public ArrayList<String> getPagesFilter(String aspectFilter) {
		ArrayList<String> result = new ArrayList<String>();
		for (HtmlReportPage p : repGen.getHtmlPages()) {
			boolean isFiltered = false;
			try {
				if (accept(p)) {
					Class clazz = p.getClass();
					// If the page's class has no public no-argument getAspect, the
					// NoSuchMethodException is caught below and that page is skipped without a
					// message.
					Method getAspectMethod = clazz
							.getMethod("getAspect", null);
					if (getAspectMethod != null) {
						String aspect = p.getAspect();
						if (aspect == null) {
							// A page without an aspect matches any filter ending in "null", such
							// as "null" itself.
							if (aspectFilter.endsWith("null")) {
								result.add(p.generateRef(callingPage, null));
							}
						} else {
							isFiltered = aspect.equals(aspectFilter);
							if (isFiltered) {
								result.add(p.generateRef(callingPage, null));
							}
						}
					}
				}
			} catch (SecurityException se) {
				se.printStackTrace();
			} catch (NoSuchMethodException nsme) {

			}
		}
		return result;
	}

	public ArrayList<String> getPagesFilterCutted(String aspectFilter) {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> listAll = this.getPagesFilter(aspectFilter);
		// Example: with 8 matching pages the first 5 in generator order are copied; with 3, the
		// filtered list itself is returned.
		if (listAll.size() <= REPRESENTED_LIST) {
			result = listAll;
		} else {
			for (int i = 0; i < REPRESENTED_LIST; i++) {
				result.add(listAll.get(i));
			}
		}
		return result;
	}

	@Override
	public String getTitle() {
		return "Generated report";
	}

	public int getAspectCount(String aspectName) {
		return getPagesFilter(aspectName).size();
	}

	public int getTracesCount() {
		return SummaryCollector.getKeys().size();
	}

	public ArrayList<String> getSummaryKeys() {
		return summaryKeys;
	}

	public int getMaxStates() {
		int result = 0;
		for (String key : SummaryCollector.getKeys()) {
			String statesString = SummaryCollector.getAttrValue(key, "States");
			// Takes the digits before the first slash, so "12/40" gives 12; a value with no slash
			// makes substring throw, and parseInt throws on non-digits.
			int numberOfStates = Integer.parseInt(statesString.substring(0,
					statesString.indexOf("/")));
			if (numberOfStates > result) {
				result = numberOfStates;
			}
		}
		return result;
	}

	public String getMaxValue(String valueName) {
		int intResult = 0;
		String result = "unknown";
		for (String key : SummaryCollector.getKeys()) {
			String valueString = SummaryCollector.getAttrValue(key, valueName);
			int value = -1;
			int slashIndex = valueString.indexOf("/");
			// Only values with at least one character before the slash count, so "/5" and "5" are
			// skipped; if none count, "unknown" is returned. Because the test is >=, "0/5" alone
			// still yields "0".
			if (slashIndex > 0) {
				value = Integer.parseInt(valueString.substring(0,
						slashIndex));
				if (value >= intResult) {
					intResult = value;
					result = "" + intResult;
				}				
			}
		}
		return result;
	}

	/**
	 * Reads the number between ", " and " (" in the "Traversal" attribute, e.g. "x, 350 (y)" gives
	 * 350, and returns the largest; entries without a comma, or without " (" after it, are
	 * skipped.
	 */
	public int getMaxTime() {
		int result = 0;
		for (String key : SummaryCollector.getKeys()) {
			String timeString = SummaryCollector.getAttrValue(key, "Traversal");
			int commaIndex = timeString.indexOf(",");
			int bracketIndex = timeString.indexOf(" (", timeString.indexOf(","));
			// commaIndex is checked on its own because with no comma the bracket search starts at
			// -1, that is from the beginning, and could still find " (".
			if (commaIndex >= 0 && bracketIndex > 0) {
				String time = timeString.substring(commaIndex + 2, bracketIndex);
				int timeInt = Integer.parseInt(time);
				if (timeInt > result) {
					result = timeInt;
				}
			}
		}
		return result;
	}

	/**
	 * Appends eight fixed keys; each further call appends them again.
	 */
	public void setSummaryKeys() {
		summaryKeys.add("TestRun");
		summaryKeys.add("Errors");
		summaryKeys.add("Coverage");
		summaryKeys.add("States");
		summaryKeys.add("Transitions");
		summaryKeys.add("Nondeterminism");
		summaryKeys.add("Time");
		summaryKeys.add("Computers number");
	}

	public String getSummaryInfoValue(String key) {
		return summaryInfo.get(key);
	}

	public Map<String, String> getSummaryInfo() {
		return summaryInfo;
	}

	/**
	 * Stores the given map itself, so later changes by the caller are seen here.
	 */
	public void setSummaryInfo(Map<String, String> summaryInfo) {
		this.summaryInfo = summaryInfo;
	}

	public void setReportTypes(ArrayList<String> reportTypes) {
		this.reportTypes = reportTypes;
	}

	public ArrayList<String> getReportTypes() {
		return reportTypes;
	}

	public String getReportType() {
		return "summary";
	}

}
