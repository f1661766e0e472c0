/*
 * Selects the attribute nodes of a context node and hands each one to the next operator in the
 * chain. A step that names one attribute fetches it directly through xattribute. Other tests walk
 * the xattributes iterator and filter each attribute, always releasing the iterator afterwards.
 * Evaluation order, order key and compiled pattern are all derived from the operand, adjusted for
 * whether a name is tested.
 */
package com.britelin.xpath;

/**
Selects attributes of nodes.
*/
class AttributeStep extends NodeTestOperator
{
	/** Name of attribute or null if testing all attributes. */
    String localName;
    
    /** Resolved namespace URI of the attribute, or null. */
    String namespaceUri;
    
    /**
     * Rewritten by getBaseOrderKey on every call; it holds the key that was last returned.
     */
    long cachedFlags;

    AttributeStep(XPathQuery query, NodeTest test)
    {
        super(query, test);
        this.opName = "attribute";
        this.opType = 12;
        this.localName = test.getLocalName();
        this.namespaceUri = test.getResolvedNamespace();
    }
    
    
//// Navigation properties
    
    boolean navigatesDown() 
    { 
        return operand.navigatesSiblingOrDesc();
    }

    public int getEvalOrder(int inputOrder)
    {
        // SINGLE without a name falls through to DO_SL_SET and is kept. RO_SET with a name is
        // kept; otherwise it becomes SET. Unlisted orders return LIST without asking the operand.
        switch(inputOrder) {
            case SINGLE:
                if (localName == null) inputOrder = DO_SL_SET;
            case DO_SL_SET:
            case DO_DH_SET:
            case DO_OH_SET:
                break;
            case RO_SET:
                if (localName != null) break;
            case SET:
                inputOrder = SET;
                break;
            default:
                return LIST;
        }
        return operand.getEvalOrder(inputOrder);
    }
    
    long getBaseOrderKey()
    {
        // With a ResultOperator operand (key 0) the result is the node test's signature; any
        // non-zero operand key yields -1L, with all bits set.
        long mask = operand.getBaseOrderKey();
        cachedFlags = nodeTest.getSignature();
        if (mask != 0) {
        	cachedFlags = -1L;
        }
        return cachedFlags;
    }


//// Processing

    boolean selectNodes(XNode contextNode, XVisitor v)
    {
        boolean abort = false;

        // A named step skips the iterator and passes the single attribute, if present, straight to
        // the operand; a true result means stop.
        if (localName != null) {
            XNode att = contextNode.xattribute(namespaceUri, localName);
            abort = att != null && operand.selectNodes(att, v);
        }
        else {
            // The loop ends at the last attribute or as soon as matchesNode returns true. release
            // runs in finally, so the iterator is returned on exceptions too.
            XNodeIterator atts = contextNode.xattributes();
            if (atts != null) {
                try {
                    XNode att;
                    while ((att = atts.next()) != null && !(abort = matchesNode(att, v)));
                } finally {
                    atts.release();
                }
            }
        }
        return abort;
    }

    XNode evalFirstNode(XNode contextNode)
    {
        // The shortcut applies only when operand is EMPTY_OP. The unnamed branch returns the first
        // attribute the node test accepts, or null when there is none.
        if (operand == EMPTY_OP) {
            if (localName != null) {
                return contextNode.xattribute(namespaceUri, localName);
            }
            else {
                XNodeIterator atts = contextNode.xattributes();
                if (atts != null) {
                    try {
                        XNode att;
                        while ((att = atts.next()) != null &&
                            !nodeTest.matches(att));
                        return att;
                    } finally {
                        atts.release();
                    }
                }
                else {
                    return null;
                }
            }
        }
        else {
            return super.evalFirstNode(contextNode);
        }
    }

    String evalString(XNode ctxNode)
    {
        if (localName != null && operand == EMPTY_OP) {
            return XValue.asString(ctxNode.xattribute(namespaceUri, localName));
        }
        return super.evalString(ctxNode);
    }


//// Rewriting

    PathExpression compilePattern(PathExpression tail)
        throws XPathException
    {
        // Patterns are built from right to left: this step wraps the tail in an
        // AttributeExpression and the operand wraps it further.
        tail = new PathExpression.AttributeExpression(tail, nodeTest);
        return operand.compilePattern(tail);
    }
}
