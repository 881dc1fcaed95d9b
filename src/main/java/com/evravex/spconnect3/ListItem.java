/*
 * Parcelable model of one list row as read from the server, holding standard columns, calendar
 * event data, discussion data and a map of all field values. Event dates are kept as raw strings
 * and turned into LocalDateTime only on demand by the two getters, which cache the result in
 * startDateTime and endDateTime. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. The cached date times are neither parcelled nor copied, and they are
 * rebuilt from the raw strings afterwards.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;

public class ListItem implements Parcelable {

    public int getNumericId() { return numericId; }
    /**
     * The result is cached after the first successful build. For an all-day event the date is read
     * in GMT and the end becomes 23:59 of that calendar day; otherwise the parsed instant is
     * converted with the default time zone. A parse failure clears endDate, so later calls skip
     * parsing and return null.
     */
    public LocalDateTime getEndDateTime() {
        if (endDateTime != null)
            return endDateTime;
        if (allDayEvent) {
            if (endDate != null) {
                try {
                    Calendar calSpListDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    calSpListDate.setTime(FileUtils.parseDate(endDate));
                    int year = calSpListDate.get(Calendar.YEAR);
                    int month = calSpListDate.get(Calendar.MONTH);
                    int day = calSpListDate.get(Calendar.DAY_OF_MONTH);
                    // Calendar.MONTH counts from 0, so January, read as 0, becomes month 1 here; a
                    // GMT date of 15 March (MONTH 2) gives 15 March 23:59.
                    endDateTime = new LocalDateTime(year, month + 1, day, 23, 59);
                } catch (Exception ex) {
                    endDate = null;
                    endDateTime = null;
                }
            }
        }
        else if (endDate != null) {
            try {
                endDateTime = new LocalDateTime(FileUtils.parseDate(endDate));
            } catch (Exception ex) {
                endDate = null;
                endDateTime = null;
            }
        }
        return endDateTime;
    }
    /**
     * Same scheme as getEndDateTime with eventDate as the source, but an all-day start is pinned
     * to 00:00 of the GMT day.
     */
    public LocalDateTime getStartDateTime() {
        if (startDateTime != null)
            return startDateTime;
        if (allDayEvent) {
            if (eventDate != null) {
                try {
                    Calendar calSpListDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    calSpListDate.setTime(FileUtils.parseDate(eventDate));
                    int year = calSpListDate.get(Calendar.YEAR);
                    int month = calSpListDate.get(Calendar.MONTH);
                    int day = calSpListDate.get(Calendar.DAY_OF_MONTH);
                    startDateTime = new LocalDateTime(year, month + 1, day, 0, 0);
                } catch (Exception ex) {
                    eventDate = null;
                    startDateTime = null;
                }
            }
        }
        else if (eventDate != null) {
            try {
                startDateTime = new LocalDateTime(FileUtils.parseDate(eventDate));
            } catch (Exception ex) {
                eventDate = null;
                startDateTime = null;
            }
        }
        return startDateTime;
    }

    /**
     * The value is expected as two parts joined by ";#", and only the second part decides: "0;#1"
     * is true, while "1;#0", "1" or null are false.
     */
    public boolean isBooleanTrue() {
        // boolean raw value looks something like this: 0;#0
        if (rawBooleanValue != null && rawBooleanValue.length() > 0) {
            String[] parts = rawBooleanValue.split(";#");
            if ((parts != null) && (parts.length >= 2)) {
                return parts[1].equals("1");
            }
        }
        return false;
    }

    
    public String toString() {
        return title + ", " + eventDate + ", " + endDate;
    }
    
    /**
     * Orders items by eventDate with null dates last. Non-null dates compare as plain strings, so
     * the order is chronological only when the date strings sort that way, as fixed-width
     * year-first forms do.
     */
    public static class EventDateComparator implements Comparator<ListItem> {

        public int compare(ListItem item1, ListItem item2) {
            if (item1.eventDate == null)
                return (item2.eventDate == null) ? 0 : 1;
            if (item2.eventDate == null)
                return -1;
            return item1.eventDate.compareTo(item2.eventDate);
        }
    }

    /**
     * Not index-parallel to columnNames: BaseContentType and ows_FileDirRef have no counterpart
     * there, while columnNames adds MasterSeriesItemID, RecurrenceID and UID. Position i in one
     * array need not name the same field as position i in the other.
     */
    public static String[] owsFieldNames = { 
        "ows_ID", "ows_UniqueId", "ows_ContentTypeId", "ows_ContentType", "BaseContentType",
            "ows_Title", "ows_EncodedAbsUrl", "ows_Author", "ows_Editor", "ows_Created",
            "ows_Modified", "ows_FileRef", "ows_FileDirRef", "ows_CheckedOutUserId",  
            "ows_CheckoutUser", "ows_Attachments", "ows_FileSizeDisplay", "ows_File_x0020_Type",
            "ows_EncodedAbsThumbnailUrl", "ows_ServerUrl", "ows_LinkFilename",  
        //EventDate, EndDate, Location, desc, AllDayEvent, fRecurrence, ...
            "ows_EventDate", "ows_EndDate", "ows_Location", "ows_Description",  
            "ows_fAllDayEvent", "ows_fRecurrence", "ows_RecurrenceData", 
        //... ItemChildCount, 
        "ows_DiscussionLastUpdated", "ows_ItemChildCount", 
        //... Body, ThreadIndex, TrimmedBody, FolderChildCount
        "ows_Body", "ows_ThreadIndex", "ows_TrimmedBody", "FolderChildCount" };
    
    public static String[] columnNames = {
        "ID", "UniqueId", "ContentTypeId", "ContentType", "Title",
        "EncodedAbsUrl", "Author", "Editor",
        "Created", "Modified", "FileRef", "CheckedOutUserId",   
        "CheckoutUser", "Attachments", "FileSizeDisplay", "File_x0020_Type",
        "EncodedAbsThumbnailUrl", "ServerUrl", "LinkFilename",  
        //EventDate, EndDate, Location, desc, AllDayEvent, fRecurrence, ...
        "EventDate", "EndDate", "Location", "Description",  
        "fAllDayEvent", "fRecurrence", "RecurrenceData", 
        //... MasterSeriesItemID, RecurrenceID, UID, DiscussionLastUpdated
        //      ItemChildCount, 
        "MasterSeriesItemID", "RecurrenceID", "UID", 
        "DiscussionLastUpdated", "ItemChildCount", 
        //... Body, ThreadIndex, TrimmedBody, FolderChildCount
        "Body", "ThreadIndex", "TrimmedBody", "FolderChildCount" };

    public static String[] lookupFieldTypes = { 
        "Lookup", "LookupMulti", "User", "UserMulti", "WorkflowStatus", 
        "TaxonomyFieldType", "TaxonomyFieldTypeMulti" };

    public static String[] coreFieldNames = { "ID", "ContentTypeId", "fRecurrence" };
    
    public String itemId;
    public String uniqueId;
    public String contentTypeId;
    /**
     * Raw text in the "x;#y" form read by isBooleanTrue.
     */
    public String rawBooleanValue;
    public String baseContentType;
    public int numericId;
    public String title;
    public String encodedAbsUrl;
    public String author;
    public String editor;
    public Date created;
    public Date modified;
    public String fileRef;
    public String fileDirRef;
    public String checkedOutUserId;
    public String listName = "";
    public ArrayList<String> attachments;
    /**
     * Every field of the row by name; getFieldValue reads it without a null check, so it must be
     * set before that call.
     */
    public LinkedHashMap<String, FieldValue> fieldValues;
    public int rowIndex;
    public String fileSizeDisplay;
    public String fileType;
    public String thumbnailUrl;
    public String serverUrl;
    /**
     * Caches filled by the getters; while they are null, the next getter call parses the raw
     * strings again.
     */
    public LocalDateTime startDateTime;
    public LocalDateTime endDateTime;
    /**
     * Raw date strings; a getter that cannot parse one sets it to null, so the failed parse is not
     * retried.
     */
    public String eventDate;
    public String endDate;
    public String location;
    public String description;
    public boolean allDayEvent;
    public boolean recurring;
    public String recurrenceData;
    public String masterSeriesItemId;
    public String recurrenceId;
    public String uid;
    /**
     * Null when unknown, and parcelled as -1 in that case.
     */
    public Date discussionLastUpdated;
    public int itemChildCount;
    public String body;
    public String threadIndex;
    public String trimmedBody;
    public int folderChildCount;

    public ListItem() {
        fieldValues = null;
        attachments = null;
        rowIndex = 0;
    }

    /**
     * Copy constructor. attachments and fieldValues get new containers, so adding or removing
     * entries in the copy leaves the source alone, but the FieldValue objects and Date fields are
     * shared. Both source containers must be non-null. The cached date times are not copied.
     */
    public ListItem(ListItem li) {
        itemId = li.itemId;
        uniqueId = li.uniqueId;
        contentTypeId = li.contentTypeId;
        rawBooleanValue = li.rawBooleanValue;
        baseContentType = li.baseContentType;
        numericId = li.numericId;
        title = li.title;
        encodedAbsUrl = li.encodedAbsUrl;
        author = li.author;
        editor = li.editor;
        created = li.created;
        modified = li.modified;
        fileRef = li.fileRef;
        fileDirRef = li.fileDirRef;
        checkedOutUserId = li.checkedOutUserId;
        listName = li.listName;
        attachments = new ArrayList<String>();
        for (String file : li.attachments) {
            attachments.add(file);
        }
        fieldValues = new LinkedHashMap<String, FieldValue>(li.fieldValues);
        rowIndex = li.rowIndex;
        fileSizeDisplay = li.fileSizeDisplay;
        fileType = li.fileType;
        thumbnailUrl = li.thumbnailUrl;
        serverUrl = li.serverUrl;
        eventDate = li.eventDate;
        endDate = li.endDate;
        location = li.location;
        description = li.description;
        allDayEvent = li.allDayEvent;
        recurring = li.recurring;
        recurrenceData = li.recurrenceData;
        masterSeriesItemId = li.masterSeriesItemId;
        recurrenceId = li.recurrenceId;
        uid = li.uid;
        discussionLastUpdated = li.discussionLastUpdated;
        itemChildCount = li.itemChildCount;
        body = li.body;
        threadIndex = li.threadIndex;
        trimmedBody = li.trimmedBody;
        folderChildCount = li.folderChildCount;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * created and modified must be non-null, since their times are written as longs. The field
     * order here is the read order of ListItem(Parcel).
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(itemId);
        out.writeString(uniqueId);
        out.writeString(contentTypeId);
        out.writeString(rawBooleanValue);
        out.writeString(baseContentType);
        out.writeInt(numericId);
        out.writeString(title);
        out.writeString(encodedAbsUrl);
        out.writeString(author);
        out.writeString(editor);
        out.writeLong(created.getTime());
        out.writeLong(modified.getTime());
        out.writeString(fileRef);
        out.writeString(fileDirRef); 
        out.writeString(checkedOutUserId);
        out.writeString(listName);
        out.writeStringList(attachments);
        // The map goes through Java serialization, so every FieldValue in it has to be
        // serializable or the write fails.
        out.writeSerializable(fieldValues);
        out.writeInt(rowIndex);
        out.writeString(fileSizeDisplay);
        out.writeString(fileType);
        out.writeString(thumbnailUrl);
        out.writeString(serverUrl);
        // Null dates are written as empty strings, and the reader maps any empty string back to
        // null, so an empty date and a null one round-trip the same way.
        out.writeString((eventDate == null) ? "" : eventDate);
        out.writeString((endDate == null) ? "" : endDate);
        out.writeString(location);
        out.writeString(description);
        // Booleans travel as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        out.writeByte((byte) (allDayEvent ? 1 : 0));
        out.writeByte((byte) (recurring ? 1 : 0));
        out.writeString(recurrenceData);
        out.writeString(masterSeriesItemId);
        out.writeString(recurrenceId);
        out.writeString(uid);
        out.writeLong((discussionLastUpdated == null) ? -1 : discussionLastUpdated.getTime());
        out.writeInt(itemChildCount);
        out.writeString(body);
        out.writeString(threadIndex);
        out.writeString(trimmedBody);
        out.writeInt(folderChildCount);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; created and modified are
     * always rebuilt as Dates, never null.
     */
    public ListItem(Parcel in) {

        itemId = in.readString();
        uniqueId = in.readString();
        contentTypeId = in.readString();
        rawBooleanValue = in.readString();
        baseContentType = in.readString();
        numericId = in.readInt();
        title = in.readString();
        encodedAbsUrl = in.readString();
        author = in.readString();
        editor = in.readString();
        created = new Date(in.readLong());
        modified = new Date(in.readLong());
        fileRef = in.readString();
        fileDirRef = in.readString();
        checkedOutUserId = in.readString();
        listName = in.readString();
        // readStringList fills a list supplied by the caller, so the list is created first.
        attachments = new ArrayList<String>();
        in.readStringList(attachments);
        fieldValues = (LinkedHashMap<String, FieldValue>) in.readSerializable();
        rowIndex = in.readInt();

        fileSizeDisplay = in.readString();
        fileType = in.readString();
        thumbnailUrl = in.readString();
        serverUrl = in.readString();
        eventDate = in.readString();
        if (StringUtils.isEmpty(eventDate))
            eventDate = null;
        endDate = in.readString();
        if (StringUtils.isEmpty(endDate))
            endDate = null;
        location = in.readString();
        description = in.readString();
        allDayEvent = (in.readByte() != 0);
        recurring = (in.readByte() != 0);
        recurrenceData = in.readString();
        masterSeriesItemId = in.readString();
        recurrenceId = in.readString();
        uid = in.readString();

        long discussionDate = in.readLong();
        // -1 is the marker written for a null date, so a stored time of exactly -1 ms would also
        // come back as null.
        discussionLastUpdated = (discussionDate == -1) ? null : new Date(discussionDate);
        itemChildCount = in.readInt();

        body = in.readString();
        threadIndex = in.readString();
        trimmedBody = in.readString();
        folderChildCount = in.readInt();
    }

    public static final Parcelable.Creator<ListItem> CREATOR = new ListItemCreator();

    /**
     * Returns defaultVal when the field is absent or its value is null; for a row with no Location
     * entry, getFieldValue("Location", "") gives "".
     */
    public String getFieldValue(String fieldName, String defaultVal) {

        String retVal = defaultVal;
        FieldValue value = fieldValues.get(fieldName);
        if ((value != null) && (value.value != null))
            retVal = value.value;
        return retVal;
    }
}
