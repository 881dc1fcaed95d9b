/*
 * Receives whatever value the autofill script returns from evaluateJavascript and discards it.
 */
package com.evravex.spconnect3;

import android.webkit.ValueCallback;

class EmptyValueCallback implements ValueCallback<String> {

	final EdgeAccessWebViewClient owner;

	EmptyValueCallback(
			EdgeAccessWebViewClient edgeAccessWebViewClient) {

		owner = edgeAccessWebViewClient;

	}

	@Override
	public void onReceiveValue(String value) {
		// not doing anything
		
	}
}
