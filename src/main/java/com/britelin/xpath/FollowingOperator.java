package com.britelin.xpath;

/**
 * The <code>following</code> axis step.
 */
final class FollowingOperator extends NodeTestOperator {

   FollowingOperator(XPathQuery query, NodeTest nodeTest) {
      super(query, nodeTest);
      opName = "following";
      opType = 8;
   }


   /**
    * Document order, but one selected node may contain another.
    */
   public int getEvalOrder(int inputOrder) {
      if (inputOrder != SINGLE) {
         return LIST;
      }

      return operand.getEvalOrder(DO_OH_SET);
   }


   /**
    * Walks outward from the context node: at each level the following siblings come in document
    * order, each before its descendants.
    */
   boolean selectNodes(XNode context, XVisitor visitor) {

      XNodeVisitor visit = toNodeVisitor(visitor);
      long sig = nodeTest.getSignature();

      // The nodes after an attribute or namespace node start with its owner's descendants.
      if (context.xIsAttribute() || context.xIsNamespace()) {
         context = context.xparent();
         if (context == null) {
            return false;
         }
         if (context.acceptDescendantVisitor(sig, visit, false)) {
            return true;
         }
      }

      for (; context != null; context = context.xparent()) {
         XNodeIterator i = context.xsiblings(sig, false, false);

         try {

            XNode sibling;

            while ((sibling = i.next()) != null) {

               if (visit.visit(sibling)) {   // early termination
                  return true;
               }

               if (sibling.acceptDescendantVisitor(sig, visit, false)) {
                  return true;
               }
            }

         } finally {
            i.release();
         }
      }

      return false;
   }

}
