package com.galdafen.aspectrace.requirement;

/**
 * Marks readers of the requirement database XML: root <requality>, one <req qid="..."> per
 * requirement with <name>, <desc> and <ldesc> children.
 */
public interface XmlReqDBConstants {
}
