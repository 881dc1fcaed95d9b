/*
 * Result holder that pairs one list item with a result code and an error message.
 */
package com.evravex.spconnect3;

public class ListItemResult extends SettingsHolder {

    public ListItem item;
    public int resultCode;
    public String errorMessage;

}
