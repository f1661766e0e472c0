/*
 * Stand-in for the PDOM (persistent DOM) store, an outside product: it does the real work on
 * plain XML files, parsed with the JDK's DOM parser.
 */
package com.britelin.pdom;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Opens XML files as documents. A file is parsed again only when it has changed, so the same
 * file gives the same nodes.
 */
public class PDOMFactory {
	/** canonical file to PDocument, shared by all factories */
	static final HashMap cache = new HashMap();
	final File baseDir;

	/** Relative paths are taken from baseDir, or from the current directory when it is null. */
	public PDOMFactory(File baseDir) {
		this.baseDir = baseDir;
	}

	/** Opens a file given by a path or a file: URI. */
	public PDOM openFromURI(String uri) throws Exception {
		File f = uri.startsWith("file:") ? new File(new URI(uri)) : new File(uri);
		if (!f.isAbsolute())
			f = new File(baseDir, uri);
		f = f.getCanonicalFile();
		if (!f.isFile())
			throw new FileNotFoundException(uri);
		synchronized (cache) {
			PDocument d = (PDocument) cache.get(f);
			if (d == null || d.modified != f.lastModified()) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setCoalescing(true);
				d = new PDocument(dbf.newDocumentBuilder().parse(f), f.toURI().toString(), true);
				d.modified = f.lastModified();
				cache.put(f, d);
			}
			return new PDOM(d);
		}
	}

	/** Returns a new, empty, writable document. */
	public PDOM create() throws Exception {
		return new PDOM(new PDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), null, false));
	}
}
