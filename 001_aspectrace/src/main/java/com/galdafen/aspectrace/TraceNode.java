/*
 * Represents an XML-like trace element: either a named node with an attribute map and child list,
 * or a nameless text node holding only a string. Nodes start mutable; setReady swaps missing or
 * empty collections for immutable empty ones through the whole subtree, and the mutators cope with
 * that by copying a collection that rejects a change into a fresh mutable one and retrying.
 */
package com.galdafen.aspectrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TraceNode {
    String name;
    String text;

    Map<String, String> attrs;
    List<TraceNode> children;

    /**
     * Default ctor - disabled
     */
    TraceNode() {
        // avoid construction from outside package
    }

    /**
     * Constructor
     * 
     * @param name
     */
    public TraceNode(final String name) {
        // The casts select the map-and-children constructor, leaving attributes and children null.
        this(name, (Map<String, String>) null, (TraceNode[]) null);
    }

    /**
     * Constructor
     * 
     * @param name
     * @param attrname
     * @param attrValue
     */
    public TraceNode(final String name, final String attrname, final String attrValue) {
        this(name, Collections.singletonMap(attrname, attrValue), (TraceNode[]) null);
    }

    /**
     * Constructor
     * 
     * @param name
     * @param attrs
     */
    public TraceNode(final String name, final String... attrs) {
        this(name, TraceUtils.createStringMap(attrs));
    }

    /**
     * Constructor
     * 
     * @param name
     * @param attrs
     * @param children
     */
    public TraceNode(final String name, final Map<String, String> attrs, final TraceNode... children) {
        // The attribute map is kept by reference, not copied; children are copied into a new list
        // only when at least one is given, otherwise the field stays null until getChildren or
        // addChild fills it.
        this.name = name;
        this.attrs = attrs;
        if (children != null && children.length > 0) {
            this.children = new ArrayList<TraceNode>(children.length);
            for (int i = 0; i < children.length; i++) {
                this.children.add(children[i]);
            }
        }
    }

    /** Creates node that has no tag, only text inside. */
    public static TraceNode createTextNode(final String text) {
        // The name stays null, so isNode is false and isText is true, which is how
        // Parameter.fromNode recognises a value child.
        final TraceNode n = new TraceNode();
        n.text = text;
        return n;
    }

    /** Creates named node with a single text child. */
    public static TraceNode createNodeWithText(final String name, final String text) {
        return new TraceNode(name, null, createTextNode(text));
    }

    /**
     * Make this node "read-only" and all descendant nodes also read-only.
     * For handcrafted TraceNode it's better to call this method to ensure
     * that attributes and children are immutable.
     */
    protected void setReady() {
        // Only null or empty collections are replaced with immutable empty ones; non-empty
        // attribute maps and child lists are left as they are, and the call recurses into every
        // child.
        if (attrs == null || attrs.size() == 0) {
            attrs = Collections.emptyMap();
        }

        if (children == null || children.size() == 0) {
            children = Collections.emptyList();
        } else {
            for (final TraceNode n : children) {
                n.setReady();
            }
        }
    }

    public boolean isNode() {
        return name != null;
    }

    public String getName() {
        return name;
    }

    public boolean isText() {
        return text != null;
    }

    public String getText() {
        return text;
    }

    public Map<String, String> getAttrs() {
        return attrs;
    }

    public String getAttr(final String attrName) {
        return attrs.get(attrName);
    }

    public void setAttr(final String name, final String value) {
        if (attrs == null) {
            attrs = new LinkedHashMap<String, String>();
        }

        // Maps such as the emptyMap from setReady or the singletonMap from the three-string
        // constructor throw on put; the LinkedHashMap copy keeps insertion order, so a node built
        // as ("op","id","1") then given setAttr("x","2") ends with {id=1, x=2}.
        try {
            attrs.put(name, value);
        } catch (UnsupportedOperationException e) {
            attrs = new LinkedHashMap<String, String>(attrs);
            attrs.put(name, value);
        }
    }

    public void removeAttr(final String name) {
        if (attrs == null) {
            return;
        }

        // Same copy-on-failure path as setAttr, so removing from an immutable map works and leaves
        // a mutable LinkedHashMap behind.
        try {
            attrs.remove(name);
        } catch (UnsupportedOperationException e) {
            attrs = new LinkedHashMap<String, String>(attrs);
            attrs.remove(name);
        }
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public List<TraceNode> getChildren() {
        // A missing list becomes the immutable empty list; addChild replaces it with a real list
        // on the first add.
        if (children == null) {
            children = Collections.emptyList();
        }
        return children;
    }

    public TraceNode getChild(final int index) throws IndexOutOfBoundsException {
        return children.get(index);
    }

    public void addChild(final TraceNode child) {
        if (children == null) {
            children = new ArrayList<TraceNode>();
        }

        try {
            children.add(child);
        } catch (final UnsupportedOperationException e) {
            // Reached when children is the immutable list from setReady or getChildren; the copy
            // leaves room for four more children before it grows.
            final ArrayList<TraceNode> ch = new ArrayList<TraceNode>(children.size() + 4);
            if (!children.isEmpty()) {
                ch.addAll(children);
            }
            ch.add(child);
            children = ch;
        }
    }

    public void addTextChild(final String text) {
        addChild(createTextNode(text));
    }

    @Override
    public String toString() {
        return "TraceNode " + name + ' ' + attrs;
    }
}
