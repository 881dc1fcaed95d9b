package com.evravex.spconnect3.search;

/**
 * The managed properties a REST search returns; serialized as {"results": [...]}.
 */
public class SelectProperties {
	/**
	 * The field name is the JSON key "results"; renaming it changes the body.
	 */
	public String[] results;

	public SelectProperties(String[] properties) {
		this.results = properties;
	}
}
