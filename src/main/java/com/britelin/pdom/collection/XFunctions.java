/*
 * Registers XPath extension functions that query PDOM collections: listing an index's keys,
 * selecting indexed nodes with a comparison operator, and loading one or all documents of a
 * collection. Registration happens once, in the first XFunctions constructor call, guarded by a
 * static flag, and adds every function to the root function library. Each function opens its
 * collection from a path string through one shared read-only factory. The key functions collect
 * keys into a fresh document through the local KeyCollector class and hand that document to the
 * next step. The node and document functions pass each match to the next operator or result
 * visitor and OR the visit results together.
 */
package com.britelin.pdom.collection;

import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMFactory;
import com.britelin.plugin.PluginRegistry;
import com.britelin.util.DateTime;
import com.britelin.xpath.Operator;
import com.britelin.xpath.XFunction;
import com.britelin.xpath.XFunctionLibrary;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XPathRuntimeException;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;

import java.io.File;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XFunctions
{
	/**
	 * Shared by every registered function through openCollection; the static initializer makes it
	 * open collections read-only.
	 */
	static PDOMCollectionFactory factory = new PDOMCollectionFactory();

	/**
	 * PDOM-Collection namespace for XPath extension functions.
	 */
	public final static String PDOM_COLLECTION_EXTENSION_NAMESPACE =
	"http://britelin.com/xpath/extension-functions/pdom-collection";

	/**
	 * Cleared by the first constructor call, so later instances return at once and do not add the
	 * functions to the root library again.
	 */
	static boolean registrationPending;

	static
	{
		factory.setOpenReadOnly(true);

		// the functions are registered by the first instance only
		registrationPending = true;
	}

	/**
	 * Parses the operator in <code>operator</code> (case-insensitive) and
	 * returns an integer code. Allowed operators are: "&lt;=", "&lt;", ">=",
	 * "=", ">", "between" or "like", synonyms are "less-than-or-equals",
	 * "less-than", "greater-than-or-equals", "equals" and "greater-than".
	 *
	 * @return The operator code or -1 if no operator can be found in
	 * <code>operator</code>.
	 */
	private static int operatorType(String operator)
	{
		// interned, so the keywords can be compared with ==
		operator = operator.toLowerCase().intern();

		// Maps operator text to the integer codes passed on to acceptNodesFromIndex: 0 "<", 1
		// "<=", 2 "=", 3 ">=", 4 ">", 5 "between", 8 "like". For example, "Less-Than" lowercases
		// to "less-than" and gives 0. Code 9, similarity, is not produced here; pc:select sets it
		// itself for "~".
		if      (operator == "=" || operator == "equals")
			return 2;
		else if (operator == "between") // requires two operator params
			return 5;
		else if (operator == ">" || operator == "greater-than")
			return 4;
		else if (operator == "<=" || operator == "less-than-or-equals")
			return 1;
		else if (operator == ">=" || operator == "greater-than-or-equals")
			return 3;
		else if (operator == "<" || operator == "less-than")
			return 0;
		else if (operator == "like")
			return 8;

		// Any other text, such as "!=" or an empty string, falls through to here.
		return -1;
	}

	/**
	 * <p>
	 * Opens the collection <code>s</code> and returns it. If an exception
	 * occurs this issue gets logged to the console and <code>null</code>
	 * is returned.
	 * </p>
	 */
	static PDOMCollection openCollection(String s)
	{
		try
		{
			// The string is used as a file path. Any exception, a missing collection included, is
			// printed to standard error and turned into null, so every caller must check for null.
			return factory.open(new File(s));
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
		return null;
	}

	public XFunctions()
	{
		if (!registrationPending) return;
		registrationPending = false;

		// Functions added to the root library are visible to every query that resolves through it.
		XFunctionLibrary flib = XFunctionLibrary.getRoot();

		// Binds the prefix "pc" to the extension namespace, which is how calls such as pc:keys()
		// are resolved.
		flib.addFunctionExtensionNamespace("pc", PDOM_COLLECTION_EXTENSION_NAMESPACE);

		// pc:keys()
		class KeyCollector implements Index.KeyVisitor
		{
			/**
			 * The constructor fills pdom and document. Root is the pc:keys element that every
			 * visited key is appended to.
			 */
			PDOM pdom;
			Document document;
			Element root;

			/**
			 * First tries a new PDOM from the collection's own factory. If that throws, it asks
			 * the plugin registry for a Document. If both fail, document stays null, root is never
			 * set, and callers check document for null before visiting any key.
			 */
			KeyCollector(PDOMCollection collection)
			{
				try
				{
					pdom = collection.getPDOMFactory().create();
					document = pdom.getDocument();
				}
				catch (Exception e)
				{
					document = (Document)PluginRegistry.getInstance(Document.class);
				}

				if (document == null)
					return;

				// The root element is namespaced with the pc prefix, while the key children made
				// in visit have no namespace.
				root = document.createElementNS(PDOM_COLLECTION_EXTENSION_NAMESPACE, "pc:keys");
				document.appendChild(root);
			}

			/**
			 * The first visited key decides isDate for the whole walk. If a Date key comes first,
			 * every later key is cast to Date.
			 */
			boolean first = true, isDate;

			public void visit(Object value)
			{
				if (first)
				{
					first = false;
					isDate = (value instanceof Date);
				}

				// prepare a string representation of the key
				final String key;
				// Date keys are written with DateTime.serializeDateTime, and all other keys with
				// toString.
				if (isDate)
					key = DateTime.serializeDateTime((Date)value);
				else
					key = value.toString();


				// append the key to the document
				Element e = document.createElement("key");
				e.appendChild(document.createTextNode(key));
				// Keys are appended in the order the index visits them, so the document order of
				// the key elements follows the index.
				root.appendChild(e);
			}
		}

		// pc:keys(collection, index[, lower-key, higher-key])
		flib.addFunction(PDOM_COLLECTION_EXTENSION_NAMESPACE, "keys",
		new XFunction()
		{
			protected XFunction copy(XPathQuery query, Operator[] args)
			{
				// Checked when the query is compiled, not when it runs. Three arguments, for
				// example, throws at once instead of indexing past the end in call.
				int len = args.length;
				if (len != 4 && len != 2)
					throw new XPathRuntimeException("Invalid number of arguments in "
						+ "function call pc:keys()");

				return super.copy(query, args);
			}

			@Override
			protected int getEvalOrder(int inputOrder, Operator next, Operator[] args)
			{
				// A single context node keeps the next steps' own order for a single input. Any
				// other input is reported to the next steps as DO_SL_SET.
				if (inputOrder == Operator.SINGLE) return next.getEvalOrder(Operator.SINGLE);
				return next.getEvalOrder(Operator.DO_SL_SET);
			}

			@Override
			public boolean call(XNode ctx, Operator[] args, Operator next, XVisitor citer)
			{
				int argc = args.length;
				final String collectionId;
				PDOMCollection collection = openCollection(collectionId = args[0].getStringValue(ctx));

				if (collection == null)
				{
					logError("pc:keys()", "Could not open collection: " + collectionId);
					return false;
				}

				final String index = args[1].getStringValue(ctx);
				// The two-argument form passes null for both bounds; the four-argument form reads
				// them as strings.
				final String lq = argc == 2? null : args[2].getStringValue(ctx);
				final String hq = argc == 2? null : args[3].getStringValue(ctx);

				// The index is checked before any document is created, so a bad index name builds
				// nothing.
				if (collection.getIndex(index) == null)
				{
					logError("pc:keys()", "No such index: " + index);
					return false;
				}

				// Each call builds a new document and collects every key before the next step sees
				// any of them.
				KeyCollector coll = new KeyCollector(collection);
				Document doc = coll.document;

				if (doc == null)
					return false;

				collection.acceptKeysFromIndex(index, lq, hq, coll);

				return next.evalXVisitor((XNode)doc, citer, false);
			}

			@Override
			public int getResultType()
			{
				return XValue.XNODESET;
			}
		});


		// pc:keys-like(collection, index, pattern)
		flib.addFunction(PDOM_COLLECTION_EXTENSION_NAMESPACE, "keys-like",
		new XFunction()
		{
			protected XFunction copy(XPathQuery query, Operator[] args)
			{
				// Exactly three arguments: collection, index and pattern.
				argcheck(3, 3, args);
				return super.copy(query, args);
			}

			@Override
			protected int getEvalOrder(int inputOrder, Operator next, Operator[] args)
			{
				if (inputOrder == Operator.SINGLE) return next.getEvalOrder(Operator.SINGLE);
				return next.getEvalOrder(Operator.DO_SL_SET);
			}

			@Override
			public boolean call(XNode ctx, Operator[] args, Operator next, XVisitor citer)
			{
				final String collectionId;
				PDOMCollection collection = openCollection(collectionId = args[0].getStringValue(ctx));

				if (collection == null)
				{
					logError("pc:keys-like()", "Could not open collection: " + collectionId);
					return false;
				}

				final String index = args[1].getStringValue(ctx);
				final String pattern = args[2].getStringValue(ctx);

				if (collection.getIndex(index) == null)
				{
					logError("pc:keys-like()", "No such index: " + index);
					return false;
				}

				KeyCollector coll = new KeyCollector(collection);
				Document doc = coll.document;

				if (doc == null)
					return false;

				collection.acceptKeysFromIndexLike(index, pattern, coll);

				return next.evalXVisitor((XNode)doc, citer, false);
			}

			@Override
			public int getResultType()
			{
				return XValue.XNODESET;
			}
		});

		// pc:keys-similar(collection, index, pattern, distance)
		flib.addFunction(PDOM_COLLECTION_EXTENSION_NAMESPACE, "keys-similar",
		new XFunction()
		{
			protected XFunction copy(XPathQuery query, Operator[] args)
			{
				// Exactly four arguments: collection, index, pattern and distance.
				argcheck(4, 4, args);
				return super.copy(query, args);
			}

			@Override
			protected int getEvalOrder(int inputOrder, Operator next, Operator[] args)
			{
				if (inputOrder == Operator.SINGLE) return next.getEvalOrder(Operator.SINGLE);
				return next.getEvalOrder(Operator.DO_SL_SET);
			}

			@Override
			public boolean call(XNode ctx, Operator[] args, Operator next, XVisitor citer)
			{
				final String collectionId;
				PDOMCollection collection = openCollection(collectionId = args[0].getStringValue(ctx));

				if (collection == null)
				{
					logError("pc:keys-similar()", "Could not open collection: " + collectionId);
					return false;
				}

				final String index = args[1].getStringValue(ctx);
				final String pattern = args[2].getStringValue(ctx);
				// The cast truncates toward zero, so 2.9 gives a distance of 2, and NaN gives 0.
				final int distance = (int)args[3].getDoubleValue(ctx);

				if (collection.getIndex(index) == null)
				{
					logError("pc:keys-similar()", "No such index: " + index);
					return false;
				}

				KeyCollector coll = new KeyCollector(collection);
				Document doc = coll.document;

				if (doc == null)
					return false;

				collection.acceptKeysFromIndexSimilar(index, pattern, distance, coll);

				return next.evalXVisitor((XNode)doc, citer, false);
			}

			@Override
			public int getResultType()
			{
				return XValue.XNODESET;
			}
		});

		// pc:select(collection, index, operator, key[, higher-key])
		flib.addFunction(PDOM_COLLECTION_EXTENSION_NAMESPACE, "select", new XFunction()
		{
			public boolean call(XNode ctx, Operator[] args, final Operator next, final XVisitor citer)
			{
				// Only the minimum is checked here, at run time. The fifth argument is needed only
				// for "between", further down.
				if (args.length < 4)
				{
					logError("pc:select()", "Invalid number of arguments");
					return false;
				}

				final String collectionId;
				PDOMCollection collection = openCollection(collectionId = args[0].getStringValue(ctx));

				if (collection == null)
				{
					logError("pc:select()", "Could not open collection: " + collectionId);
					return false;
				}

				final String index = args[1].getStringValue(ctx);
				final String lqOperatorStr = args[2].getStringValue(ctx).intern();

				String lqKey = args[3].getStringValue(ctx).intern();

				Object hqKey = null;

				if (collection.getIndex(index) == null)
				{
					logError("pc:select()", "No such index: " + index, null);
					return false;
				}

				int lqOperator;
				// "~" alone gives distance 1, and "~3" gives distance 3. The distance travels to
				// the index in hqKey as an Integer, with operator code 9. Text such as "~x" is
				// logged and yields false.
				if (lqOperatorStr.startsWith("~"))
				{
					// "~" or "~<int>": similarity search with the given distance
					if (lqOperatorStr.length() == 1)
						hqKey = new Integer(1);
					else
					try
					{
						hqKey = Integer.valueOf(lqOperatorStr.substring(1));
					}
					catch (NumberFormatException e)
					{
						logError("pc:select()", "illegal syntax: ~<int> required");
						return false;
					}
					lqOperator = 9;
				}
				else
				{
					// Every other operator text goes through operatorType, and its code is passed
					// on as it is.
					lqOperator = operatorType(lqOperatorStr);
				}

				// "between" reads its upper key from the fifth argument and overwrites hqKey with
				// that string.
				if (lqOperator == 5)
				{
					if (args.length < 5)
					{
						logError("pc:select()", "Invalid number of arguments");
						return false;
					}
					hqKey = args[4].getStringValue(ctx).intern();
				}

				// An array, so the anonymous visitors below can update the flag from inside visit.
				final boolean[] found = { false };
				try
				{
					Index.NodeVisitor visitor;

					// If the next operator is the final result, each node goes straight to citer.
					// Otherwise the remaining steps are evaluated from each node.
					if (Operator.isResult(next))
						visitor = new Index.NodeVisitor() {
							public void visit(PDOMCollectionSource source, long nid)
							{
								Node node = source.getNode(nid);

								// Node ids that do not resolve to a node are skipped.
								if (node != null)
									found[0] = found[0] || citer.visit((XNode)node);
							}
						};
					else
						visitor = new Index.NodeVisitor() {
							public void visit(PDOMCollectionSource source, long nid)
							{
								XNode node = (XNode)source.getNode(nid);
								if (node != null)
									found[0] = found[0] || next.evalXVisitor(node, citer, true);
							}
						};

					collection.acceptNodesFromIndex(index, lqOperator, lqKey, hqKey, visitor);
				}
				catch (Exception e)
				{
					// An exception ends the walk. It is logged, and whatever found holds so far is
					// still returned.
					logError("pc:select()", "Exception: " + e, e);
				}

				// Results reach the caller through the visitors; found tells whether one of them
				// stopped the walk, and later nodes are then skipped.
				return found[0];
			}

			public int getResultType()
			{
				return XValue.XNODESET;
			}

			protected int getEvalOrder(int inputOrder, Operator next, Operator[] args)
			{
				// Always LIST, whatever the input order, because nodes arrive in index order.
				return Operator.LIST;
			}
		});

		/*
		 * cindex-select-nodes(file#index, operator, key[, higher-key])
		 * Returns all nodes of an index that match the operator and key(s).
		 */
		flib.addFunction("cindex-select-nodes", new XFunction() {
			public boolean call(XNode ctx, Operator[] args, final Operator next, final XVisitor citer)
			{
				// Unlike pc:select, this function returns false silently on bad arguments, a bad
				// path or an unknown index; nothing is logged.
				if (args.length < 3)
					return false;

				// file#index, operator, key, higher key
				String indexDocument = args[0].getStringValue(ctx);
				String lqOperatorStr = args[1].getStringValue(ctx).intern();
				String lqKey = args[2].getStringValue(ctx).intern();

				String hqKey = null;

				int lqOperator = operatorType(lqOperatorStr);
				// "between", in any case, reads the fourth argument as the upper key.
				if (lqOperator == 5)
				{
					if (args.length < 4)
						return false;
					hqKey = args[3].getStringValue(ctx).intern();
				}

				final boolean[] found = { false };
				try
				{
					// Splits at the last '#': "data/coll#title" gives file "data/coll" and index
					// "title". A result below 1 means there is no '#', or only an empty path
					// before it.
					int hash = indexDocument.lastIndexOf('#');
					if (hash < 1)
						return false;

					File file = new File(indexDocument.substring(0, hash));
					String index = indexDocument.substring(hash + 1);

					PDOMCollection collection = openCollection(file.getPath());
					if (collection == null)
						return false;
					// Switches on file-data caching in this collection's data server factory
					// before the index walk reads nodes.
					collection.getFileDataServerFactory().setCacheFileData(true);

					if (collection.getIndex(index) == null)
						return false;

					Index.NodeVisitor visitor =
					new Index.NodeVisitor() {
						public void visit(PDOMCollectionSource source, long nid)
						{
							// The node is cast and passed on without a null check, unlike in
							// pc:select.
							found[0] = found[0] || next.evalXVisitor((XNode)source.getNode(nid), citer, true);
						}
					};

					collection.acceptNodesFromIndex(index, lqOperator, lqKey, hqKey, visitor);
				}
				catch (Exception e)
				{
					// Exceptions are printed, and the found flag gathered before the failure is
					// returned.
					e.printStackTrace();
				}

				return found[0];
			}

			@Override
			public int getResultType()
			{
				return XValue.XNODESET;
			}
		});

		// pc:document(collection, filename)
		flib.addFunction(PDOM_COLLECTION_EXTENSION_NAMESPACE, "document", new XFunction()
		{
			PDOMFactory pdomFactory = new PDOMFactory(null);

			@Override
			protected XFunction copy(XPathQuery query, Operator[] args)
			{
				// Returns the same instance for every call site and runs no argument check, so two
				// arguments are assumed.
				return this;
			}

			@Override
			protected boolean call(XNode ctx, Operator[] args, Operator next, XVisitor citer)
			{
				String collstr = args[0].getStringValue(ctx);
				String filestr = args[1].getStringValue(ctx);

				PDOMCollection coll = openCollection(collstr);
				if (coll == null)
					return false;

				// Wraps the collection so a single document can be loaded by its filename.
				PDOMCollectionSource source =
					new PDOMCollectionSource(coll);

				try
				{
					// A filename that is not in the collection gives null, and then false.
					XNode doc = (XNode)source.getDocument(filestr);
					if (doc == null) return false;

					return next.evalXVisitor(doc, citer, false);
				}
				catch (Exception e)
				{
					logError("pc:document()", "Exception: " + e, e);
					return false;
				}
			}

			@Override
			protected int getEvalOrder(int inputOrder, Operator next, Operator[] args)
			{
				// For a single context node the order is that of the following steps from the one
				// document; any other input order gives LIST.
				if (inputOrder == Operator.SINGLE) return next.getEvalOrder(Operator.SINGLE);
				// Any input order other than a single context node makes the result a LIST.
				return Operator.LIST;
			}

			@Override
			public int getResultType()
			{
				return XValue.XNODESET;
			}
		});

		// pc:documents(collection[, filter[, onerror]])
		flib.addFunction(PDOM_COLLECTION_EXTENSION_NAMESPACE, "documents", new XFunction()
		{
			PDOMFactory pdomFactory = new PDOMFactory(null);

			@Override
			protected XFunction copy(XPathQuery query, Operator[] args)
			{
				// Shared instance, as in pc:document; the argument count is read in call instead.
				return this;
			}

			@Override
			protected boolean call(XNode ctx, Operator[] args, final Operator next,
				final XVisitor citer)
			{
				String collstr = args[0].getStringValue(ctx);

				PDOMCollection coll = openCollection(collstr);
				if (coll == null)
					return false;

				final boolean[] found = { false };
				PDOMCollection.DocumentVisitor visitor =
				new PDOMCollection.DocumentVisitor()
				{
					// Called once for each document the collection yields. Documents that cannot
					// be loaded come back null and are skipped.
					public void visit(PDOMCollectionSource source, String filename)
					{
						XNode doc = (XNode)source.getDocument(filename);
						if (doc != null)
							found[0] = found[0] || next.evalXVisitor(doc, citer, true);
					}
				};

				// One argument visits all documents, two add a filter, and three add the onerror
				// argument as well.
				if (args.length == 1)
					coll.acceptDocuments(visitor);
				else
				{
					String filter = args[1].getStringValue(ctx);
					if (args.length == 2)
						coll.acceptDocuments(filter, visitor);
					else
					{
						coll.acceptDocuments(filter, args[2].getStringValue(ctx), visitor);
					}
				}

				return found[0];
			}

			@Override
			protected int getEvalOrder(int inputOrder, Operator next, Operator[] args)
			{
				// For a single context node the order is that of the following steps from a
				// DO_SL_SET (the documents); any other input order gives LIST.
				if (inputOrder == Operator.SINGLE) return next.getEvalOrder(Operator.DO_SL_SET);
				return Operator.LIST;
			}

			@Override
			public int getResultType()
			{
				return XValue.XNODESET;
			}
		});
	}
}
