/*
 * Base class for XPath functions, evaluated against a context node and an array of argument
 * operators. A typed result comes either from a computed XValue or, for node-set functions, from
 * nodes streamed to a visitor, and evalBoolean, evalNumber and evalString choose between the two
 * by getResultType. The nested String, Number, Boolean and NodeSet variants fix the result type
 * and route the generic call to their single typed method. copy clones a prototype and binds it to
 * a query.
 */
package com.britelin.xpath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class XFunction implements Cloneable {

  protected XFunction() {
  }

  /**
   * Runs the visitor form with EMPTY_OP as the path override and returns whatever lastNode the
   * visitor holds afterwards.
   */
  final XNode evalFirstNode(XNode ctxNode, Operator[] args) {
    XVisitor.NodeHolderVisitor visitor = new XVisitor.StopAtNodeVisitor();
    call(ctxNode, args, Operator.EMPTY_OP, visitor);
    return visitor.lastNode;
  }

  boolean evalBoolean(XNode ctxNode, Operator[] args) {
    // A node-set result is true when a node reaches MATCH_ALL; other types convert the computed
    // value.
    if (getResultType() != XValue.XNODESET) {
      return call(ctxNode, args).asBoolean();
    } else {
      return call(ctxNode, args, Operator.EMPTY_OP, Operator.MATCH_ALL);
    }
  }

  double evalNumber(XNode ctxNode, Operator[] args) {
    if (getResultType() != XValue.XNODESET) {
      return call(ctxNode, args).asNumber();
    } else {
      return XValue.asNumber(evalFirstNode(ctxNode, args));
    }
  }

  String evalString(XNode ctxNode, Operator[] args) {
    if (getResultType() != XValue.XNODESET) {
      return call(ctxNode, args).asString();
    } else {
      return XValue.asString(evalFirstNode(ctxNode, args));
    }
  }


  /**
   * Bounds are inclusive: argcheck(1, 2, args) accepts one or two arguments and throws for zero or
   * three.
   */
  protected static void argcheck(int low, int high, Operator[] args) {
    if (args.length < low || args.length > high) {
      throw new XPathRuntimeException("Invalid number of arguments in function call");
    }
  }


  /**
   * Object.clone makes a shallow copy, so fields other than query are shared with the prototype. A
   * failed clone yields null.
   */
  protected XFunction copy(XPathQuery query, Operator[] args) {
    try {
      XFunction f = (XFunction) clone();
      f.query = query;
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  protected XValue call(XNode ctxNode, Operator[] args) {
    return call(ctxNode.xsource(), ctxNode, args);
  }

  /**
   * ctxNode must be an XNode, because it is cast before use. Non-node-set functions evaluate every
   * argument against it before calling the array form. Node-set functions collect into a
   * SortedNodeSet, which is itself returned as the value.
   */
  protected XValue call(XSource xsource, Node ctxNode, Operator[] args) {
    if (getResultType() != XValue.XNODESET) {
      XValue[] argValues = new XValue[args.length];
      for (int i = 0; i < args.length; i++) {
        argValues[i] = args[i].computeValue((XNode)ctxNode);
      }
      return call(ctxNode, argValues);
    } else {
      SortedNodeSet list = new SortedNodeSet();
      call((XNode) ctxNode, args, Operator.EMPTY_OP, (XVisitor) list);
      return list;
    }
  }


  /**
   * Returns null by default; only an overriding subclass produces a value here.
   */
  protected XValue call(Node ctxNode, XValue[] argArr) {
    return null;
  }


  /**
   * Function results count as LIST order unless overridden, and Operator's order rules treat LIST
   * as needing a sort.
   */
  protected int getEvalOrder(int inputOrder, Operator operand, Operator[] args) {
    return Operator.LIST;
  }


  /**
   * For node-set types the answer is the found flag of an XVisitorResult passed to the XResult
   * overload. Other types must compute a node set, which is replayed through pathOvrd to the
   * visitor; any other value throws.
   */
  protected boolean call(XNode ctxNode, Operator[] args, Operator pathOvrd, XVisitor visitor) {
    if (getResultType() == XValue.XNODESET) {
      XVisitorResult result = new XVisitorResult(visitor);
      call(ctxNode, args, pathOvrd, result);
      return result.found;
    }
    XValue value = call(ctxNode, args);
    if (value.isNodeSet()) {
      return ((ArrayNodeSet) value).visitWith(pathOvrd, visitor);
    }
    throw new XPathRuntimeException("Function did not return node-set");
  }


  // does nothing; the visitor form above does the evaluation
  protected final void call(XNode ctxNode, Operator[] args, Operator pathOvrd, final XResult result) {
  }

  /**
   * Applies op from every node of ctx and adds what it selects to result, or copies ctx itself
   * when op is null. A NodeList that is not already an ArrayNodeSet is converted through the
   * current DynamicContext, or a fresh XContext when none is set. A null ctx adds nothing.
   */
  protected void evalNext(final NodeList ctx, Operator op, final XResult result) {
    if (ctx == null) return;
    ArrayNodeSet list;
    if (ctx instanceof ArrayNodeSet) {
      list = (ArrayNodeSet) ctx;
    } else {
      DynamicContext dc = DynamicContext.get();
      if (dc == null) dc = new XContext();
      list = (ArrayNodeSet) dc.getXValue(ctx);
    }
    int ctxSize = ctx.getLength();
    if (op != null) {
      for (int p = 0; p < ctxSize; p++) {
        XNode ctxNode = list.xitem(p);
        op.evalResult(ctxNode, result, false);
      }
    } else {
      for (int p = 0; p < ctxSize; p++) {
        result.add(list.source(p), list.item(p));
      }
    }
  }


  /**
   * Visitor form of the method above. It returns true as soon as one node's evaluation, or a
   * direct visit when op is null, returns true, leaving later nodes unprocessed. A null ctx
   * returns false.
   */
  protected boolean evalNext(final NodeList ctx, Operator op, XVisitor visitor) {
    if (ctx == null) return false;
    ArrayNodeSet list;
    if (ctx instanceof ArrayNodeSet) {
      list = (ArrayNodeSet) ctx;
    } else {
      DynamicContext dc = DynamicContext.get();
      if (dc == null) dc = new XContext();
      list = (ArrayNodeSet) dc.getXValue(ctx);
    }
    int ctxSize = ctx.getLength();

    if (op != null) {
      for (int p = 0; p < ctxSize; p++) {
        if (op.evalXVisitor(list.xitem(p), visitor, false))
          return true;
      }
      return false;
    } else {
      for (int p = 0; p < ctxSize; p++) {
        XNode ctxNode = list.xitem(p);
        if (visitor.visit(ctxNode)) return true;
      }
      return false;
    }
  }

  public boolean requiresContext() {
    return false;
  }

  public boolean requiresXContext() {
    return false;
  }


  public int getResultType() {
    return XValue.XVALUE;
  }


  Operator optimize(Operator[] args) {
    return null;
  }


  protected XPathQuery query;


  protected final void logError(String message, String what) {
    logError(message, what, null);
  }


  protected final void logError(String message, String what, Object details) {
    DynamicContext.getLogger().error(message, what, details);
  }


  /**
   * Bridges XResult to a visitor. Once a visit returns true, found latches and later nodes are
   * ignored.
   */
  final static class XVisitorResult implements XResult {

    XVisitor visitor;

    boolean found;

    public XVisitorResult(XVisitor visitor) {
      this.visitor = visitor;
    }

    public void add(XSource xsource, Node ctxNode) {
      if (found) return;
      found = visitor.visit((XNode)ctxNode);
    }
  }

  /**
   * Subclasses implement evalString, and call wraps it as an XValue, so the inherited evalBoolean
   * and evalNumber convert that string.
   */
  abstract static class StringFunction extends XFunction {

    public final int getResultType() {
      return XValue.XSTRING;
    }

    abstract String evalString(XNode contextNode, Operator[] args);

    protected final XValue call(XNode ctxNode, Operator[] args) {
      return XValue.get(evalString(ctxNode, args));
    }
  }


  /**
   * Subclasses implement evalNumber, which call wraps, so the inherited boolean and string forms
   * convert the number.
   */
  abstract static class NumberFunction extends XFunction {

    public final int getResultType() {
      return XValue.XNUMBER;
    }

    abstract double evalNumber(XNode contextNode, Operator[] args);

    protected final XValue call(XNode ctxNode, Operator[] args) {
      return XValue.get(evalNumber(ctxNode, args));
    }
  }

  /**
   * Subclasses implement evalBoolean, which call wraps, so the inherited number and string forms
   * convert the boolean.
   */
  abstract static class BooleanFunction extends XFunction {

    public final int getResultType() {
      return XValue.XBOOLEAN;
    }

    abstract boolean evalBoolean(XNode contextNode, Operator[] args);

    protected final XValue call(XNode ctxNode, Operator[] args) {
      return XValue.get(evalBoolean(ctxNode, args));
    }
  }



  /**
   * Subclasses implement only the visitor form of call. The boolean result asks whether any node
   * reaches MATCH_ALL, and the number and string results use the first node the call visits.
   */
  abstract static class NodeSetFunction extends XFunction {

    public final int getResultType() {
      return XValue.XNODESET;
    }

    protected abstract boolean call(XNode ctxNode, Operator[] args, Operator pathOvrd, XVisitor visitor);

    boolean evalBoolean(XNode ctxNode, Operator[] args) {
      return call(ctxNode, args, Operator.EMPTY_OP, Operator.MATCH_ALL);
    }

    double evalNumber(XNode ctxNode, Operator[] args) {
      return XValue.asNumber(evalFirstNode(ctxNode, args));
    }

    String evalString(XNode ctxNode, Operator[] args) {
      return XValue.asString(evalFirstNode(ctxNode, args));
    }
  }
}
