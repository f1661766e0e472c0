package com.britelin.info;

/** Product information. */
public final class License {

	private License() {
	}

	/** @return the product version */
	public static String getProductVersion() {
		return "1.0";
	}
}
