/*
 * Holds a string constant and answers every kind of evaluation from the stored text, without
 * consulting the context node.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

final class StringLiteral extends Operator
{
    final XValue value;
    final String text;

    StringLiteral(XPathQuery query, String text)
    {
        super(query);
        this.opName = "literal";
        this.opType = 31;
        this.text = text;
        this.value = XValue.get(text);
        this.resultType = XValue.XSTRING;
    }

    public XValue getConstValue()
    {
        return value;
    }

//// Operator methods

    XValue computeValue(XNode ctxNode)
    {
        return value;
    }

    String evalString(XNode ctxNode)
    {
        return text;
    }

    double evalNumber(XNode ctxNode)
    {
        // XValue.asNumber converts the text on each call; the result is not cached.
        return XValue.asNumber(text);
    }

    boolean evalBoolean(XNode ctxNode)
    {
        // Any non-empty string is true, including "false" and "0".
        return text.length() > 0;
    }
    

    boolean matchesOperator(Operator other)
    {
        if (this.opType != other.opType) return false;
        StringLiteral op = (StringLiteral)other;
        // Equivalence compares the texts with equals rather than by identity.
        return text.equals(op.text);
    }

    Element toXml(Element parent)
    {
        Element el = super.toXml(parent);
        el.setAttribute("value", text);
        return el;
    }

}
