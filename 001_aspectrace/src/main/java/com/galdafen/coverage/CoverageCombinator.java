package com.galdafen.coverage;

/**
 * How the fields of a coverage class combine into values.
 */
public enum CoverageCombinator {
    /** One value for each combination of field values; the counts multiply. */
    PRODUCT,
    /** Exactly one field holds a value; the counts add up. */
    UNION
}
