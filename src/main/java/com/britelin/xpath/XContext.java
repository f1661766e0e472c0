/*
 * Evaluation context that adds named variables and a stack of resolved expression values to
 * DynamicContext. Variables live in a chain of Var nodes with the newest at the head. setVariable
 * overwrites an existing binding in place or prepends a new one. pushExpressionValues saves the
 * current array on the inherited stack before resolving each name, and popExpressionValues
 * restores it, so the two must be paired.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XContext extends DynamicContext {
  private Var variables;

  protected XValue[] expressionValues;

  public XContext() {
  }

  public XContext(Node node) {
    super(null, node);
  }

  public XContext(XSource xsource, Node node) {
    super(xsource, node);
  }

  public XContext(XNode contextNode) {
    super.contextNode = contextNode;
  }

  /**
   * Clears the variables and expression values along with the inherited state.
   */
  public void reset() {
    super.reset();
    expressionValues = null;
    variables = null;
  }

  public XValue getVariable(ExpandedName name) {
    for (Var v = variables; v != null; v = v.next) {
      // Names are compared by identity, so only the same ExpandedName instance finds a binding.
      if (v.name == name) {
        return v.getValue();
      }
    }
    return null;
  }

  public final void setVariable(ExpandedName name, XValue value) {
    for (Var v = variables; v != null; v = v.next) {
      if (v.name == name) {
        v.value = value;
        return;
      }
    }
    variables = new Var(variables, name, value);
  }

  protected final void pushExpressionValues(ExpandedName[] names) {
    push(expressionValues);
    int length = names.length;
    expressionValues = new XValue[length];
    for (int i = 0; i < length; i++) {
      expressionValues[i] = getVariable(names[i]);
      // A binding that holds a null value counts as unbound here and stops the push with an
      // exception.
      if (expressionValues[i] == null) {
        throw new XPathRuntimeException("Unbound variable: "+ names[i]);
      }
    }
  }

  protected final void popExpressionValues() {
    expressionValues = (XValue[]) pop();
  }

  protected final XValue getExpressionValue(int index) {
    return expressionValues[index];
  }


  public void addVariable(String namespaceURI, String localName, XValue value) {
    setVariable(ExpandedName.get(namespaceURI, localName), value);
  }

  public final XValue getVariable(String namespaceURI, String localName) {
    return getVariable(ExpandedName.get(namespaceURI, localName));
  }

  /**
   * Newest bindings come first, the same order lookups use.
   */
  public final ArrayList getVariablesInScope() {
    ArrayList result = new ArrayList();
    for (Var v = variables; v != null; v = v.next) {
      result.add(v);
    }
    return result;
  }

  public Enumeration getVariableNames() {
    return new Enumeration() {
      final Iterator i = getVariablesInScope().iterator();

      public boolean hasMoreElements() {
        return i.hasNext();
      }

      public Object nextElement() {
        return ((Var) i.next()).name.toString();
      }
    };
  }

  public final void setAttribute(String name, Object value) {
    super.setAttribute(name, value);
  }

  public final Object getAttribute(String name) {
    return super.getAttribute(name);
  }

  public synchronized void setDocumentFactory(Document doc) {
    super.setNodeFactory(doc);
  }
}
