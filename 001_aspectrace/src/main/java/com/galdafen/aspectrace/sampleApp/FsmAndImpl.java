package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.fsm.FsmEndMessage;
import com.galdafen.aspectrace.fsm.FsmStateMessage;
import com.galdafen.aspectrace.fsm.TransitionMessage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.impl.ImplListener;
import com.galdafen.aspectrace.impl.MethodEndMessage;
import com.galdafen.aspectrace.impl.MethodStartMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Impl calls are written between FSM steps, so both kinds of execution appear in order on one
 * page.
 */
public class FsmAndImpl extends FsmGraphProcessor implements ImplListener {

    /*
     * Impl methods are logged in order to be able to show clients FSM execution
     * and implementation execution in parallel. Each FSM page has a buffer with all
     * logged impl operations since the last FSM operation on its channel; it is
     * flushed into that page at the next FSM operation.
     */
    Map<FsmPage, StringWriter> implBuffs = new HashMap<FsmPage, StringWriter>();

    private StringWriter implBuff(FsmPage page) {
        StringWriter implBuff = implBuffs.get(page);
        if (implBuff == null) {
            implBuff = new StringWriter();
            implBuffs.put(page, implBuff);
        }
        return implBuff;
    }

    public FsmAndImpl(ReportGenerator rg, ErrorCollector ec) {
        super(rg, ec); 
    }

    // ---------- ImplListener interface
    
    public void processMethodStart(MethodStartMessage msm) {
        // Only calls on channels that already have an FSM page are buffered, each for its page.
        FsmPage page = curPage.get(msm.getChannel());
        // skip calls on channels where no FSM is started
        if (page == null) {
            return;
        }                            

        PrintWriter implW = new PrintWriter(implBuff(page));
        implW.print("<i>Impl call: " + msm.getSignature() + ": " + Arrays.toString(msm.getParameters()));
        implW.println("<br/></i>");
    }

    public void processMethodEnd(MethodEndMessage mem) {
        FsmPage page = curPage.get(mem.getChannel());
        // skip calls on channels where no FSM is started
        if (page == null) {
            return;
        }                            
        
        PrintWriter implW = new PrintWriter(implBuff(page));
        implW.println("<i>");
        if (mem.getException() != null)
            implW.print("... exception: " + mem.getException());
        else if (mem.getRetVal() != null)
            implW.print("... return: " + mem.getRetVal());
        else
            implW.print("... returned normally");
        implW.println("<br/></i>");
    }
    
    
    // ---------- Interception of FsmListener methods
    
    private void flushBuffer(FsmPage page) {
        StringWriter implBuff = implBuff(page);
        page.getPw().print(implBuff.toString());
        // The buffer is reset after each flush, so no impl line is written twice.
        implBuff.getBuffer().setLength(0);
    }
    
    @Override
    public void processStateMessage(FsmStateMessage msg) {
        flushBuffer(curPage.get(msg.getChannel()));
        super.processStateMessage(msg);
    }

    @Override
    public void processTransitionMessage(TransitionMessage msg) {
        FsmPage page = curPage.get(msg.getChannel());
        // At the start of a transition, earlier impl output comes before the transition. At its
        // end, the calls made during the transition come after the superclass output.
        if (msg.isStart()) {
            flushBuffer(page);
            super.processTransitionMessage(msg);
        } else {
            super.processTransitionMessage(msg);
            flushBuffer(page);
        }
    }

    @Override
    public void processFsmEnd(FsmEndMessage msg) {
        // Pending output is flushed before the superclass handles the end of the FSM, so it still
        // reaches the page.
        flushBuffer(curPage.get(msg.getChannel()));
        super.processFsmEnd(msg);
    }



}
