/*
 * Base activity that adds a `session` field for subclasses; `onCreate` only calls the superclass.
 */
package com.evravex.spconnect3;

import android.os.Bundle;

public class BaseActivity extends android.support.v7.app.AppCompatActivity
{
    protected SiteConnection session;
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }
}
