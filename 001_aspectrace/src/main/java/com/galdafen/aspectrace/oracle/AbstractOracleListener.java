/*
 * Implements every OracleListener callback, including the two inherited from AspectListener, as an
 * empty method, so a subclass overrides only the events it needs and ignores the rest.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;

public abstract class AbstractOracleListener implements OracleListener {
    @Override
    public void processOracleStart(OracleStartMessage msg) {
    }

    @Override
    public void processOracleEnd(OracleEndMessage msg) {
    }

    @Override
    public void processFormulaMessage(FormulaMessage msg) {
    }

    @Override
    public void processMark(MarkMessage msg) {
    }

    @Override
    public void processPostEnd(boolean verdict) {
    }

    @Override
    public void processPreEnd(boolean verdict) {
    }

    @Override
    public void processTagChange(TagMessage msg) {
    }

    @Override
    public void attachedToAdapter(String aspect, AspectAdapter adapter) {
    }
}
