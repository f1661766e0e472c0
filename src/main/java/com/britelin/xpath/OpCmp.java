/*
 * Implements the XPath comparison operators =, !=, < and <= as nodes of an expression tree. OpCmp
 * holds the two operands and a value-based evaluation path; OpEq and OpRel replace themselves in
 * simplify with anonymous subclasses chosen by the operands' result types, often swapping the
 * operands first so the node-set or typed side sits on the left. At evaluation a specialization
 * either converts whole values or passes the selected nodes to a visitor that tests each node.
 * Specializations that keep per-evaluation state in instance fields declare evalBoolean
 * synchronized. EQ, NEQ, LT and LTEQ fix the operator name, the type code and, for = and !=, the
 * negate flag.
 */
package com.britelin.xpath;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Base of the comparison operators; subclasses override simplify, evalBoolean or compareValues.
 */
class OpCmp extends BooleanOperator.BinaryOperator {
    @Override
    long getBaseOrderKey() {
        // The key is the bitwise OR of both operands' keys, so it carries every bit set by either
        // side.
        return left.getBaseOrderKey() | right.getBaseOrderKey();
    }

    @Override
    Operator simplify() {
        // Nothing is rewritten at this level; the operator keeps itself after the inherited
        // simplify step.
        super.simplify();
        return this;
    }

    @Override
    boolean evalBoolean(XNode node) {
        // Both operands are turned into full XValues before comparing, so this path works on whole
        // node-sets. OpEq overrides it; OpRel supplies compareValues.
        return compareValues(left.computeValue(node), right.computeValue(node));
    }

    boolean compareValues(XValue left, XValue right) {
        // Default for a plain OpCmp: the comparison is always false unless a subclass overrides
        // it.
        return false;
    }

    /**
     * Exchanges the operands in place. simplify uses it to move the typed or node-set side to the
     * left, and the node-set equality specialization calls it during evaluation, hence the lock on
     * this object.
     */
    final synchronized void swapOperands() {
        Operator temp = this.left;
        this.left = this.right;
        this.right = temp;
    }

    OpCmp(XPathQuery qry, String opName, int opType,
            Operator left, Operator right) {
        super(qry, left, right);
        // The name and type code are kept on the operator; OpRel reads opType to set strict, and
        // matchesOperator compares it.
        this.opName = opName;
        this.opType = opType;
    }


    /** =, != */
    static class OpEq extends OpCmp {
        /**
         * True for !=: each equality test is XORed with this flag, which flips a single comparison
         * but not the outcome of a whole node-set search.
         */
        final boolean negate;
        /**
         * Set on the operator that simplify returns, so a second simplify call on it returns at
         * once instead of wrapping it again.
         */
        boolean simplified;

        OpEq(XPathQuery qry, String opName, int opType,
                Operator left, Operator right, boolean negate) {
            super(qry, opName, opType, left, right);
            this.negate = negate;
        }

        /**
         * Returns true when some node's number equals the given number, or with negate differs
         * from it. Example: number 2 against nodes "2" and "3" is true at "2" for =, and true at
         * "3" for !=. An empty set gives false.
         */
        final static boolean containsNumber(double number, ArrayNodeSet nodeSet, boolean negate) {
            for (int i = 0, count = nodeSet.count; i < count; ++i)
                if (number == XValue.asNumber(nodeSet.nodes[i]) ^ negate)
                    return true;
            return false;
        }

        /**
         * The string counterpart of containsNumber: a node matches when its string value equals
         * str, or with negate differs from it; an empty set gives false.
         */
        final static boolean containsString(String str, ArrayNodeSet nodeSet, boolean negate) {
            for (int i = 0, count = nodeSet.count; i < count; ++i)
                if (str.equals(XValue.asString(nodeSet.nodes[i])) ^ negate)
                    return true;
            return false;
        }

        // value type codes: 1 boolean, 2 number, 3 and 4 string-like, 5 node-set
        final static boolean equalsNumber(double number, XValue value, boolean negate) {
            // Compares a number with any other value: a string is converted to a number, a
            // node-set is searched node by node, and a boolean turns the comparison into a boolean
            // one.
            switch (value.getValueType()) {
            case XValue.XNUMBER:
            case XValue.XSTRING:
                return number == value.asNumber() ^ negate;
            case XValue.XNODESET:
                return containsNumber(number, value.asInternalSet(), negate);
            case XValue.XBOOLEAN:
                // Against a boolean, the number is converted to a boolean instead of the boolean
                // to a number.
                return XValue.asBoolean(number) == value.asBoolean() ^ negate;
            default:
                return number == value.asNumber() ^ negate;
            }
        }

        final static boolean equalsString(String str, XValue value, boolean negate) {
            // Mirror of equalsNumber for a string: a number side converts the string to a number,
            // a boolean side converts it to a boolean, and other values are compared as strings.
            switch (value.getValueType()) {
            case XValue.XNODESET:
                return containsString(str, value.asInternalSet(), negate);
            case XValue.XNUMBER:
                return XValue.asNumber(str) == value.asNumber() ^ negate;
            case XValue.XBOOLEAN:
                return XValue.asBoolean(str) == value.asBoolean() ^ negate;
            default:
                return str.equals(value.asString()) ^ negate;
            }
        }

        /**
         * Builds a set of the nodes' string values, used only for its keys; the "" values carry
         * nothing. Duplicate strings collapse into one key, so the map size is the count of
         * distinct strings.
         */
        final static HashMap stringMap(ArrayNodeSet nodeSet) {
            int count = nodeSet.count;
            HashMap map = new HashMap();
            for (int i = 0; i < count; ++i)
                map.put(XValue.asString(nodeSet.nodes[i]), "");

            return map;
        }

        /**
         * Node-set against node-set: true when some pair of nodes, one from each set, has equal
         * string values, or with negate different ones.
         */
        final static boolean equalsNodeSets(ArrayNodeSet nodes1, ArrayNodeSet nodes2,
                boolean negate) {

            // The smaller set is chosen so that the hash map below holds the fewer strings and the
            // larger set is only scanned.
            ArrayNodeSet smaller, larger;
            if (nodes1.count < nodes2.count) {
                smaller = nodes1;
                larger = nodes2;
            } else {
                smaller = nodes2;
                larger = nodes1;
            }
            int count = smaller.count;
            // An empty set on either side makes both = and != false.
            if (count == 0)
                return false;

            // With a single node on the smaller side no map is needed; its string is looked up
            // directly in the larger set.
            if (count == 1)
                return OpEq.containsString(nodeString(smaller.xitem(0)),
                        larger, negate);

            // With negate, some pair differs unless every node of both sets has one same string.
            if (negate)
                return containsString(nodeString(smaller.xitem(0)), larger, true)
                        || containsString(nodeString(smaller.xitem(0)), smaller, true);

            // Hashing the smaller side turns the pairwise test into one lookup per node of the
            // larger set. Example: {"a","b"} against {"c","b","d"} finds "b" on the second lookup.
            HashMap map = stringMap(smaller);
            for (int i = 0, largerCount = larger.count; i < largerCount; ++i)
                if (map.containsKey(XValue.asString(larger.nodes[i])) ^ negate)
                    return true;

            return false;
        }

        static String nodeString(XNode node) {
            return XValue.asString(node);
        }

        /**
         * Compares two fully computed values. The smaller type code decides the case, so a boolean
         * on either side forces a boolean comparison, then a number a numeric one, then a string a
         * string one; only two node-sets reach equalsNodeSets.
         */
        final static boolean equalsValues(XValue v1, XValue v2, boolean negate)
        {
            int t1 = v1.getValueType();
            int t2 = v2.getValueType();
            // Example: a number (2) against a node-set (5) gives mt 2, and the node-set is
            // searched with the number.
            int mt = t1 < t2 ? t1 : t2;
            switch (mt) {
            case XValue.XBOOLEAN:
                return v1.asBoolean() == v2.asBoolean() ^ negate;
            case XValue.XNUMBER:
                return t1 == mt ? equalsNumber(v1.asNumber(),
                        v2, negate)
                        : equalsNumber(v2.asNumber(), v1, negate);
            case XValue.XSTRING: case XValue.XOBJECT:
                return t1 == mt ? equalsString(v1.asString(),
                        v2, negate)
                        : equalsString(v2.asString(), v1, negate);
            }
            // Both values are node-sets here, since every smaller type code returned above.
            return equalsNodeSets((ArrayNodeSet) v1, (ArrayNodeSet) v2, negate);
        }

        /** Tests the nodes selected by op against the given value. */
        final static boolean matchesNode(Operator op, XNode node, XValue value,
                                         boolean negate) {
            // Picks the test by the type of the other side's value, while op supplies the nodes
            // from the context node.
            switch (value.getValueType()) {
            case XValue.XBOOLEAN:
                // A node-set compares with a boolean through the boolean from selectsAny, which is
                // then matched against the value.
                return op.selectsAny(node) == value.asBoolean() ^ negate;
            case XValue.XNUMBER:
                // Each selected node is converted to a number by the visitor and compared with the
                // value's number.
                return op.selectNodes(node,
                        new NumberEqVisitor(value.asNumber(), negate));

            case XValue.XSTRING: case XValue.XOBJECT:
                return op.selectNodes(node,
                        new StringEqVisitor(value.asString(), negate));
            case XValue.XNODESET:
                // The other node-set is reduced to its distinct string values so each selected
                // node needs only one lookup.
                HashMap map = stringMap((ArrayNodeSet) value);
                // An empty node-set on the other side gives false for both = and !=.
                if (map.size() <= 0) {
                    return false;
                }
                // Any node differs from one of two different strings, so != needs only a node.
                if (negate && map.size() > 1) {
                    return op.selectsAny(node);
                }
                XVisitor visitor;
                if (negate) {
                    // The visitor finds the static compare or compareNEG by name on OpEq. Renaming
                    // either method or changing its signature breaks this lookup at run time.
                    visitor = new ReflectiveVisitor(OpEq.class, "compareNEG", map);
                } else {
                    visitor = new ReflectiveVisitor(OpEq.class, "compare", map);
                }
                // With = a node matches when its string is in the map; with != (one distinct
                // string) when it is not.
                return op.selectNodes(node, visitor);

            }
            return false;
        }

        /**
         * Called through reflection by name with a node and the map; it must stay public static
         * with exactly these parameter types.
         */
        public final static boolean compare(XNode node, HashMap map) {
            return map.containsKey(node.xstring());
        }

        /**
         * Negated form of compare, looked up by name in the same way.
         */
        public final static boolean compareNEG(XNode node, HashMap map) {
            return !map.containsKey(node.xstring());
        }

        boolean evalBoolean(XNode node) {
            // The larger type code decides the case. Numbers and strings are paired with
            // computeValue on the other side, so equalsNumber and equalsString still handle
            // booleans and node-sets there; a node-set on either side goes to matchesNode.
            int lt = left.getResultType(),
            rt = right.getResultType(),
            mt = lt > rt ? lt : rt;

            switch (mt) {
            case XValue.XVALUE:
                return equalsValues(left.computeValue(node),
                        right.computeValue(node), negate);
            case XValue.XBOOLEAN:
                return left.evalBoolean(node) == right.evalBoolean(node)
                        ^ negate;
            case XValue.XNUMBER:
                return lt == mt ? equalsNumber(left.evalNumber(node),
                        right.computeValue(node), negate)
                        : equalsNumber(right.evalNumber(node),
                                       left.computeValue(node), negate);
            case XValue.XSTRING: case XValue.XOBJECT:
                return lt == mt ? equalsString(left.evalString(node),
                        right.computeValue(node), negate)
                        : equalsString(right.evalString(node),
                                       left.computeValue(node), negate);
            case XValue.XNODESET: {
                // The node-set side becomes the node source and the other side is computed once as
                // a value.
                Operator op = lt == mt ? left : right;
                XValue value = lt == mt ? right.computeValue(node)
                        : left.computeValue(node);

                return matchesNode(op, node, value, negate);
            }
            }
            return false;
        }

        boolean matchesOperator(Operator op) {
            // = and != are symmetric, so two operators of the same type match with their operands
            // in the same or in swapped order.
            if (opType == op.opType) {
                // The cast is reached only after the type codes match, which makes op an OpEq
                // here.
                BooleanOperator.BinaryOperator bop = (OpEq) op;
                return left.isEquivalentTo(bop.left)
                && right.isEquivalentTo(bop.right)
                || left.isEquivalentTo(bop.right)
                && right.isEquivalentTo(bop.left);
            }
            return false;
        }

        Operator simplify() {
            // Chooses an evaluator once from the static result types, so later evaluations skip
            // the type dispatch in evalBoolean.
            super.simplify();

            if (simplified)
                return this;

            // mt is the lower and gt the higher of the two result type codes; both decide the
            // specialization below.
            int lt = left.getResultType(),
            rt = right.getResultType(),
            mt = lt < rt ? lt : rt,
            gt = lt > rt ? lt : rt;
            // op stays this when no specialization applies, and then simplify returns this
            // unchanged.
            OpCmp.OpEq op = this;

            switch (mt) {
            case XValue.XVALUE:
                // at least one side has no result type known in advance
                switch (gt) {
                // Both sides unknown until evaluation: the generic evalBoolean stays in use.
                case XValue.XVALUE:
                    return this;
                case XValue.XBOOLEAN:
                    op = new OpEq(query, opName, opType, left, right, negate) {
                        boolean evalBoolean(XNode node) {
                            return left.evalBoolean(node) == right.evalBoolean(node)
                            ^ negate;
                        }
                    };
                    break;
                case XValue.XNUMBER:
                    // The number side is moved to the left before the new operator is built,
                    // because the anonymous class reads left.evalNumber and computes the right
                    // side as a value.
                    if (rt == gt)
                        swapOperands();
                    op = new OpEq(query, opName, opType, left, right, negate) {
                        boolean evalBoolean(XNode node) {
                            return equalsNumber(left.evalNumber(node),
                                    right.computeValue(node), negate);
                        }
                    };
                    break;
                case XValue.XSTRING: case XValue.XOBJECT:
                    if (rt == gt)
                        swapOperands();
                    op = new OpEq(query, opName, opType, left, right, negate) {
                        boolean evalBoolean(XNode node) {
                            return equalsString(left.evalString(node),
                                    right.computeValue(node), negate);
                        }
                    };
                    break;
                case XValue.XNODESET:
                    // The node-set side goes left so matchesNode can select from it while the
                    // unknown side is computed as a value.
                    if (rt == gt)
                        swapOperands();
                    op = new OpEq(query, opName, opType, left, right, negate) {
                        boolean evalBoolean(XNode node) {
                            return matchesNode(left, node,
                                    right.computeValue(node), negate);
                        }
                    };
                    break;
                }
                break;
            case XValue.XBOOLEAN:
                // With a boolean on either side both operands are evaluated as booleans and
                // compared.
                op = new OpEq(query, opName, opType, left, right, negate) {
                    boolean evalBoolean(XNode node) {
                        return left.evalBoolean(node) == right.evalBoolean(node)
                        ^ negate;
                    }
                };
                break;
            case XValue.XNUMBER:

                // For a number against a node-set, the node-set is moved to the left. When its
                // default eval order is not SINGLE, each of its nodes is tested against the number.
                // An empty set gives false either way.
                if (lt == XValue.XNODESET || rt == XValue.XNODESET) {
                    if (rt == XValue.XNODESET)
                        swapOperands();
                    if (left.getDefaultEvalOrder() == Operator.SINGLE) {
                        op = new OpEq(query, opName, opType, left, right, negate) {
                            boolean evalBoolean(XNode node) {
                                // A SINGLE-order node-set is read as one number; selectsAny first
                                // makes an empty set false, so != on an empty set is false too.
                                return left.selectsAny(node) && left.evalNumber(node) ==
                                right.evalNumber(node)
                                ^ negate;
                            }
                        };
                    } else {
                        op = new OpEq(query, opName, opType, left, right,
                                negate) {
                            boolean evalBoolean(XNode node) {
                                // The right number is computed once per evaluation and each left
                                // node is tested against it by NumberEqVisitor.
                                return left.selectNodes(
                                        node, new NumberEqVisitor(
                                                right.evalNumber(node),
                                                negate));
                            }
                        };
                    }
                } else {
                    // Neither side is a node-set and the lower type is number, so both sides are
                    // evaluated as numbers.
                    op = new OpEq(query, opName, opType, left, right, negate) {
                        boolean evalBoolean(XNode node) {
                            return left.evalNumber(node)
                            == right.evalNumber(node) ^ negate;
                        }
                    };
                }
                break;
            case XValue.XSTRING: case XValue.XOBJECT:
                if (lt == XValue.XNODESET || rt == XValue.XNODESET) {
                    if (rt == XValue.XNODESET)
                        swapOperands();
                    if (left.getDefaultEvalOrder() == Operator.SINGLE) {
                        // String counterpart of the number case: an empty left set gives false
                        // before its string is read.
                        op = new OpEq(query, opName, opType, left, right, negate) {
                            boolean evalBoolean(XNode node) {
                                return left.selectsAny(node) && left.evalString(node).equals(
                                        right.evalString(node)) ^ negate;
                            }
                        };
                    } else {
                        op = new OpEq(query, opName, opType, left, right,
                                negate) {
                            boolean evalBoolean(XNode node) {
                                // The right string is computed once and each left node's string is
                                // tested by StringEqVisitor.
                                return left.selectNodes(node, new StringEqVisitor(
                                        right.evalString(node),
                                        negate));
                            }
                        };
                    }
                } else {
                    // Neither side is a node-set and the lower type is string, so both are
                    // compared as strings.
                    op = new OpEq(query, opName, opType, left, right, negate) {
                        boolean evalBoolean(XNode node) {
                            return left.evalString(node).equals(
                                    right.evalString(
                                            node)) ^ negate;
                        }
                    };
                }
                break;
            case XValue.XNODESET:
                // Both sides are node-sets: strings from the left are collected into a map, then
                // each right node is looked up in it.
                op = new OpEq(query, opName, opType, left, right, negate) {

                    // Both visitors call public methods of this anonymous instance by name, so
                    // compare and insert must keep their names and stay public.
                    final XVisitor compareVisitor = new ReflectiveVisitor(this,
                            "compare");

                    final XVisitor insertVisitor = new ReflectiveVisitor(this,
                            "insert");

                    // Holds the left side's strings during one evaluation; it is created at the
                    // start of evalBoolean and dropped in the finally block.
                    HashMap seen;

                    // Counts of compared and inserted nodes, kept across evaluations until a swap
                    // resets them.
                    int compareCount;
                    int insertCount;

                    // Records the node's string and returns false, so it never reports a match.
                    public boolean insert(XNode node) {
                        ++insertCount;
                        seen.put(node.xstring(), "");
                        return false;
                    }

                    // A right node matches when its string was seen on the left, or with negate
                    // was not.
                    public boolean compare(XNode node) {
                        ++compareCount;
                        return seen.containsKey(node.xstring()) ^ negate;
                    }

                    // Synchronized because seen and the counters are shared instance state and
                    // swapOperands may reorder the operands mid-run.
                    synchronized boolean evalBoolean(XNode node) {
                        seen = new HashMap();
                        try {
                            left.evalVisitorFast(node, insertVisitor);
                            // != is false for an empty left set and, after two different strings
                            // on the left, true as soon as the right set has a node.
                            if (negate && seen.size() != 1)
                                return seen.size() > 1 && right.selectsAny(node);
                            // Runs only for = or for != with exactly one distinct left string;
                            // each right node is then looked up in seen.
                            boolean res = right.evalVisitorFast(node,
                                    compareVisitor);

                            // insert into the map from the side that yields fewer nodes
                            if (compareCount < insertCount) {

                                // The side that gave fewer nodes is swapped to the left so that
                                // later evaluations build the map from it. Example: 10 inserted
                                // and 3 compared nodes trigger a swap and reset both counts to
                                // zero.
                                swapOperands();
                                compareCount = 0;
                                insertCount = 0;

                            }
                            return res;
                        } finally {
                            seen = null;
                        }
                    }
                };

                break;
            }

            // Only a replaced operator is passed through markChangedWith. An unchanged one is
            // returned as is.
            op.simplified = true;
            return op == this ? this : markChangedWith(op);
        }

        /**
         * An OpEq never reports a visited node as a match.
         */
        public boolean visit(XNode node) {
            return false;
        }

        /**
         * Tests each visited node's number, taken from its string value, against a fixed number.
         * When the conversion gives NaN, == is false, so such a node matches only under !=.
         */
        final static class NumberEqVisitor extends XVisitor {
            final double number;
            final boolean negate;

            NumberEqVisitor(double number, boolean negate) {
                this.number = number;
                this.negate = negate;
            }

            public final boolean visit(XNode node) {
                return XValue.asNumber(node.xstring()) == number ^ negate;
            }
        }

        /**
         * Tests each visited node's string value against a fixed string, XORed with negate.
         */
        final static class StringEqVisitor extends XVisitor {
            final String str;
            final boolean negate;

            StringEqVisitor(String str, boolean negate) {
                this.str = str;
                this.negate = negate;
            }

            public final boolean visit(XNode node) {
                return node.xstring().equals(str) ^ negate;
            }
        }
    }

    /** <, <= */
    static abstract class OpRel extends OpCmp {
        /**
         * True for < (type code 23) and false for <=; it selects the test in compareNumbers.
         */
        final boolean strict;

        OpRel(XPathQuery query, String opName, int opType,
                Operator left, Operator right) {
            super(query, opName, opType, left, right);
            // only "<" is strict
            this.strict = opType == 23;
        }

        /**
         * Copies operands, name and type from another OpRel; the anonymous specializations in
         * simplify use it, so strict is derived again from the copied type.
         */
        OpRel(OpRel copy) {
            this(copy.query, copy.opName, copy.opType, copy.left, copy.right);
        }

        public boolean visit(XNode node) {
            return false;
        }

        /**
         * The one place where < and <= differ. Example: 3 and 3 give false when strict and true
         * otherwise.
         */
        final boolean compareNumbers(double number1, double number2) {
            return strict ? number1 < number2 : number1 <= number2;
        }

        @Override
        Operator simplify() {
            super.simplify();

            int leftOpType = left.opType, rightOpType = right.opType;

            boolean strict = this.strict;
            // 55: position, 54: last, 32: number literal
            if (leftOpType == 55 && rightOpType == 54)
                return markChangedWith(strict ? new NotLastOperator(query)
                        : TRUE_OP);
            // position() < v keeps positions 0 to v - 1 when strict. For example, position() < 3
            // gives the range 0 to 2, and position() <= 3 gives 0 to 3. Only a whole number v is
            // rewritten, here and below.
            if (leftOpType == 55 && rightOpType == 32 && ((NumberLiteral) right).number == ((NumberLiteral) right).intValue) {
                // Example: position() <= 2 gives PositionRange 0 to 2, and position() < 2 gives 0
                // to 1.
                int v = ((NumberLiteral) right).intValue;
                return markChangedWith(
                        (new PositionRange(query, 0, strict ? v - 1 : v)));
            }

            // The mirrored form v < position() keeps positions above v: 2 < position() becomes 3
            // to Integer.MAX_VALUE, and 2 <= position() becomes 2 to Integer.MAX_VALUE.
            if (rightOpType == 55 && leftOpType == 32 && ((NumberLiteral) left).number == ((NumberLiteral) left).intValue) {
                int v = ((NumberLiteral) left).intValue;
                return markChangedWith(
                        (new PositionRange(query, strict ? v + 1 : v,
                                Integer.MAX_VALUE)));
            }

            // Two constant operands are compared once here and the operator becomes a boolean
            // constant.
            XValue lconst = left.getConstValue();
            XValue rconst = right.getConstValue();
            if (lconst != null && rconst != null) {
                return fromBoolean(compareNumbers(lconst.asNumber(),
                        rconst.asNumber()));
            }

            // A single constant side is turned into a number literal ahead of evaluation.
            left = toNumberOperand(lconst, left);
            right = toNumberOperand(rconst, right);
            // A constant that converts to NaN makes every < or <= comparison false, so the whole
            // operator becomes FALSE_OP.
            if (left == FALSE_OP || right == FALSE_OP)
                return FALSE_OP;
            // An operand with no known result type is wrapped to yield one number. The left side
            // uses its minimum and the right its maximum, because some left value is below some
            // right value exactly when the minimum is below the maximum. Example: {3, 7} < {5}
            // holds since 3 < 5.
            int lt = left.getResultType();
            if (lt == XValue.XVALUE) {
                left = toSideOperand(left, true);
                lt = XValue.XNUMBER;
            }
            int rt = right.getResultType();
            if (rt == XValue.XVALUE) {
                right = toSideOperand(right, false);
                rt = XValue.XNUMBER;
            }

            // Node-set on the left: the specialization depends on the right side's type and on the
            // left's default evaluation order.
            if (lt == XValue.XNODESET) {
                if (rt == XValue.XNODESET)
                    return new OpRel(this) {
                        // Smallest number seen on the left during the current evaluation; it
                        // starts at positive infinity.
                        double minValue;

                        final XVisitor computeMinVisitor = new ReflectiveVisitor(
                                this, "computeMin");

                        final XVisitor compareVisitor = new ReflectiveVisitor(this,
                                "compare");

                        // Finds the left minimum first, then tests right nodes against it; the
                        // ordering test holds for some pair exactly when it holds for the left
                        // minimum. Example: {4, 9} < {1, 6} holds because 4 < 6.
                        final synchronized boolean evalBoolean(XNode node) {
                            minValue = Double.POSITIVE_INFINITY;
                            left.selectNodes(node, computeMinVisitor);
                            return right.selectNodes(node, compareVisitor);
                        }

                        // Updates the running minimum and returns nothing to the visitor.
                        public final void computeMin(XNode node) {
                            double v = XValue.asNumber(node.xstring());
                            if (v < minValue)
                                minValue = v;
                        }

                        public final boolean compare(XNode node) {
                            return compareNumbers(minValue, XValue.asNumber(node.xstring()));
                        }
                    };

                // A SINGLE-order left set is read as one number instead of being visited node by
                // node.
                if (left.getDefaultEvalOrder() == Operator.SINGLE)
                    return new OpRel(this) {
                        final boolean evalBoolean(XNode node) {
                            return compareNumbers(left.evalNumber(node),
                                    right.evalNumber(node));
                        }
                    };
                else
                    return new OpRel(this) {
                        // The right number, computed once per evaluation before the left nodes are
                        // visited.
                        double rightValue;

                        final XVisitor compareVisitor = new ReflectiveVisitor(
                                this, "compare");

                        // Synchronized because rightValue is an instance field shared by all
                        // evaluations of this operator.
                        final synchronized boolean evalBoolean(XNode node) {
                            rightValue = right.evalNumber(node);
                            return left.selectNodes(node, compareVisitor);
                        }

                        public final boolean compare(XNode node) {
                            return compareNumbers(XValue.asNumber(node.xstring()),
                                    rightValue);
                        }
                    };
            }

            // A node-set only on the right mirrors the cases above, with the left value computed
            // once.
            if (rt == XValue.XNODESET) {
                if (right.getDefaultEvalOrder() == Operator.SINGLE)
                    return new OpRel(this) {
                        final boolean evalBoolean(XNode node) {
                            return compareNumbers(left.evalNumber(node),
                                    right.evalNumber(node));
                        }
                    };
                else
                    return new OpRel(this) {
                        double leftValue;

                        final XVisitor compareVisitor = new ReflectiveVisitor(
                                this, "compare");

                        // leftValue is computed once per evaluation before the right nodes are
                        // visited; the lock guards this shared field.
                        final synchronized boolean evalBoolean(XNode node) {
                            leftValue = left.evalNumber(node);
                            return right.selectNodes(node, compareVisitor);
                        }

                        public final boolean compare(XNode node) {
                            return compareNumbers(leftValue,
                                    XValue.asNumber(
                                            node));
                        }
                    };
            }
            // Reached only when neither operand is a node-set, after any operand rewrites above.
            return this;
        }

        /**
         * Returns op unchanged when there is no constant, FALSE_OP when the constant's number is
         * NaN, and otherwise a number literal holding the number; an existing literal (type 32) is
         * kept.
         */
        final Operator toNumberOperand(XValue value, Operator op) {
            if (value != null) {
                double d = value.asNumber();
                if (Double.isNaN(d))
                    return FALSE_OP;
                if (op.opType != 32)
                    op = new NumberLiteral(query, d);
            }
            return op;
        }

        /**
         * Wraps an operand of unknown result type so it yields a single number: its minimum on the
         * left side and its maximum on the right.
         */
        final Operator toSideOperand(Operator op, final boolean left) {
            // An operand already wrapped is returned as is, so a second simplify does not wrap it
            // again.
            if (op instanceof OpRelEval) {
                return op;
            } else if (op.isPositionDependent()) {
                // A position-dependent operand is cast to VariableReference and read through its
                // minimum and maximum.
                final VariableReference vref = (VariableReference) op;
                return new OpRelEval(query, vref) {
                    final double evalNumber(XNode node) {
                        return left ? vref.minimum() : vref.maximum();
                    }
                };
            } else {
                final Operator o = op;
                return new OpRelEval(query, op) {
                    // Other operands are computed as a value on each evaluation, and the value's
                    // min or max is used.
                    final double evalNumber(XNode node) {
                        XValue value = o.computeValue(node);
                        return left ? value.min() : value.max();
                    }
                };
            }
        }

        @Override
        final boolean compareValues(XValue left, XValue right) {
            // Value-based < and <= following the node-set rule: true when some node's number,
            // paired with the other side, passes compareNumbers. An empty node-set on either side
            // gives false.
            if (left.isNodeSet()) {
                ArrayNodeSet lset = left.asInternalSet();
                int lcount = lset.count;
                if (lcount <= 0)
                    return false;

                XNode[] leftNodes = lset.nodes;
                if (right.isNodeSet()) {
                    ArrayNodeSet rset = right.asInternalSet();
                    int rcount = rset.count;
                    if (rcount <= 0)
                        return false;

                    // The first pass compares the first left node against every right node and
                    // fills rightNumbers as it goes. Later left nodes then reuse these numbers instead of
                    // converting each right node again.
                    double[] rightNumbers = new double[rcount];
                    double lnum = XValue.asNumber((Node) leftNodes[0]);
                    for (int i = 0; i < rcount; ++i) {
                        if (compareNumbers(lnum,
                                rightNumbers[i] = XValue.asNumber(
                                        rset.nodes[i])))
                            return true;
                    }
                    for (int i = 1; i < lcount; ++i) {
                        double ln = XValue.asNumber((Node) leftNodes[i]);
                        for (int j = 0; j < rcount; ++j) {
                            if (compareNumbers(ln, rightNumbers[j]))
                                return true;
                        }
                    }
                    return false;
                } else {
                    // The right number is converted once and each left node is tested against it.
                    double rval = right.asNumber();
                    for (int i = 0; i < lcount; ++i) {
                        double d = XValue.asNumber((Node) leftNodes[i]);
                        if (compareNumbers(d, rval))
                            return true;
                    }
                    return false;
                }
            } else {
                // The left side is not a node-set, so it is converted to one number up front.
                double lval = left.asNumber();
                if (right.isNodeSet()) {
                    ArrayNodeSet rset = right.asInternalSet();
                    int rcount = rset.count;
                    // An empty right set gives false.
                    if (rcount <= 0)
                        return false;
                    XNode[] rightNodes = rset.nodes;
                    for (int i = 0; i < rcount; ++i) {
                        double d = XValue.asNumber((Node) rightNodes[i]);
                        if (compareNumbers(lval, d))
                            return true;
                    }
                    return false;
                } else {
                    // Neither side is a node-set: a single numeric comparison.
                    return compareNumbers(lval, right.asNumber());
                }
            }
        }

        /**
         * Unlike =, < is not symmetric, so only the same operand order counts as equivalent.
         */
        final boolean matchesOperator(Operator expr) {
            if (opType == expr.opType) {
                BooleanOperator.BinaryOperator bop = (OpCmp) expr;
                return left.isEquivalentTo(bop.left)
                && right.isEquivalentTo(bop.right);
            } else
                return false;
        }

    }

    /**
     * The = operator: non-negated OpEq with type code 19.
     */
    final static class EQ extends OpCmp.OpEq {
        EQ(XPathQuery qry, Operator left, Operator right) {
            super(qry, "=", 19, left, right, false);
        }

        /**
         * position() = v, for a whole number v, becomes the range v to v, and position() = last()
         * becomes IsLastOperator. Both operand orders are handled because = is symmetric.
         */
        Operator simplify() {
            // 55: position, 54: last, 32: number literal
            int lt = left.opType, rt = right.opType;
            // These position checks run on the operands as given, before OpEq.simplify runs.
            if (lt == 55) {
                if (rt == 54)
                    return markChangedWith(new IsLastOperator(query));
                else if (rt == 32 && ((NumberLiteral) right).number == ((NumberLiteral) right).intValue) {
                    int v = ((NumberLiteral) right).intValue;
                    return markChangedWith(new PositionRange(query, v, v));
                }
            }

            if (rt == 55) {
                if (lt == 54)
                    return markChangedWith(new IsLastOperator(query));

                else if (lt == 32 && ((NumberLiteral) left).number == ((NumberLiteral) left).intValue) {
                    int v = ((NumberLiteral) left).intValue;
                    return markChangedWith(new PositionRange(query, v, v));
                }
            }
            // No position pattern applied, so the general equality simplification decides.
            return super.simplify();
        }
    }

    /**
     * The != operator: negated OpEq with type code 20.
     */
    final static class NEQ extends OpCmp.OpEq {
        NEQ(XPathQuery qry, Operator left, Operator right) {
            super(qry, "!=", 20, left, right, true);
        }

        @Override
        Operator simplify() {
            // The general simplification runs first; if it produced a different operator that one
            // is returned and the position check below is skipped.
            Operator op = super.simplify();
            if (op != this)
                return op;
            // position compared with last
            int lt = left.opType, rt = right.opType;
            // position() != last() in either order becomes NotLastOperator.
            if (lt == 55 && rt == 54
                    || rt == 55 && lt == 54)
                return markChangedWith(new NotLastOperator(query));
            return this;
        }
    }

    /**
     * < with type code 23, which makes the shared OpRel code strict.
     */
    final static class LT extends OpRel {
        LT(XPathQuery qry, Operator left, Operator right) {
            super(qry, "<", 23, left, right);
        }
    }

    /**
     * <= with type code 24, so the shared OpRel code is not strict.
     */
    final static class LTEQ extends OpRel {
        LTEQ(XPathQuery qry, Operator left, Operator right) {
            super(qry, "<=", 24, left, right);
        }
    }

    /**
     * Number-typed wrapper around an operand whose result type is unknown; toSideOperand
     * subclasses it to return that operand's minimum or maximum.
     */
    static class OpRelEval extends NumberOperator {
        Operator operand;

        OpRelEval(XPathQuery query, Operator operand) {
            super(query);
            this.operand = operand;
            opName = "rel-eval";
        }

        /**
         * The query is passed down so the wrapped operand refers to the same query as the wrapper.
         */
        void setQuery(XPathQuery qry) {
            super.setQuery(qry);
            operand.setQuery(qry);
        }

        /**
         * Ordering follows the wrapped operand, since the wrapper adds no node access of its own.
         */
        long getBaseOrderKey() {
            return operand.getBaseOrderKey();
        }

        /**
         * Only the operand is simplified; the wrapper itself is kept so its min or max reading
         * stays in place.
         */
        Operator simplify() {
            operand = operand.simplify();
            return this;
        }

        /**
         * Equivalent only for the same runtime class and an equivalent wrapped operand.
         */
        boolean matchesOperator(Operator expr) {
            return getClass() != expr.getClass()
            ? false
                    : operand.isEquivalentTo(((OpRelEval) expr)
                            .operand);
        }
    }
}
