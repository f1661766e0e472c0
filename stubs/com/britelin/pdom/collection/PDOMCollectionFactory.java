/*
 * Stand-in for the PDOM (persistent DOM) store, an outside product: it does the real work on
 * plain XML files, parsed with the JDK's DOM parser.
 */
package com.britelin.pdom.collection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Opens folders as collections. A folder is read again only when its files have changed.
 */
public class PDOMCollectionFactory {
	final HashMap open = new HashMap();
	boolean readOnly;

	public void setOpenReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public PDOMCollection open(File dir) throws IOException {
		if (!dir.isDirectory())
			throw new FileNotFoundException("not a collection folder: " + dir);
		dir = dir.getCanonicalFile();
		synchronized (open) {
			PDOMCollection c = (PDOMCollection) open.get(dir);
			if (c == null || c.stamp != PDOMCollection.stamp(dir))
				open.put(dir, c = new PDOMCollection(dir));
			return c;
		}
	}
}
