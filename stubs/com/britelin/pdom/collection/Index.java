/*
 * Stand-in for the PDOM (persistent DOM) store, an outside product: it does the real work on
 * plain XML files, parsed with the JDK's DOM parser.
 */
package com.britelin.pdom.collection;

import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDocument;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

/**
 * A key index of a collection: the string values of the nodes an XPath selects in each member,
 * as strings, numbers or dates, each key with the ids of its nodes.
 */
public class Index {
	public interface KeyVisitor {
		void visit(Object key);
	}

	public interface NodeVisitor {
		void visit(PDOMCollectionSource source, long nid);
	}

	final String type;
	/** key to the ids (Long) of its nodes, in document order */
	final TreeMap entries = new TreeMap();

	Index(PDOMCollection collection, String definition) {
		Matcher m = Pattern.compile("(string|number|date):(.*)", Pattern.DOTALL).matcher(definition);
		type = m.matches() ? m.group(1) : "string";
		try {
			XPathExpression path = XPathFactory.newInstance().newXPath().compile(m.matches() ? m.group(2) : definition);
			for (int docNo = 0; docNo < collection.members.size(); docNo++) {
				PDocument doc = collection.document(docNo);
				NodeList nodes = doc == null ? null : (NodeList) path.evaluate(doc.dom, XPathConstants.NODESET);
				for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
					Comparable key = key(nodes.item(i).getTextContent());
					if (key == null)
						continue;
					List ids = (List) entries.get(key);
					if (ids == null)
						entries.put(key, ids = new ArrayList());
					ids.add(Long.valueOf((long) docNo << 32 | PDOM.getNodeId(doc.wrap(nodes.item(i)))));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("index " + definition + ": " + e);
		}
	}

	/** Converts a string to a key of this index's type, or returns null if it is not one. */
	Comparable key(String s) {
		s = s.trim();
		try {
			if (type.equals("number"))
				return new BigDecimal(s);
			if (type.equals("date"))
				return Date.from(Instant.parse(s.length() == 10 ? s + "T00:00:00Z" : s));
			return s;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String text(Object key) {
		return key instanceof Date ? ((Date) key).toInstant().toString() : key.toString();
	}

	/** A pattern in which many stands for any string and one for any character. */
	static Pattern pattern(String p, char many, char one) {
		StringBuffer re = new StringBuffer();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			re.append(c == many ? ".*" : c == one ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	/** The Levenshtein distance of a and b. */
	static int distance(String a, String b) {
		int[] d = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			d[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			int diag = d[0];
			d[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int up = d[j];
				d[j] = Math.min(Math.min(up, d[j - 1]) + 1, diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diag = up;
			}
		}
		return d[b.length()];
	}

	/**
	 * Returns the keys op selects, in ascending order. op is 0 &lt;, 1 &lt;=, 2 =, 3 &gt;=, 4 &gt;
	 * (lq is the key), 5 between lq and hq inclusive (null is open), 8 like the SQL pattern lq,
	 * 9 similar: within the edit distance hq (a Number) of lq. A key not of the index's type
	 * matches nothing.
	 */
	List select(int op, String lq, Object hq) {
		if (op < 0 || op > 9 || op == 6 || op == 7)
			throw new IllegalArgumentException("unknown operator code " + op);
		List res = new ArrayList();
		Comparable lo = null, hi = null;
		if (op < 8 && lq != null && (lo = key(lq)) == null || op == 5 && hq != null && (hi = key(hq.toString())) == null)
			return res;
		Pattern like = op == 8 ? pattern(lq, '%', '_') : null;
		for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
			Comparable k = (Comparable) i.next();
			int c = lo == null ? 0 : k.compareTo(lo);
			boolean in;
			switch (op) {
			case 0: in = c < 0; break;
			case 1: in = c <= 0; break;
			case 2: in = c == 0; break;
			case 3: in = c >= 0; break;
			case 4: in = c > 0; break;
			case 5: in = c >= 0 && (hi == null || k.compareTo(hi) <= 0); break;
			case 8: in = like.matcher(text(k)).matches(); break;
			default: in = distance(text(k), lq) <= ((Number) hq).intValue();
			}
			if (in)
				res.add(k);
		}
		return res;
	}

	void acceptKeys(int op, String lq, Object hq, KeyVisitor visitor) {
		for (Iterator i = select(op, lq, hq).iterator(); i.hasNext();)
			visitor.visit(i.next());
	}

	void acceptNodes(int op, String lq, Object hq, PDOMCollectionSource source, NodeVisitor visitor) {
		for (Iterator i = select(op, lq, hq).iterator(); i.hasNext();)
			for (Iterator n = ((List) entries.get(i.next())).iterator(); n.hasNext();)
				visitor.visit(source, ((Long) n.next()).longValue());
	}
}
