/*
 * Base class for compiled XPath expression nodes, each evaluated against a context node as a
 * boolean, number, string, generic value or node set. The public getters delegate to package-level
 * eval methods, and the defaults route through computeValue, which dispatches on resultType. A
 * subclass must therefore override at least the hook for its own type, or evalBoolean, evalNumber
 * or evalString and computeValue call each other without end. Node-set evaluation derives
 * nodeSetMode and nodeSetOrder from getEvalOrder on first use, then collects nodes plainly,
 * reversed or sorted. Rewrites report themselves to the owning query through markChanged.
 */
package com.britelin.xpath;

import com.britelin.util.dom.XmlNames;

import org.w3c.dom.Element;

abstract public class Operator {
  /**
   * Type codes stored in opType. Several names share a value (14, 19, 25, 31, 40, 45), so a test
   * on opType cannot tell those pairs apart.
   */
  final static int  OP_BASE      =   0;
  final static int  OP_SELF      =   1;
  final static int  OP_ELEMENT   =   2;
  final static int  OP_LOOP      =   3;
  final static int  OP_RANGE     =   4;
  final static int  OP_UNION     =   5;
  final static int  OP_SEQUENCE  =   6;
  final static int  OP_DIV       =   7;
  final static int  OP_LITERAL   =   8;
  final static int  OP_FILTER    =   9;
  final static int  OP_VALUE     =  10;
  final static int  OP_KEY       =  11;
  final static int  OP_STEP      =  12;
  final static int  OP_OR        =  13;
  final static int  OP_ALTERNATIVE = 14;

  final static int  OP_CHILD     =  14;
  final static int  OP_EXPR      =  15;
  final static int  OP_KEYWORD   =  16;
  final static int  OP_TRUE      =  17;
  final static int  OP_FALSE     =  18;
  final static int  OP_ADD       =  19;
  final static int  OP_ANY       =  20;
  final static int  OP_AXIS      =  19;

  final static int  OP_NEGATE    =  23;
  final static int  OP_JUMP      =  24;
  final static int  OP_WRAP      =  25;
  final static int  OP_MULTIPLY  =  25;
  final static int  OP_ACCESS    =  26;
  final static int  OP_SWITCH    =  27;
  final static int  OP_REPEAT    =  28;
  final static int  OP_EMPTY     =  29;
  final static int  OP_CREATE    =  30;
  final static int  OP_PATTERN   =  31;
  final static int  OP_WILDCARD  =  31;
  final static int  OP_SUBTRACT  =  32;
  final static int  OP_QUOTE     =  33;
  final static int  OP_MOVE_BASE =  40;
  final static int  OP_TEXT      =  40;
  final static int  OP_INSERT    =  45;
  final static int  OP_GATHER    =  45;
  final static int  OP_UNWRAPPED =  46;
  final static int  OP_SLOPPY_DH =  47;
  final static int  OP_SLOPPY_DIS =  48;
  final static int  OP_QUICK_MOVE =  49;
  final static int  OP_QUICK_DESC =  52;
  final static int  OP_NOTHING   =  53;
  final static int  OP_SLOPPY_MOVE = 54;
  final static int  OP_OR_MOVE   =  55;
  final static int  OP_LEAF_MOVE =  56;
  final static int  OP_COMBINE_MOVE = 57;
  final static int  OP_IDX       =  58;
  final static int  OP_REVERSE   =  59;
  final static int  OP_ANCHOR    =  60;
  final static int  OP_HASH      =  61;


  /**
   * Order kinds returned by getEvalOrder. Their numeric order matters: computeModes treats
   * anything up to DO_OH_SET as plain, RO_SET as reversed and anything above as needing a sort,
   * and each value indexes ORDER_KIND_NAMES.
   */
  public static final int SINGLE     = 0;
  public static final int DO_SL_SET  = 1;
  public static final int DO_DH_SET  = 2;
  public static final int DO_OH_SET  = 3;
  public static final int RO_SET     = 4;
  public static final int SET        = 5;
  public static final int LIST       = 6;
  public static final int UNKNOWN    = 7;

  /**
   * The eight names must stay aligned with SINGLE through UNKNOWN, since toXml indexes this array
   * by order kind.
   */
  static final String[] ORDER_KIND_NAMES = {
    "SINGLE",
    "DO_SL_SET",
    "DO_DH_SET",
    "DO_OH_SET",
    "RO_SET",
    "SET",
    "LIST",
    "UNKNOWN"
  };

  /**
   * Shared singletons compared by identity. EMPTY_OP is checked in isEquivalentTo, isAlwaysTrue
   * and the empty-input helpers, and fromBoolean hands out TRUE_OP and FALSE_OP, which are built
   * with no query.
   */
  static final UnaryOperator EMPTY_OP = new ResultOperator();
  static final Operator FALSE_OP = new FalseOperator(null);
  static final Operator TRUE_OP = new TrueOp(null);

  /**
   * Owning query, read by compilePattern for its message and written by markChanged. It must be
   * set, through the constructor or setQuery, before either runs.
   */
  XPathQuery query;

  public boolean visit(XNode node) {
    return false;
  }

  static Operator fromBoolean(boolean x) {
    return x ? TRUE_OP : FALSE_OP;
  }

  void setQuery(XPathQuery query) {
    this.query = query;
  }


  /**
   * Creates a new Operator.
   */
  Operator(XPathQuery query) {
    this.query = query;
  }

  final public String getName() {
    return opName;
  }


  /**
   * Returns the value computed by this operator with the given context node.
   */
  final public XValue getValue(XNode ctxNode) {
    return computeValue(ctxNode);
  }

  /**
   * Returns the value computed by this operator with the given context node.
   */
  final public Object getObject(XNode ctxNode) {
    return computeValue(ctxNode).asObject();
  }

  /**
   * These delegate straight to the overridable eval methods, so a subclass override of evalNumber,
   * evalString or evalBoolean changes the result without going through computeValue.
   */
  final public double getDoubleValue(XNode ctxNode) {
    return evalNumber(ctxNode);
  }

  final public String getStringValue(XNode ctxNode) {
    return evalString(ctxNode);
  }

  final public boolean getBooleanValue(XNode ctxNode) {
    return evalBoolean(ctxNode);
  }

  public XValue getConstValue() {
    return null;
  }


  /**
   * Returns the node set computed by this operator with the given context node.
   */
  final public NodeSet getNodeSetValue(XNode ctxNode, boolean isOrdered) {
    // Ordered callers get the order chosen by nodeSetMode, which may be reversed or sorted.
    // Unordered callers take evalNodeSetFast, which never reverses.
    if (isOrdered) {
      return evalNodeSet(ctxNode);
    } else {
      return evalNodeSetFast(ctxNode);
    }
  }

  /**
   * Both overloads use evalFirstNode, which always walks in ordered mode.
   */
  final public XNode getFirstNode(XNode ctxNode, boolean isOrdered) {
    return evalFirstNode(ctxNode);
  }

  final public XNode getFirstNode(XNode ctxNode) {
    return evalFirstNode(ctxNode);
  }


  public void evalXResult(XNode ctxNode, XResult result, boolean isOrdered) {
    evalResult(ctxNode, result, isOrdered);
  }


  public boolean evalXVisitor(XNode ctxNode, XVisitor visitor, boolean isOrdered) {
    return evalVisitorOrdered(ctxNode, visitor, isOrdered);
  }


  final public int getResultType() {
    return resultType;
  }

  /**
   * The order for a single context node, relied on by computeModes and toXml. Node-set operators
   * must override getEvalOrder, since the default throws.
   */
  final int getDefaultEvalOrder() {
    return getEvalOrder(SINGLE);
  }

  public int getEvalOrder(int inputOrder) {
    throw new XPathRuntimeException("Operator "+getName()+" cannot be evaluated in a node context");
  }


  /**
   * These predicates form a chain: sibling-or-descendant defaults to self-or-down, which defaults
   * to down, which is false. Overriding a narrower one also widens the broader ones unless they
   * are overridden too.
   */
  boolean navigatesSiblingOrDesc() {
    return navigatesSelfOrDown();
  }

  boolean navigatesSelfOrDown() {
    return navigatesDown();
  }

  boolean navigatesDown() {
    return false;
  }


  boolean requiresContext() {
    return false;
  }


  long getBaseOrderKey() {
    return 0;
  }

  /**
   * Both keys default to 0, and getOrderKey returns the base key unless overridden.
   */
  long getOrderKey() {
    return getBaseOrderKey();
  }


  Operator simplify() {
    return this;
  }

  /**
   * simplify is the override point, and simplified is the fixed entry point; by default the
   * operator returns itself.
   */
  final Operator simplified() {
    return simplify();
  }


  /**
   * The default match is identity, so two distinct instances match only where a subclass overrides
   * this.
   */
  boolean matchesOperator(Operator x) {
    return this == x;
  }

  /**
   * Two operators are equivalent when they match and their operand chains match pairwise, ending
   * at a pair of null operands. A null operand paired with a non-null one makes them differ.
   */
  final boolean isEquivalentTo(Operator op) {
    if (!matchesOperator(op)) {
      return false;
    }
    // Once matched, EMPTY_OP ends the recursion without asking for its operand.
    if (this == EMPTY_OP) return true;
    Operator op0 = getOperand();
    Operator op1 = op.getOperand();
    if (op0 != null && op1 != null) {
      return op0.isEquivalentTo(op1);
    } else {
      return op0 == null && op1 == null;
    }
  }


  /**
   * When the operators match, this one is kept and its key context becomes the union of both
   * operands. If both operands are EMPTY_OP the key context is left as it was. Null means no merge
   * took place.
   */
  Operator mergeWith(Operator op) {
    if (matchesOperator(op)) {
      Operator op0 = getOperand();
      Operator op1 = op.getOperand();
      if ((op0 != EMPTY_OP) || (op1 != EMPTY_OP)) {
        setKeyContext(new UnionOperator(query, op0, op1));
      }
      return this;
    } else {
      return null;
    }
  }


  /**
   * The typed result is wrapped for the declared resultType, and node-set operators return the
   * ordered node set itself. Any other type throws.
   */
  XValue computeValue(XNode ctxNode) {
    switch (getResultType()) {
      case XValue.XBOOLEAN:
        return XValue.get(evalBoolean(ctxNode));
      case XValue.XNUMBER:
        return XValue.get(evalNumber(ctxNode));
      case XValue.XSTRING:
        return XValue.get(evalString(ctxNode));
      case XValue.XNODESET:
        return evalNodeSet(ctxNode);
      default:
       throw new XPathRuntimeException("Cannot compute result");
    }
  }


  boolean evalBoolean(XNode ctxNode) {
    return computeValue(ctxNode).asBoolean();
  }


  /**
   * The number goes through the string value. For a node set that is the string of its first node,
   * converted by XValue.asNumber.
   */
  double evalNumber(XNode ctxNode) {
    return XValue.asNumber(evalString(ctxNode));
  }


  String evalString(XNode ctxNode) {
    if (resultType == XValue.XNODESET) {
      // A node set's string is that of its first node in ordered mode, which avoids building the
      // whole set.
      return XValue.asString(evalFirstNode(ctxNode));
    } else {
      return computeValue(ctxNode).asString();
    }
  }


  // derives nodeSetMode and nodeSetOrder from the default evaluation order
  final void computeModes() {
    int order = getDefaultEvalOrder();
    // Mode 1 collects nodes as they arrive, mode 2 reverses them and mode 3 sorts them, while
    // nodeSetOrder is only ever set to 1 or 3. For example, RO_SET (4) gives mode 2 and
    // nodeSetOrder 1, and LIST (6) gives mode 3 and nodeSetOrder 3.
    if (order <= DO_OH_SET) {
      nodeSetMode = 1;
    } else if (order == RO_SET) {
      nodeSetMode = 2;
    } else {
      nodeSetMode = 3;
    }
    if (getDefaultEvalOrder() <= SET) {
      nodeSetOrder = 1;
    } else {
      nodeSetOrder = 3;
    }
  }


  final ArrayNodeSet evalNodeSet(XNode ctxNode) {
    ArrayNodeSet result;
    // Both modes start at 0, so the first call falls to the default branch, computes them and
    // retries. Later calls go straight to a collector.
    switch (nodeSetMode) {
      case 1:
        selectNodes(ctxNode, result = new ArrayNodeSet());
        return result;
      case 2:
        selectNodes(ctxNode, result = new ArrayNodeSet());
        result.reverseInPlace();
        return result;
      case 3:
        selectNodes(ctxNode, result = new SortedNodeSet());
        return result;
      default:
        computeModes();
        return evalNodeSet(ctxNode);
    }
  }


  final ArrayNodeSet evalNodeSetFast(XNode ctxNode) {
    ArrayNodeSet result;
    // Only nodeSetOrder is consulted, so reverse-order output comes back as produced. Only LIST
    // and UNKNOWN orders pay for a SortedNodeSet.
    switch (nodeSetOrder) {
      case 1:
      case 2:
        selectNodes(ctxNode, result = new ArrayNodeSet());
        return result;
      case 3:
        selectNodes(ctxNode, result = new SortedNodeSet());
        return result;
      default:
        computeModes();
        return evalNodeSetFast(ctxNode);
    }
  }

  /**
   * Streams nodes to the visitor in ordered form, returning true when a visit returned true.
   * Reverse mode buffers everything and replays it backwards. Sorted mode buffers into a
   * SortedNodeSet unless the visitor already is one, in which case it receives the nodes directly.
   */
  final boolean evalVisitor(XNode ctxNode, XVisitor visitor) {
    switch (nodeSetMode) {
      case 1:
        return selectNodes(ctxNode, visitor);
      case 2:
        ArrayNodeSet result;
        selectNodes(ctxNode, result = new ArrayNodeSet());
        return result.visitReverse(visitor);
      case 3:
        if (visitor instanceof SortedNodeSet) {
          return selectNodes(ctxNode, visitor);
        } else {
          selectNodes(ctxNode, result = new SortedNodeSet());
          return result.visitForward(visitor);
        }
      default:
        computeModes();
        return evalVisitor(ctxNode, visitor);
    }
  }


  final boolean evalVisitorOrdered(XNode ctxNode, XVisitor visitor, boolean isOrdered) {
    if (isOrdered) {
      return evalVisitor(ctxNode, visitor);
    } else {
      return evalVisitorFast(ctxNode, visitor);
    }
  }


  /**
   * Like evalVisitor but never reverses. Sorting still happens for LIST and UNKNOWN orders, since
   * nodeSetOrder 3 covers them.
   */
  final boolean evalVisitorFast(XNode ctxNode, XVisitor visitor) {
    switch (nodeSetOrder) {
      case 1:
      case 2:
        return selectNodes(ctxNode, visitor);
      case 3:
        if (visitor instanceof SortedNodeSet) {
          return selectNodes(ctxNode, visitor);
        } else {
          SortedNodeSet result = new SortedNodeSet();
          selectNodes(ctxNode, result);
          return result.visitForward(visitor);
        }
      default:
        computeModes();
        return evalVisitorFast(ctxNode, visitor);
    }
  }

  /**
   * An XResult that is also a visitor is driven directly; otherwise ResultCollector adapts it.
   * Because that collector's visit returns false, the whole selection is delivered.
   */
  final void evalResult(XNode ctxNode, XResult result, boolean isOrdered) {
    XVisitor visitor;
    if (result instanceof XVisitor) {
      visitor = (XVisitor) result;
    } else {
      visitor = new ResultCollector(result);
    }
    if (isOrdered) {
      evalVisitor(ctxNode, visitor);
    } else {
      evalVisitorFast(ctxNode, visitor);
    }
  }


  XNode evalFirstNode(XNode ctxNode) {
    XVisitor.NodeHolderVisitor visitor;
    // The visitor's lastNode is returned only when the walk reports true, and null otherwise.
    if (evalVisitor(ctxNode, visitor = new XVisitor.StopAtNodeVisitor())) {
      return visitor.lastNode;
    } else {
      return null;
    }
  }


  PathExpression compilePattern(PathExpression pattern) throws XPathException {
    throw new XPathException("Illegal XPath Pattern:"+query.queryString+" operator="+getClass());
  }


  /**
   * The hook node-selecting subclasses override. The callers above treat a true return as the
   * visitor having stopped the walk. The default throws, so any node-set method fails on an
   * operator that does not override it.
   */
  boolean selectNodes(XNode ctxNode, XVisitor visitor) {
    throw new XPathRuntimeException("Operator selects no nodes");
  }

  /**
   * MATCH_ALL returns true on its first visit, so this answers whether at least one node is
   * selected.
   */
  final boolean selectsAny(XNode ctxNode) {
    return this.selectNodes(ctxNode, MATCH_ALL);
  }


  Operator combineOperator(Operator operand) {
    throw new XPathRuntimeException("Should not happen");
  }


  Operator getOperand() {
    return null;
  }


  void setKeyContext(UnaryOperator op) {
    throw new XPathRuntimeException("Operator does not select nodes");
  }

  void requireNodeSet() {
    throw new XPathRuntimeException("Operator does not select nodes");
  }


  /**
   * Writes one element per operator under parent. It is named after opName when that is a legal
   * XML name, otherwise "op" with a name attribute. Node-set operators report their order kind and
   * others their result type, and only the narrowest navigation flag that holds is written.
   */
  Element toXml(Element parent) {
    String tagName = XmlNames.isName(opName) ? opName : "op";
    Element e = parent.getOwnerDocument().createElement(tagName);
    parent.appendChild(e);
    if (tagName == "op") {
      e.setAttribute("name", opName);
    }
    if (resultType == XValue.XNODESET) {
      e.setAttribute("result-order", "" + ORDER_KIND_NAMES[getDefaultEvalOrder()] + ", " + ORDER_KIND_NAMES[getDefaultEvalOrder()]);
    } else {
      e.setAttribute("result-type", RESULT_TYPE_NAMES[resultType]);
    }
    if (navigatesDown()) {
      e.setAttribute("navigates-down", "true");
    } else if (navigatesSelfOrDown()) {
      e.setAttribute("navigates-self-or-down", "true");
    } else if (navigatesSiblingOrDesc()) {
      e.setAttribute("navigates-sib-desc", "true");
    }
    if (requiresContext()) {
      e.setAttribute("requires-context", "true");
    }
    return e;
  }

  /**
   * Builds the digits from bit 0 upward, prepending each one, so the highest bit ends up leftmost
   * and leading zeros are kept; only 0 becomes the single digit "0". For example, 5 gives 61 zeros
   * followed by 101.
   */
  static String toBinaryString(long bits) {
    if (bits == 0) return "0";
    String result = "";
    for (int i = 0; i < 64; i++) {
      if (((bits >>> i) & 1L) == 1L) {
        result = "1"+result;
      } else {
        result = "0"+result;
      }
    }
    return result;
  }


  static boolean isAlwaysFalse(Operator op2) {
    // A null step counts as always false.
    return op2 == null || (op2.opType == OP_NOTHING) || (op2.opType == OP_FALSE);
  }

  /**
   * EMPTY_OP counts as true by identity; any other operator must carry OP_TRUE.
   */
  static boolean isAlwaysTrue(Operator op2) {
    return op2 == EMPTY_OP || op2.opType == OP_TRUE;
  }

  boolean isPositionDependent() {
    return false;
  }


  NodeTest getNodeTest() {
    return NodeTest.NODE_TEST;
  }

  /**
   * True when the unary operator reads directly from the shared EMPTY_OP.
   */
  static boolean hasEmptyInput(UnaryOperator op) {
    return op.operand == EMPTY_OP;
  }

  static boolean isEmptyInputPath(Operator op) {
    return op instanceof UnaryOperator && hasEmptyInput((UnaryOperator) op);
  }

  static boolean isEmptyOrSelfStep(Operator op) {
    return op == EMPTY_OP || op.opType == OP_SELF;
  }

  public static boolean isResult(Operator op) {
    // && binds tighter than ||, so a self step counts only when its node test is NODE_TEST.
    return op == null || op == EMPTY_OP || op.opType == OP_SELF && op.getNodeTest() == NodeTest.NODE_TEST;
  }

  /**
   * markChanged sets the query's recompiling flag and keeps this operator. markChangedWith sets
   * the same flag and returns the replacement instead.
   */
  final Operator markChanged() {
    query.recompiling = true;
    return this;
  }

  final Operator markChangedWith(Operator op) {
    query.recompiling = true;
    return op;
  }


  interface SelectionHandler {
    void visitNodes(XNode ctxNode, XVisitor visitor);
  }

  String  opName;
  int opType;

  /**
   * A value of 0 means not yet computed. Both fields are filled once, on the first node-set
   * evaluation, so a later change to the eval order is not picked up.
   */
  int nodeSetOrder = 0;
  int nodeSetMode = 0;

  /**
   * Selects the branch in computeValue and evalString, and toXml uses it to index
   * RESULT_TYPE_NAMES.
   */
  int resultType = 0;

  static final int FLAG_NONE  = 0;
  static final int FLAG_ONE   = 1;
  static final int FLAG_TWO   = 2;
  static final int FLAG_THREE = 3;


  /**
   * Returns true on the first node it sees, ending the walk; selectsAny and the boolean forms use
   * it to test for a non-empty result.
   */
  static final XVisitor MATCH_ALL = new XVisitor() {
    public final boolean visit(XNode node) {
      return true;
    }
  };

  /**
   * Position i names result type i, as indexed in toXml.
   */
  static final String[] RESULT_TYPE_NAMES = {
    "XVALUE",
    "XBOOLEAN",
    "XNUMBER",
    "XSTRING",
    "XOBJECT",
    "XNODESET",
  };


  /**
   * Adapts an XResult to the visitor protocol. Each node is added with its own source, and visit
   * returns false so the walk never stops early.
   */
  static class ResultCollector extends XVisitor {
    XResult result;

    ResultCollector(XResult result) {
      this.result = result;
    }

    public final boolean visit(XNode node) {
      result.add(node.xsource(), node);
      return false;
    }
  }
}
