/*
 * A contact record used for syncing, plus static helpers that read the device contacts provider
 * for one account. Its fields are public and can be changed. The constructor sets every field,
 * while create and createDeleted build new, locally changed records that have no lookup key, photo
 * or version. toMap flattens a record into string pairs, with blanks for nulls and HTML line
 * breaks in the comments. getSyncData and countRawContacts first check READ_CONTACTS and return a
 * sentinel when it is not granted. Otherwise they query RawContacts as a sync adapter, filtered by
 * account type and name.
 */
package com.evravex.spconnect3.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evravex.spconnect3.MyApp;

import java.util.HashMap;

public class ContactRecord {
    public long id;
    public long serverId;
    public String firstName;
    public String title;
    public String fullName;
    public String homePhone;
    public String workPhone;
    public String cellPhone;
    public String email;
    public String company;
    public String jobTitle;
    public String workAddress;
    public String workCity;
    public String workState;
    public String workCountry;
    public String workZip;
    public long version;
    public String nickname;
    public String lookupKey;
    public String photoUri;
    public String comments;
    public boolean deleted;
    public boolean dirty;

    /**
     * Argument order differs from field order: serverId comes before id near the end, and create
     * and createDeleted rely on that order.
     */
    public ContactRecord(String lookupKey, String fullName, String firstName, String title,
                          String cellPhone, String workPhone, String homePhone, String email, String nickname, String photoUri,
                          String company, String jobTitle, String workAddress, String workCity, String workState, String workCountry, String workZip, String comments,
                          boolean deleted, long serverId, long id, long version, boolean dirty) {
        this.lookupKey = lookupKey;
        this.fullName = fullName;
        this.firstName = firstName;
        this.title = title;
        this.cellPhone = cellPhone;
        this.workPhone = workPhone;
        this.homePhone = homePhone;
        this.email = email;
        this.nickname = nickname;
        this.photoUri = photoUri;
        this.company = company;
        this.jobTitle = jobTitle;
        this.workAddress = workAddress;
        this.workCity = workCity;
        this.workState = workState;
        this.workCountry = workCountry;
        this.workZip = workZip;
        this.comments = comments;
        this.deleted = deleted;
        this.serverId = serverId;
        this.id = id;
        this.version = version;
        this.dirty = dirty;
    }

    /**
     * Falls back from fullName to firstName to title. Empty strings count as missing for the first
     * two, but title is returned as is, so the result can be null or empty.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(fullName)) {
            return fullName;
        } else if (!TextUtils.isEmpty(firstName)) {
            return firstName;
        } else {
            return title;
        }
    }

    /**
     * Every key is always present and no value is ever null: nulls become "".
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("FirstName", firstName != null ? firstName : "");
        map.put("Title", title != null ? title : "");
        map.put("FullName", fullName != null ? fullName : "");
        map.put("CellPhone", cellPhone != null ? cellPhone : "");
        map.put("WorkPhone", workPhone != null ? workPhone : "");
        map.put("HomePhone", homePhone != null ? homePhone : "");
        map.put("Email", email != null ? email : "");
        map.put("Company", company != null ? company : "");
        map.put("JobTitle", jobTitle != null ? jobTitle : "");
        map.put("WorkAddress", workAddress != null ? workAddress : "");
        map.put("WorkCity", workCity != null ? workCity : "");
        map.put("WorkState", workState != null ? workState : "");
        map.put("WorkCountry", workCountry != null ? workCountry : "");
        map.put("WorkZip", workZip != null ? workZip : "");

        String comments = this.comments != null ? this.comments : "";

        if (!org.apache.commons.lang3.StringUtils.isEmpty(comments)) {
            // CRLF and LF both become <br/>. The regex tries CRLF first, so a CRLF pair yields one
            // break: "a\r\nb\nc" becomes "a<br/>b<br/>c". A lone CR is left unchanged.
            comments = this.comments.replaceAll("(\r\n|\n)", "<br/>");
        }

        map.put("Comments", comments);

        return map;
    }

    @Override
    public String toString() {
        // The comments field is printed raw here, not the <br/> form. fullName, title, nickname,
        // lookupKey, photoUri and version are not printed.
        return String.format("id = %d, serverId = %d, first name = %s, deleted = %b, dirty = %b, email=%s, cell phone = %s, office phone = %s, home phone = %s, company = %s, jobTitlte = %s, street = %s, city = %s, region = %s, country = %s, postal code = %s, note = %s",
                id, serverId, firstName, deleted, dirty, email, cellPhone, workPhone, homePhone, company, jobTitle, workAddress, workCity, workState, workCountry, workZip, comments);
    }

    /**
     * The parameters take id before serverId, then pass them in the constructor's serverId, id
     * order. Version is set to -1 and dirty to true, so the record counts as locally changed.
     */
    public static ContactRecord create(String fullName, String firstName, String title,
                                       String cellPhone, String workPhone, String homePhone, String email, String nickname, String company,
                                       String jobTitle, String workAddress, String workCity, String workState, String workCountry, String workZip, String comments,
                                       boolean deleted, long id, long serverId) {
        return new ContactRecord(null, fullName, firstName, title, cellPhone, workPhone, homePhone, email, nickname, null, company, jobTitle, workAddress, workCity, workState, workCountry, workZip, comments, deleted, serverId,
                id, -1, true);
    }

    /**
     * A tombstone: only the two ids are set, deleted and dirty are true, and every string is null.
     */
    public static ContactRecord createDeleted(long id, long serverId) {
        return new ContactRecord(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true, serverId,
                id, -1, true);
    }

    /**
     * Returns "" when READ_CONTACTS is denied, and null when no raw contact with this id belongs
     * to the account. Otherwise it returns that row's SYNC1 column.
     */
    public static String getSyncData(ContentResolver resolver, Account account, long id) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(MyApp.getAppContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String result = null;

        // CALLER_IS_SYNCADAPTER=true makes the provider treat this query as coming from a sync
        // adapter.
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build(),
                new String[]{ContactsContract.RawContacts.SYNC1},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?" +
                        " AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?" +
                        " AND " + ContactsContract.RawContacts._ID + "=?",
                new String[]{account.type, account.name, String.valueOf(id)},
                null);

        try {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER=true only when the flag is set; otherwise the uri is returned
     * unchanged.
     */
    private static Uri withSyncAdapter(Uri uri, boolean useSyncAdapter) {
        return useSyncAdapter ? uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }

    /**
     * Returns -1 when READ_CONTACTS is denied or the query gives no cursor. Otherwise it returns
     * the number of raw contacts owned by the account, which is 0 when there are none.
     */
    public static int countRawContacts(ContentResolver resolver, Account account) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(MyApp.getAppContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }

        int count = -1;

        Cursor cursor = resolver.query(withSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, true),
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " +
                        ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                new String[]{account.type, account.name}, null);

        try {
            if (cursor != null) {
                count = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }
}
