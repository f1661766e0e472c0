package com.britelin.xpath;

import org.w3c.dom.Element;

/**
 * ChildOperator selects the children of the context node that match its node test
 * and passes them on to its operand.
 */
final class ChildOperator extends NodeTestOperator implements Operator.SelectionHandler {
	long signature;
	/**
	 * Set in getBaseOrderKey when the combined signature is 0.
	 */
	boolean noSig = true;
	
	ChildOperator(XPathQuery query, NodeTest nt) {
		this(query, nt, EMPTY_OP);
	}
	
	ChildOperator(XPathQuery query, NodeTest nt, UnaryOperator op) {
		super(query, nt, op);
		opName = "child";
		opType = 2;
	}

	boolean navigatesDown() {
		return operand.navigatesSiblingOrDesc();
	}
	
	/**
	 * Order 0 falls through as 1. A self-or-downward operand of low order keeps 1 or 2, otherwise
	 * 3; orders 3 to 5 delegate with 5, others give 6.
	 */
	public int getEvalOrder(final int inputOrder) {
		int order = inputOrder;
		switch(inputOrder) {
		case SINGLE: order = DO_SL_SET;
		case DO_SL_SET:
		case DO_DH_SET:
		{
			if (operand == EMPTY_OP) return order;
			int operandOrder = operand.getDefaultEvalOrder();
			if ((operandOrder == SINGLE || operandOrder == DO_SL_SET || operandOrder == DO_DH_SET || operandOrder == DO_OH_SET)
				&& operand.navigatesSelfOrDown()
			) {
				if (order == DO_SL_SET && (operandOrder == SINGLE || operandOrder == DO_SL_SET))
					return DO_SL_SET;
				else if (order == DO_DH_SET && (operandOrder == SINGLE || operandOrder == DO_SL_SET || operandOrder == DO_DH_SET)) 
					return DO_DH_SET;
				else return DO_OH_SET;
			}
			break;
		}	
		case DO_OH_SET:
		case RO_SET:
		case SET:
			order = SET;
			break;
		default: return LIST;
		}
		return operand.getEvalOrder(order);
	}
	
	@Override
	long getBaseOrderKey() {
		// signature stays 0 until this runs; visitChildren passes it to xchildren to filter
		// children.
		signature = operand.getBaseOrderKey() | nodeTest.getSignature();
		return (noSig = signature == 0) ? 0 : signature;
	}

	public void visitNodes(final XNode xn, final XVisitor v) {
		visitChildren(xn, v, true);
	}

	@Override
	final boolean selectNodes(final XNode xn, final XVisitor v) {
		return visitChildren(xn, v, false);
	}
	
	final boolean visitChildren(final XNode xn, final XVisitor v, final boolean ordered) {
		// visit matching children directly if the operand is the result 
		final boolean optimMatch = Operator.isResult(operand);
		final XNodeIterator it = xn.xchildren(signature, ordered);
		try {
			XNode nd = null;
			while ((nd = it.next()) != null) 
				if (nodeTest.matches(nd)) {
					if (optimMatch) {
						if (v.visit(nd))
							return true;
					} else if (operand.selectNodes(nd, v))
						return true;
				}
			return false;
		} finally {
			// The iterator is released even when a visit ends the loop or throws.
			it.release();
		}
	}

	@Override
	Element toXml(Element el) {
		el = super.toXml(el);
		el.setAttribute("sig", toBinaryString(signature));
		return el;
	}

	// compile contained test axis into pattern
	@Override
	PathExpression compilePattern(PathExpression parent) throws XPathException {
		// This step becomes a ChildExpression under parent, and the operand builds the later steps
		// on top of it.
		return operand.compilePattern(new PathExpression.ChildExpression(parent, nodeTest));
	}
}
