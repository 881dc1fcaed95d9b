package com.evravex.spconnect3;

/**
 * Result of a GetListItems call: the parsed page of items and, in call, the status of the call.
 */
public class ListItemsCall extends SettingsHolder {
	/**
	 * Stays null until assigned, so a failed call can leave it null.
	 */
	public SiteListing parseResult;
}
