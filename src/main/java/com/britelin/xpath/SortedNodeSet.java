/*
 * Node set kept in document order without duplicates: add compares each node with the most
 * recently inserted one and binary searches only the side it falls on, so in-order appends cost
 * one comparison. appendAll merges another set by appending, prepending, repeated insertion or a
 * linear merge; visitUntil and pruneBefore hand nodes to a visitor and drop those visited.
 */
package com.britelin.xpath;

import org.w3c.dom.Node;

class SortedNodeSet extends ArrayNodeSet {
	XNode lastNode;
	int lastIndex;

	SortedNodeSet() { }
	
	SortedNodeSet(int cap) {
		super(cap);
	}

	public ArrayNodeSet toDocOrder() {
		return this;
	}

	@Override
	public final void add(XSource source, Node node) {
		if (node instanceof XNode) add((XNode) node);
		else add(new XNodeProxy(source, node));
	}

	public final void add(final XNode xn) {
		int c = count;
		if (c == capacity) grow();
		if (c == 0) {
			lastNode = xn;
			nodes[0] = xn; count = 1; return;
		}
		int cmp = lastNode.compareDocOrder(xn);
		// Equal document position means the node is already present, so it is not added again.
		if (cmp == 0) return;
		int m;
		if (cmp < 0) {
			// If the last insert was at the end, a later node is simply appended.
			if (lastIndex == c -1)
				{ nodes[lastIndex = count++] = xn; lastNode = xn;
				return; }
			m = binarySearch(xn, lastIndex + 1, c - 1);
		} else m = binarySearch(xn, 0, lastIndex);
		// A negative result encodes the insertion point as -m-1, e.g. -3 means insert at 2; a
		// non-negative one means the node exists and nothing changes.
		if (m < 0) {
			int n = lastIndex = -m -1;
			if (n < c)
				System.arraycopy(nodes, n, nodes, n + 1, c - n);
			nodes[n] = xn; lastNode = xn;
			++count;
		}
	}

	void appendAll(final ArrayNodeSet lesser) {
		final int lc = lesser.count;
		if (lc == 0)
			return;
		if (lesser instanceof SortedNodeSet) {
			final int rc = count;
			if (rc == 0)
				super.appendAll(lesser);
			else if (nodes[rc -1].compareDocOrder(lesser.nodes[0]) < 0)
				super.appendAll(lesser);
			else if (nodes[0].compareDocOrder(lesser.nodes[lc -1]) > 0) {
				if (rc + lc > capacity)
					ensureCapacity(rc + lc);
				System.arraycopy(nodes, 0, nodes, lc, rc);
				System.arraycopy(lesser.nodes, 0, nodes, 0, lc);
				count += lc;
			} else if (rc / lc > 16) {
				for (int i = 0; i < lc; ++i)
					add(lesser.nodes[i]);
			} else if (lc / rc > 16) {
				final XNode[] left = nodes;
				ensureCapacity(lc + rc);
				System.arraycopy(lesser.nodes, 0, nodes, 0, lc);
				count = lc;
				lastNode = nodes[lastIndex = lc - 1];
				for (int r = 0; r < rc; ++r)
					add(left[r]);
			} else {
				final XNode[] left = nodes;
				final XNode[] right = lesser.nodes;
				int l = 0;
				int m = 0;
				int i = 0;
				ensureCapacity(lc + rc);
				// Linear merge; on equal nodes ours is kept and theirs skipped, so duplicates are
				// dropped.
				while (l < rc && m < lc) {
					final int cmp = left[l].compareDocOrder(right[m]);
					if (cmp <= 0) {
						nodes[i++] = left[l++];
						if (cmp == 0)
							++m;
					} else
						nodes[i++] = right[m++];
				}
				while (l < rc)
					nodes[i++] = left[l++];
				while (m < lc)
					nodes[i++] = right[m++];
				count = i;
			}
			lastNode = nodes[lastIndex = count - 1];
		} else
			for (int i = 0; i < lc; ++i)
				add(lesser.nodes[i]);
	}

	public int indexOf(final XNode xn) {
		return binarySearch(xn, 0, count -1);
	}

	/**
	 * If the visitor never stops, the set is emptied afterwards; a stop leaves it untouched.
	 */
	final boolean visitUntil(final XVisitor v) {
		if (count > 0) {
			final int n = count;
			for (int i = 0; i < n; ++i)
				if (v.visit(nodes[i]))
					return true;
			count = 0;
			lastNode = null;
			lastIndex = 0;
		}
		return false;
	}

	final boolean pruneBefore(final XNode xn, final XVisitor v) {
		// avoid pruning small node sets
		if (count < 400)
			return false;
		int m = indexOf(xn);
		if (m >= 0)
			++m;
		else
			m = -m -1;
		// only prune if at least a quarter of the set is covered 
		if (m < count >> 2)
			return false;
		for (int i = 0; i < m; ++i)
			if (v.visit(nodes[i]))
				return true;
		// Visited nodes up to the cut are removed by shifting the rest to the front and clearing
		// the vacated slots.
		int l = count - m;
		if (m < count) {
			System.arraycopy(nodes, m, nodes, 0, count - m);
			for (int i = l; i < count; ++i)
				nodes[i] = null;
		}
		count = l;
		if (l > 0) {
			lastNode = nodes[lastIndex = l -1];
		} else {
			lastNode = null;
			lastIndex = 0;
		}
		return false;
	}
}
