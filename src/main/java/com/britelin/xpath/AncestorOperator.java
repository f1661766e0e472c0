package com.britelin.xpath;

final class AncestorOperator extends NodeTestOperator {
	AncestorOperator(XPathQuery query, NodeTest test) {
		super(query, test);
		opName = "ancestor";
		opType = 6;
	}

	public int getEvalOrder(final int inputOrder) {
		return inputOrder == SINGLE ? operand.getEvalOrder(RO_SET) : LIST;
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
