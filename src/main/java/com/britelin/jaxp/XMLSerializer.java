package com.britelin.jaxp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The "XML" serializer: writes UTF-8 with escaped text and attribute values. With an indentation
 * unit, each tag, comment and processing instruction starts a new line, indented once per open
 * element, except inside an element that has text content, which is written as it is. Nodes are
 * read through the Node interface only and told apart by getNodeType, since wrappers such as
 * XNodeProxy implement every DOM interface. Document types are not written and entity references
 * are written as their expansion.
 */
class XMLSerializer extends Serializer {

	private final OutputStream out;
	private final Writer writer;
	private final String indentation;
	private boolean writeProlog;

	/** Names of the start tags still open; its size is the current depth. */
	private final ArrayList openTags = new ArrayList();
	/** Bit n is set when the content at depth n has text, which turns indentation off there. */
	private final BitSet mixed = new BitSet();
	/** Nothing was written since the last start tag. */
	private boolean empty;
	/** Nothing was written on the current line yet. */
	private boolean lineStart = true;

	XMLSerializer(OutputStream out, String indentation, boolean writeProlog) {
		this.out = out;
		this.writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		this.indentation = indentation;
		this.writeProlog = writeProlog;
	}

	public void write(Node node) throws IOException {
		switch (node.getNodeType()) {
			case Node.DOCUMENT_NODE:
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					write(child);
				}
				writer.write('\n');
				lineStart = true;
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.ENTITY_REFERENCE_NODE:
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					write(child);
				}
				break;
			case Node.ELEMENT_NODE:
				String name = node.getNodeName();
				startLine();
				writer.write('<');
				writer.write(name);
				NamedNodeMap attributes = node.getAttributes();
				for (int i = 0, n = attributes == null ? 0 : attributes.getLength(); i < n; i++) {
					Node attribute = attributes.item(i);
					writeAttribute(attribute.getNodeName(), attribute.getNodeValue());
				}
				Node first = node.getFirstChild();
				if (first == null) {
					writer.write("/>");
					break;
				}
				writer.write('>');
				openTags.add(name);
				empty = true;
				mixed.clear(openTags.size());
				for (Node child = first; child != null; child = child.getNextSibling()) {
					switch (child.getNodeType()) {
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE:
						case Node.ENTITY_REFERENCE_NODE:
							mixed.set(openTags.size());
					}
				}
				for (Node child = first; child != null; child = child.getNextSibling()) {
					write(child);
				}
				writeEndTag();
				break;
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				writeText(node.getNodeValue());
				break;
			case Node.COMMENT_NODE:
				startLine();
				writer.write("<!--");
				writer.write(node.getNodeValue());
				writer.write("-->");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				startLine();
				writer.write("<?");
				writer.write(node.getNodeName());
				String data = node.getNodeValue();
				if (data != null && data.length() > 0) {
					writer.write(' ');
					writer.write(data);
				}
				writer.write("?>");
				break;
		}
	}

	public void write(String text) throws IOException {
		writeText(text);
	}

	public void writeText(String text) throws IOException {
		if (text.length() == 0) {
			return;
		}
		begin();
		mixed.set(openTags.size());
		empty = false;
		lineStart = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': writer.write("&amp;"); break;
				case '<': writer.write("&lt;"); break;
				case '>': writer.write("&gt;"); break;
				case '\r': writer.write("&#13;"); break;
				default: writer.write(c);
			}
		}
	}

	public void writeElement(String name, String[] namesAndValues) throws IOException {
		startLine();
		writer.write('<');
		writer.write(name);
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			writeAttribute(namesAndValues[i], namesAndValues[i + 1]);
		}
		writer.write("/>");
	}

	public void writeStartTag(String name) throws IOException {
		startLine();
		writer.write('<');
		writer.write(name);
		writer.write('>');
		openTags.add(name);
		empty = true;
		mixed.clear(openTags.size());
	}

	public void writeEndTag() throws IOException {
		int level = openTags.size();
		String name = (String) openTags.remove(level - 1);
		if (indentation != null && !empty && !mixed.get(level)) {
			newLine(level - 1);
		}
		writer.write("</");
		writer.write(name);
		writer.write('>');
		mixed.clear(level);
		empty = false;
		lineStart = false;
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public void close() throws IOException {
		writer.flush();
		if (out != System.out && out != System.err) {
			writer.close();
		}
	}

	/** Writes the XML declaration in front of the first output, when asked for. */
	private void begin() throws IOException {
		if (writeProlog) {
			writeProlog = false;
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			lineStart = true;
		}
	}

	/** Starts a tag, comment or processing instruction on its own indented line, outside text content. */
	private void startLine() throws IOException {
		begin();
		int depth = openTags.size();
		if (indentation != null && !mixed.get(depth)) {
			newLine(depth);
		}
		empty = false;
		lineStart = false;
	}

	private void newLine(int depth) throws IOException {
		if (!lineStart) {
			writer.write('\n');
		}
		for (int i = 0; i < depth; i++) {
			writer.write(indentation);
		}
	}

	private void writeAttribute(String name, String value) throws IOException {
		writer.write(' ');
		writer.write(name);
		writer.write("=\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': writer.write("&amp;"); break;
				case '<': writer.write("&lt;"); break;
				case '>': writer.write("&gt;"); break;
				case '"': writer.write("&quot;"); break;
				case '\t': writer.write("&#9;"); break;
				case '\n': writer.write("&#10;"); break;
				case '\r': writer.write("&#13;"); break;
				default: writer.write(c);
			}
		}
		writer.write('"');
	}
}
