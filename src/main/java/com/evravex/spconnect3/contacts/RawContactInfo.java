/*
 * Describes one raw contact for sync: its raw contact ID, field values by name, an update type
 * code and the matching server item ID.
 */
package com.evravex.spconnect3.contacts;

import java.util.HashMap;

public class RawContactInfo
{
    public long rawContactId;
    public HashMap<String, String> fields;
    public int updateType;
    public long serverItemId;

    @Override
    public String toString()
    {
        return String.format("Raw Contact Id = %d, UpdateType = %d, _ServerContactItemId = %d",
                rawContactId, updateType, serverItemId);
    }
}
