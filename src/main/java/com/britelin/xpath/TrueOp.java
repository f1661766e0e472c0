/*
 * Constant operator that is true for every node, both as its constant value and when evaluated.
 */
package com.britelin.xpath;

/** Constant true. */
final class TrueOp extends BooleanOperator
{
	TrueOp(XPathQuery q)
	{
		super(q);
		opName = "true";
		opType = OP_TRUE;
	}

    public XValue getConstValue() {
        return XValue.TRUE;
    }

    final boolean evalBoolean(XNode node)
    {
    	return true;
    }
}
