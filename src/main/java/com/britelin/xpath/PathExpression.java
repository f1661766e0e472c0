/*
 * Compiled match patterns: each PathExpression tests one candidate node and, for steps, delegates
 * the rest of the test to its parent, so a/b is checked right to left, b against the node and then
 * a against its xparent. optimize rewrites the chain starting from the parent into cheaper forms
 * such as matchAll, anyNode or a parentless NodeTypeTest. priority, acceptsType, namespaceUri and
 * localName describe the pattern's default priority and which node types and names it can match,
 * while collect flattens unions into their alternatives.
 */
package com.britelin.xpath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Node;

abstract class PathExpression extends XVisitor {
	/** parent expression in pattern */
	PathExpression parent;

	/** construct expression with optional parent */
	PathExpression(PathExpression p) {
		parent = p;
	}

	/**
	 * As an XVisitor a plain expression accepts nothing; false lets a selection keep going, and
	 * PredicateStep overrides this to detect its candidate.
	 */
	public boolean visit(XNode xn) { return false; }
	/** whether the pattern matches the specified node */
	abstract boolean matches(XNode xn);

	String namespaceUri() { return null; }
	String localName() { return null; }

	abstract double priority();

	/** whether node types are supported by this expression tree */
	boolean acceptsType(final short t) {
		return true;
	}

	abstract String toPathString();

	PathExpression optimize() {
		// The parent chain is optimized first; for //b the AncestorExpression over a
		// RootExpression becomes matchAll here, which then lets ChildExpression turn b into a
		// parentless NodeTypeTest.
		if (parent != null) parent = parent.optimize();
		return this;
	}

	/**
	 * UnionExpression overrides this to add its branches instead, so collecting a union tree
	 * yields each alternative separately.
	 */
	void collect(ArrayList bag) {
		bag.add(this);
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Matches any node with priority -0.5; optimize methods compare parents against it to drop
	 * parent tests.
	 */
	static final PathExpression matchAll = new PathExpression(null) {
		final boolean matches(XNode xn) { return true; }
		String namespaceUri() { return null; }
		String localName() { return null; }
		public String toString() { return "TRUE"; }
		double priority() { return -.5; }
		String toPathString() { return ""; }
	};

	final static PathExpression anyNode = new PathExpression(null) {
		// Matches every node for which xIsTreeMember holds; NodeTypeTest turns a bare node() test
		// into this.
		final boolean matches(XNode xn) { return xn.xIsTreeMember(); }
		public String toString() { return "any-node()"; }
		double priority() { return -.5; }
		String toPathString() { return parent != null ? parent.toPathString() + "/node()" : "node()"; }
		String namespaceUri() { return null; }
		String localName() { return null; }
	};

	final static class RootExpression extends PathExpression {
		RootExpression(PathExpression p) { super(p); }
		/**
		 * Matches only a node reported by xIsRoot, and acceptsType admits only document and
		 * document-fragment nodes.
		 */
		final boolean matches(XNode xn) { return xn.xIsRoot(); }
		@Override
		public String toString() { return "ROOT"; }
		double priority() { return -.5; }
		boolean acceptsType(short t) { return t == Node.DOCUMENT_NODE || t == Node.DOCUMENT_FRAGMENT_NODE; }
		String toPathString() { return parent != null ? parent.toPathString() + "/" : "/"; }
		String namespaceUri() { return null; }
		String localName() { return null; }
	}

	final static class ChildExpression extends StepExpression {
		WeakReference cachedParent = new WeakReference(null);
		boolean matched;
		ChildExpression(PathExpression p, NodeTest name) {
			super(p, name);
			
		}
		final boolean matches(XNode xn) {
			// Any NullPointerException raised while testing, for example when parent is null,
			// counts as no match.
			try {
				if (!nodeTest.matches(xn)) return false;
				return matched = parent.matches(xn.xparent());
			} catch (NullPointerException e) {
				return false;
			}
		}

		@Override
		PathExpression optimize() {
			PathExpression exp = super.optimize();
			if (exp != this) return exp;
			// Once the parent has become matchAll, no parent test remains, so the step becomes a
			// NodeTypeTest on the same node test, itself optimized so that node() becomes anyNode.
			if (parent == matchAll) return new NodeTypeTest(nodeTest).optimize();
			return this;
		}

		@Override
		public String toString() { return "child::" + nodeTest + " -> " + parent; }
		String toPathString() { return parent != null ? parent.toPathString() + "/" + nodeTest : "" + nodeTest; }
	}

	final static class AttributeExpression extends StepExpression {
		AttributeExpression(PathExpression p, NodeTest name) {
			super(p, name);
		}

		@Override
		boolean acceptsType(short t) {
			// Only attribute nodes can match an attribute step, whatever its node test.
			return t == Node.ATTRIBUTE_NODE;
		}

		@Override
		final boolean matches(XNode xn) {
			try {
				return this.nodeTest.matches(xn) && parent.matches(xn.xparent());
			} catch (NullPointerException e) {
				return false;
			}
		}

		@Override
		PathExpression optimize() {
			// With an unrestricted parent, @* reduces to an xIsAttribute check and @name to a bare
			// node test; both are parentless StepExpressions, so their priority comes from the
			// node test.
			if (parent == matchAll) {
				if (nodeTest == NodeTest.ATTRIBUTE_WILDCARD)
					return new StepExpression(null, nodeTest) {
						@Override
						final boolean matches(XNode xn) { return xn.xIsAttribute(); }
						@Override
						String toPathString() { return "@*"; }
					};
				return new StepExpression(null, nodeTest) {
					@Override
					final boolean matches(XNode xn) { return this.nodeTest.matches(xn); }
					@Override
					String toPathString() { return "@" + nodeTest; }
				};
			}
			return super.optimize();
		}

		@Override
		public String toString() { return "@" + nodeTest + " -> " + parent; }
		String toPathString() { return parent != null ? parent.toPathString() + "/@" + nodeTest : "@" + nodeTest; }
	}

	final static class AncestorExpression extends PathExpression {
		AncestorExpression(PathExpression p) {
			super(p);
		}
		final boolean matches(XNode xn) {
			// The node itself is tried first, then each ancestor: for a//b, the b step passes b's
			// xparent here and the loop climbs until some node matches a.
			for (; xn != null; xn = xn.xparent())
				if (parent.matches(xn))
					return true;
			return false;
		}
		@Override
		PathExpression optimize() {
			// A gap directly under the root is replaced by matchAll, so a leading // no longer
			// tests ancestors; other parents are left unoptimized here.
			if (parent instanceof RootExpression)
				return matchAll;
			return this;
		}
		@Override
		double priority() { return .5; }
		@Override
		boolean acceptsType(short t) {
			// A null parent restricts no node type.
			return parent == null || parent.acceptsType(t);
		}
		@Override
		String toPathString() { return parent != null ? parent instanceof RootExpression ? "//" : parent.toPathString() + "//" : "//"; }
	}

	abstract static class SimpleStepExpression extends StepExpression {
		/**
		 * Parentless step that matches by its node test alone.
		 */
		SimpleStepExpression(final NodeTest name) {
			super(null, name);
		}

		@Override
		final boolean matches(XNode xn) {
			return this.nodeTest.matches(xn);
		}

		@Override
		public String toString() { return "simple-nt(" + nodeTest + ")"; }
	}

	abstract static class StepExpression extends PathExpression {
		final NodeTest nodeTest;
		StepExpression(PathExpression p, NodeTest name) {
			super(p);
			nodeTest = name;
		}
		/**
		 * A step with a parent has priority 0.5; a lone step takes its node test's own priority.
		 */
		double priority() { return parent != null ? .5 : nodeTest.getPriority(); }
		boolean acceptsType(final short t) { return nodeTest.matchesNodeType(t); }
		final String namespaceUri() { return nodeTest.getResolvedNamespace(); }
		String localName() { return nodeTest.getLocalName(); }
	}

	final static class NodeTypeTest extends SimpleStepExpression {
		NodeTypeTest(final NodeTest name) {
			super(name);
		}
		@Override
		PathExpression optimize() {
			// node() with no parent is the same test as anyNode.
			if (nodeTest == NodeTest.NODE_TEST)
				return anyNode;
			return this;
		}
		@Override
		String toPathString() { return "" + nodeTest.toString(); }
	}

	final static class FilterExpression extends PathExpression {
		final Operator filter;

		FilterExpression(PathExpression p, Operator o) {
			super(p);
			filter = o;
		}

		final boolean matches(XNode xn) {
			// The parent pattern must match before the filter operator is evaluated as a boolean
			// with the node as context.
			return parent.matches(xn) && filter.evalBoolean(xn);
		}
		@Override
		public String toString() { return "[filter] -> " + parent; }
		double priority() { return .5; }
		boolean acceptsType(short t) { return parent.acceptsType(t); }
		String toPathString() { return "" + parent.toPathString() + "[" + filter.toString() + "]"; }
		String namespaceUri() { return parent.namespaceUri(); }
		String localName() { return parent.localName(); }
	}

	/** Pattern step whose candidates are selected by a predicate operator */
	final static class PredicateStep extends PathExpression {
		/**
		 * Pattern compiled from the predicate's operand2 with this step as its parent, so inner's
		 * own parent test calls back into matches here.
		 */
		PathExpression inner;
		OperandWrapperOperator predicate;
		boolean positional;
		/**
		 * Candidate under test while inner.matches runs, null otherwise; its value selects which
		 * role matches plays.
		 */
		XNode currentNode;
		WeakReference cachedNode = new WeakReference(null);
		WeakReference lastMatch;

		PredicateStep(PathExpression enclosing, OperandWrapperOperator p) throws XPathException {
			super(enclosing);
			predicate = p;
			inner = predicate.operand2.compilePattern(this);
		}
		
		double priority() { return .5; } 
		boolean acceptsType(short t) { return inner.acceptsType(t); }
		String namespaceUri() { return inner.namespaceUri(); }
		String localName() { return inner.localName(); }
		PathExpression optimize() {
			if (inner != null) {
				final PathExpression e = inner;
				inner = null; // free recursive references to let GC collect cycles
				inner = e.optimize();
			}
			final Operator o = predicate.simplify();
			// Simplifying the predicate decides positional mode: a PositionalPredicate other than
			// NotLastPredicate makes visit record the node it hit.
			positional = o instanceof PositionalPredicate && ! (o instanceof PositionalPredicate.NotLastPredicate);
			if (predicate != o) {
				// If simplification removed the predicate wrapper, this step is dropped: inner is
				// re-parented to this step's parent and returned in its place.
				if (! (o instanceof OperandWrapperOperator)) {
					inner.parent = parent;
					return inner;
				}
				predicate = (OperandWrapperOperator) o; 
			}				
			return this;
		}

		final public boolean visit(XNode xn) {
			// Nodes chosen by the predicate arrive here, and only the stored candidate answers
			// true, which ends the selection.
			if (xn.equals(currentNode)) {
				if (positional)
					lastMatch = new WeakReference(xn);
				return true;
			}
			
			return false;
		}

		final boolean matches(XNode xn) {
			// The outer call stores the candidate and runs inner; when inner's chain calls back
			// with a context node, that nested call checks the outer parent pattern and runs the
			// predicate from that context, succeeding only if visit sees the candidate. The
			// finally block clears currentNode even if inner throws.
			if (currentNode == null) {
				currentNode = xn;
				try {
					return inner.matches(xn);
				} finally {
					currentNode = null;
				}
			} else
				return parent.matches(xn) && predicate.selectNodes(xn, this);
		}

		@Override
		String toPathString() { return "???"; }
	}

	final static class KeyExpression extends PathExpression {
		FunctionCall keyCall;
		KeyExpression(FunctionCall keyExp, PathExpression startKeyLocationStep) {
			super(startKeyLocationStep);
			keyCall = keyExp;
		}
		double priority() { return -.5; }
		String toPathString() { return "key("+ keyCall.arguments[0] + ","+ keyCall.arguments[1] + ")"; }
		boolean matches(final XNode xn) {
			// Matches a node when evaluating the key() call from that node visits the node itself.
			return keyCall.evalVisitorFast(xn, new XVisitor() {public boolean visit(XNode cn) { return xn.equals(cn); }});
		}
	}

	final static class IdExpression extends PathExpression {
		FunctionCall idCall;
		IdExpression(FunctionCall call, PathExpression p) {
			super(p);
			idCall = call;
		}
		double priority() { return -.5; }
		String toPathString() { return "id("+ idCall.arguments[0] + ")"; }
		boolean matches(final XNode xn) {
			// Matches a node when evaluating the id() call from that node visits the node itself.
			return idCall.evalVisitorFast(xn, new XVisitor() {public boolean visit(XNode cr) { return xn.equals(cr); }});
		}
	}

	final static class UnionExpression extends PathExpression {
		final PathExpression left;
		final PathExpression right;
		
		void collect(ArrayList bag) { left.collect(bag); right.collect(bag); }
		
		UnionExpression(PathExpression l, PathExpression r) {
			super(null);
			left = l;
			right = r;
		}
		final boolean matches(XNode xn) {
			// Alternative patterns: a node matches if either side does, left tried first.
			return left.matches(xn) || right.matches(xn);
		}
		/**
		 * Builds a new union from the optimized branches rather than changing this one.
		 */
		final PathExpression optimize() { return new UnionExpression(left.optimize(), right.optimize()); }
		public String toString() { return "union(" + left + ", " + right + ")"; }
		/**
		 * The lower branch priority is reported, e.g. -0.5 for node() | a/b, whose a/b branch
		 * alone is 0.5.
		 */
		double priority() { return Math.min(left.priority(), right.priority()); }
		boolean acceptsType(final short t) { return left.acceptsType(t) || right.acceptsType(t); }
		String toPathString() { return left.toPathString() + " | " + right.toPathString(); }
		String namespaceUri() { return null; }
		String localName() { return null; }
	}

}
