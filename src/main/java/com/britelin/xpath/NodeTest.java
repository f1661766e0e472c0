/*
 * Defines the node tests of location steps. Each subclass answers matches for a single node, while
 * the other queries describe the test as a whole: node type, attribute selection, priority,
 * signature and bitmask. Shared singletons cover the kind tests and wildcards, and the name,
 * prefix and processing-instruction tests are built per step. combine forms unions, reusing an
 * existing test when one absorbs the other and otherwise building a UnionTest or an anonymous
 * two-name test. Names and prefixes are interned in the constructors, so tests compare them with
 * ==. Prefixed tests compare against a resolvedNamespace that stays null until
 * setResolvedNamespace is called.
 */
package com.britelin.xpath;

import com.britelin.util.dom.Signature;
import org.w3c.dom.Node;

/**
Node test of a location step.
*/
public abstract class NodeTest
{
	NodeTest parent;

    /**
     * The only per-node check; every other query describes the test without looking at a node.
     */
    abstract public boolean matches(XNode n);

//// Static Instances 

    public static final NodeTest PI_TEST = new NodeTestBase()
        {
        	public final boolean matches(XNode n) {
                return n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
        	}
            public String toString() {
                return "processing-instruction()";
            }
            boolean isKindTest() {
                return true;
            }
            // matchesNodeType mirrors matches using only a DOM node type code.
            boolean matchesNodeType(short nodeType)
            {
                return nodeType == Node.PROCESSING_INSTRUCTION_NODE;
            }
        }
    ;
    
    public static final NodeTest COMMENT_TEST = new NodeTestBase()
        {
            public final boolean matches(XNode n) {
                return n.getNodeType() == Node.COMMENT_NODE;
            }
            public String toString() {
                return "comment()";
            }
            boolean isKindTest() {
                return true;
            }
            boolean matchesNodeType(short nodeType)
            {
                return nodeType == Node.COMMENT_NODE;
            }
        }
    ;
    
    public static final NodeTest TEXT_TEST = new NodeTestBase()
        {
            public final boolean matches(XNode n) {
                // matches defers to xIsText, while matchesNodeType accepts both the text and the
                // CDATA type codes.
                return n.xIsText();
            }
            public String toString() {
                return "text()";
            }
            boolean isKindTest() {
                return true;
            }
            boolean matchesNodeType(short nodeType)
            {
                return nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE;
            }
        }
    ;
    
    public static final NodeTest NODE_TEST = new NodeTestBase()
        {
            // Accepts every node and keeps the base defaults, so matchesNodeType is true and
            // isKindTest is false.
            public final boolean matches(XNode n) {
                return true;
            }
            public String toString() {
                return "node()";
            }
        }
    ;
    
    public static final NodeTest ATTRIBUTE_WILDCARD = new NodeTestBase()
        {
            boolean matchesAttributes() {
                return true;
            }
            public final boolean matches(XNode n) {
                // Accepts attributes of any name; the attribute name and prefix tests return this
                // instance when combined with it.
                return n.xIsAttribute();
            }
            public String toString() {
                return "@*";
            }
            boolean isKindTest() {
                return true;
            }
            boolean matchesNodeType(short nodeType)
            {
                return nodeType == Node.ATTRIBUTE_NODE;
            }
        }
    ;
    
    public static final NodeTest ELEMENT_WILDCARD = new NodeTestBase()
        {
            public final boolean matches(XNode n) {
                return n.getNodeType() == Node.ELEMENT_NODE;
            }
            public String toString() {
                return "*";
            }
            long getBitmask() {
                return 0x01FFFFFFFFFFFFFFL;
            }
            // Any ElementNameOnlyTest is absorbed because it only matches elements; other tests,
            // ElementNameTest included, fall through to the base union.
            NodeTest combine(NodeTest other) {
                if (other == this) return this;
                if (other instanceof ElementNameOnlyTest) return  this;
                return super.combine(other);
            }
            boolean matchesNodeType(short nodeType)
            {
                return nodeType == Node.ELEMENT_NODE;
            }
        }
    ;
    
    public static final NodeTest NAMESPACE_WILDCARD = new NodeTestBase()
        {
            public final boolean matches(XNode n) {
                // Accepts any namespace node; without overrides it is not a kind test, and
                // matchesNodeType stays true.
                return n.xIsNamespace();
            }
            public String toString() {
                return "namespace::*";
            }
        }
    ;

    
//// Public Attributes

    abstract double getPriority();
    
    /**
     * Prefixed tests return their prefix here. Tests without a prefix return null, and their
     * setResolvedNamespace does nothing.
     */
    String getNamespaceKey()
    {
        return null;
    }

    void setResolvedNamespace(String name) {}

    /** @return fingerprint used for direct element access. */ 
    long getSignature()
    {
        // Both this and getBitmask default to 0; name tests override them, and unions merge them
        // with AND and OR.
        return 0;
    }

    /** @return Signature of possible matches. */
    long getBitmask()
    {
        return 0;
    }
    
    /** @return the tested local name, or null. */
    String getLocalName() {
    	return null;
    }
    
    /** @return namespace resolved for {@link #getNamespaceKey()}. */
    String getResolvedNamespace() {
    	return null;
    }
    
    /**
     * Defaults to true, so tests that do not override it, such as NODE_TEST and NamespaceNameTest,
     * accept every type code.
     */
    boolean matchesNodeType(short nodeType)
    {
        return true;
    }
 
    /** @return true if this test selects attribute nodes. */
    boolean matchesAttributes()
    {
        return false;
    }
    
    boolean isKindTest()
    {
        return false;
    }
    
    
//// Operator methods

    /**
    Attempts to return union of two NodeTests.
    */
    NodeTest combine(NodeTest other)
    {
        // For example, TEXT_TEST.combine(COMMENT_TEST) yields UnionTest(TEXT_TEST, COMMENT_TEST)
        // and TEXT_TEST.combine(NODE_TEST) yields NODE_TEST. NODE_TEST.combine returns NODE_TEST
        // for any argument.
        if (other == this) return this;
        if (this != NODE_TEST && other != NODE_TEST) { 
            return new UnionTest(this, other);
        }
        return NODE_TEST; // match all
    }

    boolean isDisjointFrom(NodeTest other)
    {
        // Defaults to false, so a test only reports disjointness where a subclass establishes it.
        return false;
    }

    boolean covers(NodeTest other)
    {
        // Defaults to isSameTest, which itself defaults to identity; UnionTest and the two-name
        // test widen it.
        return this.isSameTest(other);
    }

    boolean isSameTest(NodeTest other)
    {
        return other == this;
    }
    
    
//// Base Classes

    abstract static class NodeTestBase extends NodeTest
    {
        double getPriority()
        {
            // Every singleton test shares the priority -0.5.
            return -0.5;
        }
    }
    
    abstract static class NameTest extends NodeTest
    {
        final String localName; 
                
		public String toString() {
			return localName;
		}
		
		NameTest(String name) {
			// The name is interned so that tests can compare names with ==; a null name throws
			// NullPointerException here.
			this.localName = name.intern();
		}

		double getPriority()
        {
            return 0;
        }
		
        String getLocalName() {
        	return localName;
        }
        String getResolvedNamespace() {
        	return null;
        }

    }
    
    public abstract static class QualifiedNameTest extends NodeTest
    {
        final String prefix;
        final String localName;
        String resolvedNamespace;

        public QualifiedNameTest(String prefix, String localName)
        {
            // Both parts are interned for == comparisons, so neither may be null.
            this.prefix = prefix.intern();
            this.localName = localName.intern();
        }
        
        final String getNamespaceKey()
        {
            return prefix;
        }

        final void setResolvedNamespace(String uri)
        {
            // Interned when non-null, so resolved URIs can be compared with ==.
            this.resolvedNamespace = uri == null ? null : uri.intern();
        }

        public final String toString()
        {
            return new StringBuffer().append(prefix).append(":").append(localName).toString();
        }
        
        double getPriority() {
            return 0;
        }
        
        String getLocalName() {
        	return localName;
        }
        String getResolvedNamespace() {
        	return resolvedNamespace;
        }
    }
    
    public abstract static class PrefixedNameTest extends NodeTest
    {
        final String prefix;
        String resolvedNamespace;

        public PrefixedNameTest(String prefix)
        {
            this.prefix = prefix.intern();
        }
        
        final String getNamespaceKey()
        {
            return prefix;
        }
        
        final void setResolvedNamespace(String uri)
        {
            this.resolvedNamespace = uri == null ? null : uri.intern();
        }

        public final String toString()
        {
            return new StringBuffer().append(prefix).append(":*").toString();
        }
    }

    
//// Subclasses

    static final class UnionTest extends NodeTest
    {
        /**
         * Union of two arbitrary tests; each query is answered from both sides.
         */
        final NodeTest left;
        final NodeTest right;

        UnionTest(NodeTest left, NodeTest right)
        {
            this.left = left;
            this.right = right;
        }

        boolean isKindTest()
        {
            // A kind test only if both sides are kind tests.
            return left.isKindTest() && right.isKindTest();
        }
        
        boolean matchesAttributes()
        {
            return left.matchesAttributes() || right.matchesAttributes();
        }
        
        boolean matchesNodeType(short nodeType)
        {
            return left.matchesNodeType(nodeType) || right.matchesNodeType(nodeType);
        }
        
        double getPriority()
        {
            // Takes the lower priority: a union of a targeted PI test (0) and comment() (-0.5)
            // reports -0.5.
            return Math.min(left.getPriority(), right.getPriority());
        }
        
        public final boolean matches(XNode n)
        {
            return left.matches(n) || right.matches(n);
        }

        long getSignature()
        {
            // Keeps only the bits both sides share, so if either side's signature is 0, the
            // union's signature is 0.
            return left.getSignature() & right.getSignature();
        }

        long getBitmask()
        {
            // Keeps the bits set on either side.
            return left.getBitmask() | right.getBitmask();
        }

        public String toString()
        {
            return new StringBuffer().append("(").append(left).append(")|(").
                append(right).append(")").toString();
        }

        boolean covers(NodeTest other)
        {
            return left.covers(other) || right.covers(other);
        }

        NodeTest combine(NodeTest other)
        {
            // For example, with this = UnionTest(A, B) and an unrelated singleton C, right.combine
            // gives UnionTest(B, C) and left.combine nests it as UnionTest(A, UnionTest(B, C)). A
            // C already covered by A or B returns this.
            if (covers(other)) {
                return this;
            }
            NodeTest node = right.combine(other);
            node = left.combine(node);
            return node;
        }

        boolean isDisjointFrom(NodeTest other)
        {
            // Disjoint only when both sides are disjoint from other.
            return left.isDisjointFrom(other) && right.isDisjointFrom(other);
        }
    }

    public static final class ElementNameOnlyTest extends NameTest
    {
        boolean isDisjointFrom(NodeTest other)
        {
            if (other instanceof ElementNameOnlyTest) {
                // Interned names are compared by reference: tests for a and b are disjoint, two
                // tests for a are not.
                return localName != ((ElementNameOnlyTest)other).localName;
            }
            // Other kinds of test decide for themselves; ELEMENT_WILDCARD, for example, uses the
            // base default and answers false.
            return other.isDisjointFrom(this);
        }

        public ElementNameOnlyTest(String localName)
        {
        	super(localName);
        }
        
        boolean matchesNodeType(short nodeType)
        {
            return nodeType == Node.ELEMENT_NODE;
        }
        
        public final boolean matches(XNode n)
        {
            // Passes a null namespace together with the interned local name.
            return n.xIsElementWithExpandedName(null, localName);
        }

        NodeTest combine(final NodeTest other)
        {
            // The wildcard absorbs the name and the same name returns this; a different name
            // yields an anonymous test that matches either name.
            if (other == ELEMENT_WILDCARD) return ELEMENT_WILDCARD;
            if (other instanceof ElementNameOnlyTest)
            {
                final ElementNameOnlyTest et = (ElementNameOnlyTest)other;
                if (et.localName == localName) return this;
                // use straightforward slow union
                return new NodeTest()
                {
                    // The other test's name and priority are stored when combine runs.
                    final String otherName = et.localName;
                    final double otherPriority = et.getPriority();

                    public final boolean matches(XNode n)
                    {
                        return n.xIsElementWithExpandedName(null, localName) ||
                        	n.xIsElementWithExpandedName(null, otherName);
                    }

                    long getSignature()
                    {
                        // The combined signature is the AND of both name signatures; the bitmask
                        // below is their OR.
                        return ElementNameOnlyTest.this.getSignature() & other.getSignature();
                    }

                    long getBitmask()
                    {
                        return ElementNameOnlyTest.this.getBitmask() | other.getBitmask();
                    }

                    boolean covers(NodeTest test)
                    {
                        // Covers exactly the two names it was built from.
                        return ElementNameOnlyTest.this.isSameTest(test) || 
                            et.isSameTest(test);
                    }

                    public String toString()
                    {
                        return new StringBuffer().append("")
                          .append(ElementNameOnlyTest.this).append("|").append(other).toString();
                    }

                    NodeTest combine(NodeTest other)
                    {
                        // Combining again with either name returns this and with * returns the
                        // wildcard; anything else becomes a UnionTest through the base combine.
                        if (covers(other)) return this;
                        if (other == ELEMENT_WILDCARD) return ELEMENT_WILDCARD;
                        return super.combine(other);
                    }

                    boolean isDisjointFrom(NodeTest other)
                    {
                        if (other instanceof ElementNameOnlyTest) {
                            // Disjoint from a name-only element test only if that name differs
                            // from both stored names; every other test gets false.
                            return ElementNameOnlyTest.this.localName != ((ElementNameOnlyTest)other).localName
                                && otherName != ((ElementNameOnlyTest)other).localName;
                        }
                        return false;
                    }

                    double getPriority()
                    {
                        // Both sides are name tests with priority 0, so this returns 0.
                        return Math.min(ElementNameOnlyTest.this.getPriority(), otherPriority);
                    }
                };
            }
            return super.combine(other);
        }

        boolean isSameTest(NodeTest other)
        {
            // Equal when other is a name-only element test with the same interned name; covers
            // relies on this.
            return (other instanceof ElementNameOnlyTest) && ((ElementNameOnlyTest)other).localName == localName;
        }

        long getSignature()
        {
            // The signature and the bitmask are both the element-name signature from
            // Signature.forElementName.
            return Signature.forElementName(localName);
        }

        long getBitmask()
        {
            return Signature.forElementName(localName);
        }

    }
    
    /** Matches elements by namespace and local name. */
    public final static class ElementNameTest extends QualifiedNameTest
    {
        public ElementNameTest(String prefix, String localName)
        {
            super(prefix, localName);
        }
        
        boolean matchesNodeType(short nodeType)
        {
            return nodeType == Node.ELEMENT_NODE;
        }
        
        public final boolean matches(XNode n)
        {
            // resolvedNamespace stays null until setResolvedNamespace is called.
            return n.xIsElementWithExpandedName(resolvedNamespace, localName);
        }

        NodeTest combine(NodeTest other)
        {
	        if (other == ELEMENT_WILDCARD) return ELEMENT_WILDCARD;
	        if (other instanceof ElementNameTest)
            {
	            ElementNameTest et = (ElementNameTest)other;
	            // This identity check compares prefixes rather than resolved URIs.
	            if (prefix == et.prefix && localName == et.localName) return this;
	        }
	        return super.combine(other);
	    }

        long getSignature()
        {
            // Only the local name feeds the signature, so a:x and b:x share one signature.
            return Signature.forElementName(localName);
        }
    }

    /** Matches attributes by namespace and local name. */
    public static final class AttributeNameTest extends QualifiedNameTest 
    {
        boolean matchesAttributes()
        {
            return true;
        }
        
        boolean isKindTest()
        {
            return true;
        }
        
        public AttributeNameTest(String prefix, String localName)
        {
        	super(prefix, localName);
        }

        boolean matchesNodeType(short nodeType)
        {
            return nodeType == Node.ATTRIBUTE_NODE;
        }
        
        public final boolean matches(XNode n)
        {
            return n.xIsAttributeWithExpandedName(resolvedNamespace, localName);
        }

        NodeTest combine(NodeTest other)
        {
            if (other == ATTRIBUTE_WILDCARD) return ATTRIBUTE_WILDCARD;
            if (other instanceof AttributeNameTest)
            {
                AttributeNameTest et = (AttributeNameTest)other;
                // Both are interned, and an unresolved prefix leaves null.
                if (resolvedNamespace == et.resolvedNamespace && localName == et.localName) return this;
            }
            return super.combine(other);
        }

        long getSignature()
        {
            // Uses the attribute-name signature, which is based on the local name alone.
            return Signature.forAttributeName(localName);
        }
    }
    
    public static final class AttributeNameOnlyTest extends NameTest
    { 
        public AttributeNameOnlyTest(String localName)
        {
        	super(localName);
        }

        boolean matchesNodeType(short nodeType)
        {
            return nodeType == Node.ATTRIBUTE_NODE;
        }
        
        boolean matchesAttributes()
        {
            return true;
        }

        boolean isKindTest()
        {
            return true;
        }
        
        public final boolean matches(XNode n)
        {
            // Matches an attribute by its local name, passing a null namespace.
            return n.xIsAttributeWithExpandedName(null, localName);
        }

        NodeTest combine(NodeTest other)
        {
            // The wildcard absorbs this test and the same interned name returns this; anything
            // else becomes a union.
            if (other == ATTRIBUTE_WILDCARD) return ATTRIBUTE_WILDCARD;
            if (other instanceof AttributeNameOnlyTest && ((AttributeNameOnlyTest)other).localName == localName) {
                return this;
            }
            return super.combine(other);
        }

        boolean isSameTest(NodeTest other)
        {
            return (other instanceof AttributeNameOnlyTest) &&
                ((AttributeNameOnlyTest)other).localName == localName;
        }

        long getSignature()
        {
            return Signature.forAttributeName(localName);
        }

        public String toString()
        {
            return localName;
        }
    }
    
    /** Matches attributes in the namespace bound to a prefix. */
    public static final class AttributePrefixTest extends PrefixedNameTest
    {
        boolean matchesAttributes()
        {
            return true;
        }
        
        boolean isKindTest() {
            return true;
        }
        
        public AttributePrefixTest(String prefix)
        {
            super(prefix);
        }
        
        boolean matchesNodeType(short nodeType)
        {
            return nodeType == Node.ATTRIBUTE_NODE;
        }
        
        public final boolean matches(XNode n)
        {
            // Accepts any attribute whose namespace URI is the one resolved for the prefix.
            return n.xIsAttribute() && n.xHasNamespaceURI(resolvedNamespace);
        }
        
        NodeTest combine(NodeTest other)
        {
	        if (other == ATTRIBUTE_WILDCARD) return ATTRIBUTE_WILDCARD;
	        if (other instanceof AttributePrefixTest) {
	            PrefixedNameTest e = (AttributePrefixTest)other;
	            // Tests with the same prefix collapse into this one.
	            if (prefix == e.prefix) return this;
	        }
	        return super.combine(other);
	    }
        
        double getPriority()
        {
            // The priority -0.25 lies between name tests (0) and the wildcard singletons (-0.5).
            return -0.25;
        }
    }

	public static final class ElementPrefixTest extends PrefixedNameTest
	{
        public ElementPrefixTest(String prefix)
        {
            super(prefix);
        }
        
        boolean matchesNodeType(short nodeType)
        {
            return nodeType == Node.ELEMENT_NODE;
        }
        
        public final boolean matches(XNode n)
        {
            // Element counterpart of the attribute prefix test: element type plus the resolved
            // namespace.
            return n.getNodeType() == Node.ELEMENT_NODE && n.xHasNamespaceURI(resolvedNamespace);
        }
        
        NodeTest combine(NodeTest other)
        {
	        if (other == ELEMENT_WILDCARD) return ELEMENT_WILDCARD;
	        if (other instanceof ElementPrefixTest) {
	            PrefixedNameTest e = (ElementPrefixTest)other;
	            if (prefix == e.prefix) return this;
	        }
	        return super.combine(other);
	    }
        
        double getPriority()
        {
            return -0.25;
        }
    }

    public static final class NamespaceNameTest extends PrefixedNameTest
    {
        public NamespaceNameTest(String prefix)
        {
            super(prefix);
        }
        
        public final boolean matches(XNode n)
        {
            if (!n.xIsNamespace()) return false;
            // Compares the namespace node's string value with the resolved URI; while none is
            // resolved, equals(null) is false, so nothing matches.
            return n.xstring().equals(resolvedNamespace);
        }
        
        double getPriority()
        {
            return -0.25;
        }
    }

    public static final class ProcessingInstructionTest extends NodeTest
    {
        final String target;

        public ProcessingInstructionTest(String target)
        {
            this.target = target;
        }
        
        boolean matchesNodeType(short nodeType)
        {
            return nodeType == Node.PROCESSING_INSTRUCTION_NODE;
        }
        
        public final boolean matches(XNode n)
        {
            // xIsPI does the target comparison; the target is stored as given, not interned.
            return n.xIsPI(target);
        }

        public String toString()
        {
            return "processing-instruction('" + target + "')";
        }
        
        boolean isKindTest()
        {
            return true;
        }
        
        double getPriority()
        {
            // Priority 0, like the name tests, unlike the -0.5 of the untargeted
            // processing-instruction() singleton.
            return 0;
        }
    }
    
}
