/*
 * A TabActivity base whose onCreate keeps the activity as mContext and the application object,
 * cast to MyGlobal, as myglobal for its subclasses.
 */
package com.elvorio.wsy;

import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;

import org.selrivo.MyGlobal;

/** The base of MainActivity, whose tabs are activities. */
public class MyBaseTabActivity extends TabActivity {
    protected Context mContext;
    protected MyGlobal myglobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        myglobal = (MyGlobal) getApplicationContext();
    }
}
