/*
 * Unchecked error used for undeclared prefixes, failed dumps and deprecated calls.
 */
package com.britelin.xpath;

public class XPathRuntimeException extends RuntimeException {

	public XPathRuntimeException (String message) {
		super(message);
	}

}
