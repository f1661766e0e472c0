package com.britelin.config;

/** Options read from Java system properties. */
public final class Options {

	private Options() {
	}

	/** @return the system property key as a boolean, or dflt when it is not set */
	public static boolean getBoolean(String key, boolean dflt) {
		String value = System.getProperty(key);
		return value == null ? dflt : Boolean.valueOf(value.trim()).booleanValue();
	}
}
