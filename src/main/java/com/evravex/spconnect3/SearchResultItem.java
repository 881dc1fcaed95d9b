/*
 * Holds one search hit and builds lists of them from two response formats. parseXmlResults reads
 * RelevantResults elements from an XML response, and parseJsonResults walks a JSON post-query
 * response. Both map fields into the full constructor, which derives url and fileName from path.
 * Items travel as Parcelables, written and read field by field in one fixed order. getIconResId
 * picks a drawable from the container and document flags and the content class.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SearchResultItem implements Parcelable {
	public String title;
	public String author;
	/**
	 * Size as parsed from the response; 0 when it could not be parsed.
	 */
	public int size;
	public String path;
	/**
	 * Encoded form of path, set by the full constructor.
	 */
	public String url;
	/**
	 * Falls back to the time of parsing when the response date cannot be parsed.
	 */
	public Date writeDate;
	public String siteName;
	public String summary;
	public boolean isDocument;
	public boolean isContainer;
	public String contentClass;
	public String listId;
	public String owsId;
	public String contentTypeId;
	public String parentLink;
	public String pictureThumbnailUrl;
	/**
	 * Derived from url by the full constructor and used to pick the file-type icon.
	 */
	public String fileName;

	public SearchResultItem() {
	}
	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Branch order matters: containers are decided first, then the document flag or
	 * document-library class selects a file-type icon from fileName. So a document whose class is,
	 * say, STS_ListItem_Announcements still gets a file icon. Class names compare
	 * case-insensitively, and an unknown or null class ends on the generic list icon.
	 */
	public int getIconResId() {
		int resId = R.drawable.discussions;

		if (isContainer) {
		    // A list
			if (StringUtils.equalsIgnoreCase(contentClass, "STS_ListItem_DiscussionBoard")) {
				resId = R.drawable.discussions;
			} else {
				resId = R.drawable.ic_folder_teal_36dp;
			}
		} else if (isDocument || StringUtils.equalsIgnoreCase(contentClass,"STS_ListItem_DocumentLibrary")) {
			resId = DocumentUtils.getFileIconResourceChecked(fileName, false);
		} else if (StringUtils.equalsIgnoreCase(contentClass,"STS_ListItem_Announcements")) {
			resId = R.drawable.announcements;
		} else if (StringUtils.equalsIgnoreCase(contentClass, "STS_ListItem_Contacts")) {
			resId = R.drawable.ic_contacts_teal_36dp;
		} else if (StringUtils.equalsIgnoreCase(contentClass,"STS_ListItem_Events")) {
			resId = R.drawable.calendar;
		} else if (StringUtils.equalsIgnoreCase(contentClass,"STS_ListItem_DiscussionBoard")) {
			resId = R.drawable.discussions;
		} else if (StringUtils.equalsIgnoreCase(contentClass,"STS_ListItem_IssueTracking") || StringUtils.equalsIgnoreCase(contentClass,"STS_ListItem_Tasks") || StringUtils.equalsIgnoreCase(contentClass,"STS_ListItem_TasksWithTimelineAndHierarchy")) {
			resId = R.drawable.clipboard;
		} else {
			resId = R.drawable.ic_view_list_teal_36dp;
		}
		return resId;
	}

	/**
	 * url and fileName are not included in this text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Title: " + title)
			.append(", Author: " + author)
			.append(", Size: " + size)
			.append(", Path: " + path)
			.append(", WriteData: " + writeDate)
			.append(", SiteName: " + siteName)
			.append(", HitHighlightedSummary: " + summary)
			.append(", IsDocument: " + isDocument)
			.append(", IsContainer: " + isContainer)
			.append(", ContentClass: " + contentClass)
			.append(", ListId: " + listId)
			.append(", ows_Id: " + owsId)
			.append(", contentTypeId: " + contentTypeId)
			.append(", parentLink: " + parentLink)
			.append(", pictureThumbnailURL: " + pictureThumbnailUrl);
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match the Parcel constructor exactly, since the parcel carries no
		// names; booleans go as 1 or 0 and writeDate as epoch milliseconds.
		out.writeString(title);
		out.writeString(author);
		out.writeInt(size);
		out.writeString(path);
		out.writeString(url);
		out.writeString(fileName);
		out.writeLong(writeDate.getTime());
		out.writeString(siteName);
		out.writeString(summary);
		out.writeInt(isDocument ? 1 : 0);
		out.writeInt(isContainer ? 1 : 0);
		out.writeString(contentClass);
		out.writeString(listId);
		out.writeString(owsId);
		out.writeString(contentTypeId);
		out.writeString(parentLink);
		out.writeString(pictureThumbnailUrl);
	}

	public static final Parcelable.Creator<SearchResultItem> CREATOR = new SiteParcelCreator();
	
	/**
	 * url and fileName are derived from path, so path must be set before them; listId is passed
	 * through StringUtils.upperCase before storing.
	 */
	public SearchResultItem(String title, String author, int size, String path, Date writeDate, String siteName, String summary, boolean isDocument, boolean isContainer, String listId, String owsId, String contentTypeId, String contentClass, String parentLink, String pictureThumbnailURL) {
		this.title = title;
		this.author = author;
		this.size = size;
		this.path = path;
		this.url = FileUtils.encodeUrl(this.path);
		this.fileName = FileUtils.urlToFileName(this.url);
		this.writeDate = writeDate;
		this.siteName = siteName;
		this.summary = summary;
		this.isDocument = isDocument;
		this.isContainer = isContainer;
		this.contentClass = contentClass;
		this.listId = StringUtils.upperCase(listId);
		this.owsId = owsId;
		this.contentTypeId = contentTypeId;
		this.parentLink = parentLink;
		this.pictureThumbnailUrl = pictureThumbnailURL;
	}
	
	/**
	 * Each RelevantResults element becomes one item, in document order. Title, Size, Path, Write,
	 * SiteName, IsDocument and ContentClass are read through item(0) with no presence check, so
	 * every result element is expected to carry them. A malformed document surfaces as the
	 * declared exceptions, while bad values in single fields are logged and defaulted.
	 */
	public static List<SearchResultItem> parseXmlResults (SiteConnection siteConnectionParm, String documentNamespaceParm, String xmlParm) throws IOException, ParserConfigurationException, SAXException {
		
		List<SearchResultItem> searchResultItems = new ArrayList<SearchResultItem>();
		
		// Get Document object from returned XML
		DocumentBuilderFactory docBuilderfactory = DocumentBuilderFactory.newInstance();
		docBuilderfactory.setNamespaceAware(true);
		DocumentBuilder builder = docBuilderfactory.newDocumentBuilder();
		Document srs = builder.parse(new InputSource(new StringReader(xmlParm)));
		
		// Create a list of RelevantResults values
		NodeList relevantResults = srs.getElementsByTagName("RelevantResults");
		if (relevantResults != null) {
			for (int i= 0; i < relevantResults.getLength(); i++) {
				Element relevantResult = (Element) relevantResults.item(i);
				
				String title = relevantResult.getElementsByTagName("Title").item(0).getTextContent();
		    	
		    	// Author is returned like this <AUTHOR><string>Co-Reader2</string><string>Co-Reader1</string></AUTHOR>
		    	Element authorsValues = (Element) relevantResult.getElementsByTagName("AUTHOR").item(0);
		    	// Multiple authors are joined with ", ", so the example above yields "Co-Reader2,
		    	// Co-Reader1"; with no AUTHOR element the author is an empty string.
		    	StringBuffer sb = new StringBuffer();
		    	if (authorsValues != null) {
		    		NodeList authorValues = authorsValues.getElementsByTagName("string");
			    	if (authorValues != null) {
			    		for (int j = 0; j < authorValues.getLength(); j++) {
			    			Element authorValue = (Element) authorValues.item(j);
			    			if (j != 0) {
			    				sb.append(", ");
			    			}
							sb.append(authorValue.getTextContent());
			    		}
			    	}
		    	}
		    	String author = sb.toString();
		    	
		    	String sizeStr = relevantResult.getElementsByTagName("Size").item(0).getTextContent();
		    	// 0 stays when Size is not a valid integer.
		    	int size = 0;
		    	try {
		    		size = Integer.parseInt(sizeStr);
		    	} catch (Exception exception) {
		    		exception.printStackTrace();
		    	}
		    	
		    	String path = relevantResult.getElementsByTagName("Path").item(0).getTextContent();
		    	String writeDateStr = relevantResult.getElementsByTagName("Write").item(0).getTextContent();
		    	Date writeDate = new Date();
		    	try {
		    		writeDate = FileUtils.parseDate(writeDateStr);
		    	} catch (Exception exception) {
		    		exception.printStackTrace();
		    	};
		    	
		    	String siteName = relevantResult.getElementsByTagName("SiteName").item(0).getTextContent();
		    	
		    	String summary = "";
		    	// Hit-Highlighted Summary may not be enabled for the site
		    	NodeList summaries = relevantResult.getElementsByTagName("HitHighlightedSummary");
		    	// getElementsByTagName never returns null, so the length is checked before
		    	// reading, since item(0) is null when the element is absent.
		    	if (summaries != null && summaries.getLength() > 0) {
		    		summary = summaries.item(0).getTextContent();
		    		// Replace summary highlighted sections with bold tags
		    		summary = summary.replaceAll("<ddd/>", " ... ");
		    		summary = summary.replaceAll("<c0>", "<b>");
		    		summary = summary.replaceAll("</c0>", "</b>");
		    	}
		    	
		    	String isDocumentStr = relevantResult.getElementsByTagName("IsDocument").item(0).getTextContent();
		    	boolean isDocument = false;
		    	try {
		    		// The version is looked up in SiteDatabase once per result element.
		    		// Boolean.parseBoolean would read "1" as false, which is why the two formats
		    		// are split.
		    		if (SiteDatabase.getInstance().getSharePointVersion(siteConnectionParm.id) == 14) {
		    			// Version 14 reports "true" or "false"
		    			isDocument = Boolean.parseBoolean(isDocumentStr);
		    		} else {
		    			// Other versions report "1" or "0"
		    			isDocument = Integer.parseInt(isDocumentStr) == 1;
		    		}
		    	} catch (Exception exception) {
		    		exception.printStackTrace();
		    	}

		    	String contentClass = relevantResult.getElementsByTagName("ContentClass").item(0).getTextContent();
		    	String pictureThumbnailURL = null;
		    	NodeList pictureThumbnailUrls = relevantResult.getElementsByTagName("PictureThumbnailURL");
		    	if (pictureThumbnailUrls != null && pictureThumbnailUrls.getLength() > 0) {
		    		pictureThumbnailURL = pictureThumbnailUrls.item(0).getTextContent();
		    	}
		    	
		    	// XML results carry no container flag, list id, item id, content type or parent
		    	// link, so these go in as false and nulls.
		    	SearchResultItem searchResultItem = new SearchResultItem(title, author, size, path, writeDate, siteName, summary, isDocument, false, null, null, null, contentClass, null, pictureThumbnailURL);
		    	
		    	searchResultItems.add(searchResultItem);
			}
		}
		return searchResultItems;
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; url and fileName are restored as
	 * stored rather than derived again from path.
	 */
	public SearchResultItem(Parcel in) {
		this.title = in.readString();
		this.author = in.readString();
		this.size = in.readInt();
		this.path = in.readString();
		this.url = in.readString();
		this.fileName = in.readString();
		this.writeDate = new Date(in.readLong());
		this.siteName = in.readString();
		this.summary = in.readString();
		this.isDocument = in.readInt() == 1;
		this.isContainer = in.readInt() == 1;
		this.contentClass = in.readString();
		this.listId = in.readString();
		this.owsId = in.readString();
		this.contentTypeId = in.readString();
		this.parentLink = in.readString();
		this.pictureThumbnailUrl = in.readString();
	}
	/**
	 * Any missing key or malformed value along the
	 * d.postquery.PrimaryQueryResult.RelevantResults.Table.Rows path ends the whole parse. The
	 * error is logged and the items built so far, possibly none, are returned.
	 */
	public static List<SearchResultItem> parseJsonResults (String jsonParm) {
		List<SearchResultItem> searchResultItems = new ArrayList<SearchResultItem>();
		try {
			JSONObject jsonRootObject = new JSONObject(jsonParm);
			JSONObject jsonDObject = jsonRootObject.getJSONObject("d");
			JSONObject jsonPostQueryObject = jsonDObject.getJSONObject("postquery");
			JSONObject jsonPrimaryQueryResultObject = jsonPostQueryObject.getJSONObject("PrimaryQueryResult");
			JSONObject jsonRelevantResultsObject = jsonPrimaryQueryResultObject.getJSONObject("RelevantResults");
			
			// Reading RowCount makes a missing or non-numeric RowCount stop the parse with an
			// empty list.
			jsonRelevantResultsObject.getInt("RowCount");
			
			JSONObject jsonPropertiesObject = jsonRelevantResultsObject.getJSONObject("Table");
			JSONObject jsonRowsObject = jsonPropertiesObject.getJSONObject("Rows");
			JSONArray resultsArray = jsonRowsObject.getJSONArray("results");
			for(int i = 0; i < resultsArray.length(); i++) {
				JSONObject result = (JSONObject) resultsArray.getJSONObject(i);
				JSONObject cellsObject = result.getJSONObject("Cells");
				JSONArray cellsArray = cellsObject.getJSONArray("results");
				// Each row is a list of Key/Value cells; flattening them into a map lets fields be
				// looked up by name, and a repeated key keeps its last value.
				Map<String,String> cellsMap = new HashMap<String,String>();
				for (int j = 0; j < cellsArray.length(); j++) {
					JSONObject cellObject = (JSONObject) cellsArray.getJSONObject(j);
					String key = cellObject.getString("Key");
					String value = cellObject.getString("Value");
					cellsMap.put(key, value);
				}
				
				String title = cellsMap.get("Title");
		    	String path = cellsMap.get("Path");
		    	String url = cellsMap.get("Url");
		    	String author = cellsMap.get("Author");
		    	String write = cellsMap.get("Write");
				String listId = cellsMap.get("ListId");
				String contentTypeId = cellsMap.get("ContentTypeId");
				String contentClass = cellsMap.get("contentclass");
				String parentLink = cellsMap.get("ParentLink");
				String pictureThumbnailUrl = cellsMap.get("PictureThumbnailURL");
				// The check skips both an empty value and the literal text "null", so only a real
				// thumbnail path is made absolute.
				if (!StringUtils.equalsIgnoreCase(pictureThumbnailUrl, "null") && !StringUtils.isEmpty(pictureThumbnailUrl)){
					pictureThumbnailUrl = FileUtils.toAbsoluteUrl(pictureThumbnailUrl);
				}

		    	Date writeDate = new Date();
		    	try {
		    		writeDate = FileUtils.parseDate(write);
		    	} catch (Exception exception) {
		    		exception.printStackTrace();
		    	};
				
		    	String summary = cellsMap.get("HitHighlightedSummary");
		    	
		    	boolean isDocument = false;
		    	try {
		    		// Checks "IsDocument" first and falls back to the lowercase key; parseBoolean
		    		// gives true only for "true" in any letter case, and false for a missing key.
		    		String isDocumentStr = cellsMap.containsKey("IsDocument") ? cellsMap.get("IsDocument") : cellsMap.get("isDocument");
		    		isDocument = Boolean.parseBoolean(isDocumentStr);
		    	} catch (Exception exception) {
		    		exception.printStackTrace();
		    	}
		    	

		    	boolean isContainer = false;
		    	try {
		    		String isContainerStr = cellsMap.get("IsContainer");
		    		isContainer = Boolean.parseBoolean(isContainerStr);
		    	} catch (Exception exception) {
		    		exception.printStackTrace();
		    	}
				
		    	int size = 0;
		    	try {
		    		// A missing Size cell makes parseInt throw, leaving 0.
		    		size = Integer.parseInt(cellsMap.get("Size"));
		    	} catch (Exception exception) {
		    		exception.printStackTrace();
		    	}
		    	
		    	// The Url cell fills the siteName slot, while the item's own url is derived from
		    	// Path by the constructor.
		    	SearchResultItem searchResultItem = new SearchResultItem(title, author, size, path, writeDate, url, summary, isDocument, isContainer, listId, null, contentTypeId, contentClass, parentLink, pictureThumbnailUrl);
		    	
		    	searchResultItems.add(searchResultItem);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return searchResultItems;
	}
	
}
