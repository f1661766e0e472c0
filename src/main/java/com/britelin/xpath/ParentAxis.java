/*
 * Parent axis step. selectNodes moves from a node to its parent and, if there is one, passes it to
 * matchesNode. getEvalOrder keeps the operand's default order only for a single input node. With
 * no continuation, simplify swaps in a specialised subclass.
 */
package com.britelin.xpath;

class ParentAxis extends NodeTestOperator
{
	ParentAxis(XPathQuery query, NodeTest nodeTest)
	{
		super(query, nodeTest);
		this.opName = "parent";
		this.opType = 5;
	}
	
	public int getEvalOrder(int inputOrder)
	{
		// Only input order 0 passes on the operand's default order; any other input gets 6.
		return (inputOrder==SINGLE) ?
			operand.getDefaultEvalOrder() :
			LIST;
	}
	
	Operator simplify()
	{
		Operator newOp = super.simplify();
		if(newOp!=this) return newOp;
		// With operand EMPTY_OP, the default node kind gets a subclass that skips the node test.
		// Any other kind gets one that tests the parent directly before passing it on.
		if(operand==Operator.EMPTY_OP)
			return nodeTest == defaultKind
				? new ParentAxis(query, nodeTest)
					{final boolean selectNodes(XNode node, XVisitor visitor)
						{	XNode parent = node.xparent();
							return parent!=null && operand.selectNodes(parent, visitor);	}
					}
				: new ParentAxis(query, nodeTest)
					{final boolean selectNodes(XNode node, XVisitor visitor)
						{	XNode parent = node.xparent();
							return parent!=null && nodeTest.matches(parent)
								 && operand.selectNodes(parent, visitor);	}
					};
		return this;
	}
	
	boolean selectNodes(XNode node, XVisitor visitor)
	{
		XNode parent = node.xparent();
		return parent!=null && matchesNode(parent, visitor);
	}
}
