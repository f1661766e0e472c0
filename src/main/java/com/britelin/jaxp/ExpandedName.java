package com.britelin.jaxp;

import java.util.Hashtable;

/**
 * A namespace URI and local name pair. get returns one shared instance per name, so names compare
 * with ==. No namespace is stored as null; null and "" stand for the same namespace.
 */
public final class ExpandedName {

	private static final Hashtable names = new Hashtable();

	public final String namespaceURI;
	public final String localName;

	private ExpandedName(String namespaceURI, String localName) {
		this.namespaceURI = namespaceURI;
		this.localName = localName;
	}

	public static ExpandedName get(String namespaceURI, String localName) {
		if (namespaceURI != null && namespaceURI.length() == 0) {
			namespaceURI = null;
		}
		String key = namespaceURI == null ? localName : '{' + namespaceURI + '}' + localName;
		synchronized (names) {
			ExpandedName name = (ExpandedName) names.get(key);
			if (name == null) {
				name = new ExpandedName(namespaceURI == null ? null : namespaceURI.intern(), localName.intern());
				names.put(key, name);
			}
			return name;
		}
	}

	/** "{namespace}local", or the local name alone when there is no namespace. */
	public String toString() {
		return namespaceURI == null ? localName : '{' + namespaceURI + '}' + localName;
	}
}
