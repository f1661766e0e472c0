package com.britelin.xpath;

final class OrOperator extends BooleanOperator.BinaryOperator {
    OrOperator(XPathQuery query, Operator left, Operator right) {
        super(query, left, right);
        this.opName = "or";
        this.opType = 15;
    }

    @Override
    long getBaseOrderKey() {
        // Either side may hold, so only the key bits both sides share are required.
        return this.left.getBaseOrderKey() & this.right.getBaseOrderKey();
    }

    @Override
    Operator simplify() {
        super.simplify();
        // A constant true side makes the disjunction true.
        if (Operator.isAlwaysTrue(this.left) || Operator.isAlwaysTrue(this.right)) return this.markChangedWith(TRUE_OP);
        // A constant false side is dropped, and the other side is wrapped in a FilterOperator.
        if (Operator.isAlwaysFalse(this.left)) return this.markChangedWith(new FilterOperator(this.query, this.right));
        if (Operator.isAlwaysFalse(this.right)) return this.markChangedWith(new FilterOperator(this.query, this.left));
        return this;
    }


    // EXPRESSION EVALUATION METHODS


    @Override
    final boolean evalBoolean(XNode xnode) {
        // Short-circuits, so right is not evaluated when left is true.
        return this.left.evalBoolean(xnode) || this.right.evalBoolean(xnode);
    }


    @Override
    boolean matchesOperator(Operator other) {
        if (other instanceof OrOperator) {
            BooleanOperator.BinaryOperator equivOp = (OrOperator)other;
            // Operands match in either order.
            return (this.left.isEquivalentTo(equivOp.left) && this.right.isEquivalentTo(equivOp.right)) ||
            (this.left.isEquivalentTo(equivOp.right) && this.right.isEquivalentTo(equivOp.left));
        }
        return false;
    }
}
