package com.britelin.registry;

import com.britelin.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Classes registered by name, as listed in registry.properties beside this class, and the
 * product's registration check.
 */
public final class Registry {

	private static final Logger logger = Logger.getLogger("com.britelin.registry");

	/** Registered name to class name. */
	private static final Properties classes = new Properties();

	static {
		try (InputStream in = Registry.class.getResourceAsStream("registry.properties")) {
			if (in != null) {
				classes.load(in);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Registry() {
	}

	/**
	 * @return the class registered as name, never null
	 * @throws IllegalArgumentException when nothing is registered as name
	 * @throws NoClassDefFoundError when the registered class is missing
	 */
	public static Class lookupClass(String name) {
		String className = classes.getProperty(name);
		if (className == null) {
			throw new IllegalArgumentException("No class registered as " + name);
		}
		try {
			return Class.forName(className.trim());
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The product's registration check. No registration (key, file, setting or property) is kept
	 * for any component, so the component is always found unregistered: that is reported through
	 * the logger and the caller goes on.
	 */
	public static void check(int component, int code) {
		logger.info("Registry", "check: component " + component + " (code " + code + ") is not registered", null);
	}
}
