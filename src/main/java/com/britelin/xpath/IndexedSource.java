package com.britelin.xpath;

import com.britelin.util.dom.Signature;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Input that maps the structure of input tree to XNode.
 *
 * The source is indexed and querying on the source
 * will directly work with source.
 *
 */
class IndexedSource extends XSource
{
	/** The nodes indexed by document order */
	Node[] indexedNodes;

	/** Map from Node to int position in above array */
	int[] hashSlots;

	/** The signatures for all nodes in the document */
	long[] nodeSignatures;

	/** True, if this document is not indexed and we have to fallback on document order methods */
	final boolean fallbackOrder;
	/**
	 * When false, getSignature returns -1 (all bits set) for every node.
	 */
	final boolean withSignatures;

	IndexedSource(Node n, boolean ordered, boolean withSignatures)
	{
		super(n);

		this.fallbackOrder = !ordered;
		this.withSignatures = withSignatures;

		// The hash index is also needed when only signatures are wanted, because signatureOf finds
		// nodes through it.
		if (ordered || withSignatures) {
			// Slot 0 stays unused so that a hashSlots value of 0 means empty; 10 nodes give size
			// 11 and indexes 1 to 10.
			final int size = countNodes(n) + 1; // leave out index 0
			indexedNodes = new Node[size];
			// Numbering is pre-order, with the parent before its children, so a smaller index
			// means earlier in document order; attributes are not children and get no index.
			assignIndexes(n, 1);

			// Keeps the table at most about 60% full; size 11 gives 55/3+1 = 19 slots. Probing is
			// linear and wraps to slot 0.
			final int tableSize = size * 5 / 3 + 1;
			hashSlots = new int[tableSize];
			for (int i=1; i<size; i++) {
		        int pos = Math.abs(System.identityHashCode(indexedNodes[i]))
		            	% tableSize;
				for (int j = pos; j < tableSize; j++) {
					if (hashSlots[j] == 0) {
						hashSlots[j] = i;
						// Setting pos to 0 skips the wrap-around loop once the node has been
						// placed.
						pos = 0;
						break;
					}
				}
				for (int j = 0; j < pos; j++) {
					if (hashSlots[j] == 0) {
						hashSlots[j] = i;
						break;
					}
				}
			}

			if (withSignatures) {
				nodeSignatures = new long[size];
				// The shared counter walks the same pre-order as assignIndexes, so each signature
				// lands at its node's index.
				computeSignatures(n, new int[] {1});
			}
		}
	}

    static int countNodes(Node n) {
        int count = 1; // Count for the root node
        n = n.getFirstChild();
        while (n != null) {
            count += countNodes(n);
            n = n.getNextSibling();
        }
        return count;

    }

	final int assignIndexes(Node n, int i)
	{
		indexedNodes[i] = n;
		n = n.getFirstChild();
		while (n != null) {
			i = assignIndexes(n, i+1);
			n = n.getNextSibling();
		}
		return i;
	}

    final long computeSignatures(Node n, int[] count) {
        long mask=0;
        int index = count[0]++;

		Node child = n.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String name = child.getLocalName();
				// getLocalName is null for DOM Level 1 nodes; the prefix is then stripped, so
				// "x:item" becomes "item".
				if (name == null) {
					name = child.getNodeName();
					int pos = name.indexOf(':');
					if(pos >=0 )
						name = name.substring(pos+1);
				}
				// The mask holds the names of descendant elements and the attribute names of n and
				// its descendants, but not n's own name.
				mask |= Signature.forElementName(name);
				mask |= computeSignatures(child, count);
			}
			else {
				// Non-element children still take one index, which keeps numbering aligned with
				// assignIndexes for childless nodes.
				count[0]++;
			}
			child = child.getNextSibling();
		}

		if(n.getNodeType() == Node.ELEMENT_NODE) {
			NamedNodeMap atts = n.getAttributes();
			if (atts != null) {
				int length = atts.getLength();
				for (int i = 0; i < length; i++) {
	                Node a = atts.item(i);
	                String name = a.getLocalName();
					if (name == null) {
						name = a.getNodeName();
						int pos = name.indexOf(':');
						if(pos >=0 )
							name = name.substring(pos+1);
					}
					mask |= Signature.forAttributeName(name);
				}
			}
		}

		nodeSignatures[index] = mask;
		return mask;
	}

	/**
	 * Probes in the same order as insertion and stops at an empty slot, whose index 0 maps to
	 * null; returns -1 when the node is not indexed.
	 */
	protected int indexOf(Node n) {
		int size = hashSlots.length;
        int pos = Math.abs(System.identityHashCode(n))
            	% size;

		for (int j = pos; j < size; j++) {
			int i = hashSlots[j];
			if (indexedNodes[i] == n)
				return hashSlots[j];
			else if (indexedNodes[i] == null)
				return -1;
		}

		for (int j = 0; j < pos; j++) {
			int i = hashSlots[j];
			if (indexedNodes[i] == n)
				return hashSlots[j];
			else if(indexedNodes[i] == null)
				return -1;
		}

		return -1;
	}

	/**
	 * Attributes, including NamespaceAttr nodes, are not indexed, and nodes not found in the index
	 * fall back to defaultCompareDocOrder.
	 */
	public int compareDocOrder(XNode nx, XNode ny)
	{
		// filter out attribute and namespace nodes
		if (fallbackOrder || nx.getNodeType() == Node.ATTRIBUTE_NODE ||
				ny.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			return super.compareDocOrder(nx, ny);
		}

		int n1 = indexOf(nx);
		int n2 = indexOf(ny);
		if (n1 >= 0 && n2 >= 0) {
			if (n1 < n2)
				return -1;
			else if (n1 > n2)
				return 1;
			else
				return 0;
		}

		return defaultCompareDocOrder(nx, ny);
	}

	/**
	 * @return a 64bit signature of the specified node n. A signature is either
	 * a 64bit value for element or document node that is a combination of all
	 * elementnames occurring in the subtree of n and 0 for other types of nodes.
	 */
	protected final long signatureOf(Node n)
	{
		// Only element and document nodes carry signatures, and other nodes return 0; an element
		// or document node that is not found returns -1.
		short type = n.getNodeType();
		if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE) {

			final int size = hashSlots.length;
			int pos = Math.abs(System.identityHashCode(n)) % size;
			int j = pos;
			for (; j < size; j++) {
				int i = hashSlots[j];
				if (indexedNodes[i] == n)
					return nodeSignatures[i];
				else if (i == 0)
					return -1;
			}

			for (j = 0; j < pos; j++) {
				int i = hashSlots[j];
				if (indexedNodes[i] == n)
					return nodeSignatures[i];
				else if (i == 0)
					return -1;
			}
			return -1;
		}
		return 0;
	}
    protected final long getSignature(Node n) {
        return withSignatures ? signatureOf(n) : -1;
    }

	public int hashCode()
	{
		return (int)id;
	}

	public boolean equals(Object obj)
	{
		return obj == this;
	}
}
