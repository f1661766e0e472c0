/*
 * Wraps one XPath function call. The constructor resolves the name to an XFunction from the
 * query's factory, using the query's extension namespaces for prefixed names, and binds a copy of
 * it to the argument operators. Evaluation goes either straight to the bound function or, when the
 * call yields nodes, through selectNodes, which hands the arguments, nodeSource and visitor to
 * that bound copy. nodeSource holds path steps attached after the call: it starts as EMPTY_OP for
 * node-set results and stays null otherwise until combineOperator or setKeyContext sets it.
 * simplify rebinds the function when argument simplification sets the query's recompiling flag,
 * then lets the function replace the call with an optimized operator.
 */
package com.britelin.xpath;

import org.w3c.dom.Element;

final class FunctionCall extends Operator
{
	String functionName;
	XFunction function;
	XFunction boundFunction;
	Operator[] arguments;
	UnaryOperator nodeSource;
	boolean yieldsNodes;
	
	private static XPathRuntimeException undefinedFunctionError(String s)
	{
		return new XPathRuntimeException("XPath function '"+s+"' undefined!");
	}
	
	FunctionCall(XPathQuery query, String s, Operator[] operands)
	{
		super(query);
		this.opName = "funcall";
		this.opType = 47;
		// Example: "ext:foo" has colonPos 3, giving prefix "ext" and local name "foo". An unbound
		// prefix fails at once instead of falling back to the unprefixed lookup.
		int colonPos = s.indexOf(':');
		if(colonPos>=0)
		{
			String prefix = s.substring(0, colonPos).intern();
			String localName = s.substring(colonPos + 1, s.length()).intern();
			String extNS = query.getFunctionExtensionNamespace(prefix);
			if(extNS==null) throw undefinedFunctionError(s);
			this.function = query.factory.getFunction(extNS, localName);
		}
		else
		{
			this.function = query.factory.getFunction(s);
		}
		this.functionName = s;
		if(function==null) throw undefinedFunctionError(functionName);
		// Each call gets its own copy bound to this query and these operands, so resultType and
		// the context flag come from the copy, not from the looked-up function.
		this.boundFunction = function.copy(query, operands);
		this.resultType = boundFunction.getResultType();
		// OR-ing keeps the flag set once any call in the query needs the dynamic context.
		query.dynamicContextRequired |= boundFunction.requiresXContext();
		// result type XNODESET: the function yields a node set
		this.yieldsNodes = resultType==XValue.XNODESET;
		if(yieldsNodes) this.nodeSource = EMPTY_OP;
		this.arguments = operands;
	}
	
	void setQuery(XPathQuery query)
	{
		super.setQuery(query);
		boundFunction.query = query;
		for(int index=0;index<arguments.length;++index)
			arguments[index].setQuery(query);
	}
	
	boolean matchesOperator(Operator other)
	{
		if(opType != other.opType) return false;
		// The cast relies on equal opType values meaning the other operator is also a function
		// call (47).
		FunctionCall otherFCall = (FunctionCall)other;
		if(arguments.length != otherFCall.arguments.length) return false;
		for(int index=0;index<arguments.length;++index)
			if(!arguments[index].isEquivalentTo(otherFCall.arguments[index])) return false;
		// Reflection functions of one kind share a class, so the name is compared as well.
		return boundFunction.getClass() == otherFCall.boundFunction.getClass()
			&& functionName.equals(otherFCall.functionName);
	}
	
	public int getEvalOrder(int inputOrder)
	{
		// Only node-set results or result type XVALUE get past this check; any other type throws.
		if(!yieldsNodes && resultType!=XValue.XVALUE)
		throw new XPathRuntimeException(
			"XPath function"+functionName+"does not return nodes!");
		// The bound function decides the order from the input order, the attached steps and the
		// arguments.
		return boundFunction.getEvalOrder(inputOrder, nodeSource, arguments);
	}
	
	boolean requiresContext()
	{
		if(boundFunction.requiresContext()) return true;
		for(int index=0;index<arguments.length;++index)
			if(arguments[index].requiresContext()) return true;
		return false;
	}
	
	long getBaseOrderKey()
	{
		if(nodeSource!=null) nodeSource.getBaseOrderKey();
		for(int index=0;index<arguments.length;++index)
			arguments[index].getBaseOrderKey();
		return 0;
	}
	
	Operator simplify()
	{
		// EMPTY_OP and null are skipped. If the attached steps simplify to UnaryOperator.EMPTY,
		// that operator replaces the whole call.
		if(nodeSource!=null && nodeSource!=EMPTY_OP)
		{
			nodeSource = (UnaryOperator)nodeSource.simplify();
			if(nodeSource==UnaryOperator.EMPTY) return nodeSource;
		}
		XPathQuery q = query;
		// The flag is cleared so the check below sees only what these arguments set; the earlier
		// value is OR-ed back before this is returned.
		boolean previousRecompiling = q.recompiling;
		q.recompiling = false;
		// simplify arguments
		for(int argIndex=0;argIndex<arguments.length;++argIndex)
		{
			arguments[argIndex] = arguments[argIndex].simplified();
			// A null argument makes the whole call simplify to null.
			if(arguments[argIndex]==null) return null;
		}
		// Rebinding copies from the original function, so the new bound copy holds the simplified
		// argument operators.
		if(q.recompiling)
			boundFunction = function.copy(q, arguments);
		Operator optimizedResult = boundFunction.optimize(arguments);
		if(optimizedResult!=null)
		{
			// Attached steps move to the replacement as its key context, so they still apply to
			// its result.
			if(nodeSource!=null) optimizedResult.setKeyContext(nodeSource);
			return markChangedWith(optimizedResult);
		}
		q.recompiling |= previousRecompiling;
		return this;
	}
	
	Operator getOperand()
	{
		return nodeSource;
	}
	
	Operator combineOperator(Operator newOp)
	{
		if(!yieldsNodes && resultType!=XValue.XVALUE)
			throw new XPathRuntimeException(
				"XPath function"+functionName+"does not return nodes!");
		// The first attached step replaces the null or EMPTY_OP placeholder; later ones are
		// chained onto the existing nodeSource.
		if(nodeSource==null || nodeSource==EMPTY_OP)
			nodeSource = (UnaryOperator)newOp;
		else nodeSource.combineOperator(newOp);
		// Attached steps force node-set mode, as in setKeyContext.
		yieldsNodes = true;
		return this;
	}
	
	void setKeyContext(UnaryOperator keyCtx)
	{
		if(!yieldsNodes && resultType!=XValue.XVALUE)
			throw new XPathRuntimeException(
				"XPath function"+functionName+"does not return nodes!");
		// Setting a key context forces node-set mode even if the result type was XVALUE.
		yieldsNodes = true;
		nodeSource = keyCtx;
	}
	
	void requireNodeSet()
	{
		if(!yieldsNodes && resultType!=XValue.XVALUE)
			throw new XPathRuntimeException(
				"XPath function"+functionName+"does not return nodes!");
	}
	
	final XValue computeValue(XNode node)
	{
		// In node-set mode every evaluation form goes through node selection; otherwise the bound
		// function computes each form directly.
		if(yieldsNodes) return evalNodeSet(node);
		return boundFunction.call(node, arguments);
	}
	
	final boolean evalBoolean(XNode node)
	{
		if(yieldsNodes) return selectNodes(node, MATCH_ALL);
		return boundFunction.evalBoolean(node, arguments);
	}
	
	final double evalNumber(XNode node)
	{
		// Number and string use only the node returned by evalFirstNode.
		if(yieldsNodes) return XValue.asNumber(evalFirstNode(node));
		return boundFunction.evalNumber(node, arguments);
	}
	
	final String evalString(XNode node)
	{
		if(yieldsNodes) return XValue.asString(evalFirstNode(node));
		return boundFunction.evalString(node, arguments);
	}
	
	final boolean selectNodes(XNode node, XVisitor visitor)
	{
		return boundFunction.call(node, arguments, nodeSource, visitor);
	}
	
	Element toXml(Element parent)
	{
		Element fCall = super.toXml(parent);
		fCall.setAttribute("function", functionName);
		for(int argIndex=0;argIndex<arguments.length;++argIndex)
			arguments[argIndex].toXml(fCall);
		// Attached steps are written under parent, beside the call element, not inside it.
		if(nodeSource!=null && nodeSource!=Operator.EMPTY_OP) nodeSource.toXml(parent);
		return fCall;
	}
	
	PathExpression compilePattern(PathExpression next) throws XPathException
	{
		// Only id and key calls become pattern steps: the call is wrapped in the matching
		// expression, and nodeSource compiles its own steps in front of it.
		if("id".equals(functionName))
			return nodeSource.compilePattern(new PathExpression.IdExpression(this, next));
		if("key".equals(functionName))
			return nodeSource.compilePattern(new PathExpression.KeyExpression(this, next));
		return super.compilePattern(next);
	}
}
