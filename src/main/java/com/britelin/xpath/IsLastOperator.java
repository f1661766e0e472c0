package com.britelin.xpath;

/** Returns true if current position is last in the current set. */
final class IsLastOperator extends BooleanOperator
{
	IsLastOperator(XPathQuery query)
	{
		super(query);
		opName = "isLast()";
    	opType = 56;
		resultType = XValue.XBOOLEAN;
	}

	boolean matchesOperator(Operator o)
	{
		return opType == o.opType;
	}
	
    /**
     * Ignores the node and answers from the current DynamicContext.
     */
    final boolean evalBoolean(XNode ctxNode)
    {
		return DynamicContext.get().isLast();
	}
	
	@Override
	boolean requiresContext()
	{
		return true;
	}
}
