/*
 * Checks conversions and the tree model of JDK-parsed documents by comparing evalString with
 * javax.xml.xpath on the same context node. It also checks the string value of bare DOM nodes and
 * the wrapping of a caller's own NodeSet. Further checks cover merging a SortedNodeSet, the
 * absence of attribute siblings, and Java extension calls with each numeric parameter type. The
 * library's XPathFactory is written in full because the JDK's class of that name is imported.
 */
package com.britelin.xpath;

import static org.junit.Assert.*;

import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.britelin.jaxp.PrefixResolver;

/** Conversions and the data model of JDK-parsed documents, against javax.xml.xpath. */
public class DataModelTest {

	/**
	 * Everything under r is in the default namespace urn:d, so the queries reach elements through
	 * positions and local-name(). The first e mixes text, a CDATA section and a child, m holds
	 * only a comment, and n holds only a processing instruction.
	 */
	static final String XML = "<!DOCTYPE r [<!ATTLIST e id ID #IMPLIED>]><r xmlns='urn:d' xmlns:p='urn:p'>"
			+ "<e id='x'>a<![CDATA[b]]>c<f/>d</e><m><!--c--></m><n><?pi data?></n><e id='y'/></r>";

	/**
	 * The JDK's evaluate returns a string, so both sides are compared as strings, with no prefix
	 * resolver on the library side.
	 */
	static void compare(Node context, String[] queries) throws Exception {
		javax.xml.xpath.XPath jdk = XPathFactory.newInstance().newXPath();
		for (String query : queries)
			assertEquals(query, jdk.evaluate(query, context),
					new com.britelin.xpath.XPathFactory().createExpression(query, null).evalString(context));
	}

	@Test
	public void conversionsAndTheTreeAgreeWithTheJdk() throws Exception {
		Document d = ApiTest.parse(XML);
		compare(d, new String[] {
			"string(0.0001)", "string(-0.0005)", "string(0.00012)",
			"number('9999999999999999999')", "number('123456789012345678')",
			"normalize-space('a\tb')", "normalize-space(' a \n\r b ')",
			"1 div round(-0)", "1 div round(-0.2)",
			"string(/*/*[2])", "string(/*/*[3])",
			"count(/node())", "count(//node())",
			"count(/*/*[1]/text())", "string(/*/*[1]/text()[1])", "string(/*/*[1]/text()[2])",
			"count(//*[local-name()='f']/preceding-sibling::node())",
			"name(/*/namespace::*[. = 'urn:d'])", "count(/*/namespace::*[name() = ''])",
		});
		// id() from an element context node
		compare(d.getDocumentElement().getFirstChild(), new String[] {"string(id('y x')[1]/@id)", "count(id('y'))"});
	}

	@Test
	public void aRawNodeHasTheStringValueOfItsTextOnly() throws Exception {
		Document d = ApiTest.parse(XML);
		Node r = d.getDocumentElement();
		// Children 1 and 2 are m and n, whose only content is a comment or a processing
		// instruction, so neither has text. The first e gives a, b, c and d, and its empty f adds
		// nothing.
		assertEquals("", XValue.asString(r.getChildNodes().item(1)));
		assertEquals("", XValue.asString(r.getChildNodes().item(2)));
		assertEquals("abcd", XValue.asString(r.getFirstChild()));
	}

	@Test
	public void nodeSetsAndSiblingWalksKeepToTheirNodes() throws Exception {
		Document d = ApiTest.parse("<r a='1'>" + "<e/>".repeat(40) + "</r>");
		com.britelin.xpath.XPathFactory f = new com.britelin.xpath.XPathFactory();
		// a node set of the caller's own, which is no XValue
		final NodeSet es = f.createExpression("//e", null).evalNodeSet(d, true);
		// Delegates every call to es, so the conversion must copy from an outside NodeSet rather
		// than reuse an XValue; all 40 nodes must come through.
		NodeSet own = new NodeSet() {
			public XSource source(int i) { return es.source(i); }
			public XNode xitem(int i) { return es.xitem(i); }
			public Node item(int i) { return es.item(i); }
			public int getLength() { return es.getLength(); }
		};
		assertEquals(40, XValue.get(f, own).asInternalSet().getLength());
		// a sorted set takes in one over 16 times its size that surrounds its own node
		SortedNodeSet small = new SortedNodeSet(), big = new SortedNodeSet();
		for (int i = 0; i < 40; i++)
			(i == 20 ? small : big).add(es.xitem(i));
		// small holds node 20 and big the other 39, on both sides of it, so the merge must put its
		// node in the middle and reach 40.
		small.appendAll(big);
		assertEquals(40, small.getLength());
		// an attribute has no siblings
		XNodeProxy a = new XNodeProxy(f.createXSource(d), d.getDocumentElement().getAttributeNode("a"));
		XNodeVisitor any = new XNodeVisitor() {
			public boolean visit(XNode node) { return true; }
		};
		// A visitor that always asks to stop would make the call return true after any visit.
		// False for both values of the third argument shows nothing was visited.
		assertFalse(a.acceptSiblingVisitor(0, any, true, true));
		assertFalse(a.acceptSiblingVisitor(0, any, false, true));
	}

	@Test
	public void javaMethodsTakeEveryNumberType() throws Exception {
		// Sends every prefix to the Java extension namespace, so java: in each row names a static
		// Java method.
		PrefixResolver java = new PrefixResolver() {
			public String getNamespaceForPrefix(String prefix) {
				return "http://britelin.com/xpath/extension-functions/java";
			}
		};
		// Each argument is an XPath number but goes to a parameter of type int, long, short, byte
		// or float; 255 in hexadecimal is ff.
		String[][] table = {
			{"java:java.lang.Integer.toHexString(255)", "ff"},
			{"java:java.lang.Long.toHexString(255)", "ff"},
			{"java:java.lang.Short.toString(7)", "7"},
			{"java:java.lang.Byte.toString(7)", "7"},
			{"java:java.lang.Float.toString(1.5)", "1.5"},
		};
		Document d = ApiTest.parse("<r/>");
		for (String[] row : table)
			assertEquals(row[0], row[1], new com.britelin.xpath.XPathFactory().createExpression(row[0], java).evalString(d));
	}
}
