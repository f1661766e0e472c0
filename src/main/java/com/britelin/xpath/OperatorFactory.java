/*
 * Static entry points that build each operator with its query and operands, and pass namespace and
 * prefix registrations straight on to the query. Most methods are single constructor calls. The
 * exceptions are the builders for > and >=, which swap their operands onto LT and LTEQ, and
 * newFunctionCall, which maps true and false to shared constants. The factory keeps no state
 * between calls.
 */
package com.britelin.xpath;

/**
 * Builds the operators of a query's tree; XPathParser calls one method for each kind of operator.
 */
public class OperatorFactory
{
	/**
	 * Calls combineOperator on op and discards its return value.
	 */
	public static void linkOperands(Operator op, Operator operand) {
		op.combineOperator(operand);
	}

	/**
	 * True for operators whose result depends on the context position or size, such as
	 * PositionRange and IsLastOperator.
	 */
	public static boolean isPositional(Operator op) {
		return op.requiresContext();
	}

	/**
	 * Namespace and prefix registrations are kept by the query itself, so they must target the
	 * same XPathQuery the operators are built for.
	 */
	public static void putNamespace(XPathQuery q, String prefix, String uri) {
		q.putNamespace(prefix, uri);
	}

	public static void addPrefixBinding(XPathQuery q, NodeTest p) {
		q.addPrefixBinding(p);
	}

	public static Operator newAncestorOp(XPathQuery q, NodeTest p) {
		return new AncestorOperator(q, p);
	}

	public static Operator newAncestorOrSelfOp(XPathQuery q, NodeTest p) {
		return new AncestorOrSelfOperator(q, p);
	}

	/**
	 * Operands are handed to the constructor in parsed order; no reordering or simplification
	 * happens in this method.
	 */
	public static Operator newAndOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new AndOperator(q, operand1, operand2);
	}

	public static Operator newAttributeStep(XPathQuery q, NodeTest p) {
		return new AttributeStep(q, p);
	}

	public static Operator newChildOp(XPathQuery q, NodeTest p) {
		return new ChildOperator(q, p);
	}

	public static Operator newEqualsOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new OpCmp.EQ(q, operand1, operand2);
	}

	public static Operator newNotEqualsOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new OpCmp.NEQ(q, operand1, operand2);
	}

	public static Operator newLessThanOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new OpCmp.LT(q, operand1, operand2);
	}

	public static Operator newLessOrEqualOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new OpCmp.LTEQ(q, operand1, operand2);
	}

	/**
	 * No greater-or-equal class is used: a >= b becomes LTEQ(b, a), so for a = 5 and b = 3 the
	 * operator evaluates 3 <= 5, which is true as 5 >= 3 is.
	 */
	public static Operator newGreaterOrEqualOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new OpCmp.LTEQ(q, operand2, operand1);
	}

	/**
	 * Likewise a > b is built as LT(b, a): with a = 2 and b = 7 it tests 7 < 2, which is false,
	 * matching 2 > 7.
	 */
	public static Operator newGreaterThanOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new OpCmp.LT(q, operand2, operand1);
	}

	/**
	 * The orientation is handed to ContextOperator unchanged.
	 */
	public static Operator newPositionPredicate(XPathQuery q, Operator operand, int orientation) {
		return new ContextOperator(q, operand, orientation);
	}

	public static Operator newDescendantOp(XPathQuery q, NodeTest p) {
		return new DescendantOperator(q, p);
	}

	public static Operator newDescendantOrSelfStep(XPathQuery q) {
		return new DescendantOrSelfStep(q);
	}

	public static Operator newDescendantOrSelfStep(XPathQuery q, NodeTest p) {
		return new DescendantOrSelfStep(q, p);
	}

	public static Operator newFilterStep(XPathQuery q, Operator operand) {
		return new FilterStep(q, operand);
	}

	public static Operator newFollowingOp(XPathQuery q, NodeTest p) {
		return new FollowingOperator(q, p);
	}

	public static Operator newFollowingSiblingOp(XPathQuery q, NodeTest p) {
		return new FollowingSiblingOperator(q, p);
	}

	/**
	 * Any args passed with true or false are dropped, and each such call returns the same shared
	 * operator rather than a new one. Every other name, known or not, goes to FunctionCall without
	 * being checked here.
	 */
	public static Operator newFunctionCall(XPathQuery q, String name, Operator[] args) {
		// The calls true and false are bound to the constant operators.
		if ("true".equals(name)) {
			return Operator.TRUE_OP;
		}
		if ("false".equals(name)) {
			return Operator.FALSE_OP;
		}

		return new FunctionCall(q, name, args);
	}

	public static Operator newLastFunction(XPathQuery q) {
		return new LastFunction(q);
	}

	public static Operator newStringLiteral(XPathQuery q, String value) {
		return new StringLiteral(q, value);
	}

	public static Operator newNamespaceOp(XPathQuery q, NodeTest p) {
		return new NamespaceOperator(q, p);
	}

	public static Operator newNegateOp(XPathQuery q, Operator operand) {
		return new NegateOperator(q, operand);
	}

	public static Operator newNumberLiteral(XPathQuery q, double value) {
		return new NumberLiteral(q, value);
	}

	public static Operator newOrOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new OrOperator(q, operand1, operand2);
	}

	public static Operator newParentAxis(XPathQuery q, NodeTest p) {
		return new ParentAxis(q, p);
	}

	public static Operator newPositionOp(XPathQuery q) {
		return new PositionOperator(q);
	}

	public static Operator newPrecedingOp(XPathQuery q, NodeTest p) {
		return new PrecedingOperator(q, p);
	}

	public static Operator newPrecedingSiblingOp(XPathQuery q, NodeTest p) {
		return new PrecedingSiblingOperator(q, p);
	}

	public static Operator newRootOp(XPathQuery q) {
		return new RootOperator(q);
	}

	public static Operator newSelfOp(XPathQuery q, NodeTest p) {
		return new SelfOperator(q, p);
	}

	public static Operator newUnionOp(XPathQuery q, Operator operand1, Operator operand2) {
		return new UnionOperator(q, operand1, operand2);
	}

	public static Operator newVariableRef(XPathQuery q, String name) {
		return new VariableReference(q, name);
	}
}
