/*
 * Reads an XPath variable from the DynamicContext slot registered for its expanded name at
 * construction. Until a node-set use is requested through combineOperator, setKeyContext or
 * requireNodeSet, which set resolved, value, boolean, number and string evaluation return the
 * stored value directly. Afterwards they go through node selection, which visits the stored node
 * set either directly or through the binding operator.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

import org.w3c.dom.Element;

/**
 * VariableReference reads the value of an XPath variable from the dynamic context,
 * optionally restricted by a bound node-set operator
 */
final class VariableReference extends Operator {
    /** xpath variable name as in XPath source code */
    final String varName;
    
    /** slot index of the variable value in the dynamic context */
    final int slot;

    final ExpandedName eqname;
    
    UnaryOperator binding;
    
    /**
     * Set once the reference must act as a node set; the eval methods branch on it.
     */
    boolean resolved;

    @Override
    void setQuery(XPathQuery query) {
    	super.setQuery(query);
    	if (binding != null) binding.setQuery(query);
    }
    
    boolean isPositionDependent() {
    	return binding == null || binding == EMPTY_OP;
    }
    
    boolean matchesOperator(Operator o) {
    	if (opType != o.opType) return false;
    	// A matching opType is taken to mean o is a VariableReference; names are compared with ==,
    	// so references are equivalent only when they hold the same ExpandedName object.
    	VariableReference var = (VariableReference) o;
    	return eqname == var.eqname;
	}

    @Override
    public final int getEvalOrder(final int inputOrder) {
    	// Only a single context reads the variable; the value is taken as SET, passed through
    	// binding when there is one.
    	if (inputOrder == SINGLE) return binding == null ? SET : binding.getEvalOrder(SET);
    	return LIST;
    }
    
    VariableReference(final XPathQuery query, final String qname) {
        super(query);
        opName = "var-get";
        opType = 0x31;
        varName = qname.intern();
        int n;
        // Without a colon the name has no namespace; for ns:v the prefix ns is resolved, first
        // through prefixResolver and then through prefixMap.
        if ((n = qname.indexOf(':')) < 0) eqname = ExpandedName.get(null, qname);
        else {
        	// Interning lets the prefix be compared with == against the literals below.
        	String pfx = qname.substring(0, n).intern();
        	// skip needless lookup of default namespace for prefix 'xmlns' and 'xml' 
        	String ns = pfx == "xml" ? "http://www.w3.org/XML/1998/namespace" : pfx == "xmlns" ? "http://www.w3.org/2000/xmlns/" : null;
        	if (ns == null) {
        		if (query.prefixResolver != null) ns = query.prefixResolver.getNamespaceForPrefix(pfx);
        		if (ns == null && query.prefixMap != null) ns = (String) query.prefixMap.get(pfx);
        	}
        	if (ns != null)
        		eqname = ExpandedName.get(ns, qname.substring(n + 1));
        	else throw new XPathRuntimeException("Undeclared variable namespace context: " + pfx);
        }
        
        resultType = XValue.XVALUE;
        // currentValue later reads the variable's value from this slot.
        slot = query.addRequiredVariable(eqname);
    }

	final XValue currentValue() {
		return DynamicContext.get().getExpressionValue(slot);
	}
	
    final double minimum() {
    	return currentValue().min();
    }
    
    final double maximum() {
    	return currentValue().max();
    }

	XValue computeValue(XNode snode) {
        if (resolved) return evalNodeSet(snode);
        return currentValue(); 
    }

	boolean evalBoolean(final XNode snode) {
        if (resolved) return selectsAny(snode);
        return currentValue().asBoolean();
    }

    double evalNumber(XNode snode) {
        return resolved ? super.evalNumber(snode) : currentValue().asNumber();
    }

    String evalString(XNode snode) {
        return resolved ? super.evalString(snode) : currentValue().asString();
    }

    @Override
	boolean selectNodes(final XNode xn, final XVisitor v) {
    	ArrayNodeSet ns = currentValue().asInternalSet();
        // With no binding each stored node is visited forward; otherwise visitWith runs the set
        // through binding.
        return binding == null ? ns.visitForward(v) : ns.visitWith(binding, v);
    }

    Operator simplify() {
        if (binding != null) {
        	binding = (UnaryOperator) binding.simplify();
        	// A binding that simplifies to EMPTY makes the whole reference EMPTY.
        	if (binding == UnaryOperator.EMPTY) return UnaryOperator.EMPTY;
        }
        return this;
    }

	Operator getOperand() {
		return binding;
	}

	@Override
	Operator combineOperator(Operator operator) {
        // The first combined operator becomes the binding, later ones join it; either way the
        // result becomes the node-set type.
        if (binding == null || binding == EMPTY_OP) binding = (UnaryOperator) operator;
        else binding.combineOperator(operator);
        resultType = XValue.XNODESET;
        resolved = true;
        return this;
    }

	@Override
	void setKeyContext(UnaryOperator op) {
        binding = op;
        resultType = XValue.XNODESET;
        resolved = true;
	}

	void requireNodeSet() {
        if (binding == null) binding = EMPTY_OP;
        resolved = true;
	}

	Element toXml(Element parent) {
        Element el = super.toXml(parent);
        el.setAttribute("variable", varName);
        if (binding != null) binding.toXml(parent);
        return el;
    }

	@Override
	long getBaseOrderKey() {
		// The binding's key is still computed, so a ChildOperator binding sets its signature, but
		// the reference itself reports 0.
		if (binding != null) binding.getBaseOrderKey();
		return 0;
	}
}
