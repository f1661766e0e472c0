/*
 * Holds a single package-visible integer constant named MAGIC.
 */
package com.britelin.xpath;

final class Constants {
	final static int MAGIC = 50352137;
}
