/*
 * Unions two node-set branches and passes their result to an optional continuation held in
 * operand. simplify drops a branch of opType 53, merges branches where mergeWith allows, and
 * records whether the branches are disjoint and whether the right branch may run alone.
 * selectNodes streams both branches straight to the continuation when they are disjoint or the
 * visitor is MATCH_ALL; otherwise it gathers them in a SortedNodeSet and visits that. After a
 * sorted run it may swap the branches, and the swap recomputes rightFirst for the new right side.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

final class UnionOperator extends BinaryOperator
{
	boolean naturalDisjoint;
	boolean rightFirst;
	
	UnionOperator(XPathQuery query, Operator left, Operator right)
	{
		super(query, left, right);
		this.opName = "union";
		this.opType = 40;
	}
	
	boolean navigatesSiblingOrDesc()
	{
		return left.navigatesSiblingOrDesc()
		  && right.navigatesSiblingOrDesc()
		  && operand.navigatesSiblingOrDesc();
	}
	
	boolean navigatesDown()
	{
		return (left.navigatesDown() && right.navigatesDown()
		        && operand.navigatesSiblingOrDesc())
		   || (left.navigatesSelfOrDown() && right.navigatesSelfOrDown()
		       && operand.navigatesDown());
	}
	
	boolean navigatesSelfOrDown()
	{
		return left.navigatesSelfOrDown() && right.navigatesSelfOrDown()
		  && operand.navigatesSelfOrDown();
	}
	
	public int getEvalOrder(int inputOrder)
	{
		// Branches count as input-independent only if both go downward, or both go to self or
		// down.
		boolean inputNodeIndep
		   = left.navigatesDown() && right.navigatesDown()
		   || left.navigatesSelfOrDown() && right.navigatesSelfOrDown();
		// Case DO_SL_SET falls through to LIST when the branches are not input-independent.
		switch(inputOrder)
		{
			// A single input node makes the union's output DO_OH_SET for the continuation.
			case SINGLE: return operand.getEvalOrder(DO_OH_SET);
			case DO_SL_SET: if(inputNodeIndep)
			          return operand.getEvalOrder(DO_OH_SET);
		}
		return LIST;
	}
	
	long getBaseOrderKey()
	{
		// The base key keeps only bits both branches share, while getOrderKey keeps bits from
		// either; the continuation's bits are in both. Example: left 0110 and right 0011 give base
		// 0010 and order 0111.
		return operand.getBaseOrderKey()
		  | (left.getBaseOrderKey() & right.getBaseOrderKey());
	}
	
	long getOrderKey()
	{
		return operand.getBaseOrderKey()
		  | (left.getBaseOrderKey() | right.getBaseOrderKey());
	}
	
	static boolean areDisjoint(Operator l, Operator r)
	{
		// Nested unions are taken apart: each branch of a union must be disjoint from the whole
		// other side.
		if(l.opType == 40)
		{
			UnionOperator lUnion = (UnionOperator)l;
			return areDisjoint(lUnion.left, r) && areDisjoint(lUnion.right, r);
		}
		if(r.opType == 40)
		{
			UnionOperator rUnion = (UnionOperator)r;
			return areDisjoint(rUnion.left, l) && areDisjoint(rUnion.right, l);
		}
		// Leaves count as disjoint only if both have opType 1, disjoint node tests, self-or-down
		// navigation and a default eval order of at most 3.
		return l.opType == 1 && r.opType==1
		  && l.getNodeTest().isDisjointFrom(r.getNodeTest()) && l.navigatesSelfOrDown() && r.navigatesSelfOrDown()
		  && l.getDefaultEvalOrder() <= DO_OH_SET && r.getDefaultEvalOrder() <= DO_OH_SET;
	}
	
	protected Operator simplify()
	{
		Operator newOp = super.simplify();
		if(newOp!=this) return newOp;
		// An opType 53 branch is dropped, and the continuation is attached to the other branch.
		if(left.opType==53)
			return markChangedWith(right.combineOperator(operand));
		if(right.opType==53)
			return markChangedWith(left.combineOperator(operand));
		// Patterns keep both branches as written, so merging is skipped and both flags stay false.
		if(query instanceof XPathPattern) return this;
		Operator mergedOp = left.mergeWith(right);
		if(mergedOp!=null)
		{
			return markChangedWith(mergedOp.combineOperator(operand));
		}
		naturalDisjoint = areDisjoint(left, right);
		int s = right.getDefaultEvalOrder();
		// rightFirst needs no continuation, a right branch with one of the four listed default
		// orders, and self-or-down navigation. selectNodes then runs the right branch alone when
		// the left one found nothing.
		rightFirst = operand==Operator.EMPTY_OP
		  && (s==SINGLE || s==DO_SL_SET || s==DO_DH_SET || s==DO_OH_SET) && right.navigatesSelfOrDown();
		return this;
	}
	
	Operator mergeWith(Operator other)
	{
		// A branch may not take in other when this union has a continuation.
		if(operand!=Operator.EMPTY_OP) return null;
		// The right branch is tried before the left. The first one that absorbs other is replaced,
		// and the union is marked changed.
		Operator mergedOp = right.mergeWith(other);
		if(mergedOp!=null)
		{
			right = mergedOp;
			return markChanged();
		}
		mergedOp = left.mergeWith(other);
		if(mergedOp!=null)
		{
			left = mergedOp;
			return markChanged();
		}
		return null;
	}

	boolean matchesOperator(Operator other)
	{
		if(other instanceof UnionOperator)
		{
			BinaryOperator otherOp = (UnionOperator)other;
			// Equivalence ignores branch order, so a|b matches b|a.
			return (left.isEquivalentTo(otherOp.left)
			       && right.isEquivalentTo(otherOp.right))
			    || (left.isEquivalentTo(otherOp.right)
			       && right.isEquivalentTo(otherOp.left));
		}
		return false;
	}
	
	boolean selectNodes(XNode node, XVisitor visitor)
	{
		// Here both branches share one continuation visitor, and || skips the right branch once
		// the left returns true.
		if(naturalDisjoint || visitor==MATCH_ALL) {
			XVisitor next = XVisitor.getContinuation(operand, visitor);
			return left.selectNodes(node, next)
			  || right.selectNodes(node, next);
		}
		// Otherwise both branches fill one SortedNodeSet, which is then visited through the
		// continuation.
		ArrayNodeSet ns = new SortedNodeSet();
		left.selectNodes(node, ns);
		int lastCount = ns.count;
		// lastCount is what the left branch found. If it is 0 and rightFirst holds, the right
		// branch goes straight to the visitor.
		if(lastCount==0 && rightFirst)
			return right.selectNodes(node, visitor);
		right.selectNodes(node, ns);
		int newCount = ns.count;
		if(newCount>0) try {
			return ns.visitWith(this.operand, visitor);
		}
		finally {
			// Example: the left branch gave 10 nodes and the right added 1 (newCount 11). Since 1
			// < 2 and 10 > 8, the branches swap for the next call. The finally block runs the swap
			// check even if visiting throws.
			if(newCount - lastCount < 2 && lastCount > 8) swapOperands();
		}
		else return false;
	}
	
	final void swapOperands()
	{
		Operator tmp = left;
		left = right;
		right = tmp;
		int s = right.getDefaultEvalOrder();
		rightFirst = operand==Operator.EMPTY_OP
		  && (s==SINGLE || s==DO_SL_SET || s==DO_DH_SET || s==DO_OH_SET) && right.navigatesSelfOrDown();
	}
	
	PathExpression compilePattern(PathExpression next) throws XPathException
	{
		// Both branches compile against the same next expression, and the continuation compiles in
		// front of their union.
		PathExpression combinedNext = new PathExpression.UnionExpression(
			left.compilePattern(next), right.compilePattern(next));
		return operand.compilePattern(combinedNext);
	}
	
	Element toXml(Element parent)
	{
		Element union = super.toXml(parent);
		union.setAttribute("natural-disjoint", ""+naturalDisjoint);
		Element l = union.getOwnerDocument().createElement("l");
		union.appendChild(l);
		left.toXml(l);
		Element r = union.getOwnerDocument().createElement("r");
		union.appendChild(r);
		right.toXml(r);
		return union;
	}
}
