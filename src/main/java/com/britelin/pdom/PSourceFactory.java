/*
 * Selects and supplies the XSource used to navigate a PDOM document, picking one of three nested
 * source classes from the document's indexOrdered flag and indexType. For an index-ordered
 * document, document order is read straight from each node's orderIndex. The tree-ordered variant
 * still falls back to the generic comparison for nodes lacking an index. The unordered variant
 * leaves comparison to XSource and sets the signature to -1. BaseSource holds the document shared
 * by all three and answers name and system ID queries.
 */
package com.britelin.pdom;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A factory for XSource implementations over a PDOM document.
 * The implementation chosen depends on whether the document's
 * nodes are ordered by their numeric indices and on the kind
 * of index the document uses; it determines how document order
 * is compared.
 */
public class PSourceFactory extends XSource.Factory {

  /**
   * Casts without checking, so n1 must be a PNode; unlike BaseSource.hasExpandedName there is no
   * fallback for other node types.
   */
  public static final boolean matchesExpandedName(Node n1,
      String ns, String local) {
    return ((PNode) n1).hasExpandedName(ns, local);
  }

  /**
   * Nodes of different documents are ordered by the documents' hash codes rather than by content.
   * Within one document, the order index is used only when the document is index ordered.
   */
  public static final int compareNodes(XNode n1, XNode n2) {
    PNode fn1 = (PNode) n1;
    PNode fn2 = (PNode) n2;

    PDocument pd1 = fn1.document;
    if (pd1 != fn2.document)
      return (pd1.hashCode() < fn2.document.hashCode()) ? -1 : 1;

    if (! pd1.indexOrdered)
      return XSource.defaultCompareDocOrder(n1, n2);

    int nx_1 = fn1.orderIndex();
    int nx_2 = fn2.orderIndex();
    if (nx_1 < nx_2)
      return -1;
    if (nx_1 > nx_2)
      return 1;
    return 0;
  }

  /**
   * Makes the same choice as create below: index type 1 picks TreeOrderSource, and any other index
   * type of an ordered document picks OrderedSource.
   */
  static XSource createSource(PDocument document) {

    if (document.indexOrdered) {
      if (document.indexType == 1)
        return new TreeOrderSource(document);
      return new OrderedSource(document);
    }
    return new UnorderedSource(document);
  }


  protected XSource create(Document document, boolean isClientSide, boolean synchronous) {
    if (document instanceof PDocument) {
      PDocument pd = (PDocument) document;
      if (pd.indexOrdered) {
        if (pd.indexType == 1)
          return new TreeOrderSource(pd);
        return new OrderedSource(pd);
      }
      return new UnorderedSource(pd);
    }
    // Any document that is not a PDocument gets no source from this factory.
    return null;
  } 

  /**
   * Keeps the PDocument as its own typed field so subclasses and getSystemId reach its fields
   * without a cast.
   */
  static class BaseSource extends XSource {
    PDocument document;

    BaseSource(PDocument d) {
      super(d);
      document = d;
    }

    /**
     * Returns the system ID of the document.
     */
    public final String getSystemId() {
      return document.systemId;
    }

    public final boolean hasNamespaceURI(Node n, String uri) {
      return uri == n.getNamespaceURI();
    }

    /**
     * A PNode answers directly; any other node type makes the cast fail, and the inherited name
     * check is used instead.
     */
    public final boolean hasExpandedName(Node n, String ns, String local) {
      try {
        return ((PNode) n).hasExpandedName(ns, local);
      } catch (ClassCastException e) {
        return super.hasExpandedName(n, ns, local);
      }
    }
  }

  static class TreeOrderSource extends BaseSource {

    TreeOrderSource(PDocument d)
    {
      super(d);
    }

    /**
     * A node that is not a PNode gets signature 0.
     */
    protected final long getSignature(Node n)
    {
      try {
        return ((PNode) n).signature();
      } catch (ClassCastException e) {
        return 0;
      }
    }

    public final int compareDocOrder(XNode n1, XNode n2) {
      try {
        PNode fn1 = (PNode) n1;
        PNode fn2 = (PNode) n2;
        int nx_1 = fn1.orderIndex();
        int nx_2 = fn2.orderIndex();
        
        // nodes without an order index fall back to the generic comparison
        if ((nx_1 == 0) && (fn1.address != 0)) {
          return super.compareDocOrder(fn1, fn2);
        }
        
        if ((nx_2 == 0) && (fn2.address != 0)) {
          return super.compareDocOrder(fn1, fn2);
        }

        if (nx_1 < nx_2)
          return -1;
        if (nx_1 > nx_2)
          return 1;
        return 0;
      } catch (ClassCastException e) {
        return super.compareDocOrder(n1, n2);
      }
    }
  }

  static class OrderedSource extends BaseSource {

    OrderedSource(PDocument d)
    {
      super(d);
    }

    protected final long getSignature(Node n)
    {
      try {
        return ((PNode) n).signature();
      } catch (ClassCastException e) {
        return 0;
      }
    }
    /**
     * Trusts orderIndex for every PNode, so indices 4 and 9 give -1; only nodes that are not
     * PNodes use the inherited comparison.
     */
    public final int compareDocOrder(XNode n1, XNode n2) {
      try {
        int nx_1 = ((PNode) n1).orderIndex();
        int nx_2 = ((PNode) n2).orderIndex();
        if (nx_1 < nx_2)
          return -1;
        if (nx_1 > nx_2)
          return 1;
        return 0;
      } catch (ClassCastException e) {
        return super.compareDocOrder(n1, n2);
      }
    }
  }

  /**
   * Does not override compareDocOrder, so every comparison goes through XSource, since the
   * document is not index ordered.
   */
  static class UnorderedSource extends BaseSource {

    UnorderedSource(PDocument d) {
      super(d);
    }

    protected final long getSignature(Node n)
    {
       return -1;
    }  // turns off signature testing
  }
}
