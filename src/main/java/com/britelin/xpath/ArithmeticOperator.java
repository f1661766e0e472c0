/*
 * Represents a binary arithmetic node (+, -, *, div or mod) over two child operators, built
 * through the static factories. simplify first simplifies both children in place. When both
 * children become constants, simplify replaces this node with a NumberLiteral holding the computed
 * double. Otherwise evalNumber evaluates both children on each call and applies the same switch.
 * Query binding, context needs and order keys are combined from the two children.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

public final class ArithmeticOperator extends NumberOperator
{
    /**
     * Selects the case in simplify and evalNumber; matchesOperator compares opType instead.
     */
    final int operatorCode;
    Operator left, right;

    ArithmeticOperator(XPathQuery query, String opName, int opType,
        int opCode, Operator left, Operator right)
    {
        super(query);
        this.opName = opName;
        this.opType = opType;
        this.operatorCode = opCode;
        this.left = left;
        this.right = right;
    }
    
    void setQuery(XPathQuery query)
    {
        super.setQuery(query);
        left.setQuery(query);
        right.setQuery(query);
    }
    
    boolean requiresContext()
    {
        return left.requiresContext() || right.requiresContext();
    }
    
    long getBaseOrderKey()
    {
        // Bitwise OR of both children's keys, so any bit set by either side stays set.
        return left.getBaseOrderKey() | right.getBaseOrderKey();
    }
    
    
//// Simplifier
    
    Operator simplify()
    {
        double result;
        // The children are replaced by their simplified forms even when no folding follows, so
        // later evaluation uses the simplified trees.
        left = left.simplified();
        right = right.simplified();

        XValue leftConstant = left.getConstValue();
        XValue rightConstant = right.getConstValue();

        if (leftConstant == null || rightConstant == null) return this;

        double leftVal = leftConstant.asNumber();
        double rightVal = rightConstant.asNumber();

        // Folding follows Java double arithmetic, and none of these cases throws: 6 mod 4 gives
        // 2.0, -7 mod 3 gives -1.0, 1 div 0 gives Infinity and 0 div 0 gives NaN.
        switch(operatorCode)
        {
            case 4: // PLUS: +
                result = leftVal + rightVal;
                break;
            case 1: // MINUS: -
                result = leftVal - rightVal;
                break;
            case 3: // MULTIPLY: *
                result = leftVal * rightVal;
                break;
            case 0: // DIV: /
                result = leftVal / rightVal;
                break;
            case 2: // MOD: %
                result = leftVal % rightVal;
                break;
            default:
                result = 0;
        }
        return markChangedWith(new NumberLiteral(query, result));
    }
    

//// Operator methods

    boolean matchesOperator(Operator other)
    {
        if (opType != other.opType) return false;
        // An equal opType is taken to mean that other is also an ArithmeticOperator; the cast
        // throws otherwise.
        ArithmeticOperator op = (ArithmeticOperator)other;
        // only "*" and "+" are commutative
        if (opType != 28 && opType != 26) {
            return left.isEquivalentTo(op.left) && right.isEquivalentTo(op.right);
        }
        // For + (opType 26) and * (opType 28) the operands may be swapped, so a+b matches b+a
        // while a-b does not match b-a.
        return (left.isEquivalentTo(op.left) && right.isEquivalentTo(op.right)) || 
               (left.isEquivalentTo(op.right) && right.isEquivalentTo(op.left));
    }

    // @return this node's value interpreted as a number
    final double evalNumber(XNode ctxNode)
    {
        double leftVal = left.evalNumber(ctxNode);   // eager evaluation of left and right
        double rightVal = right.evalNumber(ctxNode);

        switch(operatorCode) {
            case 4: // PLUS: +
                return leftVal + rightVal;
            case 1: // MINUS: -
                return leftVal - rightVal;
            case 3: // MULTIPLY: *
                return leftVal * rightVal;
            case 0: // DIV: /
                return leftVal / rightVal;
            case 2: // MOD: %
                return leftVal % rightVal;
        }
        return 0;
    }


//// Factories

    public static Operator div(XPathQuery q, Operator l, Operator r)
    { return new ArithmeticOperator(q, "/", 29, 0, l, r); }

    /**
     * Each factory pairs a symbol with an opType (26 to 30), which equivalence checks use, and an
     * operatorCode (0 to 4), which the evaluation switch uses.
     */
    public static Operator minus(XPathQuery q, Operator l, Operator r)
    { return new ArithmeticOperator(q, "-", 27, 1, l, r); }
    
    public static Operator mod(XPathQuery q, Operator l, Operator r)
    { return new ArithmeticOperator(q, "%", 30, 2, l, r); }
    
    public static Operator mul(XPathQuery q, Operator l, Operator r)
    { return new ArithmeticOperator(q, "*", 28, 3, l, r); }

    public static Operator plus(XPathQuery q, Operator l, Operator r)
    { return new ArithmeticOperator(q, "+", 26, 4, l, r); }


//// Debugging

    Element toXml(Element parent)
    {
        Element el = super.toXml(parent);
        // Records the numeric operatorCode rather than the symbol, then nests both children under
        // this element.
        el.setAttribute("operator", "" + operatorCode);
        left.toXml(el);
        right.toXml(el);
        return el;
    }
}
