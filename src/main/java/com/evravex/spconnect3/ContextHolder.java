/*
 * Captures the application context from MyApp each time a subclass is constructed.
 */
package com.evravex.spconnect3;

import android.content.Context;

public class ContextHolder {
	protected Context context;
	
	public ContextHolder () {
		context = MyApp.getAppContext();
	}
	
}
