package com.britelin.xpath;

import org.w3c.dom.Element;

/**
 * Evaluates a predicate with context position and size over the nodes that operand2 selects, then
 * passes the matching nodes to operand.
 */
final class ContextOperator extends OperandWrapperOperator {

    int axisType;
    Operator predicate;
    boolean docOrder;
    boolean positional = true;

    ContextOperator(XPathQuery query, Operator nodes, int orientationType) {
        super(query, nodes);
        this.opName = "context";
        this.opType = 46;
        this.axisType = orientationType;
        // A reverse step counts positions in axis order; simplify refines this when it rewrites.
        this.docOrder = orientationType != 0;
    }

    @Override
    public int getEvalOrder(int inputOrder) {
        // A primary expression's nodes are passed on in document order.
        int order = this.operand2.getEvalOrder(inputOrder);
        if (this.axisType == 0 && inputOrder == SINGLE && order > DO_OH_SET) order = DO_OH_SET;
        return this.operand.getEvalOrder(order);
    }

    @Override
    long getBaseOrderKey() {
        return super.getBaseOrderKey() | (this.predicate == null ? 0 : this.predicate.getBaseOrderKey());
    }


    @Override
    void setQuery(XPathQuery query) {
        // A tree that was never simplified still holds the wrapped filter: take its predicate now.
        if (this.predicate == null) this.simplify();
        super.setQuery(query);
        query.dynamicContextRequired = true; // predicates are evaluated with a context position
        if (this.predicate != null) this.predicate.setQuery(query);
    }

    @Override
    Operator simplify() {
        // First pass: take predicate and operand from the wrapped filter
        if (this.predicate == null) {
            // First pass: operand must be a FilterStep, or the cast fails. This pass returns
            // at once; afterwards predicate is non-null, so the next call takes the full path.
            FilterStep filter = (FilterStep)this.operand;
            this.predicate = filter.predicate;
            this.operand = filter.operand;
            return this.markChangedWith(this);
        }
        Operator simpleOp = super.simplify();
        if (simpleOp != this) return simpleOp;
        if (this.axisType == 0 && operand2.getOperand()==Operator.EMPTY_OP && operand2 instanceof NodeTestOperator) {
            // all step op types except 6, 7, 10 and 11 become document order steps
            switch (this.operand2.opType) {
            case 6:
            case 7:
            case 10:
            case 11:
                break;
            default:
                this.axisType = 1;
                break;
            }
        }
        // In document-order mode, selectNodes collects into a plain ArrayNodeSet instead of a
        // SortedNodeSet.
        this.docOrder = this.axisType != 0 ||
        this.operand2.getDefaultEvalOrder() <= DO_OH_SET;
        this.predicate = this.predicate.simplified();
        // A trivial predicate makes the whole step select nothing.
        if (Operator.isAlwaysFalse(this.predicate)) return this.markChangedWith(UnaryOperator.EMPTY);
        // A root-or-context predicate is dropped, and operand2 is combined directly with operand.
        if (Operator.isAlwaysTrue(this.predicate)) return this.markChangedWith(this.operand2.combineOperator(this.operand));
        int predicateType = this.predicate.opType;
        if (predicateType==32) {
            return this.atPosition(((NumberLiteral)this.predicate).intValue);
        } else if (predicateType==54 ||
                   predicateType==56) {
            return this.markChangedWith(new PositionalPredicate.LastPredicate(this.query, this.operand2, this.axisType == 0).combineOperator(this.operand));
        } else if (predicateType==57) {
            return this.markChangedWith(new PositionalPredicate.NotLastPredicate(this.query, this.operand2, this.axisType == 0).combineOperator(this.operand));
        } else if (predicateType==58) {
            // The start and end of the range are passed on in that order, and a one-position range
            // becomes a single lookup.
            int fromPosition = ((PositionRange)this.predicate).fromPosition;
            int toPosition = ((PositionRange)this.predicate).toPosition;
            if (fromPosition==toPosition) return this.atPosition(fromPosition);
            return this.markChangedWith(new IndexRangeOperator.IndexedStepOperator(this.query, this.operand2, fromPosition, toPosition, this.axisType == 0).combineOperator(this.operand));
        } else {
            this.query.dynamicContextRequired = true;
            if (predicateType==14) {
                BooleanOperator.BinaryOperator andPredicate = (AndOperator)this.predicate;
                Operator leftPredicate = andPredicate.left;
                Operator rightPredicate = andPredicate.right;
                // Optimize using left-sided predicate
                if (leftPredicate.requiresContext() && !rightPredicate.requiresContext()) {
                    this.predicate = leftPredicate;
                    this.operand = new FilterStep(this.query, rightPredicate, this.operand);
                    return this.markChanged();
                }
                // Optimize using right-sided predicate
                else if (!leftPredicate.requiresContext() && rightPredicate.requiresContext()) {
                    this.predicate = rightPredicate;
                    this.operand = new FilterStep(this.query, leftPredicate, this.operand);
                    return this.markChanged();
                }
            }
            // A predicate whose result type is 0 (any) or 2 (number) takes the computeValue path in
            // selectNodes, so a number selects by position; all others are tested with evalBoolean.
            this.positional = this.predicate.getResultType() == XValue.XVALUE || this.predicate.getResultType() == XValue.XNUMBER;
            return this;
        }
    }

    Operator atPosition(int i) {
        // Position 1 has its own predicate; any other position uses an index lookup.
        if (i == 1) {
            return this.markChangedWith(new PositionalPredicate.FirstPredicate(this.query, this.operand2, this.axisType == 0).combineOperator(this.operand));
        } else {
            return this.markChangedWith(new PositionalPredicate.IndexPredicate(this.query, this.operand2, i, this.axisType == 0).combineOperator(this.operand));
        }
    }


    @Override
    boolean matchesOperator(Operator other) {
        if (other instanceof ContextOperator) {
            return this.operand2.isEquivalentTo(((ContextOperator)other).operand2) && this.predicate.isEquivalentTo(((ContextOperator)other).predicate);
        } else return false;
    }


    @Override
    boolean selectNodes(XNode xnode, XVisitor visitor) {
        ArrayNodeSet contextSet;
        if (this.docOrder) contextSet = new ArrayNodeSet(); else contextSet = new SortedNodeSet();
        this.operand2.selectNodes(xnode, contextSet);
        int contextCount = contextSet.getLength();
        if (contextCount > 0) {
            DynamicContext env = DynamicContext.get();
            // The outer position and size are saved. They are restored in finally even when a
            // visitor stops early or an exception escapes, so enclosing predicates keep their own
            // values.
            int position = env.contextPosition;
            int currentSize = env.contextSize;
            env.contextSize = contextCount;
            try {
                for (int i=0; i<contextCount; i++) {
                    // Context positions are 1-based.
                    env.contextPosition = i + 1;
                    XNode nodeAtPosition = contextSet.xitem(i);
                    if (this.positional) {
                        XValue value = this.predicate.computeValue(nodeAtPosition);
                        // A numeric value matches only when it equals the position, so 2 selects
                        // the second node and 2.5 selects none. Any other value is tested for
                        // truth.
                        if (value.getValueType() == XValue.XNUMBER) {
                            if (value.asNumber() == i+1 && this.operand.selectNodes(nodeAtPosition, visitor)) return true;
                        } else if (value.asBoolean() && this.operand.selectNodes(nodeAtPosition, visitor)) return true;
                    } else if (this.predicate.evalBoolean(nodeAtPosition) && this.operand.selectNodes(nodeAtPosition, visitor)) return true;
                }
            } finally {
                env.contextPosition = position;
                env.contextSize = currentSize;
            }
        }
        return false;
    }


    // UTILITY METHODS



    @Override
    Element toXml(Element parent) {
        Element element = super.toXml(parent);
        String contextType = "primary expression";
        // axisType 0 is a primary expression, 1 a docorder step and 2 a reverse step.
        if (this.axisType == 1) contextType="docorder step";
        if (this.axisType == 2) contextType = "reverse step";
        element.setAttribute("context-type", contextType);
        Element child = element.getOwnerDocument().createElement("cop");
        element.appendChild(child);
        this.operand2.toXml(child);
        child = element.getOwnerDocument().createElement("predicate");
        element.appendChild(child);
        this.predicate.toXml(child);
        return element;
    }


    /**
     * The XSLT function current(): continues from the node the whole expression is evaluated on,
     * which the dynamic context keeps while predicates change position and size.
     */
    static final class CurrentOperator extends UnaryOperator {

        CurrentOperator(XPathQuery query) {
            super(query);
            this.opName = "current()";
            this.opType = 50;
        }

        @Override
        void setQuery(XPathQuery query) {
            super.setQuery(query);
            query.dynamicContextRequired = true; // the current node is read from the dynamic context
        }

        @Override
        Operator simplify() {
            this.query.dynamicContextRequired = true;
            return super.simplify();
        }

        @Override
        public int getEvalOrder(int inputOrder) {
            return inputOrder == SINGLE ? this.operand.getDefaultEvalOrder() : LIST;
        }

        @Override
        boolean matchesOperator(Operator other) {
            return other.opType == this.opType;
        }

        @Override
        boolean selectNodes(XNode xnode, XVisitor visitor) {
            return this.operand.selectNodes(DynamicContext.get().contextNode, visitor);
        }
    }

} // class ContextOperator
