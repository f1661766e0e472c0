/*
 * Provides a unary operator that first selects nodes through operand2 and then applies its own
 * operand to them. Query setup, the navigation tests, ordering keys and simplification all combine
 * the two operands, and operand2 is forced to produce a node set.
 */
package com.britelin.xpath;

/**
* Unary operator that wraps a second operand in addition
* to its own operand.
*/
abstract class OperandWrapperOperator extends UnaryOperator {

    Operator operand2;

    protected OperandWrapperOperator(XPathQuery query, Operator operand2) {
        super(query);
        this.operand2 = operand2;
        this.operand2.requireNodeSet();
    }


    void setQuery(XPathQuery query) {
        super.setQuery(query);
        this.operand2.setQuery(query);
    }

    @Override
    boolean navigatesDown() {
        // The result is true either when operand2 goes down and the operand stays among siblings
        // or descendants, or when operand2 stays at self or below and the operand goes down.
        return this.operand2.navigatesDown() && this.operand.navigatesSiblingOrDesc() ||
        this.operand2.navigatesSelfOrDown() && this.operand.navigatesDown();
    }

    @Override
    boolean navigatesSelfOrDown() {
        return this.operand2.navigatesSelfOrDown() && this.operand.navigatesSelfOrDown();
    }

    @Override
    boolean navigatesSiblingOrDesc() {
        return this.operand2.navigatesSiblingOrDesc() && this.operand.navigatesSiblingOrDesc();
    }

    @Override
    public int getEvalOrder(int inputOrder) {
        return this.operand.getEvalOrder(this.operand2.getEvalOrder(inputOrder));
    }


    boolean requiresContext() {
        return this.operand2.requiresContext();
    }


    @Override
    long getBaseOrderKey() {
        return this.operand.getBaseOrderKey() | this.operand2.getBaseOrderKey();
    }


    @Override
    Operator simplify() {
        Operator simpleOp = super.simplify();
        if (simpleOp != this) return simpleOp;
        this.operand2 = this.operand2.simplified();
        // An operand2 that simplifies to EMPTY makes the whole operator EMPTY.
        if (this.operand2 == UnaryOperator.EMPTY) return UnaryOperator.EMPTY;
        return this;
    }


    /**
    * Compiles a pattern step for this operator; the operand
    * is consumed and replaced by the self context.
    */
    @Override
    final PathExpression compilePattern(PathExpression patternStep) throws XPathException {
        patternStep = operand.compilePattern(new PathExpression.PredicateStep(patternStep, this));
        // The operand is now part of the compiled pattern, so it is replaced by EMPTY_OP.
        this.operand = Operator.EMPTY_OP;
        return patternStep;
    }


} // class OperandWrapperOperator
