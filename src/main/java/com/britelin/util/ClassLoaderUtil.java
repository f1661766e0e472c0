package com.britelin.util;

/** Loads classes by name. */
public final class ClassLoaderUtil {

	private ClassLoaderUtil() {
	}

	/** @return the initialised class, or null when it is missing or cannot be linked or initialised */
	public static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}
}
