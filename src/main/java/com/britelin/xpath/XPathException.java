/*
 * Checked exception carrying only a message string, with no cause attached.
 */
package com.britelin.xpath;

public class XPathException extends Exception
{
  public XPathException(String message)
  {
    super(message);
  }
}
