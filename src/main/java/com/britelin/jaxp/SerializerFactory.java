package com.britelin.jaxp;

import java.io.OutputStream;

/**
 * Makes serializers for an output method; only "XML" is known. By default the output starts with
 * an XML declaration and is not indented.
 */
public class SerializerFactory {

	private String indentation;
	private boolean writeProlog = true;

	private SerializerFactory() {
	}

	public static SerializerFactory newInstance(String method) {
		if (!"XML".equalsIgnoreCase(method)) {
			throw new IllegalArgumentException("Unknown output method: " + method);
		}
		return new SerializerFactory();
	}

	/** Sets the unit written once per nesting level in front of each tag; null for no indentation. */
	public void setIndentationString(String indentation) {
		this.indentation = indentation;
	}

	public void setWriteProlog(boolean writeProlog) {
		this.writeProlog = writeProlog;
	}

	/** The serializer writes UTF-8. */
	public Serializer newSerializer(OutputStream out) {
		return new XMLSerializer(out, indentation, writeProlog);
	}
}
