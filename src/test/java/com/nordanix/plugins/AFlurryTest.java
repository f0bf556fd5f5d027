package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AFlurryTest
{
	private static final String EXTRAS = "country=US, language=en, os=Android 15";
	private Activity activity;

	@Before
	public void setUp()
	{
		// Static state would otherwise carry over from one test into the next.
		ReflectionHelpers.setStaticField(AFlurry.class, "extras", null);
		ReflectionHelpers.setStaticField(AFlurry.class, "bm", null);
		ReflectionHelpers.setStaticField(AFlurry.class, "DEBUG", false);
		newProcess();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	private static void newProcess()
	{
		// With appStarted false, the next StartSession counts a new run and logs AppStart, while
		// the aflurry preferences survive.
		ReflectionHelpers.setStaticField(AFlurry.class, "appStarted", false);
	}

	private SharedPreferences prefs()
	{
		return activity.getSharedPreferences("aflurry", Context.MODE_PRIVATE);
	}

	/** The Flurry stand-in's lines since the last call. */
	private static List<String> flurry()
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			lines.add(item.msg);
		// Clearing drops every tag, so the next call sees only newer lines.
		ShadowLog.clear();
		return lines;
	}

	/**
	 * For example, event(B, x=1) gives logEvent(B, {x=1}, timed=false); params must already be in
	 * sorted key order.
	 */
	private static String event(String id, String params)
	{
		return "logEvent(" + id + ", {" + params + "}, timed=false)";
	}

	@Test
	public void startSessionCountsRunsAndSessions()
	{
		AFlurry.StartSession("K");
		assertEquals(Arrays.asList("setLogEnabled(false)", "onStartSession(K)", "setUserId(unknown)",
				event("NewUser", EXTRAS), event("AppStart", "count=0, " + EXTRAS), event("SessionStart", EXTRAS)), flurry());
		assertEquals("K", prefs().getString("ACTIVE_KEY", null));
		assertEquals("unknown", prefs().getString("USER_ID", null));

		// A second start in the same process logs only SessionStart after the three setup lines,
		// with no NewUser or AppStart.
		AFlurry.StartSession("K");
		assertEquals(event("SessionStart", EXTRAS), flurry().get(3));

		newProcess();
		AFlurry.StartSession("K");
		// After a restart the AppStart count rises from 0 to 1.
		assertEquals(Arrays.asList(event("AppStart", "count=1, " + EXTRAS), event("SessionStart", EXTRAS)), flurry().subList(3, 5));
	}

	private String userId()
	{
		// Clearing the preferences forces the user id to be worked out again; when none is stored,
		// the check expects setUserId(UNKNOWN) and the method returns null.
		prefs().edit().clear().commit();
		AFlurry.StartSession("K");
		assertTrue(flurry().contains("setUserId(" + prefs().getString("USER_ID", "UNKNOWN") + ")"));
		return prefs().getString("USER_ID", null);
	}

	@Test
	public void userIdFallsBackFromTelephonyToSerialToAndroidId()
	{
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setDeviceId("IMEI");
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "AID");
		assertEquals("IMEI", userId());
		// Without the phone-state permission the device id is unavailable, so the serial is used.
		telephony.setReadPhoneStatePermission(false);
		assertEquals("SERIAL", userId());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
		assertEquals("AID", userId());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals(null, userId());
	}

	@Test
	public void extrasJoinLaterEventsAndEventParamsOverrideThemOnce()
	{
		// The trailing unpaired odd is dropped.
		AFlurry.SetExtras(false, new String[] { "store", "demo", "odd" });
		AFlurry.LogEvent("A", new String[] { "store", "web" });
		AFlurry.LogEvent("B");
		// store=web overrides the extra for A only; B gets store=demo again.
		assertEquals(Arrays.asList(event("A", EXTRAS + ", store=web"), event("B", EXTRAS + ", store=demo")), flurry());
	}

	@Test
	public void timedEventEnds()
	{
		AFlurry.LogEvent("Level", true);
		AFlurry.EndTimedEvent("Level");
		assertEquals(Arrays.asList("logEvent(Level, {" + EXTRAS + "}, timed=true)", "endTimedEvent(Level)"), flurry());
	}

	@Test
	public void endSessionSendsLengthInSecondsAndForgetsKey()
	{
		AFlurry.StartSession("K");
		// Backdating the start by 61000 ms makes the reported length 61 seconds; the following
		// flurry() call drops the start lines.
		ReflectionHelpers.setStaticField(AFlurry.class, "startTime", System.currentTimeMillis() - 61000);
		flurry();
		AFlurry.EndSession();
		assertEquals(Arrays.asList(event("SessionStop", "country=US, language=en, length=61, os=Android 15"), "onEndSession()"), flurry());
		assertFalse(prefs().contains("ACTIVE_KEY"));
	}

	@Test
	public void debugMarkerTurnsLoggingOn() throws Exception
	{
		AFlurry.SetDebug(false);
		AFlurry.LogEvent("A");
		assertTrue(ShadowLog.getLogsForTag("AFlurry").isEmpty());
		// The marker file turns logging on even though SetDebug is given false.
		File marker = new File(Environment.getExternalStorageDirectory(), ".gludebug");
		marker.getParentFile().mkdirs();
		marker.createNewFile();
		AFlurry.SetDebug(false);
		assertEquals("AFlurry Version: 1.1.3", ShadowLog.getLogsForTag("AFlurry").get(0).msg);
	}
}
