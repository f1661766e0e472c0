/*
 * Runs XPath queries against JAXP sources for the QueryProcessor interface. Each query is compiled
 * with one factory held by the processor and evaluated from the DOM node of the source, taken
 * through a shared context.
 */
package com.britelin.xpath;

import com.britelin.jaxp.QueryProcessor;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.URIResolver;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.NodeList;

public class XPathQueryProcessor extends QueryProcessor {

	XPathFactory factory = new XPathFactory();
	DynamicContext context = new XContext();

	/**
	 * Returns null when the source is null or cannot be turned into a DOMSource; otherwise the
	 * node's XSource takes the source's system ID.
	 */
	private XNode toXNode (Source source) {
		if (source == null) {
			return null;
		}		
		String systemID = source.getSystemId();
		DOMSource dom = URIResolver.toDOMSource(source);
		if (dom == null) {
			return null;
		}
		XNode node = context.getXNode (dom.getNode());
		node.xsource().setSystemId(systemID);
		return node;
	}
	
	/**
	 * Returns null both for an unusable source and for a query that fails to compile.
	 */
	public Object execute(String query, Source source) {
		XNode node = toXNode(source);
		if (node == null) {
			return null;
		}
		try {
			XPathExpression expression = factory.createExpression (query, null);
			return expression.eval(node).asObject();
		} catch (XPathException e) {
		}
		return null;
	}

	public void execute (String query, Source source, final Serializer serializer) throws IOException {
		XNode node = toXNode(source);
		if (node == null) {
			return;
		} 
		try {
			XPathExpression expression = factory.createExpression (query, null);
			// Node-set results are streamed to the serializer through a visitor instead of being
			// collected first. visit cannot throw IOException, so a write error is stored, the
			// visitor returns true, and the stored error is thrown after evaluation.
			if (expression.getResultType() == XValue.XNODESET) {
				final IOException writeErrors[] = new IOException[1];
				expression.evalVisitor(node, new XVisitor() {
					public boolean visit (XNode node) {
						try {
							serializer.write(node);
							return false;
						} catch (IOException e) {
							writeErrors[0] = e;
							return true;
						}
					}
				}, true);
				if (writeErrors[0] != null) {
					throw writeErrors[0];
				}
			} else {
				XValue result = expression.eval(node);
				if (result.isNodeSet()) {
					NodeList nodeList = result.asInternalSet();
					for (int i=0; i<nodeList.getLength(); ) {
						serializer.write (nodeList.item(i++));
					}
				} else {
					serializer.writeText (result.asString());
				}
			}
		} catch (XPathException e) {
			// Compile and evaluation errors reach the caller as IOException, with the original
			// exception as its cause.
			throw new IOException(e.getMessage(), e);
		}
	}

}
