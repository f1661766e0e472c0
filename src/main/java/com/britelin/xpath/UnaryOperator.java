package com.britelin.xpath;

import org.w3c.dom.Element;

/**
 * Base of the steps, wrappers and unions. operand is the rest of the path; every chain ends in
 * EMPTY_OP, which passes the node on to the visitor.
 */
abstract class UnaryOperator extends Operator
{
	/** The default node test; it adds no filter. */
	static final NodeTest defaultKind = NodeTest.NODE_TEST;

	/**
	 * Selects nothing, unlike EMPTY_OP. It is built while Operator's static initialiser may still be
	 * running, so it gets a null operand and must not touch EMPTY_OP, MATCH_ALL or a query.
	 */
	static final UnaryOperator EMPTY = new UnaryOperator(null, null)
	{
		{
			opName = "empty";
			opType = OP_NOTHING;
		}

		/** Shared, so it never takes a query. */
		void setQuery(XPathQuery query) {}

		public int getEvalOrder(int inputOrder)
		{
			return SINGLE;
		}

		long getBaseOrderKey()
		{
			return 0;
		}

		boolean selectNodes(XNode ctxNode, XVisitor visitor)
		{
			return false;
		}

		XNode evalFirstNode(XNode ctxNode)
		{
			return null;
		}

		Operator combineOperator(Operator next)
		{
			return this;
		}
	};

	UnaryOperator operand;

	UnaryOperator(XPathQuery query)
	{
		// EMPTY_OP is still null while ResultOperator is built for it; ResultOperator then points
		// operand at itself.
		this(query, EMPTY_OP);
	}

	UnaryOperator(XPathQuery query, UnaryOperator operand)
	{
		super(query);
		this.operand = operand;
		resultType = XValue.XNODESET;
	}

	Operator getOperand()
	{
		return operand;
	}

	/** Appends next at the end of the chain; EMPTY_OP's combineOperator returns next. */
	Operator combineOperator(Operator next)
	{
		operand = (UnaryOperator) operand.combineOperator(next);
		return this;
	}

	void setKeyContext(UnaryOperator op)
	{
		operand = op;
	}

	void requireNodeSet() {}

	void setQuery(XPathQuery query)
	{
		super.setQuery(query);
		if (operand != null && operand != this) operand.setQuery(query);
	}

	/**
	 * Returns this unless the operator is replaced; subclasses compare the result with this.
	 */
	Operator simplify()
	{
		// ResultOperator ends the chain in itself, and EMPTY has no operand.
		if (operand == this || operand == null) return this;
		operand = (UnaryOperator) operand.simplified();
		// Nothing selected further down means nothing selected here.
		if (operand == EMPTY) return markChangedWith(EMPTY);
		return this;
	}

	/**
	 * Called for its side effect on the rest of the chain, which caches signatures; this step adds
	 * no key bits.
	 */
	long getBaseOrderKey()
	{
		operand.getBaseOrderKey();
		return 0;
	}

	/** Writes the rest of the chain as siblings of this operator's element. */
	Element toXml(Element parent)
	{
		Element e = super.toXml(parent);
		if (operand != null && operand != this && operand != EMPTY_OP) operand.toXml(parent);
		return e;
	}
}
