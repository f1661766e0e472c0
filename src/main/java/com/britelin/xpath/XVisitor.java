/*
 * Visitors receive nodes one at a time through visit(XNode), which by default hands the node and
 * its source to visit(XSource, Node). The static builders chain an Operator after a visitor,
 * optionally behind a NodeTest, and return the result visitor itself when nothing follows. The
 * holder subclasses keep a node in lastNode: NthNodeVisitor keeps the nth node and returns true on
 * it, StopAtNodeVisitor returns true on the first, and RecordNodeVisitor returns false each time,
 * so it ends holding the last node it saw.
 */
package com.britelin.xpath;

import org.w3c.dom.Node;

public abstract class XVisitor
	extends XNodeVisitor
{
	public boolean visit(XNode xnode)
	{
		return visit(xnode.xsource(), xnode);
	}

	public boolean visit(XSource xsource, Node node)
	{
		return false;
	}

	/**
	 * Returns the result visitor itself if next is the result operator,
	 * otherwise a visitor that passes each visited node on to next.
	 **/
	public static XVisitor getContinuation(final Operator next, final XVisitor result)
	{
		if (Operator.isResult(next))
			return result;
		return new XVisitor() {
			public boolean visit(XNode xnode) {
				return next.selectNodes(xnode, result);
			}
		};
	}


	/**
	 * Like getContinuation but first filters the visited nodes with the given NodeTest.
	 **/
	static XVisitor chainVisitor(final NodeTest nt, final Operator next, final XVisitor result)
	{
		// NodeTest.NODE_TEST skips the match call and takes the plain continuation.
		if (nt == NodeTest.NODE_TEST) {
			return getContinuation(next, result);
		}	

		if (Operator.isResult(next)) {
			return new XVisitor() {
				public boolean visit(XNode xnode) {
					return nt.matches(xnode) && result.visit(xnode);
				}
			};			
		}
		
		return new XVisitor() {
			public boolean visit(XNode xnode) {
				return nt.matches(xnode) && next.selectNodes(xnode, result);
			}
		};		
	}
	
	/**
	 * Counts nodes from 1: those before minCount return false, those past maxCount return true,
	 * and the rest go to operator with the continuation, whose result is kept in lastResult. With
	 * min 2 and max 3, nodes 2 and 3 are forwarded and the fourth returns true.
	 */
	public static class RangeVisitor
		extends NodeHolderVisitor
	{
		final XVisitor continuation;
		int count;
		final int minCount;
		final int maxCount;
		final com.britelin.xpath.Operator operator;
		public boolean lastResult;
		
		public RangeVisitor(int min, int max, com.britelin.xpath.Operator operator, XVisitor visitor) {
			minCount = min;
			maxCount = max;
			this.operator = operator;
			continuation = visitor;
		}

		public boolean visit(XNode xnode) {
			if (++count < minCount)
				return false;
			if (count > maxCount)
				return true;
			return lastResult = operator.selectNodes(xnode, continuation);
		}
	}


	public static class NthNodeVisitor
		extends NodeHolderVisitor
	{
		int remaining;

		public NthNodeVisitor(int n) {
			remaining = n;
		}

		public boolean visit(XNode xnode) {
			if (--remaining != 0)
				return false;
			lastNode = xnode;
			return true;
		}
	}


	public static class RecordNodeVisitor
		extends NodeHolderVisitor
	{
		public boolean visit(XNode xnode) {
			lastNode = xnode;
			return false;
		}
	}


	public static class StopAtNodeVisitor
		extends NodeHolderVisitor
	{
		public boolean visit(XNode xnode) {
			lastNode = xnode;
			return true;
		}
	}

	public abstract static class NodeHolderVisitor
		extends XVisitor
	{
		public XNode lastNode;
	}
}
