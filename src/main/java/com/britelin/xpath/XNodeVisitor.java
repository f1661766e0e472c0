/*
 * Node walk callback: visit returns true to stop the walk.
 */
package com.britelin.xpath;

// Visitor API

public abstract class XNodeVisitor {
    public abstract boolean visit(XNode node);
}
