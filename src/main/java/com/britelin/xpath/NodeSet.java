package com.britelin.xpath;

import org.w3c.dom.NodeList;

/**
 * <b>Indexed access to node set members</b><p>
 * Each member can be retrieved as an <code>XNode</code> together with its
 * <code>XSource</code>.
 *
 * @see com.britelin.xpath.XSource
 * @see com.britelin.xpath.XNode
 */

public interface NodeSet extends NodeList {

     /**
      * Gives the XSource of the member at index; xitem returns that member itself.
      */
     XSource source(int index) ;
	XNode xitem(int index);

}
