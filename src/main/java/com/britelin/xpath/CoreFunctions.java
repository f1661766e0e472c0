/*
 * Builds the table of XPath core and XSLT functions: the constructor puts one anonymous XFunction
 * prototype per function name into the given Hashtable. At each call site, a prototype's copy
 * checks the argument count with argcheck(min, max). It then returns itself, a specialized
 * instance when operands are constants or of a known type (concat, contains, translate,
 * format-number), or defers to optimize, which can replace the call with a dedicated operator. At
 * evaluation, evalString, evalNumber, evalBoolean or call compute the result; node-set functions
 * hand each result node to next.selectNodes and stop as soon as it returns true. The static
 * helpers serve contains (text search across text nodes), translate (surrogate-pair handling),
 * document (parser setup) and sum (SumVisitor).
 */
package com.britelin.xpath;

import com.britelin.info.License;
import com.britelin.plugin.PluginRegistry;
import com.britelin.util.dom.QName;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Registers the core XPath and XSLT functions.
 */
class CoreFunctions {

    /**
     * Returned by system-property when the name is vendor-url in the XSLT namespace; built once
     * and shared by every call.
     */
    static final XValue vendorUrl = XValue.get("http://www.britelin.com/");
    /**
     * Concatenated once at class load from the product version and returned by system-property for
     * the name vendor in the XSLT namespace.
     */
    static final XValue vendor = XValue.get("Britelin GmbH, PXSLT Version "
            + License.getProductVersion());
    /**
     * The numeric value 1.0 that system-property returns for the name version in the XSLT
     * namespace.
     */
    static final XValue version = XValue.get(1.0);
    /**
     * The symbols of XSLT's default decimal-format ('.', ',', "Infinity", "NaN", ...), whatever
     * the default locale.
     */
    static final DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.ROOT);
    static {
        // The infinity symbol that DecimalFormatSymbols supplies by default is the sign ∞, not the
        // word XSLT expects. The static block runs before any format-number formatter can be built
        // from these symbols.
        decimalSymbols.setInfinity("Infinity");
    }

    /**
     * Checks whether the string value of the node contains cmp, also when the
     * match spans adjacent text nodes.
     */
    static final boolean matchesText(XNode node, final String cmp) {
        // For text and attribute nodes the string value is just the node's own text, so a plain
        // indexOf answers the question.
        if (node.xIsText() || node.xIsAttribute()) {
            return node.xstring().indexOf(cmp) >= 0;
        }
        // Any other node is walked through its descendants with a visitor; a visit that returns
        // true reports a match, and the boolean returned by acceptDescendantVisitor is the result.
        return node.acceptDescendantVisitor(0L,
                new XNodeVisitor() {
                    // The text seen so far, cut to its last cmp.length() - 1 characters, so that a
                    // match spanning text nodes is found in tail plus the next node's text.
                    String tail = "";

                    @Override
                    public boolean visit(XNode node) {
                        if (node.xIsText()) {
                            // Prepending the tail finds matches that straddle node borders.
                            // Example with cmp "abc": the first text node "xxab" leaves tail "ab",
                            // and the next node "cz" gives "abcz", which contains cmp.
                            String s = tail + node.xstring();
                            if (s.indexOf(cmp) >= 0) {
                                return true;
                            }
                            // Keeping only cmp.length() - 1 characters is enough, because any
                            // longer run would already hold a full match and been found above. An
                            // empty cmp never gets here, since indexOf of an empty string always
                            // succeeds at the line above.
                            tail = s.substring(Math.max(0, s.length() - cmp.length() + 1));
                        }
                        return false;
                    }
                }, false);
    }

    /**
     * optimizable, because it stops as soon as the text is found
     */
    static final boolean nodeContainsText(Node node, String s) {

        // Every string contains the empty string. Otherwise a null node, such as the first node of
        // an empty node-set, yields false.
        if (s.length() == 0) return true;
        if (node == null) {
            return false;
        }

        // Text, CDATA, attribute, comment and processing-instruction nodes have a non-null node
        // value, so they are searched directly. Elements and documents return null and go on to
        // the tree walk.
        String nodeValue = node.getNodeValue();
        if (nodeValue != null) {
            return (nodeValue.indexOf(s) >= 0);
        }

        // Nodes of the internal tree model use matchesText; the hand-written walk below serves
        // only other DOM implementations.
        if (node instanceof XNode) {
            return matchesText((XNode) node, s);
        }

        // An element or document without children has an empty string value, which cannot contain
        // the non-empty s.
        Node child = node.getFirstChild();
        if (child == null) {
            return false;
        }

        // Streaming matcher: matched holds how many leading pattern characters were found at the
        // very end of the previous text node, so the next text node only has to supply the rest.
        char pattern[] = s.toCharArray();
        int matched = 0; // how many characters were matched?
        int length = pattern.length;
        Node tmp;
        // activeDepth counts how many levels below the starting node the walk is. When climbing
        // brings it back to zero, the whole subtree has been seen without a match.
        int activeDepth = 1;
        while (true) {
            int nodeType = child.getNodeType();
            // Only text and CDATA nodes contribute to an element's string value. Other nodes are
            // descended into; comments and processing instructions have no children and are
            // skipped.
            if (nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
                String s2 = child.getNodeValue();
                int l2 = s2.length();
                // Carry-over: matched leading pattern characters were found at the end of the
                // previous text node.
                if (matched > 0) { // if we still missing something from a
                    // previous partial match
                    if (l2 < (length - matched)) { // string too short
                        // This node is shorter than what is still missing, so all of its
                        // characters are compared against the pattern, stopping at the first
                        // mismatch.
                        for (int i = 0; i < l2; ++i) {
                            if (pattern[matched] == s2.charAt(i)) {
                                ++matched;
                            } else {
                                break;
                            }
                        }
                    } else {
                        // This node can hold the rest of the pattern; the loop ends when the
                        // pattern is complete or at the first mismatch. Either way, a full match
                        // returns true below and anything less drops the carried count to zero.
                        for (int i = 0; matched < length; ++i) {
                            if (pattern[matched] == s2.charAt(i)) {
                                ++matched;
                            } else {
                                break;
                            }
                        }
                    }
                    if (matched == length) {
                        return true;
                    }
                    matched = 0;
                }

                // A node at least as long as the pattern is first searched whole; failing that,
                // the longest proper pattern prefix that ends the node is kept in matched for the
                // next text node.
                if (l2 >= length) { // search for first char
                    if (s2.indexOf(s) >= 0) {
                        return true;
                    }
                    int i;
                    char c = s2.charAt(l2 - 1);
                    // i starts at length - 2 so that only proper prefixes are tried, longest
                    // first. Example with pattern "abcd" and node "xxab": pattern[1] equals the
                    // last char 'b', start = 4 - 1 - 1 = 2, pattern[0] 'a' equals s2.charAt(2), so
                    // matched = 2. A following node "cdzz" completes the match.
                    SEARCHREST: for (i = length - 2; i >= 0; --i) {
                        if (c == pattern[i]) {
                            int start = l2 - 1 - i;
                            for (int j = 0; j < i; ++j) {
                                if (pattern[j] != s2.charAt(start + j)) {
                                    continue SEARCHREST;
                                }
                            }
                            matched = i + 1;
                            break;
                        }
                    }
                } else { // search for partial pattern at the end
                    // A node shorter than the pattern counts as a partial match only when the
                    // whole node is a prefix of the pattern. Example: pattern "abc" and node "ab"
                    // give matched = 2.
                    if (s.startsWith(s2)) {
                        matched = l2;
                    }
                }
            } else {
                // descend into the children of non-text nodes
                tmp = child.getFirstChild();
                if (tmp != null) {
                    ++activeDepth;
                    child = tmp;
                    continue;
                }
            }

            // advance to the next sibling, climbing up as needed
            tmp = child;
            // After a leaf or a finished subtree the walk moves on to the next sibling, climbing
            // to ancestors' siblings while none is left, which keeps document order without
            // recursion.
            child = tmp.getNextSibling();
            while (child == null) {
                // Returning to depth zero means the starting node's own siblings would come next;
                // they lie outside its string value, so the search ends here.
                if (--activeDepth == 0) {
                    return false;
                }
                tmp = tmp.getParentNode();
                child = tmp.getNextSibling();
            }

        }
    }

    /**
     * Turns off loading of external entities and external DTDs; documents
     * with a DOCTYPE are still accepted.
     */
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        // The first two are the standard SAX feature names for general and parameter entities; the
        // third switches off fetching of the external DTD subset for parsers that know it.
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
        // Each feature is set on its own, so a parser that rejects one still gets the others
        // turned off.
        for (int i = 0; i < features.length; ++i) {
            try {
                dbf.setFeature(features[i], false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
        }
    }

    /**
     * Converts a string into an array of Unicode code points.
     */
    private static int[] toCodePoints(String s) {
        // The array is sized with XPath.length, which counts a surrogate pair as one character, so
        // n ends exactly at cps.length.
        int cps[] = new int[XPath.length(s)];
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            int cp;
            if (ch >= 0xD800 && ch <= 0xDBFF) {
                // Combines a high and low surrogate into one code point. Example: D83D and DE00
                // give (0x3D * 0x400) + 0x200 + 0x10000 = 0x1F600.
                cp = ((ch - 0xD800) * 0x400) + (s.charAt(i + 1) - 0xDC00)
                        + 0x10000;
                // Skips the low surrogate just consumed.
                ++i;
            } else {
                cp = (int) ch; // puts in range [0..FFFF]
            }
            cps[n++] = cp;
        }
        return cps;
    }

    /**
     * translate() working on code points, for strings with surrogate pairs.
     */
    private static String translateCodePoints(String source, String search,
            String replace) {
        int[] src = toCodePoints(source);
        int[] cmp1 = toCodePoints(search);
        int[] cmp2 = toCodePoints(replace);
        StringBuffer sb = new StringBuffer();
        // Each source code point is looked up in search; only its first position there counts. Not
        // found keeps it, a position with a replacement substitutes it, and a position past the
        // end of replace drops it, because repl stays -1.
        for (int i = 0; i < src.length; ++i) {
            int ch = src[i];
            int pos = -1;
            for (int j = 0; j < cmp1.length; ++j) {
                if (cmp1[j] == ch) {
                    pos = j;
                    break;
                }
            }
            int repl = -1;
            if (pos < 0) {
                repl = src[i];
            } else if (pos < cmp2.length) {
                repl = cmp2[pos];
            }
            if (repl >= 0) {
                // Re-encodes the result as UTF-16, which is the inverse of toCodePoints. Example:
                // 0x1F600 - 0x10000 = 0xF600; 0xF600 / 0x400 = 0x3D gives high D83D, and 0xF600 %
                // 0x400 = 0x200 gives low DE00.
                if (repl < 0x10000) {
                    sb.append((char) repl);
                } else {
                    repl -= 0x10000;
                    sb
                            .append((char) ((repl / 0x400) // shift off the low
                                    // 10 bits
                                    + 0xD800));
                    sb.append((char) ((repl % 0x400) // mask to keep the low 10
                            // bits
                            + 0xDC00));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Keys are function names and values are prototypes. A prototype whose copy returns this is
     * shared by every call site that uses it, so its evaluation methods keep no per-call state in
     * fields.
     */
    CoreFunctions(Hashtable table, XFunctionLibrary lib) {

        // count(node-set): exactly one argument, usually replaced by a dedicated CountOperator
        // through optimize.
        table.put("count", new XFunction.NumberFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return super.copy(query, operands);
            }

            @Override
            Operator optimize(Operator[] operands) {
                return new NumberOperator.CountOperator(query, operands[0]);
            }

            @Override
            protected final double evalNumber(XNode context, Operator[] operands) {
                // A fresh visitor is made on every evaluation, because it accumulates its count
                // while the operand's nodes are visited.
                NumberOperator.CountingVisitor visitor = new NumberOperator.CountingVisitor();
                operands[0].evalVisitorFast(context, visitor);
                return visitor.count;
            }
        });

        // id(object): finds elements by ID in the context node's source and streams them to the
        // next step instead of building a node-set.
        table.put("id", new XFunction.NodeSetFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            @Override
            protected boolean call(XNode context, Operator[] operands,
                    Operator next, XVisitor visitor) {
                XSource source = context.xsource();
                XValue val_op = operands[0].computeValue(context);
                // A node-set argument is handled node by node, and each node's string value may
                // list several IDs.
                if (val_op.getValueType() == XValue.XNODESET) {
                    // Example: for id(@refs) with refs = "a b", the element with ID a is looked up
                    // and passed on, then the one with ID b.
                    ArrayNodeSet nodeSet = val_op.asInternalSet();
                    for (int n = 0; n < nodeSet.getLength(); ++n) {
                        String s = XValue.asString(nodeSet.xitem(n));
                        StringTokenizer st = new StringTokenizer(s);
                        while (st.hasMoreTokens()) {
                            // Tokens with no matching element are skipped. A true result from
                            // next.selectNodes means the consumer wants no more nodes, so it ends
                            // the whole call at once.
                            XNode node = source.getElementById(st.nextToken());
                            if ((node != null) && next.selectNodes(node, visitor)) {
                                return true;
                            }
                        }
                    }
                } else {
                    // A non-node-set argument is converted to one string. StringTokenizer's
                    // default delimiters split it at spaces, tabs, newlines, carriage returns and
                    // form feeds.
                    String s = val_op.asString();
                    StringTokenizer st = new StringTokenizer(s);
                    while (st.hasMoreTokens()) {
                        XNode node = source.getElementById(st.nextToken());
                        if ((node != null) && next.selectNodes(node, visitor)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        table.put("local-name", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 1, operands);
                return this;
            }

            @Override
            protected String evalString(XNode context, Operator[] operands) {
                XNode arg;
                if (operands.length == 0) {
                    arg = context;
                } else {
                    // With an argument, only the first node the operand yields is used; an empty
                    // node-set gives null, which is passed to XPath.getLocalName as is.
                    arg = operands[0].evalFirstNode(context);
                }
                return XPath.getLocalName(arg);
            }
        });

        table.put("namespace-uri", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 1, operands);
                return this;
            }

            @Override
            protected final String evalString(XNode context, Operator[] operands) {
                String uri;
                if (operands.length == 0) {
                    uri = context.getNamespaceURI();
                } else {
                    // The argument's first node replaces the context node as the node examined.
                    context = operands[0].evalFirstNode(context);
                    // An empty node-set argument yields the empty string.
                    if (context == null) {
                        return "";
                    }
                    uri = context.getNamespaceURI();
                }
                // Applies to the context node and to an argument node alike, so a namespace
                // declaration seen as an attribute never reports the namespace URI that DOM gives
                // such attributes.
                if ((context.getNodeType() == Node.ATTRIBUTE_NODE)
                        && context.getNodeName().startsWith("xmlns")) {
                    // special case for namespace axis
                    return "";
                }
                return (uri == null) ? "" : uri;
            }
        });

        table.put("name", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 1, operands);
                return this;
            }

            @Override
            protected final String evalString(XNode context, Operator[] operands) {
                XNode arg;
                if (operands.length == 0) {
                    arg = context;
                } else {
                    // As with local-name, the first node of the argument or null is handed to
                    // XPath.getName.
                    arg = operands[0].evalFirstNode(context);
                }
                return XPath.getName(arg);
            }
        });

        table.put("string", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 1, operands);
                return this;
            }

            @Override
            Operator optimize(Operator[] operands) {
                // Constant folding: a call with a constant argument needs no run-time work. A
                // string constant stands for the call itself, and any other constant is replaced
                // by a literal of its string value. Returning null keeps the function call.
                if (operands.length == 1) {
                    Operator op = operands[0];
                    XValue val = op.getConstValue();
                    if (val != null) {
                        if (val.isString()) {
                            return op;
                        }
                        return new StringLiteral(query, val.asString());
                    }
                }
                return null;
            }

            @Override
            protected final String evalString(XNode context, Operator[] operands) {
                if (operands.length == 0) {
                    // With no argument the context node's string value is returned.
                    return XValue.asString(context);
                }
                return operands[0].evalString(context);
            }
        });

        table.put("concat", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(2, Integer.MAX_VALUE, operands);
                // Two- and three-argument calls, the most common, get instances that append each
                // operand directly without the loop; longer calls share the generic loop below.
                if (operands.length == 2) {
                    return new StringFunction() {
                        @Override
                        protected final String evalString(XNode context,
                                Operator[] operands) {
                            return new StringBuffer().append(
                                    operands[0].evalString(context)).append(
                                    operands[1].evalString(context)).toString();
                        }
                    };
                }
                if (operands.length == 3) {
                    return new StringFunction() {
                        @Override
                        protected final String evalString(XNode context,
                                Operator[] operands) {
                            return new StringBuffer().append(
                                    operands[0].evalString(context)).append(
                                    operands[1].evalString(context)).append(
                                    operands[2].evalString(context)).toString();
                        }
                    };
                }
                return this;
            }

            @Override
            protected final String evalString(XNode context, Operator[] operands) {
                // The capacity is only an initial guess of ten characters per operand; the buffer
                // grows as needed.
                StringBuffer buf = new StringBuffer(10 * operands.length);
                for (int n = 0; n < operands.length; ++n) {
                    buf.append(operands[n].evalString(context));
                }
                return buf.toString();
            }
        });

        table.put("starts-with", new XFunction.BooleanFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(2, 2, operands);
                return this;
            }

            @Override
            protected boolean evalBoolean(XNode context, Operator[] operands) {
                String s1 = operands[0].evalString(context);
                String s2 = operands[1].evalString(context);
                // Only a match at index 0 counts, and an empty s2 is found at 0, so starts-with(x,
                // '') is true. When s2 is missing at the start, indexOf still scans the rest of
                // s1.
                return (0 == s1.indexOf(s2));
            }
        });

        table.put("contains", new XFunction.BooleanFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(2, 2, operands);
                // With a constant second argument its string is computed once at compile time, and
                // the returned instance captures it as ss.
                XValue constval = operands[1].getConstValue();
                if (constval != null) { // benefit from knowing the second param
                    final String ss = constval.asString();
                    // An operand typed as a node-set is searched through its first node's text
                    // with nodeContainsText, without building the full string value;
                    // nodeContainsText treats an empty node-set (null node) as containing only the
                    // empty string.
                    if (operands[0].getResultType() == XValue.XNODESET) { // NODESET
                        return new BooleanFunction() {
                            @Override
                            protected boolean evalBoolean(XNode context,
                                    Operator[] operands) {
                                return nodeContainsText(operands[0]
                                        .evalFirstNode(context), ss);
                            }
                        };
                    } else {
                        return new BooleanFunction() {
                            @Override
                            protected boolean evalBoolean(XNode context,
                                    Operator[] operands) {
                                // This variant checks the operand's reported result type on each
                                // call and takes the node search when it reports a node-set,
                                // otherwise the ordinary string search.
                                if (operands[0].getResultType() == XValue.XNODESET) { // NODESET
                                    return nodeContainsText(operands[0]
                                            .evalFirstNode(context), ss);
                                }
                                return operands[0].evalString(context).indexOf(
                                        ss) >= 0;
                            }
                        };
                    }
                }
                return this;
            }

            @Override
            protected boolean evalBoolean(XNode context, Operator[] operands) {
                // The general path evaluates the second argument per call and then chooses the
                // node search or a plain string search in the same way as the specialized
                // instances.
                String s2 = operands[1].evalString(context);
                if (operands[0].getResultType() == XValue.XNODESET) { // NODESET
                    return nodeContainsText(operands[0]
                            .evalFirstNode(context), s2);
                }
                String s1 = operands[0].getStringValue(context);
                return s1.indexOf(s2) >= 0;
            }
        });

        table.put("substring-before", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(2, 2, operands);
                return this;
            }

            @Override
            protected String evalString(XNode context, Operator[] operands) {
                String s1 = operands[0].evalString(context);
                String s2 = operands[1].evalString(context);
                // Both string operands are evaluated first, and the XPath helper does the split.
                return XPath.getSubstringBefore(s1, s2);
            }
        });

        table.put("substring-after", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(2, 2, operands);
                return this;
            }

            @Override
            protected String evalString(XNode context, Operator[] operands) {
                String s1 = operands[0].evalString(context);
                String s2 = operands[1].evalString(context);
                // Same pattern as substring-before, using the XPath helper for the part after the
                // match.
                return XPath.getSubstringAfter(s1, s2);
            }
        });

        table.put("substring", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(2, 3, operands);
                return this;
            }

            @Override
            protected String evalString(XNode context, Operator[] operands) {
                String s1 = operands[0].evalString(context);
                // Positions count characters as string-length does, a surrogate pair being one.
                int len = XPath.length(s1);
                double startdbl = operands[1].evalNumber(context);
                // Positions are rounded as round() does and are 1-based. Example:
                // substring("12345", 1.5, 2.6) has startround 2, so start = 1 (0-based); lenround
                // 3 gives end = 2 + 3 - 1 = 4, and the result is "234".
                int startround = (int) XPath.round(startdbl);
                int start = Math.max(1, startround) - 1;
                // NaN must be tested explicitly, because casting NaN to int gives 0, which would
                // otherwise look like a valid start. A start at or beyond the length also yields
                // the empty string; this includes a start of positive infinity, which the cast
                // turns into Integer.MAX_VALUE.
                if (start >= len || Double.isNaN(startdbl)) {
                    return "";
                }
                if (operands.length == 2) {
                    return s1.substring(s1.offsetByCodePoints(0, start));
                }
                double lendbl = operands[2].evalNumber(context);
                int lenround = (int) XPath.round(lendbl);
                // A NaN length, or an infinite start with an infinite length (whose sum would be
                // NaN), selects nothing.
                if (Double.isNaN(lendbl)
                        || (Double.isInfinite(startdbl) && Double
                                .isInfinite(lendbl))) {
                    return "";
                }
                // Computed in long because the rounded values can be near Integer.MAX_VALUE when
                // infinite. Example: substring("abc", 2, 1 div 0) has lenround Integer.MAX_VALUE,
                // and the sum 2 + MAX_VALUE - 1 would overflow an int. Here it is clamped to 3,
                // giving "bc".
                long end = (long) startround + lenround - 1;
                // Clamping keeps end inside [start, len], so a negative or zero length gives the
                // empty string rather than a reversed range. Example: substring("12345", 0, 3)
                // gives start 0 and end 2, so "12".
                if (end > len) {
                    end = len;
                } else if (end < start) {
                    end = start;
                }
                // Code point positions are turned into UTF-16 indexes, so a surrogate pair is
                // never split.
                return s1.substring(s1.offsetByCodePoints(0, start),
                        s1.offsetByCodePoints(0, (int) end));
            }
        });

        table.put("string-length", new XFunction.NumberFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 1, operands);
                return this;
            }

            @Override
            protected double evalNumber(XNode context, Operator[] operands) {
                // With no argument the context node's string value is measured.
                String s = (operands.length == 0) ? XValue.asString(context)
                        : operands[0].evalString(context);
                // Counts a surrogate pair as one character, not as two UTF-16 units.
                return XPath.length(s);
            }
        });

        table.put("normalize-space", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 1, operands);
                return this;
            }

            @Override
            protected String evalString(XNode context, Operator[] operands) {
                String s = (operands.length == 0) ? XValue.asString(context)
                        : operands[0].evalString(context);
                // The string is taken from the context node or the argument, as for string-length,
                // and normalized by the XPath helper.
                return XPath.getNormalizeSpace(s);
            }
        });

        table.put("translate", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(3, 3, operands);

                // if both second and third arguments are constant and contain
                // no surrogate pairs, then optimize; a lookup table is used
                // if all characters in the second argument are at most 256
                // apart
                XValue constval1, constval2;
                // Both values are known at compile time only when the operands are constants;
                // otherwise copy returns this and the generic evalString runs.
                constval1 = operands[1].getConstValue();
                constval2 = operands[2].getConstValue();
                if (constval1 != null && constval2 != null) {
                    String s1 = constval1.asString();
                    String s2 = constval2.asString();
                    // A length differing from XPath.length means a surrogate pair is present; such
                    // constants stay on the generic path, which switches to code points.
                    if ((s1.length() != XPath.length(s1))
                            || (s2.length() != XPath.length(s2))) {
                        return this;
                    } // bail out if any contain surrogate pairs

                    char c;
                    // One pass finds the smallest and largest search character; the table below
                    // spans exactly that range. An empty search string skips all of this and uses
                    // the generic path.
                    char lowest = (char) 65535;
                    char highest = (char) 0;
                    if (s1.length() > 0) {
                        for (int i = 0; i < s1.length(); ++i) {
                            c = s1.charAt(i);
                            if (c < lowest) {
                                lowest = c;
                            }
                            if (c > highest) {
                                highest = c;
                            }
                        }
                        // At most 257 table entries; search strings whose characters spread
                        // further apart use the indexOf-based instance below instead.
                        if ((highest - lowest) <= 256) {
                            final char low = lowest;
                            final char high = highest;
                            char table[] = new char[highest - lowest + 1];
                            for (int i = 0; i < table.length; ++i) {
                                // Identity start: characters inside the range that are not in s1
                                // map to themselves.
                                table[i] = (char) (i + (int) lowest);
                            }
                            int len = Math.min(s1.length(), s2.length());
                            // Only the first occurrence of a search character counts.
                            for (int i = 0; i < len; ++i) {
                                // Example: translate(x, "aba", "xyz") maps a to x and b to y; the
                                // second a, at index 2, is skipped because indexOf finds it at 0
                                // first.
                                if (s1.indexOf(s1.charAt(i)) == i)
                                    table[s1.charAt(i) - lowest] = s2.charAt(i);
                            }
                            // Search characters with no replacement are marked with 0, meaning
                            // delete. Example: translate("--aaa--", "abc-", "ABC") gives '-'
                            // position 3 ≥ len 3, so the result is "AAA".
                            for (int i = len; i < s1.length(); ++i) {
                                if (s1.indexOf(s1.charAt(i)) == i)
                                    table[s1.charAt(i) - lowest] = 0;
                            }
                            final char cs[] = table;
                            final String fs1 = s1;
                            final String fs2 = s2;
                            return new StringFunction() {
                                @Override
                                protected String evalString(XNode context,
                                        Operator[] operands) {
                                    // Only the first operand is evaluated per call; the constant
                                    // search and replace strings are captured in cs, fs1 and fs2.
                                    String s = operands[0].evalString(context);
                                    int slen = s.length();
                                    int wlen = XPath.length(s);
                                    // The string being translated may still contain surrogate
                                    // pairs, which the char table cannot handle, so such strings
                                    // use the code point version.
                                    if (slen != wlen) {
                                        return translateCodePoints(s, fs1, fs2);
                                    }
                                    StringBuffer sb = new StringBuffer(slen);
                                    char c;
                                    for (int i = 0; i < slen; ++i) {
                                        c = s.charAt(i);
                                        // A character outside the range cannot be in the search
                                        // string, so it is copied unchanged without a table
                                        // lookup.
                                        if ((c < low) || (c > high)) {
                                            sb.append(c);
                                            continue;
                                        }
                                        c = cs[c - low];
                                        // The 0 mark set above means the character is dropped.
                                        if (c != 0) {
                                            sb.append(c);
                                        }
                                    }
                                    return sb.toString();
                                }
                            };
                        }
                        // Wide-range constants: this instance evaluates all three operands on each
                        // call and finds each character with indexOf, the same semantics as the
                        // table.
                        return new StringFunction() {
                            @Override
                            protected String evalString(XNode context,
                                    Operator[] operands) {
                                String s1 = operands[0].evalString(context);
                                String s2 = operands[1].evalString(context);
                                String s3 = operands[2].evalString(context);
                                int slen = s1.length();
                                int wlen = XPath.length(s1);
                                int slen2 = s2.length();
                                int slen3 = s3.length();
                                // Only the first string is checked here, since copy has already
                                // ensured the constants hold no surrogate pairs.
                                if (slen != wlen) {
                                    return translateCodePoints(s1, s2, s3);
                                }
                                StringBuffer sb = new StringBuffer(slen);
                                for (int i = 0; i < slen; ++i) {
                                    char c = s1.charAt(i);
                                    int pos = s2.indexOf(c);
                                    if (pos < 0) {
                                        sb.append(c);
                                    } else if (pos < slen3) {
                                        sb.append(s3.charAt(pos));
                                    }
                                }
                                return sb.toString();
                            }
                        };
                    }
                }
                return this;
            }

            @Override
            protected String evalString(XNode context, Operator[] operands) {
                String s1 = operands[0].evalString(context);
                String s2 = operands[1].evalString(context);
                String s3 = operands[2].evalString(context);
                int slen = s1.length(); // number of UTF-16 units
                int slen3 = s3.length(); // number of UTF-16 units
                int wlen;
                int slen2;
                // If any of the three strings holds a surrogate pair, the whole translation is
                // done on code points, so that a pair in the search or replace string is matched
                // as one character.
                if ((slen != (wlen = XPath.length(s1)))
                        || (s2.length() != (slen2 = XPath.length(s2)))
                        || (slen3 != XPath.length(s3))) {
                    return translateCodePoints(s1, s2, s3);
                }

                StringBuffer sb = new StringBuffer(slen);
                for (int i = 0; i < slen; ++i) {
                    char c = s1.charAt(i);
                    // The first occurrence in s2 decides, and a position beyond the replacement
                    // string deletes the character, as in the other variants.
                    int pos = s2.indexOf(c);
                    if (pos < 0) {
                        sb.append(c);
                    } else if (pos < slen3) {
                        sb.append(s3.charAt(pos));
                    }
                }
                return sb.toString();
            }
        });

        table.put("boolean", new XFunction.BooleanFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            @Override
            protected boolean evalBoolean(XNode context, Operator[] operands) {
                // The conversion rules for each value type are left to the operand's evalBoolean.
                return operands[0].evalBoolean(context);
            }
        });

        table.put("not", new XFunction.BooleanFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            @Override
            protected boolean evalBoolean(XNode context, Operator[] operands) {
                return !operands[0].evalBoolean(context);
            }
        });

        // true() has no evaluator; optimize always replaces the call by the shared TRUE_OP
        // constant.
        table.put("true", new XFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 0, operands);
                return this;
            }

            @Override
            Operator optimize(Operator[] operands) {
                return Operator.TRUE_OP;
            }
        });

        // false() is likewise replaced by a FalseOperator at optimization; a new one is made per
        // call site.
        table.put("false", new XFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 0, operands);
                return this;
            }

            @Override
            Operator optimize(Operator[] operands) {
                return new FalseOperator(query);
            }
        });

        table.put("lang", new XFunction.BooleanFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            @Override
            protected boolean evalBoolean(XNode context, Operator[] operands) {
                // Both sides are lowercased, so the match ignores case.
                String langstr = operands[0].evalString(context).toLowerCase();

                short ourtype = context.getNodeType();
                Element ctxt;
                // An attribute takes its language from its owner element, and an element from
                // itself. Any other node starts at its parent; if that cast fails, the result is
                // false.
                if (ourtype == Node.ATTRIBUTE_NODE) {
                    ctxt = ((Attr) context).getOwnerElement();
                } else if (ourtype == Node.ELEMENT_NODE) {
                    ctxt = (Element) context;
                } else {
                    try {
                        ctxt = (Element) context.getParentNode();
                    } catch (Exception e) {
                        return false;
                    }
                }
                while (ctxt != null) {
                    // DOM getAttribute returns the empty string when the attribute is absent, so
                    // an empty value means keep searching upward.
                    String lang = ctxt.getAttribute("xml:lang");
                    if (lang != null && !"".equals(lang)) {
                        lang = lang.toLowerCase();
                        // The nearest xml:lang decides; it matches when equal to the argument or
                        // starting with it and a hyphen, so "en" matches "en-US" but not "eng".
                        return lang.equals(langstr) || lang.startsWith(langstr + "-");
                    }
                    Node parent = ctxt.getParentNode();
                    // The search stops at the first non-element ancestor, such as the document
                    // node, with false.
                    if (parent.getNodeType() != Node.ELEMENT_NODE) {
                        return false;
                    }
                    ctxt = (Element) parent;
                }
                return false;
            }
        });

        table.put("number", new XFunction.NumberFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 1, operands);
                return this;
            }

            @Override
            protected double evalNumber(XNode context, Operator[] operands) {
                if (operands.length == 0) {
                    // With no argument the context node's string value is converted.
                    return XValue.asNumber(context);
                }
                return operands[0].evalNumber(context);
            }
        });

        table.put("sum", new XFunction.NumberFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            // the visitor is mutable during evaluation, therefore a new
            // one is created for each call
            @Override
            protected double evalNumber(XNode context, Operator[] operands) {
                // The operand's nodes are streamed into the visitor rather than collected into a
                // node-set first.
                SumVisitor v = new SumVisitor();
                operands[0].evalVisitorFast(context, v);
                return v.sum;
            }
        });

        table.put("floor", new XFunction.NumberFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            @Override
            protected double evalNumber(XNode context, Operator[] operands) {
                // Math.floor passes NaN and infinities through unchanged.
                return Math.floor(operands[0].evalNumber(context));
            }
        });

        table.put("ceiling", new XFunction.NumberFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            @Override
            protected double evalNumber(XNode context, Operator[] operands) {
                // Math.ceil passes NaN and infinities through; ceiling(-0.5) gives negative zero.
                return Math.ceil(operands[0].evalNumber(context));
            }
        });

        table.put("round", new XFunction.NumberFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            @Override
            protected double evalNumber(XNode context, Operator[] operands) {
                // Uses the XPath rounding helper shared with substring, not Math.round.
                return XPath.round(operands[0].evalNumber(context));
            }
        });

        table.put("document", new XFunction.NodeSetFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 2, operands);
                return super.copy(query, operands);
            }

            // Every failure in document() is logged under the function name instead of being
            // thrown, so one bad URI yields no node and does not abort the expression.
            final void logException(Throwable e) {
                logError("document()", "exception: " + e, e);
            }

            // Turns a resolved Source into a node of the internal model, or null when the source
            // is null, of an unsupported kind, or fails to parse.
            private XNode parseSource(Source source) {
                if (source == null) {
                    return null;
                }
                String baseURI = source.getSystemId();
                // A DOMSource is already a tree and is wrapped as it is. Its system id is set as
                // the document's base, so relative URIs inside it resolve against it.
                if (source instanceof DOMSource) {
                    Node node = ((DOMSource) source).getNode();
                    XNode result = DynamicContext.get().getXNode(node);
                    result.xsource().setSystemId(baseURI);
                    return result;
                }
                try {
                    // A new factory is obtained from the plugin registry on every parse and
                    // configured here: non-validating, namespace-aware, and without external
                    // entity loading.
                    DocumentBuilderFactory dbf = (DocumentBuilderFactory) PluginRegistry
                            .getInstance("DocumentBuilderFactory");
                    dbf.setValidating(false);
                    dbf.setNamespaceAware(true);
                    disableExternalEntities(dbf);
                    DocumentBuilder db;
                    db = dbf.newDocumentBuilder();
                    final URIResolver uresolver = query.getXPathFactory()
                            .getURIResolver();
                    // Without a factory-level resolver the parser's own entity resolution is left
                    // in place.
                    if (uresolver != null) { // set external fetcher
                        db.setEntityResolver(new EntityResolver() {
                            public InputSource resolveEntity(String publicId,
                                    String systemId) throws SAXException,
                                    IOException {
                                try {
                                    // The entity's system id is passed to the resolver with an
                                    // empty href. Only stream results can feed the parser;
                                    // returning null follows the SAX rule that lets the parser
                                    // resolve the entity itself.
                                    Source xsrc = uresolver.resolve("", systemId);
                                    if (!(xsrc instanceof StreamSource)) {
                                        return null;
                                    }
                                    StreamSource xstream = (StreamSource) xsrc;
                                    InputSource inputSource;
                                    if (xstream.getInputStream() != null) {
                                        inputSource = new InputSource(xstream
                                                .getInputStream());
                                    } else {
                                        inputSource = new InputSource(xstream
                                                .getReader());
                                    }
                                    // Setting the system id lets relative references inside the
                                    // entity resolve against its own location.
                                    inputSource.setSystemId(systemId);
                                    return inputSource;
                                } catch (TransformerException te) {
                                    // Wrapped because resolveEntity may only throw SAXException or
                                    // IOException.
                                    throw new SAXException(te);
                                }
                            }
                        });
                    }
                    InputSource inputSource;
                    // Sources other than DOMSource and StreamSource produce no document.
                    if (!(source instanceof StreamSource)) {
                        return null;
                    }
                    StreamSource xstream = (StreamSource) source;
                    // A byte stream, when present, is preferred and leaves encoding detection to
                    // the parser; otherwise the character reader is used.
                    if (xstream.getInputStream() != null) {
                        inputSource = new InputSource(xstream.getInputStream());
                    } else {
                        inputSource = new InputSource(xstream.getReader());
                    }
                    inputSource.setSystemId(baseURI);
                    // The parsed Document is wrapped in the dynamic context's node model, and its
                    // source gets the same base URI as the input.
                    Document result = db.parse(inputSource);
                    XNode result2 = DynamicContext.get().getXNode(result);
                    result2.xsource().setSystemId(baseURI);
                    return result2;
                } catch (Exception e) {
                    logException(e);
                }
                return null;
            }

            @Override
            protected boolean call(XNode context, Operator[] operands,
                    Operator next, XVisitor visitor) {
                // The query's resolver turns each URI string plus base into a Source, which
                // parseSource then loads.
                final URIResolver uresolver = query.uriResolver;
                if (operands.length == 1) {
                    // One argument: a non-node-set value is a single URI resolved with no base.
                    XValue val = operands[0].getValue(context);
                    if (!val.isNodeSet()) {
                        String s = val.asString();
                        try {
                            XNode xnode = parseSource(uresolver.resolve(s,
                                    null));
                            if (xnode != null
                                    && next.selectNodes(xnode, visitor)) {
                                return true;
                            }
                        } catch (TransformerException e) {
                            logException(e);
                        }
                    } else {
                        // For a node-set, each node's string value is a URI resolved against the
                        // system id of the document that node came from. So document(@href)
                        // resolves each relative href against its own file.
                        ArrayNodeSet nodeset = val.asInternalSet();
                        for (int n = 0; n < nodeset.getLength(); ++n) {
                            // The base comes from the source of item n in the set, not from the
                            // context node.
                            String baseURI = nodeset.source(n).getSystemId();
                            String s = XValue.asString(nodeset.xitem(n));
                            try {
                                XNode xnode = parseSource(uresolver.resolve(s,
                                        baseURI));
                                if (xnode != null
                                        && next.selectNodes(xnode, visitor)) {
                                    return true;
                                }
                            } catch (TransformerException e) {
                                logException(e);
                            }
                        }
                    }
                } else { // len == 2
                    // Two arguments: the second must be a non-empty node-set, or the call yields
                    // nothing. The system id of the first node's source is the base for every URI
                    // from the first argument.
                    XValue val2 = operands[1].getValue(context);
                    if (!val2.isNodeSet()) {
                        return false;
                    }
                    ArrayNodeSet nodeset2 = val2.asInternalSet();
                    if (nodeset2.getLength() == 0) {
                        return false;
                    }
                    String baseURI = nodeset2.source(0).getSystemId();
                    XValue val = operands[0].getValue(context);
                    if (!val.isNodeSet()) {
                        String s = val.asString();
                        try {
                            XNode xnode = parseSource(uresolver.resolve(s,
                                    baseURI));
                            if (xnode != null
                                    && next.selectNodes(xnode, visitor)) {
                                // The loaded document's root node is passed on; true from next
                                // stops the call, as for id.
                                return true;
                            }
                        } catch (TransformerException e) {
                            logException(e);
                        }
                    } else {
                        ArrayNodeSet nodeset = val.asInternalSet();
                        for (int n = 0; n < nodeset.getLength(); ++n) {
                            String s = XValue.asString(nodeset.xitem(n));
                            try {
                                XNode xnode = parseSource(uresolver.resolve(s,
                                        baseURI));
                                if (xnode != null
                                        && next.selectNodes(xnode, visitor)) {
                                    return true;
                                }
                            } catch (TransformerException e) {
                                // A failing URI is logged and the loop continues with the
                                // remaining nodes.
                                logException(e);
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean requiresXContext() {
                return true;
            }
        });

        table.put("format-number", new XFunction.StringFunction() {

            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(2, 3, operands);
                // A literal pattern is compiled once at copy time, so an illegal literal pattern
                // fails when the expression is built rather than on each call.
                if (operands[1] instanceof StringLiteral) {
                    String s = ((StringLiteral) operands[1]).text;
                    try {
                        final DecimalFormat df = new DecimalFormat(s, decimalSymbols);
                        return new StringFunction() {
                            @Override
                            protected String evalString(XNode context,
                                    Operator[] operands) {

                                // The precompiled formatter is reused for every evaluation of this
                                // call site.
                                return df.format(operands[0]
                                        .evalNumber(context));
                            }

                        };
                    } catch (IllegalArgumentException e) {
                        throw new XPathRuntimeException(
                                "Illegal pattern in format-number()");
                    }
                }
                return this;
            }

            @Override
            protected String evalString(XNode context, Operator[] operands) {
                try {
                    // A computed pattern is compiled on every call; an illegal one yields a marker
                    // string instead of an exception.
                    return new DecimalFormat(operands[1].evalString(context), decimalSymbols)
                            .format(operands[0].evalNumber(context));
                } catch (IllegalArgumentException e) {
                    return "#ILLEGAL-NUMBER-PATTERN#";
                }
            }
        });

        table.put("current", new XFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 0, operands);
                return super.copy(query, operands);
            }

            @Override
            Operator optimize(Operator[] operands) {
                // current() is always replaced by a CurrentOperator during optimization.
                return new ContextOperator.CurrentOperator(query);
            }
        });

        table.put("generate-id", new XFunction.StringFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(0, 1, operands);
                return super.copy(query, operands);
            }

            @Override
            protected String evalString(XNode context, Operator[] operands) {
                XNode arg;
                if (operands.length == 0) {
                    arg = context;
                } else {
                    arg = operands[0].evalFirstNode(context);
                }
                // An empty node-set argument gives the empty string.
                if (arg == null) {
                    return "";
                }
                // The id is the node's hash code in uppercase hex. The leading letter makes the
                // result start with a letter, as an XML name must, even when the hex begins with a
                // digit; for example, hash 255 gives "NFF".
                return "N"
                        + Integer.toHexString(arg.hashCode()).toUpperCase();
            }
        });

        table.put("unparsed-entity-uri", new XFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return this;
            }

            @Override
            protected XValue call(XNode context, Operator[] operands) {
                // The name is looked up among the entities declared in the DOCTYPE of the context
                // node's document; every failed step yields the empty string.
                String name = operands[0].evalString(context);

                DocumentType doctype = ((Document) context.xdocument()).getDoctype();
                if (null != doctype) {
                    NamedNodeMap entities = doctype.getEntities();
                    if (null == entities) {
                        return XValue.EMPTYSTRING;
                    }
                    Entity entity = (Entity) entities.getNamedItem(name);
                    if (null == entity) {
                        return XValue.EMPTYSTRING;
                    }
                    String notationName = entity.getNotationName();
                    // Only unparsed entities carry a notation name, so parsed entities give the
                    // empty string.
                    if (null == notationName) {
                        return XValue.EMPTYSTRING;
                    }
                    String unparsedEntityURI = entity.getSystemId();
                    // When the entity declares no system id, its public id is returned instead.
                    if (null == unparsedEntityURI) {
                        unparsedEntityURI = entity.getPublicId();
                    }
                    return XValue.get(unparsedEntityURI);
                }
                return XValue.EMPTYSTRING;
            }

            @Override
            public final int getResultType() {
                return XValue.XSTRING;
            }
        });

        table.put("system-property", new XFunction() {
            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return super.copy(query, operands);
            }

            @Override
            public int getResultType() {
                return XValue.XVALUE;
            }

            @Override
            protected XValue call(XNode context, Operator[] operands) {
                // The argument is split into prefix and local name, for example xsl:vendor.
                QName qname = QName
                        .get(operands[0].getStringValue(context));

                String prefix = qname.prefix;
                String localName = qname.localName;
                // The prefix is mapped through the query's namespace bindings; an unprefixed name
                // counts as the empty namespace.
                String ns = (prefix == null) ? "" : query.getNamespaceForPrefix(prefix);
                if ("http://www.w3.org/1999/XSL/Transform".equals(ns)) {
                    // The XSLT namespace knows only version, vendor and vendor-url; any other name
                    // gives the empty string.
                    if (localName == "version") {
                        return version;
                    }
                    if (localName == "vendor") {
                        return vendor;
                    }
                    if (localName == "vendor-url") {
                        return vendorUrl;
                    }
                    return XValue.get(""); // no others supported
                }
                if (("").equals(ns)) {
                    // Unprefixed names read Java system properties, and a missing property gives
                    // the empty string. Names in any other namespace also give the empty string.
                    String prop = System.getProperty(localName);
                    if (prop == null) {
                        prop = "";
                    }
                    return XValue.get(prop);
                }
                return XValue.get("");
            }
        });

        table.put("function-available", new XFunction() {
            @Override
            public int getResultType() {
                return XValue.XBOOLEAN;
            }

            @Override
            protected XFunction copy(XPathQuery query, Operator[] operands) {
                argcheck(1, 1, operands);
                return super.copy(query, operands);
            }

            @Override
            protected XValue call(XNode context, Operator[] operands) {
                String s = operands[0].getStringValue(context);

                QName qname = QName.get(s);

                String prefix = qname.prefix;
                String localName = qname.localName;
                // A prefixed name is looked up by its extension namespace and local name on the
                // XPath factory. A prefix with no extension namespace gives false.
                if (prefix != null) {
                    String extNamespace = query.getFunctionExtensionNamespace(prefix);
                    if (extNamespace == null) {
                        return XValue.FALSE;
                    }
                    return XValue.get(null != query.getXPathFactory().getFunction(extNamespace,
                            localName));
                }
                // An unprefixed name is looked up with the whole string.
                return XValue.get(null != query.getXPathFactory().getFunction(s));
            }

        });
    }

    /**
     * Used by sum(): a new instance is created for every evaluation, because sum grows as nodes
     * are visited.
     */
    final static class SumVisitor extends XVisitor {
        double sum = 0.0;

        public final boolean visit(XNode node) {
            // Each node's string value is converted to a number and added; by IEEE arithmetic a
            // single NaN makes the whole sum NaN. Returning false lets the walk go on to every
            // node.
            sum += XValue.asNumber(XValue.asString(node));
            return false;
        }
    }

}
