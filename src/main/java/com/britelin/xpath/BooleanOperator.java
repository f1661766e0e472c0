package com.britelin.xpath;

import org.w3c.dom.Element;

/**
 * Superclass for Operators that return a boolean value. TRUE_OP and FALSE_OP are built with a null
 * query, so nothing here may need one.
 */
abstract class BooleanOperator extends Operator
{
	BooleanOperator(XPathQuery query)
	{
		super(query);
		this.resultType = XValue.XBOOLEAN;
	}

	abstract boolean evalBoolean(XNode ctxNode);

	/** true is 1 and false is 0, as number() gives them. */
	double evalNumber(XNode ctxNode)
	{
		return evalBoolean(ctxNode) ? 1.0 : 0.0;
	}

	String evalString(XNode ctxNode)
	{
		return evalBoolean(ctxNode) ? "true" : "false";
	}


	/**
	 * Boolean operator with two operands of any type. Unlike the node-set BinaryOperator it does
	 * not require node sets.
	 */
	static abstract class BinaryOperator extends BooleanOperator
	{
		Operator left;
		Operator right;

		BinaryOperator(XPathQuery query, Operator left, Operator right)
		{
			super(query);
			this.left = left;
			this.right = right;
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

		/**
		 * Simplifies both operands in place and returns this; subclasses then inspect left and right.
		 */
		Operator simplify()
		{
			left = left.simplified();
			right = right.simplified();
			return this;
		}

		Element toXml(Element parent)
		{
			Element e = super.toXml(parent);
			left.toXml(e);
			right.toXml(e);
			return e;
		}
	}
}
