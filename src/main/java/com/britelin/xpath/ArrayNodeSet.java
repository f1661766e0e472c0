/*
 * Holds XNodes in an array that is filled up to count and is usually larger than that. It serves
 * both as an XPath node-set value and as a visitor that collects the nodes it is given. Nodes
 * enter through add, append or appendAll, which enlarge the array through grow or ensureCapacity.
 * The traversal helpers pass each node to a visitor or to an operator's selectNodes, stopping when
 * one returns true. The string and number conversions read only the first node, while min and max
 * scan them all.
 */
package com.britelin.xpath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* ArrayNodeSet stores a dynamic array of XNodes.  The array
* is typically oversized to make appending cheap.
*
* Note: ArrayNodeSet is NOT threadsafe.
*/
class ArrayNodeSet extends XMutableNodeSet {

    static final XNode[] EMPTY_NODES = new XNode[0];
    static final XSource[] EMPTY_SOURCES = new XSource[0];

    /**
     * count is the number of filled slots; the slots from count up to capacity are unused.
     */
    int count;
    int capacity;
    XNode nodes[];
    /**
     * Holds the string value of the first node, filled on the first asString call on a non-empty
     * set.
     */
    String cachedString;


    /**
     * Starts with a shared zero-length array; the first add grows it to 7 slots.
     */
    ArrayNodeSet() {this.nodes = EMPTY_NODES;}


    ArrayNodeSet(int count) {
        this.nodes = new XNode[count];
    }


    ArrayNodeSet(XNode node) {
        this.nodes = new XNode[]{node};
        // The set starts full, so the next add grows it to 7 + 1 + 0 = 8 slots.
        this.count = this.capacity = 1;
    }


    ArrayNodeSet(NodeSet nodeSet) {
        this(nodeSet.getLength());
        for (int i=0; i<nodeSet.getLength(); ++i) {
            this.add(nodeSet.xitem(i));
        }
    }


    ArrayNodeSet(ArrayNodeSet copyFrom) {
        this(copyFrom.getLength());
        this.appendAll(copyFrom);
    }


    ArrayNodeSet(DynamicContext env, NodeList extNodeList) {
        this(extNodeList.getLength());
        int extCapacity = extNodeList.getLength();
        // Reserves room for every list item up front, so the adds below need not grow the array
        // one step at a time.
        if (this.count + extCapacity > this.capacity) {
            this.ensureCapacity(this.count+extCapacity);
        }
        for (int i = 0; i < extCapacity; i++) {
            this.add(env.getXNode(extNodeList.item(i)));
        }
    }


    public final int getValueType() {return XValue.XNODESET;}

    /**
     * {@inheritDoc}
     */
    public final boolean isNodeSet() {return true;}

    /**
     * {@inheritDoc}
     */
    public final NodeSet asNodeSet() {return this;}


    /**
     * ArrayNodeSet overrides this method to return
     * itself as its internal node set representation.
     */
    final ArrayNodeSet asInternalSet() {return this;}

    /**
     * Returns the string value of the first node in the
     * set.
     */
    public final String asString() {
        if (this.count == 0) return "";
        if (this.cachedString == null) {
            this.cachedString = XValue.asString(this.nodes[0]);
        }
        return this.cachedString;
    }


    /**
     * {@inheritDoc}
     */
    public final boolean asBoolean() {
        return this.count > 0;
    }

    /**
     * {@inheritDoc}
     */
    public final double asNumber() {
        // An empty set converts to NaN; otherwise only the first node's number counts.
        if (this.count == 0) return Double.NaN;
        return XValue.asNumber(this.nodes[0]);
    }

    /**
     * {@inheritDoc}
     */
    public final double min() {
        if (this.count == 0) return Double.NaN;
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i<this.count; i++) {
            double d = XValue.asNumber(this.nodes[i]);
            // A NaN value never passes this comparison, so it never replaces the running minimum.
            if (d < min) min = d;
        }
        return min;
    }

    /**
     * {@inheritDoc}
     */
    public final double max() {
        if (this.count == 0) return Double.NaN;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i<this.count; i++) {
            double d = XValue.asNumber(this.nodes[i]);
            if (d > max) max = d;
        }
        return max;
    }

    /**
     * {@inheritDoc}
     */
    public final Node item(int index) {
        // An index outside the array is caught and returned as null.
        try {
            return this.nodes[index];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public final XNode xitem(int index) {
        try {
            return this.nodes[index];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * For an ArrayNodeSet, this value is known.
     */
    public final int getLength() {return this.count;}

    final int binarySearch(XNode lookFor, int lowIndex, int highIndex) {
        while (lowIndex <= highIndex) {
            // The nodes between lowIndex and highIndex must already be in document order for the
            // halving to be valid.
            int mid = (lowIndex + highIndex) >> 1;
            switch (nodes[mid].compareDocOrder(lookFor)) {
            case -1:
                lowIndex = mid + 1;
                break;
            case 0:
                return mid;
            case 1:
                highIndex = mid - 1;
                break;
            default:
                throw new RuntimeException("OOPS: should not happen");
            }
        }
        // When the node is not found, the insertion point p is encoded as -(p+1), which is always
        // negative; for example, a node that falls between indices 1 and 2 gives -3.
        return -( lowIndex + 1);
    }


    public int indexOf(XNode lookFor) {
        for (int i = 0; i < this.count; i++) {
            if (this.nodes[i].equals(lookFor)) return i;
        }
        // When nothing matches, the result is -count-1, the code for inserting after the last
        // node. Matching here uses equals, not document order.
        return -this.count-1;
    }


    public final boolean visit(XNode xnode) {
        this.add(xnode);
        // Returning false lets the caller keep traversing, so every visited node is collected.
        return false;
    }


    final boolean visitForward(XVisitor visitor) {
        int n = this.count;
        for (int i = 0; i < n; i++) {
            // A true result from the visitor stops the scan and is passed up to the caller.
            if (visitor.visit(this.nodes[i])) return true;
        }
        return false;
    }


    final boolean visitReverse(XVisitor visitor) {
        // The loop tests i before decrementing it, so it runs from count-1 down to 0.
        for (int i = this.count; i-->0;) {
            if (visitor.visit(this.nodes[i])) return true;
        }
        return false;
    }

    final boolean visitWith(Operator operator, XVisitor visitor) {
        // Without a real operator, the nodes themselves go to the visitor; otherwise each node
        // serves as the context for the operator's selection.
        return operator == null ||
                             operator==Operator.EMPTY_OP ?
                                     this.visitForward(visitor) :
                                     this.visitByOperator(operator, visitor);
    }


    private final boolean visitByOperator(Operator operator, XVisitor visitor) {
        int n = this.count;
        for (int i = 0; i < n; i++) {
            if (operator.selectNodes(this.nodes[i], visitor)) return true;
        }
        return false;
    }


    final boolean visitReverseWith(Operator operator, XVisitor visitor) {
        for (int i = this.count; i-->0;) {
            if (operator.selectNodes(this.nodes[i], visitor)) return true;
        }
        return false;
    }

    public void add(XSource xsource, Node node) {
        this.append(xsource, node);
    }


    /**
     * {@inheritDoc}
     */
    public void add(XNode xnode) {
        if (this.count == this.capacity) this.grow();
        this.nodes[this.count++] = xnode;
    }


    /**
     * {@inheritDoc}
     */
    public final void append(XNode xnode) {
        if (this.count == this.capacity) this.grow();
        this.nodes[this.count++] = xnode;
    }


    /**
     * {@inheritDoc}
     */
    public final void append(XSource xsource, Node node) {
        int nodeCount = this.count;
        if (nodeCount == this.capacity) {
            // This uses the same growth rule as grow: 10 full slots become 10 + 7 + 5 = 22, and
            // beyond 500000 nodes the step is a flat 200000.
            nodeCount += nodeCount > 500000 ? 200000 : 7 +(nodeCount >> 1);
            this.ensureCapacity(nodeCount);
        }
        // A node that is already an XNode is stored as is; any other DOM node is wrapped in an
        // XNodeProxy together with its source.
        this.nodes[this.count++] = node instanceof XNode ?
        (XNode)node : new XNodeProxy(xsource, node);
    }


    void appendAll(ArrayNodeSet appendSet) {
        int appendCount = appendSet.count;
        if (this.count + appendCount > this.capacity) {
            this.ensureCapacity(this.count + appendCount);
        }
        // Only the filled prefix of the other set's array is copied.
        System.arraycopy(appendSet.nodes, 0, this.nodes, this.count, appendCount);
        this.count += appendCount;
    }

    public final XSource source(int position) {
        try {
            // A position without a node is caught and yields null.
            return this.nodes[position].xsource();
        } catch (Exception ex) {
            return null;
        }
    }


    final void reverseInPlace() {
        if (this.count < 2) return;
        int mirrorCount = this.count - 1;
        // For example, with 5 nodes mirrorCount is 4 and halfCount is 2, so slot 0 swaps with 4
        // and slot 1 with 3, while the middle node stays.
        int halfCount = this.count>>1;
        for (int i = 0; i<halfCount; i++) {
            XNode nodeSwap = this.nodes[i];
            this.nodes[i] = this.nodes[mirrorCount - i];
            this.nodes[mirrorCount - i] = nodeSwap;
        }
    }


    final void grow() {
        // With count 0 this gives 7 slots, and with count 10 it gives 22.
        int newCap = this.count > 500000 ?
        this.count + 200000 : 7 + this.count + (this.count >> 1);
        this.ensureCapacity(newCap);
    }


    final void ensureCapacity(int targetCapacity) {
        // targetCapacity must be at least count, or the copy fails.
        XNode[] newNodes = new XNode[targetCapacity];
        System.arraycopy(this.nodes, 0, newNodes, 0, this.count);
        this.nodes = newNodes;
        this.capacity = targetCapacity;
    }


    public String toString() {
        return "XNodeSet[size="+this.count+"]";
    }


    public ArrayNodeSet toDocOrder() {
        // Zero or one node is already in order, so the set itself is returned rather than a copy.
        if (this.count < 2) return this;
        SortedNodeSet docOrderSet = new SortedNodeSet(this.count);
        for (int i=0; i<this.count; i++) {
            docOrderSet.add(this.nodes[i]);
        }
        return docOrderSet;
    }


} // ArrayNodeSet
