/*
 * Gives number-valued operators their boolean, string and generic-value results by converting the
 * result of evalNumber. CountOperator counts the nodes its operand selects, using a
 * CountingVisitor that tallies every visit.
 */
package com.britelin.xpath;

/**
* Superclass for Operators that return a numeric value.
*/
class NumberOperator extends Operator {

    NumberOperator(XPathQuery query) {
        super(query);
        this.resultType = XValue.XNUMBER;
    }


    // EXPRESSION EVALUATION METHODS

    @Override
    XValue computeValue(XNode xnode) {
        return XValue.get(this.evalNumber(xnode));
    }


    @Override
    boolean evalBoolean(XNode xnode) {
        double d = this.evalNumber(xnode);
        // Both NaN and zero (including -0.0) convert to false.
        return !Double.isNaN(d) && d != 0.0;
    }


    @Override
    String evalString(XNode xnode) {
        return XValue.asString(this.evalNumber(xnode));
    }


    /**
    * Numeric computation step that implements 'op-count'.
    */
    static class CountOperator extends NumberOperator {
        Operator operand;

        CountOperator(XPathQuery query, Operator nodeValue) {
            super(query);
            this.operand = nodeValue;
            this.opName = "op-count";
        }


        @Override
        void setQuery(XPathQuery query) {
            super.setQuery(query);
            this.operand.setQuery(query);
        }


        @Override
        double evalNumber(XNode xnode) {
            CountingVisitor visitor = new CountingVisitor();
            // The count is the number of times the operand passes a node to the visitor.
            this.operand.evalVisitorFast(xnode, visitor);
            return visitor.count;
        }

        @Override
        Operator simplify() {
            this.operand = this.operand.simplify();
            // When the operand's default evaluation order is at most SET, the operator is replaced
            // by a counter that calls selectNodes directly.
            if (this.operand.getDefaultEvalOrder() <= SET) {
                return this.markChangedWith(new CountOperator(query, this.operand) {
                    @Override
                    double evalNumber(XNode xnode) {
                        CountingVisitor visitor = new CountingVisitor();
                        this.operand.selectNodes(xnode, visitor);
                        return visitor.count;
                    }
                    @Override
                    Operator simplify() {this.operand = this.operand.simplify();return this;}
                });
            }
            return this;
        }

        @Override
        final long getBaseOrderKey() {
            this.operand.getBaseOrderKey();
            return super.getBaseOrderKey();
        }
    }


    static class CountingVisitor extends XVisitor {
        int count;

        public final boolean visit(XNode xNode) {
            this.count++;
            // Returning false means the traversal never stops early, so every node is counted.
            return false;
        }
    }


}
