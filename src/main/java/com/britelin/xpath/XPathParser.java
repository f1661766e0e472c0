/*
 * Turns XPath text into an operator tree in one pass. parse reads the whole Reader into text and
 * calls expr, which descends through the or, and, equality, relational, additive, multiplicative,
 * unary and path levels, each folding a run of its operators to the left. The lexer runs lazily
 * through la with one token of lookahead in token.next, and it reads the kind of the last consumed
 * token to tell operators from names. Each parse resets text, pos, line, lineStart and token;
 * syntax faults become ParseException2 through error, and lexical faults become ParseError.
 */
package com.britelin.xpath;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Recursive-descent parser for XPath 1.0 expressions, registered as "XPath-Parser". XSLT patterns
 * are parsed by the same grammar. The tree is built through OperatorFactory; a location path is a
 * chain of steps linked through their operands, and a predicate is attached to its step before the
 * next step is linked.
 */
public class XPathParser implements ExpressionParser
{
	// Token kinds; kind 0 is the end of input, as ParseException2 expects.
	static final int EOF = 0, NAME = 1, PREFIX_STAR = 2, STAR = 3, FUNCTION = 4, NODE_TYPE = 5,
		AXIS = 6, LITERAL = 7, NUMBER = 8, VARIABLE = 9, SLASH = 10, DSLASH = 11, DOT = 12,
		DDOT = 13, AT = 14, COMMA = 15, LPAREN = 16, RPAREN = 17, LBRACKET = 18, RBRACKET = 19,
		COLONCOLON = 20, PIPE = 21, PLUS = 22, MINUS = 23, EQ = 24, NEQ = 25, LT = 26, LE = 27,
		GT = 28, GE = 29, MULTIPLY = 30, AND = 31, OR = 32, DIV = 33, MOD = 34;

	/**
	 * Indexed by token kind and passed to ParseException2 as the text of each expected kind; STAR
	 * and MULTIPLY both show as "*".
	 */
	static final String[] tokenImage = {
		"<EOF>", "<name>", "<prefix:*>", "\"*\"", "<function name>", "<node type>", "<axis name>",
		"<literal>", "<number>", "<variable>", "\"/\"", "\"//\"", "\".\"", "\"..\"", "\"@\"",
		"\",\"", "\"(\"", "\")\"", "\"[\"", "\"]\"", "\"::\"", "\"|\"", "\"+\"", "\"-\"", "\"=\"",
		"\"!=\"", "\"<\"", "\"<=\"", "\">\"", "\">=\"", "\"*\"", "\"and\"", "\"or\"", "\"div\"",
		"\"mod\""
	};

	/**
	 * Kinds that may open a step; pathExpr tests it to see whether a step follows a leading '/'.
	 */
	static final int[] STEP_START = {AXIS, AT, DOT, DDOT, NAME, STAR, PREFIX_STAR, NODE_TYPE};
	/**
	 * Kinds that may open a node test, so a step with no axis must start with one of them.
	 */
	static final int[] NODE_TEST_START = {NAME, STAR, PREFIX_STAR, NODE_TYPE};
	/**
	 * Only used for the message when pathExpr finds nothing that can begin an operand.
	 */
	static final int[] EXPR_START = {AXIS, AT, DOT, DDOT, NAME, STAR, PREFIX_STAR, NODE_TYPE,
		SLASH, DSLASH, VARIABLE, LPAREN, LITERAL, NUMBER, FUNCTION, MINUS};
	/**
	 * Kinds that may follow a complete operand; reported when input is left after the whole
	 * expression or when a predicate follows '.' or '..'.
	 */
	static final int[] OPERAND_END = {EOF, SLASH, DSLASH, PIPE, PLUS, MINUS, EQ, NEQ, LT, LE, GT,
		GE, MULTIPLY, AND, OR, DIV, MOD, RPAREN, RBRACKET, COMMA};

	/** Axis names, indexed as the axis numbers below. */
	static final String[] AXES = {"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
		"descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding",
		"preceding-sibling", "self"};
	/**
	 * Each axis number is its index in AXES, which step finds by linear search over the axis name.
	 */
	static final int ANCESTOR = 0, ANCESTOR_OR_SELF = 1, ATTRIBUTE = 2, CHILD = 3, DESCENDANT = 4,
		DESCENDANT_OR_SELF = 5, FOLLOWING = 6, FOLLOWING_SIBLING = 7, NAMESPACE = 8, PARENT = 9,
		PRECEDING = 10, PRECEDING_SIBLING = 11, SELF = 12;

	/**
	 * The query handed to every factory call and used to resolve attribute prefixes.
	 */
	XPathQuery q;
	String text;
	/**
	 * lineStart is the index just after the last '\n' passed, so a column is pos - lineStart + 1.
	 */
	int pos, line, lineStart;
	/** The last consumed token; its next is the lookahead. */
	Token token;

	public XPathParser() {
	}

	/**
	 * The whole input is read first, so the lexer can index text freely; name, for one, looks past
	 * whitespace for '(' or '::'.
	 */
	public Operator parse(Reader reader, XPathQuery query) throws ParseException2 {
		StringBuffer buf = new StringBuffer();
		try {
			char[] chars = new char[256];
			for (int n; (n = reader.read(chars)) > 0; ) {
				buf.append(chars, 0, n);
			}
		} catch (IOException e) {
			throw new ParseException2(e.getMessage());
		}
		q = query;
		text = buf.toString();
		pos = 0;
		line = 1;
		lineStart = 0;
		// A sentinel with kind -1 stands as the last consumed token, so the first token is lexed
		// as if no operand came before it: a leading '*' is STAR, not MULTIPLY.
		token = new Token();
		token.kind = -1;
		Operator op = expr();
		// Leftover input is an error; for "a b" the second name comes back as NAME after a
		// complete path, and the message lists OPERAND_END.
		if (la().kind != EOF) {
			throw error(OPERAND_END);
		}
		return op;
	}

//// Expressions

	Operator expr() throws ParseException2 {
		Operator left = andExpr();
		// Left-associative: "a or b or c" becomes Or(Or(a, b), c).
		while (la().kind == OR) {
			consume();
			left = OperatorFactory.newOrOp(q, left, andExpr());
		}
		return left;
	}

	Operator andExpr() throws ParseException2 {
		Operator left = equalityExpr();
		while (la().kind == AND) {
			consume();
			left = OperatorFactory.newAndOp(q, left, equalityExpr());
		}
		return left;
	}

	Operator equalityExpr() throws ParseException2 {
		Operator left = relationalExpr();
		// The kind is kept before consume so the loop still knows which operator it read.
		for (int kind; (kind = la().kind) == EQ || kind == NEQ; ) {
			consume();
			Operator right = relationalExpr();
			left = kind == EQ ? OperatorFactory.newEqualsOp(q, left, right) : OperatorFactory.newNotEqualsOp(q, left, right);
		}
		return left;
	}

	Operator relationalExpr() throws ParseException2 {
		Operator left = additiveExpr();
		for (int kind; (kind = la().kind) == LT || kind == LE || kind == GT || kind == GE; ) {
			consume();
			Operator right = additiveExpr();
			switch (kind) {
				case LT: left = OperatorFactory.newLessThanOp(q, left, right); break;
				case LE: left = OperatorFactory.newLessOrEqualOp(q, left, right); break;
				case GT: left = OperatorFactory.newGreaterThanOp(q, left, right); break;
				// Only GE can reach default, since the loop admits just the four relational kinds.
				default: left = OperatorFactory.newGreaterOrEqualOp(q, left, right); break;
			}
		}
		return left;
	}

	Operator additiveExpr() throws ParseException2 {
		Operator left = multiplicativeExpr();
		for (int kind; (kind = la().kind) == PLUS || kind == MINUS; ) {
			consume();
			Operator right = multiplicativeExpr();
			// Arithmetic goes through ArithmeticOperator rather than OperatorFactory.
			left = kind == PLUS ? ArithmeticOperator.plus(q, left, right) : ArithmeticOperator.minus(q, left, right);
		}
		return left;
	}

	Operator multiplicativeExpr() throws ParseException2 {
		Operator left = unaryExpr();
		for (int kind; (kind = la().kind) == MULTIPLY || kind == DIV || kind == MOD; ) {
			consume();
			Operator right = unaryExpr();
			switch (kind) {
				case MULTIPLY: left = ArithmeticOperator.mul(q, left, right); break;
				case DIV: left = ArithmeticOperator.div(q, left, right); break;
				default: left = ArithmeticOperator.mod(q, left, right); break;
			}
		}
		return left;
	}

	Operator unaryExpr() throws ParseException2 {
		// Minus recurses into unaryExpr, which parses unions, so "-a | b" becomes Negate(Union(a,
		// b)) and "--1" two nested negations.
		if (la().kind == MINUS) {
			consume();
			return OperatorFactory.newNegateOp(q, unaryExpr());
		}
		Operator left = pathExpr();
		while (la().kind == PIPE) {
			consume();
			left = OperatorFactory.newUnionOp(q, left, pathExpr());
		}
		return left;
	}

	Operator pathExpr() throws ParseException2 {
		switch (la().kind) {
			// A filter expression: predicates on it get orientation 0, and it must be a node-set
			// before a predicate or a following path is attached.
			case VARIABLE:
			case LPAREN:
			case LITERAL:
			case NUMBER:
			case FUNCTION:
				Operator primary = primaryExpr();
				while (la().kind == LBRACKET) {
					primary.requireNodeSet();
					primary = predicate(primary, 0);
				}
				int kind = la().kind;
				if (kind == SLASH || kind == DSLASH) {
					primary.requireNodeSet();
					primary = steps(primary);
				}
				return primary;
			case SLASH:
				consume();
				Operator root = OperatorFactory.newRootOp(q);
				// A '/' that no step follows is the root on its own.
				return contains(STEP_START, la().kind) ? steps(root.combineOperator(step())) : root;
			case DSLASH:
				consume();
				// "//x" is read as the root, a descendant-or-self step, then x; a "//" with no
				// step after it fails inside step.
				root = OperatorFactory.newRootOp(q).combineOperator(OperatorFactory.newDescendantOrSelfStep(q));
				return steps(root.combineOperator(step()));
			default:
				// Anything else must start a relative path; otherwise the message lists
				// EXPR_START.
				if (!contains(STEP_START, la().kind)) {
					throw error(EXPR_START);
				}
				return steps(step());
		}
	}

	/** Appends the steps of "/step" and "//step" that follow head. */
	Operator steps(Operator head) throws ParseException2 {
		for (int kind; (kind = la().kind) == SLASH || kind == DSLASH; ) {
			consume();
			if (kind == DSLASH) {
				// "a//b" becomes a, descendant-or-self, b; combineOperator appends each step to
				// the chain that head starts.
				head = head.combineOperator(OperatorFactory.newDescendantOrSelfStep(q));
			}
			head = head.combineOperator(step());
		}
		return head;
	}

	Operator primaryExpr() throws ParseException2 {
		// Consumed without a check: pathExpr calls this only for the five primary kinds, so
		// default is FUNCTION.
		Token t = consume();
		switch (t.kind) {
			case VARIABLE:
				// The image keeps the '$', and a literal keeps its quotes; both are stripped here.
				return OperatorFactory.newVariableRef(q, t.image.substring(1));
			case LITERAL:
				return OperatorFactory.newStringLiteral(q, t.image.substring(1, t.image.length() - 1));
			case NUMBER:
				// parseDouble accepts every form the lexer makes, such as "12." and ".5".
				return OperatorFactory.newNumberLiteral(q, Double.parseDouble(t.image));
			case LPAREN:
				Operator op = expr();
				expect(RPAREN);
				return op;
			default:
				// Interned so functionCall can compare names with ==.
				return functionCall(t.image.intern());
		}
	}

	Operator functionCall(String name) throws ParseException2 {
		// FUNCTION is only lexed when '(' follows the name, so this normally succeeds.
		expect(LPAREN);
		// position() and last() are operators of their own; true() and false() become constants
		// in the factory, which skips the argument check.
		if (name == "position" || name == "last" || name == "true" || name == "false") {
			// These four take no arguments, so "position(1)" fails here expecting ")".
			expect(RPAREN);
			if (name == "position") return OperatorFactory.newPositionOp(q);
			if (name == "last") return OperatorFactory.newLastFunction(q);
			return OperatorFactory.newFunctionCall(q, name, new Operator[0]);
		}
		Vector args = new Vector();
		// "f()" yields a zero-length operand array.
		if (la().kind != RPAREN) {
			args.addElement(expr());
			while (la().kind == COMMA) {
				consume();
				args.addElement(expr());
			}
		}
		expect(RPAREN);
		Operator[] operands = new Operator[args.size()];
		args.copyInto(operands);
		return OperatorFactory.newFunctionCall(q, name, operands);
	}

//// Steps

	Operator step() throws ParseException2 {
		// Peeked only; a bare node test is consumed later by nodeTest.
		Token t = la();
		int axis;
		switch (t.kind) {
			case DOT:
			case DDOT:
				consume();
				// No predicate may follow . or .. in XPath 1.0.
				if (la().kind == LBRACKET) {
					throw error(OPERAND_END);
				}
				return t.kind == DOT ? OperatorFactory.newSelfOp(q, NodeTest.NODE_TEST) : OperatorFactory.newParentAxis(q, NodeTest.NODE_TEST);
			case AT:
				consume();
				axis = ATTRIBUTE;
				break;
			case AXIS:
				// The lexer makes AXIS of any unprefixed name before "::", so "foo::x" reaches the
				// error below with STEP_START.
				for (axis = 0; axis < AXES.length && !AXES[axis].equals(t.image); axis++);
				if (axis == AXES.length) {
					throw error(STEP_START);
				}
				consume();
				expect(COLONCOLON);
				break;
			default:
				if (!contains(NODE_TEST_START, t.kind)) {
					throw error(STEP_START);
				}
				axis = CHILD;
		}
		Operator step = newStep(axis, nodeTest(axis));
		// Orientation 2 marks the four reverse axes and 1 every other; it is only passed on to
		// predicate.
		int orientation = axis == ANCESTOR || axis == ANCESTOR_OR_SELF || axis == PRECEDING || axis == PRECEDING_SIBLING ? 2 : 1;
		// Several predicates nest: in "a[1][@b]" each is applied to the result of the one before
		// it.
		while (la().kind == LBRACKET) {
			step = predicate(step, orientation);
		}
		return step;
	}

	Operator newStep(int axis, NodeTest test) {
		switch (axis) {
			case ANCESTOR: return OperatorFactory.newAncestorOp(q, test);
			case ANCESTOR_OR_SELF: return OperatorFactory.newAncestorOrSelfOp(q, test);
			case ATTRIBUTE: return OperatorFactory.newAttributeStep(q, test);
			case CHILD: return OperatorFactory.newChildOp(q, test);
			case DESCENDANT: return OperatorFactory.newDescendantOp(q, test);
			case DESCENDANT_OR_SELF: return OperatorFactory.newDescendantOrSelfStep(q, test);
			case FOLLOWING: return OperatorFactory.newFollowingOp(q, test);
			case FOLLOWING_SIBLING: return OperatorFactory.newFollowingSiblingOp(q, test);
			case NAMESPACE: return OperatorFactory.newNamespaceOp(q, test);
			case PARENT: return OperatorFactory.newParentAxis(q, test);
			case PRECEDING: return OperatorFactory.newPrecedingOp(q, test);
			case PRECEDING_SIBLING: return OperatorFactory.newPrecedingSiblingOp(q, test);
			// The self axis, the only one left, comes out of default.
			default: return OperatorFactory.newSelfOp(q, test);
		}
	}

	/**
	 * The test is complete before its step is built, since some steps copy from it when they are
	 * constructed.
	 */
	NodeTest nodeTest(int axis) throws ParseException2 {
		Token t = la();
		String image = t.image;
		switch (t.kind) {
			case STAR:
				consume();
				// "*" is a wildcard of the axis's principal node kind: attributes, namespaces,
				// otherwise elements.
				return axis == ATTRIBUTE ? NodeTest.ATTRIBUTE_WILDCARD : axis == NAMESPACE ? NodeTest.NAMESPACE_WILDCARD : NodeTest.ELEMENT_WILDCARD;
			case PREFIX_STAR:
				consume();
				// Drops the trailing ":*", so "p:*" gives prefix "p".
				String prefix = image.substring(0, image.length() - 2);
				return bind(axis == ATTRIBUTE ? (NodeTest)new NodeTest.AttributePrefixTest(prefix) : new NodeTest.ElementPrefixTest(prefix), axis);
			case NAME:
				consume();
				int colon = image.indexOf(':');
				// Unprefixed attribute and element tests are not bound; on the namespace axis a
				// bare name is, through bind.
				if (colon < 0) {
					if (axis == NAMESPACE) return bind(new NodeTest.NamespaceNameTest(image), axis);
					return axis == ATTRIBUTE ? (NodeTest)new NodeTest.AttributeNameOnlyTest(image) : new NodeTest.ElementNameOnlyTest(image);
				}
				prefix = image.substring(0, colon);
				String localName = image.substring(colon + 1);
				// On the namespace axis a qualified name is an element test, which selects nothing.
				return bind(axis == ATTRIBUTE ? (NodeTest)new NodeTest.AttributeNameTest(prefix, localName) : new NodeTest.ElementNameTest(prefix, localName), axis);
			case NODE_TYPE:
				consume();
				expect(LPAREN);
				// processing-instruction('t') tests for target t with the quotes stripped; without
				// a literal it tests any processing instruction.
				if (image.equals("processing-instruction") && la().kind == LITERAL) {
					String target = consume().image;
					expect(RPAREN);
					return new NodeTest.ProcessingInstructionTest(target.substring(1, target.length() - 1));
				}
				expect(RPAREN);
				// node() on the attribute axis becomes the attribute wildcard.
				if (image.equals("node")) return axis == ATTRIBUTE ? NodeTest.ATTRIBUTE_WILDCARD : NodeTest.NODE_TEST;
				if (image.equals("text")) return NodeTest.TEXT_TEST;
				if (image.equals("comment")) return NodeTest.COMMENT_TEST;
				return NodeTest.PI_TEST;
			default:
				throw error(NODE_TEST_START);
		}
	}

	/**
	 * Registers a prefixed test with the query. An attribute step copies the namespace from its
	 * test when it is built, so an attribute test's prefix is resolved now if the query can.
	 */
	NodeTest bind(NodeTest test, int axis) {
		OperatorFactory.addPrefixBinding(q, test);
		if (axis == ATTRIBUTE) {
			String prefix = test.getNamespaceKey();
			// xml and xmlns map to their fixed namespaces; other prefixes are looked up in the
			// query, and a null answer leaves the test unresolved.
			String uri = prefix == "xml" ? "http://www.w3.org/XML/1998/namespace" : prefix == "xmlns" ? "http://www.w3.org/2000/xmlns/" : q.getNamespaceForPrefix(prefix);
			if (uri != null) {
				test.setResolvedNamespace(uri);
			}
		}
		return test;
	}

	/**
	 * Parses "[expr]" and applies it to subject. Orientation 1 is a forward step, 2 a reverse step
	 * and 0 a filter expression. A predicate that may select by position gets a ContextOperator
	 * whose first operand is the filter holding the predicate; any other is a plain filter.
	 */
	Operator predicate(Operator subject, int orientation) throws ParseException2 {
		expect(LBRACKET);
		Operator predicate = expr();
		expect(RBRACKET);
		int type = predicate.getResultType();
		// A boolean, string or node-set predicate that isPositional rejects becomes a filter
		// appended to the chain; anything else, such as the number in "[2]", goes to the
		// positional branch.
		if ((type == XValue.XBOOLEAN || type == XValue.XSTRING || type == XValue.XNODESET) && !OperatorFactory.isPositional(predicate)) {
			return subject.combineOperator(OperatorFactory.newFilterStep(q, predicate));
		}
		Operator context = OperatorFactory.newPositionPredicate(q, subject, orientation);
		OperatorFactory.linkOperands(context, OperatorFactory.newFilterStep(q, predicate));
		return context;
	}

//// Tokens

	Token la() {
		// Lexing waits until a token is asked for, so nextToken sees the latest consumed token in
		// token and can tell operators from names.
		if (token.next == null) {
			token.next = nextToken();
		}
		return token.next;
	}

	Token consume() {
		// Moves token on to the lookahead, lexing it first if needed, and returns it.
		return token = la();
	}

	void expect(int kind) throws ParseException2 {
		if (la().kind != kind) {
			throw error(new int[] {kind});
		}
		consume();
	}

	ParseException2 error(int[] expected) {
		// Lexes the offending token first, so it hangs off token when ParseException2 is built.
		la();
		int[][] sequences = new int[expected.length][];
		// Each expected kind becomes a one-token sequence, such as {RPAREN} for expect(RPAREN).
		for (int i = 0; i < expected.length; i++) {
			sequences[i] = new int[] {expected[i]};
		}
		return new ParseException2(token, sequences, tokenImage);
	}

	static boolean contains(int[] kinds, int kind) {
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i] == kind) return true;
		}
		return false;
	}

//// Lexer

	/**
	 * Reads the token after the last consumed one. Which of '*' and an NCName is an operator
	 * depends on that token (XPath 1.0 section 3.7).
	 */
	Token nextToken() {
		// Kept from before skipWhitespace; endColumn is the column of the previous token's last
		// character.
		int endLine = line, endColumn = pos - lineStart;
		skipWhitespace();
		Token t = Token.newToken(EOF);
		t.line = line;
		t.column = pos - lineStart + 1;
		if (pos >= text.length()) {
			// The end is placed right after the last token, before any trailing whitespace.
			t.kind = EOF;
			t.image = "";
			t.line = t.endLine = endLine;
			// For "a  " the name ends at column 1, so EOF gets column 2 although pos is 3.
			t.column = t.endColumn = endColumn + 1;
			return t;
		}
		int start = pos;
		char c = text.charAt(pos);
		int prev = token.kind;
		// True after any token that ends an operand; then '*' is MULTIPLY and and, or, div, mod
		// are operators, as in "2 div 3", while "div" at the start is a name.
		boolean operatorExpected = prev == NAME || prev == PREFIX_STAR || prev == STAR || prev == LITERAL
			|| prev == NUMBER || prev == VARIABLE || prev == RPAREN || prev == RBRACKET || prev == DOT || prev == DDOT;
		int kind;
		switch (c) {
			case '(': kind = LPAREN; pos++; break;
			case ')': kind = RPAREN; pos++; break;
			case '[': kind = LBRACKET; pos++; break;
			case ']': kind = RBRACKET; pos++; break;
			case ',': kind = COMMA; pos++; break;
			case '@': kind = AT; pos++; break;
			case '|': kind = PIPE; pos++; break;
			case '+': kind = PLUS; pos++; break;
			case '-': kind = MINUS; pos++; break;
			case '=': kind = EQ; pos++; break;
			case '*': kind = operatorExpected ? MULTIPLY : STAR; pos++; break;
			case '/':
				pos++;
				kind = SLASH;
				// A second '/' is taken greedily, so "a//b" never lexes as two SLASH tokens.
				if (next('/')) kind = DSLASH;
				break;
			case '<':
				pos++;
				kind = next('=') ? LE : LT;
				break;
			case '>':
				pos++;
				kind = next('=') ? GE : GT;
				break;
			case '!':
				pos++;
				// '!' is only valid as the start of "!=".
				if (!next('=')) throw lexicalError(start, "Encountered: \"!\"");
				kind = NEQ;
				break;
			case ':':
				pos++;
				// A lone ':' is only valid as "::"; colons inside names are read by name.
				if (!next(':')) throw lexicalError(start, "Encountered: \":\"");
				kind = COLONCOLON;
				break;
			case '"':
			case '\'':
				// No escapes: the literal ends at the next quote of the same kind, and advance
				// counts any newlines inside it; the image keeps both quotes.
				int end = text.indexOf(c, pos + 1);
				if (end < 0) throw lexicalError(start, "Unterminated literal");
				advance(end + 1);
				kind = LITERAL;
				break;
			case '.':
				// A '.' followed by a digit starts a number such as ".5"; otherwise it is '.' or
				// '..'.
				if (pos + 1 < text.length() && isDigit(text.charAt(pos + 1))) {
					kind = NUMBER;
					pos++;
					digits();
				} else {
					pos++;
					kind = next('.') ? DDOT : DOT;
				}
				break;
			case '$':
				pos++;
				// '$' must be followed directly by a name; "$ x" is a lexical error.
				if (!qname()) throw lexicalError(start, "Encountered: \"$\"");
				kind = VARIABLE;
				break;
			default:
				if (isDigit(c)) {
					kind = NUMBER;
					digits();
					// An optional fraction; "12." is accepted with no digits after the point.
					if (next('.')) digits();
				} else if (isNameStart(c)) {
					kind = name(operatorExpected);
				} else {
					throw lexicalError(start, "Encountered: \"" + (c < 0x20 || c > 0x7e ? "\\u" + Integer.toHexString(0x10000 | c).substring(1) : String.valueOf(c)) + "\"");
				}
		}
		t.kind = kind;
		t.image = text.substring(start, pos);
		t.endLine = line;
		// endColumn is the 1-based column of the token's last character.
		t.endColumn = pos - lineStart;
		return t;
	}

	/** Reads an NCName, QName or prefix:* and classifies it. */
	int name(boolean operatorExpected) {
		int start = pos;
		ncname();
		// After an operand only a plain NCName is read, so no prefix, '(' or "::" is looked at
		// here.
		if (operatorExpected) {
			String name = text.substring(start, pos);
			// Anything else is left as a name, which the parser then reports.
			if (name.equals("and")) return AND;
			if (name.equals("or")) return OR;
			if (name.equals("div")) return DIV;
			if (name.equals("mod")) return MOD;
			return NAME;
		}
		String local = text.substring(start, pos);
		boolean prefixed = false;
		// "p:*" becomes PREFIX_STAR and "p:l" a prefixed name read whole; a ':' followed by
		// anything else is left for the next token.
		if (pos + 1 < text.length() && text.charAt(pos) == ':') {
			char c = text.charAt(pos + 1);
			if (c == '*') {
				pos += 2;
				return PREFIX_STAR;
			}
			if (isNameStart(c)) {
				pos++;
				ncname();
				prefixed = true;
			}
		}
		// Looks past whitespace without moving pos, so "text ()" is still a node type and "child
		// ::x" an axis.
		int i = pos;
		while (i < text.length() && isWhitespace(text.charAt(i))) i++;
		if (i < text.length() && text.charAt(i) == '(') {
			// Only unprefixed node, text, comment and processing-instruction are node types; any
			// other name before '(' is a function, prefixed or not.
			return !prefixed && (local.equals("node") || local.equals("text") || local.equals("comment")
				|| local.equals("processing-instruction")) ? NODE_TYPE : FUNCTION;
		}
		if (!prefixed && text.startsWith("::", i)) {
			return AXIS;
		}
		return NAME;
	}

	/** Reads a QName after '$'; false if there is none. */
	boolean qname() {
		// "$p:v" reads both parts; in "$p:" the ':' is left unread.
		if (pos >= text.length() || !isNameStart(text.charAt(pos))) return false;
		ncname();
		if (pos + 1 < text.length() && text.charAt(pos) == ':' && isNameStart(text.charAt(pos + 1))) {
			pos++;
			ncname();
		}
		return true;
	}

	void ncname() {
		// Takes the first character on trust, since callers have checked isNameStart. Name
		// characters include '-' and '.', so "a-b" is one name.
		pos++;
		while (pos < text.length() && isNameChar(text.charAt(pos))) pos++;
	}

	void digits() {
		while (pos < text.length() && isDigit(text.charAt(pos))) pos++;
	}

	boolean next(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	void skipWhitespace() {
		int i = pos;
		while (i < text.length() && isWhitespace(text.charAt(i))) i++;
		advance(i);
	}

	/** Moves to end, counting the lines passed. */
	void advance(int end) {
		// Only '\n' starts a new line.
		for (; pos < end; pos++) {
			if (text.charAt(pos) == '\n') {
				line++;
				lineStart = pos + 1;
			}
		}
	}

	ParseError lexicalError(int start, String message) {
		// The column is that of start, where the bad token began, not of pos.
		return new ParseError("Lexical error at line " + line + ", column " + (start - lineStart + 1) + ". " + message);
	}

	static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	static boolean isNameStart(char c) {
		return c == '_' || Character.isLetter(c);
	}

	static boolean isNameChar(char c) {
		if (c == '.' || c == '-' || c == '_' || c == '\u00B7' || Character.isLetterOrDigit(c)) return true;
		// Beyond letters, digits and the listed punctuation, Unicode combining marks and modifier
		// letters also continue a name.
		int type = Character.getType(c);
		return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
			|| type == Character.ENCLOSING_MARK || type == Character.MODIFIER_LETTER;
	}
}
