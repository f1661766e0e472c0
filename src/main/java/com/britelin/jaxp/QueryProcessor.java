package com.britelin.jaxp;

import java.io.IOException;

import javax.xml.transform.Source;

/** Runs a query on a source document. */
public abstract class QueryProcessor {

	/** @return the query's result as a Java object */
	public abstract Object execute(String query, Source source);

	/** Writes the query's result to serializer. */
	public abstract void execute(String query, Source source, Serializer serializer) throws IOException;
}
