/*
 * Stand-in for the PDOM (persistent DOM) store, an outside product: it does the real work on
 * plain XML files, parsed with the JDK's DOM parser.
 */
package com.britelin.pdom;

import com.britelin.xpath.XNode;

import org.w3c.dom.Node;

/**
 * A handle on an open document. A node's id is its order index, and its URI is the document's
 * URI followed by "#" and the id.
 */
public class PDOM {
	final PDocument doc;

	/** Throws ClassCastException for a node that is not a PNode. */
	public PDOM(Node node) {
		doc = ((PNode) node).document;
	}

	public PDocument getDocument() {
		return doc;
	}

	public XNode getXNode(int id) {
		return doc.nodeAt(id);
	}

	public void release() {
	}

	public static String getURI(Node n) {
		if (!(n instanceof PNode) || ((PNode) n).document.systemId == null)
			return null;
		PNode p = (PNode) n;
		return p == p.document ? p.document.systemId : p.document.systemId + "#" + p.orderIndex();
	}

	public static int getNodeId(Node n) {
		return n instanceof PNode ? ((PNode) n).orderIndex() : -1;
	}
}
