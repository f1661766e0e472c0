/*
 * Base for steps that join a node test to an operand. It provides the rewriting that merges two
 * steps or simplifies one, keyed by opType, and the visitor that tests a node before running the
 * operand on it. It also provides two signature-pruned walks over the descendants of a node, one
 * in document order and one in reverse. Changing the node test through setNodeTest always
 * recomputes the order key, so signature fields that subclasses derive in getBaseOrderKey stay in
 * step with the test.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

/**
 * An <code>Operator</code> step that filters the current node
 * with a <code>NodeTest</code>.
 */
abstract class NodeTestOperator extends UnaryOperator {

   /**
    * Changed after construction only by setNodeTest, which recomputes the order key.
    */
   NodeTest nodeTest;


   NodeTestOperator(XPathQuery query, NodeTest nodeTest) {
      super(query);
      this.nodeTest = nodeTest;
   }


   NodeTestOperator(XPathQuery query, NodeTest nodeTest, UnaryOperator operand) {
      super(query, operand);
      this.nodeTest = nodeTest;
   }


   final NodeTest getNodeTest() {
      return nodeTest;
   }


   private final void setNodeTest(NodeTest nodeTest) {
      this.nodeTest = nodeTest;
      // Recomputed here so that masks derived from the old test, such as sig and wsig in
      // DescendantOperator, are not left behind.
      getBaseOrderKey();
   }


   final boolean matchesNode(XNode node, XVisitor visitor) {
      // The node test is checked first, so the operand runs only on matching nodes, with the node
      // as its context; true means stop.
      return nodeTest.matches(node) && operand.selectNodes(node, visitor);
   }


   final boolean matchesOperator(Operator operator) {
      // A matching opType is taken to mean the other operator is also a NodeTestOperator, which
      // the cast below needs.
      if (opType != operator.opType)
         return false;

      return nodeTest.isSameTest(((NodeTestOperator) operator).nodeTest);
   }


   Element toXml(Element parent) {
      Element e = super.toXml(parent);

      e.setAttribute("node-test", nodeTest.toString());
      return e;
   }


   /**
    * Merges another step of the same type into this one and returns this, or null when no merge
    * applies.
    */
   final Operator mergeWith(Operator another) {
      if (opType != another.opType)
         return null;

      NodeTestOperator op2 = (NodeTestOperator) another;

      // Two steps with no operand collapse into one step whose test combines both; an
      // AttributeStep's localName is then cleared, since the combined test may cover more than one
      // name.
      if (operand == EMPTY_OP && op2.operand == EMPTY_OP) {
         setNodeTest(nodeTest.combine(op2.nodeTest));

         if (this instanceof AttributeStep) {
            ((AttributeStep) this).localName = null;
         }

         return this;
      }

      // With identical tests, only the operands differ, so they become a union under the shared
      // test.
      if (nodeTest.isSameTest(op2.nodeTest)) {
         operand = new UnionOperator(query, operand, op2.operand);
         return this;
      }

      // Otherwise each side keeps its own test inside a SelfOperator, and this step matches any
      // node; type 1 gets no such merge and returns null.
      if (opType != 1) {
         SelfOperator s1 = new SelfOperator(query, nodeTest, operand);
         SelfOperator s2 = new SelfOperator(query, op2.nodeTest, op2.operand);

         operand = new UnionOperator(query, s1, s2);
         setNodeTest(NodeTest.NODE_TEST);

         return this;
      }

      return null;
   }


   Operator simplify() {
      // A rewrite by the superclass takes priority; each call applies at most one rewrite and
      // reports it through markChanged or markChangedWith.
      Operator simple = super.simplify();
      if (simple != this) {
         return simple;
      }

      NodeTest nt = nodeTest;
      int opt = opType;

      // A kind test on type 5 or 6 reduces the step to EMPTY.
      if ((opt == 5 || opt == 6) && nt.isKindTest()) {
         return markChangedWith(EMPTY);
      }

      if (opt == 7 && nt.isKindTest()) {
         return markChangedWith(new SelfOperator(query, nt, operand));
      }

      // A type 1 step with the default test adds nothing and is replaced by its operand.
      if (opt == 1 && nt == defaultKind) {
         return markChangedWith(operand);
      }

      // skip operands of type 45, remembering the last one passed
      UnaryOperator p = this, q = operand;
      // p trails q by one step, so assigning p.operand later cuts q out of the chain while keeping
      // the type 45 wrappers above it.
      while (q.opType == 45) {
         p = q;
         q = q.operand;
      }

      if (this instanceof NodeTestOperator) {
         int qType = q.opType;

         // A type 1 operand under this step is dropped when this test is the default one, after
         // taking over q's test, or when both tests are the same.
         if (qType == 1) {
            NodeTest q_nt = q.getNodeTest();

            if (nt == defaultKind) {
               setNodeTest(q_nt);
               p.operand = q.operand;
               return markChanged();
            }
            if (nt.isSameTest(q_nt)) {
               p.operand = q.operand;
               return markChanged();
            }
         }

         // A type 48 operand is turned into a FilterStep that wraps this step.
         if (qType == 48) {
            p.operand = EMPTY_OP;
            return markChangedWith(new FilterStep(query, this, q));
         }

         if (nt.isKindTest()) {
            // A kind test over operand types 2, 3 or 12, or over an operand that navigates down,
            // reduces the step to EMPTY.
            if (qType == 2 || qType == 3 || qType == 12 || operand.navigatesDown()) {
               return markChangedWith(EMPTY);
            }

            if (qType == 4) {
               p.operand = new SelfOperator(query, q.getNodeTest(), q.operand);
               return markChanged();
            }
         }
      }

      // Chains of types 2, 3 and 4 with the default test are folded into one DescendantOperator or
      // ChildOperator.
      if (opType == 2 && nt == defaultKind && operand.opType == 4) {
         return markChangedWith(new DescendantOperator(query, operand.getNodeTest(), operand.operand));
      }

      if (opType == 4 && nt == defaultKind) {
         switch (operand.opType) {
            case 3:
            case 4:
               return markChangedWith(operand);

            case 2:
               return markChangedWith(new DescendantOperator(query, operand.getNodeTest(), operand.operand));
         }
      }

      // For descendant with the default test: over type 2 it takes that operand's test and is
      // wrapped in a ChildOperator; over type 3 the operand is wrapped in a ChildOperator; over
      // type 4 it absorbs that operand.
      if (opType == 3 && nt == defaultKind) {
         switch (operand.opType) {
            case 2:
               nt = operand.getNodeTest();
               operand = operand.operand;
               setNodeTest(nt);
               return markChangedWith(new ChildOperator(query, defaultKind, this));

            case 3:
               return markChangedWith(new ChildOperator(query, defaultKind, operand));

            case 4:
               setNodeTest(operand.getNodeTest());
               operand = operand.operand;
               return markChanged();
         }
      }

      if (opType == 2 || opType == 12) {
         if (q.opType == 5) {
            p.operand = EMPTY_OP;
            return markChangedWith(new SelfOperator(query, q.getNodeTest(), new FilterStep(query, this, q.operand)));
         }
      }

      // Here q is the operand itself, since only type 45 is skipped; its operand becomes a filter
      // on a child step, which is then combined with a DescendantOrSelfStep using the operand's
      // test.
      if (opType == 3 && operand.opType == 5) {
         ChildOperator child = new ChildOperator(query, nt);
         FilterStep filter = new FilterStep(query, child, q.operand);
         DescendantOrSelfStep d = new DescendantOrSelfStep(query, operand.getNodeTest());
         return markChangedWith(d.combineOperator(filter));
      }

      // An operand of type 10, or of type 8 under types 2 or 9, is moved into a positional
      // predicate that keeps only the last or first node of this step.
      if (opType == 2 || opType == 3 || opType == 4 || opType == 8 || opType == 9) {
         if (q.opType == 10) {
            p.operand = EMPTY_OP;
            return markChangedWith(new PositionalPredicate.LastPredicate(query, this, true).combineOperator(q));
         }
         // Following from the first node alone is exact only when no node contains another.
         if (q.opType == 8 && (opType == 2 || opType == 9)) {
            p.operand = EMPTY_OP;
            return markChangedWith(new PositionalPredicate.FirstPredicate(query, this, true).combineOperator(q));
         }
      }

      // For the reverse axes too, preceding is taken from the last node in document order. For
      // ancestor (6) and ancestor-or-self (7) that node, the nearest, also yields all of following.
      if (opType == 10 || opType == 11 || opType == 6 || opType == 7) {
         if (q.opType == 10) {
            p.operand = EMPTY_OP;
            return markChangedWith(new PositionalPredicate.LastPredicate(query, this, true).combineOperator(q));
         }
         if (q.opType == 8 && (opType == 6 || opType == 7)) {
            p.operand = EMPTY_OP;
            return markChangedWith(new PositionalPredicate.LastPredicate(query, this, true).combineOperator(q));
         }
      }

      // Ancestor-or-self with the default test over types 3 or 4 is rebuilt as a RootOperator
      // combined with the operand.
      if (opType == 7 && nt == defaultKind && (operand.opType == 3 || operand.opType == 4)) {
         return markChangedWith(new RootOperator(query).combineOperator(operand));
      }

      return this;
   }


   /**
    * Construct a simple <code>XNodeVisitor</code> which calls 
    * the specified <code>XVisitor</code> when current node matches 
    * <code>nodeTest</code> and also satisfies this operation's
    * <code>operand</code>.
    */
   final XNodeVisitor toNodeVisitor(XVisitor visitor) {
      return XVisitor.chainVisitor(nodeTest, operand, visitor);
   }


   /**
    * Visits the descendant nodes of <code>pnode</code> in document order,
    * descending only into nodes whose signature contains all bits of
    * <code>sig</code> and some bit of <code>wsig</code> (a zero mask
    * is not checked).
    * 
    * @return <i>true</i> if operation completed early, <i>false</i> otherwise.
    */
   final boolean scanDescendants(long sig, long wsig, XNode pnode, XVisitor visitor) {
      long dSig = pnode.xsignature();

      // A zero mask is treated as passing for every node, since no bits have to be present.
      boolean sSkip = sig == 0;
      boolean wSkip = wsig == 0;

      if ((((sSkip || (dSig & sig) == sig) && (wSkip || (dSig & wsig) != 0)))) {

         XNode node1 = (XNode) pnode.getFirstChild();

         if (node1 != null) {

            XNode ancestor = null;
            int level = 0;

            while (true) {

               // Every node reached is tested, including nodes whose children are then skipped by
               // the signature check.
               if (matchesNode(node1, visitor)) {
                  return true;
               }

               ancestor = node1;
               node1 = (XNode) node1.getFirstChild();

               if (node1 != null) {
                  dSig = ancestor.xsignature();

                  // The signature of the node just entered decides whether its children are
                  // searched; level counts how deep the walk is below pnode's children.
                  if ((sSkip || (dSig & sig) == sig) && (wSkip || (dSig & wsig) != 0)) {

                     level += 1;
                     continue;
                  }
               }

               node1 = (XNode) ancestor.getNextSibling();

               if (node1 != null) {
                  continue;
               }

               // Climbing stops at level 0, so the walk never leaves pnode's subtree.
               do {
                  if (level <= 0) {
                     return false;
                  }
                  level -= 1;
                  ancestor = ancestor.xparent();
                  node1 = (XNode) ancestor.getNextSibling();

               } while (node1 == null);
            }
         }
      }

      return false;
   }


   /**
    * Visits the descendant nodes of <code>pnode</code> in reverse document
    * order, descending only into nodes whose signature contains all bits of
    * <code>sig</code> and some bit of <code>wsig</code> (a zero mask
    * is not checked).
    * 
    * @return <i>true</i> if operation completed early, <i>false</i> otherwise.
    */
   final boolean scanDescendantsReverse(long sig, long wsig, XNode pnode, XVisitor visitor) {
      long dSig = pnode.xsignature();

      boolean sSkip = sig == 0;
      boolean wSkip = wsig == 0;

      if ((sSkip || (dSig & sig) == sig) && (wSkip || (dSig & wsig) != 0)) {

         XNode node1 = (XNode) pnode.getLastChild();

         if (node1 != null) {

            XNode ancestor = null;
            int level = 0;

            while (true) {

               // Goes down to the deepest last child before testing anything, so each node is
               // tested after all of its children.
               ancestor = node1;
               node1 = (XNode) node1.getLastChild();

               if (node1 != null) {
                  dSig = ancestor.xsignature();

                  if ((sSkip || (dSig & sig) == sig) && (wSkip || (dSig & wsig) != 0)) {

                     level += 1;
                     continue;
                  }
               }

               if (matchesNode(ancestor, visitor)) {
                  return true;
               }

               node1 = (XNode) ancestor.getPreviousSibling();

               if (node1 != null) {
                  continue;
               }

               do {
                  if (level <= 0) {
                     return false;
                  }
                  level -= 1;
                  ancestor = ancestor.xparent();

                  // A parent is tested on the way back up, after its whole subtree, which keeps
                  // the order reversed.
                  if (matchesNode(ancestor, visitor)) {
                     return true;
                  }

                  node1 = (XNode) ancestor.getPreviousSibling();

               } while (node1 == null);
            }
         }
      }

      return false;
   }

}
