package com.britelin.util.dom;

/**
 * Name fingerprints for subtree signatures: each name maps to one bit, element names into the low
 * 57 bits (0x01FFFFFFFFFFFFFFL, the element wildcard's mask) and attribute names into the top 7.
 * A subtree's signature is the OR of its names' bits, so a set bit only says a name may occur.
 */
public final class Signature {

	private Signature() {
	}

	public static long forElementName(String localName) {
		return 1L << ((localName.hashCode() & 0x7FFFFFFF) % 57);
	}

	public static long forAttributeName(String localName) {
		return 1L << (57 + (localName.hashCode() & 0x7FFFFFFF) % 7);
	}
}
