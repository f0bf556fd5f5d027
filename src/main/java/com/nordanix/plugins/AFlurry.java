/*
 * Wraps FlurryAgent analytics for a Unity game. StartSession stores the API key, resolves a
 * persistent user ID, counts runs in private shared preferences and logs session events. Every
 * event carries a shared static map of locale and OS extras, merged with the caller's key/value
 * pairs. EndSession relies on the startTime set by StartSession. Each batch of preference writes
 * ends with a DataChanged call so the backup service sees the change.
 */
package com.nordanix.plugins;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AFlurry {

	private final static String SHAREDPREF_NAME="aflurry";
	private final static String SHAREDPREF_KEY_ACTIVEKEY="ACTIVE_KEY";
	private final static String SHAREDPREF_KEY_USER="USER_ID";
	private final static String SHAREDPREF_KEY_NEWUSER="NEWUSER";
	private final static String SHAREDPREF_KEY_RUNS="RUNS";
	private final static String VERSION="1.1.3";
	
	private static Map<String, String> extras=null;
	private static boolean DEBUG=false;
    private static long startTime;
    private static boolean appStarted=false;
    private static BackupManager bm;

	public static void SetDebug(boolean value)
	{
		// Debug is on if the caller asks for it or if the marker file exists at the root of
		// external storage.
		DEBUG=value||(new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug")).exists();
    	Log("AFlurry Version: "+VERSION);
	}
	
	public static void SetExtras(boolean callingFromSubclass, String params[])
	{
		Log("SetExtras( params[] )");
    	// This only warns. The loop below stops at length-1, so with length 3 only the pair at
    	// indices 0 and 1 is stored.
    	if(DEBUG && ((params!=null) && (params.length%2 != 0))) {
    	    Log("Error - params has an odd length when it should be even (key/value pairs), last key will be ignored.");
    	}
    	// Extras are created lazily here or in LogEvent. Pairs given here can overwrite the
    	// defaults, such as "language".
    	if(extras==null)
    		InitializeExtras();
    	if(params!=null)
    	{
    		for(int i=0;i<params.length-1;i+=2)
    		{
    			Log("params "+params[i]+": "+params[i+1]);
    			// These values stay in the shared map and go with every later event; a repeated
    			// key keeps the last value.
    			extras.put(params[i], params[i+1]);
    		}
    	}
	}
	
	public static void StartSession(String apiKey)
	{
		Log("StartSession( "+apiKey+" )");
		
    	startTime = System.currentTimeMillis();
    	FlurryAgent.setLogEnabled(DEBUG);
        FlurryAgent.onStartSession(UnityPlayer.currentActivity, apiKey);
		SharedPreferences prefs=UnityPlayer.currentActivity.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
        // The active key stays stored until EndSession removes it.
        editor.putString(SHAREDPREF_KEY_ACTIVEKEY, apiKey);
        editor.commit();
        
        // A stored ID is used as is. Otherwise three sources are tried in order, and a swallowed
        // exception or null falls through to the next one.
        String userID=prefs.getString(SHAREDPREF_KEY_USER, null);
        
        // device ID
        if(userID==null)
        {
	        try {
			    TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
			    if(telephonyManager != null) {
			    	userID = telephonyManager.getDeviceId();
			    }
			} catch (Exception e) {}
	        if(userID!=null)
	        	Log("Got Telephony User ID: "+userID);
        }
        
        // serial number
        if(userID==null)
        {
	        try {
				Class<?> c = Class.forName("android.os.Build");
			    // Build.SERIAL is read by reflection. Because the field is static, the argument
			    // passed to get is ignored.
			    Field serialField = c.getDeclaredField("SERIAL");
			    userID = (String)serialField.get(c);
			} catch (Exception e) {}
	        if(userID!=null)
	        	Log("Got Serial User ID: "+userID);
        }
        
        // android id
        if(userID==null)
        {
	        try {
			    userID = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {}
	        if(userID!=null)
	        	Log("Got Android ID: "+userID);
        }

        // "UNKNOWN" is sent but never saved, so the next session tries the lookup again.
        if(userID==null)
        {
        	userID="UNKNOWN";
    		Log("Could not determine userID");
        } else {
        	editor.putString(SHAREDPREF_KEY_USER, userID);
            editor.commit();
        }
        
        // now set the user id
        DataChanged();

        FlurryAgent.setUserId(userID);

        // tracks runs
        if(!appStarted)
        {
        	if(prefs.getBoolean(SHAREDPREF_KEY_NEWUSER, true))
        	{
        		LogEvent("NewUser");
        		editor.putBoolean(SHAREDPREF_KEY_NEWUSER, false);
                editor.commit();
        	}
        	// The count sent is the number of earlier runs: the first run sends "0" and stores 1.
        	int runCount=prefs.getInt(SHAREDPREF_KEY_RUNS, 0);
        	String params[]= { "count", Integer.toString(runCount) };
            editor.putInt(SHAREDPREF_KEY_RUNS, runCount+1);
            editor.commit();
            DataChanged();
        	LogEvent("AppStart", params);
        	appStarted=true;
        }
        
        LogEvent("SessionStart");
	}
	
	public static void LogEvent(String eventId)
	{
		Log("LogEvent( "+eventId+" )");
		LogEvent(eventId, null, false);
	}
	
	public static void LogEvent(String eventId, boolean timed)
	{
		Log("LogEvent( "+eventId+", "+timed+" )");
		LogEvent(eventId, null, timed);
	}
	
	public static void LogEvent(String eventId, String params[])
	{
		Log("LogEvent( "+eventId+", params[] )");
		LogEvent(eventId, params, false);
	}
	
	public static void LogEvent(String eventId, String params[], boolean timed)
	{
		Log("LogEvent( "+eventId+", params[], "+timed+" )");
		
    	if(DEBUG && ((params!=null) && (params.length%2 != 0))) {
    	    Log("Error - params has an odd length when it should be even (key/value pairs), last key will be ignored.");
    	}
    	
    	if(extras==null)
    		InitializeExtras();
    	
    	// Events get a copy, so their params never change the shared extras. An event param with
    	// the same key as an extra overrides it for this event only.
    	Map<String, String> eventParams=new HashMap<String, String>(extras);
    	
    	if(params!=null)
    	{
    		for(int i=0;i<params.length-1;i+=2)
    		{
    			Log("params "+params[i]+": "+params[i+1]);
    			eventParams.put(params[i], params[i+1]);
    		}
    	}
    	
    	// A timed event stays open in Flurry until EndTimedEvent is called with the same id.
    	FlurryAgent.logEvent(eventId, eventParams, timed);
	}
	
	
	public static void EndTimedEvent(String eventId)
	{
		Log("EndTimedEvent( "+eventId+" )");
		FlurryAgent.endTimedEvent(eventId);
	}
	
	private static void InitializeExtras()
	{
		Log("InitializeExtras()");
		extras=new HashMap<String,String>();
		Locale l=Locale.getDefault();
		extras.put("language",  l.getLanguage());
		Log("InitializeExtras() added language: "+l.getLanguage());
		extras.put("country", l.getCountry());
		Log("InitializeExtras() added country: "+l.getCountry());
		extras.put("os", "Android "+android.os.Build.VERSION.RELEASE);
		Log("InitializeExtras() added os: "+android.os.Build.VERSION.RELEASE);
	}
	
	public static void EndSession()
	{
		Log("EndSession()");
		// Integer division truncates, so 61,999 ms gives 61. If StartSession never ran, startTime
		// is 0 and the result is seconds since the epoch.
		long sessionLengthSecond = (System.currentTimeMillis()-startTime)/1000;
		String params[]= { "length" , Long.toString(sessionLengthSecond)  };
        LogEvent("SessionStop", params);
        FlurryAgent.onEndSession(UnityPlayer.currentActivity);
		SharedPreferences prefs=UnityPlayer.currentActivity.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
        editor.remove(SHAREDPREF_KEY_ACTIVEKEY);
        editor.commit();
        DataChanged();
	}
	
	private static void Log(String msg)
	{
		// DEBUG is false until SetDebug sets it, so all these messages are dropped by default.
		if(DEBUG)
			android.util.Log.d("AFlurry",msg);
	}
	
	private static void DataChanged()
	{
        // The manager is built once, bound to whichever activity is current at first use, and
        // reused after that.
        if (bm == null) {
            bm = new BackupManager(UnityPlayer.currentActivity);
        }
        bm.dataChanged();
	}
}
