package com.britelin.plugin;

/**
 * The plugin APIs. Each nested type names an API; components.properties lists the components
 * registered for it under its binary class name.
 */
public final class APIS {

	private APIS() {
	}

	/**
	 * XPath extension functions: creating a component registers its functions in the root XPath
	 * function library.
	 */
	public interface XPathExtensionFunctionProvider {
	}
}
