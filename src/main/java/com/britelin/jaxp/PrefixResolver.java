package com.britelin.jaxp;

/** Maps namespace prefixes to namespace URIs. */
public interface PrefixResolver {

	/** @return the namespace URI bound to prefix, or null when the prefix is unknown */
	String getNamespaceForPrefix(String prefix);
}
