/*
 * Holds one item's error code, ID and modified value as strings, with a labelled toString.
 */
package com.evravex.spconnect3.contacts;

public class ItemStatus
{
    public String errorCode;

    public String itemId;

    public String modified;

    @Override
    public String toString()
    {
        return String.format("_ErrorCode = %s, _ows_ID = %s, _ows_Modified = %s", errorCode, itemId, modified);
    }
}
