/*
 * Ancestor-or-self axis step: selectNodes tests the context node, then each ancestor reached
 * through xparent, and stops at the first node whose matchesNode call reports true.
 */
package com.britelin.xpath;

final class AncestorOrSelfOperator extends NodeTestOperator {
	AncestorOrSelfOperator(XPathQuery query, NodeTest test) {
		super(query, test);
		opName = "ancestor-or-self";
		opType = 7;
	}

	public int getEvalOrder(final int inputOrder) {
		return inputOrder == SINGLE ? operand.getEvalOrder(RO_SET) : LIST;
	}

	@Override
	boolean selectNodes(XNode xn, final XVisitor v) {
		do {
			if (this.matchesNode(xn, v))
				return true;
		} while ((xn = xn.xparent()) != null);
		return false;
	}
}
