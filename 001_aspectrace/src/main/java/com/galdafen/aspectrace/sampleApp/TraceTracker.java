/*
 * Prints the start and end of trace processing to standard output and keeps the current trace
 * description in between. While it is set, getRelated supplies one HTML report page showing that
 * description and the requested channel.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.common.AbstractCommonListener;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.ref.ContextProvider;

import java.io.PrintWriter;

/**
 * Track events of AspectRace and provide related reports
 *
 */
public class TraceTracker
	extends AbstractCommonListener
	implements ContextProvider<HtmlReportPage>
{
	String	traceDesc	= null;

	@Override
	public void processingStarted(String traceDesc)
	{
		this.traceDesc = traceDesc;
		System.out.println("Trace processing started: " + traceDesc);
	}

	@Override
	public void processingFinished(String traceDesc, boolean normally)
	{
		System.out.println("Trace processing finished: " + traceDesc);
		this.traceDesc = null;
	}

	@Override
	public HtmlReportPage[] getRelated(String channel, final HtmlReportPage target)
	{
		// Gives null, not an empty array, when no trace is being processed.
		if (traceDesc == null)
			return null;

		// Copied so the page keeps the description even after processingFinished clears the field.
		final String desc = traceDesc;
		return new HtmlReportPage[] { new HtmlReportPage() {
			@Override
			public void generatePageBody(PrintWriter pw)
			{
				pw.println("<table class=\"section\" width=\"100%\">");
				pw.println("<tr><th>Trace");
				pw.println("<tr><td>" + encodeSimple(desc));
				pw.println("<tr><th>Channel");
				pw.println("<tr><td>" + encodeSimple(channel));
				pw.println("</table>");
			}
		} };
	}
}
