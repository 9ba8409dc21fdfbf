/*
 * Callbacks that OracleAdapter invokes for each decoded oracle event; formula values and formula
 * texts both arrive through processFormulaMessage.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.AspectListener;

public interface OracleListener extends AspectListener {
    void processOracleStart(OracleStartMessage msg);
    void processOracleEnd(OracleEndMessage msg);
    void processPreEnd(boolean verdict);
    void processPostEnd(boolean verdict);
    void processFormulaMessage(FormulaMessage msg);
    void processMark(MarkMessage msg);
}
