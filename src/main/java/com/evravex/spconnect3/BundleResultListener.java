/*
 * Callback interface that receives a request code and a result Bundle.
 */
package com.evravex.spconnect3;

import android.os.Bundle;

public interface BundleResultListener {
	public void onResult(int requestCode, Bundle resultData);
}
