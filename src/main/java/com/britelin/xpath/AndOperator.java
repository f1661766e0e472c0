/*
 * Builds the logical "and" of two boolean operators: it simplifies away constant sides, evaluates
 * left then right only when needed, and treats operands as equivalent in either order.
 */
package com.britelin.xpath;

final class AndOperator extends BooleanOperator.BinaryOperator {
    AndOperator(XPathQuery query, Operator left, Operator right) {
        super(query, left, right);
        this.opName = "and";
        this.opType = 14;
    }

    @Override
    long getBaseOrderKey() {
        // The combined order key ORs together the keys of both sides.
        return this.left.getBaseOrderKey() | this.right.getBaseOrderKey();
    }

    @Override
    Operator simplify() {
        super.simplify();
        // When either side is a trivial step (constant false), the conjunction is false.
        if (Operator.isAlwaysFalse(this.left)) return this.markChangedWith(FALSE_OP);
        if (Operator.isAlwaysFalse(this.right)) return this.markChangedWith(FALSE_OP);
        // A constant-true side drops out, and the other side is kept alone inside a
        // FilterOperator.
        if (Operator.isAlwaysTrue(this.left)) return this.markChangedWith(new FilterOperator(this.query, this.right));
        if (Operator.isAlwaysTrue(this.right)) return this.markChangedWith(new FilterOperator(this.query,this.left));
        return this;
    }


    // EXPRESSION EVALUATION METHODS


    @Override
    final boolean evalBoolean(XNode xnode) {
        // This short-circuits, so the right side is never evaluated when the left yields false.
        return this.left.evalBoolean(xnode) && this.right.evalBoolean(xnode);
    }


    @Override
    boolean matchesOperator(Operator other) {
        if (other instanceof AndOperator) {
            BooleanOperator.BinaryOperator equivOp = (AndOperator)other;
            // The order is ignored, so "a and b" matches "b and a".
            return (this.left.isEquivalentTo(equivOp.left) && this.right.isEquivalentTo(equivOp.right)) ||
            (this.left.isEquivalentTo(equivOp.right) && this.right.isEquivalentTo(equivOp.left));
        }
        return false;
    }
}
