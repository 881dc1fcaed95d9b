/*
 * Settings holder carrying a list of per-item statuses, which starts empty rather than null.
 */
package com.evravex.spconnect3.contacts;

import com.evravex.spconnect3.SettingsHolder;

import java.util.ArrayList;
import java.util.List;

public class ListItemStatusResponse extends SettingsHolder
{
    public List<ItemStatus> items = new ArrayList<>();
}
