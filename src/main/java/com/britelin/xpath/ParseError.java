package com.britelin.xpath;

/**
 * Unchecked error for lexical faults in a query, such as an illegal character or an unterminated
 * literal. Syntax errors are ParseException2.
 */
public class ParseError extends Error {

   public ParseError(String message) {
      super(message);
   }
}
