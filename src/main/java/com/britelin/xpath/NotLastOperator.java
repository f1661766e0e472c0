package com.britelin.xpath;

/**
 * Boolean <b>isNotLast()</b> operator. True unless the
 * current dynamic context is at its last node.
 */
final class NotLastOperator extends BooleanOperator {

   NotLastOperator(XPathQuery query) {
      super(query);
      opName = "isNotLast()";
      opType = 57;
      resultType = XValue.XBOOLEAN;
   }


   boolean matchesOperator(Operator another) {
      return opType == another.opType;
   }


   /**
    * The node argument is ignored and the answer comes from DynamicContext, which is why
    * requiresContext returns true.
    */
   final boolean evalBoolean(XNode context) {
      return !DynamicContext.get().isLast();
   }


   boolean requiresContext() {
      return true;
   }
}
