package com.britelin.xpath;

/**
 * The root step "/": continues from the root of the context node's tree.
 */
final class RootOperator extends UnaryOperator
{
	RootOperator(XPathQuery query)
	{
		super(query);
		opName = "root";
		opType = 48;
	}

	/** The input node only chooses the tree, so the order is the operand's on a single node. */
	public int getEvalOrder(int inputOrder)
	{
		return inputOrder == SINGLE ? operand.getDefaultEvalOrder() : LIST;
	}

	boolean matchesOperator(Operator other)
	{
		return other.opType == opType;
	}

	boolean selectNodes(XNode node, XVisitor visitor)
	{
		return operand.selectNodes(node.xroot(), visitor);
	}

	PathExpression compilePattern(PathExpression tail) throws XPathException
	{
		return operand.compilePattern(new PathExpression.RootExpression(tail));
	}
}
