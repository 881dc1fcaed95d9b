package com.evravex.spconnect3.search;

/**
 * The "request" object of the REST search postquery body; the field names are the JSON keys.
 */
public class Request {
	/**
	 * The field names, capitals included, are the JSON keys; renaming any one, even to Java style,
	 * changes the body.
	 */
	public String Querytext;
	public boolean TrimDuplicates;
	public int StartRow;
	public int RowLimit;
	public SelectProperties SelectProperties;

	public Request(String queryText, boolean trimDuplicates, int startRow, int rowLimit, SelectProperties selectProperties) {
		this.Querytext = queryText;
		this.TrimDuplicates = trimDuplicates;
		this.StartRow = startRow;
		this.RowLimit = rowLimit;
		this.SelectProperties = selectProperties;
	}
}
