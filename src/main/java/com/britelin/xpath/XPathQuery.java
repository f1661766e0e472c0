/*
 * Parses an XPath query string into an Operator tree and keeps the namespace and variable
 * information that belongs to it. The main constructor loads a parser from the registry, parses
 * with this object passed in, optionally rewrites the tree until a pass requests no recompiling,
 * and then binds every prefixed node test through resolvePrefixes. putNamespace, addPrefixBinding
 * and addRequiredVariable fill prefixMap, the prefixBindings chain and requiredVariables. The copy
 * constructor shares all of these with the wrapper subclasses. The remaining methods answer
 * context questions and print the parsed tree as XML.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.SerializerFactory;
import com.britelin.plugin.PluginRegistry;
import com.britelin.registry.Registry;
import com.britelin.util.logging.Logger;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XPathQuery implements PrefixResolver {

	final XPathFactory factory;
	final String queryString;
	Operator operator;
	ExpandedName requiredVariables[];
	NodeTest prefixBindings;
	
	Hashtable prefixMap;
	final URIResolver uriResolver;
	
	PrefixResolver prefixResolver;
	boolean recompiling;
	boolean dynamicContextRequired;
	
	public String toString() {
		return queryString+'='+operator.toString();
	}
	public String getQueryString() {
		return queryString;
	}

	XPathQuery (XPathFactory factory, String queryString,
	   boolean rewriteQueries, boolean supportSignatures, PrefixResolver prefixResolver) throws XPathException {

		this.prefixResolver = prefixResolver;

		// registry check on the first query and again after every further 100 queries
		if (logCountdown-- == 0) {
			Registry.check(3, 50352137);
			logCountdown = 100;
		}		
		this.factory = factory;
		this.uriResolver = factory.getURIResolver();
		this.queryString = queryString;
		// A null query is rejected before any parser is loaded.
		if (queryString == null) {
			throw new XPathException ("Query is undefined!");
		}
		
		try {
			// A new parser instance is created for each query from the class registered under
			// XPath-Parser; instantiation failures surface as XPathException.
			ExpressionParser parser = (ExpressionParser)Registry.lookupClass("XPath-Parser").newInstance();
			operator = parser.parse(new StringReader(queryString+'\n'), this);

			if (rewriteQueries) {
				// Repeats simplification until a pass ends with recompiling still false. Only
				// recompiling is reset before each pass; dynamicContextRequired keeps what the parse set.
				for (recompiling=true; recompiling;) {
					recompiling = false;
					operator = operator.simplified();
				}
			} else {
				// Unrewritten, the tree is still finished: predicates are taken out of their
				// filters and the query is marked as needing a dynamic context.
				operator.setQuery(this);
			}
			if (operator != null && supportSignatures) {
				operator.getBaseOrderKey();
			}

		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new XPathException (e.getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new XPathException (e.getMessage());
		} catch (ParseException2 e) {
			throw new XPathException ("'"+queryString+"' : "+e.getMessage());
		} catch (ParseError e) {
			throw new XPathException ("'"+queryString+"' : "+e.getMessage());
		} catch (XPathRuntimeException e) {
			throw new XPathException (e.getMessage());
		}		
		// Runs outside the try block, so an undeclared prefix escapes as an unchecked
		// XPathRuntimeException rather than XPathException.
		resolvePrefixes(prefixResolver);
	}
	
	/**
	 * Shares operator, prefix map, prefix bindings and the variable array by reference with query,
	 * so wrappers built by the factory work on the same parsed tree; recompiling is not copied.
	 */
	XPathQuery (XPathQuery query) {
		this.factory = query.factory;
		this.prefixMap = query.prefixMap;
		this.prefixBindings = query.prefixBindings;
		this.extensionNamespaceUsed = query.extensionNamespaceUsed;
		this.operator = query.operator;
		this.prefixResolver = query.prefixResolver;
		this.queryString = query.queryString;
		this.dynamicContextRequired = query.dynamicContextRequired;
		this.uriResolver = query.uriResolver;
		this.requiredVariables = query.requiredVariables;
	}
	
	boolean extensionNamespaceUsed;
	/**
	 * Lookup order is the external resolver, then the query's own prefix map, then the factory's
	 * function library; the call also makes requiresPrefixResolver return true.
	 */
	public final String getFunctionExtensionNamespace (String prefix) {
		extensionNamespaceUsed = true;

		String namespaceUri = null;
		if (prefixResolver != null) {
			namespaceUri = prefixResolver.getNamespaceForPrefix(prefix);
		}
		if (namespaceUri == null && prefixMap != null) {
			namespaceUri = (String)prefixMap.get(prefix);
		}
		if (namespaceUri == null) {
			namespaceUri = factory.getFunctionExtensionNamespace(prefix);
		}
		return namespaceUri;
	}

	public final String getNamespaceForPrefix (String prefix) {
		String namespaceUri = null;
		if (prefixResolver != null) {
			namespaceUri = prefixResolver.getNamespaceForPrefix(prefix);
		}
		if (namespaceUri == null && prefixMap != null) {
			namespaceUri = (String)prefixMap.get(prefix);
		}
		return namespaceUri;
	}

	
	public final PrefixResolver getPrefixResolver() {
		return prefixResolver;
	}

	/**
	 * Walks the chain from the most recently added binding, since addPrefixBinding pushes at the
	 * head. The xml and xmlns prefixes get their fixed namespaces without any lookup; other
	 * prefixes try the resolver, then prefixMap. An unknown prefix throws, and bindings met
	 * earlier in the walk stay set.
	 */
	final void resolvePrefixes (PrefixResolver prefixResolver) {
		for (NodeTest prefixBinding=prefixBindings; prefixBinding != null; ) {
			String prefix = prefixBinding.getNamespaceKey();
			String namespaceURI = null;
			if (prefix == "xml") {
				namespaceURI = "http://www.w3.org/XML/1998/namespace";
			} else if (prefix == "xmlns") {
				namespaceURI = "http://www.w3.org/2000/xmlns/";
			} else {
				if (prefixResolver != null) {
					namespaceURI = prefixResolver.getNamespaceForPrefix(prefix);
				}
				if (namespaceURI == null && prefixMap != null) {
					namespaceURI = (String)prefixMap.get(prefix);
				}
			}
			if (namespaceURI == null) {
				throw new XPathRuntimeException ("Undeclared namespace context: "+prefix);
			}
			prefixBinding.setResolvedNamespace(namespaceURI);
			prefixBinding = prefixBinding.parent;
		}
	}
	public boolean requiresPrefixResolver() {
		return extensionNamespaceUsed || prefixBindings != null;
	}


	/**
	 * Returns the index of var, appending it when new; names are compared with ==, not equals.
	 * Adding a, b, a gives indices 0, 1, 0 and an array of length two, and each new name copies
	 * the array into one a slot longer.
	 */
	final int addRequiredVariable (ExpandedName var) {
		if (requiredVariables == null) {
			requiredVariables = new ExpandedName[] {var};
			return 0;
		} else {			
			int count = requiredVariables.length;
			for (int i=0; i<count; i++) {
				if (requiredVariables[i] == var) {
					return i;
				}
			}
			ExpandedName old[] = requiredVariables;
			requiredVariables = new ExpandedName[count+1];
			System.arraycopy(old, 0, requiredVariables, 0, count);
			requiredVariables[count] = var;
			return count;
		}		
	}
	/**
	 * Flattens the variables into pairs: variable i fills slots 2i and 2i+1, so two variables give
	 * {ns0, local0, ns1, local1}. Returns null, not an empty array, when there are none.
	 */
	public String[] getRequiredVariableBindings() {
		if (requiredVariables == null) {
			return null;
		}		
		int count = requiredVariables.length;
		String result[] = new String[count*2];
		for (int i=0; i<count; ) {
			ExpandedName var = requiredVariables[i];
			result[i<<1] = var.namespaceURI;
			result[1+(i++<<1)] = var.localName;
		}		
		return result;
	}
	public ExpandedName[] getRequiredVariables() {
		return requiredVariables;
	}
	


	/**
	 * Unlike requiresDynamicContext, this ignores whether the operator itself needs context, so
	 * both methods can return true for the same query.
	 */
	public final boolean supportsStaticContext() {
		return requiredVariables == null && !dynamicContextRequired;
	}		
	public final boolean requiresDynamicContext() {
		return dynamicContextRequired || requiredVariables != null || operator.requiresContext();
	}
	public final boolean requiresContextNodesInfo() {
		return operator.requiresContext();
	}
	public final void setContextNodesInfo(int currentPosition, int size) {
		throw new RuntimeException ("Deperecated: use DynamicContext.contextPosition and DynamicContext.contextSize instead");
	}

	public final void setStaticContext(XContext staticContext) {
	}

	public final synchronized boolean hasStaticContext() {
		return false;
	}
	public final XContext getCurrentXContext() {
		throw new XPathRuntimeException ("Deprecated: use DynamicContext.get() instead.");
	}	
	public final Logger getLogger () {
		return DynamicContext.getLogger();
	}
	public final XPathFactory getXPathFactory() {
		return factory;
	}
	public final int getCurrentContextNodesSize() {
		return DynamicContext.get().contextSize;
	}
	public final int getCurrentContextNodePosition() {
		return DynamicContext.get().contextPosition;
	}
	/**
	 * Creates the map on first use and interns the URI, so a null namespaceURI throws
	 * NullPointerException.
	 */
	final void putNamespace (String prefix, String namespaceURI) {
		if (prefixMap == null) {
			prefixMap = new Hashtable (11);
		}
		prefixMap.put (prefix, namespaceURI.intern());
	}
	
	/**
	 * Pushes nsTest onto the head of the chain through its parent field, which resolvePrefixes
	 * later follows.
	 */
	final void addPrefixBinding (NodeTest nsTest) {
		nsTest.parent = prefixBindings;
		prefixBindings = nsTest;
	}


	/**
	 * Compiles the query from the first argument or, with no arguments, from the first line of
	 * standard input, then prints the parsed tree as indented XML.
	 */
	public static void main(String[] args) throws Exception {
		String queryString;
		if (args.length == 0) {
			queryString = (new DataInputStream(System.in)).readLine();
		} else {
			queryString = args[0];
		}
		
		XPathFactory factory = new XPathFactory();
		XPathQuery query = factory.createExpression(queryString, null);
		Document doc = (Document) PluginRegistry.getInstance (Document.class);
		query.dump(doc);

		SerializerFactory serializerFactory = SerializerFactory.newInstance("XML");
		serializerFactory.setIndentationString("   ");
		Serializer toXml = serializerFactory.newSerializer(System.out);
		toXml.write(doc);
		toXml.close();
	}

	/**
	* Appends an XML representation of the parsed query to the document 'doc'.
	*/
	public void dump (Document doc) {
		// The element is appended directly to doc, so doc must not already have a document
		// element.
		Element element = doc.createElement ("xpath-query");
		doc.appendChild(element);
		element.setAttribute("query", queryString);
		operator.toXml(element);
	}

	/**
	 * Writes without an XML declaration and flushes rather than closes, leaving out open; any
	 * failure is rethrown as XPathRuntimeException.
	 */
	public void dump (OutputStream out) {
		try {
			Document doc = (Document) PluginRegistry.getInstance (Document.class);
			dump (doc);
			SerializerFactory serializerFactory = SerializerFactory.newInstance("XML");
			serializerFactory.setWriteProlog(false);
			serializerFactory.setIndentationString("  ");
			Serializer toXml = serializerFactory.newSerializer(out);
			toXml.write(doc);
	 		toXml.flush();
		} catch (Exception e) {
			throw new XPathRuntimeException(e.toString());
		}
	}

	static int logCountdown;
}
