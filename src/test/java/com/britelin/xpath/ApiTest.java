/*
 * Tests the library's public entry points on documents parsed by the JDK's namespace-aware DOM
 * parser. It covers expressions evaluated to each result kind, variables bound in an XContext,
 * XSLT-style patterns, the query processor and serializers, result writers, collators and word
 * tokenizers. Each test parses its own Document from the shared XML string. The static helpers
 * parse, names and expr are shared, and DataModelTest reuses parse. Only the static constants are
 * shared between tests.
 */
package com.britelin.xpath;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.britelin.jaxp.PrefixResolver;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.SerializerFactory;

/** Jobs 2, 4, 5, 8, 9 and 10: the public entry points on a document parsed by the JDK. */
public class ApiTest {

	/**
	 * The DTD makes a's id an ID attribute, so id('k') resolves. The first c holds the text t, the
	 * CDATA section w and the text o, so its string value is "two". The x attributes are 1 and 2,
	 * so their sum is 3, and p:y is in urn:p.
	 */
	static final String XML = "<!DOCTYPE r [<!ATTLIST a id ID #IMPLIED>]>"
			+ "<r xmlns:p='urn:p'><a id='k' x='1'>one</a><b><c>t<![CDATA[w]]>o</c></b><a x='2' p:y='3'>three<c/></a></r>";

	/**
	 * Binds only the prefix p. Any other prefix resolves to null, which is why compiling $q:x
	 * fails below.
	 */
	static final PrefixResolver P = new PrefixResolver() {
		public String getNamespaceForPrefix(String prefix) {
			return "p".equals(prefix) ? "urn:p" : null;
		}
	};

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Joins node names with commas in list order and gives the empty string for an empty list.
	 */
	static String names(NodeList nodes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++)
			b.append(i == 0 ? "" : ",").append(nodes.item(i).getNodeName());
		return b.toString();
	}

	/**
	 * Builds a new factory on each call, so factory settings never carry over between queries.
	 */
	static XPathExpression expr(String query) throws XPathException {
		return new XPathFactory().createExpression(query, P);
	}

	@Test
	public void expressionsEvaluateToEachResultKind() throws Exception {
		Document d = parse(XML);
		assertEquals(2.0, expr("count(//a)").eval(d).asNumber(), 0);
		// A node-set converted to a string takes the string value of its first node in document
		// order, here the first a.
		assertEquals("one", expr("//a").evalString(d));
		assertEquals(3.0, expr("sum(//@x)").evalNumber(d), 0);
		// Comparing a node-set with a string is existential: it is true because the first c's
		// merged text equals "two".
		assertTrue(expr("//c = 'two'").evalBoolean(d));
		// The union comes back in document order, with no duplicates: first a, the c under b,
		// second a, then its empty c.
		assertEquals("a,c,a,c", names(expr("//c | //a").evalNodeSet(d, true)));
		// Evaluated once per node of the list, merged in document order without duplicates.
		assertEquals("a,b,a", names(expr("../*").evalNodeSet(expr("//a").evalNodeSet(d, true))));

		final ArrayList seen = new ArrayList();
		// The visitor returns true on reaching b, which ends the walk. evalVisitor then reports
		// true, and nodes after b are never seen.
		boolean stopped = expr("//*").evalVisitor(d, new XVisitor() {
			public boolean visit(XNode node) {
				seen.add(node.getNodeName());
				return node.getNodeName().equals("b");
			}
		}, true);
		assertTrue(stopped);
		assertEquals("[r, a, b]", seen.toString());

		final ArrayList added = new ArrayList();
		// Each selected attribute is passed to add in document order, so the values arrive as 1
		// then 2.
		expr("//@x").evalResult(d, new XResult() {
			public void add(XSource source, Node node) {
				added.add(node.getNodeValue());
			}
		}, true);
		assertEquals("[1, 2]", added.toString());

		// newExpression returns null for a query that does not parse, where createExpression
		// throws instead.
		assertNull(XPathFactory.newExpression("//a["));
	}

	@Test
	public void variablesComeFromTheContext() throws Exception {
		Document d = parse(XML);
		XSource source = new XPathFactory().createXSource(d);
		XContext cx = new XContext();
		// A null namespace binds the unprefixed $v. The urn:p binding is what $p:x reaches through
		// the resolver P.
		cx.addVariable(null, "v", XValue.get(2));
		cx.addVariable("urn:p", "x", XValue.get("px"));
		assertEquals(6.0, expr("$v * 3").evalNumber(cx, source, d), 0);
		assertEquals("px-2", expr("concat($p:x, '-', $v)").evalString(cx, source, d));
		// An unbound variable is accepted at compile time and fails only on evaluation, with the
		// variable's name in the message.
		try {
			expr("$nope").evalString(cx, source, d);
			fail("$nope is unbound");
		} catch (XPathRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nope"));
		}
		// An undeclared prefix fails at compile time with a checked XPathException.
		try {
			expr("$q:x");
			fail("prefix q is undeclared");
		} catch (XPathException e) {
		}
	}

	@Test
	public void patternsMatchAndReportWhatTheyMatch() throws Exception {
		Document d = parse(XML);
		XPathFactory f = new XPathFactory();
		XSource source = f.createXSource(d);
		// An empty priority cell skips the priority check. The expected priorities follow XSLT 1.0
		// defaults, for example 0.5 for b/c and -0.25 for p:*. A null local name means the pattern
		// does not name one node.
		String[][] table = { // pattern, subtree matches, priority, local name matched
			{"/", "#document", "", null},
			{"b/c", "c", "0.5", "c"},
			{"a/c", "c", "0.5", "c"},
			{"//c", "c,c", "", "c"},
			{"@x", "x,x", "0.0", "x"},
			{"@p:y", "p:y", "0.0", "y"},
			{"a[2]", "a", "0.5", "a"},
			{"id('k')", "a", "", null},
			{"p:*", "", "-0.25", null},
			{"text()", "#text,#text,#text", "-0.5", null},
			{"b | c", "b,c,c", "", null},
		};
		for (String[] row : table) {
			XPathPattern p = f.createPattern(row[0], P);
			assertEquals(row[0], row[1], names(p.subtreeMatches(source, d, true)));
			if (row[2].length() > 0)
				assertEquals(row[0], Double.parseDouble(row[2]), p.getPriority(), 0);
			assertEquals(row[0], row[3], p.getLocalNameMatched());
		}
		// The expanded name prints as {namespace}local, here {urn:p}c.
		XPathPattern pattern = f.createPattern("p:c", P);
		assertEquals("{urn:p}c", pattern.getExpandedNameMatched().toString());
		// unionSplit gives one pattern per branch, so split[1] is c and matches both c elements. A
		// pattern without a union gives null.
		XPathPattern[] split = f.createPattern("b | c", P).unionSplit();
		assertEquals(2, split.length);
		assertEquals("c,c", names(split[1].subtreeMatches(source, d, false)));
		assertNull(f.createPattern("b", P).unionSplit());
		assertTrue(f.createPattern("/", P).matches(source, d));
		try {
			// The parent step is not allowed in a pattern, so compiling it throws.
			f.createPattern("../a", P);
			fail("../a is no pattern");
		} catch (XPathException e) {
		}
	}

	/**
	 * A null textTag runs the query processor on the raw XML. Otherwise the compiled expression
	 * writes through XPath.createResult, which wraps text and attributes in the named tags. The
	 * prolog is off so the output compares as bare markup, and the flush must come before the
	 * bytes are read.
	 */
	static String serialize(String query, String textTag, String attributeTag) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SerializerFactory factory = SerializerFactory.newInstance("XML");
		factory.setWriteProlog(false);
		Serializer serializer = factory.newSerializer(out);
		if (textTag == null)
			new XPathQueryProcessor().execute(query, new StreamSource(new StringReader(XML)), serializer);
		else
			expr(query).evalResult(parse(XML), XPath.createResult(serializer, textTag, attributeTag), true);
		serializer.flush();
		return out.toString("UTF-8");
	}

	@Test
	public void theQueryProcessorReturnsOrWritesTheResult() throws Exception {
		XPathQueryProcessor processor = new XPathQueryProcessor();
		// Without a serializer, execute returns a NodeList, Double, String or Boolean by result
		// type. Each call gets its own StreamSource because a reader is consumed once.
		assertEquals("a,a", names((NodeList) processor.execute("//a", new StreamSource(new StringReader(XML)))));
		assertEquals(Double.valueOf(2), processor.execute("count(//a)", new StreamSource(new StringReader(XML))));
		assertEquals("two", processor.execute("string(//c)", new StreamSource(new StringReader(XML))));
		assertEquals(Boolean.TRUE, processor.execute("//c = 'two'", new StreamSource(new StringReader(XML))));
		assertEquals("<c>two</c><c/>", serialize("//c", null, null));
		assertEquals("2", serialize("count(//a)", null, null));
	}

	@Test
	public void createResultWritesNodesAndWrapsTextAndAttributes() throws Exception {
		// In document order: a's @x becomes <at name value/>, then the first c, its merged text in
		// <t>, the second @x, and the empty c. That empty c has no text node to wrap.
		assertEquals("<at name=\"x\" value=\"1\"/><c>two</c><t>two</t><at name=\"x\" value=\"2\"/><c/>",
				serialize("//a/@x | //c | //c/text()", "t", "at"));
	}

	@Test
	public void collatorsAndWordTokenizersComeFromTheirNames() throws Exception {
		// The URI parameters are joined by '+'. Only the sign of each comparison must agree with a
		// JDK collator set up the same way.
		Collator collator = XPath.getCollator("http://britelin.com/collation?lang=de+strength=primary+decomposition=none");
		Collator jdk = Collator.getInstance(Locale.GERMAN);
		jdk.setStrength(Collator.PRIMARY);
		jdk.setDecomposition(Collator.NO_DECOMPOSITION);
		String[][] pairs = {{"M\u00fcller", "muller"}, {"a", "B"}, {"Zebra", "apfel"}, {"\u00e9", "e"}};
		for (String[] pair : pairs)
			assertEquals(pair[0] + " " + pair[1], Integer.signum(jdk.compare(pair[0], pair[1])),
					Integer.signum(collator.compare(pair[0], pair[1])));

		// default keeps case and numbers, word-only drops 42, and the lowercase variants lower the
		// words. Punctuation and spaces only separate words.
		String[][] tokens = {{"default", "Hello|World|42|"}, {"word-only", "Hello|World|"},
				{"lowercase", "hello|world|42|"}, {"lowercase-word-only", "hello|world|"}};
		for (String[] row : tokens) {
			XPath.WordTokenizer tokenizer = XPath.getWordTokenizer(row[0]);
			// reset reuses the tokenizer on a new string, and next returns null once the words run
			// out.
			tokenizer.reset("Hello, World 42.");
			StringBuilder words = new StringBuilder();
			for (String word; (word = tokenizer.next()) != null; )
				words.append(word).append('|');
			assertEquals(row[0], row[1], words.toString());
		}
		try {
			// An unrecognised lang value fails with IllegalArgumentException.
			XPath.getCollator("http://britelin.com/collation?lang=deu");
			fail("deu is no language");
		} catch (IllegalArgumentException e) {
		}
	}
}
