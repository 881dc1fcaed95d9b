/*
 * Settings holder that also tracks a selected position, which starts at -1 until set.
 */
package com.evravex.spconnect3;

public class SiteResultBase extends SettingsHolder {

    public int selectedPosition = -1;
}
