package com.britelin.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Gives the components registered for a plugin API, as listed in components.properties beside
 * this class, and new instances of the JAXP DOM classes.
 */
public final class PluginRegistry {

	/** API binary class name to a comma-separated list of component class names. */
	private static final Properties components = new Properties();

	static {
		try (InputStream in = PluginRegistry.class.getResourceAsStream("components.properties")) {
			if (in != null) {
				components.load(in);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private PluginRegistry() {
	}

	/** @return the components listed for api; none when it has no entry */
	public static Component.Iterator getComponents(Class api) {
		String list = components.getProperty(api.getName(), "").trim();
		return new Component.Iterator(list.length() == 0 ? new String[0] : list.split("\\s*,\\s*"));
	}

	/**
	 * @return for "DocumentBuilderFactory", a new namespace-aware DocumentBuilderFactory on each
	 * call; null for other keys
	 */
	public static Object getInstance(String key) {
		if ("DocumentBuilderFactory".equals(key)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory;
		}
		return null;
	}

	/** @return for org.w3c.dom.Document, a new empty namespace-aware Document; null for other types */
	public static Object getInstance(Class type) {
		if (type == org.w3c.dom.Document.class) {
			try {
				return ((DocumentBuilderFactory) getInstance("DocumentBuilderFactory")).newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				throw new IllegalStateException("Cannot create a DOM document: " + e.getMessage(), e);
			}
		}
		return null;
	}
}
