/*
 * Holds one batch of contact sync results: the items, the paging and sync tokens, and the contact
 * ids, all starting empty.
 */
package com.evravex.spconnect3.contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncBatch {
    public List<ContactItem> contacts = new ArrayList<ContactItem>();
    public String nextPageToken = "";
    public String syncToken = "";
    public List<Long> contactIds = new ArrayList<Long>();
}
