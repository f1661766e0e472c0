package com.britelin.settings;

/** Settings of a class, read from Java system properties named className.key. */
public final class Settings {

	private Settings() {
	}

	/** @return the system property className.key as a boolean, or dflt when it is not set */
	public static boolean getSettingBoolean(String className, String key, boolean dflt) {
		String value = System.getProperty(className + '.' + key);
		return value == null ? dflt : Boolean.valueOf(value.trim()).booleanValue();
	}
}
