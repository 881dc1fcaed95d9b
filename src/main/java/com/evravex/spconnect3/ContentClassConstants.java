package com.evravex.spconnect3;

/**
 * Search content classes of the list items and documents a search returns, one per list kind the
 * app shows (see the server templates accepted by SpXmlParser.parseLists).
 */
public class ContentClassConstants {
	/**
	 * Public and not final, so a change made by any caller is seen by every later user of this
	 * array.
	 */
	public static String[] listItemTypes = {
			"STS_ListItem_DocumentLibrary",
			"STS_ListItem_PictureLibrary",
			"STS_ListItem_WebPageLibrary",
			"STS_ListItem_GenericList",
			"STS_ListItem_Announcements",
			"STS_ListItem_Contacts",
			"STS_ListItem_Events",
			"STS_ListItem_Tasks",
			"STS_ListItem_TasksWithTimelineAndHierarchy",
			"STS_ListItem_Links",
			"STS_ListItem_DiscussionBoard",
			"STS_ListItem_IssueTracking" };
}
