/*
 * Holds a numeric result code and a message, on top of SettingsHolder.
 */
package com.evravex.spconnect3;

public class ResultData extends SettingsHolder {

    public int resultCode;

    public String resultMessage;
}
