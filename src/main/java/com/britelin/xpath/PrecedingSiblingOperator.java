/*
 * Implements the preceding-sibling axis step: each preceding sibling of the context that passes
 * the node test is handed to the operand as its context. The sibling iterator is pre-filtered by
 * the test signature and is released in finally.
 */
package com.britelin.xpath;

/**
 * The <code>preceding-sibling</code> axis step.
 */
final class PrecedingSiblingOperator extends NodeTestOperator implements Operator.SelectionHandler {

   PrecedingSiblingOperator(XPathQuery query, NodeTest nodeTest) {
      super(query, nodeTest);
      opName = "preceding-sibling";
      opType = 11;
   }


   boolean navigatesSiblingOrDesc() {
      return operand.navigatesSiblingOrDesc();
   }


   public int getEvalOrder(int inputOrder) {
      if (inputOrder != SINGLE) {
         return LIST;
      }

      return operand.getEvalOrder(RO_SET);
   }


   /**
    * Passes each matching preceding sibling of <code>context</code>
    * to the operand.
    *
    * @return <i>true</i> if operation completed early, <i>false</i> otherwise.
    */
   final boolean visitSiblings(XNode context, XVisitor visitor, boolean includeSelf) {

      XNodeIterator i = context.xsiblings(nodeTest.getSignature(), true, includeSelf);

      try {

         XNode sibling;

         while ((sibling = i.next()) != null) {

            // The signature filter only narrows the candidates; each sibling must still pass the
            // full node test.
            if (nodeTest.matches(sibling)) {
               if (operand.selectNodes(sibling, visitor)) {
                  return true;  // early termination
               }
            }
         }

      } finally {
         i.release();
      }

      return false;
   }


   /**
    * selectNodes leaves the context node out, while visitNodes passes true as includeSelf to the
    * same walk.
    */
   boolean selectNodes(XNode context, XVisitor visitor) {
      return visitSiblings(context, visitor, false);
   }


   public void visitNodes(XNode context, XVisitor visitor) {
      visitSiblings(context, visitor, true);
   }

}
