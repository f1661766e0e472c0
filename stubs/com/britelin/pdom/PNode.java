/*
 * Stand-in for the PDOM (persistent DOM) store, an outside product: it does the real work on
 * plain XML files, parsed with the JDK's DOM parser.
 */
package com.britelin.pdom;

import com.britelin.xpath.XNodeProxy;
import com.britelin.xpath.XSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A node of a PDocument. Each DOM node has one PNode (see PDocument.wrap), and all navigation
 * yields these canonical PNodes.
 */
public class PNode extends XNodeProxy {
	PDocument document;
	/** 0 only for the document; -1 until the document is numbered */
	long address = -1;
	int index;
	/** the parsed DOM node */
	public final Node dom;

	PNode(PDocument document, Node dom) {
		super(null, dom);
		this.document = document;
		this.dom = dom;
	}

	/** The position in document order: 0 for the document, an element's attributes after it. */
	int orderIndex() {
		document.number();
		return index;
	}

	long signature() {
		return -1;
	}

	boolean hasExpandedName(String ns, String local) {
		return xIsElementWithExpandedName(ns, local) || xIsAttributeWithExpandedName(ns, local);
	}

	public XSource xsource() {
		return document.source();
	}

	/** Every navigation inherited from XNodeProxy yields the canonical PNodes. */
	protected XNodeProxy proxy(Node n) {
		return document.wrap(n);
	}

	public Node getParentNode() {
		return document.wrap(dom.getParentNode());
	}

	public Document getOwnerDocument() {
		return this == document ? null : document;
	}

	public Element getOwnerElement() {
		return document.wrap(((Attr) dom).getOwnerElement());
	}

	public Node appendChild(Node n) {
		return document.changed(super.appendChild(n));
	}

	public Node insertBefore(Node n, Node ref) {
		return document.changed(super.insertBefore(n, ref));
	}

	public Node removeChild(Node n) {
		return document.changed(super.removeChild(n));
	}

	public Node replaceChild(Node n, Node old) {
		return document.changed(super.replaceChild(n, old));
	}
}
