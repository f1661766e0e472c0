/*
 * Identity helpers that return their argument as its declared type.
 */
package com.britelin.xpath;

class ExpressionCasts
{
    static XPathExpression identity(XPathExpression expr) {
        return expr;
    }

    static XPathPattern identity(XPathPattern patt) {
        return patt;
    }
}
