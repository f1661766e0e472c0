/*
 * Wraps a DOM node as an XPath source and gives each instance a unique id, so that separate
 * sources can be ordered against each other. create climbs from any node to its owning Document
 * and asks the registered Factory objects for a source, trying the most recently constructed
 * first. It falls back to IndexedSource when no factory answers or when no document is reached.
 * Within one source, document order between XNodes is found by walking parent chains to a common
 * ancestor, then scanning namespaces, attributes or siblings under it. Name and namespace tests
 * compare strings with equals unless a subclass reports interned names.
 */
package com.britelin.xpath;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a basic implementation of an XNode source
 * based on the DOM level 2 Node class
 */
public abstract class XSource extends DOMSource {

   protected Node root ;

   /**
    * Shared counter; generateId is synchronized so that two sources built at the same time never
    * receive the same id.
    */
   static long ids ;
   static synchronized long generateId() {
      return ids++ ;
   }

   /**
    * Fixed at construction; compareDocOrder(XSource) uses it so that sources created earlier sort
    * first.
    */
   final long id = generateId ();

   protected XSource (Node root) {
      this.root = root ;
   }

   public final Node getNode() {
      return root ;
   }

   public final void setNode (Node node) {
      // Always throws: the root given to the constructor can never be replaced.
      throw new RuntimeException ("Could not change node for an XNodeSource") ;
   }

   public final int compareDocOrder (XSource other) {
      if (this == other)
         return 0 ;
      // Example: sources with ids 3 and 7 give -1 when called on the first and 1 when called on
      // the second.
      if (id < other.id)
         return -1 ;
      return 1 ;
   }

   public int compareDocOrder (XNode n1, XNode n2) {
      return defaultCompareDocOrder (n1, n2) ;
   }

   static XSource create (Node root, boolean ordered, boolean withSignatures) {
      // find the node document
      Node n = root ;
      // Climbs with XPath.getParent; a detached fragment with no Document ancestor gets an
      // IndexedSource on its topmost node, and the factories are skipped.
      while (n.getNodeType() != Node.DOCUMENT_NODE) {
         Node p = XPath.getParent(n) ;
         if (p == null)
            return new IndexedSource (n, ordered, withSignatures) ;
         n = p ;
      }
      // referential integrity suppliers from local to global
      Document doc = (Document) n ;
      XSource res = null ;
      // The first non-null result wins.
      for (Factory f = Factory.list ; f != null ; f = f.next) {
         res = f.create (doc, ordered, withSignatures) ;
         if (res != null)
            return res ;
      }
      return new IndexedSource (doc, ordered, withSignatures) ;
   }

   /**
    * subclass may override
    */
   public boolean isMember (Node node) {
      if (node == root || node.equals(root)) // fast
         return true ;
      // The first step up uses XPath.getParent and later steps use getParentNode.
      Node p = XPath.getParent(node) ;
      while (p != null) {
         if (p == root || p.equals(root))
            return true ;
         p = p.getParentNode() ;
      }
      return false ;
   }
   /**
    * Depth-first preorder search on the literal "id" attribute, returning the first match; it is
    * used only when root is not a Document.
    */
   static Node getElementById (Node node, String id) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
         if (id.equals (((Element)node).getAttribute("id")))
            return node ;
      }

      for (Node n = node.getFirstChild() ; n != null ; n = n.getNextSibling()) {
         Node e = getElementById (n, id) ;
         if (e != null)
            return e ;
      }
      return null ;
   }
   public XNode getElementById (String id) {
      Node node ;
      if (root.getNodeType() == Node.DOCUMENT_NODE)
         node = ((Document)root).getElementById(id) ;
      else
         node = getElementById(root, id) ;
      if (node == null)
         return null ;
      // Nodes that already implement XNode are returned as they are; any other node is wrapped in
      // a proxy bound to this source.
      if (node instanceof XNode)
         return (XNode) node ;
      return new XNodeProxy (this, node) ;
   }

   protected long getSignature (Node node) {
      // -1 by default; subclasses may override it.
      return -1 ;
   }

   public static int defaultCompareDocOrder (XNode n1, XNode n2) {
      if (n1 == n2 || n1.equals(n2)) // attention !! XAttribute.equals
         return  0 ;
      if (compareAncestorOrder (n1, n2))
         return -1 ;
      return 1 ;
   }

   /**
    * namespaces are not interned in the DOM
    * so this method must be overriden for faster evaluation
    * if restrictions on the document are granted
    */
   public boolean supportsInternedNames () {
      return false ;
   }

   public boolean hasNamespaceURI (Node node, String ns) {
      String uri = node.getNamespaceURI() ;
      // A null ns matches only nodes whose namespace URI is also null.
      if (ns == null)
         return uri == null ;
      return ns.equals(uri) ;
   }

   public boolean hasExpandedName (Node node, String ns, String ln) {
      String s = node.getLocalName() ;
      if (ns == null) {
         // A null local name marks a DOM level 1 node, which is matched on its full node name.
         if (s == null)
            return ln.equals (node.getNodeName()) ;
         // else it is local name with no namespace e.g. <!ATTLIST x a CDATA...
         return ln.equals (s) && node.getNamespaceURI() == null ;
      }
      // With a namespace given, DOM level 1 nodes never match.
      if (s == null)
         return false ;
      return ln.equals (s) && ns.equals (node.getNamespaceURI()) ;
   }

   /**
    * these methods are for dynamically generated namespace proxies that
    * cannot compare properly - so we have to recurse with the anchor
    */

   private static boolean compareSiblingOrder (XNode anchor, XNode n1, XNode n2) {
      // Namespace nodes come before all others and are ordered among themselves by name; next come
      // attributes, then all other nodes.
      if (n1.xIsNamespace()) {
         if (n2.xIsNamespace())
            return n1.getNodeName().compareTo(n2.getNodeName()) <= 0 ;
         return true ;
      }
      if (n2.xIsNamespace())
         return false ;

      int k1 = n1.getNodeType() == Node.ATTRIBUTE_NODE ? 1 : 0 ;
      int k2 = n2.getNodeType() == Node.ATTRIBUTE_NODE ? 1 : 0 ;
      if (k1 != 0 && k2 == 0)
         return true ;
      if (k1 == 0 && k2 != 0)
         return false ;
      // Between two attributes, the one met first in the anchor's attribute list comes first; if
      // neither is found the answer is true.
      if (k1 != 0) {
         XNodeIterator nodes = anchor.xattributes() ;
         try {
            XNode attr ;
            while ((attr = nodes.next()) != null) {
               if (attr == n1 || attr.equals(n1)) // attention XAttribute.equals ...
                  return true ;
               if (attr == n2 || attr.equals(n2))
                  return false ;
            }
            return true ;
         }
         finally {
            nodes.release() ;
         }
      }
      else {
         // For other nodes, n1 comes first only if n2 turns up in the iterator returned by
         // n1.xsiblings(0, false, false).
         XNodeIterator it = n1.xsiblings (0, false, false) ;
         try {
            XNode n ;
            while ((n = it.next()) != null) {
               if (n2 == n || n2.equals(n))
                  return true ;
            }
         }
         finally {
            it.release() ;
         }
      }
      return false ;
   }

   private static boolean compareAncestorOrder (XNode n1, XNode n2) {
      XNode p1 = n1.xparent() ;
      XNode p2 = n2.xparent() ;
      // A node without a parent is placed first; otherwise, if n2 has no parent, n2 is placed
      // first.
      if (p1 == null)
         return true ;
      if (p2 == null)
         return false ;
      if (p1 == p2 || p1.equals(p2))
         return compareSiblingOrder (p1, n1, n2) ;

      // move the deepest point
      int h1 = 0 ;
      int h2 = 0 ;
      XNode i1 ;
      for (i1 = p1 ; i1 != null ; i1 = i1.xparent())
         h1++ ;
      for (i1 = p2 ; i1 != null ; i1 = i1.xparent())
         h2++ ;
      XNode q1 = n1 ;
      XNode q2 = n2 ;
      boolean b2 = false ;
      while (h1 < h2) {
         q2 = p2 ;
         p2 = p2.xparent() ;
         h2-- ;
         b2 = true ;
      }
      while (h2 < h1) {
         q1 = p1 ;
         p1 = p1.xparent() ;
         h1-- ;
      }
      if (p1 == p2 || p1.equals(p2)) { // this is the same node
         if (q1 == q2 || q1.equals(q2))
            return b2 ; // ans is anticipated to be true if n1 has been moved to ancestor of n2 => larger
         return compareSiblingOrder (p1, q1, q2) ;
      }
      // Both sides climb in step until their parents meet, then the children under that parent are
      // compared; if the tops are reached without meeting, hash codes decide.
      while (true) {
         XNode m1 = p1 ;
         XNode m2 = p2 ;
         p1 = p1.xparent() ;
         p2 = p2.xparent() ;
         if (p1 == null) {
            return m1.hashCode () < m2.hashCode() ;
         }
         if (p1 == p2 || p1.equals(p2))
            return compareSiblingOrder (p1, m1, m2) ;
         if (p1 == null)
            return false ;
      }
   }

   public Node root (Node node) {
      Node res = getNode() ;
      // Without a fixed root, the top of the node's parent chain is used.
      if (res != null)
         return res ;
      Node r = node.getParentNode() ;
      Node s = node ;
      while (r != null) {
         s = r ;
         r = s.getParentNode() ;
      }
      return s ;
   }

// ===========================================================================
// ===========================================================================
   public static abstract class Factory {
      /**
       * Head of a linked list holding every factory constructed so far.
       */
      static Factory list ;
      final Factory next ;

      protected Factory () {
         // Each new factory pushes itself onto the list under the class lock, so it is tried
         // before the factories built earlier.
         synchronized (Factory.class) {
            next = list ;
            list = this ;
         }
      }

      /**
       * The default always returns a source, so any factory that does not override this ends the
       * search in create.
       */
      protected XSource create (Document doc, boolean ordered, boolean withSignatures) {
         return new IndexedSource (doc, ordered, withSignatures) ;
      }
   }
}
