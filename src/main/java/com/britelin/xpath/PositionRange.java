/*
 * Boolean test that reads the context position from the current DynamicContext and accepts it when
 * it lies in an inclusive range fixed at construction; because of that read, requiresContext
 * reports true.
 */
package com.britelin.xpath;

/** Tests whether the context position lies within a range. */
final class PositionRange extends BooleanOperator
{
	final int fromPosition;
	final int toPosition;

	PositionRange(XPathQuery query, int fromPosition, int toPosition)
	{
		super(query);
		opName = "position-range()";
    	opType = 58;
		resultType = XValue.XBOOLEAN;
		this.fromPosition = fromPosition;
		this.toPosition = toPosition;
	}

	boolean matchesOperator(Operator o)
	{
		if (opType != o.opType)
			return false;
		// The cast relies on opType 58 identifying a PositionRange.
		PositionRange pr = (PositionRange)o;
		return fromPosition == pr.fromPosition && toPosition == pr.toPosition;
	}

    final boolean evalBoolean(XNode context)
    {
    	int position = DynamicContext.get().contextPosition;
		// Both bounds are inclusive: a range of 2 to 4 accepts positions 2, 3 and 4, and a from
		// greater than to accepts none.
		return position >= fromPosition && position <= toPosition;
	}
	
	@Override
	boolean requiresContext()
	{
		return true;
	}
}
