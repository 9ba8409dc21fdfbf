/*
 * Holds one of two kinds of formula record that share an id: a truth value (isValue true, from a
 * "formula" node) or the formula's text (from a "formula-meaning" node); the field of the other
 * kind keeps its default, false or null.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.AspectMessage;

public class FormulaMessage extends AspectMessage {
    int id;

    boolean isValue;

    boolean value;

    String formula;

    FormulaMessage(OracleAdapter adapter, boolean isValue) {
        super(adapter);
        this.isValue = isValue;
    }

    public int getId() {
        return id;
    }

    public boolean isValue() {
        return isValue;
    }

    public boolean isFormula() {
        return !isValue;
    }

    public boolean getValue() {
        return value;
    }

    public String getFormula() {
        return formula;
    }
}
