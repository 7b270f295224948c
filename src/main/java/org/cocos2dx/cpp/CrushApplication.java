/*
 * Application subclass that initializes the Parse SDK with the application and client keys at
 * process start.
 */
package org.cocos2dx.cpp;

import android.app.Application;

import com.parse.Parse;

public class CrushApplication extends Application {
	
	static final String PARSE_APPLICATION_KEY = "YOUR_PARSE_APPLICATION_ID";
	static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	
	/**
	 * Android calls this once per process before any activity is created, so Parse is ready for
	 * all later code.
	 */
	@Override
	public void onCreate() {
		
		/* Initialize Parse */
		Parse.initialize(this, PARSE_APPLICATION_KEY, PARSE_CLIENT_KEY);
		
	}

}
