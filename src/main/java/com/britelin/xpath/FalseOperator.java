/*
 * Constant operator for false(): its constant value is XValue.FALSE and boolean evaluation always
 * returns false.
 */
package com.britelin.xpath;

final class FalseOperator extends BooleanOperator {
	FalseOperator(XPathQuery query) {
		super(query);
		opName = "false";
		opType = OP_FALSE;
	}
	public XValue getConstValue() { return XValue.FALSE; }
	@Override
	final boolean evalBoolean(XNode ctx) { return false; }
}
