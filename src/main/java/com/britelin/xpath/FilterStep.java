package com.britelin.xpath;

import org.w3c.dom.Element;

/**
 * Filters the current node by a boolean predicate, then continues with the operand. Step rewrites
 * look through it (opType 45). Only predicates that need no context position or size go here.
 */
final class FilterStep extends UnaryOperator
{
    Operator predicate;

    FilterStep(XPathQuery query, Operator predicate)
    {
        this(query, predicate, EMPTY_OP);
    }

    FilterStep(XPathQuery query, Operator predicate, UnaryOperator operand)
    {
        super(query, operand);
        opName = "filter";
        opType = 45;
        this.predicate = predicate;
    }


//// Operator methods

    void setQuery(XPathQuery query)
    {
        super.setQuery(query);
        predicate.setQuery(query);
    }

    boolean navigatesSiblingOrDesc()
    {
        return operand.navigatesSiblingOrDesc();
    }

    boolean navigatesSelfOrDown()
    {
        return operand.navigatesSelfOrDown();
    }

    boolean navigatesDown()
    {
        return operand.navigatesDown();
    }

    public int getEvalOrder(int inputOrder)
    {
        return operand.getEvalOrder(inputOrder);
    }

    long getBaseOrderKey()
    {
        return operand.getBaseOrderKey() | predicate.getBaseOrderKey();
    }

    Operator simplify()
    {
        Operator simple = super.simplify();
        if (simple != this) return simple;
        predicate = predicate.simplified();
        // A constant false predicate selects nothing; a constant true one drops the filter.
        if (Operator.isAlwaysFalse(predicate)) return markChangedWith(EMPTY);
        if (Operator.isAlwaysTrue(predicate)) return markChangedWith(operand);
        return this;
    }

    boolean matchesOperator(Operator other)
    {
        return other instanceof FilterStep
            && predicate.isEquivalentTo(((FilterStep) other).predicate);
    }

    boolean selectNodes(XNode ctxNode, XVisitor visitor)
    {
        return predicate.evalBoolean(ctxNode) && operand.selectNodes(ctxNode, visitor);
    }

    PathExpression compilePattern(PathExpression tail)
        throws XPathException
    {
        return operand.compilePattern(new PathExpression.FilterExpression(tail, predicate));
    }

    Element toXml(Element parent)
    {
        Element e = super.toXml(parent);
        predicate.toXml(e);
        return e;
    }
}
