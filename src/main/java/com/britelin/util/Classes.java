package com.britelin.util;

/** Creates objects from class names. */
public final class Classes {

	private Classes() {
	}

	/**
	 * @return a new instance made with the class's no-argument constructor, or null when the
	 * class is missing, cannot be linked or initialised, or its constructor fails
	 */
	public static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			return null;
		}
	}
}
