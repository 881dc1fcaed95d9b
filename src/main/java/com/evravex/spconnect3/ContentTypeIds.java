package com.evravex.spconnect3;

/**
 * Field IDs of the built-in start date (EventDate) and end date (EndDate) columns of event lists.
 */
public class ContentTypeIds {
	/**
	 * Kept with braces and in lower case, so exact string comparisons need the same form.
	 */
	public static String contentTypeA = "{64cd368d-2f95-4bfc-a1f9-8d4324ecb007}";
	public static String contentTypeB = "{2684f9f2-54be-429f-ba06-76754fc056bf}";
}
