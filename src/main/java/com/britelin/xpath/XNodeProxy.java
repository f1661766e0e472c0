/*
 * XNodeProxy lets XPath evaluation walk an ordinary W3C DOM tree: it wraps one DOM node and
 * answers the XNode questions (name tests, string values, axis iterators and visitors) from that
 * node, while also implementing every DOM node interface by delegating to it. Navigation goes
 * through skip, which hides DocumentType nodes and makes a run of adjacent text and CDATA nodes
 * look like one text node, so iterators, visitors and the child and sibling getters all agree on
 * the same XPath tree. Each step of a walk wraps the reached DOM node in a new proxy that shares
 * this proxy's XSource. DOM calls that take node arguments unwrap proxies with node() before
 * delegating, so the underlying DOM only ever sees its own nodes.
 */
package com.britelin.xpath;

import com.britelin.util.dom.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * One class stands for every DOM node kind, so the interface-specific methods cast the wrapped
 * node and fail with ClassCastException when it is of another kind; a few getters declared by
 * several interfaces check the runtime type first to pick the right cast.
 */
public class XNodeProxy extends XNode
    implements Attr, CharacterData, Document, DocumentFragment,
      DocumentType, Element, Entity, EntityReference, Notation,
      ProcessingInstruction {

    /**
     * Shared by every proxy made from this one through proxy(), so a whole walk reports the same
     * XSource.
     */
    final XSource source;

    /**
     * The DOM node all answers come from; equals and hashCode use it, so two proxies of the same
     * node are equal.
     */
    final Node wrapped;

    public XNodeProxy(XSource source, Node node) {
	this.source = source;
	this.wrapped = node;
    }

    /**
     * A fresh wrapper on every call, so two proxies of one node are never ==; compare them with
     * equals.
     */
    protected XNodeProxy proxy(Node node) {
	return new XNodeProxy(source, node);
    }

    /**
     * The XPath tree has no DocumentType node: a walk that reaches it steps on in its direction.
     * Adjacent text and CDATA nodes form one XPath text node, which the first of them stands for.
     */
    static Node skip(Node node, boolean forward) {
	// Only one DocumentType is stepped over, and this happens before the text check, so a text
	// node next to it is still folded into its run.
	if (node != null && node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
	    node = forward ? node.getNextSibling() : node.getPreviousSibling();
	}
	// Example with children T1, C2, T3, E (text, CDATA, text, element): forward from C2, its
	// previous sibling T1 is text, so it moves to T3, then to E, which is not text and is
	// returned. Backward from T3 it moves to C2, then T1, whose previous sibling is null, so T1 is
	// returned. A start on T1 returns T1 in either direction.
	while (isText(node) && isText(node.getPreviousSibling())) {
	    node = forward ? node.getNextSibling() : node.getPreviousSibling();
	}
	return node;
    }

    /**
     * Null-safe, so callers can pass a sibling that may not exist.
     */
    static boolean isText(Node node) {
	return node != null && (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
    }

    /**
     * The proxy of a node reached by a navigation getter, past a DocumentType; null stays null.
     */
    Node nav(Node node, boolean forward) {
	node = skip(node, forward);
	return node == null ? null : proxy(node);
    }

    public XSource xsource() {
	return source;
    }

    // Visitors

    private boolean visitDescendants(XNodeVisitor visitor) {
	// Pre-order: each child is visited before its own descendants, giving document order. A
	// visitor returning true stops the whole walk, and that true is passed up through every level
	// of the recursion.
	Node node = skip(wrapped.getFirstChild(), true);
	XNodeProxy proxy;
	while (node != null) {
	    proxy = proxy(node);
	    if (visitor.visit(proxy)) {
		return true;
	    }
	    // Recursion depth equals the depth of the subtree below this node.
	    if (proxy.visitDescendants(visitor)) {
		return true;
	    }
	    // Stepping from the raw DOM node rather than the proxy, so skip jumps over the rest of a
	    // text run and over a DocumentType.
	    node = skip(node.getNextSibling(), true);
	}
	return false;
    }

    /**
     * Reverse document order: starting from the last child, each child's descendants are visited
     * before the child itself. For children A (with a1, a2) and B the order is B, a2, a1, A.
     */
    private boolean visitDescendantsReversed(XNodeVisitor visitor) {
	Node node = skip(wrapped.getLastChild(), false);
	XNodeProxy proxy;
	while (node != null) {
	    proxy = proxy(node);
	    if (proxy.visitDescendantsReversed(visitor)) {
		return true;
	    }
	    if (visitor.visit(proxy)) {
		return true;
	    }
	    node = skip(node.getPreviousSibling(), false);
	}
	return false;
    }

    public boolean acceptDescendantVisitor(long evaluationMask, XNodeVisitor visitor, boolean reverse) {
	// Attributes have no descendants in the XPath tree, so nothing is visited and the walk is
	// reported as not stopped.
	if (wrapped.getNodeType() == Node.ATTRIBUTE_NODE) {
	    return false;
	}
	if (reverse) {
	    return visitDescendantsReversed(visitor);
	}
	else {
	    return visitDescendants(visitor);
	}
    }
    // Visitors

    // reverse selects the preceding siblings; farthestFirst walks them from the parent's end towards this node
    public XNodeIterator xsiblings(long evaluationMask, boolean reverse, boolean farthestFirst) {
	// A node without a DOM parent has no siblings; this covers attributes, whose owner element is
	// not their DOM parent, and the document itself.
	Node parent = wrapped.getParentNode();
	if (parent == null) {
	    return XNodeIterator.EMPTY;
	}
	if (reverse) {
	    if (farthestFirst) {
		return new XNodeIterator() {
			// Example with children A, B, C, D, E and this node C: this iterator yields A then B,
			// the nearest-first one below yields B then A. The walk ends when it meets this node,
			// comparing raw DOM nodes by identity.
			Node current = skip(parent.getFirstChild(), true);
			public XNode next() {
			    Node node = current;
			    // Returning without advancing leaves current on this node, so further calls keep
			    // returning null.
			    if (node == wrapped) {
				return null;
			    }		
			    current = skip(current.getNextSibling(), true);
			    return proxy(node);
			}
		    };
	    }
	    else {
		return new XNodeIterator() {
			// Stops when there is no earlier sibling; current stays null afterwards, so extra
			// calls return null.
			Node current = skip(wrapped.getPreviousSibling(), false);
			public XNode next() {
			    Node node = current;
			    if (node == null) {
				return null;
			    }
			    current = skip(current.getPreviousSibling(), false);
			    return proxy(node);
			}
		    };
	    }
	}
	else {
	    if (farthestFirst) {
		return new XNodeIterator() {
			// For children A, B, C, D, E and this node C, this yields E then D; the nearest-first
			// iterator below yields D then E.
			Node current = skip(parent.getLastChild(), false);
			public XNode next() {
			    Node node = current;
			    if (node == wrapped) {
				return null;
			    }		
			    current = skip(current.getPreviousSibling(), false);
			    return proxy(node);
			}
		    };
	    }
	    else {
		return new XNodeIterator() {
			// Following siblings in document order, from the nearest outwards, each text run
			// returned once through its first node.
			Node current = skip(wrapped.getNextSibling(), true);
			public XNode next() {
			    Node node = current;
			    if (node == null) {
				return null;
			    }
			    current = skip(current.getNextSibling(), true);
			    return proxy(node);
			}
		    };
	    }
	}
    }

    /**
     * Walks the same four sibling orders as xsiblings, but hands each proxy to the visitor and
     * returns true as soon as a visit does; false means the siblings ran out or none exist.
     */
    public boolean acceptSiblingVisitor(long evaluationMask, XNodeVisitor visitor, boolean reverse, boolean farthestFirst) {
	Node parent;
	if (reverse) {
	    if (farthestFirst) {
		// The DOM parent, as in xsiblings: an attribute has none, so it has no siblings. The loop
		// walks raw DOM nodes and compares them with wrapped.
		parent = wrapped.getParentNode();
		if (parent == null) {
		    return false;
		}
		for (Node node = skip(parent.getFirstChild(), true); !wrapped.equals(node); node = skip(node.getNextSibling(), true)) {
		    if (visitor.visit(proxy(node))) {
			return true;
		    }
		}
	    }
	    else {
		for (Node node = skip(wrapped.getPreviousSibling(), false); node != null; node = skip(node.getPreviousSibling(), false)) {
		    if (visitor.visit(proxy(node))) {
			return true;
		    }
		}
	    }
	}
	else {
	    if (farthestFirst) {
		parent = wrapped.getParentNode();
		if (parent == null) {
		    return false;
		}
		// Counterpart of the loop above, walking from the parent's last child back towards this
		// node, so following siblings arrive farthest first.
		for (Node node = skip(parent.getLastChild(), false); !wrapped.equals(node); node = skip(node.getPreviousSibling(), false)) {
		    if (visitor.visit(proxy(node))) {
			return true;
		    }
		}
	    }
	    else {
		// The nearest-first following walk needs no parent, so it simply ends when getNextSibling
		// runs out.
		for (Node node = skip(wrapped.getNextSibling(), true); node != null; node = skip(node.getNextSibling(), true)) {
		    if (visitor.visit(proxy(node))) {
			return true;
		    }
		}
	    }
	}
	return false;
    }
  
    public XNode xattribute(String namespace, String name) {
	// Only elements have an attribute map; for every other node kind this is null and no attribute
	// is found.
	NamedNodeMap map = wrapped.getAttributes();
	if (map == null) {
	    return null;
	}
	Node node = map.getNamedItemNS(namespace, name);
	// A namespace-less lookup that fails is retried by plain name, which also finds attributes
	// created without namespace support, whose local name is null.
	if (node == null && namespace == null) {
	    node = map.getNamedItem(name);
	}
	if (node == null) {
	    return null;
	}
	return proxy(node);
    }

    public XNodeIterator xattributes() {
	// Every item of the map is returned, including namespace declaration attributes, which
	// xIsAttribute then rejects; the length is read once when the iterator is created.
	final NamedNodeMap atts = wrapped.getAttributes();
	if (atts == null) {
	    return XNodeIterator.EMPTY;
	}
	return new XNodeIterator() {
		int i = 0, len = atts.getLength();
		public XNode next() {
		    if (i < len) {
			return proxy(atts.item(i++));
		    }
		    return null;
		}
	    };
    }  

    public XNodeIterator xchildren(long evaluationMask, boolean reverse) {
	int type = wrapped.getNodeType();
	// The hasChildNodes check returns the shared empty iterator without building a new one.
	if (type == Node.ATTRIBUTE_NODE || !wrapped.hasChildNodes()) {
	    return XNodeIterator.EMPTY;
	}
	if (reverse) {
	    return new XNodeIterator() {
		    // Starting from the last child and walking back, skip makes each text run come out
		    // once, as its first node.
		    Node node = skip(wrapped.getLastChild(), false);
		    public XNode next() {
			if (node == null) {
			    return null;
			}
			XNodeProxy proxy = proxy(node);
			node = skip(node.getPreviousSibling(), false);
			return proxy;
		    }
		};
	}else {
	    return new XNodeIterator() {
		    // Starting from the first child and walking forward, each text run comes out once as
		    // its first node, and a DocumentType child is stepped over.
		    Node node = skip(wrapped.getFirstChild(), true);
		    public XNode next() {
			if (node == null) {
			    return null;
			}
			XNodeProxy proxy = proxy(node);
			node = skip(node.getNextSibling(), true);
			return proxy;
		    }
		};
	}
    }

    public boolean xHasNamespaceURI(String namespace) {
	short type = wrapped.getNodeType();
	// Only elements and attributes have an expanded name; every other kind fails the test.
	if (type != Node.ATTRIBUTE_NODE && type != Node.ELEMENT_NODE) {
	    return false;
	}	
	String uri = wrapped.getNamespaceURI();
	// A null namespace matches only a node that has no namespace URI.
	if (namespace == null) {
	    return uri == null;
	}
	else {
	    return namespace.equals(uri);
	}
    }

    public boolean xHasLocalName(String name) {
	short type = wrapped.getNodeType();
	if (type != Node.ATTRIBUTE_NODE && type != Node.ELEMENT_NODE) {
	    return false;
	}
	String localName = wrapped.getLocalName();
	// Nodes created without namespace support have a null local name, so the whole node name is
	// compared instead.
	if (localName == null) {
	    localName = wrapped.getNodeName();
	}
	return localName.equals(name);
    }

    public String xLocalName() {
	short type = wrapped.getNodeType();
	if (type != Node.ATTRIBUTE_NODE && type != Node.ELEMENT_NODE) {
	    return null;
	}	
	// The local part is taken from the qualified node name through QName.get rather than from
	// getLocalName.
	return QName.get(wrapped.getNodeName()).localName;
    }

    public String xNamespaceURI() {
	short type = wrapped.getNodeType();
	if (type != Node.ATTRIBUTE_NODE && type != Node.ELEMENT_NODE) {
	    return null;
	}	
	String uri = wrapped.getNamespaceURI();
	if (uri != null) {
	    // Interning makes equal URIs the same String instance for callers.
	    uri = uri.intern();
	}
	return uri;
    }

    public String xPrefix() {
	short type = wrapped.getNodeType();
	if (type != Node.ATTRIBUTE_NODE && type != Node.ELEMENT_NODE) {
	    return null;
	}
	String name = wrapped.getNodeName();
	// A reference check: when the DOM hands back the same string object for node name and local
	// name, there is no prefix; otherwise the prefix is parsed from the node name through
	// QName.get.
	if (name == wrapped.getLocalName()) {
	    return null;
	}
	return QName.get(name).prefix;
    }

    public boolean xIsAttribute() {
	// Namespace declarations are Attr nodes in the DOM but are not attributes in XPath, so nodes
	// in the xmlns namespace are excluded.
	return (wrapped.getNodeType() == Node.ATTRIBUTE_NODE &&
		!"http://www.w3.org/2000/xmlns/".equals(wrapped.getNamespaceURI()));
    }

    static boolean eq(String s1, String s2) {
	// Null-safe string comparison in which two nulls are equal.
	if (s1 == null) {
	    return s2 == null;
	}
	return s1.equals(s2);
    }

    public boolean xIsAttributeWithExpandedName(String namespace, String name) {  
	if (wrapped.getNodeType() == Node.ATTRIBUTE_NODE) { 
	    // Same fallback as in xHasLocalName for nodes built without namespace support.
	    String localName = wrapped.getLocalName();
	    if (localName == null) {
		localName = wrapped.getNodeName();
	    }
	    return (eq(localName, name) && eq(namespace, wrapped.getNamespaceURI()));	    
	}
	else {
	    return false;
	}
    }

    public boolean xIsPI(String name) {
	// A null name matches every processing instruction; otherwise the target, which is the node
	// name of a processing instruction, must equal the name.
	return (wrapped.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
		(name == null || name.equals(getNodeName())));
    }

    public boolean xIsElement() {
	return wrapped.getNodeType() == Node.ELEMENT_NODE;
    }

    public boolean xIsElementWithExpandedName(String namespace, String name) {
	if (wrapped.getNodeType() == Node.ELEMENT_NODE) {
	    String localName = wrapped.getLocalName();
	    if (localName == null) {
		localName = wrapped.getNodeName();
	    }
	    return (eq(localName, name) && eq(namespace, wrapped.getNamespaceURI()));
	}
	else {
	    return false;
	}
    }

    public boolean xIsRoot() {
	short type = wrapped.getNodeType();
	// Both documents and document fragments act as XPath root nodes.
	return (type == Node.DOCUMENT_FRAGMENT_NODE || type == Node.DOCUMENT_NODE);
    }

    public XNode xroot() {
	if (xIsRoot()) {
	    return this;
	}
	else {
	    return super.xroot();
	}
    }

    public XNode xdocument() {
	// The owner document of a document node is null, so a document answers with itself instead.
	if (wrapped.getNodeType() == Node.DOCUMENT_NODE) {
	    return this;
	}
	return proxy(wrapped.getOwnerDocument());
    }

    public boolean xIsText() {
	short type = wrapped.getNodeType();
	return (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE);
    }

    public boolean xIsTreeMember() {
	short type = wrapped.getNodeType();
	// Documents, fragments, attributes and document types are not members of the child tree.
	return (type != Node.DOCUMENT_NODE && type != Node.DOCUMENT_FRAGMENT_NODE &&
		type != Node.ATTRIBUTE_NODE && type != Node.DOCUMENT_TYPE_NODE);
    }

    public boolean xMayBeHasChildren() {
	short type = wrapped.getNodeType();
	// Only attributes are treated as childless; other node kinds rely on the DOM to report no
	// children.
	return (type != Node.ATTRIBUTE_NODE);
    }

    public long xsignature() {
	return -1;
    }

    public String xstring() {
	short type = wrapped.getNodeType();
	StringBuffer buff;
	// Computes the XPath string value.
	switch (type) {
	case Node.ELEMENT_NODE: case Node.DOCUMENT_NODE: case Node.DOCUMENT_FRAGMENT_NODE:
	    Node node = wrapped.getFirstChild();
	    if (node == null) {
		return "";
	    }
	    Node next = node.getNextSibling();
	    // With a single text or element child, its own string value is returned without building a
	    // buffer.
	    type = node.getNodeType();
	    // Example: for <a><b>hi</b></a> the element a has the single element child b, and the
	    // recursion returns "hi" directly.
	    if (next == null && (type == Node.ELEMENT_NODE || type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)) {
		return proxy(node).xstring();
	    }
	    buff = new StringBuffer();
	    // More than one child, or a single child of another kind, is handled by concatenating
	    // every descendant text and CDATA value in document order.
	    text(wrapped, buff);
	    return buff.toString();
	default:
	    // Attributes, text, comments and processing instructions return their node value. A null
	    // value becomes "". A text node adds the text and CDATA siblings that follow it directly.
	    String value = wrapped.getNodeValue();
	    if (value == null) {
		return "";
	    }
	    else {
		// The loop runs only for text nodes: for "ab" followed by a CDATA section "cd" the value
		// becomes "abcd", matching the single text node skip shows.
		for (Node n = wrapped.getNextSibling(); xIsText() && isText(n); n = n.getNextSibling()) {
		    value += n.getNodeValue();
		}
		return value;
	    }
	}
    }

    /**
     * Depth-first collection: text and CDATA values are appended, and every other node is recursed
     * into; comments and processing instructions have no children, so they add nothing.
     */
    static void text(Node node, StringBuffer buff) {
	node = node.getFirstChild();
	short type;
	while (node != null) {
	    type = node.getNodeType();
	    if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
		buff.append(node.getNodeValue());
	    }
	    else {
		text(node, buff);
	    }
	    node = node.getNextSibling();
	}
    }

    /**
     * A proxy also equals the raw DOM node it wraps, since a non-proxy argument goes to the
     * wrapped node's equals.
     */
    public boolean equals(Object obj) {
	if (obj instanceof XNodeProxy) {
	    return wrapped.equals(((XNodeProxy)obj).wrapped);
	}
	return wrapped.equals(obj);
    }

    public int hashCode() {
	// Matches equals, so proxies of one node share a hash code.
	return wrapped.hashCode();
    }

    public String toString() {
	return "XNodeProxy("+wrapped.toString()+")";
    }

    public XNode xparent() {
	Node parent = wrapped.getParentNode();
	if (parent == null) {
	    // An attribute has no DOM parent, so its owner element is used as its XPath parent; an
	    // attribute that is not attached still yields null.
	    if (wrapped.getNodeType() == Node.ATTRIBUTE_NODE) {
		parent = ((Attr)wrapped).getOwnerElement();
	    }
	    if (parent == null) { 
		return null;
	    }
	}
	return proxy(parent);
   }

    // Dom Node

    static Node node(Node node) {
	// Unwraps proxies so the underlying DOM receives its own node objects; anything else,
	// including null, passes through unchanged.
	if (node instanceof XNodeProxy) {
	    return ((XNodeProxy)node).wrapped;
	}
	return node;
    }

    public Node appendChild(Node newChild) throws DOMException {
	return wrapped.appendChild(node(newChild));
    }

    /**
     * Returns the raw clone, not a proxy. The other accessors likewise return unwrapped DOM nodes,
     * except the child and sibling getters, which return proxies (see nav).
     */
    public Node cloneNode(boolean deep) {
	return wrapped.cloneNode(deep);
    }

    public NamedNodeMap getAttributes() {
	return wrapped.getAttributes();
    }

    public NodeList getChildNodes() {
	return wrapped.getChildNodes();
    }

    // The child and sibling getters return proxies, since the operators cast their results to
    // XNode. Attributes have no children in the XPath tree.
    public Node getFirstChild() {
	// Attributes report no first or last child here, even though in the DOM their value may be
	// held in child text nodes.
	return xMayBeHasChildren() ? nav(wrapped.getFirstChild(), true) : null;
    }

    public Node getLastChild() {
	return xMayBeHasChildren() ? nav(wrapped.getLastChild(), false) : null;
    }

    public String getLocalName() {
	return wrapped.getLocalName();
    }

    public String getNamespaceURI() {
	return wrapped.getNamespaceURI();
    }

    public Node getNextSibling() {
	return nav(wrapped.getNextSibling(), true);
    }

    public String getNodeName() {
	return wrapped.getNodeName();
    }

    public short getNodeType() {
	return wrapped.getNodeType();
    }

    // A text node's value holds the adjacent text and CDATA nodes it stands for (see skip).
    public String getNodeValue() throws DOMException {
	return xIsText() ? xstring() : wrapped.getNodeValue();
    }

    public Document getOwnerDocument() {
	return wrapped.getOwnerDocument();
    }

    public Node getParentNode() {
	// Unlike xparent, this returns the raw DOM parent, which is null for an attribute.
	return wrapped.getParentNode();
    }

    public String getPrefix() {
	return wrapped.getPrefix();
    }

    public Node getPreviousSibling() {
	return nav(wrapped.getPreviousSibling(), false);
    }

    public boolean hasAttributes() {
	return wrapped.hasAttributes();
    }

    public boolean hasChildNodes() {
	return wrapped.hasChildNodes();
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
	return wrapped.insertBefore(node(newChild), node(refChild));
    }

    public boolean isSupported(String feature, String version) {
	return wrapped.isSupported(feature, version);
    }

    public void normalize() {
	wrapped.normalize();
    }

    public Node removeChild(Node oldChild) throws DOMException {
	return wrapped.removeChild(node(oldChild));
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
	return wrapped.replaceChild(node(newChild), node(oldChild));
    }

    public void setNodeValue(String nodeValue) throws DOMException {
	wrapped.setNodeValue(nodeValue);
    }

    public void setPrefix(String prefix) throws DOMException {
	wrapped.setPrefix(prefix);
    }

    public String getBaseURI() { return wrapped.getBaseURI(); }
    public short compareDocumentPosition(Node other) throws DOMException { return wrapped.compareDocumentPosition(node(other)); }
    public String getTextContent() throws DOMException { return wrapped.getTextContent(); }
    public void setTextContent(String textContent) throws DOMException { wrapped.setTextContent(textContent); }
    public boolean isSameNode(Node other) { return wrapped.isSameNode(node(other)); }
    public boolean isEqualNode(Node arg) { return wrapped.isEqualNode(node(arg)); }
    public String lookupPrefix(String namespaceURI) { return wrapped.lookupPrefix(namespaceURI); }
    public boolean isDefaultNamespace(String namespaceURI) { return wrapped.isDefaultNamespace(namespaceURI); }
    public String lookupNamespaceURI(String prefix) { return wrapped.lookupNamespaceURI(prefix); }
    public Object getFeature(String feature, String version) { return wrapped.getFeature(feature, version); }
    public Object setUserData(String key, Object data, UserDataHandler handler) { return wrapped.setUserData(key, data, handler); }
    public Object getUserData(String key) { return wrapped.getUserData(key); }

    // Dom Node

    private Document document() {
	// Casting here means every Document method throws ClassCastException unless the wrapped node
	// is a Document.
	return (Document)wrapped;
    }

    // Dom Document

    public Attr createAttribute(String name) throws DOMException {
	return document().createAttribute(name);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
	return document().createAttributeNS(namespaceURI, qualifiedName);
    }

    public CDATASection createCDATASection(String data) throws DOMException {
	return document().createCDATASection(data);
    }

    public Comment createComment(String data) {
	return document().createComment(data);
    }

    public DocumentFragment createDocumentFragment() {
	return document().createDocumentFragment();
    }

    public Element createElement(String tagName) throws DOMException {
	return document().createElement(tagName);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
	return document().createElementNS(namespaceURI, qualifiedName);
    }

    public EntityReference createEntityReference(String name) throws DOMException {
	return document().createEntityReference(name);
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
	return document().createProcessingInstruction(target, data);
    }

    public Text createTextNode(String data) {
	return document().createTextNode(data);
    }

    public DocumentType getDoctype() {
	return document().getDoctype();
    }

    public Element getDocumentElement() {
	return document().getDocumentElement();
    }

    public Element getElementById(String elementId) {
	return document().getElementById(elementId);
    }

    public NodeList getElementsByTagName(String tagname) {
	return document().getElementsByTagName(tagname);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
	return document().getElementsByTagNameNS(namespaceURI, localName);
    }

    public DOMImplementation getImplementation() {
	return document().getImplementation();
    }

    public Node importNode(Node importedNode, boolean deep) throws DOMException {
	return document().importNode(node(importedNode), deep);
    }

    public DOMConfiguration getDomConfig() { return document().getDomConfig(); }
    public Node adoptNode(Node adopted) throws DOMException { return document().adoptNode(node(adopted)); }
    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException { return document().renameNode(node(n), namespaceURI, qualifiedName); }
    public String getDocumentURI() { return document().getDocumentURI(); }
    public void setDocumentURI(String documentURI) { document().setDocumentURI(documentURI); }
    // Entity declares the three encoding and version getters as well.
    public String getInputEncoding() { return wrapped instanceof Entity ? ((Entity)wrapped).getInputEncoding() : document().getInputEncoding(); }
    public String getXmlEncoding() { return wrapped instanceof Entity ? ((Entity)wrapped).getXmlEncoding() : document().getXmlEncoding(); }
    public String getXmlVersion() { return wrapped instanceof Entity ? ((Entity)wrapped).getXmlVersion() : document().getXmlVersion(); }
    public void setXmlVersion(String xmlVersion) throws DOMException { document().setXmlVersion(xmlVersion); }
    public boolean getStrictErrorChecking() { return document().getStrictErrorChecking(); }
    public void setStrictErrorChecking(boolean strictErrorChecking) { document().setStrictErrorChecking(strictErrorChecking); }
    public boolean getXmlStandalone() { return document().getXmlStandalone(); }
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException { document().setXmlStandalone(xmlStandalone); }
    public void normalizeDocument() { document().normalizeDocument(); }

    // Dom Document

    private Attr attr() {
	return (Attr)wrapped;
    }

    // Dom Attr

    public String getName() {
	// Attr and DocumentType both declare getName, so the wrapped node's type picks the cast.
	return wrapped instanceof DocumentType ? doctype().getName() : attr().getName();
    }

    public Element getOwnerElement() {
	return attr().getOwnerElement();
    }

    public boolean getSpecified() {
	return attr().getSpecified();
    }

    public String getValue() {
	return attr().getValue();
    }

    public void setValue(String value) throws DOMException {
	attr().setValue(value);
    }

    /**
     * Declared by both Element and Attr; any other kind ends in a failing Attr cast.
     */
    public TypeInfo getSchemaTypeInfo() { return wrapped instanceof Element ? element().getSchemaTypeInfo() : attr().getSchemaTypeInfo(); }
    public boolean isId() { return attr().isId(); }

    // Dom Attr

    private CharacterData character() {
	return (CharacterData)wrapped;
    }

    // Dom CharacterData

    public void appendData(String arg) throws DOMException {
	character().appendData(arg);
    }

    public void deleteData(int offset, int count) throws DOMException {
	character().deleteData(offset, count);
    }

    public String getData() throws DOMException {
	// ProcessingInstruction and CharacterData both declare getData and setData, so the wrapped
	// type decides which one is called.
	return wrapped instanceof ProcessingInstruction ? ((ProcessingInstruction)wrapped).getData() : character().getData();
    }

    public int getLength() {
	return character().getLength();
    }

    public void insertData(int offset, String arg) throws DOMException {
	character().insertData(offset, arg);
    }

    public void replaceData(int offset, int count, String arg) throws DOMException {
	character().replaceData(offset, count, arg);
    }

    public void setData(String data) throws DOMException {
	if (wrapped instanceof ProcessingInstruction) ((ProcessingInstruction)wrapped).setData(data);
	else character().setData(data);
    }

    public String substringData(int offset, int count) throws DOMException {
	return character().substringData(offset, count);
    }

    // Dom CharacterData

    private DocumentType doctype() {
	return (DocumentType)wrapped;
    }

    // Dom DocumentType

    public NamedNodeMap getEntities() {
	return doctype().getEntities();
    }

    public String getInternalSubset() {
	return doctype().getInternalSubset();
    }

    public NamedNodeMap getNotations() {
	return doctype().getNotations();
    }

    public String getPublicId() {
	// Entity, Notation and DocumentType all declare getPublicId and getSystemId; the checks go in
	// that order and a DocumentType is the last resort.
	return wrapped instanceof Entity ? ((Entity)wrapped).getPublicId() : wrapped instanceof Notation ? ((Notation)wrapped).getPublicId() : doctype().getPublicId();
    }

    public String getSystemId() {
	return wrapped instanceof Entity ? ((Entity)wrapped).getSystemId() : wrapped instanceof Notation ? ((Notation)wrapped).getSystemId() : doctype().getSystemId();
    }

   // Dom DocumentType

    private Element element() {
	return (Element)wrapped;
    }

    // Dom Element

    public String getAttribute(String name) {
	return element().getAttribute(name);
    }

    public Attr getAttributeNode(String name) {
	return element().getAttributeNode(name);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
	return element().getAttributeNodeNS(namespaceURI, localName);
    }

    public String getAttributeNS(String namespaceURI, String localName) {
	return element().getAttributeNS(namespaceURI, localName);
    }

    public String getTagName() {
	return element().getTagName();
    }

    public boolean hasAttribute(String name) {
	return element().hasAttribute(name);
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
	return element().hasAttributeNS(namespaceURI, localName);
    }

    public void removeAttribute(String name) throws DOMException {
	element().removeAttribute(name);
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
	// The argument is unwrapped so the element receives its own Attr node, not a proxy of it.
	return element().removeAttributeNode((Attr)node(oldAttr));
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
	element().removeAttributeNS(namespaceURI, localName);
    }

    public void setAttribute(String name, String value) throws DOMException {
	element().setAttribute(name, value);
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
	return element().setAttributeNode((Attr)node(newAttr));
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
	return element().setAttributeNodeNS((Attr)node(newAttr));
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
	element().setAttributeNS(namespaceURI, qualifiedName, value);
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException { element().setIdAttribute(name, isId); }
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException { element().setIdAttributeNS(namespaceURI, localName, isId); }
    /**
     * The ID attribute node is unwrapped the same way before the element sees it.
     */
    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException { element().setIdAttributeNode((Attr)node(idAttr), isId); }

    // Dom Element

    // Dom Entity

    public String getNotationName() {
	// Only meaningful when the wrapped node is an Entity; other kinds fail the cast.
	return ((Entity)wrapped).getNotationName();
    }

    // Dom Entity

    // Dom ProcessingInstruction

    public String getTarget() {
	// The target of a processing instruction; other kinds fail the cast.
	return ((ProcessingInstruction)wrapped).getTarget();
    }

   // Dom ProcessingInstruction
}
