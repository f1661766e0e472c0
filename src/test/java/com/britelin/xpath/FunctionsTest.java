/*
 * Tests core and XSLT functions, operators, Java extension functions and functions the caller
 * registers, on one statically parsed DOC shared by every test. Core rows are checked against the
 * JDK's javax.xml.xpath unless they carry their own expected value. The XSLT tests cover
 * document(), current(), format-number, generate-id and unparsed entities, and show that calls
 * with wrong argument counts or unknown names fail at compile time. Java calls reach objects bound
 * as variables, including the Item class and a String array. Join shows the XFunction hook, with
 * registrations local to the factory they were added to.
 */
package com.britelin.xpath;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.britelin.jaxp.PrefixResolver;

/** Core and XSLT functions, operators, Java extension functions and own functions. */
public class FunctionsTest {

	/**
	 * The notation and the NDATA entity pic give unparsed-entity-uri something to find. a[2] has
	 * n='1.50' and whitespace for normalize-space. p:c carries xml:lang en-GB, with e overriding
	 * it as eng. f's text is split by i, and the two g share the value s for the != rows.
	 */
	static final String XML = "<!DOCTYPE r [<!ATTLIST a id ID #IMPLIED><!NOTATION gif SYSTEM 'image/gif'>"
		+ "<!ENTITY pic SYSTEM 'pic.gif' NDATA gif>]>"
		+ "<r xmlns:p='urn:p'><a id='a1' n='3'>x<b>y</b>z</a><a id='a2' n='1.50' p:q='v'>  lead   and\ttrail  </a>"
		+ "<p:c xml:lang='en-GB'><!--note--><?pi data?><d>abc</d><e xml:lang='eng'/></p:c>"
		+ "<f>ab<i>c</i>d</f><g>s</g><g>s</g></r>";

	/**
	 * parse turns checked exceptions into RuntimeException so it can initialise this static field.
	 */
	static final Document DOC = parse(XML);

	static final PrefixResolver RESOLVER = p -> "p".equals(p) ? "urn:p"
		: "xsl".equals(p) ? "http://www.w3.org/1999/XSL/Transform" : null;

	static Document parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Compiles q with r, evaluates it with ctx as the context node and converts any result kind to
	 * a string.
	 */
	static String eval(XPathFactory f, String q, PrefixResolver r, Node ctx) throws XPathException {
		return f.createExpression(q, r).eval(ctx).asString();
	}

	/** Every core function and operator, evaluated at /r; rows with a value are those the JDK gets otherwise. */
	static final String[][] CORE = {
		{"count(a[last()])"}, {"string(a[position()=last()]/@id)"}, {"count(*)"}, {"count(id('a2 a1'))"},
		{"string(id(a/@id)/@n)"}, {"local-name(*[3])"}, {"local-name(a/@p:*)"}, {"namespace-uri(*[3])"},
		{"namespace-uri()"}, {"name(p:c)"}, {"name(zz)"}, {"string(a)"}, {"string()"}, {"string(-0)"},
		{"string(1 div 0)"}, {"string(-1 div 0)"}, {"string(0 div 0)"}, {"string(0.5)"}, {"string(true())"},
		{"concat('a', 1, true(), a)"}, {"starts-with(a, 'xy')"}, {"starts-with(a, 'y')"},
		{"substring-before('1999/04/01', '/')"}, {"substring-after('1999/04/01', '/')"},
		{"substring-before('abc', 'z')"}, {"substring('12345', 1.5, 2.6)"}, {"substring('12345', 0 div 0, 3)"},
		{"substring('12345', -42, 1 div 0)"}, {"substring('12345', 2)"}, {"string-length(a[2])"},
		{"string-length()"}, {"normalize-space(a[2])"}, {"translate('--aaa--', 'abc-', 'ABC')"},
		{"boolean(0)"}, {"boolean('0')"}, {"boolean(zz)"}, {"not(a)"}, {"true()"}, {"false()"},
		{"lang('en')"}, {"count(//*[lang('en-gb')])"}, {"number(' 12.5 ')"}, {"number('abc')"},
		{"number(true())"}, {"number()"}, {"sum(a/@n)"}, {"sum(zz)"}, {"floor(-1.5)"}, {"ceiling(-1.5)"},
		{"round(2.5)"}, {"round(-2.5)"}, {"string(round(-0.4))"}, {"1 or 0"}, {"0 or ''"}, {"a and zz"},
		{"1 = 1.0"}, {"'1' = 1"}, {"true() = 'x'"}, {"a/@n = 3"}, {"a/@n != 3"}, {"a = 'xyz'"},
		{"a/@n < 2"}, {"a/@n > 2"}, {"a/@n <= 1.5"}, {"a/@n >= 3.5"}, {"'2' < '10'"}, {"true() > false()"},
		{"1 + 2 * 3"}, {"7 div 2"}, {"-7 mod 2"}, {"5.5 mod 2"}, {"3 - -2"}, {"-a/@n"}, {".5 + 1."},
		{"'lit' = \"lit\""}, {"1 < 2 < 3"},
		// empty attribute step against a value, != between node-sets
		{"@q != 'x'"}, {"@q != 5"}, {"@q = ''"}, {"a/@id != a/@id"}, {"g != g"}, {"zz != a"},
		// position() against a fraction or NaN, double negation, contains() across text nodes
		{"count(*[position() = 2.5])"}, {"count(*[position() < 2.5])"}, {"count(*[2.5 <= position()])"},
		{"count(*[(0 div 0) < position()])"}, {"string(-(-'1.0'))"}, {"string(-(-(a[2]/@n)))"},
		{"contains(a, 'xyz')"}, {"contains(f, 'bcd')"}, {"contains(f, 'abcd')"}, {"contains(p:c/e, '')"},
		{"contains(zz, '')"},
		// translate with repeated characters, lang() on a longer code, and with a constant false side
		{"translate('aba', 'aa', 'xy')"}, {"translate('ab', 'aba', 'xy')"}, {"count(//*[lang('en')])"},
		{"string(parent::text() and true())"},
		{"string(p:c/namespace::*[namespace-uri(..) = 'urn:p'][name() = 'p'])", "urn:p"},
		{"substring('a\uD83D\uDE00b\uD83D\uDE01c', 2, 1)", "\uD83D\uDE00"},
		{"substring('a\uD83D\uDE00b\uD83D\uDE01c', 5)", "c"},
		{"true() and last() = 1", "true"},
	};

	@Test
	public void coreFunctionsAndOperatorsMatchJdk() throws Exception {
		javax.xml.xpath.XPath jdk = javax.xml.xpath.XPathFactory.newInstance().newXPath();
		jdk.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String p) { return RESOLVER.getNamespaceForPrefix(p); }
			public String getPrefix(String uri) { return null; }
			public Iterator getPrefixes(String uri) { return Collections.emptyIterator(); }
		});
		Node r = DOC.getDocumentElement();
		XPathFactory f = new XPathFactory();
		for (String[] row : CORE) {
			// A second cell overrides the JDK's answer, so only rows without one are compared with
			// the JDK.
			String expected = row.length > 1 ? row[1] : (String) jdk.evaluate(row[0], r, XPathConstants.STRING);
			assertEquals(row[0], expected, eval(f, row[0], RESOLVER, r));
		}
		// relational operators on node-sets without the rewrite are existential too
		f.setRewriteQueries(false);
		// f keeps rewriting off from here on, so these rows run the unrewritten comparison path.
		for (String q : new String[] {"a/@n < 2", "2 >= a/@n", "a/@n > a/@n"}) {
			assertEquals(q, jdk.evaluate(q, r, XPathConstants.STRING), eval(f, q, RESOLVER, r));
		}
	}

	@Test
	public void documentAndCurrentGetTheirContext() throws Exception {
		// document() gets a real file through its URI, and deleteOnExit removes it when the JVM
		// ends.
		File file = File.createTempFile("functions", ".xml");
		file.deleteOnExit();
		try (FileWriter w = new FileWriter(file)) {
			w.write("<doc><x>one</x><x>two</x></doc>");
		}
		XPathFactory f = new XPathFactory();
		// r's first child is the first a, as the XML has no whitespace between elements. Only that
		// a has n=3, so the current() predicate counts 1.
		Node a = DOC.getDocumentElement().getFirstChild();
		assertEquals("2", eval(f, "count(document('" + file.toURI() + "')//x)", null, a));
		assertEquals("a", eval(f, "name(current())", null, a));
		assertEquals("1", eval(f, "count(../a[@n = current()/@n])", null, a));
	}

	@Test
	public void xsltFunctions() throws Exception {
		XPathFactory f = new XPathFactory();
		Node r = DOC.getDocumentElement();
		Locale locale = Locale.getDefault();
		// The default locale is global to the JVM, so it is set to German only for these calls and
		// restored in finally even if an assert fails.
		Locale.setDefault(Locale.GERMANY);
		try {
			// the default decimal-format of XSLT 1.0, whatever the locale
			assertEquals("1,234.50", eval(f, "format-number(1234.5, '#,##0.00')", null, r));
			assertEquals("-Infinity", eval(f, "format-number(-1 div 0, concat('0', '.0'))", null, r));
		} finally {
			Locale.setDefault(locale);
		}
		// generate-id of a node-set uses its first node, so a and a[1] give the same id, and an
		// empty set gives "".
		assertEquals("true", eval(f, "generate-id(a) = generate-id(a[1])", null, r));
		assertEquals("false", eval(f, "generate-id(a[1]) = generate-id(a[2])", null, r));
		assertEquals("", eval(f, "generate-id(zz)", null, r));
		assertEquals("pic.gif", eval(f, "unparsed-entity-uri('pic')", null, DOC));
		assertEquals("1", eval(f, "system-property('xsl:version')", RESOLVER, r));
		assertEquals(System.getProperty("java.version"), eval(f, "system-property('java.version')", null, r));
		assertEquals("true", eval(f, "function-available('concat')", null, r));
		assertEquals("false", eval(f, "function-available('nope')", null, r));
		// Each entry has a wrong argument count or names an unknown function or prefix, and
		// createExpression must throw for every one.
		String[] faulty = {"document()", "format-number(1)", "current(.)", "generate-id(a, a)",
			"unparsed-entity-uri()", "system-property()", "function-available()", "concat('a')", "not(1, 2)",
			"nope()", "zz:nope()", "p:nope()"};
		for (String q : faulty) {
			try {
				f.createExpression(q, RESOLVER);
				fail(q);
			} catch (XPathException expected) {
			}
		}
	}

	/** A Java object the extension functions work on. */
	public static class Item {
		/**
		 * The rows read and write this public field through get-name and set-name; Item declares
		 * no getter or setter for it.
		 */
		public String name = "item";
		Document doc = DOC;
		public Item() {
		}
		public Item(String name) {
			this.name = name;
		}
		/**
		 * Returns nodes of the shared DOC, so paths can continue after a Java call.
		 */
		public Node root() {
			return doc.getDocumentElement();
		}
		public Node document() {
			return doc;
		}
		public int twice(int x) {
			return 2 * x;
		}
		public static String hello(String s) {
			return "hello " + s;
		}
	}

	@Test
	public void javaExtensionFunctions() throws Exception {
		PrefixResolver resolver = p -> "java".equals(p) ? "http://britelin.com/xpath/extension-functions/java"
			: "xj".equals(p) ? "http://xml.apache.org/xalan/java" : "xi".equals(p) ? "xalan://" + Item.class.getName()
			: "x".equals(p) ? "xalan://" : null;
		String item = "'" + Item.class.getName() + "'";
		String[][] rows = {
			{"java:java.lang.Integer.toString(255, 16)", "ff"},
			{"java:append(java:java.lang.StringBuilder.new('ab'), 'c')", "abc"},
			{"java:get-name(java:new(" + item + ", 'n'))", "n"},
			{"java:twice($o, 21)", "42"},
			{"java:get-name($o)", "item"},
			{"java:set-name($o, 'new')", "new"},
			{"java:get-name($o)", "new"},
			{"java:array-set($arr, 0, 'Q')", "Q"},
			{"java:array-get($arr, 0)", "Q"},
			{"count(java:to-nodeset(java:split('a b c', ' ')))", "3"},
			{"string(java:to-nodeset(java:split('a b c', ' '))[2])", "b"},
			// steps after a Java call, and a union of two calls on the same argument
			{"string(java:root($o)/f/i)", "c"},
			{"count(java:root($o)/a | java:document($o)/r)", "3"},
			{"xi:hello('w')", "hello w"},
			{"xi:twice(xi:new('n'), 4)", "8"},
			{"xj:java.lang.Integer.toString(255, 16)", "ff"},
			{"xj:toString(xj:java.lang.StringBuilder.new('ab'))", "ab"},
			{"x:java.lang.Integer.toString(255, 16)", "ff"},
			{"x:length('abc')", "3"},
		};
		// o and arr are the same objects for every row, so set-name and array-set change what
		// later rows read. Each row gets a fresh XContext holding only these bindings.
		Item o = new Item();
		String[] arr = {"p", "q"};
		XPathFactory f = new XPathFactory();
		for (String[] row : rows) {
			XContext ctx = new XContext(DOC);
			ctx.addVariable(null, "o", XValue.getObject(o));
			ctx.addVariable(null, "arr", XValue.getObject(arr));
			assertEquals(row[0], row[1], f.createExpression(row[0], resolver).eval(ctx).asString());
		}
		// array-set wrote into the caller's Java array itself.
		assertEquals("Q", arr[0]);
	}

	/** An own extension function: its arguments joined with the context node's name. */
	static class Join extends XFunction {
		/**
		 * Receives the context node and the already evaluated arguments, for example r with x, 2
		 * and true giving r|x|2|true.
		 */
		protected XValue call(Node context, XValue[] args) {
			StringBuilder b = new StringBuilder(context.getNodeName());
			for (XValue v : args) {
				b.append('|').append(v.asString());
			}
			return XValue.get(b.toString());
		}
	}

	@Test
	public void ownExtensionFunctions() throws Exception {
		XPathFactory f = new XPathFactory();
		// The name is registered both without a namespace and in urn:own.
		// addFunctionExtensionNamespace binds prefix own, so the evaluations need no resolver.
		f.addFunction("join", new Join());
		f.addFunction("urn:own", "join", new Join());
		f.addFunctionExtensionNamespace("own", "urn:own");
		Node r = DOC.getDocumentElement();
		assertEquals("r|x|2|true", eval(f, "join('x', 1 + 1, true())", null, r));
		// A node-set argument reaches asString as its first node's value: a/@n gives 3, and a/b
		// gives y.
		assertEquals("r|3", eval(f, "own:join(a/@n)", null, r));
		assertEquals("r|y", eval(f, "string(own:join(a/b))", null, r));
		try {
			// Registrations belong to the factory they were added to, so a new factory cannot
			// compile join().
			new XPathFactory().createExpression("join()", null);
			fail("join() on another factory");
		} catch (XPathException expected) {
		}
	}
}
