package com.britelin.plugin;

/** A component registered for a plugin API, named by its class. */
public final class Component {

	private final String qualifiedName;

	Component(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * Creates a new instance of the component's class through its no-argument constructor.
	 * @throws RuntimeException when the class is missing or cannot be created
	 */
	public Object getInstance() {
		try {
			return Class.forName(qualifiedName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + qualifiedName, e);
		}
	}

	/** Goes through components; next gives null after the last. */
	public static final class Iterator {

		private final String[] names;
		private int next;

		Iterator(String[] names) {
			this.names = names;
		}

		public Component next() {
			return next < names.length ? new Component(names[next++]) : null;
		}
	}
}
