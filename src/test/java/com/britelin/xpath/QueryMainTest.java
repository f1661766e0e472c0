/*
 * Tests XPathQuery.main by capturing what it prints while feeding it standard input. One query
 * comes as an argument and another as a line on stdin, and the printed operator tree is checked
 * for its root element, step order, literal, number and indentation. A syntax error must reach the
 * caller as an XPathException whose message starts with the quoted query.
 */
package com.britelin.xpath;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 1: XPathQuery's main prints the operator tree of a query. */
public class QueryMainTest {

	/**
	 * Swaps System.out and System.in for UTF-8 buffers around main and restores both in finally,
	 * so a thrown XPathException still leaves the real streams in place.
	 */
	private static String runMain(String[] args, String stdin) throws Exception {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buffer, true, "UTF-8"));
			System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
			XPathQuery.main(args);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return buffer.toString("UTF-8");
	}

	@Test
	public void printsTheTreeOfAnArgumentOrOfALineOnStandardInput() throws Exception {
		String tree = runMain(new String[] {"/doc/item[@id='2']/name"}, "");
		assertTrue(tree, tree.contains("<xpath-query query=\"/doc/item[@id='2']/name\">"));
		assertTrue(tree, tree.indexOf("<root") < tree.indexOf("node-test=\"doc\""));
		assertTrue(tree, tree.indexOf("node-test=\"item\"") < tree.indexOf("node-test=\"name\""));
		assertTrue(tree, tree.contains("<literal"));
		// Requires a line that starts with three spaces before a tag, so nested nodes must print
		// on their own indented lines.
		assertTrue(tree, tree.contains("\n   <"));

		// With no arguments main reads the query from stdin, and the trailing newline must not
		// appear in the query attribute.
		tree = runMain(new String[0], "count(//a) + 1\n");
		assertTrue(tree, tree.contains("<xpath-query query=\"count(//a) + 1\">"));
		assertTrue(tree, tree.contains("<number"));
	}

	@Test
	public void aSyntaxErrorEndsWithTheQuotedQuery() throws Exception {
		try {
			runMain(new String[] {"a b"}, "");
			fail("no error");
		} catch (XPathException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("'a b' : "));
		}
	}
}
