/*
 * Example host: plays the Unity game's part for the plug-in, under Robolectric, since Unity can't
 * run here. Not a test; run it with: mvn -B -q test-compile exec:exec -DapiKey=YOUR_FLURRY_KEY
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import com.nordanix.plugins.AFlurry;
import com.nordanix.unity.Utils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	public static void main(String[] args)
	{
		// The sandbox loads its own copy of this class, so the key goes over as a system property.
		System.setProperty("unityhost.apiKey", args[0]);
		// JUnitCore honours the runner annotation, so the one test runs inside Robolectric's
		// sandbox.
		Result result = JUnitCore.runClasses(UnityHost.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void playGame()
	{
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The plug-in reaches the activity through this field, so it must be set before any
		// AFlurry or Utils call.
		UnityPlayer.currentActivity = activity;
		// What the game's manifest would give.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		// Version name 1.4.2 makes the getters below print major 1, minor 4 and micro 2.
		info.versionName = "1.4.2";
		info.versionCode = 42;

		// Extras are set before the session so that its start events already carry them.
		AFlurry.SetDebug(true);
		AFlurry.SetExtras(false, new String[] { "store", "demo", "build", "release" });
		AFlurry.StartSession(System.getProperty("unityhost.apiKey"));
		AFlurry.LogEvent("MenuOpened");
		AFlurry.LogEvent("LevelWon", new String[] { "level", "3", "stars", "2" });
		AFlurry.LogEvent("Level4", true);
		AFlurry.EndTimedEvent("Level4");

		Utils.showAlert("Menu", "Rate us", "Enjoying the game?", "Yes", "Later");
		press(AlertDialog.BUTTON_POSITIVE);
		Utils.showExitPrompt();
		// The negative button leaves the activity running, so the last printed line reflects only
		// verifySignature.
		press(AlertDialog.BUTTON_NEGATIVE);

		print("sdcardExists", Utils.sdcardExists());
		print("isRooted", Utils.isRooted());
		print("getPackageName", Utils.getPackageName());
		print("getVersionName", Utils.getVersionName());
		print("getVersionCode", Utils.getVersionCode());
		print("getVersionMajor", Utils.getVersionMajor());
		print("getVersionMinor", Utils.getVersionMinor());
		print("getVersionMicro", Utils.getVersionMicro());
		print("getFilesPath", Utils.getFilesPath());
		print("isFirstLaunch", Utils.isFirstLaunch());
		// The repeated calls show stored state: the second isFirstLaunch gives false and the
		// second checkDLFilePlan gives old.
		print("isFirstLaunch", Utils.isFirstLaunch());
		print("checkDLFilePlan", Utils.checkDLFilePlan());
		print("checkDLFilePlan", Utils.checkDLFilePlan());
		Utils.listAllSignatures();

		AFlurry.EndSession();
		// As UtilsTest shows, the package Robolectric builds is refused, so a toast appears and
		// the activity finishes.
		Utils.verifySignature();
		print("activity finishing", activity.isFinishing());
	}

	/**
	 * Clicks a button of the newest dialog, then idles the main looper so that whatever the click
	 * posted runs before the next step.
	 */
	private static void press(int button)
	{
		Button pressed = ShadowAlertDialog.getLatestAlertDialog().getButton(button);
		System.out.println("press: " + pressed.getText());
		pressed.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(String name, Object value)
	{
		System.out.println(name + ": " + value);
	}
}
