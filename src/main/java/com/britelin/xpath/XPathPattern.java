/*
 * Tests nodes against a compiled XPath pattern and collects matching nodes from lists or whole
 * subtrees. The constructor parses the query through XPathQuery and compiles its operator into a
 * PathExpression matcher. The base matches overloads all end in one call that hands that matcher
 * to a DynamicContext. Subtree and list searches activate the context, move it from node to node
 * with setContext and deactivate it in a finally block. VariablePattern and PlainPattern reuse the
 * same parsed state but override matching: the first passes required variables, the second tests
 * nodes directly.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathPattern extends XPathQuery {

	final PathExpression matcher;
	
	XPathPattern (XPathFactory factory, String queryString,
	   boolean rewriteQueries, boolean supportSignatures, PrefixResolver prefixResolver) throws XPathException {
		super(factory, queryString, rewriteQueries, supportSignatures, prefixResolver);
		// matchAll is the starting point handed to compilePattern; the matcher is optimized once
		// here and shared by every copy made from this pattern.
		this.matcher = operator.compilePattern(PathExpression.matchAll).optimize(); 
	}

	/**
	 * Shares the matcher and all query state with pattern. This is how a pattern is rewrapped as
	 * a PlainPattern or VariablePattern.
	 */
	XPathPattern (XPathPattern pattern) {
		super(pattern);
		this.matcher = pattern.matcher;
	}

	/**
	 * Keeps the query state of pattern but swaps in one branch of its matcher; unionSplit uses
	 * this to give each union branch its own pattern.
	 */
	XPathPattern (XPathPattern pattern, PathExpression matcher) {
		super(pattern);
		this.matcher = matcher;
	}
	

	public boolean matches (DynamicContext context) {
		return context.matches(matcher);
	}
	public boolean matches (XNode contextNode) {
		return matches (new XContext(contextNode));
	}
	public boolean matches (XSource source, Node contextNode) {
		return matches(new XContext(source, contextNode));
	}
	public boolean matches (XContext c, XSource source, Node contextNode) {
		return matches (c.setContext(source, contextNode));
	}
	public boolean matches (DynamicContext c, XNode contextNode) {
		return matches (c.setContext(contextNode));
	}

	/**
	 * Preorder walk: the node itself is tested first, then its attributes when requested, then
	 * each child recursively. One context object is repositioned at every step, and the visitor's
	 * return value is ignored, so the walk covers the whole subtree.
	 */
	private void traverse (DynamicContext c, boolean includeAttributes, XVisitor visitor) {
		XNode contextNode = c.contextNode;
		if (matches (c)) {
			visitor.visit(contextNode);
		}
		if (includeAttributes && contextNode.hasAttributes()) {
			XNodeIterator j = contextNode.xattributes();
			for (XNode attr; (attr = j.next()) != null;) {
				if (matches (c.setContext(attr))) {
					visitor.visit (attr);
				}
			}
			j.release();
		}
		XNodeIterator k = contextNode.xchildren(0, false);
		for (XNode child; (child = k.next()) != null;) {
			traverse(c.setContext(child), includeAttributes, visitor);
		}
		k.release();
	}
	
	/**
	* Add all nodes in the source subtree that match the pattern into the result
	*/
	public void subtreeMatches (XSource source, Node contextNode, boolean includeAttributes, XResult result) {
		subtreeMatches (new XContext(), source, contextNode, includeAttributes, result);
	}
	/**
	* Add all nodes in the source subtree that match the pattern into the result
	*/
	public void subtreeMatches (XContext c, XSource source, Node contextNode, boolean includeAttributes, XResult result) {
		// Deactivation sits in finally so the context is released even when matching or the
		// visitor throws. A result that is itself an XVisitor receives nodes directly; any other
		// result is wrapped in a ResultCollector.
		c.activate(); try {
			XVisitor visitor =
			   result instanceof XVisitor ? ((XVisitor)result) :
				new Operator.ResultCollector (result);
			traverse (c.setContext(source, contextNode), includeAttributes, visitor);
		} finally {
			c.deactivate();
		}
	}
	public NodeList subtreeMatches (XSource source, Node contextNode, boolean includeAttributes) {
		ArrayNodeSet result = new ArrayNodeSet();
		subtreeMatches(source, contextNode, includeAttributes, result);
		return result;
	}

	public NodeList subtreeMatches (XContext c, XSource source, Node contextNode, boolean includeAttributes) {
		ArrayNodeSet result = new ArrayNodeSet();
		subtreeMatches(c, source, contextNode, includeAttributes, result);
		return result;
	}

	
	public NodeList matches (NodeList nodes) {
		return matches (new XContext(), nodes);
	}
	/**
	 * Keeps list order: the context first converts nodes to a NodeSet, and each item is kept when
	 * the pattern matches with that item as context node.
	 */
	public NodeList matches (XContext c, NodeList nodes) {
		c.activate(); try {
			NodeSet contextNodes = c.getNodeSet(nodes);
			ArrayNodeSet result = new ArrayNodeSet();
			XNode contextNode;
			for (int i=0; i < contextNodes.getLength(); i++) {
				if (matches(c.setContext(contextNode = contextNodes.xitem(i)))) {
					result.add(contextNode);
				}
			}
			return result;
		} finally {
			c.deactivate();
		}
	}	
	
	
	public final XPathPattern optimize() {
		return ExpressionCasts.identity(this);
	}
	
	/**
	 * collect fills the list with the matcher's union branches; a single branch returns null,
	 * meaning there is nothing to split. For a | b | c the result holds three patterns sharing
	 * this query state, each with one branch. The subclasses repeat this loop so that each part
	 * keeps their matching behaviour.
	 */
	public XPathPattern[] unionSplit() {
		ArrayList list = new ArrayList();
		matcher.collect(list);
		if (list.size() == 1) {
			return null;
		}
		XPathPattern result[] = new XPathPattern[list.size()];
		for (int i=0; i<list.size(); i++) {
			result[i] = new XPathPattern (this, (PathExpression) list.get(i));
		}		
		return result;
	}
		
	/**
	 * Taken from the matcher, so after unionSplit each branch reports its own priority.
	 */
	public final double getPriority() {
		return matcher.priority();
	}
		


	public boolean canMatch (short nodeType) {
		return matcher.acceptsType (nodeType);
	}

	public String getLocalNameMatched() {
		return matcher.localName();
	}
	public String getNamespaceURIMatched() {
		return matcher.namespaceUri();
	}
	/**
	 * Returns null when the matcher reports no local name; otherwise pairs it with the matched
	 * namespace URI through ExpandedName.get.
	 */
	public ExpandedName getExpandedNameMatched() {
		String localName = getLocalNameMatched();
		if (localName == null) {
			return null;
		}
		return ExpandedName.get (getNamespaceURIMatched(), localName);
	}
	
	public String getPatternString() {
		// Interned, so equal pattern strings are the same String object.
		return matcher.toPathString().intern();
	}
	
	
	final static class VariablePattern extends XPathPattern {
	
		VariablePattern (XPathPattern pattern) {
			super(pattern);
		}
		VariablePattern (XPathPattern pattern, PathExpression matcher) {
			super(pattern, matcher);
		}
	
	
		/**
		 * Passes requiredVariables to the context along with the matcher, so matching has the
		 * variable names the pattern refers to.
		 */
		public final boolean matches (DynamicContext context) {
			return context.matches(requiredVariables, matcher);
		}
		public final boolean matches (XContext context, XSource source, Node contextNode) {
			return context.setContext(source, contextNode).matches(requiredVariables, matcher);
		}
		public final boolean matches (DynamicContext context, XNode contextNode) {
			return context.setContext(contextNode).matches(requiredVariables, matcher);
		}
		public XPathPattern[] unionSplit() {
			ArrayList list = new ArrayList();
			matcher.collect(list);
			if (list.size() == 1) {
				return null;
			}
			XPathPattern result[] = new XPathPattern[list.size()];
			for (int i=0; i<list.size(); i++) {
				result[i] = new VariablePattern (this, (PathExpression) list.get(i));
			}		
			return result;
		}

	}

	
	final static class PlainPattern extends XPathPattern {

		PlainPattern (XPathPattern pattern) {
			super(pattern);
		}
		PlainPattern (XPathPattern pattern, PathExpression matcher) {
			super(pattern, matcher);
		}
	
		/**
		 * Uses only the context's current node.
		 */
		public final boolean matches (DynamicContext context) {
			return matcher.matches(context.contextNode);
		}
		/**
		 * A DOM node that is not already an XNode is wrapped in an XNodeProxy tied to source
		 * before matching.
		 */
		public final boolean matches (XSource source, Node contextNode) {
			XNode xnode;
			if (contextNode instanceof XNode) {
				xnode = (XNode)contextNode;
			} else {
				xnode = new XNodeProxy(source, contextNode);
			}
			return matcher.matches(xnode);
		}
		public final boolean matches (XContext context, XSource source, Node contextNode) {
			return matches(source, contextNode);
		}
		public final boolean matches (DynamicContext context, XNode contextNode) {
			return matcher.matches(contextNode);
		}
		public final boolean matches (XNode contextNode) {
			return matcher.matches(contextNode);
		}
		
		public XPathPattern[] unionSplit() {
			ArrayList list = new ArrayList();
			matcher.collect(list);
			if (list.size() == 1) {
				return null;
			}
			XPathPattern result[] = new XPathPattern[list.size()];
			for (int i=0; i<list.size(); i++) {
				result[i] = new PlainPattern (this, (PathExpression) list.get(i));
			}		
			return result;
		}
	}

}
