/*
 * Registers pdom extension XPath functions in the root function library, under the pdom prefix and
 * its namespace. Constructing an XFunctions does the registration, but the static
 * registrationPending flag limits it to the first construction; later instances do nothing. The
 * document function opens a PDOM from a URI and passes its document node, or the node named by a
 * '#' fragment, to the following steps. The node function looks up nodes by numeric id in the PDOM
 * of a given node. The node-uri and node-id functions return the URI and the ids of nodes as
 * strings.
 */
package com.britelin.pdom;

import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.Operator;
import com.britelin.xpath.ReflectiveVisitor;
import com.britelin.xpath.XFunction;
import com.britelin.xpath.XFunctionLibrary;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;

import java.util.StringTokenizer;

public class XFunctions {
  public static final String PDOM_EXTENSION_NAMESPACE = 
    "http://britelin.com/xpath/extension-functions/pdom";

  /**
   * Cleared by the first constructor call, so the functions are added to the library once.
   */
  static boolean registrationPending = true;

  /**
   * Returns null instead of throwing when a PDOM cannot be built from the node.
   */
  private static PDOM openPdom(XNode node) {
    try {
      return new com.britelin.pdom.PDOM(node);
    }
    catch (Exception e) {
      return null;
    }
  }

  public XFunctions() {
    if (! registrationPending)
      return;

    registrationPending = false;

    XFunctionLibrary xfl = XFunctionLibrary.getRoot();
    xfl.addFunctionExtensionNamespace("pdom", PDOM_EXTENSION_NAMESPACE);

    xfl.addFunction(PDOM_EXTENSION_NAMESPACE, "document", new XFunction() {
        // One factory per registered function instance, used for every call of document.
        PDOMFactory factory = new PDOMFactory(null);

        protected XFunction copy(XPathQuery query, Operator[] args) {
          return super.copy(query, args);
        }

        protected boolean call(XNode context, Operator[] args,
            Operator next, XVisitor v) {
          String uri = args[0].getStringValue(context);
          PDOM pdom = null;

          try {
            XNode node;

            // The last '#' splits the URI, so "a#b#0x1F" opens "a#b" and decodes "0x1F" with
            // Integer.decode to node 31; a URI with no '#' yields the document node.
            int fragStart = uri.lastIndexOf('#');
            if (fragStart < 0) {
              pdom = factory.openFromURI(uri);
              node = (XNode) pdom.getDocument();
            } else {
              String url = uri.substring(0, fragStart);
              String fragment = uri.substring(fragStart + 1);
              pdom = factory.openFromURI(url);
              node = pdom.getXNode(Integer.decode(fragment));
            }
            // A URI or id that resolves to nothing makes the call false.
            if (pdom == null || node == null)
              return false;

            // Hands the single resolved node to the following steps; their boolean result becomes
            // this call's result.
            return next.evalXVisitor(node, v, false);

          } catch (Exception e) {
            // Failures to open the PDOM, decode a fragment or evaluate the following steps are
            // logged, and the call then returns false.
            DynamicContext.getLogger().error("pdom:document()",
              "failed, Exception: " + e, e);
          } finally {
            // Released on every way out: a missing node, a failure, or after the visit.
            if (pdom != null)
              pdom.release();
          }

          return false;
        }

        /**
         * Returns the node-set result type.
         */
        public int getResultType() {
          return XValue.XNODESET;
        }

        /**
         * For a single context node the order is that of the following steps from the one node
         * this yields; any other input order gives LIST.
         */
        protected int getEvalOrder (int inputOrder, Operator next, Operator args[])
        {
          return (inputOrder == Operator.SINGLE) ? next.getEvalOrder (Operator.SINGLE)
            : Operator.LIST;
        }
      });

    xfl.addFunction(PDOM_EXTENSION_NAMESPACE, "node-uri", new XFunction() {
        protected XFunction copy(XPathQuery query, Operator[] args) {
          // Keeps no per-query state, so the same instance serves every query.
          return this;
        }

        protected final XValue call(XNode context, Operator[] args) {
          XNode node = args[0].getFirstNode(context);
          // An empty argument, or a node for which PDOM.getURI gives null, yields the empty
          // string.
          String uri = "";
          if (node != null)
            uri = PDOM.getURI(node);
          if (uri == null)
            uri = "";
          return XValue.get(uri);
        }

        /**
         * Returns the string result type.
         */
        public final int getResultType() {
          return XValue.XSTRING;
        }
    });

    xfl.addFunction(PDOM_EXTENSION_NAMESPACE, "node-id", new XFunction() {
        protected XFunction copy(XPathQuery query, Operator[] args) {
          return this;
        }

        // Visits each node of the argument and collects its id into sb through visit.
        protected final XValue call(XNode context, Operator[] args) {
          StringBuffer sb = new StringBuffer();
          args[0].evalXVisitor(context,
            new ReflectiveVisitor(this, "visit", sb), true);
          return XValue.get(sb.toString());
        }

        // Called reflectively by name for each node. Ids below 0 are skipped and the rest are
        // joined with single spaces, so ids 3, -1 and 7 give "3 7".
        public boolean visit(XNode node, StringBuffer sb) {
          int id = PDOM.getNodeId(node);
          if (id >= 0) {
            if (sb.length() > 0)
              sb.append(' ');
            sb.append(id);
          }
          return false;
        }

        /**
         * Returns the string result type.
         */
        public final int getResultType() {
          return XValue.XSTRING;
        }
      }
    );

    xfl.addFunction(PDOM_EXTENSION_NAMESPACE, "node", new XFunction() {
        protected XFunction copy(XPathQuery query, Operator[] args) {
          // Requires exactly two arguments: a node naming the PDOM and the ids.
          XFunction.argcheck(2, 2, args);
          return super.copy(query, args);
        }

        // Splits ids on spaces, newlines and tabs and decodes each token with Integer.decode, so
        // "12 0x10" adds nodes 12 and 16. Ids with no node are skipped, and a malformed token is
        // logged and skipped without stopping the rest.
        final void addNodes(XMutableNodeSet nodeSet, PDOM pdom, String ids) {
          StringTokenizer stok = new StringTokenizer(ids, " \n\t");
          while (stok.hasMoreTokens()) {
            String id = stok.nextToken();
            try {
              Integer nodeID = Integer.decode(id);
              if (nodeID != null) {
                XNode node = pdom.getXNode(nodeID);
                if (node != null)
                  nodeSet.add(node);
              }
            } catch (NumberFormatException nfe) {
              DynamicContext.getLogger().error("pdom:node()",
                "Illegal number argument: " + id, nfe);
            }
          }
        }

        protected boolean call(XNode context, Operator[] args,
            Operator next, XVisitor v) {
          XNode arg = args[0].getFirstNode(context);
          // Only a PNode can name a PDOM; a missing first argument, or one that is not a PNode,
          // yields false.
          if (arg != null && arg instanceof PNode) {
            PDOM pdom = openPdom(arg);
            XValue value = args[1].getValue(context);
            XMutableNodeSet nodeSet = XPath.createXMutableNodeSet(true);
      
            // A node-set second argument contributes the string value of each node, and each value
            // may hold several ids; any other value is converted to one string.
            if (value.getValueType() == XValue.XNODESET) {
              NodeSet nset = value.asNodeSet();
              for (int i = 0; i < nset.getLength(); i++) {
                addNodes(nodeSet, pdom, XValue.asString(nset.xitem(i)));
              }
            } else {
              addNodes(nodeSet, pdom, value.asString());
            }
            // The collected nodes go to the following steps as one set.
            return super.evalNext(nodeSet, next, v);
          }

          return false;
        }

        /**
         * Returns the node-set result type.
         */
        public int getResultType() {
          return XValue.XNODESET;
        }

        /**
         * For a single context node the order is that of the following steps from the node set
         * this yields; any other input order gives LIST.
         */
        protected int getEvalOrder (int inputOrder, Operator next, Operator args[]) {
          return (inputOrder == Operator.SINGLE) ? next.getEvalOrder (Operator.SET)
                               : Operator.LIST;
        }
    });
  }   // end XFunctions
}
