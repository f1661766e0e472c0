/*
 * Holds the state of one XPath evaluation: the context node, position and size, attributes, parser
 * factories, a general object stack and a per-document cache of XSource objects. A static
 * InheritableThreadLocal records which context is active on the current thread, so static callers
 * such as get and getLogger can reach it. activate and deactivate nest through a depth counter,
 * and each eval, evalNodeSet, evalVisitor, evalBoolean, evalNumber, evalString and matches method
 * activates the context on its outermost call and restores the previous one afterwards. Overloads
 * that take names push expression values before evaluating and pop them afterwards, even on
 * exceptions. Plain DOM nodes are wrapped as XNodeProxy objects, with the XSource found or created
 * for their owner document.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;
import com.britelin.plugin.PluginRegistry;
import com.britelin.util.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dynamic Context.  The currently active context is held in an
 * <code>InheritableThreadLocal</code>.
 */
public abstract class DynamicContext {

    /**
     * Create a DynamicContext without a context node.
     */
    public DynamicContext() {}

    /**
     * Create a DynamicContext context with the specified context node.
     *
     * @param source The source of the context node.
     * @param node A reference to the context node.
     */
    public DynamicContext(XSource source, Node node) {
	// Field initializers have already run here, so createDocumentOrderIndices and
	// createSignatureIndices are still true if resolveSource has to create a source.
	this.contextNode = getXNode(source, node);
    }

    /**
     * active dynamic context
     */
    private static final InheritableThreadLocal contextHolder;
    /**
     * context that was active before this one was activated
     */
    private Object savedContext;
    /**
     * activation depth
     */
    private int activationDepth;

    /**
     * Only the outermost call saves the previously active context and installs this one; nested
     * calls just raise the depth, so each call must be paired with one deactivate.
     */
    public final void activate() {
	if (activationDepth++ == 0) {
	    savedContext = contextHolder.get();
	    contextHolder.set(this);
	}
    }

    /**
     * The saved context is restored only when the depth drops back to zero, so activate, activate,
     * deactivate leaves this context active until the second deactivate; savedContext is then
     * cleared so the old context is not kept reachable.
     */
    public final void deactivate() {
	if (--activationDepth == 0) {
	    contextHolder.set(savedContext);
	    savedContext = null;
	}
    }

    /**
     * Return the current context.
     */
    public static DynamicContext get() {
	return (DynamicContext) contextHolder.get();
    }

    /**
     * Set the current context, returning the old context
     */
    public static DynamicContext set(DynamicContext cx) {
	// Returning the old context lets a caller restore it later with reset(DynamicContext).
	DynamicContext result = (DynamicContext) contextHolder.get();
	contextHolder.set(cx);
	return result;
    }

    /**
     * Reset the current context to the one specified.
     */
    public static void reset(DynamicContext cx) {
	contextHolder.set(cx);
    }

    /**
     * Reset dynamic context to initial values.
     */
    public void reset() {
	// Activation depth, saved context, logger, factories and node factory are kept; because
	// cachedSources is cleared, the node factory document's mapping to RNS added by setNodeFactory
	// is also dropped.
	contextSize = 1;
	contextPosition = 1;
	contextNode = null;
	contextNodes = null;
	attrs = null;
	cachedSources = null;
	stack = EMPTY_STACK;
	stackCount = 0;
    }

    /**
     * Both are 1-based, so the defaults describe a single-node context in which isLast is true.
     */
    public int contextPosition = 1;
    public int contextSize = 1;

    /**
     * A reference to the context node.
     */
    public XNode contextNode;

    /**
     * A reference to the nodeSet being processed.
     */
    public NodeSet contextNodes;

    /**
     * Logger
     */
    protected Logger logger = XPath.logger;

    static {
	contextHolder = new InheritableThreadLocal();
    }

    public static final Logger getLogger() {
	DynamicContext ctx = get();
	// With no context active on this thread, the class-wide XPath logger is used.
	return ctx == null ? XPath.logger : ctx.logger;
    }

    public final void setLogger(Logger logger) {
	this.logger = logger;
    }

    public final boolean isLast() {
	return contextPosition == contextSize;
    }

    public abstract XValue getVariable(ExpandedName name);

    public abstract void setVariable(ExpandedName name, XValue xval);

    public abstract ArrayList getVariablesInScope();

    protected abstract void pushExpressionValues(ExpandedName[] names)
		throws XPathRuntimeException;

    protected abstract void popExpressionValues();

    protected abstract XValue getExpressionValue(int index);

    /**
     * Created lazily by setAttribute and stays null until a non-null value is stored.
     */
    HashMap attrs;

    /**
     * A null value removes the key instead of storing null; either way the previous value, or
     * null, is returned, and removal never creates the map.
     */
    public final Object setAttribute(Object k, Object value) {
	if (value == null) {
	    if (attrs != null)
		return attrs.remove(k);
	    return null;
	}
	if (attrs == null)
	    attrs = new HashMap();
	return attrs.put(k, value);
    }

    public final Object getAttribute(Object k) {
	return attrs == null ? null : attrs.get(k);
    }

    private DocumentBuilderFactory documentBuilderFactory;
    private SAXParserFactory saxParserFactory;

    public DocumentBuilderFactory getDocumentBuilderFactory()
		throws XPathRuntimeException {
	if (documentBuilderFactory == null)
	    try {
		// The factory is looked up by name in the plugin registry; validation is switched off
		// before the defaults are applied.
		DocumentBuilderFactory factory =
		    (DocumentBuilderFactory) PluginRegistry.
		    getInstance("DocumentBuilderFactory");
		factory.setValidating(false);
		setDocumentBuilderFactory(factory, true);
	    } catch (FactoryConfigurationError error) {
		throw new XPathRuntimeException("DocumentBuilderFactory creation failed: "
						+ error.getMessage());
	    }
	return documentBuilderFactory;
    }

    public void setDocumentBuilderFactory(DocumentBuilderFactory _df,
					  boolean defaults) {
	documentBuilderFactory = _df;
	// Entity expansion is forced even when defaults is false; the other settings are applied only
	// with defaults.
	_df.setExpandEntityReferences(true);
	if (defaults) {
	    _df.setIgnoringComments(false);
	    _df.setIgnoringElementContentWhitespace(true);
	    _df.setCoalescing(true);
	    _df.setNamespaceAware(true);
	}
    }

    private Document nodeFactory;

    public Document getNodeFactory() throws XPathRuntimeException {
	if (nodeFactory == null)
	    try {
		// The node factory is an empty document built with the configured builder factory, used
		// only to create new nodes such as text nodes.
		setNodeFactory(getDocumentBuilderFactory().newDocumentBuilder().newDocument());
	    } catch (ParserConfigurationException error) {
		throw new XPathRuntimeException("Could not instantiate NodeFactory: "
						+ error.getMessage());
	    }
	return nodeFactory;
    }

    public void setNodeFactory(Document doc) {
	this.nodeFactory = doc;
	if (cachedSources == null)
	    cachedSources = new HashMap();
	// Registering the document under RNS makes resolveSource treat nodes created from it as result
	// nodes instead of building a new source for them.
	cachedSources.put(doc, RNS);
    }

    public SAXParserFactory getSAXParserFactory()
		throws XPathRuntimeException {
	if (saxParserFactory == null)
	    try {
		setSAXParserFactory(SAXParserFactory.
				    newInstance(), true);
	    } catch (FactoryConfigurationError error) {
		throw new XPathRuntimeException("SAXPArserFactory creation failed: "
						+ error.getMessage());
	    }
	return saxParserFactory;
    }

    public void setSAXParserFactory(SAXParserFactory _sax, boolean defaults) {
	saxParserFactory = _sax;
	if (defaults) {
	    _sax.setNamespaceAware(true);
	    _sax.setValidating(false);
	    try {
		// Asks the parser to report namespace declarations as attributes; parsers that reject the
		// feature throw, and the exception is ignored so parsing still works without it.
		_sax.setFeature("http://xml.org/sax/features/namespace-prefixes",
				true);
	    } catch (Exception ignore) {
		// feature not supported by this parser
	    }
	}
    }

    public final DynamicContext setContext(XNode node) {
	this.contextNode = node;
	return this;
    }

    public final DynamicContext setContext(XSource source, Node node) {
	this.contextNode = getXNode(source, node);
	return this;
    }

    public final XNode getXNode(XSource source, Node node) {
	// A node that is already an XNode is returned unchanged and the given source is ignored; a
	// null source is resolved from the node's owner document.
	if (node instanceof XNode)
	    return (XNode) node;
	if (source == null)
	    source = resolveSource(node);
	return new XNodeProxy(source, node);
    }

    public final XNode getXNode(Node node) {
	if (node instanceof XNode)
	    return (XNode) node;
	return new XNodeProxy(resolveSource(node), node);
    }

    /**
     * XSource for nodes which are created by a constructor function or returned by an extension function
     */
    static final XSource RNS =
	new IndexedSource(null, false, false);

    /**
     * Unlike the shared RNS, each call returns a fresh source.
     */
    public static XSource getResultNodeSource() {
	return new IndexedSource(null, false, false);
    }

    /**
     * Get an XSource for nodes in the given document
     */
    public XSource getInputSource(Document doc) {
	// Not cached: each call creates a new source, unlike resolveSource, which reuses one per
	// document.
	return XSource.create(doc, createDocumentOrderIndices,
			      createSignatureIndices);
    }

    public final NodeSet getNodeSet(NodeList list) {
	if (list instanceof NodeSet)
	    return (NodeSet) list;
	else
	    return new ArrayNodeSet(this, list);
    }

    /**
     * A NodeSet that is not itself an XValue is wrapped in a new ArrayNodeSet through its NodeSet
     * constructor; any other NodeList goes through the constructor that also takes this context.
     */
    public final XValue getXValue(NodeList list) {
	if (list instanceof XValue)
	    return (XValue) list;
	if (list instanceof NodeSet)
	    return new ArrayNodeSet((NodeSet) list);
	return new ArrayNodeSet(this, list);
    }

    /**
     * Get the XNode wrapper of a Node which is created by a constructor function
     */
    public final XNode getXResult(Node node) {
	if (node instanceof XNode)
	    return (XNode) node;
	// Every result node shares the single RNS source.
	return new XNodeProxy(RNS, node);
    }

    /**
     * Create a text node wrapped as a result node.
     */
    public final XNode createTextNode(String text) {
	// May throw XPathRuntimeException, since it can lazily create the node factory and the builder
	// factory behind it.
	return getXResult(getNodeFactory().createTextNode(text));
    }

    /**
     * Cache of the XSource associated with each document, used to wrap nodes of
     * that document as XNodes.
     */
    HashMap cachedSources;

    /**
     * Look up or create the XSource for the document owning the given node.
     */
    private final XSource resolveSource(Node node) {
	if (cachedSources == null)
	    cachedSources = new HashMap();
	// A node with no owner document is taken to be the Document itself, so it is cast and used as
	// the cache key.
	Document doc = node.getOwnerDocument();
	if (doc == null)
	    doc = (Document) node;
	// The cache is keyed by Document, so every node of one document gets the same source once it
	// has been created.
	XSource result = (XSource) cachedSources.get(doc);
	if (result != null)
	    return result;
	// Whichever node of the document is seen first, the source is built for the document itself.
	result = XSource.create(doc,
					      createDocumentOrderIndices,
					      createSignatureIndices);
	cachedSources.put(doc, result);
	return result;
    }

    /**
     * Create <code>DocumentOrderIndex</code> for the context document.
     */
    boolean
	    createDocumentOrderIndices = true;

    /**
     * Changing this flag affects only sources created afterwards; sources already in cachedSources
     * keep their settings.
     */
    public boolean getCreateDocumentOrderIndices() {
	return createDocumentOrderIndices;
    }

    public void setCreateDocumentOrderIndices(boolean index) {
	this.createDocumentOrderIndices = index;
    }

    /**
     * Create a <code>SignatureIndex</code> for the context document.
     */
    boolean
	    createSignatureIndices = true;

    public boolean getCreateSignatureIndices() {
	return createSignatureIndices;
    }

    public void setCreateSignatureIndices(boolean index) {
	this.createSignatureIndices = index;
    }

    /**
     * Created lazily by getXPathFactory unless one is set explicitly.
     */
    XPathFactory
	    xPathFactory;

    public XPathFactory getXPathFactory() {
	if (xPathFactory == null) {
	    // The lazily created factory enables every option regardless of this context's
	    // createDocumentOrderIndices and createSignatureIndices flags.
	    xPathFactory = new XPathFactory();
	    xPathFactory.setCreateDocumentOrderIndices(true);
	    xPathFactory.setCreateSignatureIndices(true);
	    xPathFactory.setSupportSignatures(true);
	    xPathFactory.setRewriteQueries(true);
	}
	return xPathFactory;
    }

    public void setXPathFactory(XPathFactory xPathFactory) {
	this.xPathFactory = xPathFactory;
    }

    /**
     * general stack
     */
    static final Object[] EMPTY_STACK = new Object[0];
    Object[] stack = EMPTY_STACK;
    int stackCount;

    private final void growStack() {
	// The first push allocates 16 slots; later growth gives 1 + n + n/2, so 16 becomes 25, then
	// 38.
	if (stackCount == 0)
	    stack = new Object[16];
	else {
	    Object[] oldStack = stack;
	    stack = new Object[1 + oldStack.length + (oldStack.length >> 1)];
	    System.arraycopy(oldStack, 0, stack, 0, stackCount);
	}
    }

    public final void push(Object el) {
	if (stackCount == stack.length)
	    growStack();
	stack[stackCount++] = el;
    }

    public final void quickPop() {
	// Drops the top element without returning it; the stack must not be empty, and the slot is
	// nulled so the element is no longer referenced.
	stack[--stackCount] = null;
    }

    public final Object pop() {
	try {
	    // The finally block runs after the value is read, so the caller still gets the element
	    // while the vacated slot is cleared.
	    return stack[--stackCount];
	} finally {
	    stack[stackCount] = null;
	}
    }

    public final Object peek() {
	// Returns null on an empty stack, which cannot be told apart from a pushed null.
	return stackCount > 0 ? stack[stackCount - 1] : null;
    }

    /*
     * eval methods
     */

    final XValue eval(ExpandedName[] names, Operator expr) {
	// The values for names are pushed before evaluation and popped in finally, so the frames stay
	// balanced even when evaluation throws.
	pushExpressionValues(names);
	try {
	    return eval(expr);
	} finally {
	    popExpressionValues();
	}
    }

    final XValue eval(Operator expr) {
	// When already active, the expression is evaluated directly; otherwise this context is
	// installed for the duration, with the previous one held in a local rather than in
	// savedContext, and the depth is reset to zero afterwards.
	if (activationDepth > 0)
	    return expr.computeValue(contextNode);
	// activation
	activationDepth = 1;
	Object oldContext = contextHolder.get();
	contextHolder.set(this);
	try {
	    return expr.computeValue(contextNode);
	} finally {
	    // deactivation
	    activationDepth = 0;
	    contextHolder.set(oldContext);
	}
    }

    final NodeSet evalNodeSet(ExpandedName[] names, Operator expr,
			      boolean ordered) {
	// Same push, evaluate and pop bracketing as eval with names, returning a node set.
	pushExpressionValues(names);
	try {
	    return evalNodeSet(expr, ordered);
	} finally {
	    popExpressionValues();
	}
    }

    final NodeSet evalNodeSet(Operator expr, boolean ordered) {
	// The ordered flag is passed to the operator unchanged; activation follows the same pattern as
	// eval(Operator).
	if (activationDepth > 0)
	    return expr.getNodeSetValue(contextNode, ordered);
	// activation
	activationDepth = 1;
	Object oldContext = contextHolder.get();
	contextHolder.set(this);
	try {
	    return expr.getNodeSetValue(contextNode, ordered);
	} finally {
	    // deactivation
	    activationDepth = 0;
	    contextHolder.set(oldContext);
	}
    }

    final boolean evalVisitor(ExpandedName[] names, Operator op,
			      XVisitor visitor, boolean ordered) {
	// Values are bound around the visitor run in the same way as for the other name-taking
	// overloads.
	pushExpressionValues(names);
	try {
	    return evalVisitor(op, visitor, ordered);
	} finally {
	    popExpressionValues();
	}
    }

    final boolean evalVisitor(Operator op, XVisitor visitor,
			      boolean ordered) {
	// The result of the visitor run is returned as is; activation follows the same pattern as
	// eval(Operator).
	if (activationDepth > 0)
	    return op.evalVisitorOrdered(contextNode, visitor, ordered);
	// activation
	activationDepth = 1;
	Object oldContext = contextHolder.get();
	contextHolder.set(this);
	try {
	    return op.evalVisitorOrdered(contextNode, visitor, ordered);
	} finally {
	    // deactivation
	    activationDepth = 0;
	    contextHolder.set(oldContext);
	}
    }

    final boolean evalBoolean(ExpandedName[] names, Operator expr) {
	// Binds the values for names around a boolean evaluation and pops them even on failure.
	pushExpressionValues(names);
	try {
	    return evalBoolean(expr);
	} finally {
	    popExpressionValues();
	}
    }

    final boolean evalBoolean(Operator expr) {
	// Activates this context only on the outermost evaluation and restores the previous context in
	// finally.
	if (activationDepth > 0)
	    return expr.evalBoolean(contextNode);
	// activation
	activationDepth = 1;
	Object oldContext = contextHolder.get();
	contextHolder.set(this);
	try {
	    return expr.evalBoolean(contextNode);
	} finally {
	    // deactivation
	    activationDepth = 0;
	    contextHolder.set(oldContext);
	}
    }

    final double evalNumber(ExpandedName[] names, Operator expr) {
	// Binds the values for names around a numeric evaluation and pops them even on failure.
	pushExpressionValues(names);
	try {
	    return evalNumber(expr);
	} finally {
	    popExpressionValues();
	}
    }

    final double evalNumber(Operator expr) {
	// Activates this context only on the outermost evaluation and restores the previous context in
	// finally.
	if (activationDepth > 0)
	    return expr.evalNumber(contextNode);
	// activation
	activationDepth = 1;
	Object oldContext = contextHolder.get();
	contextHolder.set(this);
	try {
	    return expr.evalNumber(contextNode);
	} finally {
	    // deactivation
	    activationDepth = 0;
	    contextHolder.set(oldContext);
	}
    }

    final String evalString(ExpandedName[] names, Operator expr) {
	// Binds the values for names around a string evaluation and pops them even on failure.
	pushExpressionValues(names);
	try {
	    return evalString(expr);
	} finally {
	    popExpressionValues();
	}
    }

    final String evalString(Operator expr) {
	// Activates this context only on the outermost evaluation and restores the previous context in
	// finally.
	if (activationDepth > 0)
	    return expr.evalString(contextNode);
	// activation
	activationDepth = 1;
	Object oldContext = contextHolder.get();
	contextHolder.set(this);
	try {
	    return expr.evalString(contextNode);
	} finally {
	    // deactivation
	    activationDepth = 0;
	    contextHolder.set(oldContext);
	}
    }

    /*
     * matches methods
     */

    final boolean matches(ExpandedName[] names, PathExpression expr) {
	// Binds the values for names around the pattern match, so the expression can read them by
	// index while matching.
	pushExpressionValues(names);
	try {
	    return matches(expr);
	} finally {
	    popExpressionValues();
	}
    }

    final boolean matches(PathExpression expr) {
	// Tests whether the context node matches the path expression, activating this context only if
	// no evaluation is already in progress.
	if (activationDepth > 0)
	    return expr.matches(contextNode);
	// activation
	activationDepth = 1;
	Object oldContext = contextHolder.get();
	contextHolder.set(this);
	try {
	    return expr.matches(contextNode);
	} finally {
	    // deactivation
	    activationDepth = 0;
	    contextHolder.set(oldContext);
	}
    }
}
