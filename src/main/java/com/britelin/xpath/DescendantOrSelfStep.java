package com.britelin.xpath;

/**
The step "descendant-or-self::", shorthand "//".
*/
class DescendantOrSelfStep extends DescendantOperator
{
    /** Builds the "descendant-or-self::node()" step (shorthand "//"). */
    DescendantOrSelfStep(XPathQuery query)
    {
        this(query, NodeTest.NODE_TEST);
    }

    /** Builds the "descendant-or-self::" step with the given node test. */
    DescendantOrSelfStep(XPathQuery query, NodeTest test)
    {
        super(query, test);
        opName = "descendant-or-self";
        opType = 4;
    }

    
//// Properties
    
    boolean navigatesSelfOrDown()
    {
        // The navigation properties are those of the following step, so this step adds no
        // direction of its own.
        return operand.navigatesSelfOrDown();
    }
    
    boolean navigatesDown()
    {
        return operand.navigatesDown();
    }

    public int getEvalOrder(int inputOrder)
    {
        // selectNodes passes on the context node's own results before its descendants' results,
        // so when the operand goes down again the output is not in document order.
        int order = super.getEvalOrder(inputOrder);
        return checkedGoDownEval && order == DO_OH_SET ? LIST : order;
    }

    
//// Processing

    public void visitNodes(final XNode contextNode, XVisitor visitor)
    {
        // Descendants are visited before the context node itself. If the visitor aborts during the
        // descendants, the context node is never tried.
        if (visitChildrenDeep(contextNode, visitor)) return;
        matchesNode(contextNode, visitor);
    }
    
    boolean selectNodes(final XNode contextNode, XVisitor visitor)
    {
        // Here the order is reversed: the context node is matched first, and the descendants are
        // skipped once it signals abort.
        return matchesNode(contextNode, visitor) ||
            super.selectNodes(contextNode, visitor);
    }

    
//// Rewriting

    PathExpression compilePattern(PathExpression tail)
        throws XPathException
    {
        PathExpression result;

        // With the default node test, this step adds no test of its own. It becomes an ancestor
        // constraint wrapped around the tail before the preceding step compiles.
        if (nodeTest == UnaryOperator.defaultKind) {
            tail = new PathExpression.AncestorExpression(tail);
            result = operand.compilePattern(tail);
        }
        else {
            result = super.compilePattern(tail);
        }

        return result;
    }
}
