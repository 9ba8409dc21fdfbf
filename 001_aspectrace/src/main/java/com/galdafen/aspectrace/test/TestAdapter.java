/*
 * Turns trace messages of the "test" aspect back into calls on each listener from getListeners().
 * A "start" node becomes processTestStart and an "end" node becomes processTestEnd, using the name
 * and verdict attributes that TestTracer writes.
 */
package com.galdafen.aspectrace.test;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TraceMessage;

import java.util.List;

public class TestAdapter
	extends AspectAdapter
{
	@Override
	public String getAspect()
	{
		return TestTracer.ASPECT;
	}

	@Override
	public Class<TestListener> getListenerClass()
	{
		return TestListener.class;
	}

	@Override
	protected void processMessage(TraceMessage msg)
		throws IllegalArgumentException
	{
		super.processMessage(msg);

		String msgName = msg.getName();
		if (msgName.equals("start")) {
			String name = msg.getAttr("name");
			for (TestListener lst : getListeners())
				lst.processTestStart(name);
		}
		else if (msgName.equals("end")) {
			String name = msg.getAttr("name");
			// Boolean.parseBoolean yields true only for "true", ignoring case; a missing or other
			// value gives false.
			boolean verdict = Boolean.parseBoolean(msg.getAttr("verdict"));
			for (TestListener lst : getListeners())
				lst.processTestEnd(name, verdict);
		}
		else
			throw new IllegalArgumentException("Unsupported test node: " + msgName);
	}

	@Override
	protected List<TestListener> getListeners()
	{
		return (List<TestListener>) super.getListeners();
	}
}
