/*
 * Compares location paths, predicates and unions with the JDK's javax.xml.xpath by evaluating each
 * path in PATHS from each node in CONTEXTS. This runs once with query rewriting and once without.
 * Node sets become position labels, so one test can gather every mismatch and report them
 * together. Other tests check that descendant steps stop when a visitor stops, that prefixed
 * attribute tests need a bound prefix, and that the expression tree dump shows predicates and
 * operands.
 */
package com.britelin.xpath;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.britelin.jaxp.PrefixResolver;

/** Location paths, predicates and unions, compared with the JDK's javax.xml.xpath. */
public class PathsTest {

	/**
	 * Gives each element an id for predicates. It mixes nested b and c, a prefixed element and
	 * attribute, nested s, and a trailing comment, processing instruction and text, so the reverse
	 * and following axes cross varied nodes.
	 */
	static final String XML = "<r xmlns:p='urn:p' id='r'>"
		+ "<a id='a1' x='1'><b id='b1'>1<c id='c1'/></b><b id='b2' x='2'><c id='c2'/><c id='c3'/></b><y id='y1'/><b id='b3'>3</b></a>"
		+ "<x id='x1'><y id='y2'/><a id='a3'/></x>"
		+ "<a id='a2' k='v'><b id='b4'/><p:b id='pb' p:k='v'/><d/><c id='c4'><c id='c5'/></c></a>"
		+ "<p:q id='q'><s id='s1'><s id='s2'><y id='y3'/></s></s><c id='c6'/></p:q>"
		+ "<!--cm--><?pi data?>tail<y id='y4'/></r>";

	static final PrefixResolver RESOLVER = p -> "p".equals(p) ? "urn:p" : null;

	/** Context nodes: the document, elements, an attribute. */
	static final String[] CONTEXTS = {"/", "/r", "/r/a[1]/b[2]/c[2]", "/r/a[2]/c/c", "/r/a[1]/@x"};

	/**
	 * The last group puts a following or preceding step after another step, which is what the
	 * rewritten and unrewritten runs treat differently.
	 */
	static final String[] PATHS = {
		// axes, abbreviations and node tests
		"child::a", "a/b", "*", "node()", "text()", "comment()", "processing-instruction('pi')",
		"p:*", "a/p:b/@p:*", "a/*/@p:k", "descendant::c", "descendant-or-self::c", ".//c", "//c",
		"..", "parent::r", "ancestor::*", "ancestor-or-self::*", "following::*", "following-sibling::*",
		"preceding::*", "preceding-sibling::*", "self::y", "attribute::*", "@id", "a/@*", "namespace::*",
		"/", "/r/a", "/descendant::b",
		// positional and boolean predicates, reverse-axis positions
		"//c[1]", "//b/c[2]", ".//y[1]", "a/b[2]", "a/b[last()]", "a/b[last()-1]", "a/b[count(../y)]",
		"a/b[position()>1]", "a/b[position()<3]", "a/b[position()!=last()]", "a/b[@x='2' or c]",
		"a/b[c and @id]", "a/b[-count(c[2]) < 0]", "a/b[false() and position()=1]/c", "a/b[1][@x]", "a/b[@x][1]",
		"//b[c][last()]", "//self::b/@x[last()>0][1]", "ancestor::node()[2]", "ancestor-or-self::node()[1]",
		"preceding::c[1]", "preceding::c[last()]", "preceding-sibling::*[2]", "following::c[2]",
		"self::node()[1]/a",
		// filter expressions
		"(//b)[2]", "(//c)[last()]", "(preceding-sibling::*)[1]", "(preceding::c)[last()]",
		"(preceding-sibling::*)[last()]", "(ancestor::*)[position()<3]", "(ancestor::*)[position()<last()]",
		"(ancestor::node()[last()>0])[2]", "(ancestor-or-self::node())[not(c) and last()>0]",
		"(preceding::*)[@x and last()>0]", "(.)[last()=1]/b", "(../b)[1]", "(../b)[2]",
		"(../b)[position()<3]",
		// unions, and steps rewritten over a following or preceding step
		"a | x | a", "@* | ..", "a/b[1] | a/b[last()]", "//a/b[1] | //a/b[last()]",
		"a[@id='a1' and last()>1] | a[@id='a2' and last()>1]", "(a/y | x/y)/@id",
		"*[(self::a/b | self::x/y)/c]", "(a | @id)/b | x", "(.. | ..)/r", "(parent::node() | parent::node())/r", "(parent::r | parent::a)/@id",
		"a/b/preceding-sibling::b/preceding::*", "p:q/s/s/ancestor::*/preceding::y",
		"a/descendant::node()/following::c", "a/descendant-or-self::*/following::c",
		"a/b[3]/preceding::c/following::c",
	};

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** A node's place in the tree; namespace nodes are named only, as the JDK gives them another parent. */
	static String label(Node n) {
		// The index counts every earlier sibling, including text, comments and processing
		// instructions. r's last y therefore comes after a, x, a, p:q, a comment, a processing
		// instruction and text, giving /r[1]/y[8].
		if (n.getNodeType() == Node.DOCUMENT_NODE) return "/";
		if (n.getNodeType() == Node.ATTRIBUTE_NODE)
			return n.getNodeName().startsWith("xmlns") ? n.getNodeName() : label(((Attr) n).getOwnerElement()) + "/@" + n.getNodeName();
		int i = 1;
		for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) i++;
		Node parent = n.getParentNode();
		return (parent.getNodeType() == Node.DOCUMENT_NODE ? "" : label(parent)) + "/" + n.getNodeName() + "[" + i + "]";
	}

	static String labels(NodeList nodes) {
		StringBuilder b = new StringBuilder();
		// Each label ends with a space, which the failure message relies on to separate the
		// expected list from "but got".
		for (int i = 0; i < nodes.getLength(); i++) b.append(label(nodes.item(i))).append(' ');
		return b.toString();
	}

	@Test
	public void pathsSelectTheNodesTheJdkSelectsInDocumentOrder() throws Exception {
		Document doc = parse(XML);
		javax.xml.xpath.XPath jdk = javax.xml.xpath.XPathFactory.newInstance().newXPath();
		jdk.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String p) { return RESOLVER.getNamespaceForPrefix(p); }
			public String getPrefix(String uri) { return null; }
			public Iterator getPrefixes(String uri) { return null; }
		});
		XPathFactory unrewritten = new XPathFactory();
		unrewritten.setRewriteQueries(false);
		List failures = new ArrayList();
		// Each factory runs the whole matrix, and the unrewritten one is marked in failure lines.
		for (XPathFactory factory : new XPathFactory[] {new XPathFactory(), unrewritten}) {
			for (int i = 0; i < PATHS.length; i++) {
				for (int j = 0; j < CONTEXTS.length; j++) {
					// The context node comes from the JDK, so both sides evaluate from the same
					// DOM node.
					Node context = (Node) jdk.evaluate(CONTEXTS[j], doc, XPathConstants.NODE);
					String expected = labels((NodeList) jdk.evaluate(PATHS[i], context, XPathConstants.NODESET));
					String actual;
					// A RuntimeException is recorded as the actual value, so one bad path does not
					// hide the rest.
					try {
						actual = labels(factory.createExpression(PATHS[i], RESOLVER).evalNodeSet(context, true));
					} catch (RuntimeException ex) {
						actual = ex.toString();
					}
					if (!expected.equals(actual))
						failures.add(PATHS[i] + " from " + CONTEXTS[j] + (factory == unrewritten ? " unrewritten" : "")
							+ ": expected " + expected + "but got " + actual);
				}
			}
		}
		assertTrue(failures.size() + " wrong:\n" + String.join("\n", failures), failures.isEmpty());
	}

	@Test
	public void descendantStepsStopWhenTheVisitorStops() throws Exception {
		// the stop comes while buffered nodes are pruned, and while a full buffer is flushed
		String[][] cases = {
			{"<r><a><a/>" + "<b/>".repeat(500) + "</a><a/></r>", "descendant::a/b"},
			{"<r><e>" + "<!--c-->".repeat(30) + "</e><f><!--x--></f></r>", "descendant::*/comment()"},
		};
		for (String[] row : cases) {
			final int[] visits = {0};
			XPathExpression e = new XPathFactory().createExpression(row[1], null);
			e.evalVisitor(parse(row[0]).getDocumentElement(), new XVisitor() {
				public boolean visit(XNode node) {
					// The visitor always asks to stop, so exactly one visit may happen whichever
					// buffering state the walk is in.
					return ++visits[0] > 0;
				}
			}, true);
			assertEquals(row[1], 1, visits[0]);
		}
	}

	@Test
	public void prefixedAttributeTestsMatchOnlyAttributesOfABoundPrefix() throws Exception {
		Document doc = parse(XML);
		XPathFactory factory = new XPathFactory();
		XSource source = factory.createXSource(doc);
		Element pb = (Element) doc.getElementsByTagNameNS("urn:p", "b").item(0);
		XPathPattern pattern = factory.createPattern("@p:*", RESOLVER);
		// @p:* matches the urn:p attribute p:k but not the element that carries it.
		assertTrue("@p:* on p:k", pattern.matches(source, pb.getAttributeNodeNS("urn:p", "k")));
		assertFalse("@p:* on p:b", pattern.matches(source, pb));
		for (String q : new String[] {"@q:a | @q:b", "@q:a | @p:k"}) {
			try {
				// An undeclared prefix in a union of attribute tests throws the unchecked
				// XPathRuntimeException here, not XPathException.
				factory.createExpression(q, RESOLVER);
				fail(q + " compiled");
			} catch (XPathRuntimeException e) {
				assertTrue(q + ": " + e.getMessage(), e.getMessage().contains("Undeclared namespace context"));
			}
		}
	}

	@Test
	public void theTreeDumpShowsPredicatesAndOperands() throws Exception {
		Document tree = parse("<dump/>");
		// The document is emptied so dump can add its own root element.
		tree.removeChild(tree.getDocumentElement());
		// and binds tighter than or, so or's two operands are the and and c. The and's last
		// operand is the = with its two sides.
		new XPathFactory().createExpression("a[@x and @y = 'v' or c]", RESOLVER).dump(tree);
		Element filter = (Element) tree.getElementsByTagName("filter").item(0);
		assertNotNull("no filter", filter);
		Element or = (Element) filter.getElementsByTagName("or").item(0);
		assertNotNull("no or in the filter", or);
		assertEquals("or operands", 2, or.getChildNodes().getLength());
		Element and = (Element) or.getElementsByTagName("and").item(0);
		assertEquals("and operands", 2, and.getChildNodes().getLength());
		assertEquals("= operands", 2, ((Element) and.getLastChild()).getChildNodes().getLength());
	}
}
