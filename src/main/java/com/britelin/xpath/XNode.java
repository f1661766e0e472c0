package com.britelin.xpath;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * A common base class for DOM tree nodes built around the XPath 
 * data model.
 */
public abstract class XNode implements Node {
	
	// interpretation as XPath namespace node
	public boolean xIsNamespace() { return false; }

	// interpretation as text node
	public boolean xIsText() { return false; }
	
	// interpretation as root node
	public boolean xIsRoot() { return false; }
	
	// whether the node is a member of the tree
	public boolean xIsTreeMember() { return true; }
	
	public boolean xIsAttribute() { return false; }
	
	public boolean xIsElement() { return false; }
	
	public boolean xMayBeHasChildren() { return false; }
	
	/** Fast test for the namespace URI. */
	public boolean xHasNamespaceURI(final String namespace) { return false; }

	/** Fast test for the local name. */
	public boolean xHasLocalName(final String localName) { return false; }
	
	/** Fast test for processing instructions. */
	public boolean xIsPI(final String name) { return false; }
	
	/**  returns true if <EM>xIsElement()</EM> and QName matches */
	public boolean xIsElementWithExpandedName(String namespaceURI, String localName) { return false; }
	
	/**  returns true if <EM>xIsAttribute()</EM> and QName matches */
	public boolean xIsAttributeWithExpandedName(String namespaceURI, String localName) { return false; }
	
	//
	// allows to access an element's attribute without allocating Attr objects  
	//
	public XNode xattribute(final String namespaceURI, final String localName) {
		return null;
	}

	public XNodeIterator xattributes() {
		return XNodeIterator.EMPTY;
	}

	/** Returns the root node of the tree, i.e. the topmost ancestor reached via
	 * <EM>xparent()</EM>, or this node if it has no parent. */  
	public XNode xroot() {
		XNode n= this;
		// Follows xparent() until it returns null. A node with no parent is its own root.
		for (XNode p= this.xparent(); p != null; p= p.xparent()) {
			n= p;
		}
		return n;
	}

	/** Returns the document node of this node. */
	public abstract XNode xdocument();

	/**
	 * The parent of this node, or <code>null</code> if it has none.
	 */
	public abstract XNode xparent();

	/** Return a child iterator for this node. */
	public XNodeIterator xchildren(long evaluationMask, boolean reverse) {
		return XNodeIterator.EMPTY;
	}

	/** A convenience method which calls the more general <EM>xchildren(0, false)</EM>. */
	public XNodeIterator xchildren() {
		// Mask 0 and reverse false are the neutral arguments.
		return xchildren(0L, false);
	}
	
	/**
	 * The default visits nothing and reports no acceptance. Nodes with children must override it.
	 */
	public boolean acceptChildVisitor(long evaluationMask, XNodeVisitor visitor, boolean reverse) {
		return false;
	}


	public boolean acceptDescendantVisitor(long evaluationMask, XNodeVisitor visitor, boolean reverse) {
		return false;
	}

	public boolean acceptSiblingVisitor(long evaluationMask, XNodeVisitor visitor, boolean reverse, boolean farthestFirst) {
		return false;
	}

	/** Obtain a sibling iterator for this node. */
	public abstract XNodeIterator xsiblings(long evaluationMask, boolean reverse, boolean farthestFirst);

	/** Return an optimization signature describing the node; 0 by default. */
	public long xsignature() {
		return 0L; 
	}

	/**
	 * Returns the text representation to use in XPath evaluation contexts;
	 * by default the node value.
	 */
	public String xstring() { 
		// For node types whose DOM node value is null, such as elements, this returns null unless
		// overridden.
		return getNodeValue(); 
	}
	
	protected static XNodeVisitor getXStringVisitor() {
		return new TextContentVisitor(); 
	}
	
	/**
	 * Concatenates the values of all text nodes reached by a forward descendant walk. It returns
	 * "" when none are found, including when the default walk visits nothing.
	 */
	protected static String xstring(XNode parent) {
		TextContentVisitor visitor= new TextContentVisitor(); 
		parent.acceptDescendantVisitor(0L, visitor, false);
		return visitor.toString();
	}

	/** Return the tree this node is part of. */  
	public abstract XSource xsource();
	
	/** Compare two nodes using document order; nodes of different sources are ordered by source id. */
	public final int compareDocOrder(XNode other) {
		XSource srcThis= xsource();
		XSource srcOther= other.xsource();
		// Nodes from different sources are never reported equal; the lower source id sorts first.
		if (srcThis == srcOther) 
			return srcThis.compareDocOrder(this, other);

		return srcThis.id < srcOther.id ? -1 : 1;
	}
 
	/**
	 * A code representing the type of the underlying object.
	 */
	public abstract short getNodeType();

	/**
	 * The namespace prefix of this node, or <code>null</code> if it is
	 * unspecified.
	 */
	public String xPrefix() { return null; }

	/**
	 * Returns the local part of the qualified name of this node.
	 */
	public String xLocalName() { return null; }
	
	/**
	 * The namespace URI of this node, or <code>null</code> if it is
	 * unspecified.
	 */
	public String xNamespaceURI() { return null; }
	
	/**
	 * Returns whether this node (if it is an element) has any attributes.
	 * @return <code>true</code> if this node has any attributes,
	 *   <code>false</code> otherwise.
	 */
	public abstract boolean hasAttributes();
	
	public abstract String getLocalName();

	/**
	 * Sets the namespace prefix of this node.
	 */
	public abstract void setPrefix(String prefix)
											throws DOMException;
	public abstract String getPrefix();
	public abstract String getNamespaceURI();
	public abstract boolean isSupported(String feature, String version);
	public abstract boolean hasChildNodes();
	public abstract void normalize();
	public abstract Node cloneNode(boolean deep);
	public abstract Node appendChild(Node newChild) throws DOMException;
	public abstract Node removeChild(Node oldChild) throws DOMException;
	public abstract Node replaceChild(Node newChild, Node oldChild) throws DOMException;
	public abstract Node insertBefore(Node newChild, Node refChild) throws DOMException;
	public abstract Document getOwnerDocument();
	public abstract NamedNodeMap getAttributes();
	public abstract Node getNextSibling();
	public abstract Node getPreviousSibling();
	public abstract Node getLastChild();
	public abstract Node getFirstChild();
	public abstract NodeList getChildNodes();
	public abstract Node getParentNode();
	public abstract void setNodeValue(String nodeValue) throws DOMException;
	public abstract String getNodeValue() throws DOMException;
	
	public abstract String getNodeName();

	// DOM Level 3 defaults: no base URI, namespace lookup, features or user data.
	public String getBaseURI() { return null; }
	public short compareDocumentPosition(Node other) throws DOMException { throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition"); }
	public String getTextContent() throws DOMException { return xstring(); }
	public void setTextContent(String textContent) throws DOMException { setNodeValue(textContent); }
	public boolean isSameNode(Node other) { return this == other; }
	public boolean isEqualNode(Node arg) { return equals(arg); }
	public String lookupPrefix(String namespaceURI) { return null; }
	public boolean isDefaultNamespace(String namespaceURI) { return false; }
	public String lookupNamespaceURI(String prefix) { return null; }
	public Object getFeature(String feature, String version) { return null; }
	public Object setUserData(String key, Object data, UserDataHandler handler) { return null; }
	public Object getUserData(String key) { return null; }

	/** A text visitor which wraps an underlying StringBuffer only if necessary. */
	final static class TextContentVisitor extends XNodeVisitor {
		StringBuffer textBuffer;

		String firstText;
		
		/**
		 * Avoids a StringBuffer for the common single-text case. The first text is kept as is, and
		 * a buffer is built only when a second text arrives.
		 */
		public final boolean visit(XNode item) {
			if (item.xIsText()) {
				String text= item.getNodeValue();
				if (textBuffer != null) {
					textBuffer.append(text);
				} else if (firstText != null) {
					textBuffer= new StringBuffer(firstText).append(text);
				} else {
					firstText= text;
				}
			}
			// Always returns false so the walk continues through every node.
			return false;
		}

		public String toString() {
			if (textBuffer != null) {
				return textBuffer.toString();
			}
			// "" when no text node was seen.
			return firstText != null ? firstText : ""; 
		}
	}
}
