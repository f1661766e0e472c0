package com.britelin.xpath;

import java.io.Reader;

/**
* Interface for expression parsers.
*/
public interface ExpressionParser {

    /**
     * Builds the operator tree for query from the expression text read from reader.
     */
    public Operator parse(Reader reader, XPathQuery query) throws ParseException2;

}
