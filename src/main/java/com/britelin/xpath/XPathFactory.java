/*
 * Holds the settings used to compile XPath queries and builds expressions, patterns and indexed
 * sources from them. Four boolean defaults are read once from Settings when the class loads. Each
 * new factory starts from those defaults plus a shared default URI resolver, and the setters
 * change only that instance. createExpression and createPattern pass the factory and its flags to
 * the query constructors, then wrap the result in a subclass chosen by its need for variables or a
 * dynamic context. The static newExpression and newPattern build a fresh default factory per call
 * and return null instead of throwing.
 */
package com.britelin.xpath;

import com.britelin.jaxp.PrefixResolver;
import com.britelin.jaxp.URIResolver;
import com.britelin.settings.Settings;

import java.util.Enumeration;

import org.w3c.dom.Node;

public class XPathFactory extends XFunctionLibrary {

	static final String className			 = "com.britelin.xpath.XPathFactory";

	static final boolean rewriteQueriesDefault			= Settings.getSettingBoolean(className, "RewriteQueries", true);
	static final boolean supportSignaturesDefault		= Settings.getSettingBoolean(className, "SupportSignatures", true);
	static final boolean createDocumentOrderIndicesDefault		= Settings.getSettingBoolean(className, "CreateDocumentOrderIndices", true);
	static final boolean createSignatureIndicesDefault		= Settings.getSettingBoolean(className, "CreateSignatureIndices", true);

	static final javax.xml.transform.URIResolver defaultUriResolver = URIResolver.newInstance();
	javax.xml.transform.URIResolver uriResolver = defaultUriResolver;

	boolean defaultsActive = true;
	boolean rewriteQueries		= rewriteQueriesDefault;
	boolean supportSignatures		= supportSignaturesDefault;
	boolean createDocumentOrderIndices		= createDocumentOrderIndicesDefault;
	boolean createSignatureIndices		= createSignatureIndicesDefault;

	/**
	 * Copies the function library state through super, plus the resolver and every flag of f, so
	 * later setter calls on either factory leave the other unchanged.
	 */
	public XPathFactory (XPathFactory f) {
		super (f);
		this.uriResolver		= f.uriResolver;
		this.defaultsActive		= f.defaultsActive;
		this.rewriteQueries		= f.rewriteQueries;
		this.supportSignatures	= f.supportSignatures;
		this.createDocumentOrderIndices	= f.createDocumentOrderIndices;
		this.createSignatureIndices	= f.createSignatureIndices;
	}

	public XPathFactory () {
		super();
	}

	static {
		// Runs once at class load, after the static defaults above have been read, so it prints
		// the values actually in effect.
		if (XPath.verbose) {
			System.out.println("Default XPathFactory Settings:");
			System.out.println("  RewriteQueries             = "+rewriteQueriesDefault);
			System.out.println("  SupportSignatures          = "+supportSignaturesDefault);
			System.out.println("  CreateDocumentOrderIndices = "+createDocumentOrderIndicesDefault);
			System.out.println("  CreateSignatureIndices     = "+createSignatureIndicesDefault);
			System.out.println("  URIResolver                = "+defaultUriResolver.getClass());
		}
	}
	
	public static Enumeration getPredefinedFunctions() {
		return XFunctionLibrary.getRoot().getFunctions();
	}
	
	public boolean getRewriteQueries() {
		return rewriteQueries;
	}
	public void setRewriteQueries (boolean enable) {
		this.rewriteQueries = enable;
	}

	public boolean getSupportSignatures() {
		return supportSignatures;
	}
	public void setSupportSignatures (boolean enable) {
		this.supportSignatures = enable;
	}

	public final javax.xml.transform.URIResolver getURIResolver() {
		return uriResolver;
	}
	public final void setURIResolver (javax.xml.transform.URIResolver resolver) {
		this.uriResolver = resolver;
	}
	
	/**
	* If true, sources created by createXSource are indexed for document order.
	*/	
	public boolean getCreateDocumentOrderIndices () {
		return createDocumentOrderIndices;
	}
	public void setCreateDocumentOrderIndices (boolean enable) {
		this.createDocumentOrderIndices = enable;
	}

	/**
	* If true, sources created by createXSource are indexed for signature calculations.
	*/	
	public boolean getCreateSignatureIndices () {
		return createSignatureIndices;
	}
	public void setCreateSignatureIndices (boolean enable) {
		this.createSignatureIndices = enable;
	}

	public XSource createXSource (Node rootNode) {
		// Passes both index flags as they are at call time; changing them later does not affect
		// sources already created.
		return XSource.create(rootNode, createDocumentOrderIndices, createSignatureIndices);
	}		
	
	public XPathExpression createExpression (String query, PrefixResolver prefixResolver) throws XPathException {
		XPathExpression expression = new XPathExpression (this, query, rewriteQueries, supportSignatures, prefixResolver);
		// requiresDynamicContext is already true whenever requiredVariables is set. The inner test
		// therefore splits this branch into queries needing only a context, which are returned
		// unwrapped, and queries that also need variables, which get BoundExpression; every other
		// query gets ContextNodeExpression.
		if (expression.requiresDynamicContext()) {
			if (expression.requiredVariables == null) {
				return expression;
			} else {
				return new XPathExpression.BoundExpression(expression);
			}
		}
		return new XPathExpression.ContextNodeExpression(expression);
	}

	public XPathPattern createPattern (String query, PrefixResolver prefixResolver) throws XPathException {
		XPathPattern pattern = new XPathPattern (this, query, rewriteQueries, supportSignatures, prefixResolver);
		// Unlike createExpression, this ignores operator.requiresContext: variables give
		// VariablePattern, the parser-set dynamic flag alone keeps the base class, and neither
		// gives PlainPattern, which matches nodes without consulting a context.
		if (pattern.requiredVariables == null) {
			if (pattern.dynamicContextRequired) {
				return pattern;
			} else {
				return new XPathPattern.PlainPattern(pattern);
			}
		}
		return new XPathPattern.VariablePattern(pattern);
	}
	

	public static final XPathExpression newExpression (String query) {
		return newExpression(query, null);
	}
	/**
	 * A compile failure yields null rather than an exception, so callers must check the result.
	 */
	public static final XPathExpression newExpression (String query, PrefixResolver prefixResolver) {
		try {
			return (new XPathFactory()).createExpression(query, prefixResolver);
		} catch (XPathException e) {
			return null;
		}
	}
	public static final XPathPattern newPattern (String query) {
		return newPattern(query, null);
	}
	public static final XPathPattern newPattern (String query, PrefixResolver prefixResolver) {
		try {
			return (new XPathFactory()).createPattern(query, prefixResolver);
		} catch (XPathException e) {
			return null;
		}
	}
	
}
