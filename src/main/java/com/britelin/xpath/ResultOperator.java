/*
 * Ends every operator chain: nodes pass to the visitor unchanged, and evaluation order and
 * compiled patterns come back exactly as they arrived.
 */
package com.britelin.xpath;

/** 
Sentinel at the end of the operator list, whose job is to add the result node
to the result.
*/
final class ResultOperator extends UnaryOperator
{
    ResultOperator()
    {
        super(null);
        opName = "result";
        opType = 52;
        // Points operand at itself, so the end of the chain never has a null operand.
        operand = this;
    }
    
    
//// Operator methods

    long getBaseOrderKey()
    {
        return 0;
    }

    void setQuery(XPathQuery query) {}

    boolean navigatesSiblingOrDesc()
    {
        return true;
    }

    boolean navigatesSelfOrDown()
    {
        return true;
    }
    
    boolean navigatesDown()  { return false; }
    
    public int getEvalOrder(int inputOrder)
    {
        return inputOrder;
    }

    final boolean selectNodes(XNode node, XVisitor v)
    {
        // The visitor's return value goes back to the caller as the abort flag.
        return v.visit(node);
    }

    String evalString(XNode ctxNode)
    {
        return ctxNode.xstring();
    }

    Operator combineOperator(Operator next)
    {
        // Combining onto this operator simply yields next.
        return next;
    }

    XNode evalFirstNode(XNode context)
    {
        return context;
    }

    PathExpression compilePattern(PathExpression tail)
        throws XPathException
    {
        return tail;
    }
}
