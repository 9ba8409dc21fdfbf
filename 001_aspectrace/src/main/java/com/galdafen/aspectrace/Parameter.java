/*
 * Holds a typed, named trace parameter whose value is stored as a string, and converts it to and
 * from a "param" TraceNode. toNode writes type and name as attributes and the value as one text
 * child; fromNode reads that same shape back, so a round trip keeps all three fields, with absent
 * ones staying null.
 */
package com.galdafen.aspectrace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parameter {
    protected String type;
    protected String name;
    protected String value;

    public Parameter(final String type, final String name, final Object value) {
        this.type = type;
        this.name = name;
        // A non-null value is stored in its String.valueOf form, so an Integer 5 becomes "5"; null
        // stays null rather than the text "null".
        this.value = value == null ? null : String.valueOf(value);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Parameter " + (type == null ? "" : type) + ' ' + name + '=' + value;
    }

    public TraceNode toNode() {
        // Capacity 2 with load factor 1.0 holds both possible attributes without rehashing.
        final Map<String, String> attrs = new HashMap<String, String>(2, 1.0f);
        if (type != null) {
            attrs.put("type", type);
        }
        if (name != null) {
            attrs.put("name", name);
        }

        final TraceNode node = new TraceNode("param", attrs);
        if (value != null) {
            node.addTextChild(value);
        }
        return node;
    }

    /** Get object from XML node */
    public static Parameter fromNode(final TraceNode n) throws IllegalArgumentException {
        if (!"param".equals(n.name)) {
            throw new IllegalArgumentException("Parameter expected");
        }

        String value = null;
        final List<TraceNode> children = n.getChildren();
        // No children give a null value and one text child gives its text; a single non-text child
        // falls through into default and is rejected just like two or more children.
        switch (children.size()) {
            case 0:
                break;
            case 1:
                final TraceNode child = children.get(0);
                if (child.isText()) {
                    value = children.get(0).getText();
                    break;
                }
            default:
                throw new IllegalArgumentException("Unexpected child of parameter node");
        }

        return new Parameter(n.getAttr("type"), n.getAttr("name"), value);
    }
}
