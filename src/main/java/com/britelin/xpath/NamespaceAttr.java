/*
 * Presents a namespace declaration of an owner node as an attribute-typed leaf, so namespace-axis
 * results can be handled through both the DOM Attr interface and the XNode accessors. It has no
 * children, siblings or attributes of its own, and its setters change nothing. Document, source
 * and owner document all come from the owner, while xIsNamespace and xIsTreeMember set it apart
 * from ordinary tree nodes.
 */
package com.britelin.xpath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class NamespaceAttr extends XNode implements org.w3c.dom.Attr
{
	/**
	 * Node the declaration belongs to; it supplies parent, document, owner document and source.
	 */
	XNode owner;
    String prefix;
    String value;

    public boolean xIsNamespace() {
        return true;
    }

    public XSource xsource() {
        return owner.xsource();
    }

	public NamespaceAttr(XNode owner, String prefix, String value) {
		this.owner = owner;
		this.prefix = prefix;
		this.value = value;
	}

	/**
	 * An empty prefix is the default declaration, named plain xmlns, and prefix p gives xmlns:p;
	 * getLocalName and getName return the bare prefix instead, which is empty for the default
	 * declaration.
	 */
	public String getNodeName() {return "".equals(prefix) ? "xmlns" : "xmlns:" + prefix;}
	public short getNodeType() {return ATTRIBUTE_NODE;}
	public String getNodeValue() {
		return value;
	}
	public Node getParentNode() {return owner;}
    public String getLocalName() {return prefix;}
    public org.w3c.dom.Document getOwnerDocument() {return owner.getOwnerDocument();}
    /**
     * One feature is answered false here, and every other feature query is passed on to the owner
     * node.
     */
    public boolean isSupported(String feature, String version)
    {
        if ("http://xml.apache.org/xalan/features/feed-events".equals(feature))
            return false;
        return owner.isSupported(feature, version);
    }

    public NodeList getChildNodes() {return null;}
    public void setNodeValue(String s) {

    }
    public org.w3c.dom.Node cloneNode(boolean deep) {return null;}
    public boolean hasChildNodes() {return false;}
    public org.w3c.dom.Node getNextSibling() {return null;}
    public org.w3c.dom.Node getPreviousSibling() {return null;}
    public org.w3c.dom.Node getFirstChild() {return null;}
    public org.w3c.dom.Node getLastChild() {return null;}
    public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) {return null;}
    public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild){return null;}

    public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild){return null;}

    public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) {return null;}


    public org.w3c.dom.NamedNodeMap getAttributes() {return null;}
    public void normalize() {}
    public boolean hasAttributes() {return false;}
    public String getPrefix() {return null;}
    public void setPrefix(String p) {}
    public String getNamespaceURI() {return null;}

    public String getName() {return prefix;}
    public org.w3c.dom.Element getOwnerElement() {return (org.w3c.dom.Element)owner;}
    public boolean getSpecified() {return true;}
    public org.w3c.dom.TypeInfo getSchemaTypeInfo() {return null;}
    public boolean isId() {return false;}
    public String getValue() {return value;}
    public void setValue(String s) {

    }

    // XNode Sub-Implementation
    public XNode xparent() {
		return owner;
	}

    /**
     * Reports false even though xparent and getParentNode both return the owner.
     */
    public boolean xIsTreeMember() {
        return false;
    }

    /**
     * The string value is the declared value given at construction, the same string that getValue
     * and getNodeValue return.
     */
    public String xstring() {
        return value;
    }

    public XNode xdocument() {
		return owner.xdocument();
	}

    /**
     * A namespace node has no siblings in either direction, so every combination of mask and flags
     * yields the shared empty iterator.
     */
    public XNodeIterator xsiblings(long evaluationMask, boolean reverse, boolean farthestFirst)
    {
        return XNodeIterator.EMPTY;
    }
}
