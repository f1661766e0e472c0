/*
 * Stand-in for the PDOM (persistent DOM) store, an outside product: it does the real work on
 * plain XML files, parsed with the JDK's DOM parser.
 */
package com.britelin.pdom.collection;

import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDocument;

import org.w3c.dom.Node;

/**
 * Gives the documents and nodes of a collection. A node id holds the member's number in its
 * upper 32 bits and the node's id in the document in the lower ones.
 */
public class PDOMCollectionSource {
	final PDOMCollection collection;

	public PDOMCollectionSource(PDOMCollection collection) {
		this.collection = collection;
	}

	public Node getDocument(String filename) {
		return collection.document(filename);
	}

	public Node getNode(long nid) {
		PDocument d = collection.document((int) (nid >>> 32));
		return d == null ? null : new PDOM(d).getXNode((int) nid);
	}
}
