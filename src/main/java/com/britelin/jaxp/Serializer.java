package com.britelin.jaxp;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * Writes XML to a stream: whole DOM nodes, text, and elements opened and closed one tag at a
 * time. SerializerFactory makes the instances.
 */
public abstract class Serializer {

	/** Writes node and its subtree; an attribute is written as its value. */
	public abstract void write(Node node) throws IOException;

	/** Writes text, escaped. */
	public abstract void write(String text) throws IOException;

	/** Writes text, escaped. */
	public abstract void writeText(String text) throws IOException;

	/** Writes an empty element with the attributes given as name, value, name, value, ... */
	public abstract void writeElement(String name, String[] namesAndValues) throws IOException;

	public abstract void writeStartTag(String name) throws IOException;

	/** Closes the element of the last start tag still open. */
	public abstract void writeEndTag() throws IOException;

	public abstract void flush() throws IOException;

	/** Flushes, and closes the stream unless it is System.out or System.err. */
	public abstract void close() throws IOException;
}
