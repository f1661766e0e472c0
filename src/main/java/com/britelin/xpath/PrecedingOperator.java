/*
 * Implements the preceding axis step: the nodes that come before the context node but are not its
 * ancestors. An attribute context is first replaced by its owner element. selectNodes has two
 * routes: when the result is a SortedNodeSet, visitPreceding recurses from the top ancestor
 * downward; otherwise it climbs from the context, taking the preceding siblings at each level
 * together with their descendants. Both routes filter with precedingSig, the node test signature
 * stored by getBaseOrderKey.
 */
package com.britelin.xpath;

/**
 * The <code>preceding</code> axis step.
 */
final class PrecedingOperator extends NodeTestOperator implements Operator.SelectionHandler {

   PrecedingOperator(XPathQuery query, NodeTest nodeTest) {
      super(query, nodeTest);
      opName = "preceding";
      opType = 10;
   }


   public int getEvalOrder(int inputOrder) {
      if (inputOrder != SINGLE) {
         return LIST;
      }

      return operand.getEvalOrder(RO_SET);
   }


   long precedingSig;


   long getBaseOrderKey() {
      super.getBaseOrderKey();
      precedingSig = nodeTest.getSignature();
      // Returning 0 gives this step no order key of its own, while precedingSig keeps the test
      // signature for pruning the walks.
      return 0;
   }


   final boolean visitPreceding(XNode node, XVisitor visitor) {

      if (node.xIsAttribute()) {
         node = node.xparent();
         if (node == null) {
            return false;
         }
      }

      return visitPrecedingNodes(node, toNodeVisitor(visitor));
   }


   boolean visitPrecedingNodes(XNode node, XNodeVisitor visitor) {

      if (node == null) {
         return false;
      }

      // Parent levels are handled before this node's siblings, so nodes nearer the root come
      // first.
      if (visitPrecedingNodes(node.xparent(), visitor))
         return true;

      XNodeIterator i = node.xsiblings(precedingSig, true, true);

      try {

         XNode sibling;

         while ((sibling = i.next()) != null) {

            if (visitor.visit(sibling)) {   // early termination
               return true;
            }

            if (sibling.acceptDescendantVisitor(precedingSig, visitor, false))
               return true;  // termination ...
         }

      } finally {
         i.release();
      }

      return false;
   }


   boolean visitPrecedingSiblings(XNode fromSibling, XNode parent, XVisitor visitor) {

      if (parent == null) {
         return false;
      }

      if (visitPrecedingSiblings(parent, parent.xparent(), visitor)) {
         return true;
      }

      XNode sibling = (XNode) parent.getFirstChild();

      while (! fromSibling.equals(sibling)) {
         if (scanDescendants(precedingSig, 0, sibling, visitor)) {
            return true;
         }
         sibling = (XNode) sibling.getNextSibling();
      }

      return false;
   }


   boolean selectNodes(XNode context, XVisitor visitor) {

      XNode parent = context.xparent();
      if (parent == null) {
         return false;
      }

      if (context.xIsAttribute()) {
         context = parent;
         parent = parent.xparent();
         if (parent == null) {
            return false;
         }
      }

      // A sorted result orders the nodes it receives itself, so the top-down route is used for it.
      if (visitor instanceof SortedNodeSet)
         return visitPreceding(context, visitor);

      XNodeVisitor visit = toNodeVisitor(visitor);

      long precedingSig = this.precedingSig;

      do {
         XNodeIterator i = context.xsiblings(precedingSig, true, false);

         try {

            XNode sibling;

            while ((sibling = i.next()) != null) {

               // Each sibling's descendants are visited before the sibling itself.
               if (sibling.acceptDescendantVisitor(precedingSig, visit, true)) {
                  return true;
               }

               if (visit.visit(sibling)) {   // early termination
                  return true;
               }
            }

         } finally {
            i.release();
         }

      } while ((context = parent) != null
            && ((parent = context.xparent()) != null));

      return false;
   }


   /**
    * Visits the nodes on the preceding axis of <code>context</code>.
    */
   public void visitNodes(XNode context, XVisitor visitor) {
      visitPreceding(context, visitor);
   }

}
