/*
 * Turns XML responses from list web services into app objects, with one pull-parser pass over the
 * response string in each method. Calendar and contact parsing follow the same pattern: a data
 * element gives a paging position, a Changes element gives a change token, Id elements inside
 * Changes with ChangeType Delete give deleted item ids, and each row element becomes one item,
 * with a bad row logged and skipped. List parsing keeps only visible lists with certain server
 * templates. Document library parsing maps each row's attributes onto a ListItem plus a map of
 * hydrated field values, and the methods are static with no state kept between calls.
 */
package com.evravex.spconnect3;

import org.apache.commons.lang3.StringUtils;

import com.evravex.spconnect3.calendar.ServerCalendarEvent;
import com.evravex.spconnect3.calendar.CalendarEventBundle;
import com.evravex.spconnect3.calendar.ServerRecurrenceRule;
import com.evravex.spconnect3.contacts.ContactItem;
import com.evravex.spconnect3.contacts.ContactSyncBatch;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SpXmlParser {
	/**
	 * Builds a CalendarEventBundle from a calendar or change-log response; session.id and
	 * className label the log entries for failed rows. ows_guid, when non-empty, names an extra
	 * row attribute that is read as each event's color string. Malformed XML throws out of the
	 * method, while an error inside a single row or deleted Id is logged and the rest of the
	 * document is still parsed.
	 */
	public static CalendarEventBundle parseCalendarItems(SiteConnection session,
            String className, int listType, String responseXml,
            String ows_guid) throws XmlPullParserException, IOException {

        CalendarEventBundle parsedItems;

        String startDateColumn = "EventDate";
        String endDateColumn = "EndDate";
        // List type 171 keeps its dates in StartDate and DueDate instead of EventDate and EndDate,
        // and every other type uses the defaults; the chosen names are later prefixed to become
        // row attributes such as ows_StartDate.
        if (listType == 171) {
            startDateColumn = "StartDate";
            endDateColumn = "DueDate";
        }

        parsedItems = new CalendarEventBundle();

        XmlPullParserFactory factory = XmlPullParserFactory
                .newInstance();
        // With namespace awareness on, getName returns local names, so tags are matched without
        // their prefixes.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(responseXml));

        // inChanges marks being inside a Changes element, deleted marks that the current Id
        // carries ChangeType Delete, and text holds the latest text event so that the closing Id
        // tag can read the id it enclosed.
        boolean inChanges = false;
        String text = "";
        String event_id;
        boolean deleted = false;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is null for text events, but name is only dereferenced in the START_TAG and
            // END_TAG branches.
            String name = parser.getName();
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if (name.equals("data")) {
                    // The paging position becomes syncToken, and an absent attribute is stored as
                    // an empty string, so syncToken is not null once a data element has been seen.
                    parsedItems.syncToken = parser
                            .getAttributeValue(null,
                                    "ListItemCollectionPositionNext");
                    if (parsedItems.syncToken == null) {
                        parsedItems.syncToken = "";
                    }
                    parser.getAttributeValue(null, "ItemCount");
                } 
                else if (name.equals("Changes")) {
                    // nextSyncToken takes LastChangeToken as it is and stays null when the
                    // attribute is absent.
                    parsedItems.nextSyncToken = parser
                            .getAttributeValue(null,
                                    "LastChangeToken");
                    inChanges = true;
                } else if (inChanges && name.equals("Id")) {
                    // once set, the flag stays until the closing Id tag
                    if (StringUtils.equals(parser.getAttributeValue(null,
                            "ChangeType"), "Delete")) {
                        deleted = true;
                    }
                } else if (name.equals("row")) {

                    // Each row is read inside its own try, so a bad value such as a non-numeric
                    // ows_EventType makes parseInt throw. The row is then logged with code 200 and
                    // dropped, and parsing moves on to the next element.
                    try {
                        event_id = parser.getAttributeValue(null,
                                "ows_ID");
                        String event_title = parser
                                .getAttributeValue(null,
                                        "ows_Title");
                        String event_location = parser
                                .getAttributeValue(null,
                                        "ows_Location");
                        String event_description = parser
                                .getAttributeValue(null,
                                        "ows_Description");
                        String event_start = parser
                                .getAttributeValue(null, "ows_"
                                        + startDateColumn);
                        String event_end = parser.getAttributeValue(
                                null, "ows_" + endDateColumn);
                        String eventTypeStr = parser.getAttributeValue(
                                null, "ows_EventType");
                        // An absent ows_EventType gives type 0, but an empty one reaches parseInt
                        // and fails the row; duration, unlike it, maps both absent and empty text
                        // to 0.
                        int event_type = 0;
                        if (eventTypeStr != null) {
                            event_type = Integer.parseInt(eventTypeStr);
                        }
                        String durationStr = parser.getAttributeValue(
                                null, "ows_Duration");
                        int duration = (StringUtils.isEmpty(durationStr) ?
                        		0 : Integer.parseInt(durationStr));
                        String eventAllDay = parser.getAttributeValue(
                                null, "ows_fAllDayEvent");
                        // Only the exact string 1 marks an all-day event; null, 0 or any other
                        // text gives false.
                        boolean isAllDay = StringUtils.equals(eventAllDay,
                                "1");

                        // recurrence information
                        String c_uid = parser.getAttributeValue(null,
                                "ows_UID");
                        String c_master = parser.getAttributeValue(null,
                                "ows_MasterSeriesItemID");
                        String c_recurrence_id = parser.getAttributeValue(null,
                                "ows_RecurrenceID");
                        String c_rule_string = parser.getAttributeValue(null,
                                "ows_RecurrenceData");
                        // The rule object is always created, but the recurrence XML is parsed only
                        // for rows without ows_MasterSeriesItemID and with non-empty
                        // ows_RecurrenceData. A row with a master id gets an unparsed rule, and
                        // the raw rule string is still passed to the event.
                        ServerRecurrenceRule rrule2 = new ServerRecurrenceRule();
                        if (StringUtils.isEmpty(c_master) && ! StringUtils.isEmpty(c_rule_string)) {
                            rrule2.parseXml(c_rule_string);
                        }
                        String modDateStr = parser
                                .getAttributeValue(null,
                                        "ows_Modified");
                        String colorStr = null;
                        // The color attribute name is ows_ followed by the given guid; with a null
                        // or empty guid, colorStr stays null.
                        if (StringUtils.isEmpty(ows_guid) == false) {
                            colorStr = parser.getAttributeValue(null,
                                    "ows_" + ows_guid);
                        }
                		// Dates, the modified time, the recurrence ids and the UID are passed as
                		// raw attribute strings, which are null when absent.
                		ServerCalendarEvent event = new ServerCalendarEvent(event_id,
                                    event_title, event_location,
                                    event_description, event_start,
                                    event_end, duration, event_type,
                                    c_rule_string, isAllDay, c_master, c_recurrence_id, 
                                    rrule2, modDateStr, c_uid, colorStr);
                        
                        // Events are appended in document order.
                        parsedItems.events.add(event);
                    } catch (Exception ex) {
                        AppLog.logError(
                                session.id,
                                className,
                                200,
                                String.format(
                                        "*** Error: parseEventItems() - %s  ***",
                                        ex.getMessage()));
                    }

                }
                break;
            case XmlPullParser.END_TAG:
                // Leaving Changes stops later Id elements from being read as change entries, and
                // an Id outside Changes never sets deleted, so only change-log ids can be
                // recorded.
                if (name.equals("Changes")) {
                    inChanges = false;
                }
                else if (name.equals("Id")) {
                    // At this point text holds the Id element's body, so a body of 42 becomes the
                    // long 42 in itemIds. A non-numeric body throws and is logged with code 200,
                    // and the flag is still cleared below so the next Id starts fresh.
                    if (deleted) {
                        try {
                            long id = Long.parseLong(text);
                            parsedItems.itemIds.add(id);
                        } catch (Exception ex) {
                            AppLog.logError(
                                    session.id,
                                    className,
                                    200,
                                    String.format(
                                            "*** Error: parseEventItems() - %s  ***",
                                            ex.getMessage()));
                        }
                        deleted = false;
                    }
                }
                break;
            case XmlPullParser.TEXT:
                // Every text event overwrites text, including whitespace between tags, so its
                // value is only meaningful at a closing tag whose element held text.
                text = parser.getText();
                break;
            }
            // The parser advances one event at a time, the loop stops at END_DOCUMENT, and parse
            // errors propagate as XmlPullParserException.
            eventType = parser.next();
        }

        return parsedItems;

    }	
	
	/**
	 * Collects a ListInfo for each List element in a lists response. A list is kept only if its
	 * Hidden attribute equals false, ignoring case, so a list without Hidden is dropped, and only
	 * if its ServerTemplate is one of the numbers tested below. Entries keep document order.
	 */
	public static List<ListInfo> parseLists(SiteConnection session, String className,
            String responseXml) throws XmlPullParserException, IOException {
        List<ListInfo> parsedLists = new ArrayList<ListInfo>();

        XmlPullParserFactory factory = XmlPullParserFactory
                .newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(responseXml));

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if (name.equals("List")) {
                    String hidden = parser
                            .getAttributeValue(null, "Hidden");
                    if (StringUtils.equalsIgnoreCase(hidden, "false")) {
                        String title = parser.getAttributeValue(
                                null, "Title");
                        String id = parser.getAttributeValue(null,
                                "ID");
                        // BaseType, ServerTemplate and ItemCount go through Integer.parseInt with
                        // no catch. One visible list with a missing or non-numeric value therefore
                        // throws NumberFormatException out of the method, and no lists are
                        // returned.
                        int baseType = Integer.parseInt(parser
                                .getAttributeValue(null, "BaseType"));
                        int sTemplate = Integer.parseInt(parser
                                .getAttributeValue(null,
                                        "ServerTemplate"));
                        // Boolean.valueOf yields true only for true in any letter case, and an
                        // absent attribute gives false.
                        boolean reqChkOut = Boolean
                                .valueOf(parser.getAttributeValue(null,
                                        "RequireCheckout"));
                        boolean eVersion = Boolean.valueOf(parser
                                .getAttributeValue(null,
                                        "EnableVersioning"));
                        int itemCount = Integer.parseInt(parser
                                .getAttributeValue(null, "ItemCount"));
                        boolean enableFolders = Boolean
                                .valueOf(parser.getAttributeValue(null,
                                        "EnableFolderCreation"));

                        // add only lists with one of these server templates
                        if (sTemplate == 101
								|| sTemplate == 105
								|| sTemplate == 108
								|| sTemplate == 106
								|| sTemplate == 100
								|| sTemplate == 109
								|| sTemplate == 1100
								|| sTemplate == 107
								|| sTemplate == 150
								|| sTemplate == 171
								|| sTemplate == 104
								|| sTemplate == 700
								|| sTemplate == 120
								|| sTemplate == 700
								|| sTemplate == 301
								|| sTemplate == 302
								|| sTemplate == 303
								|| sTemplate == 850
								|| sTemplate == 851
								|| sTemplate == 119
								|| sTemplate == 103) {
							ListInfo sl = new ListInfo(session, className, title, id, baseType,
									sTemplate, reqChkOut, eVersion, itemCount, enableFolders);

							parsedLists.add(sl);
                        }
                    }

                }
                break;
            // Closing tags and text carry nothing needed here, since all data comes from List
            // attributes.
            case XmlPullParser.END_TAG:
                break;
            case XmlPullParser.TEXT:
                break;
            }
            eventType = parser.next();
        }

        return parsedLists;

    }	
    
    /**
     * Builds a ContactSyncBatch in the same way parseCalendarItems builds its bundle, but with
     * different targets: the paging position goes to nextPageToken and LastChangeToken goes to
     * syncToken. Folder rows are skipped, each other row becomes a ContactItem, and deleted ids
     * from the change log go to contactIds. Row and Id errors are logged with code 201 and
     * skipped.
     */
    public static ContactSyncBatch parseContacts(SiteConnection session, 
    		String className, String responseXml) throws XmlPullParserException, IOException {

        ContactSyncBatch parsedItems;

        parsedItems = new ContactSyncBatch();
        
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(responseXml));

        boolean inChanges = false;
        String text = "";
        String contact_id;
        boolean deleted = false;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if (name.equals("data")) {
                    parsedItems.nextPageToken = parser
                            .getAttributeValue(null,
                                    "ListItemCollectionPositionNext");
                    // An absent paging attribute becomes an empty string, so nextPageToken is not
                    // null once a data element has been seen.
                    if (parsedItems.nextPageToken == null) {
                        parsedItems.nextPageToken = "";
                    }
                    parser.getAttributeValue(null, "ItemCount");
                } 
                else if (name.equals("Changes")) {
                    // syncToken stays null when LastChangeToken is absent.
                    parsedItems.syncToken = parser.getAttributeValue(null,
                            "LastChangeToken");
                    inChanges = true;
                } 
                else if (inChanges && name.equals("Id")) {
                    // once set, the flag stays until the closing Id tag
                    if (StringUtils.equals(parser.getAttributeValue(null,
                            "ChangeType"), "Delete")) {
                        deleted = true;
                    }
                } else if (name.equals("row")) {

                    try {
                    	// filter out folders from results
                    	String isFolder = parser.getAttributeValue(null, "ows_FSObjType");
                    	// ows_FSObjType is passed to DocumentUtils.isChoiceChecked, and rows for
                    	// which it returns true add nothing to the batch and write no log entry.
                    	if (! DocumentUtils.isChoiceChecked(isFolder)) {
                    		// Every contact field is read as a raw attribute string, null when
                    		// absent, and passed to ContactItem unchanged; an exception here drops
                    		// only this row.
                    		contact_id = parser.getAttributeValue(null, "ows_ID");
                            String title = parser.getAttributeValue(null, "ows_Title");
                            String firstName = parser.getAttributeValue(null, "ows_FirstName");
                            String lastName = parser.getAttributeValue(null, "ows_Title");
                            String email = parser.getAttributeValue(null, "ows_Email");
                            String company = parser.getAttributeValue(null, "ows_Company");
                            String jobTitle = parser.getAttributeValue(null, "ows_JobTitle");
                            String workPhone = parser.getAttributeValue(null, "ows_WorkPhone");
                            String homePhone = parser.getAttributeValue(null, "ows_HomePhone");
                            String cellPhone = parser.getAttributeValue(null, "ows_CellPhone");
                            String fax = parser.getAttributeValue(null, "ows_WorkFax");
                            String address = parser.getAttributeValue(null, "ows_WorkAddress");
                            String city = parser.getAttributeValue(null, "ows_WorkCity");
                            String state = parser.getAttributeValue(null, "ows_WorkState");
                            String zip = parser.getAttributeValue(null, "ows_WorkZip");
                            String country = parser.getAttributeValue(null, "ows_WorkCountry");
                            String modDate = parser.getAttributeValue(null, "ows_Modified");
                            String comments = parser.getAttributeValue(null, "ows_Comments");
                            
                    		ContactItem contact = new ContactItem(contact_id, title, 
                    				firstName, lastName, email, company, jobTitle, workPhone, 
                    				homePhone, cellPhone, fax, address, city, state, 
                    				zip, country, modDate, comments);
                            
                    		// Contacts are appended in document order.
                    		parsedItems.contacts.add(contact);
                    	}
                    }
                    catch (Exception ex) {
                        AppLog.logError(session.id, className, 201,
                                String.format("*** Error: parseEventItems() - %s  ***", ex.getMessage()));
                    }

                }
                break;
            case XmlPullParser.END_TAG:
                if (name.equals("Changes")) {
                    inChanges = false;
                }
                else if (name.equals("Id")) {
                    // Deleted ids are handled as for calendar items: an Id body of 17 becomes the
                    // long 17 in contactIds, a parse failure is logged, and the flag is reset
                    // afterwards.
                    if (deleted) {
                        try {
                            long id = Long.parseLong(text);
                            parsedItems.contactIds.add(id);
                        } 
                        catch (Exception ex) {
                            AppLog.logError(
                                    session.id,
                                    className,
                                    201,
                                    String.format(
                                            "*** Error: parseEventItems() - %s  ***",
                                            ex.getMessage()));
                        }
                        deleted = false;
                    }
                }
                break;
            case XmlPullParser.TEXT:
                text = parser.getText();
                break;
            }
            eventType = parser.next();
        }

        return parsedItems;

    }    

    /**
     * Converts each row into a ListItem; contentTypes, when given, picks which hydrated columns
     * to read, otherwise fieldsToHydrate names them directly.
     */
    public static SiteListing parseDocLibItems(
            String responseXml, List<ContentType> contentTypes,
            List<String> fieldsToHydrate) throws XmlPullParserException, IOException {

        // Unlike the other two row parsers, this method has no per-row catch. Absent attributes
        // are handled by null checks and leave the matching fields null, and bad dates and counts
        // are caught by small local try blocks.
        SiteListing parseResults = new SiteListing();

        XmlPullParserFactory factory = XmlPullParserFactory
                .newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(responseXml));

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if (name.equals("data")) {
                    // The paging position from the data element is stored in the result's title
                    // field, which stays null when the attribute is absent.
                    parseResults.title = parser.getAttributeValue(null, "ListItemCollectionPositionNext");
                }
                else if (name.equals("row")) {
                    ListItem itemResult = new ListItem();

                    // fields--------------------------------------------------------------------------------------
                    itemResult.itemId = parser.getAttributeValue(null, "ows_ID");
                    // For values with an id prefix, such as 5;#abc, the part after the first # is
                    // kept, giving abc. With no #, indexOf returns -1 and substring(0) keeps the
                    // whole value. FileRef, FileDirRef, CheckedOutUserId and the child counts
                    // below are trimmed the same way.
                    itemResult.uniqueId = parser.getAttributeValue(null, "ows_UniqueId");
                    if (itemResult.uniqueId != null) {
                        int idx = itemResult.uniqueId.indexOf('#');
                        itemResult.uniqueId = itemResult.uniqueId.substring(idx+1);
                    }
                    itemResult.contentTypeId = parser.getAttributeValue(null, "ows_ContentTypeId");
                    itemResult.rawBooleanValue = parser.getAttributeValue(null, "ows_FSObjType");
                    itemResult.baseContentType = parser.getAttributeValue(null, "ows_ContentType");

                    // figure out, start/end column names from hydrated fields
                    ContentType contentType = null;
                    // The first content type whose id equals the row's ows_ContentTypeId is used.
                    // StringUtils.equals is null-safe, so a row without that attribute matches
                    // only a content type whose id is also null, and with no list or no match
                    // contentType stays null.
                    if (contentTypes != null) {
                        for (ContentType ct : contentTypes) {
                            if (StringUtils.equals(ct.contentTypeId, itemResult.contentTypeId)) {
                                contentType = ct;
                                break;
                            }
                        }
                    }

                    String startDateColumn = "";
                    String endDateColumn = "";
                    // The date columns come from the content type's fields stored under the
                    // ContentTypeIds.contentTypeA and contentTypeB keys, prefixed with ows_. When
                    // either field is missing, its column name stays empty.
                    if (contentType != null) {
                        if (contentType.fields != null) {
                            ListFieldInfo field = contentType.fields.get(ContentTypeIds.contentTypeA);
                            if (field != null)
                                startDateColumn = "ows_" + field.name;
                            field = contentType.fields.get(ContentTypeIds.contentTypeB);
                            if (field != null)
                                endDateColumn = "ows_" + field.name;
                        }
                    }
                    
                    itemResult.numericId = ContentType.baseTypeOf(itemResult.contentTypeId);

                    itemResult.title = parser.getAttributeValue(null, "ows_Title");
                    itemResult.encodedAbsUrl = parser.getAttributeValue(null, "ows_EncodedAbsUrl");
                    itemResult.encodedAbsUrl = FileUtils.decodeEncodedUrl(itemResult.encodedAbsUrl);
                    // substringAfter keeps the text after the first ;#, so 7;#Name becomes Name. A
                    // value without ;# becomes empty, and an absent attribute stays null.
                    itemResult.author = StringUtils.substringAfter(parser.getAttributeValue(null,  "ows_Author"), ";#");
                    itemResult.editor = StringUtils.substringAfter(parser.getAttributeValue(null, "ows_Editor"), ";#");
                    
                    String validDateTo = parser.getAttributeValue(null, "ows_Created");
                    if (validDateTo != null) {
                        // A date that FileUtils.parseDate rejects leaves created null instead of
                        // failing the row; modified and discussionLastUpdated use the same guard.
                        try {
                            itemResult.created = FileUtils.parseDate(validDateTo);
                        }
                        catch(Exception ex) {
                            itemResult.created = null;
                        }
                    }
                        
                    validDateTo = parser.getAttributeValue(null, "ows_Modified");
                    if (validDateTo != null) {
                        try {
                            itemResult.modified = FileUtils.parseDate(validDateTo);
                        }
                        catch(Exception ex) {
                            itemResult.modified = null;
                        }
                    }
                    
                    itemResult.fileRef = parser.getAttributeValue(null,  "ows_FileRef");
                    if (itemResult.fileRef != null) {
                        int idx = itemResult.fileRef.indexOf('#');
                        itemResult.fileRef = itemResult.fileRef.substring(idx+1);
                    }
                    itemResult.fileDirRef = parser.getAttributeValue(null,  "ows_FileDirRef");
                    if (itemResult.fileDirRef != null) {
                        int idx = itemResult.fileDirRef.indexOf('#');
                        itemResult.fileDirRef = itemResult.fileDirRef.substring(idx+1);
                        
                    }
                    itemResult.serverUrl = parser.getAttributeValue(null, "ows_LinkFilename");

                    String checkedOutUserId = parser.getAttributeValue(null,  "ows_CheckedOutUserId");
                    // The checked-out user id keeps its text after #. Only when that text is
                    // non-empty is ows_CheckoutUser read, trimmed the same way, into listName;
                    // otherwise listName is not set here.
                    if (checkedOutUserId != null) {
                        int idx = checkedOutUserId.indexOf('#');
                        itemResult.checkedOutUserId = checkedOutUserId.substring(idx+1);
                        if (! itemResult.checkedOutUserId.equals("")) {
                            checkedOutUserId = parser.getAttributeValue(null, "ows_CheckoutUser");
                            if (checkedOutUserId != null) {
                                idx = checkedOutUserId.indexOf('#');
                                itemResult.listName = checkedOutUserId.substring(idx+1);
                            }
                        }
                    }

                    itemResult.thumbnailUrl = parser.getAttributeValue(null, "ows_EncodedAbsThumbnailUrl");
                    itemResult.fileType = parser.getAttributeValue(null, "ows_ServerUrl");
                    
                    String fileSizeDisplay = parser.getAttributeValue(null, "ows_FileSizeDisplay");
                    // ows_FileSizeDisplay is parsed into rowIndex. Non-numeric text gives 0, and
                    // an absent attribute leaves rowIndex untouched.
                    if (fileSizeDisplay != null) {
                        try {
                            itemResult.rowIndex = Integer.parseInt(fileSizeDisplay);
                        }
                        catch(NumberFormatException nfex) {
                            itemResult.rowIndex = 0;
                        }
                    }
                    itemResult.fileSizeDisplay = parser.getAttributeValue(null, "ows_File_x0020_Type");
                    
                    // set all day event flag, if a event actually specifies this field
                    itemResult.allDayEvent = false;
                    // Only the exact value 1 sets the flag, which later decides whether hydrated
                    // start and end values are rewritten.
                    itemResult.allDayEvent = StringUtils.equals(parser.getAttributeValue(null, "ows_fAllDayEvent"),
                            "1");
                    
                    // event date, start/end times
                    itemResult.eventDate = parser.getAttributeValue(null, startDateColumn);
                    itemResult.endDate = parser.getAttributeValue(null, endDateColumn);
                    
                    itemResult.location = parser.getAttributeValue(null, "ows_Location");
                    itemResult.description = parser.getAttributeValue(null, "ows_Description");
                    // An absent ows_fRecurrence means not recurring; otherwise only the string 1
                    // counts, so 0 or any other text also gives false.
                    itemResult.recurring = (parser.getAttributeValue(null, "ows_fRecurrence") == null) ? false
                            : parser.getAttributeValue(null, "ows_fRecurrence").equals("1");
                    itemResult.recurrenceData = parser.getAttributeValue(null, "ows_RecurrenceData");
                    itemResult.masterSeriesItemId = parser.getAttributeValue(null, "ows_MasterSeriesItemID");
                    itemResult.recurrenceId = parser.getAttributeValue(null, "ows_RecurrenceID");

                    String dateTimeModified = parser.getAttributeValue(null, "ows_DiscussionLastUpdated");
                    if (dateTimeModified != null) {
                        try {
                            itemResult.discussionLastUpdated = FileUtils.parseDate(dateTimeModified);
                        }
                        catch(Exception ex) {
                            itemResult.discussionLastUpdated = null;
                        }
                    }
                        
                    String count = "";
                    // ItemChildCount defaults to 0 and FolderChildCount to -1, both when the
                    // attribute is absent and when the text after # is not a number, while 12;#3
                    // gives 3. The -1 keeps an unreadable folder count apart from a real zero.
                    itemResult.itemChildCount = 0;
                    count = parser.getAttributeValue(null, "ows_ItemChildCount");
                    if (count != null) {
                        int idx = count.indexOf('#');
                        count = count.substring(idx+1);
                        try {
                            itemResult.itemChildCount = Integer.parseInt(count); 
                        }
                        catch(Exception ex) {
                            itemResult.itemChildCount = 0;
                        }
                    }
                    itemResult.folderChildCount = -1;
                    count = parser.getAttributeValue(null, "ows_FolderChildCount");
                    if (count != null) {
                        int idx = count.indexOf('#');
                        count = count.substring(idx+1);
                        try {
                            itemResult.folderChildCount = Integer.parseInt(count); 
                        }
                        catch(Exception ex) {
                            itemResult.folderChildCount = -1;
                        }
                    }
                    
                    itemResult.body = parser.getAttributeValue(null, "ows_Body");
                    itemResult.threadIndex = parser.getAttributeValue(null, "ows_ThreadIndex");
                    itemResult.trimmedBody = parser.getAttributeValue(null, "ows_TrimmedBody");
                    
                    String attachments = null;
                    attachments = parser.getAttributeValue(null, "ows_Attachments");
                    itemResult.attachments = new ArrayList<String>();
                    // A value of 0 means no attachments, and the list itself is always non-null.
                    // Otherwise the value is split on ;# and blank pieces are dropped:
                    // ;#a.txt;#b.txt;# yields a.txt and b.txt, because split gives a leading empty
                    // piece and drops trailing ones.
                    if ((attachments != null) && ! attachments.equals("0")) {
                        String[] splitAttachments = attachments.split(";#");
                        for (String attachment : splitAttachments) {
                            if (! attachment.trim().equals("")) {
                                itemResult.attachments.add(attachment);
                            }
                        }
                    }
                    
                    // hydrated fields---------------------------------------------------------------------------------------
                    itemResult.fieldValues = new LinkedHashMap<String, FieldValue>();

                    // go through collection of fields specified instead of using content type
                    if (contentTypes == null) {
                        // Without content types, each requested name becomes a FieldValue keyed by
                        // that name with an empty type, even when the attribute is absent and its
                        // raw value is null. The LinkedHashMap keeps the request order.
                        if (fieldsToHydrate != null) {
                            for (String name2 : fieldsToHydrate) {
                                String rawValue = parser.getAttributeValue(null, "ows_" + name2);
                                FieldValue fv = new FieldValue(name2, name2, "", rawValue);
                                itemResult.fieldValues.put(name2, fv);
                            }
                        }
                    }
                    else {
                        // When content types are supplied but none matches this row, no hydrated
                        // fields are added and fieldValues stays empty.
                        if (contentType != null) { 
                            if (contentType.fields != null) {
                                for(Map.Entry<String, ListFieldInfo> entry : contentType.fields.entrySet()) {
                                    ListFieldInfo ft = entry.getValue();
                                    String rawValue = parser.getAttributeValue(null, "ows_" + ft.name);
                                    // Only fields present on the row are stored, in the iteration
                                    // order of the content type's field map.
                                    if (rawValue != null) {
                                    	// For all-day events, the fields whose fieldId equals
                                    	// contentTypeA or contentTypeB get FileUtils.formatSpDate
                                    	// of the item's start or end date-time. This happens only
                                    	// when getStartDateTime returns non-null; otherwise the
                                    	// raw attribute is kept.
                                    	if (itemResult.allDayEvent) {
                                    		if (StringUtils.equals(ft.fieldId, ContentTypeIds.contentTypeA)) {
                                    			// make sure proper event date is set
                                    			if (itemResult.getStartDateTime() != null)
                                    				rawValue = FileUtils.formatSpDate(itemResult.getStartDateTime().toDate());
                                    		}
                                    		else if (StringUtils.equals(ft.fieldId, ContentTypeIds.contentTypeB)) {
                                    			// make sure proper event date is set
                                    			if (itemResult.getStartDateTime() != null)
                                    				rawValue = FileUtils.formatSpDate(itemResult.getEndDateTime().toDate());
                                    		}                                        		
                                    	}

                                        FieldValue fv = new FieldValue(ft.name, ft.displayName, ft.type, rawValue);
                                        itemResult.fieldValues.put(ft.name, fv);
                                    }
                                }
                            }
                        }
                    }
                    
                    // Every row becomes an item, in document order, whether or not any hydrated
                    // fields were found.
                    parseResults.items.add(itemResult);
                }
                break;
            case XmlPullParser.END_TAG:
                break;
            case XmlPullParser.TEXT:
                break;
            }
            eventType = parser.next();
        }

        return parseResults;

    }

}
