package com.britelin.xpath;

final class AncestorOperator extends NodeTestOperator {
	AncestorOperator(XPathQuery ec, NodeTest test) {
		super(ec, test);
		opName = "ancestor";
		opType = 6;
	}

	public int getEvalOrder(final int flags) {
		return flags == 0 ? operand.getEvalOrder(4) : 6;
	}

	@Override
	boolean selectNodes(XNode xn, final XVisitor v) {
		// The context node itself is skipped; the walk goes up from its parent, nearest first.
		while ((xn = xn.xparent()) != null)
			if (this.matchesNode(xn, v))
				return true;
		return false;
	}
}
