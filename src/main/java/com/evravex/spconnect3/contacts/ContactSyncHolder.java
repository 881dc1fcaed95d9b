/*
 * A settings holder that also carries one contact sync batch, which starts empty.
 */
package com.evravex.spconnect3.contacts;

import com.evravex.spconnect3.SettingsHolder;

public class ContactSyncHolder extends SettingsHolder
{
    public ContactSyncBatch batch = new ContactSyncBatch();
}
