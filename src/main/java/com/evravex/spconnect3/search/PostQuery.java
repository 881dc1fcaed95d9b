package com.evravex.spconnect3.search;

/**
 * Body of a REST search postquery call: {"request": {...}}.
 */
public class PostQuery {
	/**
	 * The field name is the JSON key "request"; renaming it changes the body.
	 */
	public Request request;

	public PostQuery(Request request) {
		this.request = request;
	}
}
