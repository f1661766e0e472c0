/*
 * Resolves XPath functions by name and optional namespace through a chain of libraries, where each
 * lookup falls back to the parent when the local tables miss. The root library is built during
 * class initialization with the core functions and is the default parent of libraries made with
 * the no-argument constructor. The static block then loads optional function classes and
 * instantiates plugin providers, logging any that are missing or fail. A namespaced lookup that
 * finds no registered function may map some namespaces to reflective Java calls.
 */
package com.britelin.xpath;

import com.britelin.plugin.APIS;
import com.britelin.plugin.Component;
import com.britelin.plugin.PluginRegistry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A hierarchy of XPath function libraries.
 * Functions and extension namespaces not found in a library are looked up in its parent.
 */
public class XFunctionLibrary {
	final static String JAVA_EXTENSION_NAMESPACE= "http://britelin.com/xpath/extension-functions/java";
	/**
	 * Declared before the static block, so the root already exists while the optional classes and
	 * plugins load.
	 */
	final static XFunctionLibrary flib= new XFunctionLibrary(true);
	
	private XFunctionLibrary parent;
	private Hashtable functionNamespaces;
	/**
	 * Keys are the bare local name or "name ns" joined by one space; null until the first
	 * addFunction, except in the root.
	 */
	private Hashtable functions;
	
	static {
		//  load the optional function libraries
		String[] options= {
			"com.britelin.pdom.XFunctions",
			"com.britelin.pdom.collection.XFunctions",
			"com.britelin.ptools.xpath.EXSLTFunctions",
			"com.britelin.ptools.xpath.XQueryFunctions",
			"com.britelin.ptools.xpath.XFunctions",
			"com.britelin.ptools.xpath.PCFunctions"
		};
		for (int i= 0; i < options.length; i++) {
			if (com.britelin.util.ClassLoaderUtil.loadClass(options[i]) == null) {
				XPath.logger.info("XFunctionLibrary", "init: Extension functions '" + options[i] + "' not available!", null);
			}
		}
		//  Load extensions using the Plugin-Framework
		
		Component.Iterator services= PluginRegistry.getComponents(APIS.XPathExtensionFunctionProvider.class);
		for (Component service= services.next(); service != null; service= services.next()) {
			try {
				service.getInstance();
			} catch (RuntimeException ex) {
				XPath.logger.error("XFunctionLibrary", "Could not instantiate XPath extension: "
					+ service.getQualifiedName(),
					ex
				);
			}
		}
	}
	
	public static XFunctionLibrary getRoot() {
		return flib;
	}
	
	public XFunctionLibrary() {
		// Chains to the root as parent.
		this(flib);
	}
	
	public XFunctionLibrary(XFunctionLibrary parent) {
		this.parent= parent;
	}
	
	/**
	 * The flag only selects this signature; the root has no parent.
	 */
	private XFunctionLibrary(boolean root) {
		this.functions= new Hashtable();
		new CoreFunctions(functions, this);
	}
	
	public String getFunctionExtensionNamespace(String name) {
		String ns= null;
		if (functionNamespaces != null) {
			ns= (String) functionNamespaces.get(name);
		}
		// A local mapping shadows any parent mapping for the same name.
		return ns == null && parent != null ? parent.getFunctionExtensionNamespace(name) : ns;
	}

	public void addFunctionExtensionNamespace(String name, String ns) {
		if (functionNamespaces == null) {
			functionNamespaces= new Hashtable(19);
		}
		functionNamespaces.put(name, ns);		
	}
	
	public void addFunction(String name, XFunction f) {
		addFunction(null, name, f);
	}

	public void addFunction(String ns, String name, XFunction f) {
		if (functions == null) {
			functions= new Hashtable();
		}
		if (ns == null) {
			functions.put(name, f);
		} else {
			// For example, addFunction("urn:a", "f", g) stores g under "f urn:a", the key
			// getFunction rebuilds.
			functions.put(name + ' ' + ns, f);
		}
	}
	

	public XFunction getFunction(String ns, String name) {
		if (ns == null) {
			return _getFunction(name);
		}
			
		// Registered functions, in this library or any ancestor, take precedence over reflective
		// ones.
		XFunction f= _getFunction(name + ' ' + ns);
		if (f != null) return f;

		// Java extension functions
		if (JAVA_EXTENSION_NAMESPACE.equals(ns)) {
			return ReflectionFunctions.createFunction(name);
		}
		
		if (ns.startsWith("xalan://")) {
			// className is the text after the last '/', and is empty when the namespace ends with
			// '/'.
			String className= ns.substring(ns.lastIndexOf('/') + 1);
			int ix= name.lastIndexOf('.');
			if (ix < 0) {
				if (className.length() == 0) {
					return ReflectionFunctions.createInstanceMethodFunction(name);
				}
				if ("new".equals(name)) {
					return ReflectionFunctions.createConstructorFunction(className);
				}
				
				return ReflectionFunctions.createMethodCallFunction(className, name);
			}

			if (className.length() > 0) {
				// For example, a namespace ending "/java.util" with name "Date.new" gives class
				// "java.util.Date" and a constructor.
				className= className + '.' + name.substring(0, ix);	
			} else {
				className= name.substring(0, ix);
			}
			
			name= name.substring(ix + 1);
			if ("new".equals(name)) {
				return ReflectionFunctions.createConstructorFunction(className);
			}
			
			return ReflectionFunctions.createStaticMethodFunction(className, name);
			
		} else if (ns.equals("http://xml.apache.org/xalan/java") ||
			ns.equals("http://xml.apache.org/xslt/java")
		) {
			// For example, "java.lang.Math.max" splits into class "java.lang.Math" and static
			// method "max"; a name with no dot is treated as an instance method.
			int ix= name.lastIndexOf('.');
			if (ix < 0)
				// localName is an instance method
				return ReflectionFunctions.createInstanceMethodFunction(name);

			String className= name.substring(0, ix);
			name= name.substring(ix+1);
			if ("new".equals(name)) {
				return ReflectionFunctions.createConstructorFunction(className);
			}
			return ReflectionFunctions.createStaticMethodFunction(className, name);
		}
		
		// Any other namespace without a registered function resolves to null.
		return null;
	}
	
	final XFunction _getFunction(String name) {
		XFunction f= null;
		if (functions != null) {
			f= (XFunction) functions.get(name);
		}
		// Recurses up the parent chain until a hit or the root.
		return f == null && parent != null ? parent._getFunction(name) : f;
	}
	
	public XFunction getFunction(String name) {
		return _getFunction(name);
	}
	

	public XFunctionLibrary getParent() {
		return parent;
	}

	public Enumeration getFunctions() {
		// Lists only this library's own keys, not its parents'; if nothing was added, the
		// enumeration is empty.
		return functions == null ? new Hashtable().keys() : functions.keys();
	}
}
