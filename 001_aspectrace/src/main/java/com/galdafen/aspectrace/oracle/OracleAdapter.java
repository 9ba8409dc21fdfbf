/*
 * Decodes trace messages of the oracle aspect and dispatches them to every registered
 * OracleListener: the start and end of an oracle call, pre- and postcondition verdicts, formula
 * values and formula texts, and marks and branches. Start and end ids are optional and default to
 * -1, while formula ids are required. An unknown node name or a non-numeric id throws
 * IllegalArgumentException.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.Parameter;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;

import java.util.List;

public class OracleAdapter extends AspectAdapter {
    @Override
    public String getAspect() {
        return OracleTracer.ASPECT;
    }

    @Override
    public Class<OracleListener> getListenerClass() {
        return OracleListener.class;
    }

    @Override
    protected void processMessage(TraceMessage msg) throws IllegalArgumentException {
        super.processMessage(msg);
        String msgName = msg.getName();
        if (msgName.equals("start")) {
            OracleStartMessage osm = new OracleStartMessage(this);
            osm.signature = msg.getAttr("name");
            String id = msg.getAttr("id");
            if (id != null)
                try {
                    osm.id = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid start id:" + id, e);
                }
            for (TraceNode n : msg.getNode().getChildren()) {
                osm.parameters.add(Parameter.fromNode(n));
            }
            for (OracleListener lst: getListeners()) {
                lst.processOracleStart(osm);
            }
        } else if (msgName.equals("end")) {
            OracleEndMessage oem = new OracleEndMessage(this);
            oem.signature = msg.getAttr("name");
            String id = msg.getAttr("id");
            if (id != null)
                try {
                    oem.id = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid end id:" + id, e);
                }
            for (OracleListener lst: getListeners()) {
                lst.processOracleEnd(oem);
            }
        } else if (msgName.equals("pre")) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
            // other verdict reports false rather than throwing.
            boolean verdict = Boolean.parseBoolean(msg.getAttr("verdict"));
            for (OracleListener lst: getListeners()) {
                lst.processPreEnd(verdict);
            }
        } else if (msgName.equals("post")) {
            boolean verdict = Boolean.parseBoolean(msg.getAttr("verdict"));
            for (OracleListener lst: getListeners()) {
                lst.processPostEnd(verdict);
            }
        } else if (msgName.equals("formula")) {
            FormulaMessage fMsg = new FormulaMessage(this, true);
            // Unlike the start and end ids, a missing or non-numeric id here throws a plain
            // NumberFormatException, which is still an IllegalArgumentException.
            fMsg.id = Integer.parseInt(msg.getAttr("id"));
            fMsg.value = Boolean.parseBoolean(msg.getAttr("value"));
            for (OracleListener lst: getListeners()) {
                lst.processFormulaMessage(fMsg);
            }
        } else if (msgName.equals("formula-meaning")) {
            // A false flag marks the text form; listeners must check isValue to tell it from the
            // value form, since both share processFormulaMessage and the id.
            FormulaMessage fMsg = new FormulaMessage(this, false);
            fMsg.id = Integer.parseInt(msg.getAttr("id"));
            fMsg.formula = msg.getAttr("formula");
            for (OracleListener lst: getListeners()) {
                lst.processFormulaMessage(fMsg);
            }
        } else if (msgName.equals(MarkMessage.MARK) || msgName.equals(MarkMessage.BRANCH)) {
            MarkMessage mMsg = new MarkMessage(this);
            // Sets kind to the matching constant, so a "branch" node gives kind BRANCH and takes
            // its name from the node's name attribute.
            mMsg.kind = msgName.equals(MarkMessage.MARK) ? MarkMessage.MARK : MarkMessage.BRANCH;
            mMsg.name = msg.getAttr("name");
            for (OracleListener lst: getListeners()) {
                lst.processMark(mMsg);
            }
        } else
            throw new IllegalArgumentException("Unsupported oracle node: " + msgName);
    }

    /**
     * The unchecked cast relies on every registered listener implementing OracleListener; a
     * listener of another type fails only when it is called.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<OracleListener> getListeners() {
        return (List<OracleListener>) super.getListeners();
    }
}
