/*
 * Handles trace messages of the requirement aspect according to the message name. A start message
 * is forwarded to the listeners. A db message parses the requirements XML at its location,
 * registers the resulting DB in SummaryCollector and then notifies the listeners. Pass and fail
 * messages notify the listeners and record a ReqInfo for the current test through
 * SummaryCollector.addToDbList. Any other name raises IllegalArgumentException.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class RequirementAdapter extends AspectAdapter {

	@Override
	public String getAspect() {
		return "requirement";
	}

	@Override
	public Class<RequirementListener> getListenerClass() {
		return RequirementListener.class;
	}

	@Override
	protected void processMessage(TraceMessage msg)
		throws IllegalArgumentException
	{
		super.processMessage(msg);
		String msgName = msg.getName();
		if (msgName.equals("start")) {
			RequirementStartMessage reqMsg = new RequirementStartMessage(this);
			reqMsg.name = msg.getAttr("name");
			for (RequirementListener lst : getListeners())
				lst.processRequirementStart(reqMsg);
		} else if (msgName.equals("db")) {
			String id = msg.getAttr("dbid");
			String dbName = msg.getAttr("name");
			String location = msg.getAttr("location");
			
			// Parse failures are only printed: the DB is still registered with whatever entries
			// were put into base before the error, possibly none.
			HashMap<String, DBEntry> base = new HashMap<String, DBEntry>();
			XmlBdParser xbp = new XmlBdParser(location);
			try{
				xbp.process(id, base);
			} catch (IllegalStateException ise){
				ise.printStackTrace();
			}
			catch (IllegalArgumentException iae){
				iae.printStackTrace();
			}
			catch (IOException ioe){
				ioe.printStackTrace();
			}
			
			DB db = new DB(id, dbName, location, base);
			SummaryCollector.addToAllDBList(id, db);
			
			for (RequirementListener lst : getListeners())
				lst.processRequirementDb(id, dbName, location);
		} else if (msgName.equals("pass")) {
			String id = msg.getAttr("qid");
			String name = msg.getAttr("name");
			String db = msg.getAttr("db");
			
			for (RequirementListener lst : getListeners()){
				// Listeners get the qid attribute as is, null when the message has none, even
				// though the record below falls back to name.
				lst.processRequirementPassed(id, db);
			}
			
			// The pass is attributed to whatever test SummaryCollector reports as current when the
			// message arrives.
			String testName = SummaryCollector.getCurrentTestName();
			
			ReqInfo reqInfo;
			
			// A pass is recorded under qid when it is present, otherwise under name, as a fail is.
			if (id==null){
				reqInfo = new ReqInfo(name, db, "-", testName, "passed");	
			}else{
				reqInfo = new ReqInfo(id, db, "-", testName, "passed");
			}
			
			SummaryCollector.addToDbList(reqInfo);
		} else if (msgName.equals("fail")) {
			String id = msg.getAttr("qid");
			String name = msg.getAttr("name");
			String db = msg.getAttr("db");
			
			String message = null;
			// Each child node triggers one failure notification with its text; message ends as the
			// last child's text and stays null if there are no children, which gives one
			// notification without a message.
			for (TraceNode n : msg.getChildren()) {
				// Each listener is called once per child, so a fail with three children reaches
				// each listener three times.
				message = n.getText();
			
				for (RequirementListener lst : getListeners())
					lst.processRequirementFailed(id, db, message);
			}
			// This if guards only the loop below it; the recording that follows runs for every
			// fail message, with or without children.
			if (msg.getChildren().isEmpty())
				for (RequirementListener lst : getListeners())
					lst.processRequirementFailed(id, db, null);
				
				// message is non-null only when the last child had text; the record then uses qid,
				// falling back to name.
				if (message != null){
					String testName = SummaryCollector.getCurrentTestName();
					
					ReqInfo reqInfo;
					
					if (id!=null){
						reqInfo = new ReqInfo(id, db, "-", testName, "failed");
					}else{
						reqInfo = new ReqInfo(name, db, "-", testName, "failed");
					}
					
					SummaryCollector.addToDbList(reqInfo);
				} else
				{
					// Without message text the record always uses qid, even when it is null,
					// unlike the branch above.
					String testName = SummaryCollector.getCurrentTestName();
					ReqInfo reqInfo = new ReqInfo(id, db, "-", testName, "failed");
					SummaryCollector.addToDbList(reqInfo);		
				}
			
		} else {
			throw new IllegalArgumentException("Unsupported test node: "+msgName);
		}
	}
	
	@Override
	protected List<RequirementListener> getListeners() {
		// The cast is unchecked, so a listener of another type would fail only when one of the
		// loops above reaches it.
		return (List<RequirementListener>)super.getListeners();
	}
}
