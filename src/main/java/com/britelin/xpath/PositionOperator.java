/*
 * Evaluates position() by reading contextPosition from DynamicContext.get() in every eval method
 * and ignoring the node argument, which is why requiresContext is true and any two position
 * operators count as equal.
 */
package com.britelin.xpath;

/** The XPath function position(): the context position. */
final class PositionOperator extends NumberOperator
{
    PositionOperator(XPathQuery query)
    {
        super(query);
        opName = "position()";
        opType = 55;
    }

    boolean matchesOperator(Operator other)
    {
        return this.opType == other.opType;
    }

    /**
     * True for any position but zero.
     */
    boolean evalBoolean(XNode ctxNode)
    {
        return DynamicContext.get().contextPosition != 0;
    }

    double evalNumber(XNode ctxNode)
    {
        return DynamicContext.get().contextPosition;
    }

    String evalString(XNode ctxNode)
    {
        return String.valueOf(DynamicContext.get().contextPosition);
    }

    boolean requiresContext() {
        return true;
    }
}
