package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.requirement.DB;
import com.galdafen.aspectrace.requirement.DbInfo;
import com.galdafen.aspectrace.requirement.ReqInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static collector of summary information: trace summaries,
 * total coverages and requirement databases
 *
 */
public class SummaryCollector
{
    /**
     * Hash map, where
     * key = trace name
     * value = list of summary nodes
     */
    private static Map<String,ArrayList<TraceNode>> summaryCollector = new HashMap<String,ArrayList<TraceNode>>();
    /**
     * Each entry must read "covered / total", with one space on each side of the slash, because
     * getTotalCoverages parses that form.
     */
    static ArrayList<String> totalCoverages = new ArrayList<String>();
    static String currentTestName = "unknown";
    static String reportPath;

    static boolean tracingRequirements;

    public static boolean isTracingRequirements() {
        return tracingRequirements;
    }

    public static void setTracingRequirements(boolean tracingRequirements) {
        SummaryCollector.tracingRequirements = tracingRequirements;
    }

    public static ArrayList<ReqInfo> reqSummary = new ArrayList<ReqInfo>();

    public static HashMap<String, DbInfo> DbList = new HashMap<String, DbInfo>();

    public static HashMap<String, DB> allDbList = new HashMap<String, DB>();
    public static HashMap<String, DB> getAllDbList() {
        return allDbList;
    }
    public static void addToAllDBList(String idOrName, DB db) {
        allDbList.put(idOrName, db); 
    }

    public static String getCurrentTestName() {
        return currentTestName;
    }

    public static void setCurrentTestName(String currentTestName) {
        SummaryCollector.currentTestName = currentTestName;
    }

    public static void setTotalCoverage(String tc)
    {
        SummaryCollector.totalCoverages.add(tc);
    }

    /**
     * Method to get the sum of all collected total coverages.
     * Each collected entry has the form "covered / total".
     *
     * @return total coverage result
     */
    public static String getTotalCoverages()
    {
        String result =  "";
        // With no entries the result is "0 / 0", without a percentage.
        if (totalCoverages.size() > 0) {
            int ncovered = 0, ntotal = 0;
            for (String coverage : totalCoverages) {
                // The covered part ends one character before '/', and the total starts two
                // characters after it. Example: "12 / 40" gives 12 and 40.
                ncovered += Integer.parseInt(coverage.substring(0, coverage.indexOf('/') - 1));
                ntotal += Integer.parseInt(coverage.substring(coverage.indexOf('/') + 2));
            }
            result = "" + ncovered + " / " + ntotal;
            if (ntotal != 0) {
                // The percentage is an integer rounded down and is skipped when the total is 0.
                // Example: "3 / 4" and "5 / 6" give "8 / 10 (80%)".
                result += " (" + ((100*ncovered) / ntotal) + "%)";
            }
        }
        else
            result = "0 / 0";

        return result;
    }

    public static Map<String, ArrayList<TraceNode>> getSummaryCollector()
    {
        return summaryCollector;
    }

    public static void addToSummaryCollector(String key, ArrayList<TraceNode> fsmSummaryStack)
    {
        SummaryCollector.summaryCollector.put(key, fsmSummaryStack);
    }

    public static Set<String> getKeys()
    {
        return SummaryCollector.summaryCollector.keySet();
    }

    public static String getAttrValue(String traceName, String key) 
    {
        // The last node whose name matches wins. "unknown" is returned for an unknown trace, for
        // no match, or for a null value. The name attribute of each non-null node is compared with
        // equals, so it must not be null.
        String result = "unknown";

        if (getSummaryCollector().get(traceName) != null)
            for (TraceNode node : getSummaryCollector().get(traceName))
                if (node != null) {
                    if (node.getAttr("name").equals(key))
                        result = node.getAttr("value");
                }
        
        if (result == null) result = "unknown";

        return result;
    }

    public static ArrayList<ReqInfo> getReqSummary() {
        return reqSummary;
    }

    public static void setReqSummary (ArrayList<ReqInfo> r) {
        reqSummary = r;
    }

    public static void addToReqSummary (ReqInfo r) {
        reqSummary.add(r);
    }

    /**
     * A passed result is always added. A failed result is added if its id is new, turns an
     * existing passed entry into failed, and leaves an existing failed entry unchanged. Other
     * statuses are ignored for a known database. isPassed() must not return null.
     */
    public static void addToDbList(ReqInfo rinfo) {
        DbInfo base = DbList.get(rinfo.db);
        
        if (base != null) {
            if (rinfo.isPassed().equals("passed"))
                // add info in this base 
                base.addToContent(rinfo);
            else 
                if (rinfo.isPassed().equals("failed")) {
                    // there're 3 cases: 1. there is no requirement with this id
                    // 2. there is one requirement with this id and it is "failed" already
                    // 3. there is one requirement with this id and it is "passed" already
                    ReqInfo ri = base.getContent().get(rinfo.reqId);
                    
                    if (ri != null) {
                        // 1 req with such id now is in the list (i.e. it is 2 or 3)
                        if (ri.isPassed().equals("passed"))  
                            // the req was "passed" before, but now it is "failed" 
                            base.changeReqContentToFailed(rinfo);
                        // otherwise ri is "failed" already, nothing changes
                    }
                    else 
                        // there is no such req yet
                        base.addToContent(rinfo); // add new item to content
                }

        }
        else {
            // base == null, it means there is no this id in the list
            // so a new base of requirements should be added
            int p = 0, f=0;
            // A new database starts with one passed or one failed count from its first result, or
            // with zero of both for any other status.
            if (rinfo.isPassed().equals("failed")) f++;
            if (rinfo.isPassed().equals("passed")) p++;
            DbInfo newbase = new DbInfo(rinfo.db, p, f);
            newbase.addToContent(rinfo);
            DbList.put(rinfo.db, newbase);
        }
    }

    public static void setReportPath(String repdir) {
        reportPath = repdir; 
    }

    // "../" repeated num times
    public static String getRelativePath(int num) {                                
        // Example: 2 gives "../../", and 0 or less gives "".
        String result = "";
        for (int i = 0; i < num; i++) result += "../";
        return result;
    }

    public static HashMap<String, DbInfo> getDbList() {
        return DbList;
    }

}
