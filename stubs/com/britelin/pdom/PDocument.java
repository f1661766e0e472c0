/*
 * Stand-in for the PDOM (persistent DOM) store, an outside product: it does the real work on
 * plain XML files, parsed with the JDK's DOM parser.
 */
package com.britelin.pdom;

import com.britelin.xpath.XSource;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A document: a parsed file (ordered by node numbers) or a new in-memory one (unordered). It
 * keeps one PNode per DOM node and numbers them in document order when first asked.
 */
public class PDocument extends PNode implements Document {
	boolean indexOrdered;
	int indexType;
	String systemId;
	/** the file's modification time when it was parsed */
	long modified;
	final IdentityHashMap nodes = new IdentityHashMap();
	/** the PNodes by order index, or null until numbered */
	ArrayList byIndex;
	XSource source;

	PDocument(Document dom, String systemId, boolean ordered) {
		super(null, dom);
		document = this;
		address = 0;
		this.systemId = systemId;
		indexOrdered = ordered;
		indexType = 1;
		nodes.put(dom, this);
	}

	/** Returns the one PNode of a node of this document (null for null). */
	public PNode wrap(Node n) {
		if (n == null)
			return null;
		PNode p = (PNode) nodes.get(n);
		if (p == null)
			nodes.put(n, p = new PNode(this, n));
		return p;
	}

	PNode changed(Node n) {
		byIndex = null;
		return wrap(n);
	}

	void number() {
		if (byIndex != null)
			return;
		byIndex = new ArrayList();
		number(this);
	}

	private void number(PNode n) {
		n.address = n.index = byIndex.size();
		byIndex.add(n);
		NamedNodeMap atts = n.dom.getAttributes();
		for (int i = 0; atts != null && i < atts.getLength(); i++) {
			PNode a = wrap(atts.item(i));
			a.address = a.index = byIndex.size();
			byIndex.add(a);
		}
		for (Node c = n.dom.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() != DOCUMENT_TYPE_NODE)
				number(wrap(c));
	}

	PNode nodeAt(int index) {
		number();
		return index >= 0 && index < byIndex.size() ? (PNode) byIndex.get(index) : null;
	}

	XSource source() {
		if (source == null)
			source = PSourceFactory.createSource(this);
		return source;
	}

	public Element getDocumentElement() {
		return wrap(((Document) dom).getDocumentElement());
	}

	public Element getElementById(String id) {
		return wrap(((Document) dom).getElementById(id));
	}
}
