/*
 * Tests the pdom: and pc: extension functions by running queries through the library's
 * XPathFactory on the pdom resource folder, with a.xml as parsed by the JDK as context node.
 * Queries are written with {c} and {a} placeholders that expr replaces by quoted paths, and
 * results are compared as lists of string values, optionally prefixed by node names and sorted.
 * Document-order checks compare against javax.xml.xpath run on the same a.xml; the other checks
 * use fixed expected values, and the listed failing lookups must give empty node sets.
 */
package com.britelin.pdom;

import static org.junit.Assert.*;

import com.britelin.xpath.NodeSet;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Jobs 11 and 12: pdom: documents and pc: collections, on the collection folder /pdom of the test
 * resources (three members and indexes.properties).
 */
public class PdomTest {
	/**
	 * Set by setUp to the pdom resource folder; it must be a file-system folder, since File
	 * accepts only a file: URI.
	 */
	File dir;
	/** a.xml as the JDK parses it: the context node of every query, and the reference result */
	Document dom;
	/**
	 * The JDK's own XPath engine, used by reference as an independent oracle.
	 */
	javax.xml.xpath.XPath jdk = javax.xml.xpath.XPathFactory.newInstance().newXPath();

	@Before
	public void setUp() throws Exception {
		dir = new File(getClass().getResource("/pdom").toURI());
		dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "a.xml"));
	}

	/** {c} in a query stands for the folder and {a} for its a.xml, as string literals. */
	XPathExpression expr(String q) throws Exception {
		// Placeholders are swapped textually before compiling, so {a} becomes the quoted path of
		// dir/a.xml.
		q = q.replace("{c}", "'" + dir + "'").replace("{a}", "'" + new File(dir, "a.xml") + "'");
		return new XPathFactory().createExpression(q, null);
	}

	NodeSet nodes(String q) throws Exception {
		return expr(q).eval(dom).asNodeSet();
	}

	String str(String q) throws Exception {
		return expr(q).evalString(dom);
	}

	List values(String q, boolean sort) throws Exception {
		return values(q, sort, false);
	}

	/** The string values of the nodes q selects, with their names if named, in the order given or sorted. */
	List values(String q, boolean sort, boolean named) throws Exception {
		NodeSet ns = nodes(q);
		// Compiled once and evaluated per node, giving each node's XPath string value.
		XPathExpression string = new XPathFactory().createExpression("string()", null);
		List l = new ArrayList();
		// With named set, a year attribute of 1999 is written "year=1999".
		for (int i = 0; i < ns.getLength(); i++)
			l.add((named ? ns.item(i).getNodeName() + "=" : "") + string.evalString(ns.item(i)));
		// Sorting discards the result's order, for checks where only its content matters.
		if (sort)
			Collections.sort(l);
		return l;
	}

	/** Names and string values, as javax.xml.xpath gives them for q on a.xml. */
	List reference(String q) throws Exception {
		// Gives entries in the form values(q, false, true) makes, so a difference in order fails
		// the comparison.
		NodeList nl = (NodeList) jdk.evaluate(q, dom, XPathConstants.NODESET);
		List l = new ArrayList();
		for (int i = 0; i < nl.getLength(); i++)
			l.add(nl.item(i).getNodeName() + "=" + jdk.evaluate("string()", nl.item(i)));
		return l;
	}

	static List list(String... s) {
		return Arrays.asList(s);
	}

	@Test
	public void job11DocumentsNodesAndIds() throws Exception {
		assertEquals(list("XPath", "XSLT"), values("pdom:document({a})//title", false));
		// The URI of a book's year attribute must be a.xml's canonical file URI, '#', then that
		// node's id.
		String uri = str("pdom:node-uri(pdom:document({a})//book[2]/@year)");
		assertEquals(new File(dir, "a.xml").getCanonicalFile().toURI() + "#" + str("pdom:node-id(pdom:document({a})//book[2]/@year)"), uri);
		// Resolving that URI back gives the attribute, whose string value is 1999.
		assertEquals("1999", str("string(pdom:document('" + uri + "'))"));
		// The ids of two titles and two @id attributes resolve back in document order, each book's
		// id before its title.
		assertEquals(list("b1", "XPath", "b2", "XSLT"),
			values("pdom:node(pdom:document({a}), pdom:node-id(pdom:document({a})//title | pdom:document({a})//@id))", false));
	}

	@Test
	public void job12MembersKeysAndSelections() throws Exception {
		assertEquals(3, nodes("pc:documents({c})").getLength());
		// Titles from all three members, sorted; XPath occurs twice.
		assertEquals(list("XPath", "XPath", "XPointer", "XQuery", "XSLT"), values("pc:documents({c})//title", true));
		// Unsorted, so b.xml holds XQuery before XPointer.
		assertEquals(list("XQuery", "XPointer"), values("pc:document({c}, 'b.xml')//title", false));
		// pc:keys yields a node whose element child is named pc:keys and holds the key elements.
		assertEquals("pc:keys", str("name(pc:keys({c}, 'title')/*)"));
		assertEquals(list("XPath", "XPointer", "XQuery", "XSLT"), values("pc:keys({c}, 'title')/*/key", false));
		// The two XPath matches have parents with years 2001 and 2010.
		assertEquals(list("2001", "2010"), values("pc:select({c}, 'title', '=', 'XPath')/../@year", true));
		// cindex-select-nodes takes folder and index as one string joined by '#'.
		assertEquals(list("XPath", "XPointer"), values("cindex-select-nodes(concat({c}, '#year'), 'between', '2000', '2004')/../title", true));
	}

	/**
	 * Paths from pdom:document and pc:document ({d}) give what javax.xml.xpath gives, in document order.
	 * (The JDK leaves the comment before the root element out of the preceding axis, so those cases skip it.)
	 */
	@Test
	public void pathsFromADocumentFollowDocumentOrder() throws Exception {
		// {d} is replaced three ways: by nothing for the JDK on a.xml, by pdom:document({a}) and
		// by pc:document({c}, 'a.xml'); all three must agree, order included.
		String[] paths = { "{d}/node()", "{d}//node()", "{d}//@*", "{d}//title | {d}//@id | {d}/comment()",
			"{d}//book[2]/preceding::node()[not(self::comment())]", "{d}//title/following::*", "{d}/descendant::date[2]/ancestor::*",
			"({d}//text())[last()]/preceding::text()", "{d}//date/ancestor-or-self::node()",
			"{d}/lib/book[last()]/preceding-sibling::node()", "{d}//book[@year > 2000]/title" };
		for (int i = 0; i < paths.length; i++) {
			List expected = reference(paths[i].replace("{d}", ""));
			assertEquals(paths[i], expected, values(paths[i].replace("{d}", "pdom:document({a})"), false, true));
			assertEquals(paths[i], expected, values(paths[i].replace("{d}", "pc:document({c}, 'a.xml')"), false, true));
		}
	}

	/** node-uri and node-id name each kind of node so that pdom:document and pdom:node give it back. */
	@Test
	public void urisAndIdsRoundTrip() throws Exception {
		// The empty path stands for the document node itself.
		String[] paths = { "", "/comment()", "//book[2]", "//book[2]/@id", "//book[2]/title/text()", "//processing-instruction()" };
		for (int i = 0; i < paths.length; i++) {
			String n = "pdom:document({a})" + paths[i];
			// A union of count 1 shows the round trip returns the identical node, not a copy.
			assertEquals(paths[i], "1", str("count(pdom:document(pdom:node-uri(" + n + ")) | " + n + ")"));
			assertEquals(paths[i], "1", str("count(pdom:node(pdom:document({a}), pdom:node-id(" + n + ")) | " + n + ")"));
		}
		assertEquals(new File(dir, "a.xml").getCanonicalFile().toURI().toString(), str("pdom:node-uri(pdom:document({a}))"));
		assertEquals("XSLT", str("pdom:document(pdom:node-uri(pc:select({c}, 'title', '=', 'XSLT')))"));
		// Expects 2, not 3: the XSLT title pc:select finds is one of the two titles under
		// pdom:document({a}), so both reach the same node.
		assertEquals("2", str("count(pc:select({c}, 'title', '=', 'XSLT') | pdom:document({a})//title)"));
		// /lib lies in the JDK DOM, not in a pdom document, so both functions give the empty
		// string.
		assertEquals("", str("pdom:node-uri(/lib)"));
		assertEquals("", str("pdom:node-id(/lib)"));
	}

	/** pc:select and cindex-select-nodes compare numbers as numbers, strings and dates by their order. */
	@Test
	public void selectOperatorsOnNumberStringAndDateIndexes() throws Exception {
		// Each case pairs a query with its sorted expected values. '>' '999' matching all five
		// years shows numeric comparison, since the string "999" sorts after "2001"; '=' '2001.0'
		// likewise matches 2001. 'between' 2000 and 2005 includes 2005, operator words are
		// case-insensitive, and '~2' allows a distance of two. The last case uses each book's
		// @year as the bound.
		Object[][] cases = {
			{ "pc:select({c}, 'year', '<', '2001')", list("1999") },
			{ "pc:select({c}, 'year', '<=', '2001')", list("1999", "2001", "2001") },
			{ "pc:select({c}, 'year', '=', '2001.0')", list("2001", "2001") },
			{ "pc:select({c}, 'year', '>=', '2005')", list("2005", "2010") },
			{ "pc:select({c}, 'year', '>', '999')", list("1999", "2001", "2001", "2005", "2010") },
			{ "pc:select({c}, 'year', 'between', '2000', '2005')", list("2001", "2001", "2005") },
			{ "pc:select({c}, 'year', 'less-than', '2001')", list("1999") },
			{ "pc:select({c}, 'year', 'GREATER-THAN-OR-EQUALS', '2005')", list("2005", "2010") },
			{ "pc:select({c}, 'title', '<', 'XQ')", list("XPath", "XPath", "XPointer") },
			{ "pc:select({c}, 'title', 'like', 'XP%')", list("XPath", "XPath", "XPointer") },
			{ "pc:select({c}, 'title', '~', 'XPth')", list("XPath", "XPath") },
			{ "pc:select({c}, 'title', '~2', 'XQry')", list("XQuery") },
			{ "pc:select({c}, 'date', '<', '2001-06-01')", list("1999-12-31", "2001-05-03") },
			{ "cindex-select-nodes(concat({c}, '#year'), '>=', '2005')", list("2005", "2010") },
			{ "cindex-select-nodes(concat({c}, '#title'), 'like', '%Q%')", list("XQuery") },
			{ "pdom:document({a})//book[pc:select({c}, 'year', '<', @year)]/title", list("XPath") },
		};
		for (int i = 0; i < cases.length; i++)
			assertEquals((String) cases[i][0], cases[i][1], values((String) cases[i][0], true));
		// A non-empty selection converts to true, and an empty one gives true under not().
		assertTrue(expr("boolean(pc:select({c}, 'title', '=', 'XPath'))").evalBoolean(dom));
		assertTrue(expr("not(cindex-select-nodes(concat({c}, '#title'), '=', 'XML'))").evalBoolean(dom));
		assertEquals("XPath", str("string(pc:select({c}, 'title', '=', 'XPath'))"));
	}

	/** pc:keys gives the index's distinct keys in ascending order, within bounds, a pattern or a distance. */
	@Test
	public void keysWithinBoundsPatternsAndDistances() throws Exception {
		// An empty bound leaves that side open, and date keys come back as full UTC timestamps;
		// '2000' to '2005' gives 2001 and 2005.
		Object[][] cases = {
			{ "pc:keys({c}, 'year')", list("1999", "2001", "2005", "2010") },
			{ "pc:keys({c}, 'year', '2000', '2005')", list("2001", "2005") },
			{ "pc:keys({c}, 'year', '2000', '')", list("2001", "2005", "2010") },
			{ "pc:keys({c}, 'year', '', '2001')", list("1999", "2001") },
			{ "pc:keys({c}, 'date', '2001-01-01', '2006-01-01')",
				list("2001-05-03T00:00:00Z", "2001-07-01T00:00:00Z", "2005-01-20T00:00:00Z") },
			{ "pc:keys-like({c}, 'title', 'XP%')", list("XPath", "XPointer") },
			{ "pc:keys-similar({c}, 'title', 'XPth', 1)", list("XPath") },
			{ "pc:keys-similar({c}, 'title', 'XQry', 2)", list("XQuery") },
		};
		// The key elements sit under the child of the node pc:keys returns.
		for (int i = 0; i < cases.length; i++)
			assertEquals((String) cases[i][0], cases[i][1], values(cases[i][0] + "/*/key", false));
		// key[3] is 2005, and the keys preceding it are 1999 and 2001, so the key list can be
		// navigated like any tree.
		String q = "pc:keys({c}, 'year')/descendant::key[3]/preceding::key";
		assertEquals(q, list("1999", "2001"), values(q, false));
	}

	/** A missing file, folder, index or node, or an unknown operator, gives an empty result. */
	@Test
	public void failuresGiveEmptyResults() throws Exception {
		// Each lookup that cannot succeed (a missing file, folder, node or index, an unknown or
		// malformed operator, missing arguments, or a non-number on the year index) must yield an
		// empty node set rather than throw.
		String[] queries = { "pdom:document(concat({c}, '/nosuch.xml'))", "pdom:document(concat({a}, '#999'))",
			"pdom:document(concat({a}, '#x'))", "pdom:node(/, '1')", "pdom:node(pdom:document({a}), 'x 999')",
			"pc:document({c}, 'nosuch.xml')", "pc:document(concat({c}, '/nosuch'), 'a.xml')", "pc:documents({c}, 'z*')",
			"pc:keys({c}, 'nosuch')", "pc:keys-like({c}, 'title', 'Q%')//key", "pc:select({c}, 'nosuch', '=', 'x')",
			"pc:select({c}, 'title', 'foo', 'XPath')", "pc:select({c}, 'title', '~x', 'XPath')",
			"pc:select({c}, 'title', 'between', 'A')", "pc:select({c}, 'title', '=')", "pc:select({c}, 'year', '=', 'abc')",
			"cindex-select-nodes(concat({c}, '#nosuch'), '=', 'XPath')", "cindex-select-nodes({c}, '=', 'XPath')",
			"cindex-select-nodes(concat({c}, '/nosuch#title'), '=', 'XPath')" };
		for (int i = 0; i < queries.length; i++)
			assertEquals(queries[i], 0, nodes(queries[i]).getLength());
	}
}
