/*
 * Variable binding kept as one node of a singly linked chain through next, so a scope is a chain
 * that lookups walk from its head. LazyVar fills its value on first read from defaultValue.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

public class Var {

  public Var next;
  public final ExpandedName name;
  public XValue value;

  protected Var(ExpandedName name) {
    this.name = name;
  }

  public Var(Var next, ExpandedName name, XValue value) {
    this.next = next;
    this.name = name;
    this.value = value;
  }

  public Var(Var next, ExpandedName name) {
    this.next = next;
    this.name = name;
  }

  public Var(ExpandedName name, XValue value) {
    this.name = name;
    this.value = value;
  }

  final public ExpandedName getName() {
    return name;
  }

  public XValue getValue() {
    return value;
  }

  public static class LazyVar extends Var {

    public LazyVar(ExpandedName name) {
      super(name);
    }

    public LazyVar(ExpandedName name, XValue value) {
      super(name, value);
    }

    public final XValue getValue() {
      // A null from defaultValue is not cached, so defaultValue is asked again on the next read.
      return (value != null) ? value : (value = defaultValue());
    }

    protected XValue defaultValue() {
      return null;
    }
  }
}
