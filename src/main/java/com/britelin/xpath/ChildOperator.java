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
	boolean noChildren = true;
	
	ChildOperator(XPathQuery ec, NodeTest nt) {
		this(ec, nt, EMPTY_OP);
	}
	
	ChildOperator(XPathQuery ec, NodeTest nt, UnaryOperator op) {
		super(ec, nt, op);
		opName = "child";
		opType = 2;
	}

	boolean navigatesDown() {
		return operand.navigatesSiblingOrDesc();
	}
	
	/**
	 * Flags 0 falls through as 1. A self-or-downward operand of low order keeps 1 or 2, otherwise
	 * 3; flags 3 to 5 delegate with 5, others give 6.
	 */
	public int getEvalOrder(final int flags) {
		int op = flags;
		switch(flags) {
		case 0: op = 1;
		case 1:
		case 2:
		{
			if (operand == EMPTY_OP) return op;
			int sop = operand.getDefaultEvalOrder();
			if ((sop == 0 || sop == 1 || sop == 2 || sop == 3)
				&& operand.navigatesSelfOrDown()
			) {
				if (op == 1 && (sop == 0 || sop == 1))
					return 1;
				else if (op == 2 && (sop == 0 || sop == 1 || sop == 2)) 
					return 2;
				else return 3;
			}
			break;
		}	
		case 3:
		case 4:
		case 5:
			op = 5;
			break;
		default: return 6;
		}
		return operand.getEvalOrder(op);
	}
	
	@Override
	long getBaseOrderKey() {
		// signature stays 0 until this runs; visitChildren passes it to xchildren to filter
		// children.
		signature = operand.getBaseOrderKey() | nodeTest.getSignature();
		return (noChildren = signature == 0) ? 0 : signature;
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
