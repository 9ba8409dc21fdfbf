/*
 * Traces the marks and branches of an oracle and records each branch as a coverage element whose
 * chain is the branch followed by every mark traced so far on this object. With a
 * CoverageStructure the element must already exist in it; with only a signature it is traced under
 * the name "marked path:" plus that signature.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.coverage.CoverageTracer;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageStructure;

import java.util.ArrayList;
import java.util.List;

public class MarkedPath {
    public static final String CS_PREFIX = "marked path:";

    String signature;
    CoverageStructure cs;

    List<String> marks = new ArrayList<String>();

    public MarkedPath(String signature) {
        this.signature = signature;
    }

    public MarkedPath(CoverageStructure cs) {
        if (!cs.getTargetAspect().equals(OracleTracer.ASPECT))
            throw new IllegalArgumentException("Oracle coverage structure required");
        this.cs = cs;
    }

    public void traceMark(String mark) {
        OracleTracer.traceMark(mark);
        // Nothing in this class clears the list, so each later branch keeps every earlier mark.
        marks.add(mark);
    }

    public void traceBranch(String branch) {
        OracleTracer.traceBranch(branch);
        // Element chain: the branch first, followed by the marks passed so far
        int l = marks.size() + 1;
        // With marks "a" and "b" traced and branch "x", the chain is {"branch x", "a", "b"}.
        String[] chain = new String[l];
        chain[0] = MarkMessage.BRANCH + ' ' + branch;
        for (int i = 1; i < l; i++) {
            chain[i] = marks.get(i-1);
        }
        if (cs != null) {
            CoverageElement ce = cs.findElement(chain);
            if (ce == null) {
                throw new IllegalArgumentException("Marked path not in coverage structure: " + marks);
            }
            CoverageTracer.traceCoverageElement(ce);
        } else {
            CoverageTracer.traceCoverageElement(OracleTracer.ASPECT, CS_PREFIX + signature, chain);
        }
    }
}
