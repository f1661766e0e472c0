package com.britelin.jaxp;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Resolves URI references to stream sources opened on the absolute URI, and turns sources into
 * DOM sources.
 */
public class URIResolver implements javax.xml.transform.URIResolver {

	public static URIResolver newInstance() {
		return new URIResolver();
	}

	/**
	 * Resolves href against base, and a relative base against the working directory. An empty
	 * href gives the base itself.
	 * @return a StreamSource on the opened resource, whose system id is the absolute URI
	 */
	public Source resolve(String href, String base) throws TransformerException {
		try {
			URI uri = new File("").getAbsoluteFile().toURI();
			if (base != null) {
				uri = uri.resolve(new URI(base));
			}
			if (href != null && href.length() > 0) {
				uri = uri.resolve(new URI(href));
			}
			return new StreamSource(uri.toURL().openStream(), uri.toString());
		} catch (URISyntaxException | IOException | IllegalArgumentException e) {
			throw new TransformerException("Cannot resolve '" + href + "' against '" + base + "': " + e, e);
		}
	}

	/**
	 * Parses a StreamSource or SAXSource into a namespace-aware DOM and passes a DOMSource through.
	 * @return a DOMSource with the source's system id, or null when the source cannot be read
	 */
	public static DOMSource toDOMSource(Source source) {
		if (source instanceof DOMSource) {
			return (DOMSource) source;
		}
		InputSource input = SAXSource.sourceToInputSource(source);
		if (input == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return new DOMSource(factory.newDocumentBuilder().parse(input), source.getSystemId());
		} catch (Exception e) {
			return null;
		}
	}
}
