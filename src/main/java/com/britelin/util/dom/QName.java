package com.britelin.util.dom;

/** A qualified name split at its colon. */
public final class QName {

	/** The part before the colon, or null when there is none. */
	public final String prefix;
	/** The part after the colon, or the whole name; interned. */
	public final String localName;

	private QName(String prefix, String localName) {
		this.prefix = prefix;
		this.localName = localName;
	}

	public static QName get(String qname) {
		int colon = qname.indexOf(':');
		if (colon < 0) {
			return new QName(null, qname.intern());
		}
		return new QName(qname.substring(0, colon).intern(), qname.substring(colon + 1).intern());
	}
}
