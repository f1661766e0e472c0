/*
 * Positional filters over a node sequence: operand2 produces the candidate nodes, a visitor picks
 * nodes from them by position, and each picked node becomes the context for operand, whose results
 * go to the caller's visitor. The base class holds the position, rewrites impossible or trivial
 * cases in simplify, and supplies equivalence and XML output. The nested classes differ in the
 * visitor they use: first, last, all but last, or the n-th. For first, last and not-last, the
 * ordered flag chooses between an ordered walk of operand2 and its plain selectNodes.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

/** Selects the node at a given position of the operand's result. */
abstract class PositionalPredicate extends OperandWrapperOperator
{
	final int position;

	protected PositionalPredicate(XPathQuery query, Operator operand, int position)
	{
		super(query, operand);
		this.position = position;
		opType = 59;
		opName = "index";
	}

	public int getEvalOrder(int inputOrder) {
		// With a single input node the predicate takes operand's default order; for any other
		// input the wrapper's rule applies.
		if(inputOrder == SINGLE)
			return operand.getDefaultEvalOrder();
		else
			return super.getEvalOrder(inputOrder);
	}

	Operator simplify()
	{
		// Positions start at 1, so a position of 0 or below can select nothing, and the predicate
		// becomes EMPTY before any other rewrite is tried.
		if(position < 1) {
			return UnaryOperator.EMPTY;
		}
		else {
			Operator o = super.simplify();
			if(o!=this)
				return o;
			// For this input shape, position 1 (except on NotLastPredicate) is rewritten to
			// operand2 combined with operand, which drops the predicate; any other position, and
			// not-last, becomes EMPTY.
			if(isResult(operand2) || operand2.opType == 5 && operand2.getOperand() == EMPTY_OP) {
				if(position == 1 && !(this instanceof NotLastPredicate))
					return markChangedWith(operand2.combineOperator(operand));
				else
					return markChangedWith(UnaryOperator.EMPTY);
			}
			else
				return this;
		}
	}

	final boolean matchesOperator(Operator o)
	{
		if(o instanceof PositionalPredicate) {
			PositionalPredicate pp = (PositionalPredicate)o;
			// Equality needs the same subclass, the same position and an equivalent operand2;
			// operand is not compared in this method.
			return getClass() == o.getClass() && position == pp.position && operand2.isEquivalentTo(pp.operand2);
		}
		else
			return false;
	}

	Element toXml(Element parent)
	{
		Element e = super.toXml(parent);
		String pos=""+position;
		// First, last and not-last all carry position 1, so the subclass picks the label: an
		// IndexPredicate at 3 writes match-pos 3, while a LastPredicate writes last.
		if(this instanceof FirstPredicate)
			pos="first";
		else if(this instanceof LastPredicate)
			pos="last";
		else if(this instanceof NotLastPredicate)
			pos="!last";
		e.setAttribute("match-pos", pos);
		operand2.toXml(e);
		return e;
	}

	// Specialized positional implementations ...
	static final class NotLastPredicate extends PositionalPredicate
	{
		final boolean ordered;
		protected NotLastPredicate(XPathQuery query, Operator operand, boolean ordered) {
			super(query, operand, 1);
			this.ordered = ordered;
		}

		public int getEvalOrder(int inputOrder) {
			// With ordered set, the nodes are passed on in document order.
			int o = operand2.getEvalOrder(inputOrder);
			// Under ordered with a single input, an operand2 order above DO_OH_SET is capped at
			// DO_OH_SET before operand's order is derived from it.
			if(ordered && inputOrder == SINGLE && o > DO_OH_SET) o = DO_OH_SET;
			return operand.getEvalOrder(o);
		}

		// Returns all but last nodes.
		final boolean selectNodes(XNode context, XVisitor v)
		{
			// Holds each node back by one: for a, b, c, visiting b forwards a and visiting c
			// forwards b, while c, still held in last when the walk ends, is never forwarded. A
			// true result from operand stops the walk.
			XVisitor all = new XVisitor() {
				Operator operand = NotLastPredicate.this.operand;
				XNode last;

				public boolean visit(XNode node)
				{
					if(last != null && operand.selectNodes(last, v))
						return true;
					last = node;
					return false;
				}
			};

			if(ordered)
				return operand2.evalVisitorOrdered(context, all, true);
			else
				return operand2.selectNodes(context, all);
		}
	}

	static final class LastPredicate extends PositionalPredicate
	{
		final boolean ordered;
		/**
		 * Set only by simplify; if simplify never ran it stays false and the full walk is taken.
		 */
		boolean fastPath;
		protected LastPredicate(XPathQuery query, Operator operand, boolean ordered) {
			super(query, operand, 1);
			this.ordered = ordered;
		}

		Operator simplify()
		{
			Operator o = super.simplify();
			if(o != this)
				return o;
			// Decided once after simplification, so the check does not run on every evaluation.
			// visitNodes goes in reverse axis order, which is reverse document order only on a
			// forward axis.
			fastPath = (!ordered || operand2.getDefaultEvalOrder() <= DO_OH_SET) && operand2 instanceof SelectionHandler && operand2.getOperand() == EMPTY_OP;
			return this;
		}

		final boolean selectNodes(XNode context, XVisitor v)
		{
			XVisitor.NodeHolderVisitor handler;

			// On the fast path the walk runs in reverse, so the first node collected is the last
			// one and the walk can halt there instead of passing every node.
			if(fastPath) {
				handler = new XVisitor.StopAtNodeVisitor();
				((SelectionHandler)operand2).visitNodes(context, handler);
			}
			else {
				// Otherwise the whole input is walked, and lastNode is read only after the walk
				// ends.
				handler = new XVisitor.RecordNodeVisitor();
				if(ordered)
					operand2.evalVisitorOrdered(context, handler, true);
				else
					operand2.selectNodes(context, handler);
			}

			// An empty input leaves lastNode null, so nothing is selected and false is returned.
			if(handler.lastNode != null)
				return operand.selectNodes(handler.lastNode, v);

			return false;
		}
	}

	static final class FirstPredicate extends PositionalPredicate
	{
		final boolean ordered;
		protected FirstPredicate(XPathQuery query, Operator operand, boolean ordered) {
			super(query, operand, 1);
			this.ordered = ordered;
		}

		final boolean selectNodes(XNode context, XVisitor v)
		{
			XVisitor.NodeHolderVisitor handler = new XVisitor.StopAtNodeVisitor();

			// Program the visit handler to halt after first node has been collected.
			if(ordered)
				operand2.evalVisitor(context, handler);
			else
				operand2.selectNodes(context, handler);

			if(handler.lastNode != null)
				return operand.selectNodes(handler.lastNode, v);

			return false;
		}
	}

	static final class IndexPredicate extends PositionalPredicate
	{
		final boolean ordered;
		protected IndexPredicate(XPathQuery query, Operator operand, int position, boolean ordered) {
			super(query, operand, position);
			this.ordered = ordered;
		}

		final boolean selectNodes(XNode context, XVisitor v)
		{
			// Hands position and the ordered flag to the ordered walk.
			XVisitor.NodeHolderVisitor handler = new XVisitor.NthNodeVisitor(position);
			// Only the node the visitor keeps becomes operand's context; when no node is kept, for
			// example three being asked for among two, lastNode stays null and false is returned.
			operand2.evalVisitorOrdered(context, handler, ordered);
			if(handler.lastNode != null)
				return operand.selectNodes(handler.lastNode, v);
			else
				return false;
		}
	}
}
