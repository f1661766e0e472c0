/*
 * Holds two operand subtrees for node-set operators. The constructor makes both sides require node
 * sets, and setQuery and simplify run the superclass step first, then apply to left and right.
 */
package com.britelin.xpath;

abstract class BinaryOperator extends UnaryOperator
{
	Operator left;
	Operator right;
	
	BinaryOperator(XPathQuery query, Operator left, Operator right)
	{
		super(query);
		this.left = left;
		this.right = right;
		left.requireNodeSet();
		right.requireNodeSet();
	}
	
	void setQuery(XPathQuery query)
	{
		super.setQuery(query);
		left.setQuery(query);
		right.setQuery(query);
	}
	
	boolean requiresContext()
	{
		return left.requiresContext() || right.requiresContext();
	}
	
	Operator simplify()
	{
		Operator newOp = super.simplify();
		left = left.simplified();
		right = right.simplified();
		return newOp;
	}
}
