/*
 * Reports a mark or branch passed in oracle code; OracleAdapter sets kind to one of the two
 * constants, which are also the trace node names.
 */
package com.galdafen.aspectrace.oracle;

import com.galdafen.aspectrace.AspectMessage;

public class MarkMessage extends AspectMessage {
    String kind;
    public static final String BRANCH = "branch";
    public static final String MARK = "mark";
    String name;

    MarkMessage(OracleAdapter adapter) {
        super(adapter);
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }
}
