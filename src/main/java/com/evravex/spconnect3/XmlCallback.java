/*
 * Single-method callback that receives a result string.
 */
package com.evravex.spconnect3;

public interface XmlCallback {
    public void onResult(String result);
}
