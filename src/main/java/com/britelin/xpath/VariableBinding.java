/*
 * Binds one named variable to a value and links it to a parent binding, forming a chain of
 * bindings.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

final class VariableBinding {
    final VariableBinding parent;
    final ExpandedName name;
    XValue value;

    VariableBinding(VariableBinding parent, ExpandedName name, XValue value) {
        this.parent = parent;
        this.name = name;
        this.value = value;
    }
}
