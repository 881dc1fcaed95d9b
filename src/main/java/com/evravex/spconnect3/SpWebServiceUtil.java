/*
 * Builds SOAP envelopes as strings for the list, view, web, taxonomy, search, workflow and
 * authentication services under /_vti_bin, posts them with Apache HttpClient, and parses the XML
 * replies with DOM into result objects; one search path uses the REST /_api endpoints with JSON
 * instead. Most requests go through createPost and setSoapHeaders, which add the UTF-8 entity, the
 * SOAPAction and the auth-mode header, and take their client and context from the session that
 * MyApp caches per SiteConnection. Paged reads send a position in a Paging element and get the
 * next position back in the reply, and change reads send either that position or a change token.
 * Most calls handle replies the same way: 200 goes to a parser, 500 goes to
 * SoapFault.parseSoapFault, and the HttpResponse, fault or exception is stored on the result's
 * call object, while the methods declared with throws Exception let errors reach the caller. Apart
 * from the TAG field the class keeps no state.
 */
package com.evravex.spconnect3;

import android.util.Base64;
import android.util.Log;

import com.evravex.spconnect3.calendar.CalendarResult;
import com.evravex.spconnect3.calendar.CalendarChangesResult;
import com.evravex.spconnect3.calendar.EventUpdate;
import com.evravex.spconnect3.contacts.ContactSyncHolder;
import com.evravex.spconnect3.contacts.ItemStatus;
import com.evravex.spconnect3.contacts.ListItemStatusResponse;
import com.evravex.spconnect3.contacts.RawContactInfo;
import com.evravex.spconnect3.search.PostQuery;
import com.evravex.spconnect3.search.Request;
import com.evravex.spconnect3.search.SearchResult;
import com.evravex.spconnect3.search.SelectProperties;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.joda.time.LocalDateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every member is static and TAG is the only field, so nothing has to be created or reset between
 * calls; the session and credentials come in through SiteConnection and MyApp.
 */
public class SpWebServiceUtil {
	/**
	 * Tag for the android.util.Log call in getListItems; it is public and not final, so any caller
	 * can reassign it and change that log line.
	 */
	public static String TAG = "SPWebServiceUtil";

	/**
	 * Parses the AddAttachment reply only to prove it is well-formed XML: the AddAttachmentResult
	 * lookup is not read, so any parseable body returns true and anything else throws
	 * SAXException, which addAttachment turns into false.
	 */
	private static boolean parseAddAttachmentResult(String xml) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		doc.getElementsByTagName("AddAttachmentResult");

		return true;
	}

	/**
	 * Turns the CheckInFile reply into a code: 1 when the first CheckInFileResult holds text that
	 * Boolean.parseBoolean reads as true in any case, e.g. "True", and 2 for "false", any other
	 * text or a missing element. The factory is not namespace-aware, so the element must carry
	 * exactly this name with no prefix to be found.
	 */
	private static int parseCheckInResult(String xml) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		NodeList nl = doc.getElementsByTagName("CheckInFileResult");
		boolean checkIn = false;
		if (nl != null) {
			Element item = (Element) nl.item(0);
			if (item != null) {
				// An element with no child node makes getFirstChild return null; the
				// NullPointerException reaches checkInFile, which stores it in call.exception.
				String checkInValue = item.getFirstChild().getNodeValue();
				checkIn = Boolean.parseBoolean(checkInValue);
			}
		}
		return (checkIn) ? 1 : 2;
	}

	/**
	 * Same 1/2 mapping as parseCheckInResult, for the first CheckOutFileResult element. There is
	 * no null check on the item, so a reply without that element, or with an empty one, throws,
	 * and checkOutFile records the exception instead of a code.
	 */
	private static int parseCheckOutResult(String xml) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		NodeList nl = doc.getElementsByTagName("CheckOutFileResult");
		boolean checkOut = false;
		if(nl == null) {
			nl = doc.getElementsByTagName("faultstring");
			if (nl != null) {
				Element item = (Element) nl.item(0);
				item.getFirstChild().getNodeValue();
			}
		}
		else {
			Element item = (Element) nl.item(0);
			String checkOutValue = item.getFirstChild().getNodeValue();
			checkOut = Boolean.parseBoolean(checkOutValue);
		}

		return (checkOut) ? 1 : 2;
	}

	/**
	 * Lists every ContentType element of a GetListContentTypes reply in document order as an
	 * ID/Name pair. Absent attributes come back from getAttribute as empty strings, so a ref can
	 * carry an empty id, which getContentType would then send as an empty contentTypeId.
	 */
	private static List<ContentTypeRef> parseContentTypes(String xml) throws IOException, ParserConfigurationException,
			SAXException {
		List<ContentTypeRef> list = new ArrayList<ContentTypeRef>();
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		NodeList nl = doc.getElementsByTagName("ContentType");
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element) nl.item(i);
			String id = elem.getAttribute("ID");
			String name = elem.getAttribute("Name");
			list.add(new ContentTypeRef(id, name));
		}
		return list;
	}

	/**
	 * Reads the batch status of an UpdateListItems reply into ResultData: resultCode stays -1 when
	 * there is no ErrorCode element, and resultMessage stays empty when there is no ErrorText.
	 */
	private static ResultData parseUpdateResult(String xml) throws IOException, ParserConfigurationException,
			SAXException {
		ResultData result = new ResultData();

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));

		// only the first error code and text are read
		result.resultCode = -1;
		NodeList nl = doc.getElementsByTagName("ErrorCode");
		if (nl != null && nl.getLength() > 0) {
			Element item = (Element) nl.item(0);
			String value = item.getFirstChild().getNodeValue();
			// Long.decode accepts decimal and 0x-prefixed hex, and intValue keeps the low 32 bits:
			// "0x80000001" is 2147483649 as a long and -2147483647 as the stored code, while
			// "0x00000000" gives 0. Text in neither form throws NumberFormatException.
			Long cvalue = Long.decode(value);
			result.resultCode = cvalue.intValue();
		}
		result.resultMessage = "";
		nl = doc.getElementsByTagName("ErrorText");
		if (nl != null && nl.getLength() > 0) {
			Element item = (Element) nl.item(0);
			String value = item.getFirstChild().getNodeValue();
			result.resultMessage = value;
		}

		return result;
	}

	/**
	 * Maps the first UndoCheckOutResult text to 1 for true and 2 otherwise; with no null checks, a
	 * reply lacking the element throws and undoCheckOut records the exception.
	 */
	private static int parseUndoCheckOutResult(String xml) throws IOException, ParserConfigurationException,
			SAXException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		NodeList nl = doc.getElementsByTagName("UndoCheckOutResult");

		Element item = (Element) nl.item(0);
		String undoCheckOut = item.getFirstChild().getNodeValue();
		boolean undoCheckOutValue = Boolean.parseBoolean(undoCheckOut);

		return (undoCheckOutValue) ? 1 : 2;
	}

	/**
	 * Central builder for SOAP posts: wraps the body in a UTF-8 entity and adds SOAPAction and
	 * Content-Type through setSoapHeaders. Because Content-Type is set as a header, that value is
	 * sent rather than the entity's own default type. A failure here is only printed, so the
	 * caller still gets a post, possibly without body or headers, and executes it.
	 */
	private static HttpPost createPost(SiteConnection site, String url, String soapAction, String soapBody) {
		HttpPost post = new HttpPost(url);
		try {
			StringEntity s_entity = new StringEntity(soapBody, "UTF-8");
			setSoapHeaders(site, soapAction, post);
			post.setEntity(s_entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return post;
	}

	/**
	 * Fetches one page of calendar changes through GetListItemChangesSinceToken. It builds a date
	 * and non-folder filter, merges the where clause of an optional view query, picks either a
	 * paging position or a change token, and hands the body to buildChangesSinceBody. A 200 reply
	 * is parsed by SpXmlParser.parseCalendarItems and a 500 reply into a SoapFault; other statuses
	 * leave changes unset, and transport or parse errors are thrown.
	 */
	public static CalendarChangesResult getCalendarChanges(SiteConnection site, String listName, int listType, String baseUrl,
			LocalDateTime timeGroup, int rowLimit, String position, String changeToken, String calendarFields, String query)
			throws Exception {
		CalendarChangesResult result = new CalendarChangesResult();
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		String timeName = null;
		String timeDue = null;

		// Type 171 uses StartDate and DueDate, any other type EventDate and EndDate. Both are
		// requested as view fields, and the second is the field the lower date bound applies to.
		if(listType == 171) {
			timeName  = "StartDate";
			timeDue = "DueDate";
		}
		else {
			timeName  = "EventDate";
			timeDue = "EndDate";
		}

		String where = null;
		// With a timeGroup, only items whose due or end field is on or after that moment and that
		// are not folders (FSObjType not 1) are requested; without one only the folder exclusion
		// applies. The moment is formatted by FileUtils.formatDate inside CDATA.
		if(timeGroup != null) {
			Date dueTime = timeGroup.toDate();

			where = String.format("<And><Geq><FieldRef Name='%s'/><Value Type='DateTime'><![CDATA[%s]]></Value></Geq><Neq><FieldRef Name='FSObjType'/><Value Type='Text'><![CDATA[1]]></Value></Neq></And>", timeDue, FileUtils.formatDate(dueTime));
		}
		else{
			where = "<Neq><FieldRef Name='FSObjType'/><Value Type='Text'><![CDATA[1]]></Value></Neq>";
		}

		// The view query is reduced to its where clause; when that is non-empty it is joined to
		// the base filter with And, e.g. a clause <Eq>X</Eq> gives
		// <Where><And>base<Eq>X</Eq></And></Where>. An empty query, or one that yields no clause,
		// leaves just <Where>base</Where>.
		if(!StringUtils.isEmpty(query)){
			String queryClean = ViewInfo.getWhereClause(query);
			if (!StringUtils.isEmpty(queryClean)) {
				// DateRangesOverlap parts are removed before the merge; if stripping leaves
				// nothing, the base filter is used alone instead of writing an And with one
				// operand.
				if (ViewInfo.hasDateRangesOverlap(queryClean)) {
					queryClean = ViewInfo.stripDateRangesOverlap(queryClean);
				}
				if (!StringUtils.isEmpty(queryClean)) {
					where = "<Where><And>" + where + queryClean + "</And></Where>";
				}
				else {
					where = "<Where>" + where + "</Where>";
				}
			}
			else {
				where = "<Where>" + where + "</Where>";
			}
		}
		else{
			where = "<Where>"+where+"</Where>";
		}

		// RecurrencePatternXMLVersion v3 is sent on every page, and a Paging element is appended
		// after it when a position is given.
		String additional = "<RecurrencePatternXMLVersion>v3</RecurrencePatternXMLVersion>";
		String viewFields = "";
		// Fixed set of requested fields; timeName and timeDue are inserted so the date fields
		// match the chosen list type.
		String[] fields = { "Title", "Location", "Description", timeName, timeDue, "Duration",
				"EventType", "RecurrenceData", "MasterSeriesItemID", "RecurrenceID",
				"ModifiedTime", "UID" };

		String fieldFormat = "<FieldRef Name='%s' />";
		for (String field : fields) {
			viewFields += String.format(fieldFormat, field);
		}
		// calendarFields is added as a single FieldRef, so it must be one field name; the same
		// string is passed on to parseCalendarItems.
		if (!StringUtils.isEmpty(calendarFields)) {
			viewFields += String.format(fieldFormat, calendarFields);
		}

		String useChangeToken = "";
		// A paging position and a change token are never sent together: a non-empty position is
		// used and the token dropped, otherwise the token is used. The position sits in a
		// single-quoted attribute, which is why it goes through escapeXml.
		if(!StringUtils.isEmpty(position)){
			additional = additional+ String.format("<Paging ListItemCollectionPositionNext='%s' />", org.apache.commons.lang3.StringEscapeUtils.escapeXml(position));
		}
		else{
			useChangeToken = changeToken;
		}
		// A null viewName gives an empty viewName element, and an empty useChangeToken makes
		// buildChangesSinceBody omit the changeToken element.
		String soapBody = buildChangesSinceBody(listName, null, where, viewFields, rowLimit, additional, useChangeToken);
		HttpResponse response = client.execute(createPost(site, baseUrl + "/_vti_bin/lists.asmx",
				"http://schemas.microsoft.com/sharepoint/soap/GetListItemChangesSinceToken", soapBody), localContext);

		int statusCode = response.getStatusLine().getStatusCode();

		// The response is stored before the status check so callers can inspect the status of any
		// reply, including codes that are neither 200 nor 500.
		result.call.response = response;
		if (statusCode == 200) {
			result.changes = SpXmlParser.parseCalendarItems(site, listName, listType, FileUtils.readStream(response.getEntity().getContent()), calendarFields);
		}
		else if (statusCode == 500) {
			String resultBody = FileUtils.readStream(response.getEntity().getContent());
			result.call.soapFault = SoapFault.parseSoapFault(resultBody);

		}
		return result;
	}

	/**
	 * Contact counterpart of getCalendarChanges: same paging-or-token rule and a fixed field list,
	 * but no query, so no filter is applied to what the token returns. It runs on the HttpClient
	 * handed in rather than MyApp's cached one. Parsed contacts go into batch on 200, a SoapFault
	 * into call on 500, and exceptions are thrown.
	 */
	public static ContactSyncHolder getContactChanges(HttpClient client, SiteConnection site, String listName, String baseUrl,
			int rowLimit, String position, String changeToken) throws Exception {

		ContactSyncHolder batch = new ContactSyncHolder();

		String viewFields = "";
		String[] fields = { "Title", "FirstName", "FullName", "Email", "Company",
				"JobTitle", "WorkPhone", "HomePhone", "CellPhone", "WorkFax", "WorkAddress", "WorkCity", "WorkState",
				"WorkZip", "WorkCountry", "Modified", "Comments", "FSObjType" };

		String fieldFormat = "<FieldRef Name='%s' />";
		for (String field : fields) {
			viewFields += String.format(fieldFormat, field);
		}

		String additional = "";
		String useChangeToken = "";
		if(!StringUtils.isEmpty(position)){
			additional = additional + String.format("<Paging ListItemCollectionPositionNext='%s' />", org.apache.commons.lang3.StringEscapeUtils.escapeXml(position));
		}
		else{
			useChangeToken = changeToken;
		}
		// An empty query string makes buildChangesSinceBody leave the query element out
		// altogether.
		String soapBody = buildChangesSinceBody(listName, null, "", viewFields, rowLimit, additional, useChangeToken);

		// The full SOAP body is logged only when debugging is on, under the numeric category 201.
		if (AppLog.debugEnabled) {
			AppLog.debug(201, "GetListItemChangesSinceToken(): soapBody = " + soapBody);
		}
		// No HttpContext is passed, so this call does not use the context held in MyApp's cached
		// session.
		HttpResponse response = client.execute(createPost(site, baseUrl + "/_vti_bin/lists.asmx",
				"http://schemas.microsoft.com/sharepoint/soap/GetListItemChangesSinceToken", soapBody));

		int statusCode = response.getStatusLine().getStatusCode();

		batch.call.response = response;
		if (statusCode == 200) {
			String xml = FileUtils.readStream(response.getEntity().getContent());
			batch.batch = SpXmlParser.parseContacts(site, listName, xml);
		}
		else if (statusCode == 500) {
			String resultBody = FileUtils.readStream(response.getEntity().getContent());
			batch.call.soapFault = SoapFault.parseSoapFault(resultBody);
		}
		return batch;
	}

	/**
	 * Returns the raw GetListItems reply for a caller-supplied where clause, reading subfolders
	 * with Scope Recursive and with IncludeAttachmentUrls TRUE. A rowLimit of 0 is still written
	 * into the body as <rowLimit>0</rowLimit>. Any status other than 200 yields an empty string;
	 * errors are thrown.
	 */
	public static String getListItemsXml(SiteConnection site, String listName, String baseUrl, List<String> fields, String where)
			throws Exception {

		// A null fields list leaves builtFields null, and an empty list leaves it empty;
		// buildGetListItemsBody sends an empty ViewFields element in both cases.
		String builtFields = null;
		if (fields != null) {
			builtFields = "";
			String fieldFormat = "<FieldRef Name='%s' />";
			for (String field : fields) {
				builtFields += String.format(fieldFormat, field);
			}
		}

		String soapBody = buildGetListItemsBody(listName, null, where, builtFields, 0, "<ViewAttributes Scope='Recursive'/>", true, "", "", "", false);

		String responseBody = "";
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		HttpResponse response = client.execute(
				createPost(site, baseUrl + "/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetListItems", soapBody),
				localContext);
		int statusCode = response.getStatusLine().getStatusCode();

		if (statusCode == 200) {
			responseBody = FileUtils.readStream(response.getEntity().getContent());
		}

		return responseBody;
	}

	/**
	 * Main list read: assembles queryOptions, view fields and a where clause from the list type
	 * and flags, merges the view's query parts, and posts GetListItems. A 200 reply is parsed by
	 * parseItems into parseResult and a 500 reply into a SoapFault; exceptions raised while
	 * building, sending or parsing are caught and stored in call.exception.
	 */
	public static ListItemsCall getListItems(SiteConnection site, String listName, int listType, String baseUrl,
			String folderPath, List<String> fields, LocalDateTime timeGroup, int rowLimit, String position,
			List<ContentType> contentTypes, String orderField, ViewInfo view, boolean dsEnabled,
			boolean expandRecurrence, boolean foldersOnly, String extraWhere) {
		ListItemsCall result = new ListItemsCall();
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		try {
			String viewName = null;
			if (view != null) {
				viewName = view.name;
				Log.v(TAG, "viewName  = " + viewName);
			}
			String firstOrderBy = "";
			String queryOptions = "";
			// Type 1001 asks for items in every subfolder; a non-empty folderPath adds a Folder
			// option, inserted without escaping, that limits the read to that folder.
			if (listType == 1001) {
				queryOptions = "<ViewAttributes Scope='RecursiveAll'/>\n";
			}
			if (!StringUtils.isEmpty(folderPath)) {
				queryOptions += String.format("<Folder>%s</Folder>", folderPath);
			}

			String viewFields = null;
			// A null fields list sends an empty ViewFields element; the same list is handed to
			// parseItems as the expected fields.
			if (fields != null) {
				viewFields = "";
				for (String field : fields) {
					viewFields += String.format("<FieldRef Name='%s' />", field);
				}
			}

			String where = null;
			// Only one base where clause is chosen, in this order: foldersOnly, then type 106 with
			// a timeGroup, type 108 with a folderPath, or type 1001 with an orderField. Otherwise
			// where stays null and only extraWhere or the view can filter.
			if (foldersOnly) {
				where = "<Where><Eq><FieldRef Name='FSObjType' /><Value Type='Lookup'>1</Value></Eq></Where>";
			} else if (listType == 106) {
				// The window runs from one week before the first day of timeGroup's month to one
				// week after its last day; the query keeps items starting on or before the window
				// end and ending on or after its start, i.e. any item overlapping the window.
				// calendarDate is timeGroup cut to the start of its day.
				if (timeGroup != null) {
					String start = FileUtils.formatDate(FileUtils.monthStart(timeGroup).minusWeeks(1).toDate());
					String calendarDate = FileUtils.formatDate(FileUtils.truncateToDay(timeGroup).toDate());
					String end = FileUtils.formatDate(FileUtils.monthEnd(timeGroup).plusWeeks(1).toDate());
					// With expansion on, a DateRangesOverlap over the month is added, and the
					// query options ask for ExpandRecurrence with calendarDate as the reference
					// date.
					if (expandRecurrence) {
						where = String.format("<Where><And><And><And><Leq><FieldRef Name='EventDate'></FieldRef><Value Type='DateTime'><![CDATA[%s]]></Value></Leq><Geq><FieldRef Name='EndDate'></FieldRef><Value Type='DateTime'><![CDATA[%s]]></Value></Geq></And><Neq><FieldRef Name='FSObjType'></FieldRef><Value Type='Text'><![CDATA[1]]></Value></Neq></And><DateRangesOverlap><FieldRef Name='EventDate'></FieldRef><FieldRef Name='EndDate'></FieldRef><FieldRef Name='RecurrenceID'></FieldRef><Value Type='DateTime'><Month></Month></Value></DateRangesOverlap></And></Where>",
								end, start);
						queryOptions += String.format("<RecurrencePatternXMLVersion>v3</RecurrencePatternXMLVersion><ExpandRecurrence>%s</ExpandRecurrence><CalendarDate>%s</CalendarDate>",
								Boolean.valueOf(expandRecurrence), calendarDate);
					} else {
						where = String.format("<Where><And><And><Leq><FieldRef Name='EventDate'></FieldRef><Value Type='DateTime'><![CDATA[%s]]></Value></Leq><Geq><FieldRef Name='EndDate'></FieldRef><Value Type='DateTime'><![CDATA[%s]]></Value></Geq></And><Neq><FieldRef Name='FSObjType'></FieldRef><Value Type='Text'><![CDATA[1]]></Value></Neq></And></Where>",
								end, start);
					}
				}
			} else if (listType == 108) {
				// For type 108 the fixed Created lower bound is only used when a folderPath is
				// set; without one there is no base filter.
				if (!StringUtils.isEmpty(folderPath)) {
					where = "<Where><Geq><FieldRef Name='Created' /><Value Type='DateTime'>1995-01-01T14:00:00</Value></Geq></Where>";
				}
			} else if (listType == 1001 && !StringUtils.isEmpty(orderField)) {
				where = String.format("<Where><IsNotNull><FieldRef Name='%s'/></IsNotNull></Where><OrderBy><FieldRef Name='%s' /></OrderBy>",
						orderField, orderField);
			}

			String viewWhere = "";
			String secondOrderBy = "";
			// The view supplies a where clause and two order-by fragments, which
			// buildGetListItemsBody uses as fallbacks; type 108 ignores the view's query.
			if (listType != 108 && view != null) {
				String[] parts = view.getQueryParts();
				viewWhere = parts[0];
				firstOrderBy = parts[1];
				secondOrderBy = parts[2];
			}

			// A position is ignored when a timeGroup is given, so date-windowed reads are never
			// paged.
			if (timeGroup == null && !StringUtils.isEmpty(position)) {
				queryOptions += String.format("<Paging ListItemCollectionPositionNext='%s' />", org.apache.commons.lang3.StringEscapeUtils.escapeXml(position));
			}
			// extraWhere is appended as raw text after the base clause, e.g. a base
			// <Where>A</Where> plus B gives <Where>A</Where>B, so callers must pass a fragment
			// valid in that position.
			if (!StringUtils.isEmpty(extraWhere)) {
				if (StringUtils.isEmpty(where)) {
					where = extraWhere;
				} else {
					where = where.concat(extraWhere);
				}
			}

			// A non-empty where is wrapped in <Query xmlns=''> before buildGetListItemsBody splits
			// it with ViewInfo.parseQueryParts. Type 106 also sets the isCalendar flag, so the
			// view's where is joined to the built one with And; for other types it only applies
			// when no where clause was built.
			String soapBody = buildGetListItemsBody(listName, viewName,
					!StringUtils.isEmpty(where) ? "<Query xmlns=''>" + where + "</Query>" : where, viewFields, rowLimit, queryOptions,
					dsEnabled, viewWhere, firstOrderBy, secondOrderBy, listType == 106);
			HttpResponse response = client.execute(createPost(site, baseUrl + "/_vti_bin/lists.asmx",
					"http://schemas.microsoft.com/sharepoint/soap/GetListItems", soapBody), localContext);
			result.call.response = response;
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				result.parseResult = parseItems(FileUtils.readStream(response.getEntity().getContent()), contentTypes, fields);
			} else if (statusCode == 500) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				result.call.soapFault = SoapFault.parseSoapFault(resultBody);
			}
		} catch (Exception ex) {
			result.call.exception = ex;
		}
		return result;
	}

	/**
	 * Deletes one item with an UpdateListItems batch posted to listUrl's lists.asmx. With a
	 * serverFileRef the FileRef field is sent too, first URL-decoded and then escaped:
	 * docs/a%26b.txt becomes docs/a&amp;b.txt. A 200 reply is parsed by parseUpdateResult, a 500
	 * reply into a SoapFault, and exceptions are stored in call.exception.
	 */
	public static ResultData deleteListItem(SiteConnection site, String listName, String listUrl, String serverFileRef, String id) {
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		ResultData callResult = new ResultData();
		try {

			HttpPost post;

			String sUrl = String.format("%s/_vti_bin/lists.asmx", listUrl);
			post = new HttpPost(sUrl);

			String soapHeader = "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'>";
			String fields = String.format("<listName>%s</listName>", listName);

			fields += "<updates><Batch OnError='Continue' xmlns='' DateInUtc='True'>";
			fields += "<Method ID='1' Cmd='Delete'>";
			if (StringUtils.isEmpty(serverFileRef)) {
				fields += String.format("<Field Name='ID'>%s</Field>", id);
			} else {
				fields += String.format("<Field Name='ID'>%s</Field><Field Name='FileRef'>%s</Field>", id,
						org.apache.commons.lang3.StringEscapeUtils.escapeXml(URLDecoder.decode(serverFileRef, "UTF-8")));
			}
			fields += "</Method>";

			fields += "</Batch></updates>";
			String soapFooter = "</UpdateListItems></soap:Body></soap:Envelope>";
			StringEntity s_entity = new StringEntity(soapHeader + fields + soapFooter, "UTF-8");
			s_entity.setContentType("text/xml");
			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems", post);
			post.setEntity(s_entity);

			callResult.call.response = client.execute(post, localContext);
			HttpResponse response = callResult.call.response;
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				// parseUpdateResult returns a new ResultData, so the response has to be attached
				// again or callers would lose it.
				callResult = parseUpdateResult(FileUtils.readStream(response.getEntity().getContent()));
				callResult.call.response = response;
			}
			else if (statusCode == 500) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				callResult.call.soapFault = SoapFault.parseSoapFault(resultBody);
			}

		} catch (Exception ex) {
			callResult.call.exception = ex;
		}

		return callResult;
	}

	private static SiteListing parseItems(String responseBody, List<ContentType> contentTypes, List<String> expectedFields) throws Exception {
		return SpXmlParser.parseDocLibItems(responseBody, contentTypes, expectedFields);
	}

	/**
	 * Reads one page of files (FSObjType 0, no folders) across all subfolders of the list or of
	 * folderPath, asking for ID, EncodedAbsUrl and FileSizeDisplay. A non-200 status or any
	 * exception returns the RowsetData as its constructor made it, so callers cannot tell a
	 * failure from an empty page.
	 */
	public static RowsetData getFilePage(SiteConnection site, String listName, String baseUrl, String folderPath,
			int rowLimit, String position) {

		RowsetData filePage = new RowsetData();
		List<String[]> filePages = new ArrayList<String[]>();

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		try {
			String paging = "";
			if(!StringUtils.isEmpty(position)) {
				paging += String.format("<Paging ListItemCollectionPositionNext='%s' />", org.apache.commons.lang3.StringEscapeUtils.escapeXml(position));
			}
			String query = "<Where><Eq><FieldRef Name='FSObjType' /><Value Type='Integer'>0</Value></Eq></Where>";
			String fields = "<FieldRef Name='ID' /><FieldRef Name='EncodedAbsUrl' /><FieldRef Name='FileSizeDisplay' />";

			if(!StringUtils.isEmpty(folderPath)) {
				paging += String.format("<Folder>%s</Folder>", folderPath);
			}
			paging += "<ViewAttributes Scope=\"RecursiveAll\"/>";

			String soapBody = buildGetListItemsBody(listName, null, query, fields, rowLimit, paging, false, null, null, null, false);

			HttpResponse response = client.execute(createPost(site, baseUrl + "/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetListItems", soapBody), localContext);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {

				filePage = parseFilePage(FileUtils.readStream(response.getEntity().getContent()));

			}
			else if (statusCode == 500) {
				// A 500 body is read only to drain the stream; no fault is recorded.
				FileUtils.readStream(response.getEntity().getContent());
			}
		} catch (Exception ex) {
		}

		return filePage;
	}

	/**
	 * Turns a GetListItems reply into a RowsetData: name holds the ListItemCollectionPositionNext
	 * attribute of the first rowset data element, empty when absent, and rows holds one
	 * five-string array per row in the order url, FileRef, file name, Modified, size. Passing name
	 * back as position to getFilePage fetches the next page; absent attributes become empty
	 * strings.
	 */
	private static RowsetData parseFilePage(String responseBody) throws IOException, ParserConfigurationException, SAXException {
		List<String[]> filePages = new ArrayList<String[]>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(responseBody)));

		Element item = null;
		String position = "";
		NodeList nl = doc.getElementsByTagNameNS("urn:schemas-microsoft-com:rowset", "data");
		if(nl != null && nl.getLength() > 0) {
			item = (Element) nl.item(0);
			position = item.getAttribute("ListItemCollectionPositionNext");
		}

		nl = doc.getElementsByTagNameNS("#RowsetSchema", "row");

		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				item = (Element) nl.item(i);
				String fileUrl = item.getAttribute("ows_EncodedAbsUrl");
				String fileRef = item.getAttribute("ows_FileRef");
				String fileName = item.getAttribute("ows_FileLeafRef");
				String modified = item.getAttribute("ows_Modified");
				String size = item.getAttribute("ows_FileSizeDisplay");

				filePages.add(new String[] {fileUrl, fileRef, fileName, modified, size});

			}
		}

		RowsetData filePage = new RowsetData();
		filePage.rows = filePages;
		filePage.name = position;
		return filePage;
	}

	/**
	 * Returns {raw reply, List<ListInfo>} so callers keep the XML as well as the parsed lists; a
	 * non-200 status gives {"", empty list}, and errors are thrown.
	 */
	public static Object[] getListCollection(SiteConnection site, String baseUrl) throws Exception {
		List<ListInfo> listItems = new ArrayList<ListInfo>();

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		String soapBody = buildGetListCollectionBody();

		HttpResponse response = client.execute(
				createPost(site, baseUrl + "/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetListCollection", soapBody),
				localContext);
		int statusCode = response.getStatusLine().getStatusCode();
		String responseBody = "";
		if (statusCode == 200) {
			responseBody = FileUtils.readStream(response.getEntity().getContent());
			listItems = SpXmlParser.parseLists(site, baseUrl, responseBody);
		}
		return new Object[]{ responseBody, listItems };
	}

	/**
	 * Returns the first list that ListInfo.findFirst parses from the GetList reply, or null for
	 * any status other than 200. listName is placed in the body unescaped.
	 */
	public static ListInfo getList(SiteConnection site, String baseUrl, String listName) throws Exception {

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		String soapBody = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><GetList xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName></GetList></soap:Body></soap:Envelope>", listName);

		HttpResponse response = client.execute(
				createPost(site, baseUrl + "/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetList", soapBody),
				localContext);
		int statusCode = response.getStatusLine().getStatusCode();
		String responseBody = "";
		ListInfo listInfo = null;
		if (statusCode == 200) {
			responseBody = FileUtils.readStream(response.getEntity().getContent());
			listInfo = ListInfo.findFirst(site, baseUrl, responseBody);
		}
		return listInfo;
	}

	/**
	 * Same GetList request as getList, but returns {raw reply, first part of parseListXml as a
	 * String, second part as a List}; for a non-200 status the strings are empty and the list is
	 * empty.
	 */
	public static Object[] getListDetails(SiteConnection site, String baseUrl, String listName) throws Exception {
		List listItems = new ArrayList<>();

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		String soapBody = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><GetList xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName></GetList></soap:Body></soap:Envelope>", listName);

		HttpResponse response = client.execute(
				createPost(site, baseUrl + "/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetList", soapBody),
				localContext);
		int statusCode = response.getStatusLine().getStatusCode();
		String responseBody = "";
		String xml = "";
		if (statusCode == 200) {
			responseBody = FileUtils.readStream(response.getEntity().getContent());
			Object[] results = ListInfo.parseListXml(responseBody);
			xml = (String)results[0];
			listItems = (List) results[1];
		}
		return new Object[]{ responseBody, xml, listItems };
	}

	/**
	 * Builds a ContentType from the GetListContentType reply for type.id. The status is not
	 * checked, so a fault body also reaches the ContentType constructor; errors are printed and
	 * rethrown.
	 */
	public static ContentType getContentType(SiteConnection site, String listName, ContentTypeRef type, String baseUrl)
			throws Exception {

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		ContentType contentType = null;
		try {

			String body = buildGetListContentTypeBody(listName, type.id);
			HttpResponse response = client.execute(
					createPost(site, baseUrl + "/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetListContentType", body), localContext);

			String responseBody = FileUtils.readStream(response.getEntity().getContent());
			contentType = new ContentType(responseBody);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return contentType;
	}

	/**
	 * Returns the list's content type references from GetListContentTypes; as in getContentType
	 * the body is parsed whatever the status, and errors are printed and rethrown.
	 */
	public static List<ContentTypeRef> getContentTypes(SiteConnection site, String listName, String baseUrl) throws Exception {

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		List<ContentTypeRef> allTypes = new ArrayList<ContentTypeRef>();
		try {

			String body = buildGetListContentTypesBody(listName);
			HttpResponse response = client.execute(
					createPost(site, baseUrl + "/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetListContentTypes", body), localContext);

			String responseBody = FileUtils.readStream(response.getEntity().getContent());
			allTypes = parseContentTypes(responseBody);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return allTypes;
	}

	/**
	 * Fetches one view from Views.asmx and parses it with ViewInfo.parseView; a null or empty
	 * viewName sends an empty viewName element. Errors are printed and rethrown.
	 */
	public static ViewInfo getView(SiteConnection site, String listName, String viewName, String baseUrl) throws Exception {
		ViewInfo result = null;

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		try {

			String body = buildGetViewSoap(listName, viewName);
			HttpResponse response = client.execute(
					createPost(site, baseUrl + "/_vti_bin/Views.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetView", body), localContext);

			String responseBody = FileUtils.readStream(response.getEntity().getContent());
			result = ViewInfo.parseView(responseBody);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return result;
	}

	/**
	 * Lists view names via GetViewCollection; the reply is parsed regardless of status, and errors
	 * are printed and rethrown.
	 */
	public static List<String> getViewNames(SiteConnection site, String listName, String baseUrl) throws Exception {
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		List<String> names = new ArrayList<String>();

		try {

			String body = buildGetViewCollectionSoap(listName);
			HttpResponse response = client.execute(
					createPost(site, baseUrl + "/_vti_bin/Views.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetViewCollection", body), localContext);

			String responseBody = FileUtils.readStream(response.getEntity().getContent());
			names = parseViewNames(responseBody);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return names;
	}

	/**
	 * Collects the Name attribute of every View element in document order; a View without Name
	 * adds an empty string, and duplicate names are kept.
	 */
	private static List<String> parseViewNames(String responseBody) throws IOException, ParserConfigurationException,
			SAXException {
		List<String> names = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(responseBody)));
		NodeList nl = doc.getElementsByTagName("View");
		if(nl != null) {
			for(int i = 0 ; i < nl.getLength() ; i++) {
				Element item = (Element) nl.item(i);
				names.add(item.getAttribute("Name"));
			}
		}
		return names;
	}

	public static ListItem getItemById(SiteConnection site, String listName, String baseUrl, List<String> fields,
			String itemId, ArrayList<ContentType> contentTypes) throws Exception {
		// itemId is inserted as the Integer value as given, so the where clause matches on the ID
		// field through findItem.
		return findItem(site, listName, baseUrl, fields, contentTypes, String.format("<Where><Eq><FieldRef Name='ID' /><Value Type='Integer'>%s</Value></Eq></Where>", itemId));
	}

	public static ListItem getItemByUniqueId(SiteConnection site, String listName, String baseUrl, List<String> fields,
			String uniqueId, ArrayList<ContentType> contentTypes) throws Exception {
		// Looks the item up by its UniqueId field through findItem; null comes back unless exactly
		// one item matches.
		return findItem(site, listName, baseUrl, fields, contentTypes, String.format("<Where><Eq><FieldRef Name='UniqueId' /><Value Type='Lookup'>%s</Value></Eq></Where>", uniqueId));
	}

	/**
	 * Uses a Contains match on FileRef, so a short path can match several items, and findItem then
	 * returns null. A URL path /sites/a/My%20Docs/f.txt is searched as sites/a/My Docs/f.txt; an
	 * itemUrl that is not a valid URL throws MalformedURLException.
	 */
	public static ListItem getItemByUrl(SiteConnection site, String listName, String baseUrl, List<String> fields,
			String itemUrl, ArrayList<ContentType> contentTypes) throws Exception {
		// the FileRef is the decoded server-relative path without its leading slash
		return findItem(site, listName, baseUrl, fields, contentTypes, String.format("<Where><Contains><FieldRef Name='FileRef' /><Value Type='Note'>%s</Value></Contains></Where>",
				URLDecoder.decode(new URL(itemUrl).getPath(), "UTF-8").substring(1)));
	}

	/**
	 * Runs a recursive GetListItems with the given where clause and returns the single match, or
	 * null when zero or several items come back. The status code is not checked: every reply body
	 * goes to parseItems, and errors from it or from the request are thrown.
	 */
	private static ListItem findItem(SiteConnection site, String listName, String baseUrl, List<String> fields,
			ArrayList<ContentType> contentTypes, String query) throws Exception {
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		ListItem item = null;

		String builtFields = null;
		if (fields != null) {
			builtFields = "";
			for (String field : fields) {
				builtFields += String.format("<FieldRef Name='%s' />", field);
			}
		}

		// rowLimit 0 is written into the body as <rowLimit>0</rowLimit>, and attachment URLs are
		// requested.
		String soapBody = buildGetListItemsBody(listName, null, query, builtFields, 0, "<ViewAttributes Scope='Recursive'/>", true, "", "", "", false);
		List<ListItem> items = parseItems(FileUtils.readStream(client.execute(createPost(site, baseUrl + "/_vti_bin/lists.asmx",
				"http://schemas.microsoft.com/sharepoint/soap/GetListItems", soapBody), localContext).getEntity().getContent()), contentTypes,
				null).items;
		return items.size() == 1 ? items.get(0) : item;
	}

	/**
	 * Creates a folder named folderName with a New command whose FSObjType is 1. When rootFolder
	 * is given, its decoded URL path becomes the Batch RootFolder attribute so the folder is
	 * created beneath it. The reply is read but not parsed, so the returned ServiceResult reports
	 * only exceptions.
	 */
	public static ServiceResult createFolder(SiteConnection site, String baseUrl, String listName, String rootFolder, String folderName) {
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		ServiceResult call = new ServiceResult();

		try {

			String rootFolderBit = "";
			if (!StringUtils.isEmpty(rootFolder)) {
				// The one-argument URLDecoder.decode uses the platform default charset; a
				// rootFolder that is not an absolute URL makes new URL throw, and the exception is
				// stored in the result.
				URL url = new URL(URLDecoder.decode(rootFolder));
				rootFolderBit = String.format("RootFolder='%s'", url.getPath());
			}
			String requestBody = String.format(
					"<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName><updates><Batch %s OnError='Continue' DateInUtc='True'><Method ID='1' Cmd='New'><Field Name='FSObjType'>1</Field><Field Name='BaseName'>%s</Field></Method></Batch></updates></UpdateListItems></soap:Body></soap:Envelope>",
					listName, rootFolderBit, org.apache.commons.lang3.StringEscapeUtils.escapeXml(folderName));
			HttpResponse response = client.execute(
					createPost(site, baseUrl + "/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems", requestBody),
					localContext);

			FileUtils.readStream(response.getEntity().getContent());

		} catch (Exception ex) {
			ex.printStackTrace();
			call.exception = ex;
		}
		return call;
	}

	/**
	 * Creates or updates one item: the batch holds a single Method with ID 1, an optional ID field
	 * and one Field per fieldData entry with its value XML-escaped. The list name sent is
	 * list.rootFolder, and a non-empty listUrl supplies the RootFolder attribute from its decoded
	 * path. A 200 reply goes to parseItemBatch, a 500 to a SoapFault, and exceptions are stored on
	 * the result.
	 */
	public static ListItemResult updateItem(SiteConnection site, String baseUrl, ListInfo list, String listUrl, int state, String itemId,
			HashMap<String, String> fieldData, ArrayList<ContentType> contentTypes) {
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		HttpPost post = null;
		ListItemResult batchResult = new ListItemResult();
		try {

			String sUrl = String.format("%s/_vti_bin/lists.asmx", baseUrl);
			post = new HttpPost(sUrl);

			String action = "Update";
			// State 0 sends Cmd New; any other state keeps the Update default.
			if(state == 0) {
				action = "New";
			}
			else if(state == 2) {
				action = "Update";
			}
			else if(state == 2) {
				action = "Delete";
			}

			String values = String.format("<Method ID='1' Cmd='%s'>", action);
			String fieldValueFormat = "<Field Name='%s'>%s</Field>";

			// An empty itemId adds no ID field to the Method.
			if(!StringUtils.isEmpty(itemId)) {
				values += String.format(fieldValueFormat, "ID", itemId);
			}

			// HashMap iteration order is unspecified, so the order of fields in the Method can
			// vary; field names go in unescaped and only values are escaped, e.g. a<b becomes
			// a&lt;b.
			for(Map.Entry entry: fieldData.entrySet()) {
				String value = (String)entry.getValue();
				String xmlValue = org.apache.commons.lang3.StringEscapeUtils.escapeXml(value);

				values += String.format(fieldValueFormat, entry.getKey(), xmlValue);

			}
			values += "</Method>";

			String rootFolderBit = "";
			if (!StringUtils.isEmpty(listUrl)) {
				URL url = new URL(URLDecoder.decode(listUrl));
				rootFolderBit = String.format("RootFolder='%s'", url.getPath());
			}

			String updateTemplate = "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName><updates><Batch %s OnError='Continue' xmlns='' DateInUtc='True'>%s</Batch></updates></UpdateListItems></soap:Body></soap:Envelope>";
			String requestBody = String.format(updateTemplate, list.rootFolder, rootFolderBit, values);
			StringEntity s_entity = new StringEntity(requestBody, "UTF-8");
			s_entity.setContentType("text/xml");
			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems", post);
			post.setEntity(s_entity);

			HttpResponse response = client.execute(post, localContext);
			batchResult.call.response = response;
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {

				String respBody = FileUtils.readStream(response.getEntity().getContent());
				// parseItemBatch builds a new ListItemResult holding the error code, message and
				// any returned item, so the response is attached again afterwards.
				batchResult = parseItemBatch(respBody, list.templateId, contentTypes);
				batchResult.call.response = response;

			} else if (statusCode == 500) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				batchResult.call.soapFault = SoapFault.parseSoapFault(resultBody);
			}

		} catch (Exception e) {
			e.printStackTrace();
			batchResult.call.exception = e;
		}

		return batchResult;
	}

	/**
	 * Sends all events in one UpdateListItems batch, one Method per event, with no RootFolder
	 * attribute. A 200 reply's Result elements become ItemStatus entries in calResult.contacts in
	 * reply order; a 500 reply gives a SoapFault and exceptions are stored on the result.
	 */
	public static CalendarResult updateCalendarEvents(SiteConnection site, String baseUrl, String listName,
			List<EventUpdate> events) {
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		HttpPost post = null;
		CalendarResult calResult = new CalendarResult();
		try {

			String sUrl = String.format("%s/_vti_bin/lists.asmx", baseUrl);
			post = new HttpPost(sUrl);

			String rootFolderPart = "";

			String values = "";

			for(EventUpdate event : events) {
				String action = "Update";
				// updateType 0 maps to New, 1 to Delete, and 2 or any other value to Update; only
				// New omits the ID field taken from serverEventItemId.
				if(event.updateType == 0) {
					action = "New";
				}
				else if (event.updateType == 2) {
					action = "Update";
				}
				else if (event.updateType == 1) {
					action = "Delete";
				}
				values += String.format("<Method ID='1' Cmd='%s'>", action);
				String fieldValueFormat = "<Field Name='%s'>%s</Field>";

				if(event.updateType != 0) {
					values += String.format(fieldValueFormat, "ID", event.serverEventItemId);
				}

				// Each property value is XML-escaped, while the keys are written as field names
				// unescaped.
				for(Map.Entry entry: event.properties.entrySet()) {
					String value = (String)entry.getValue();
					String xmlValue = org.apache.commons.lang3.StringEscapeUtils.escapeXml(value);
					values += String.format(fieldValueFormat, entry.getKey(), xmlValue);
				}

				values += "</Method>";
			}

			String updateTemplate = "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName><updates><Batch %s OnError='Continue' xmlns='' DateInUtc='True'>%s</Batch></updates></UpdateListItems></soap:Body></soap:Envelope>";
			String requestBody = String.format(updateTemplate, listName, rootFolderPart, values);
			StringEntity s_entity = new StringEntity(requestBody, "UTF-8");
			s_entity.setContentType("text/xml");
			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems", post);
			post.setEntity(s_entity);

			HttpResponse response = client.execute(post, localContext);
			calResult.call.response = response;
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {

				String respBody = FileUtils.readStream(response.getEntity().getContent());

				calResult = parseCalendarUpdateResult(respBody);
				calResult.call.response = response;

			} else if (statusCode == 500) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				calResult.call.soapFault = SoapFault.parseSoapFault(resultBody);
			}

		} catch (Exception e) {
			e.printStackTrace();
			calResult.call.exception = e;
		}

		return calResult;

	}

	/**
	 * Contact version of updateCalendarEvents, run on the caller's HttpClient without a context:
	 * one Method per contact in a single batch, an ID from serverItemId for every command except
	 * New, and escaped field values. Status handling matches the other update calls, with per-item
	 * statuses from parseContactUpdateResult.
	 */
	public static ListItemStatusResponse updateContacts(HttpClient client, SiteConnection site, String baseUrl, String listName,
			List<RawContactInfo> events) {
		HttpPost post = null;
		ListItemStatusResponse contactResult = new ListItemStatusResponse();

		try {

			String sUrl = String.format("%s/_vti_bin/lists.asmx", baseUrl);
			post = new HttpPost(sUrl);

			String rootFolderPart = "";

			String values = "";

			for(RawContactInfo event : events) {
				String action = "Update";
				if(event.updateType == 0) {
					action = "New";
				}
				else if (event.updateType == 2) {
					action = "Update";
				}
				else if (event.updateType == 1) {
					action = "Delete";
				}
				values += String.format("<Method ID='1' Cmd='%s'>", action);
				String fieldValueFormat = "<Field Name='%s'>%s</Field>";

				if(event.updateType != 0) {
					values += String.format(fieldValueFormat, "ID", Long.valueOf(event.serverItemId));
				}

				for(Map.Entry entry: event.fields.entrySet()) {
					String value = (String)entry.getValue();
					String xmlValue = org.apache.commons.lang3.StringEscapeUtils.escapeXml(value);
					values += String.format(fieldValueFormat, entry.getKey(), xmlValue);
				}

				values += "</Method>";
			}

			String updateTemplate = "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName><updates><Batch %s OnError='Continue' xmlns='' DateInUtc='True'>%s</Batch></updates></UpdateListItems></soap:Body></soap:Envelope>";
			String requestBody = String.format(updateTemplate, listName, rootFolderPart, values);
			StringEntity s_entity = new StringEntity(requestBody, "UTF-8");
			s_entity.setContentType("text/xml");
			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems", post);
			post.setEntity(s_entity);

			HttpResponse response = client.execute(post);
			contactResult.call.response = response;
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {

				String respBody = FileUtils.readStream(response.getEntity().getContent());

				contactResult = parseContactUpdateResult(respBody);
				contactResult.call.response = response;

			} else if (statusCode == 500) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				contactResult.call.soapFault = SoapFault.parseSoapFault(resultBody);
			}

		} catch (Exception e) {
			e.printStackTrace();
			contactResult.call.exception = e;
		}

		return contactResult;

	}

	/**
	 * Reads the UpdateListItems reply for a one-item batch: resultCode is -1 and errorMessage
	 * empty when their elements are absent. If the reply has any rowset row, the whole reply is
	 * parsed again with parseItems and the item is kept only when exactly one is found, so a reply
	 * with two rows leaves item unset.
	 */
	private static ListItemResult parseItemBatch(String xml, int templateId, ArrayList<ContentType> contentTypes) throws Exception {
		ListItemResult batchResult = new ListItemResult();

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));

		// only the first error code and text are read
		batchResult.resultCode = -1;
		NodeList nl = doc.getElementsByTagName("ErrorCode");
		if(nl != null && nl.getLength() > 0) {
			Element item = (Element) nl.item(0);
			String value = item.getFirstChild().getNodeValue();
			Long cvalue = Long.decode(value);
			batchResult.resultCode = cvalue.intValue();
		}
		batchResult.errorMessage = "";
		nl = doc.getElementsByTagName("ErrorText");
		if(nl != null && nl.getLength() > 0) {
			Element item = (Element) nl.item(0);
			String value = item.getFirstChild().getNodeValue();
			batchResult.errorMessage = value;
		}

		nl = doc.getElementsByTagNameNS("#RowsetSchema", "row");
		if (nl != null && nl.getLength() > 0) {
			Element item = (Element) nl.item(0);
			SiteListing parseResult = parseItems(xml, contentTypes, null);
			if(parseResult.items.size() == 1) {
				batchResult.item = parseResult.items.get(0);
			}
		}

		return batchResult;
	}

	/**
	 * Produces one ItemStatus per Result element, in reply order. errorCode is set only when the
	 * Result contains exactly one ErrorCode; itemId and modified come from the ows_ID and
	 * ows_Modified attributes of its first row, and are null when the Result has no row.
	 */
	private static CalendarResult parseCalendarUpdateResult(String responseBody) throws IOException,
			ParserConfigurationException, SAXException {
		CalendarResult calResult = new CalendarResult();
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(responseBody)));

		NodeList nl = doc.getElementsByTagName("Result");
		if (nl != null && nl.getLength() > 0) {
			int length = nl.getLength();
			for (int i = 0; i < length; i++) {
				ItemStatus status = new ItemStatus();
				Element item = (Element) nl.item(i);

				NodeList errorCodeList = item.getElementsByTagName("ErrorCode");
				if (errorCodeList != null && errorCodeList.getLength() == 1) {
					Element newItem = (Element) errorCodeList.item(0);
					String errorCode = newItem.getTextContent();
					status.errorCode = errorCode;
				}

				NodeList rowList = item.getElementsByTagNameNS("#RowsetSchema", "row");
				if (rowList != null && rowList.getLength() > 0) {
					Element row = (Element) rowList.item(0);
					String id = row.getAttribute("ows_ID");
					String modified = row.getAttribute("ows_Modified");
					status.itemId =id;
					status.modified = modified;

				} else {
					status.itemId = null;
					status.modified = null;
				}
				calResult.contacts.add(status);
			}

		}
		return calResult;
	}

	/**
	 * Same per-Result parsing as parseCalendarUpdateResult, filling ListItemStatusResponse.items
	 * instead of CalendarResult.contacts.
	 */
	private static ListItemStatusResponse parseContactUpdateResult(String responseBody) throws IOException,
			ParserConfigurationException, SAXException {
		ListItemStatusResponse response = new ListItemStatusResponse();
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(responseBody)));

		NodeList nl = doc.getElementsByTagName("Result");
		if (nl != null && nl.getLength() > 0) {
			int length = nl.getLength();
			for (int i = 0; i < length; i++) {
				ItemStatus status = new ItemStatus();
				Element item = (Element) nl.item(i);

				NodeList errorCodeList = item.getElementsByTagName("ErrorCode");
				if (errorCodeList != null && errorCodeList.getLength() == 1) {
					Element newItem = (Element) errorCodeList.item(0);
					String errorCode = newItem.getTextContent();
					status.errorCode = errorCode;
				}

				NodeList rowList = item.getElementsByTagNameNS("#RowsetSchema", "row");
				if (rowList != null && rowList.getLength() > 0) {
					Element row = (Element) rowList.item(0);
					String id = row.getAttribute("ows_ID");
					String modified = row.getAttribute("ows_Modified");
					status.itemId =id;
					status.modified = modified;

				} else {
					status.itemId = null;
					status.modified = null;
				}
				response.items.add(status);
			}

		}
		return response;
	}

	/**
	 * Posts a discussion message as a base64-encoded MIME text: Message-ID, Thread-Index, Subject,
	 * Mime-Version and Content-type headers, a blank line, then the HTML body. The list is
	 * addressed by list.rootFolder. Success means the reply holds exactly one rowset row; any
	 * exception is printed and gives false.
	 */
	public static boolean addDiscussionPost(SiteConnection site, String baseUrl, ListInfo list, String subject,
			String body, String threadId) {
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext httpContext = http.context;

		boolean result = false;
		try {
			// The generator is seeded with the current time in milliseconds, so the random
			// thread-index bytes depend on when the call runs.
			Random rand = new Random(new Date().getTime());
			String threadIndexStr = "";
			if (!StringUtils.isEmpty(threadId)) {
				// reply: the parent's thread index followed by 5 random bytes
				byte[] bytes = new byte[5];
				rand.nextBytes(bytes);
				// The first two characters of threadId are skipped and the rest is hex-decoded; 44
				// hex digits give 22 bytes, and with the 5 random bytes that makes 27 bytes, which
				// encode to 36 base64 characters.
				String hex = threadId.substring(2);
				byte[] first = FileUtils.decodeHex(hex);

				byte[] combined = new byte[first.length + bytes.length];
				System.arraycopy(first, 0, combined, 0, first.length);
				System.arraycopy(bytes, 0, combined, first.length, bytes.length);

				threadIndexStr = Base64.encodeToString(combined, Base64.DEFAULT);
			}
			else {
				// A new thread gets 22 random bytes, which encode to 32 base64 characters ending
				// in two padding signs.
				byte[] id = new byte[22];
				rand.nextBytes(id);
				threadIndexStr = Base64.encodeToString(id, Base64.DEFAULT);
			}
			// the encoded thread index already ends with a line break
			String bodyTop = "Message-ID: " + UUID.randomUUID().toString().replaceAll("-", "") + "\n";
			bodyTop += "Thread-Index: " + threadIndexStr;
			bodyTop += String.format("Subject: %s\n", subject);
			bodyTop += "Mime-Version: 1.0\n";
			bodyTop += "Content-type: text/html; charset=UTF-8\n\n";
			// getBytes() uses the default charset, UTF-8 on Android, which matches the charset
			// named in Content-type; Base64.DEFAULT also breaks the output into lines of 76
			// characters.
			String encoded = Base64.encodeToString((bodyTop + body + "\n").getBytes(),
					Base64.DEFAULT);

			String output = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body>%s</soap:Body></soap:Envelope>",
					String.format("<AddDiscussionBoardItem xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName><message>%s</message></AddDiscussionBoardItem>",
					list.rootFolder, encoded));

			HttpPost post = createPost(site, baseUrl+"/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/AddDiscussionBoardItem", output);

			HttpResponse response = client.execute(post, httpContext);

			String responseBody = FileUtils.readStream(response.getEntity().getContent());
			result = parseRowExists(responseBody);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * True only for exactly one rowset row; no row, or more than one, gives false.
	 */
	private static boolean parseRowExists(String xml) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		return doc.getElementsByTagNameNS("#RowsetSchema", "row").getLength() == 1;
	}

	/**
	 * Every post passed through here gets UTF-8 text/xml content and the given SOAPAction, and
	 * sites with authMode 1 also get X-FORMS_BASED_AUTH_ACCEPTED set to f; login and
	 * searchPostQuery set their headers themselves instead.
	 */
	private static void setSoapHeaders(SiteConnection site, String type, HttpPost httpPost) {
		httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");
		httpPost.setHeader("SOAPAction", type);
		if (site.authMode == 1) {
			httpPost.setHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f");
		}
	}

	/**
	 * Asks the taxonomy service for one term set. The ids, timestamp and version are written as
	 * escaped XML text (&lt;termStoreId&gt; and so on) inside their parameters, and lcid as a
	 * decimal string. The reply is parsed whatever the status, and any exception is printed and
	 * leaves the empty list as the result.
	 */
	public static ArrayList<Term> getTermSets(SiteConnection site, String baseUrl,
			String termStoreGuid, String termSetGuid, int lcid, String timeStamp, String clientVersion) {

		ArrayList<Term> result = new ArrayList<Term>();

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		try {
			String body = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><GetTermSets xmlns='http://schemas.microsoft.com/sharepoint/taxonomy/soap/'><sharedServiceIds>&lt;termStoreId&gt;%s&lt;/termStoreId&gt;</sharedServiceIds><termSetIds>&lt;termSetId&gt;%s&lt;/termSetId&gt;</termSetIds><lcid>%s</lcid><clientTimeStamps>&lt;timeStamp&gt;%s&lt;/timeStamp&gt;</clientTimeStamps><clientVersions>&lt;version&gt;%s&lt;/version&gt;</clientVersions></GetTermSets></soap:Body></soap:Envelope>",
					termStoreGuid, termSetGuid, new Integer(lcid).toString(), timeStamp, clientVersion);
			HttpResponse response = client.execute(createPost(site, baseUrl + "/_vti_bin/TaxonomyClientService.asmx", "http://schemas.microsoft.com/sharepoint/taxonomy/soap/GetTermSets", body), localContext);

			String responseBody = FileUtils.readStream(response.getEntity().getContent());

			result = Term.parseTerms(responseBody);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Runs a keyword query through SOAP QueryEx: isFabric picks spsearch.asmx with one service
	 * namespace and SOAPAction, otherwise search.asmx with the other. The packet from
	 * buildQueryPacket is already escaped, so it travels as text inside queryXml. The body is read
	 * before the status check, so a 200 feeds SearchResultItem.parseXmlResults and a 500 feeds
	 * SoapFault; exceptions are stored on the result.
	 */
	public static SearchResult search(SiteConnection site, String baseUrl, int version, String listGuid, String queryText,
			int maxResults, int startRow, boolean isFabric) {

		SearchResult result = new SearchResult();
		result._SearchResultItems = new ArrayList<>();

		try {
			HttpSession http = MyApp.getCachedClient(site);
			HttpClient client = http.client;
			HttpContext localContext = http.context;

			String queryPacket = buildQueryPacket(queryText, startRow, maxResults, baseUrl, listGuid, version);

			String sQueryTemplate = "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><QueryEx xmlns='http://microsoft.com/webservices/OfficeServer/QueryService'><queryXml>%s</queryXml></QueryEx></soap:Body></soap:Envelope>";
			String sSharePointTemplate = "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><QueryEx xmlns='http://microsoft.com/webservices/SharePoint/QueryService'><queryXml>%s</queryXml></QueryEx></soap:Body></soap:Envelope>";
			String requestBody = isFabric ? String.format(sSharePointTemplate, queryPacket) : String.format(sQueryTemplate, queryPacket);
			String action = isFabric ? "http://microsoft.com/webservices/SharePoint/QueryService/QueryEx"
					: "http://microsoft.com/webservices/OfficeServer/QueryService/QueryEx";
			HttpPost post = createPost(site, baseUrl + (isFabric ? "/_vti_bin/spsearch.asmx" : "/_vti_bin/search.asmx"), action, requestBody);

			HttpResponse response = client.execute(post, localContext);

			result.call.response = response;
			int code = response.getStatusLine().getStatusCode();

			String responseBody = FileUtils.readStream(response.getEntity().getContent());

			if(code == 200) {
				result._SearchResultItems = SearchResultItem.parseXmlResults(site, baseUrl, responseBody);
			} else if (code == 500) {
				result.call.soapFault = SoapFault.parseSoapFault(responseBody);
			}
		} catch (Exception ex) {
			result.call.exception = ex;
		}
		return result;
	}

	/**
	 * Search through the REST postquery endpoint in two posts: contextinfo first to obtain a form
	 * digest, then the JSON query with that digest in X-RequestDigest. The query text is scoped to
	 * a list id or to the site path and limited to the list item content classes, e.g. "budget"
	 * with list id L and classes A, B becomes "budget listId:L contentclass:A contentclass:B".
	 * Errors are printed and stored on the result.
	 */
	public static SearchResult searchPostQuery(SiteConnection site, String baseUrl, String listGuid, String queryText,
			int maxResults, int startRow) {
		SearchResult result = new SearchResult();
		result._SearchResultItems = new ArrayList<>();
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		try {
			String queryTextFinal = null;

			if(!StringUtils.isEmpty(listGuid)) {
				queryTextFinal = queryText+" listId:"+listGuid;
			}
			else {
				queryTextFinal = queryText+" path:"+baseUrl;
			}

			StringBuffer contentClasses = new StringBuffer();
			for(String contentClass : ContentClassConstants.listItemTypes) {
				contentClasses.append(String.format(" contentclass:%s", contentClass));
			}
			queryTextFinal += contentClasses;
			// Properties requested for each hit, handed to the request through SelectProperties.
			String[] searchFields = new String[]{"Path", "PictureThumbnailURL","Title","Author","Write","HitHighlightedSummary","isDocument","IsContainer","Size","ListId","ContentTypeId","contentclass","ParentLink"};
			SelectProperties select = new SelectProperties(searchFields);
			// the callers count rows from 1, the REST StartRow from 0
			Request req = new Request(queryTextFinal, true, startRow - 1, maxResults, select);

			PostQuery post = new PostQuery(req);

			// Gson serialises the PostQuery object tree into the JSON body sent with the second
			// post.
			String sPost = new com.google.gson.Gson().toJson(post);
			StringEntity s_entity = new StringEntity(sPost, "UTF-8");

			String urlPost = baseUrl+"/_api/search/postquery";
			String getDigest = baseUrl+"/_api/contextinfo";

			HttpPost req1 = new HttpPost(getDigest);

			HttpResponse response = client.execute(req1, localContext);
			response.getLastHeader("X-RequestDigest");

			// the form digest is read from the contextinfo response
			String resultBody = "";
			// Digest parsing has its own try: if the contextinfo reply is missing or not XML, the
			// error is printed and the query is still sent with an empty digest.
			try {
				String responseBody = FileUtils.readStream(response.getEntity().getContent());
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new InputSource(new StringReader(responseBody)));

				// FormDigestValue is matched in the OData data-services namespace, which is why
				// the factory is set to namespace-aware.
				Element elem = (Element) doc.getElementsByTagNameNS("http://schemas.microsoft.com/ado/2007/08/dataservices", "FormDigestValue").item(0);
				if (elem != null) {
					resultBody = elem.getTextContent();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			HttpPost queryPost = new HttpPost(urlPost);

			// odata=verbose on Content-Type and Accept selects the verbose JSON format for both
			// request and reply.
			queryPost.setHeader("Content-Type", "application/json;odata=verbose;charset=UTF-8");
			queryPost.setHeader("Accept", "application/json;odata=verbose;charset=utf-8");
			queryPost.setHeader("X-RequestDigest", resultBody);
			if (site.authMode == 1) {
				queryPost.setHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f");
			}

			queryPost.setEntity(s_entity);
			// The status is not checked; whatever body comes back goes to parseJsonResults.
			HttpResponse response1 = client.execute(queryPost, localContext);
			result.call.response = response1;

			String json = FileUtils.readStream(response1.getEntity().getContent());

			result._SearchResultItems = SearchResultItem.parseJsonResults(json);
		} catch (Exception ex) {
			ex.printStackTrace();
			result.call.exception = ex;
		}
		return result;
	}

	/**
	 * Builds the QueryPacket XML for QueryEx and returns it escaped. Range holds startRow and
	 * rowLimit padded with spaces, duplicates are trimmed, and the query text is the content-class
	 * filter, a site scope and the user's text. With version 14, baseUrl B, text q and one class X
	 * the text is ' contentclass:X SiteName:"B" q'; other versions write Site: instead of
	 * SiteName:.
	 */
	private static String buildQueryPacket(String queryText, int startRow, int rowLimit, String baseUrl, String listGuid, int version) {
		String header = "<QueryPacket xmlns='urn:Microsoft.Search.Query'><Query><SupportedFormats><Format revision='1'> urn:Microsoft.Search.Response.Document:Document</Format></SupportedFormats>";

		StringBuffer content = new StringBuffer(header);

		content.append("<Range>");
		content.append(String.format("<StartAt> %s </StartAt>", Integer.valueOf(startRow)));
		content.append(String.format("<Count> %s </Count>", Integer.valueOf(rowLimit)));
		content.append("</Range>");

		content.append("<TrimDuplicates>true</TrimDuplicates>");

		// a list GUID, when given, replaces the site url in the scope
		if (!StringUtils.isEmpty(listGuid)) {
			baseUrl = listGuid;
		}

		StringBuffer contentClasses = new StringBuffer();
		for(String contentClass : ContentClassConstants.listItemTypes) {
			contentClasses.append(String.format(" contentclass:%s", contentClass));
		}

		content.append("<Context><QueryText language='en-US' type='STRING'>");
		content.append(contentClasses);
		if(version == 14) {
			content.append(String.format(" SiteName:\"%s\" %s", baseUrl, queryText));
		}
		else {
			content.append(String.format(" Site:\"%s\" %s", baseUrl, queryText));
		}
		content.append("</QueryText></Context></Query></QueryPacket>");

		// escapeXml turns <, >, &, double quotes and apostrophes into entities, so the packet is
		// carried as the text of queryXml rather than as child elements.
		return org.apache.commons.lang3.StringEscapeUtils.escapeXml(content.toString());
	}

	/**
	 * Renames an item by updating its BaseName, with ID and FileRef identifying it; an empty
	 * newName returns at once without a request. The new name is escaped, fileRef and listName are
	 * not. The reply is read and dropped, so only exceptions show up in the result.
	 */
	public static ServiceResult renameFile(SiteConnection site, String baseUrl, String listName, String id, String fileRef, String newName) {
		ServiceResult simpleCall = new ServiceResult();
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		try {
			if(StringUtils.isEmpty(newName)) {
				return simpleCall;
			}

			String soapHeader = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName><updates><Batch  OnError='Continue' xmlns='' DateInUtc='True'><Method ID='1' Cmd='Update'><Field Name='ID'>%s</Field>", listName, id);

			String nameField = String.format("<Field Name='BaseName'>%s</Field>", org.apache.commons.lang3.StringEscapeUtils.escapeXml(newName));
			String refField = String.format("<Field Name='FileRef'>%s</Field>", fileRef);
			String soapFooter = "</Method></Batch></updates></UpdateListItems></soap:Body></soap:Envelope>";

			HttpResponse response = client.execute(createPost(site, baseUrl+"/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems", soapHeader+nameField+refField + soapFooter), localContext);
			FileUtils.readStream(response.getEntity().getContent());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			simpleCall.exception = ex;
		}

		return simpleCall;
	}

	/**
	 * Expands every content type of the list into a full ContentType with one GetListContentTypes
	 * call plus one GetListContentType call per reference, so N types cost N+1 requests. A type
	 * named Folder, in any case, is skipped unless showItems is true. Any failure propagates from
	 * the helpers and ends the loop.
	 */
	public static ArrayList<ContentType> getAllContentTypes(SiteConnection site, String listName, String baseUrl, boolean showItems)
			throws Exception {

		ArrayList<ContentType> filteredContentTypes = new ArrayList<ContentType>();
		List<ContentTypeRef> contentTypes = getContentTypes(site, listName, baseUrl);
		if(contentTypes != null) {
			for(ContentTypeRef ref : contentTypes) {
				if(StringUtils.equalsIgnoreCase(ref.name, "Folder") && !showItems) {
					continue;
				}
				filteredContentTypes.add(getContentType(site, listName, ref, baseUrl));
			}
		}
		return filteredContentTypes;
	}

	/**
	 * Builds a GetView body; listName and viewId are inserted without escaping, and a null or
	 * empty viewId sends an empty viewName element.
	 */
	public static String buildGetViewSoap(String listName, String viewId) {
		String searchFormat = "<listName>" + listName + "</listName>";
		return String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body>%s</soap:Body></soap:Envelope>",
				String.format("<GetView xmlns='http://schemas.microsoft.com/sharepoint/soap/'>%s</GetView>",
				searchFormat + (viewId != null && !viewId.isEmpty() ? "<viewName>" + viewId + "</viewName>" : "<viewName/>")));
	}

	/**
	 * GetViewCollection body carrying only the list name, unescaped.
	 */
	public static String buildGetViewCollectionSoap(String listName) {
		String searchFormat = "<listName>" + listName + "</listName>";
		return String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body>%s</soap:Body></soap:Envelope>",
				String.format("<GetViewCollection xmlns='http://schemas.microsoft.com/sharepoint/soap/'>%s</GetViewCollection>", searchFormat));
	}

	/**
	 * GetListCollection takes no parameters, so the body is the empty method element inside the
	 * envelope.
	 */
	private static String buildGetListCollectionBody() {
		String base = "<GetListCollection xmlns='http://schemas.microsoft.com/sharepoint/soap/'/>";
		return String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body>%s</soap:Body></soap:Envelope>", base);
	}

	/**
	 * Builds a GetListItems body in the fixed element order listName, viewName, query, viewFields,
	 * rowLimit, queryOptions. CamlQuery is split by ViewInfo.parseQueryParts into a where part and
	 * two order-by parts; extraWhere, firstOrderBy and secondOrderBy fill in only where those
	 * parts are empty.
	 */
	public static String buildGetListItemsBody(String listID, String viewName, String CamlQuery, String ViewFields, int rowLimit,
			String queryOptions, boolean dsEnabled, String extraWhere, String firstOrderBy, String secondOrderBy, boolean isCalendar) {
		String format = "<listName>" + listID + "</listName>";
		String getViewValue = "";
		if(!StringUtils.isEmpty(viewName)) {
			getViewValue = "<viewName>"+ viewName + "</viewName>";
		}
		else {
			getViewValue = "<viewName/>";
		}

		String[] queryParts = ViewInfo.parseQueryParts(CamlQuery);
		String unpackedQuery = queryParts[0];
		// With a where part W and extraWhere E, a calendar gives <Where><And>WE</And></Where> and
		// any other list <Where>W</Where>, leaving E out; with no W, E alone gives
		// <Where>E</Where>; with neither, no Where is written.
		String query = !StringUtils.isEmpty(unpackedQuery) ? isCalendar && !StringUtils.isEmpty(extraWhere) ? "<Where><And>" + unpackedQuery + extraWhere +"</And></Where>" : "<Where>" + unpackedQuery + "</Where>" : (!StringUtils.isEmpty(extraWhere)) ? "<Where>" + extraWhere + "</Where>" : "";

		String orderBy = queryParts[1];
		if (StringUtils.isEmpty(orderBy)) {
			orderBy = (!StringUtils.isEmpty(firstOrderBy)) ? firstOrderBy : "";
		}
		String secondPart = queryParts[2];
		if (StringUtils.isEmpty(secondPart)) {
			secondPart = (!StringUtils.isEmpty(secondOrderBy)) ? secondOrderBy : "";
		}

		// The query element is always sent; with no where and no order-by it is <query><Query
		// xmlns=''></Query></query>.
		query  = "<query>"
				+ "<Query xmlns=''>"
					+ query
					+ orderBy
					+ secondPart
				+ "</Query>"
			+ "</query>";

		if(!StringUtils.isEmpty(ViewFields)) {
			ViewFields =
			"<viewFields>"
				+ "<ViewFields xmlns=''>"
						+ ViewFields
				+ "</ViewFields>"
			+ "</viewFields>";
		}
		else {
			// Without fields an empty ViewFields element is sent.
			ViewFields = "<viewFields><ViewFields xmlns='' /></viewFields>";
		}

		String rowLimitField = "";
		// A negative rowLimit leaves the rowLimit element out; 0 is still sent.
		if(rowLimit >= 0) {
			rowLimitField = "<rowLimit>" + rowLimit + "</rowLimit>";
		}

		// IncludeAttachmentUrls follows dsEnabled and DateInUtc is always True; caller options
		// such as Paging, Folder or ViewAttributes are appended after these two.
		if(!StringUtils.isEmpty(queryOptions)) {
			queryOptions = "<queryOptions><QueryOptions xmlns=''><IncludeAttachmentUrls>"+ (dsEnabled ? "TRUE" : "FALSE") +"</IncludeAttachmentUrls><DateInUtc>True</DateInUtc>"+queryOptions+"</QueryOptions></queryOptions>";
		}
		else {
			queryOptions = "<queryOptions><QueryOptions xmlns=''><IncludeAttachmentUrls>"+ (dsEnabled ? "TRUE" : "FALSE") +"</IncludeAttachmentUrls><DateInUtc>True</DateInUtc></QueryOptions></queryOptions>";
		}
		format += getViewValue + query + ViewFields + rowLimitField + queryOptions;
		format =
		"<GetListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'>"
				+ format
		+ "</GetListItems>";

		return String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body>%s</soap:Body></soap:Envelope>", format);
	}

	/**
	 * GetListContentType body; listName and the content type id are inserted unescaped.
	 */
	public static String buildGetListContentTypeBody(String listName, String type) {
		String searchFormat = "<listName>" + listName + "</listName>" + "<contentTypeId>" + type + "</contentTypeId>";
		String base = "<GetListContentType xmlns='http://schemas.microsoft.com/sharepoint/soap/'>" + searchFormat + "</GetListContentType>";
		return String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body>%s</soap:Body></soap:Envelope>", base);
	}

	/**
	 * Sends an empty contentTypeId element next to the list name.
	 */
	public static String buildGetListContentTypesBody(String listName) {
		String searchFormat = "<listName>" + listName + "</listName>";
		return String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body>%s</soap:Body></soap:Envelope>",
				"<GetListContentTypes xmlns='http://schemas.microsoft.com/sharepoint/soap/'>" + searchFormat + "<contentTypeId/></GetListContentTypes>");
	}

	/**
	 * Builds a GetListItemChangesSinceToken body in the order listName, viewName, query,
	 * viewFields, rowLimit, queryOptions, changeToken. Unlike buildGetListItemsBody, an empty
	 * query or token leaves its element out entirely.
	 */
	public static String buildChangesSinceBody(String listName, String viewName, String query, String viewFields,
			int rowLimit, String queryOptions, String changeToken) {
		String listNameBit = "<listName>" + listName + "</listName>";
		String viewNameBit = "<viewName/>";
		if(!StringUtils.isEmpty(viewName)) {
			viewNameBit = "<viewName>" + viewName + "</viewName>";
		}
		String queryBit = "";
		if(!StringUtils.isEmpty(query)) {
			String queryTemplate =
			"<query>"
				+ "<Query xmlns=''>"
					+ query
				+ "</Query>"
			+ "</query>";
			queryBit += queryTemplate;

		}

		String viewFieldsBit = "<viewFields><ViewFields xmlns='' /></viewFields>";
		if(!StringUtils.isEmpty(viewFields)) {
			String viewFieldsTemplate =
			"<viewFields>"
				+ "<ViewFields xmlns=''>"
						+ viewFields
				+ "</ViewFields>"
			+ "</viewFields>";
			viewFieldsBit = viewFieldsTemplate;
		}

		String rowLimitBit = "";
		if(rowLimit >= 0) {
			rowLimitBit += "<rowLimit>" + rowLimit + "</rowLimit>";
		}
		// These three options are always sent, asking for mandatory columns, attachment URLs and
		// UTC dates; caller options are appended after them.
		String queryOptionsBit = "<queryOptions>"
				+ "<QueryOptions xmlns=''>"
					+ "<IncludeMandatoryColumns>TRUE</IncludeMandatoryColumns>"
					+ "<IncludeAttachmentUrls>TRUE</IncludeAttachmentUrls>"
					+ "<DateInUtc>True</DateInUtc>";

		if(!StringUtils.isEmpty(queryOptions)) {
			String queryOptionsTemplate = queryOptions;
			queryOptionsBit += queryOptionsTemplate;
		}
		queryOptionsBit += "</QueryOptions>"
			+ "</queryOptions>";

		String changeTokenBit = "";
		// The token is inserted unescaped, and an empty token omits the element.
		if(!StringUtils.isEmpty(changeToken)) {
			changeTokenBit += String.format("<changeToken>%s</changeToken>", changeToken);
		}

		String format =
		String.format("<GetListItemChangesSinceToken xmlns='http://schemas.microsoft.com/sharepoint/soap/'>%s</GetListItemChangesSinceToken>",
			new StringBuffer()
				.append(listNameBit)
				.append(viewNameBit)
				.append(queryBit)
				.append(viewFieldsBit)
				.append(rowLimitBit)
				.append(queryOptionsBit)
				.append(changeTokenBit)
				.toString());

		return String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body>%s</soap:Body></soap:Envelope>", format);
	}

	/**
	 * Resolves the web URL that contains pageUrl through WebUrlFromPageUrl on webs.asmx. Returns
	 * the text of the first result element, or an empty string for a non-200 status or when that
	 * element is absent; errors are thrown.
	 */
	public static String getWebUrlFromPageUrl(SiteConnection site, String baseUrl, String pageUrl) throws Exception {

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		String soapBdoy = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><WebUrlFromPageUrl xmlns='http://schemas.microsoft.com/sharepoint/soap/'><pageUrl>%s</pageUrl></WebUrlFromPageUrl></soap:Body></soap:Envelope>", org.apache.commons.lang3.StringEscapeUtils.escapeXml(pageUrl));

		HttpResponse response = client.execute(
				createPost(site, baseUrl + "/_vti_bin/webs.asmx", "http://schemas.microsoft.com/sharepoint/soap/WebUrlFromPageUrl", soapBdoy),
				localContext);
		int statusCode = response.getStatusLine().getStatusCode();
		String result = "";
		if (statusCode == 200) {
			String responseBody = FileUtils.readStream(response.getEntity().getContent());

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(
					new StringReader(responseBody)));
			NodeList nl = doc.getElementsByTagName("WebUrlFromPageUrlResponse");

			// If the reply lacks the response element, item(0) is null and the following call
			// throws a NullPointerException to the caller.
			Element webStatusResponse = (Element) nl.item(0);
			nl = webStatusResponse
					.getElementsByTagName("WebUrlFromPageUrlResult");
			if (nl != null && nl.getLength() > 0) {
				Element item = (Element) nl.item(0);
				if (item != null) {
					result = item.getTextContent();
				}
			}
		} else {
			// A non-200 body is read only to empty the stream.
			FileUtils.readStream(response.getEntity().getContent());
		}

		return result;
	}

	/**
	 * @return the URL of the web that holds the page, as a stream
	 */
	public static InputStream openItemStream(SiteConnection site, String baseUrl, String pageUrl) throws Exception {
		// Wraps the string from getWebUrlFromPageUrl as UTF-8 bytes, so an empty result gives a
		// stream already at its end; exceptions from the lookup propagate.
		return new ByteArrayInputStream(getWebUrlFromPageUrl(site, baseUrl, pageUrl).getBytes("UTF-8"));
	}

	/**
	 * Posts GetWorkflowDataForItem for itemId and reads the whole reply with EntityUtils.toString,
	 * which consumes the entity; errors are printed, not thrown, and the method returns nothing.
	 */
	public static void getWorkflowData(SiteConnection site, String baseUrl, String itemId) {
		try {
			HttpSession http = MyApp.getCachedClient(site);
			HttpClient client = http.client;
			HttpContext httpContext = http.context;

			String body = String.format("<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><GetWorkflowDataForItem xmlns='http://schemas.microsoft.com/sharepoint/soap/workflow/'><item>%s</item></GetWorkflowDataForItem></soap:Body></soap:Envelope>", itemId);
			String url = baseUrl+"/_vti_bin/Workflow.asmx";
			HttpPost request = createPost(site, url, "http://schemas.microsoft.com/sharepoint/soap/workflow/GetWorkflowDataForItem", body);

			HttpResponse response = client.execute(request, httpContext);
			EntityUtils.toString(response.getEntity());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same pattern as getWorkflowData for GetWorkflowTaskData, with the item, task and list ids
	 * inserted unescaped.
	 */
	public static void getWorkflowTaskData(SiteConnection site, String baseUrl, String itemId, String taskId, String listId) {

		try {
			HttpSession http = MyApp.getCachedClient(site);
			HttpClient client = http.client;
			HttpContext httpContext = http.context;

			String body = String.format("<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><GetWorkflowTaskData xmlns='http://schemas.microsoft.com/sharepoint/soap/workflow/'><item>%s</item><taskId>%s</taskId><listId>%s</listId></GetWorkflowTaskData></soap:Body></soap:Envelope>", itemId, taskId, listId);
			String url = baseUrl+"/_vti_bin/Workflow.asmx";
			HttpPost request = createPost(site, url, "http://schemas.microsoft.com/sharepoint/soap/workflow/GetWorkflowTaskData", body);

			HttpResponse response = client.execute(request, httpContext);
			EntityUtils.toString(response.getEntity());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @return map with the "ListID" and "ItemID" segments of the page url
	 */
	public static HashMap<String, String> getUrlSegments(SiteConnection site, String baseUrl, String pageUrl) throws Exception {

		// The map stays empty unless the status is 200 and GetURLSegmentsResult reads as true;
		// each key is added only when the reply contains its element. Errors are thrown.
		HashMap<String,String> result = new HashMap<String, String>();
		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		String soapBody = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><GetURLSegments xmlns='http://schemas.microsoft.com/sharepoint/soap/'><strURL>%s</strURL></GetURLSegments></soap:Body></soap:Envelope>", org.apache.commons.lang3.StringEscapeUtils.escapeXml(pageUrl));

		HttpResponse response = client.execute(
				createPost(site, baseUrl + "/_vti_bin/sitedata.asmx", "http://schemas.microsoft.com/sharepoint/soap/GetURLSegments", soapBody),
				localContext);
		int statusCode = response.getStatusLine().getStatusCode();

		if (statusCode == 200) {
			String responseBody = FileUtils.readStream(response.getEntity().getContent());

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(
					new StringReader(responseBody)));
			NodeList nl = doc.getElementsByTagName("GetURLSegmentsResponse");

			Element webStatusResponse = (Element) nl.item(0);
			nl = webStatusResponse
					.getElementsByTagName("GetURLSegmentsResult");
			if (nl != null && nl.getLength() > 0) {
				Element item = (Element) nl.item(0);
				if (item != null) {
					// Boolean.parseBoolean accepts "true" in any case; any other text, including
					// "1", leaves the map empty.
					if (Boolean.parseBoolean(item.getTextContent())) {

						nl = webStatusResponse.getElementsByTagName("strListID");
						if(nl != null && nl.getLength() > 0) {
							result.put("ListID", nl.item(0).getTextContent());
						}

						nl = webStatusResponse.getElementsByTagName("strItemID");
						if(nl != null && nl.getLength() > 0) {
							result.put("ItemID", nl.item(0).getTextContent());
						}

					}
				}
			}
		}

		return result;
	}

	/**
	 * Sends site.username and site.password, XML-escaped, to authentication.asmx at site.url with
	 * hand-set headers instead of setSoapHeaders. It returns null on every path; errors are
	 * printed.
	 */
	public static String login(HttpSession http, SiteConnection site) {
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		HttpPost post = null;
		String url = site.url + "/_vti_bin/authentication.asmx";
		try {

			post = new HttpPost(url);

			String newSoapBody = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><Login xmlns='http://schemas.microsoft.com/sharepoint/soap/'><username>%s</username><password>%s</password></Login></soap:Body></soap:Envelope>",
					org.apache.commons.lang3.StringEscapeUtils.escapeXml(site.username), org.apache.commons.lang3.StringEscapeUtils.escapeXml(site.password));

			StringEntity s_entity = new StringEntity(newSoapBody, "UTF-8");

			post.setHeader("Content-Type", "text/xml;charset=UTF-8");
			post.setHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/Login");

			s_entity.setContentType("text/xml");

			post.setEntity(s_entity);

			HttpResponse response = client.execute(post, localContext);

			if (response.getStatusLine().getStatusCode() == 200) {

				String responseBody = FileUtils.readStream(response.getEntity()
						.getContent());

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new InputSource(
						new StringReader(responseBody)));
				NodeList nl = doc.getElementsByTagName("CookieName");
				Element item = (Element) nl.item(0);

				if (item != null) {
					item.getTextContent();
				}
			} else {
				// A non-200 reply is consumed so its content is not left unread.
				response.getEntity().consumeContent();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Uploads file as an attachment of itemId, with its content from FileUtils.encodeFile and its
	 * name XML-escaped. True means the reply parsed as XML; any exception, from reading the file
	 * through to the request, gives false.
	 */
	public static boolean addAttachment(SiteConnection site, String baseUrl, String listName, String itemId, File file) {
		HttpSession httpSession = MyApp.getCachedClient(site);
		HttpClient client = httpSession.client;
		HttpContext httpContext = httpSession.context;

		boolean attachResult = false;
		try {
			String encodedFile = FileUtils.encodeFile(file);
			String requestBody = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><AddAttachment xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName><listItemID>%s</listItemID><fileName>%s</fileName><attachment>%s</attachment></AddAttachment></soap:Body></soap:Envelope>",
					listName, itemId, org.apache.commons.lang3.StringEscapeUtils.escapeXml(file.getName()), encodedFile);
			attachResult = parseAddAttachmentResult(FileUtils.readStream(client.execute(createPost(site, baseUrl+"/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/AddAttachment", requestBody), httpContext).getEntity().getContent()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return attachResult;
	}

	/**
	 * Deletes the attachment at filePath from itemId, addressing rootList.webUrl and
	 * rootList.rootFolder. The reply is read but not checked, so the result is true unless an
	 * exception is thrown.
	 */
	public static boolean deleteAttachment(SiteConnection site, ListInfo rootList, String itemId, String filePath) {
		HttpSession httpSession = MyApp.getCachedClient(site);
		HttpClient client = httpSession.client;
		HttpContext httpContext = httpSession.context;
		boolean attachResult = true;
		try {
			String requestBody = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><DeleteAttachment xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>%s</listName><listItemID>%s</listItemID><url>%s</url></DeleteAttachment></soap:Body></soap:Envelope>", rootList.rootFolder, itemId, filePath);
			HttpResponse response = client.execute(createPost(site, rootList.webUrl+"/_vti_bin/lists.asmx", "http://schemas.microsoft.com/sharepoint/soap/DeleteAttachment", requestBody), httpContext);

			FileUtils.readStream(response.getEntity().getContent());
		} catch (Exception ex) {
			ex.printStackTrace();
			attachResult = false;

		}
		return attachResult;
	}

	/**
	 * Returns {raw reply, List<SubWeb>}; a non-200 status gives {"", empty list}. The catch
	 * rethrows unchanged, so errors reach the caller.
	 */
	public static Object[] getWebCollection(SiteConnection site, String baseUrl) throws Exception {

		List<SubWeb> items = new ArrayList<SubWeb>();
		String responseBody = "";

		HttpContext localContext = null;
		HttpClient client = null;

		try {

			HttpSession http = MyApp.getCachedClient(site);
			client = http.client;
			localContext = http.context;

			String url = baseUrl + "/_vti_bin/webs.asmx";

			HttpPost request = new HttpPost(url);
			String soapEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetWebCollection xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\" /></soap:Body></soap:Envelope>";

			StringEntity entity = new StringEntity(soapEnvelope, "UTF-8");
			entity.setContentType("text/xml");

			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/GetWebCollection", request);
			request.setEntity(entity);

			HttpResponse response = client.execute(request, localContext);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				responseBody = FileUtils.readStream(response.getEntity().getContent());

				items = SubWeb.parseWebs(responseBody);
			}

		} catch (Exception ex) {
			throw ex;
		}
		return new Object[]{ responseBody, items };
	}

	/**
	 * Asks webs.asmx at site.url for the web named "." using MyApp.getClient(site, true) instead
	 * of the cached session. statusCode records the reply's status; on 200 the title is parsed and
	 * the version header read, and any exception is stored in error.
	 */
	public static SiteInfo getWeb(SiteConnection site) {
		SiteInfo webInfo = new SiteInfo();
		try {
			String url = site.url + "/_vti_bin/webs.asmx";
			HttpSession http = MyApp.getClient(site, true);
			HttpClient client = http.client;
			HttpContext localContext = http.context;

			HttpPost request = new HttpPost(url);
			StringEntity entity = new StringEntity("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><GetWeb xmlns='http://schemas.microsoft.com/sharepoint/soap/'><webUrl>.</webUrl></GetWeb></soap:Body></soap:Envelope>", "UTF-8");
			entity.setContentType("text/xml");

			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/GetWeb", request);
			request.setEntity(entity);

			HttpResponse response = client.execute(request, localContext);
			webInfo.statusCode = response.getStatusLine().getStatusCode();
			if (webInfo.statusCode == 200) {
				webInfo.parseTitle(FileUtils.readStream(response.getEntity().getContent()));
				webInfo.readVersionHeader(response);
			} else {
				response.getEntity().getContent();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			webInfo.error = ex;
		}
		return webInfo;
	}

	/**
	 * Undoes the checkout of pageUrl; the URL is decoded before insertion and sent unescaped. On
	 * 200 selectedPosition holds 1 for a true result and 2 otherwise, a 500 gives a SoapFault, and
	 * exceptions are stored on the result.
	 */
	public static SiteResultBase undoCheckOut(SiteConnection site, String baseUrl, String pageUrl) {

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		SiteResultBase result = new SiteResultBase();

		try {
			HttpPost post = new HttpPost(baseUrl + "/_vti_bin/lists.asmx");
			String body = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><UndoCheckOut xmlns='http://schemas.microsoft.com/sharepoint/soap/'><pageUrl>%s</pageUrl></UndoCheckOut></soap:Body></soap:Envelope>", URLDecoder.decode(pageUrl, "UTF-8"));

			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("text/xml");
			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/UndoCheckOut", post);

			post.setEntity(entity);
			result.call.response = client.execute(post, localContext);

			HttpResponse response = result.call.response;
			int code = response.getStatusLine().getStatusCode();

			if(code == 200) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				result.selectedPosition = parseUndoCheckOutResult(resultBody);
			} else if (code == 500) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				result.call.soapFault = SoapFault.parseSoapFault(resultBody);
			}
		} catch (Exception e) {
			result.call.exception = e;
		}
		return result;
	}

	/**
	 * Checks in pageUrl with an escaped comment and a fixed CheckinType of 1; the URL is decoded
	 * before insertion. On 200 checkedPosition holds 1 or 2 from parseCheckInResult, a 500 gives a
	 * SoapFault, and exceptions are stored on the result.
	 */
	public static CheckedPosition checkInFile(SiteConnection site, String baseUrl, String pageUrl, String comment) {

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;
		CheckedPosition result = new CheckedPosition();
		try {
			HttpPost post = new HttpPost(baseUrl + "/_vti_bin/lists.asmx");

			String body = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><CheckInFile xmlns='http://schemas.microsoft.com/sharepoint/soap/'><pageUrl>%s</pageUrl><comment>%s</comment><CheckinType>1</CheckinType></CheckInFile></soap:Body></soap:Envelope>", URLDecoder.decode(pageUrl, "UTF-8"), org.apache.commons.lang3.StringEscapeUtils.escapeXml(comment));

			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("text/xml");
			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/CheckInFile", post);

			post.setEntity(entity);
			result.call.response = client.execute(post, localContext);

			HttpResponse response = result.call.response;
			int code = response.getStatusLine().getStatusCode();

			if(code == 200) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				result.checkedPosition = parseCheckInResult(resultBody);
			} else if (code == 500) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				result.call.soapFault = SoapFault.parseSoapFault(resultBody);
			}
		} catch (Exception e) {
			result.call.exception = e;
		}

		return result;
	}

	/**
	 * Checks out pageUrl on the service under wcName, with checkoutToLocal false and an empty
	 * lastmodified. On 200 the 1 or 2 from parseCheckOutResult goes into selectedIndex, a 500
	 * gives a SoapFault, and exceptions are stored on the result.
	 */
	public static PickerItem checkOutFile(SiteConnection site, String wcName, String pageUrl) {

		HttpSession http = MyApp.getCachedClient(site);
		HttpClient client = http.client;
		HttpContext localContext = http.context;

		PickerItem result = new PickerItem();
		try {
			HttpPost post = new HttpPost(wcName + "/_vti_bin/lists.asmx");

			String body = String.format("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><soap:Body><CheckOutFile xmlns='http://schemas.microsoft.com/sharepoint/soap/'><pageUrl>%s</pageUrl><checkoutToLocal>false</checkoutToLocal><lastmodified /></CheckOutFile></soap:Body></soap:Envelope>", URLDecoder.decode(pageUrl, "UTF-8"));

			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("text/xml");
			setSoapHeaders(site, "http://schemas.microsoft.com/sharepoint/soap/CheckOutFile", post);

			post.setEntity(entity);
			result.call.response = client.execute(post, localContext);

			HttpResponse response = result.call.response;
			int code = response.getStatusLine().getStatusCode();

			if(code == 200) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				result.selectedIndex = parseCheckOutResult(resultBody);
			} else if (code == 500) {
				String resultBody = FileUtils.readStream(response.getEntity().getContent());
				result.call.soapFault = SoapFault.parseSoapFault(resultBody);
			}
		} catch (Exception e) {
			result.call.exception = e;
		}
		return result;
	}
}
