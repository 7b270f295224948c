/*
 * Passes a named event and its string parameters straight to FlurryAgent.
 */
package com.alnevia.crush.analytics;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class AnalyticsFlurryController {

	public static void logEvent(String event, Map<String, String> params) {
		FlurryAgent.logEvent(event, params);
	}
}
