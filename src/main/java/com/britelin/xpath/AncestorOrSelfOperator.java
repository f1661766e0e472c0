package com.britelin.xpath;

final class AncestorOrSelfOperator extends NodeTestOperator {
	AncestorOrSelfOperator(XPathQuery ec, NodeTest test) {
		super(ec, test);
		opName = "ancestor-or-self";
		opType = 7;
	}

	public int getEvalOrder(final int flags) {
		return flags == 0 ? operand.getEvalOrder(4) : 6;
	}

	@Override
	boolean selectNodes(XNode xn, final XVisitor v) {
		// The node itself is tested before walking up; stops at the first match or after the root.
		do {
			if (this.matchesNode(xn, v))
				return true;
		} while ((xn = xn.xparent()) != null);
		return false;
	}
}
