/*
 * Represents XPath values: the nested BooleanValue, NumberValue, StringValue and ObjectValue
 * classes override the type tests and as* conversions, while the base class returns neutral
 * defaults (false, NaN, empty string, null node set). Static helpers apply XPath conversion rules
 * between booleans, doubles, strings and DOM nodes. The get and asValue factories wrap Java
 * values, reusing the shared TRUE, FALSE and EMPTYSTRING instances where they can. Node and
 * NodeList wrapping goes through the current DynamicContext, or a new XContext when there is none.
 * asJavaObject and getJavaClassDistance convert a value to a requested Java class and score how
 * closely it fits.
 */
package com.britelin.xpath;

import java.math.BigInteger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XValue
	extends com.britelin.xpath.XVisitor
{
	/**
	 * Type codes returned by getValueType and compared in asJavaObject and getJavaClassDistance;
	 * the base class reports XVALUE.
	 */
	public static final int XVALUE = 0x00;
	public static final int XBOOLEAN = 0x01;
	public static final int XNUMBER = 0x02;
	public static final int XSTRING = 0x03;
	public static final int XOBJECT  = 0x04;
	public static final int XNODESET  = 0x05;

	public static final BooleanValue FALSE = new BooleanValue(false);
	public static final BooleanValue TRUE = new BooleanValue(true);

	public static final StringValue EMPTYSTRING = new StringValue("");

	/**
	 * Cached strings for the whole numbers -2 through 10, indexed by value plus 2, so 0 sits at
	 * index 2.
	 */
	private static final String[] SMALL_INT_STRINGS = {
	    "-2","-1","0","1","2","3","4","5","6","7","8","9","10"
	  };


	  /**
	   * Selects the 52 stored fraction bits of an IEEE 754 double.
	   */
	  static final long MANTISSA_MASK = 0x000fffffffffffffL;
	  /**
	   * Shared scratch buffer for asNumber(String); it is only touched inside
	   * synchronized(CHAR_BUFFER), and strings longer than 64 characters get their own array
	   * instead.
	   */
	  private static final char[] CHAR_BUFFER = new char[64];

	  /**
	   * @see #getJavaClassDistance
	   */
	  public final static int NO_TYPE_MATCH = 10000000;
	
	
	public boolean visit(XNode xnode)
	{
		return false;
	}
	
	
	/**
	 * Package-private, so every subclass has to live in this package.
	 */
	XValue()
	{
	}
	

	public int getValueType()
	{
		return XVALUE;
	}

	public boolean isBoolean()
	{
		return false;
	}

	public boolean isNumber()
	{
		return false;
	}

	public boolean isString()
	{
		return false;
	}

	public boolean isObject()
	{
		return false;
	}

	public boolean isNodeSet()
	{
		return false;
	}


	public String asString()
	{
		return "";
	}

	public boolean asBoolean()
	{
		return false;
	}

	public double asNumber()
	{
		return Double.NaN;
	}

	public Object asObject()
	{
		return this;
	}

	public NodeSet asNodeSet()
	{
		return null;
	}

	ArrayNodeSet asInternalSet()
	{
		return null;
	}


	public String toString()
	{
		return asString();
	}

	public double min()
	{
		return asNumber();
	}

	public double max()
	{
		return asNumber();
	}

	/* static conversion methods */

	public static String asString(boolean val)
	{
		return val ? "true" : "false";
	}
 
	/**
	 * Formats a double by XPath rules: never exponent notation, whole numbers without a fraction,
	 * and "NaN", "Infinity" and "-Infinity" spelled out.
	 */
	public static String asString(double num)
	{
		if (num == 0.0) // Catch POSITIVE_ZERO and NEGATIVE_ZERO
			return "0";

		if (num != num)
			return "NaN";

		if (num == Double.POSITIVE_INFINITY)
			return "Infinity";

		if (num == Double.NEGATIVE_INFINITY)
			return "-Infinity";

		// The cast truncates and clamps, so inum equals num only for whole numbers within int
		// range; 1e10 clamps to Integer.MAX_VALUE and falls through.
		int inum = (int) num;

		if (inum == num) {
			if (inum >= -2 && inum <= 10)
				return SMALL_INT_STRINGS[inum + 2];
			else
				return Integer.toString(inum);
		}

		// Splits the bits so that num equals sign * mantissa * 2^exp, with 1075 being the bias
		// 1023 plus the 52 fraction bits; normal numbers gain the implicit bit 2^52, and
		// subnormals are doubled because their true exponent is -1074.
		long bits = Double.doubleToLongBits(num);
		int sign = bits >> 63 == 0L ? 1 : -1;
		int rawExp = (int) (bits >> 52 & 0x7ffL);
		long mantissa = rawExp == 0
				? (bits & MANTISSA_MASK) << 1
				: (bits & MANTISSA_MASK) | MANTISSA_MASK + 1L;

		int exp = rawExp - 1075;

		if (exp == 0)
			return Long.toString(sign * mantissa, 10);
		// Drops trailing zero bits, raising exp, to find whole values beyond int range. For 2^40
		// the mantissa is 2^52 and exp is -12; twelve shifts bring exp to 0 and the long
		// 1099511627776 is returned.
		while ((mantissa & 1L) == 0L) {
			mantissa >>= 1;
			if (++exp == 0)
				return Long.toString(sign * mantissa, 10);
		}
		// A whole number with positive exp: below 10 the shift stays in a long, since the mantissa
		// has at most 53 bits; larger shifts use BigInteger, so 2^70 prints all 22 digits.
		if (exp > 0) {
			if (exp < 10)
				return Long.toString(sign * (mantissa << exp), 10);
			return BigInteger.valueOf(sign * mantissa)
					.shiftLeft(exp)
					.toString(10);
		}
		// Only non-whole values get here; Double.toString is rewritten out of scientific notation,
		// where p marks the 'E' and, once a sign is removed, p - 2 is the count of digits after
		// the point.
		String str = Double.toString(num);

		int p = str.lastIndexOf('E');

		if (p < 0)
			return str;
		int exp2 = Integer.parseInt(str.substring(p + 1));

		String sign2 = "";

		if (str.charAt(0) == '-') {
			sign2 = "-";
			str = str.substring(1);
			p--;
		}
		// The exponent covers every fraction digit, so the digits are joined and padded with
		// zeros; "1.25E2" has p 4 and gives "125".
		if (exp2 >= p - 2) {
			return sign2 + str.substring(0, 1) + str.substring(2, p)
					+ zeros(exp2 - (p - 2));
		}
		// The point moves exp2 digits right: "1.23456785E7" has p 10 and becomes "1" + "2345678" +
		// "." + "5", that is "12345678.5".
		if (exp2 > 0) {
			return sign2 + str.substring(0, 1) + str.substring(2, 2 + exp2)
					+ "." + str.substring(2 + exp2, p);
		}

		// A negative exponent gives a leading "0." and zeros, so 1.5E-4 becomes "0." + "000" +
		// "15"; the lone fraction "0" of 1.0E-4 is dropped.
		return sign2 + "0." + zeros(-1 - exp2) + str.substring(0, 1)
				+ (p == 3 && str.charAt(2) == '0' ? "" : str.substring(2, p));
	}

	/**
	 * Builds a string of i '0' characters; a negative i makes the array allocation throw.
	 */
	private static String zeros(int i)
	{
		char[] chars = new char[i];

		for (int j = 0; j < i; j++)
			chars[j] = '0';
		return new String(chars);
	}

	/**
	 * A node set's string value is that of its first node, or empty when it has none.
	 */
	public static String asString(NodeSet nodes)
	{
		if (nodes.getLength() == 0)
			return "";
		return asString(nodes.xitem(0));
	}

	public static String asString(XNode xnode)
	{
		if (xnode == null)
			return "";
		return xnode.xstring();
	}

	public static String asString(Node node)
	{
		if (node == null)
			return "";
		if (node instanceof XNode)
			return ((XNode) node).xstring();
		return textOf(node);
	}
	
	/**
	 * Computes the XPath string value of a plain DOM node: element, document and fragment nodes
	 * yield their descendant text, other nodes their node value, with a null value read as empty.
	 */
	private static String textOf(Node node) 
	{
		switch (node.getNodeType()) {
			case Node.DOCUMENT_NODE:
			case Node.ELEMENT_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE: {
				// With no child or a single text or element child, no StringBuffer is needed.
				// Otherwise all descendant text and CDATA is joined in document order.
				Node child = node.getFirstChild();
				if (child == null)
					return "";
				Node next = child.getNextSibling();
				short type = child.getNodeType();
				if (next == null && (type == Node.ELEMENT_NODE || type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE))
					return textOf(child);
				StringBuffer sb = new StringBuffer();
				text(node, sb);
				return sb.toString();
			}
			
			default: {
				String text = node.getNodeValue();
				if (text == null)
					return "";
				return text;
			}
		}
	}
	
	/**
	 * Appends, depth first, the value of every text and CDATA descendant; other children are
	 * searched for nested text but add nothing of their own.
	 */
	public static void text(Node node, StringBuffer strBuff) 
	{
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			short type = child.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				strBuff.append(child.getNodeValue());
			}
			else {
				text(child, strBuff);
			}
		}
	}	

	public static double asNumber(boolean val)
	{
		return val ? 1.0 : 0.0;
	}

	/**
	 * NaN and both zeros are false, every other number true.
	 */
	public static boolean asBoolean(double num)
	{
		return !(Double.isNaN(num) || num == 0.0);
	}

	public static boolean asBoolean(String val)
	{
		return val.length() > 0;
	}

	/**
	 * Fast paths: empty gives NaN and a single character must be a digit, so " " and "-" give NaN;
	 * up to 64 characters reuse the shared buffer.
	 */
	public static double asNumber(String val)
	{
		int len = val.length();

		if (len == 0)
			return Double.NaN;
		if (len == 1) {
			int v = val.charAt(0) - '0';

			return v >= 0 && v <= 9 ? v : Double.NaN;
		}
		if (len > CHAR_BUFFER.length) {
			char[] chars = val.toCharArray();

			return asNumber(chars, 0, chars.length);
		}
		synchronized (CHAR_BUFFER) {
			val.getChars(0, len, CHAR_BUFFER, 0);
			return asNumber(CHAR_BUFFER, 0, len);
		}
	}

	/**
	 * Parses optional surrounding whitespace (any char up to ' '), an optional '-', and digits
	 * with at most one '.' that is not last; exponents, '+' and other characters give NaN. length
	 * must be at least 1, since chars[offset] is read before any bound test. " -12.5 " gives
	 * -12.5, ".5" gives 0.5, "5." gives NaN.
	 */
	public static double asNumber(char[] chars, int offset, int length)
	{
		int i = offset;
		int j = offset + length - 1;

		while (chars[i] <= ' ') {
			if (i++ >= j)
				return Double.NaN;
		}
		while (chars[j] <= ' ') {
			if (i >= j--)
				return Double.NaN;
		}
		if (i == j) {
			char ch = chars[i];

			return ch >= '0' && ch <= '9' ? ch - '0' : Double.NaN;
		}

		boolean negate = chars[i] == '-';

		if (negate)
			i++;

		int dotIndex = -1;

		// After the sign only digits and a single '.' may remain; a second '-' or a second '.'
		// gives NaN.
		for (int k = i; k <= j; k++) {
			char ch = chars[k];

			if (ch > '9') {
				return Double.NaN;
			}
			else if (ch < '0') {
				if (ch == '.' && dotIndex < 0 && k != j)
					dotIndex = k;
				else
					return Double.NaN;
			}
		}
		if (dotIndex < 0) {
			double d = parseDigits(chars, i, j);

			return negate ? -d : d;
		}
		double d;

		if (dotIndex == i)
			d = 0.0;
		else
			d = parseDigits(chars, i, dotIndex - 1);
		double d1 = parseDigits(chars, dotIndex + 1, j);
		double d2 = 1.0;
		// d2 grows to 10 to the power of the fraction digit count; for 12.5, l is 1, so d1 = 12 +
		// 5 / 10.
		int l = j - dotIndex;

		do {
			if (l-- > 0)
				d2 *= 10.0;
			else {
				d1 = d + d1 / d2;
				break;
			}
		} while (true);
		return negate ? -d1 : d1;
	}

	/**
	 * Reads chars[i..j] inclusive as decimal digits. The caller has already checked that they are
	 * all digits and that i <= j. Up to 9 digits use int arithmetic, 10 to 18 use long, and 19 or
	 * more go through BigInteger.
	 */
	private static double parseDigits(char[] chars, int i, int j)
	{
		int digitCount = j - i + 1;

		int k = chars[i] - '0';

		if (digitCount == 1)
			return k;
		k = k * 10 + chars[i + 1] - '0';
		if (digitCount == 2)
			return k;
		// Up to 9 digits stay below 10^9 and fit an int; up to 18 stay below 10^18 and fit a long.
		if (digitCount < 10) {
			for (int l = i + 2; l <= j; l++)
				k = k * 10 + chars[l] - '0';
			return k;
		}
		if (digitCount < 19) {
			long l = k;

			for (int pos = i + 2; pos <= j; pos++)
				l = l * 10L + chars[pos] - '0';
			return l;
		}
		return new BigInteger(new String(chars, i, digitCount)).doubleValue();
	}

	public static double asNumber(Node node)
	{
	  return node == null ? Double.NaN : asNumber(asString(node));
	}
	
	public static double asNumber(XNode xnode)
	{
	  return xnode == null ? Double.NaN : asNumber(xnode.xstring());
	}

	/* value constructors for Java objects */

	public static XValue get(boolean val)
	{
		return val ? TRUE : FALSE;
	}

	/**
	 * Allocates a new NumberValue on each call; numbers are not cached.
	 */
	public static XValue get(double val)
	{
		return new NumberValue(val);
	}

	/**
	 * Compares by reference, so only a string that is the same object as the "" literal reuses
	 * EMPTYSTRING; another empty string gets its own StringValue, which behaves alike.
	 */
	public static XValue get(String val)
	{
		return val == "" ? EMPTYSTRING : new StringValue(val); 
	}

	public static XValue getObject(Object val)
	{
		return new ObjectValue(val);
	}

	/**
	 * Builds the node-set value through the current DynamicContext, or through a new XContext when
	 * DynamicContext.get() returns null.
	 */
	public static XValue get(com.britelin.xpath.XPathFactory factory, NodeList nodeList)
	{
		DynamicContext ctx = DynamicContext.get();
		if (ctx == null)
			ctx = new com.britelin.xpath.XContext();
		return ctx.getXValue(nodeList);
	}
	
	/**
	 * Wraps node as a one-node set, placing a DOM node that is not already an XNode in an
	 * XNodeProxy tied to xsource.
	 */
	public static XValue getNodeSet(XSource xsource, Node node)
	{
		XNode xnode;
		if (node instanceof XNode)
			xnode = (XNode) node;
		else
			xnode = new XNodeProxy(xsource, node);
		return new com.britelin.xpath.ArrayNodeSet(xnode);
	}

	public static XValue getNodeSet(XNode xnode)
	{
		return new com.britelin.xpath.ArrayNodeSet(xnode);
	}


	/**
	 * Converts by exact class: String, Boolean and Double map to the XPath types, DOM nodes and
	 * node lists become node sets, and null or anything else, including other Number types,
	 * becomes an ObjectValue, whose asNumber still reads Number values.
	 */
	public static XValue asValue(Object val)
	{
		if (val == null)
			return new ObjectValue(null);
		if (val instanceof XValue)
			return (XValue)val;
		Class cls = val.getClass();
			
		if (cls == String.class)
			return get((String) val);
		if (cls == Boolean.class)
			return get(((Boolean) val).booleanValue());
		if (cls == Double.class)
			return get(((Number) val).doubleValue());

		if (Node.class.isAssignableFrom(cls)) {
			Node node = (Node) val;
			DynamicContext ctx = DynamicContext.get();
			if (ctx == null)
				ctx = new com.britelin.xpath.XContext();

			return getNodeSet(ctx.getXNode(node));
		}
			
		if (NodeList.class.isAssignableFrom(cls)) {
			DynamicContext ctx = DynamicContext.get();
			if (ctx == null)
				ctx = new com.britelin.xpath.XContext();

			return ctx.getXValue((NodeList) val);
		}
			
		return new ObjectValue(val);
	}

	/**
	 * Converts a value to a correct java Object type.
	 **/
	public Object asJavaObject(Class cls)
	{
		// Checks run in order: a wrapped object already of the class is returned unchanged, and a
		// wrapped null is returned for any class. Numbers are narrowed by Java casts, so 3.9
		// becomes Integer 3 and NaN becomes 0; an unlisted class throws XPathRuntimeException.
		if (cls == XValue.class)
			return this;	
		if (cls == Object.class)
			return asObject();
		if (getValueType() == XOBJECT) {
			Object obj = asObject();
			if (obj == null)
				return obj;
			if (cls.isAssignableFrom(obj.getClass()))
				return obj;
		}
		if (cls == Boolean.class
				|| cls == Boolean.TYPE)
			return asBoolean() ? Boolean.TRUE : Boolean.FALSE;
		if (cls == String.class)
			return asString();
		if (cls == Integer.class
				|| cls == Integer.TYPE)
			return new Integer((int)asNumber());
		if (cls == Double.class
				|| cls == Double.TYPE)
			return new Double(asNumber());
		if (NodeList.class.isAssignableFrom(cls))
			return asNodeSet();

		if (Node.class.isAssignableFrom(cls))
			return asNodeSet().item(0);

		if (cls == Long.class
				|| cls == Long.TYPE)
			return new Long((long)asNumber());
		if (cls == Float.class
				|| cls == Float.TYPE)
			return new Float((float)asNumber());
		if (cls == Short.class
				|| cls == Short.TYPE)
			return new Short((short)asNumber());
		if (cls == Byte.class
				|| cls == Byte.TYPE)
			return new Byte((byte)asNumber());

		throw new XPathRuntimeException("XValue conversion to '" + cls + "'failed!");
	}

	/**
	 * Scores the fit to a Java class, lower being closer: 0 exact, 10 for an assignable wrapped
	 * object, a number as another numeric type or a node set as one Node, 100 for a mismatched
	 * boolean, string or double, 1000 for a non-number as an integral or float type, 10000 for
	 * Object when nothing earlier matched, else NO_TYPE_MATCH. A NumberValue scores 0 for double,
	 * 10 for int.
	 */
	public final int getJavaClassDistance(Class cls)
	{
		if (cls == XValue.class)
			return 0;

		int type = getValueType();
		if (type == XOBJECT) {
			Object obj = asObject();
			if (obj == null)
				return 100; // does not matter
			if (cls == obj.getClass())
				return 0;
			if (cls.isAssignableFrom(obj.getClass()))
				return 10;
		}
		if (cls == Boolean.class
				|| cls == Boolean.TYPE)
			return type == XBOOLEAN ? 0 : 100;
		if (cls == String.class)
			return type == XSTRING ? 0 : 100;
		if (cls == Double.class
				|| cls == Double.TYPE)
			return type == XNUMBER ? 0 : 100;
		if (cls == Integer.class
				|| cls == Long.class
				|| cls == Short.class
				|| cls == Byte.class
				|| cls == Float.class
				|| cls == Integer.TYPE || cls == Long.TYPE || cls == Short.TYPE || cls == Byte.TYPE || cls == Float.TYPE)
			return type == XNUMBER ? 10 : 1000;
		if (NodeList.class.isAssignableFrom(cls))
			return type == XNODESET ? 0 : NO_TYPE_MATCH;
		if (Node.class.isAssignableFrom(cls))
			return type == XNODESET ? 10 : NO_TYPE_MATCH;
		if (cls == Object.class)
			return 10000;
		return NO_TYPE_MATCH;
	}


	

	/**
	 * Wraps any Java object, null included: null reads as the string "null" and as false, a Number
	 * converts through doubleValue, and anything else is parsed from its toString.
	 */
	static final class ObjectValue
		extends XValue
	{
		final Object value;

		ObjectValue(Object value)
		{
			this.value = value;
		}
		
		public int getValueType()
		{
			return XOBJECT;
		}

		public boolean isObject()
		{
			return true;
		}

		public boolean asBoolean()
		{
			return value != null;
		}

		public String asString()
		{
			return value == null ? "null" : value.toString();
		}
		
		public Object asObject()
		{
			return value;
		}

		public double asNumber()
		{
			if (value instanceof Number)
				return ((Number) value).doubleValue();
			return asNumber(asString());
		}
	}


	/**
	 * Holds an XPath string; it is true when non-empty and converts to a number through
	 * asNumber(String).
	 */
	static final class StringValue
		extends XValue
	{
		final String str;
		
		StringValue(String val) {
			str = val;
		}
		
		public int getValueType()
		{
			return XSTRING;
		}

		public boolean isString()
		{
			return true;
		}

		public boolean asBoolean()
		{
			return str.length() > 0;
		}

		public String asString()
		{
			return str;
		}

		public double asNumber()
		{
			return asNumber(str);
		}
		
		public Object asObject()
		{
			return str;
		}
	}


	/**
	 * Holds an XPath number; asObject boxes a new Double on each call, and min and max return the
	 * number itself.
	 */
	static final class NumberValue
		extends XValue
	{
		final double number;
		
		NumberValue(double num) {
			this.number = num;
		}
		
		public int getValueType()
		{
			return XNUMBER;
		}

		public boolean isNumber()
		{
			return true;
		}

		public boolean asBoolean()
		{
			return asBoolean(number);
		}

		public String asString()
		{
			return asString(number);
		}

		public double asNumber()
		{
			return number;
		}

		public Object asObject()
		{
			return new Double(number);
		}

		public double min()
		{
			return number;
		}

		public double max()
		{
			return number;
		}
	}


	/**
	 * Holds an XPath boolean; get(boolean) hands out the shared TRUE and FALSE instances.
	 */
	static final class BooleanValue
		extends XValue
	{
		final boolean flag;
		
		BooleanValue(boolean val) {
			flag = val;
		}
		
		public int getValueType()
		{
			return XBOOLEAN;
		}

		public boolean isBoolean()
		{
			return true;
		}

		public boolean asBoolean()
		{
			return flag;
		}

		public String asString()
		{
			return flag ? "true" : "false";
		}

		public double asNumber()
		{
			return flag ? 1.0 : 0.0;
		}

		public Object asObject()
		{
			return flag ? Boolean.TRUE : Boolean.FALSE;
		}
	}
}
