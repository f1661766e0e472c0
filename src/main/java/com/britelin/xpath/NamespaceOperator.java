package com.britelin.xpath;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The <code>namespace</code> axis step. The namespace nodes of an element are built as
 * NamespaceAttr from the xmlns declarations in scope.
 */
final class NamespaceOperator extends NodeTestOperator {

   NamespaceOperator(XPathQuery query, NodeTest nodeTest) {
      super(query, nodeTest);
      opName = "namespace";
      opType = 13;
   }


   boolean navigatesDown() {
      return operand.navigatesSiblingOrDesc();
   }


   /**
    * As for an attribute wildcard: the namespace nodes of one element are in document order, and
    * those of different elements do not interleave with other nodes.
    */
   public int getEvalOrder(int inputOrder) {
      switch (inputOrder) {
         case SINGLE:
            inputOrder = DO_SL_SET;
         case DO_SL_SET:
         case DO_DH_SET:
         case DO_OH_SET:
            break;
         case RO_SET:
         case SET:
            inputOrder = SET;
            break;
         default:
            return LIST;
      }
      return operand.getEvalOrder(inputOrder);
   }


   /**
    * Only elements have namespace nodes. They come ordered by prefix, as document order sorts
    * namespace nodes by name.
    */
   boolean selectNodes(XNode context, XVisitor visitor) {
      if (!context.xIsElement()) {
         return false;
      }

      TreeMap bindings = new TreeMap();
      inScope(context, bindings);
      bindings.put("xml", "http://www.w3.org/XML/1998/namespace");

      for (Iterator i = bindings.entrySet().iterator(); i.hasNext();) {
         Map.Entry binding = (Map.Entry) i.next();
         if (matchesNode(new NamespaceAttr(context, (String) binding.getKey(), (String) binding.getValue()), visitor)) {
            return true;
         }
      }
      return false;
   }


   /**
    * Puts the prefix bindings declared on element and its element ancestors into bindings, the
    * nearer declaration winning. The default namespace has the prefix "", and an empty value
    * undeclares a prefix.
    */
   static void inScope(XNode element, TreeMap bindings) {
      XNode parent = element.xparent();
      if (parent != null && parent.xIsElement()) {
         inScope(parent, bindings);
      }

      XNodeIterator atts = element.xattributes();
      if (atts == null) {
         return;
      }
      try {
         XNode att;
         while ((att = atts.next()) != null) {
            String name = att.getNodeName();
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
               String prefix = name.length() == 5 ? "" : name.substring(6);
               String uri = att.getNodeValue();
               if (uri == null || uri.length() == 0) {
                  bindings.remove(prefix);
               } else {
                  bindings.put(prefix, uri);
               }
            }
         }
      } finally {
         atts.release();
      }
   }
}
