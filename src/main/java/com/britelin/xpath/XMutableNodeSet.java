/*
 * Abstract base for growable node sets whose storage is left to subclasses; asObject yields the
 * set itself, and nodes are added either as an XNode or as a DOM Node paired with its XSource.
 */
package com.britelin.xpath;

import org.w3c.dom.Node;

/**
 * Represents a mutable set of nodes.
 */
public abstract class XMutableNodeSet extends XValue implements NodeSet,XResult {

	XMutableNodeSet() {
		/* package protected */
	}
	
	public Object asObject() {
		return this;
	}
	
	public abstract void add(XNode newNode);
	
	public abstract void add(XSource source, Node newNode);
	
	public abstract int getLength();
	
	public abstract Node item(int index);
	
	public abstract XNode xitem(int index);

	public abstract void append(XNode node);

	public abstract int indexOf(XNode node);

	public abstract XSource source(int i);

	public abstract void append(XSource source, Node node);
}
