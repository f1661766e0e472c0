/*
 * Stand-in for the PDOM (persistent DOM) store, an outside product: it does the real work on
 * plain XML files, parsed with the JDK's DOM parser.
 */
package com.britelin.pdom.collection;

import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A collection: a folder whose *.xml files are its members, numbered in name order, and whose
 * file indexes.properties defines the key indexes, one a line: name = [string:|number:|date:]xpath
 * (the XPath is evaluated on each member by the JDK; date keys are ISO dates or date-times).
 */
public class PDOMCollection {
	public interface DocumentVisitor {
		void visit(PDOMCollectionSource source, String filename);
	}

	public static class FileDataServerFactory {
		boolean cacheFileData;

		public void setCacheFileData(boolean cacheFileData) {
			this.cacheFileData = cacheFileData;
		}
	}

	final long stamp;
	final PDOMFactory factory;
	final ArrayList members = new ArrayList();
	final Properties definitions = new Properties();
	final Hashtable indexes = new Hashtable();
	final FileDataServerFactory fileDataServerFactory = new FileDataServerFactory();

	PDOMCollection(File dir) throws IOException {
		stamp = stamp(dir);
		factory = new PDOMFactory(dir);
		String[] names = dir.list();
		for (int i = 0; i < names.length; i++)
			if (names[i].endsWith(".xml") && new File(dir, names[i]).isFile())
				members.add(names[i]);
		Collections.sort(members);
		File defs = new File(dir, "indexes.properties");
		if (defs.isFile()) {
			InputStream in = new FileInputStream(defs);
			try {
				definitions.load(in);
			} finally {
				in.close();
			}
		}
	}

	/** Changes when a file of the folder is added, removed or modified. */
	static long stamp(File dir) {
		long s = dir.lastModified();
		File[] all = dir.listFiles();
		for (int i = 0; i < all.length; i++)
			s += all[i].lastModified();
		return s;
	}

	PDocument document(int docNo) {
		try {
			return factory.openFromURI((String) members.get(docNo)).getDocument();
		} catch (Exception e) {
			return null;
		}
	}

	PDocument document(String filename) {
		int docNo = members.indexOf(filename);
		return docNo < 0 ? null : document(docNo);
	}

	public PDOMFactory getPDOMFactory() {
		return factory;
	}

	/** Returns null when the collection defines no such index. */
	public Index getIndex(String name) {
		Index index = (Index) indexes.get(name);
		String definition = definitions.getProperty(name);
		if (index == null && definition != null)
			indexes.put(name, index = new Index(this, definition.trim()));
		return index;
	}

	/** Visits the keys from lo to hi (inclusive); a null or empty bound is open. */
	public void acceptKeysFromIndex(String index, String lo, String hi, Index.KeyVisitor visitor) {
		getIndex(index).acceptKeys(5, "".equals(lo) ? null : lo, "".equals(hi) ? null : hi, visitor);
	}

	/** Visits the keys that match an SQL pattern (% any string, _ any character). */
	public void acceptKeysFromIndexLike(String index, String pattern, Index.KeyVisitor visitor) {
		getIndex(index).acceptKeys(8, pattern, null, visitor);
	}

	/** Visits the keys within the edit distance of pattern. */
	public void acceptKeysFromIndexSimilar(String index, String pattern, int distance, Index.KeyVisitor visitor) {
		getIndex(index).acceptKeys(9, pattern, Integer.valueOf(distance), visitor);
	}

	/** Visits the nodes of the keys that op selects; see Index.select. */
	public void acceptNodesFromIndex(String index, int op, String lq, Object hq, Index.NodeVisitor visitor) {
		getIndex(index).acceptNodes(op, lq, hq, new PDOMCollectionSource(this), visitor);
	}

	public FileDataServerFactory getFileDataServerFactory() {
		return fileDataServerFactory;
	}

	public void acceptDocuments(DocumentVisitor visitor) {
		acceptDocuments("*", visitor);
	}

	public void acceptDocuments(String filter, DocumentVisitor visitor) {
		acceptDocuments(filter, "ignore", visitor);
	}

	/**
	 * Visits the members whose name matches filter (* any string, ? any character), in name
	 * order. A member that cannot be read is skipped; onerror "warn" reports it on stderr, and
	 * "fail" throws IllegalStateException.
	 */
	public void acceptDocuments(String filter, String onerror, DocumentVisitor visitor) {
		Pattern glob = Index.pattern(filter, '*', '?');
		PDOMCollectionSource source = new PDOMCollectionSource(this);
		for (int i = 0; i < members.size(); i++) {
			String name = (String) members.get(i);
			if (!glob.matcher(name).matches())
				continue;
			if (document(i) != null)
				visitor.visit(source, name);
			else if ("fail".equals(onerror))
				throw new IllegalStateException("cannot read " + name);
			else if ("warn".equals(onerror))
				System.err.println("cannot read " + name);
		}
	}
}
