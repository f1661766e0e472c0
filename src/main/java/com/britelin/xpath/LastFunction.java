/*
 * Implements last(), reading the context size from the current DynamicContext on each evaluation.
 */
package com.britelin.xpath;

final class LastFunction extends NumberOperator
{
    LastFunction(XPathQuery query)
    {
        super(query);
        opName = "last()";
        opType = 54;
    }

    boolean matchesOperator(Operator other)
    {
        // Any two last() nodes are equivalent, since they carry no arguments.
        return this.opType == other.opType;
    }

    boolean evalBoolean(XNode ctxNode)
    {
        return DynamicContext.get().contextSize != 0;
    }

    double evalNumber(XNode ctxNode)
    {
        return DynamicContext.get().contextSize;
    }

    String evalString(XNode ctxNode)
    {
        return String.valueOf(DynamicContext.get().contextSize);
    }
    
    boolean requiresContext() {
        // Returns true because every result comes from the dynamic context rather than from the
        // node.
        return true;
    }
}
