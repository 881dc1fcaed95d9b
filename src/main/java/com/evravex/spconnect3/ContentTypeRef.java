package com.evravex.spconnect3;

/**
 * ID and name of one content type of a list, as GetListContentTypes lists it.
 */
public class ContentTypeRef {
	public String id;
	public String name;

	/**
	 * Both values are kept as passed, null included.
	 */
	public ContentTypeRef(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
