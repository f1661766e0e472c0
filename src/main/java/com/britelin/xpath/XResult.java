package com.britelin.xpath;

import org.w3c.dom.Node;

/**
* Receives the nodes collected as XPath results.
*/
public interface XResult {

	/**
	* Adds a 'node' from the document 'source'.
	*/
	public void add (XSource source, Node node); 

}
