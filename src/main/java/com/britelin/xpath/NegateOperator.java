/*
 * Unary minus on a number: evalNumber negates the operand's number, and simplify folds literals
 * and double negations.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

final class NegateOperator extends NumberOperator
{
	Operator operand;
	
	NegateOperator(XPathQuery query, Operator operand)
	{
		super(query);
		this.opName = "negate";
		this.opType = 25;
		this.operand = operand;
	}
	
	void setQuery(XPathQuery query)
	{
		super.setQuery(query);
		operand.setQuery(query);
	}
	
	boolean requiresContext()
	{
		return operand.requiresContext();
	}
	
	long getBaseOrderKey()
	{
		return operand.getBaseOrderKey();
	}
	
	Operator simplify()
	{
		// The operand is simplified first, so the checks see the folded child. Example: -(-(3))
		// first folds the inner negation to literal -3, then the outer one to literal 3. -(-x)
		// collapses to x only when x already has number type, because otherwise the inner negation
		// is what converts x to a number.
		operand = operand.simplified();
		// double negation cancels out when the inner operand is already a number
		if(operand.opType==25 && ((NegateOperator)operand).operand.getResultType()==XValue.XNUMBER)
			return markChangedWith(((NegateOperator)operand).operand);
		// constant folding of number literals
		if(operand.opType==32)
			return markChangedWith(new NumberLiteral(query, -((NumberLiteral)operand).number));
		return this;
	}
	
	final double evalNumber(XNode node)
	{
		return -operand.evalNumber(node);
	}
	
	Element toXml(Element parent)
	{
		Element neg = super.toXml(parent);
		operand.toXml(neg);
		return neg;
	}
	
	boolean matchesOperator(Operator other)
	{
		if(this.opType==other.opType)
		{
			// The cast relies on opType 25 identifying a negation.
			NegateOperator otherOp = (NegateOperator)other;
			return operand.isEquivalentTo(otherOp.operand);
		}
		return false;
	}
}
