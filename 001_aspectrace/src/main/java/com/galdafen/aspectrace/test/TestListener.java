/*
 * Callbacks for the start and end of a named test, with its verdict.
 */
package com.galdafen.aspectrace.test;

import com.galdafen.aspectrace.AspectListener;

public interface TestListener
	extends AspectListener
{
	void processTestStart(String name);

	void processTestEnd(String name, boolean verdict);
}
