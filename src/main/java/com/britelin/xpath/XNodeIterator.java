package com.britelin.xpath;

/**
 * Iterates over nodes; the base implementation yields no nodes.
 */
public class XNodeIterator {
	
	/**
	 * Shared immutable instance; next() returns null at once.
	 */
	public final static XNodeIterator EMPTY= new XNodeIterator() {
		public boolean acceptNone(XVisitor v) {
			return false;
		}
	};
	
	/** Accept the visitor on all nodes returned by next() and release this iterator afterwards.
	 * @return <EM>true</EM> if <EM>visitor</EM> accepted a node (created by next()).
	 */
	public boolean accept(XNodeVisitor visitor) {
		// The finally block releases the iterator even on an early accept or an exception.
		try {
			XNode n;
			while ((n= next()) != null) {
				// Stops at the first node the visitor accepts.
				if (visitor.visit(n)) { 
					return true; 
				}
			}
			return false;
		} finally {
			release();
		}
	}
	
	public XNode next() {
		return null;
	}

	/** Release this iterator context. */
	public void release() {
		/* overloadable */
	}

	public static XNodeIterator forNode(final XNode n) {
		return new XNodeIterator() {
			XNode q= n;

			// Yields the node once, then null. forNode(null) yields nothing.
			public final XNode next() {
				try {
					return q;
				} finally {
					q= null;
				}
			}
		};
	}
}
