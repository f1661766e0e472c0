/*
 * Evaluates a compiled operator, inherited from XPathQuery, against a context as a value, boolean,
 * number, string, node set or visitor walk. Each result type has overloads that build an XContext
 * from a DOM node or rebind a given context, then all reach the form taking a DynamicContext,
 * which hands the operator to the context. The two nested subclasses override only those
 * DynamicContext forms: one also passes the required variables, the other evaluates the operator
 * directly on the context node. collectNodes evaluates the expression once per node of a list and
 * merges the results in document order.
 */
package com.britelin.xpath;

import com.britelin.jaxp.PrefixResolver;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathExpression extends XPathQuery
{
	/**
	 * All arguments go to XPathQuery, which builds the operator from the expression string.
	 */
	XPathExpression(XPathFactory factory, String expressionString, boolean rewriteQueries, boolean supportSignatures,
			PrefixResolver resolver) throws XPathException {
		super(factory, expressionString, rewriteQueries, supportSignatures, resolver);
	}

	protected XPathExpression(XPathExpression expression)
	{
		// Copies the query; the nested subclasses then take over the source's operator.
		super(expression);
	}
  
  /**
   * Evaluate an XPath expression and return the resulting XValue.
   */
  public XValue eval(final DynamicContext context)
  {
    return context.eval(operator);
  }
  
  public XValue eval(Node contextNode)
  {
    return eval(new XContext(contextNode));
  }
  
  public XValue eval(XSource source, Node contextNode)
  {
    return eval(new XContext(source, contextNode));
  }
  
  /**
   * Evaluation runs in whatever DynamicContext setContext returns for the given source and node.
   */
  public XValue eval(XContext staticContext, XSource source, Node contextNode)
  {
    return eval(staticContext.setContext(source, contextNode));
  }
  
  public XValue eval(DynamicContext dynamicContext, XNode contextNode)
  {
    return eval(dynamicContext.setContext(contextNode));
  }
  
  public boolean evalBoolean(final DynamicContext context)
  {
    // Every overload below reaches this DynamicContext form, so a subclass that overrides these
    // forms changes evaluation for all entry points.
    return context.evalBoolean(operator);
  }
  
  public boolean evalBoolean(Node contextNode)
  {
    return evalBoolean(new XContext(contextNode));
  }
  
  public boolean evalBoolean(XSource source, Node contextNode)
  {
    return evalBoolean(new XContext(source, contextNode));
  }
  
  public boolean evalBoolean(XContext staticContext, XSource source, Node contextNode)
  {
    return evalBoolean(staticContext.setContext(source, contextNode));
  }
  
  public boolean evalBoolean(DynamicContext dynamicContext, XNode contextNode)
  {
    return evalBoolean(dynamicContext.setContext(contextNode));
  }
  
  public double evalNumber(final DynamicContext context)
  {
    return context.evalNumber(operator);
  }
  
  public double evalNumber(Node contextNode)
  {
    return evalNumber(new XContext(contextNode));
  }
  
  public double evalNumber(XSource source, Node contextNode)
  {
    return evalNumber(new XContext(source, contextNode));
  }
  
  public double evalNumber(XContext staticContext, XSource source, Node contextNode)
  {
    return evalNumber(staticContext.setContext(source, contextNode));
  }
  
  public double evalNumber(final DynamicContext dynamicContext, XNode contextNode)
  {
    return evalNumber(dynamicContext.setContext(contextNode));
  }
  
  public String evalString(final DynamicContext context)
  {
    return context.evalString(operator);
  }
  
  public String evalString(Node contextNode)
  {
    return evalString(new XContext(contextNode));
  }
  
  public String evalString(XSource source, Node contextNode)
  {
    return evalString(new XContext(source, contextNode));
  }
  
  public String evalString(XContext staticContext, XSource source, Node contextNode)
  {
    return evalString(staticContext.setContext(source, contextNode));
  }
  
  public String evalString(DynamicContext dynamicContext, XNode contextNode)
  {
    return evalString(dynamicContext.setContext(contextNode));
  }
  
  public NodeSet evalNodeSet(final DynamicContext context, boolean order)
  {
    return context.evalNodeSet(operator, order);
  }
  
  public NodeSet evalNodeSet(Node contextNode, boolean order)
  {
    return evalNodeSet(new XContext(contextNode), order);
  }
  
  public NodeSet evalNodeSet(XSource source, Node contextNode, boolean order)
  {
    return evalNodeSet(new XContext(source, contextNode), order);
  }
  
  public NodeSet evalNodeSet(XContext staticContext, XSource source, Node contextNode, boolean order)
  {
    return evalNodeSet(staticContext.setContext(source, contextNode), order);
  }
  
  public NodeSet evalNodeSet(DynamicContext dynamicContext, XNode contextNode, boolean order)
  {
    return evalNodeSet(dynamicContext.setContext(contextNode), order);
  }
  
  public boolean evalVisitor(final DynamicContext context, XVisitor visitor, boolean order)
  {
    return context.evalVisitor(operator, visitor, order);
  }
  
  public boolean evalVisitor(Node contextNode, XVisitor visitor, boolean order)
  {
    return evalVisitor(new XContext(contextNode), visitor, order);
  }
  
  public boolean evalVisitor(XSource source, Node contextNode, XVisitor visitor, boolean order)
  {
    return evalVisitor(new XContext(source, contextNode), visitor, order);
  }
  
  public boolean evalVisitor(XContext staticContext, XSource source, Node contextNode, XVisitor visitor, boolean order)
  {
    return evalVisitor(staticContext.setContext(source, contextNode), visitor, order);
  }
  
  /**
   * Evaluates for each node with position 1..n and size n, merging every result into one
   * SortedNodeSet. Node, position and size are restored afterwards, and activate and deactivate
   * stay paired through finally.
   */
  final ArrayNodeSet collectNodes(
    final DynamicContext context, final NodeSet nodes)
  {
    // The SortedNodeSet is also the visitor, so nodes from every iteration merge into one ordered
    // set; an empty list leaves the loop unrun and returns it empty.
    final SortedNodeSet flatSet = new SortedNodeSet();
    
    // backing up current context infos
    final XNode cNode = context.contextNode;
    final int cPos = context.contextPosition;
    final int cSize = context.contextSize;
    
    // Activated before the context fields change, and deactivated in finally even when evaluation
    // throws.
    context.activate();
    try {
      final int size = context.contextSize = nodes.getLength();
      for (int i = 0; i < size; i++) {
        context.contextPosition = i + 1;
        context.contextNode = nodes.xitem(i);
        
        evalVisitor(context, flatSet, true);
      }
    } finally {
      // restoring the state
      context.contextNode = cNode;
      context.contextPosition = cPos;
      context.contextSize = cSize;
      context.deactivate();
    }
    
    return flatSet;
  }
  
  public final synchronized NodeSet evalNodeSet(NodeList nodeList)
  {
    // A fresh context per call; synchronized on the expression, so concurrent calls on one
    // instance run one at a time.
    final DynamicContext context = new XContext();
    
    return collectNodes(context, context.getNodeSet(nodeList));
  }
  
  public final synchronized NodeSet evalNodeSet(
    final XContext context, final NodeList nodeList)
  {
    return collectNodes(context, context.getNodeSet(nodeList));
  }
  
  public void evalResult(Node contextNode, XResult out, boolean order)
  {
    // ResultCollector adapts out into the XVisitor that evalVisitor expects.
    evalVisitor(contextNode, new Operator.ResultCollector(out), order);
  }
  
  public void evalResult(
    XSource source, Node contextNode, XResult out, boolean order)
  {
    evalVisitor(source, contextNode, new Operator.ResultCollector(out), order);
  }
  
  public synchronized void evalResult(
    XContext staticContext, XSource source, Node contextNode, XResult out, boolean order)
  {
    evalVisitor(staticContext, source, contextNode, new Operator.ResultCollector(out), order);
  }
  
  public int getResultType()
  {
    return operator.getResultType();
  }
  
  /**
   * Returns this same instance unchanged.
   */
  public final XPathExpression optimize()
  {
    return this;
  }
  
  /**
    * Evaluates the shared operator together with the required variables.
    */
  static final class BoundExpression extends XPathExpression
  {
    BoundExpression(XPathExpression expr)
    {
      super(expr);
      // The operator object is shared, so setQuery(this) repoints it at this wrapper, and the
      // source expression's operator now refers to the new one.
      operator = expr.operator;
      operator.setQuery(this); // attach the shared operator to this expression
    }
    
    public XValue eval(DynamicContext context)
    {
      // requiredVariables is passed along with the operator on each evaluation form.
      return context.eval(requiredVariables, operator);
    }
    
    public NodeSet evalNodeSet(DynamicContext context, boolean ordered)
    {
      return context.evalNodeSet(requiredVariables, operator, ordered);
    }
    
    public boolean evalVisitor(DynamicContext context, XVisitor visitor, boolean ordered)
    {
      return context.evalVisitor(requiredVariables, operator, visitor, ordered);
    }
    
    public boolean evalBoolean(DynamicContext context)
    {
      return context.evalBoolean(requiredVariables, operator);
    }
    
    public double evalNumber(DynamicContext context)
    {
      return context.evalNumber(requiredVariables, operator);
    }
    
    public String evalString(DynamicContext context)
    {
      return context.evalString(requiredVariables, operator);
    }
  }
  
  /**
    * Evaluates the shared operator directly on the context node.
    */
  static final class ContextNodeExpression extends XPathExpression
  {
    ContextNodeExpression(XPathExpression expr)
    {
      super(expr);
      operator = expr.operator;
      operator.setQuery(this); // attach the shared operator to this expression
    }
    
    public XValue eval(DynamicContext context)
    {
      // Only the context node reaches the operator; the context's position, size and variables are
      // not passed.
      return operator.computeValue(context.contextNode);
    }
    
    public NodeSet evalNodeSet(DynamicContext context, boolean ordered)
    {
      return operator.getNodeSetValue(context.contextNode, ordered);
    }
    
    public boolean evalVisitor(DynamicContext context, XVisitor visitor, boolean ordered)
    {
      return operator.evalVisitorOrdered(context.contextNode, visitor, ordered);
    }
    
    public boolean evalBoolean(DynamicContext context)
    {
      return operator.evalBoolean(context.contextNode);
    }
    
    public double evalNumber(DynamicContext context)
    {
      return operator.evalNumber(context.contextNode);
    }
    
    public String evalString(DynamicContext context)
    {
      return operator.evalString(context.contextNode);
    }
  }
}
