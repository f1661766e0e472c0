/*
 * Following-sibling axis step: a node's siblings are walked through an XNodeIterator filtered by
 * the node test's signature, each match is handed to the operand, and the iterator is released in
 * a finally block.
 */
package com.britelin.xpath;

final class FollowingSiblingOperator extends NodeTestOperator implements Operator.SelectionHandler {
	long siblingMask;

	FollowingSiblingOperator(XPathQuery query, NodeTest nt) {
		super(query, nt);
		opName = "following-sibling";
		opType = 9;
		siblingMask = nt.getSignature();
	}

	boolean navigatesSiblingOrDesc() {
		return operand.navigatesSiblingOrDesc();
	}

	public int getEvalOrder(final int inputOrder) {
		// Only a single context node lets the operand be asked with DO_SL_SET; any other input
		// order yields LIST.
		return inputOrder == SINGLE ? operand.getEvalOrder(DO_SL_SET) : LIST;
	}

	@Override
	final boolean selectNodes(final XNode xn, final XVisitor v) {
		final XNodeIterator sib = xn.xsiblings(siblingMask, false, false);
		try {
			for (XNode sn; (sn = sib.next()) != null;)
				if (nodeTest.matches(sn) && operand.selectNodes(sn, v))
					return true;
			return false;
		} finally {
			sib.release();
		}
	}

	public void visitNodes(final XNode n, final XVisitor v) {
		// Unlike selectNodes, this passes true as the third xsiblings flag and returns nothing,
		// ending quietly once the operand reports true.
		final XNodeIterator sib = n.xsiblings(siblingMask, false, true);
		try {
			for (XNode nd = null; (nd = sib.next()) != null;)
				if (nodeTest.matches(nd) && operand.selectNodes(nd, v))
					return;
		} finally {
			sib.release();
		}
	}
}
