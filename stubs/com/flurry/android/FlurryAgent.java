/*
 * Stand-in for the Flurry Analytics SDK, whose service can't be reached here: each call is
 * recorded on this machine as one line in Android's log, tag "FlurryAgent", instead of being sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void setLogEnabled(boolean enabled)
	{
		Log.d(TAG, "setLogEnabled(" + enabled + ")");
	}

	/**
	 * The context is ignored here, whereas the Flurry SDK starts its session for it.
	 */
	public static void onStartSession(Context context, String apiKey)
	{
		Log.d(TAG, "onStartSession(" + apiKey + ")");
	}

	public static void setUserId(String userId)
	{
		Log.d(TAG, "setUserId(" + userId + ")");
	}

	public static void logEvent(String eventId, Map<String, String> params, boolean timed)
	{
		// Sorted by key, so that two runs compare.
		Log.d(TAG, "logEvent(" + eventId + ", " + new TreeMap<String, String>(params) + ", timed=" + timed + ")");
	}

	public static void endTimedEvent(String eventId)
	{
		Log.d(TAG, "endTimedEvent(" + eventId + ")");
	}

	public static void onEndSession(Context context)
	{
		Log.d(TAG, "onEndSession()");
	}
}
