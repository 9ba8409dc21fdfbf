/*
 * Helpers for the tracer: build an ordered string map from alternating key and value arguments,
 * pick a trace file name from a pattern, and pass a message through a chain of filters.
 */
package com.galdafen.aspectrace;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class TraceUtils {

	/**
	 * Arguments are read two at a time as key then value, and the map keeps the order they were
	 * given in.
	 */
	public static LinkedHashMap<String, String> createStringMap(String... info) {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>(info.length / 2 + 1, 1.0f);

		for (int i = 0; i < info.length; i += 2)
			m.put(info[i], info[i + 1]);
		return m;
	}

	public static File resolveFilePattern(String pattern) {
		if (pattern.indexOf('*') < 0)
			return new File(pattern);

		int i = 0;

		while (true) {
			// Every '*' becomes the counter, so "trace*.xml" tries trace0.xml, then trace1.xml,
			// and so on, and returns the first name that does not exist yet.
			File f = new File(pattern.replace("*", Integer.toString(i)));

			if (!f.exists())
				return f;
			i++;
		}
	}

	public static AbstractTraceMessage applyFilters(List<MessageStreamFilter> filters, AbstractTraceMessage msg) {
		if (filters == null || filters.isEmpty())
			return msg;
		for (MessageStreamFilter f : filters) {
			// A filter may replace the message or return null to drop it, and a null stops the
			// chain at once.
			msg = f.filter(msg);
			if (msg == null)
				break;
		}
		return msg;
	}
}
