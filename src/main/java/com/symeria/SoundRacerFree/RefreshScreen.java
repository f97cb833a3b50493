/*
 * Shows itself only briefly: onCreate blocks the main thread for half a second, then calls finish
 * so the previous activity returns.
 */
package com.symeria.SoundRacerFree;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class RefreshScreen extends Activity {
	String logTag = "TestLogging " + getClass().getSimpleName() + ", ";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(logTag, "RefreshScreen onCreate");
        super.onCreate(savedInstanceState);
        try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        finish();
    }
}
