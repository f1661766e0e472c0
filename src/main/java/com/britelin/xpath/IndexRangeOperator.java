/*
 * Positional range filter over step or primary expressions: operand2 produces candidate nodes, and
 * a RangeVisitor built from minIndex, maxIndex and operand decides which reach the downstream
 * visitor. simplify turns ranges that cannot select anything into the empty operator,
 * matchesOperator treats two ranges as equal when bounds and operand2 agree, and toXml records the
 * context kind and the range as min..max.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

/**
 * Support 1based positional predicates for step expressions
 */
abstract class IndexRangeOperator extends OperandWrapperOperator {
	final int minIndex;
	final int maxIndex;
	
	protected IndexRangeOperator(XPathQuery query, Operator o, int min, int max) {
		super(query, o);
		minIndex = min;
		maxIndex = max;
		opType = 60;
		opName = "index-range";
	}
	
	@Override
	Operator simplify() {
		// An inverted range such as 3..2 selects nothing, so the operator becomes EMPTY.
		if (minIndex > maxIndex) return markChangedWith(UnaryOperator.EMPTY);
		else if (isResult(operand2) || operand2.opType == 5 && operand2.getOperand() == EMPTY_OP) {
			// When operand2 is the result, or an opType 5 operator with no operand, a range
			// starting above 1 becomes EMPTY; otherwise the range wrapper is dropped and operand
			// is combined onto operand2.
			return minIndex > 1 ? markChangedWith(UnaryOperator.EMPTY) : markChangedWith(operand2.combineOperator(operand));
		}
		else return super.simplify();
	}
	
	final boolean matchesOperator(Operator o) {
		if (o instanceof IndexRangeOperator) {
			IndexRangeOperator r = (IndexRangeOperator) o;
			return minIndex == r.minIndex && maxIndex == r.maxIndex && operand2.isEquivalentTo(r.operand2);
		} else return false;
	}

	@Override
	Element toXml(Element parent) {
		Element el = super.toXml(parent);
		String t = "primary expression";
		if (this instanceof IndexedStepOperator) t = "step";
		el.setAttribute("context-type", t);
		el.setAttribute("match-range", "" + minIndex + ".." + maxIndex);
		operand2.toXml(el);
		return el;
	}

	static final class IndexedStepOperator extends IndexRangeOperator {
		final boolean ordered;
		protected IndexedStepOperator(XPathQuery query, Operator o, int min, int max, boolean ordered) {
			super(query, o, min, max);
			this.ordered = ordered;
		}
		@Override
		public int getEvalOrder(int inputOrder) {
			// With ordered set, the nodes are passed on in document order.
			int o = operand2.getEvalOrder(inputOrder);
			// For a single context node in ordered mode, an order above DO_OH_SET is capped at
			// DO_OH_SET before operand is asked.
			if (ordered && inputOrder == SINGLE && o > DO_OH_SET) o = DO_OH_SET;
			return operand.getEvalOrder(o);
		}
		@Override
		final boolean selectNodes(XNode xn, XVisitor v) {
			// The visitor applies the range to nodes produced by operand2 and forwards them
			// through operand to v; its lastResult becomes this step's result.
			XVisitor.RangeVisitor r = new XVisitor.RangeVisitor(minIndex, maxIndex, operand, v);
			operand2.evalVisitorOrdered(xn, r, ordered);
			return r.lastResult;
		}
	}
}
