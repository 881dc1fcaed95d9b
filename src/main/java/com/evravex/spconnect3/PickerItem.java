/*
 * Settings holder that also tracks a selected index, starting at -1.
 */
package com.evravex.spconnect3;

public class PickerItem extends SettingsHolder
{
	public int selectedIndex = -1;

	public PickerItem()
	{

	}
}
