/*
 * Moves nowhere: selectNodes tests the context node itself through matchesNode, and the navigation
 * queries and evaluation order are all answered by the operand, the rest of the path.
 */
package com.britelin.xpath;

/**
 * The <code>self</code> axis step: passes the context node on when it passes the test.
 */
final class SelfOperator extends NodeTestOperator {

   /**
    * With no operand given, the chain ends at EMPTY_OP.
    */
   SelfOperator(XPathQuery query, NodeTest nodeTest) {
      this(query, nodeTest, EMPTY_OP);
   }


   SelfOperator(XPathQuery query, NodeTest nodeTest, UnaryOperator operand) {
      super(query, nodeTest, operand);
      opName = "self";
      opType = OP_SELF;
   }


   boolean navigatesSiblingOrDesc() {
      return operand.navigatesSiblingOrDesc();
   }


   boolean navigatesSelfOrDown() {
      return operand.navigatesSelfOrDown();
   }


   boolean navigatesDown() {
      return operand.navigatesDown();
   }


   public int getEvalOrder(int inputOrder) {
      return operand.getEvalOrder(inputOrder);
   }


   /**
    * ORs this test's signature bits into the key of the rest of the chain.
    */
   long getBaseOrderKey() {
      return operand.getBaseOrderKey() | nodeTest.getSignature();
   }


   boolean selectNodes(XNode context, XVisitor visitor) {
      return matchesNode(context, visitor);
   }
}
