/*
 * Holds the outcome of a calendar update, starting with an empty list of per-item ItemStatus
 * entries.
 */
package com.evravex.spconnect3.calendar;

import com.evravex.spconnect3.SettingsHolder;
import com.evravex.spconnect3.contacts.ItemStatus;

import java.util.ArrayList;
import java.util.List;

public class CalendarResult extends SettingsHolder {
    public List<ItemStatus> contacts;

    public CalendarResult() {
        contacts = new ArrayList <>();
    }
}
