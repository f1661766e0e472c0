/*
 * Extends XVisitor with an abstract visit callback taking string values.
 */
package com.britelin.xpath;

public abstract class XStringVisitor extends XVisitor {
   public abstract boolean visit (String val) ;
}
