/*
 * Implements the descendant axis step, which finds the nodes below a context node that pass the
 * node test and hands them to the operand or straight to a visitor. getBaseOrderKey fills the
 * signature masks sig and wsig that decide which subtrees are searched at all, and getEvalOrder
 * sets checkedGoDownEval. Both must run before selectNodes, which uses these fields to pick one of
 * three routes: the node's own descendant walk, a recursive child-by-child walk, or a buffered
 * walk. The buffered route holds back operand output with DocOrderBuffer and a SortedNodeSet so
 * that results still come out in document order.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>descendant</code> axis step.
 */
class DescendantOperator extends NodeTestOperator implements Operator.SelectionHandler {

   /**
    * Bits that a node's signature must contain in full before the walk enters its subtree; 0 means
    * no bits are required.
    */
   long sig;
   /**
    * Bits of which a node's signature must contain at least one, unless simpleSig makes this check
    * unnecessary.
    */
   long wsig;

   /**
    * Stays false until getEvalOrder sets it; when true, selection takes the buffered routes that
    * put operand output back into document order.
    */
   boolean checkedGoDownEval = false;

   /**
    * Until getBaseOrderKey runs, these defaults turn off both signature checks.
    */
   boolean noSig = true;
   boolean simpleSig = true;


   DescendantOperator(XPathQuery query, NodeTest nodeTest) {
      this(query, nodeTest, EMPTY_OP);
   }


   DescendantOperator(XPathQuery query, NodeTest nodeTest, UnaryOperator operand) {
      super(query, nodeTest, operand);
      opName = "descendant";
      opType = 3;
   }


   boolean navigatesDown() {
      return operand.navigatesSiblingOrDesc();
   }


   /**
    * Returns 3 only for input orders 0 to 2, with an operand that is empty or navigates down and
    * has default order 0 to 3. Every other case returns 6.
    */
   public int getEvalOrder(int inputOrder) {
      switch (inputOrder) {
         case SINGLE:
         case DO_SL_SET:
         case DO_DH_SET:

            if (navigatesDown() || operand == EMPTY_OP) {
               int order = operand.getDefaultEvalOrder();

               if (order != DO_SL_SET && order != DO_DH_SET && order != DO_OH_SET && order != SINGLE) {
                  break;
               }

               // Skips operands of type 12 and 45. The flag is set only when some other operator
               // lies beneath them, so an operand made only of these wrappers over EMPTY_OP keeps
               // the unbuffered routes.
               if (operand.navigatesSelfOrDown()) {
                  UnaryOperator op = operand;
                  while (op.opType == 12 || op.opType == 45) {
                     op = op.operand;
                  }
                  checkedGoDownEval = op != EMPTY_OP;
                  return DO_OH_SET;
               }
            }
      }
      return LIST;
   }


   /**
    * Example: an operand key of 0b0100 and a test signature of 0b0001 give sig 0b0101. If wsig is
    * also 0b0101, or 0, simpleSig is true and only the sig test remains; a wsig of 0b0110 makes it
    * false.
    */
   long getBaseOrderKey() {
      sig = operand.getBaseOrderKey() | nodeTest.getSignature();
      noSig = (sig == 0);
      wsig = operand.getOrderKey() | nodeTest.getBitmask();
      simpleSig = (wsig == 0) || (wsig == sig);
      return sig;
   }


   public void visitNodes(XNode context, XVisitor visitor) {
      // With one mask to test, the node's own descendant walk can prune with sig alone.
      if (simpleSig) {
         context.acceptDescendantVisitor(sig, toNodeVisitor(visitor), true);
      } else {
         visitChildrenDeep(context, visitor);
      }
   }


   /**
    * Visits the matching descendants of <code>context</code>
    * in reverse document order.
    */
   final boolean visitChildrenDeep(XNode context, XVisitor visitor) {
      long dSig = context.xsignature();
      XNode prev;

      // Example: with sig 0b0011, a node signature of 0b0111 passes because 0b0111 & 0b0011 ==
      // 0b0011. A signature of 0b0101 fails, so the whole subtree is skipped.
      if (((noSig || (dSig & sig) == sig)
            && (simpleSig || (dSig & wsig) != 0))) {

         do {
            prev = (XNode) context.getLastChild();

            // Children are taken last to first, and each child's subtree is searched before the
            // child itself. Matches are passed to the visitor as they are, without going through
            // the operand.
            while (prev != null) {
               if (visitChildrenDeep(prev, visitor)) {
                  return true;   // termination ...
               }
               if (nodeTest.matches(prev) && visitor.visit(prev)) {  // early termination
                  return true;
               }
               prev = (XNode) prev.getPreviousSibling();
            }

            return false;

         } while (true);
      }

      return false;
   }


   /**
    * Walks the descendants in document order with a depth counter instead of recursion. Each match
    * is kept as the pending node and is given to the operand only once the next match is known.
    */
   final boolean visitBuffered(XNode context, XVisitor visitor) {
      long dSig = context.xsignature();
      boolean noSig = this.noSig;
      boolean simpleSig = this.simpleSig;

      if ((noSig || (dSig & sig) == sig) && (simpleSig || (dSig & wsig) != 0)) {

         XNode node = (XNode) context.getFirstChild();

         if (node != null) {

            SortedNodeSet buffer = new SortedNodeSet();
            XNode prev = null;
            DocOrderBuffer buff = new DocOrderBuffer(buffer, visitor, context.xsource());
            int level = 0;

            while (true) {
               if (nodeTest.matches(node)) {

                  if (prev != null) {
                     // Sorted results that come before the new match are released first, because
                     // the operand output of later matches cannot precede them.
                     if (buffer.pruneBefore(node, visitor)) {
                        return true;
                     }

                     // The operand runs on the earlier match; its output that precedes node goes
                     // straight to the visitor, and the rest is sorted.
                     if (operand.selectNodes(prev, buff.setReference(node))) {
                        return true;
                     }

                     if (buff.flushPending()) {
                        return true;
                     }
                  }

                  prev = node;
               }

               XNode ancestor = node;
               node = (XNode) ancestor.getFirstChild();

               if (node != null) {
                  // A node's children are entered only if that node passes the signature test;
                  // otherwise the walk goes on with its next sibling.
                  dSig = ancestor.xsignature();
                  if ((noSig || (dSig & sig) == sig) && (simpleSig || (dSig & wsig) != 0)) {
                     level += 1;
                     continue;
                  }
               }

               node = (XNode) ancestor.getNextSibling();
               if (node != null) {
                  continue;
               }

               // Climbs until an ancestor has a next sibling. Level 0 means the walk is back among
               // the context's children, so the scan is over and the last pending match is
               // processed.
               do {
                  if (level <= 0) {
                     if (prev == null) {
                        return false;
                     }
                     // With nothing sorted, the last match's operand output can go straight to the
                     // visitor.
                     if (buffer.count == 0) {
                        return operand.selectNodes(prev, visitor);
                     }
                     operand.selectNodes(prev, buffer);
                     return buffer.visitUntil(visitor);
                  }
                  level -= 1;
                  ancestor = ancestor.xparent();
                  node = (XNode) ancestor.getNextSibling();
               } while (node == null);
            }
         }
      }

      return false;
   }


   final boolean visitDirectChildren(XNode context, XNodeVisitor visitor) {
      long dSig = context.xsignature();

      // This route is reached only when simpleSig is false, so the wsig test is always applied
      // here.
      if ((noSig || (dSig & sig) == sig) && (dSig & wsig) != 0) {

         XNodeIterator i = context.xchildren();

         try {

            XNode child;

            while ((child = i.next()) != null) {
               if (visitor.visit(child)) { // early termination
                  return true;
               }
            }

         } finally {
            // The iterator is released in finally, so this also happens on an early return or an
            // exception.
            i.release();
         }

         return false;
      }

      return false;
   }


   final boolean visitDescendantsOrdered(XNode context, XVisitor result) {

      if (checkedGoDownEval) {

         // Does the same pending-match buffering as visitBuffered, but the node's own descendant
         // walk drives it.
         XNodeVisitor visit = new XNodeVisitor() {

            final SortedNodeSet sorted = new SortedNodeSet();
            XNode prev = null;
            DocOrderBuffer docBuffer = null;

            public boolean visit(XNode current) {
               if (nodeTest.matches(current)) {

                  if (prev != null) {
                     if (sorted.pruneBefore(current, result)) {
                        return true;
                     }

                     // The buffer is built on the second match, the first one that has a pending
                     // node, and takes its source from that node.
                     if (docBuffer == null) {
                        docBuffer = new DocOrderBuffer(sorted, result, current.xsource());
                     }
                     if (operand.selectNodes(prev, docBuffer.setReference(current))) {
                        return true;
                     }
                     if (docBuffer.flushPending()) {
                        return true;
                     }
                  }

                  prev = current;
               }
               return false;
            }


            // Serves as the end-of-walk step and ignores its argument: it hands the last pending
            // match to the operand and empties the sorted set.
            public boolean equals(Object other) {
               if (prev != null) {
                  if (sorted.count == 0) {
                     return operand.selectNodes(prev, result);  // early termination
                  } else {
                     operand.selectNodes(prev, sorted);
                     return sorted.visitUntil(result);
                  }
               } else {
                  return false;
               }
            }

         };

         // Because of the short-circuit, the end step runs only when the walk was not stopped
         // early.
         if (context.acceptDescendantVisitor(sig, visit, false)
               || visit.equals(null)) {
            return true;
         }

      } else if (context.acceptDescendantVisitor(sig, toNodeVisitor(result), false)) {

         return true;
      }

      return false;
   }


   final boolean visitNonAttribute(XNode context, XVisitor visitor) {

      // Attributes have no descendants, so nothing is selected for them.
      if (context.getNodeType() != Node.ATTRIBUTE_NODE) {

         if (checkedGoDownEval) {
            return visitBuffered(context, visitor);
         }

         return scanDescendants(sig, wsig, context, visitor);
      }

      return false;
   }


   boolean selectNodes(XNode context, XVisitor result) {

      // Cheap early exit for nodes that cannot have children.
      if (!context.xMayBeHasChildren()) {
         return false;
      }

      if (simpleSig) {
         return visitDescendantsOrdered(context, result);
      }

      if (!checkedGoDownEval) {

         // Descends by calling visitDirectChildren again from the visitor, so each level repeats
         // the signature test before its children are read.
         return visitDirectChildren(context, new XNodeVisitor() {

            final XNodeVisitor nodeVisitor = toNodeVisitor(result);

            public final boolean visit(XNode node) {
               return nodeVisitor.visit(node) || visitDirectChildren(node, this);
            }

         });
      }

      return visitNonAttribute(context, result);
   }


   Element toXml(Element parent) {
      Element e = super.toXml(parent);

      // The masks are written in binary for inspection.
      e.setAttribute("sig", toBinaryString(sig));
      e.setAttribute("wsig", toBinaryString(wsig));
      e.setAttribute("checked-go-down-eval", "" + checkedGoDownEval);

      return e;
   }


   PathExpression compilePattern(PathExpression expr) throws XPathException {
      // For plain descendant, the pattern is compiled as a child step with this node test over an
      // ancestor expression of expr, and the operand then compiles on top of it.
      return (this instanceof DescendantOrSelfStep) ?
            super.compilePattern(expr) :
            operand.compilePattern(new PathExpression.ChildExpression(new PathExpression.AncestorExpression(expr), nodeTest));
   }


   /**
    * Passes nodes on to the visitor while they precede the reference
    * node in document order; otherwise collects them in the sorted set.
    */
   static class DocOrderBuffer extends XVisitor {

      /**
       * Holds up to 24 operand results while they may still precede the reference node; count is
       * the number held.
       */
      final XNode[] buffer;
      final SortedNodeSet target;
      final XVisitor visitor;

      final XSource source;

      int count;

      boolean buffering;
      XNode refNode;


      DocOrderBuffer(SortedNodeSet sorted, XVisitor visitor, XSource source) {
         this.buffer = new XNode[24];
         this.target = sorted;
         this.visitor = visitor;
         this.source = source;
      }


      final DocOrderBuffer setReference(XNode ref) {
         // Buffering is allowed only while nothing is sorted yet; once the target holds nodes,
         // every later result must be sorted too.
         buffering = (target.count == 0);
         refNode = ref;
         return this;
      }


      public boolean visit(XNode node) {
         if (buffering) {
            buffer[count++] = node;
            // A full buffer is flushed at once, so count never goes past the array length.
            if (count == buffer.length) {
               return flushOrdered();
            }
         } else {
            target.add(node);
         }
         return false;
      }


      final void flushUnordered() {
         int n = count;
         count = 0;

         XVisitor dest;

         if (source.compareDocOrder(buffer[n - 1], refNode) < 0) {
            dest = visitor;
         } else {
            dest = target;
            buffering = false;
         }

         for (int i = 0; i < n; i++) {
            dest.visit(buffer[i]);
         }
      }


      final boolean flushOrdered() {
         int n = count;
         count = 0;

         // Only the last held node is compared with the reference. If it precedes the reference,
         // the whole batch goes to the visitor. Otherwise the batch is sorted and buffering stops
         // until the next setReference.
         if (source.compareDocOrder(buffer[n - 1], refNode) < 0) {
            for (int i = 0; i < n; i++) {
               if (visitor.visit(buffer[i])) {
                  return true;
               }
            }
         } else {
            for (int i = 0; i < n; i++) {
               target.add(buffer[i]);
            }
            buffering = false;
         }

         return false;
      }


      final boolean flushPending() {
         // The guard keeps flushOrdered from reading buffer[-1] when nothing is held.
         if (count > 0) {
            return flushOrdered();
         }
         return false;
      }

   }

}
