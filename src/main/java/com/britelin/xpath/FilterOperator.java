package com.britelin.xpath;

/** 
Top-level boolean expression of a predicate.
*/
final class FilterOperator extends BooleanOperator
{
    Operator predicate;

    FilterOperator(XPathQuery query, Operator predicate)
    {
        super(query);
        opType = 16;
        this.predicate = predicate;
    }
    
    
//// Operator methods

    void setQuery(XPathQuery query)
    {
        // Sets the field directly and then propagates the query into the predicate.
        this.query = query;
        predicate.setQuery(query);
    }

    long getBaseOrderKey()
    {
        return predicate.getBaseOrderKey();
    }

    boolean requiresContext()
    {
        return predicate.requiresContext();
    }

    Operator simplify()
    {
        predicate = predicate.simplified();
        // A predicate that simplified to another filter replaces this one, so filters never nest.
        if (predicate.opType == 16) return predicate;
        // The predicate folds to a constant false or true, as decided by Operator.isAlwaysFalse
        // and isAlwaysTrue.
        if (Operator.isAlwaysFalse(predicate)) {
            return markChangedWith(FALSE_OP);
        }
        if (Operator.isAlwaysTrue(predicate)) {
            return markChangedWith(TRUE_OP);
        }
        return this;
    }


//// BooleanOperator method

    final boolean evalBoolean(XNode ctxNode)
    {
        return predicate.evalBoolean(ctxNode);
    }
}
