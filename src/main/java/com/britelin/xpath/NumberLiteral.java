/*
 * Holds a numeric constant and exposes it as a double, a truncated int and a prebuilt XValue.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

final class NumberLiteral extends NumberOperator
{
    final double number;
    final int intValue;
    final XValue constValue;

    NumberLiteral(XPathQuery query, double number)
    {
        super(query);
        this.opName = "number";
        this.opType = 32;
        this.number = number;
        // Java narrowing applies: 3.7 gives 3, -3.7 gives -3, NaN gives 0, and out-of-range values
        // clamp to the Integer limits.
        this.intValue = (int)number;
        constValue = XValue.get(number);
    }

    public XValue getConstValue()
    {
        return constValue;
    }

//// Operator methods

    boolean matchesOperator(Operator other)
    {
        if (this.opType != other.opType) return false;
        NumberLiteral op = (NumberLiteral)other;
        // Compared with ==, so two NaN literals never match, while 0.0 and -0.0 do.
        return this.number == op.number;
    }

    XValue computeValue(XNode ctxNode)
    {
        return constValue;
    }

    double evalNumber(XNode ctxNode)
    {
        return number;
    }

    Element toXml(Element parent)
    {
        Element el = super.toXml(parent);
        el.setAttribute("value", number + "");
        return el;
    }
}
