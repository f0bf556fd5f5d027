package com.nordanix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	/**
	 * Idling the main looper runs whatever the click posted, so its effect shows before the
	 * assertion.
	 */
	private static void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws if nothing was logged under the tag.
	 */
	private static String lastLine(String tag)
	{
		List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(tag);
		return lines.get(lines.size() - 1).msg;
	}

	private PackageInfo install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
		return info;
	}

	/**
	 * Edits, in place, the PackageInfo the package manager holds for this app, so Utils sees the
	 * new name and code.
	 */
	private void setVersion(String name, int code)
	{
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.versionName = name;
		info.versionCode = code;
	}

	@Test
	public void alertReportsWhichButtonWasPressed()
	{
		Utils.showAlert("Menu", "T", "M", "Yes", "No");
		press(AlertDialog.BUTTON_POSITIVE);
		// Positive comes back as button1 and negative as button2.
		assertEquals("Menu.OnAlertCommand(button1)", lastLine("Unity"));
		Utils.showAlert("Menu", "T", "M", "Yes", "No");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Menu.OnAlertCommand(button2)", lastLine("Unity"));
		Utils.showAlert("Menu", "T", "M", "OK");
		press(AlertDialog.BUTTON_NEUTRAL);
		// A one-button alert's neutral button is also reported as button2.
		assertEquals("Menu.OnAlertCommand(button2)", lastLine("Unity"));
	}

	@Test
	public void exitPromptFinishesOnlyOnExit()
	{
		Utils.showExitPrompt();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		Utils.showExitPrompt();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unsignedBuildIsRefused()
	{
		// The package Robolectric builds for the test is refused with a toast and a finishing
		// activity.
		Utils.verifySignature();
		assertEquals("Not a genuine copy", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rootToolsAndSignaturesAreFound()
	{
		install("com.example.game").signatures = new Signature[] { new Signature("0a0b") };
		assertFalse(Utils.isRooted());
		Utils.listAllSignatures();
		// The SIGCHECK line pairs the package name with the signature's hashCode.
		assertEquals("com.example.game: " + new Signature("0a0b").hashCode(), lastLine("SIGCHECK"));
		// An installed com.keramidas.TitaniumBackup is enough for isRooted to turn true.
		install("com.keramidas.TitaniumBackup");
		assertTrue(Utils.isRooted());
	}

	@Test
	public void versionPartsAndPackage()
	{
		setVersion("1.2.3", 42);
		assertEquals(1, Utils.getVersionMajor());
		assertEquals(2, Utils.getVersionMinor());
		assertEquals(3, Utils.getVersionMicro());
		assertEquals(42, Utils.getVersionCode());
		assertEquals(activity.getPackageName(), Utils.getPackageName());
		// For 4.x, the non-numeric part and the missing third part both give 0.
		setVersion("4.x", 42);
		assertEquals(4, Utils.getVersionMajor());
		assertEquals(0, Utils.getVersionMinor());
		assertEquals(0, Utils.getVersionMicro());
	}

	@Test
	public void sdcardMustBeWritable()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Utils.sdcardExists());
		// Mounted read-only counts as no card, since the card must be writable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(Utils.sdcardExists());
	}

	@Test
	public void firstLaunchOnlyOnce()
	{
		// The first call records the launch, so the second call gives false.
		assertTrue(Utils.isFirstLaunch());
		assertFalse(Utils.isFirstLaunch());
	}

	@Test
	public void downloadPlanOncePerVersionCode() throws Exception
	{
		// With version code 7 and no dl-7 file, the first call gives a, and a repeat for the same
		// code gives old.
		setVersion("1.0", 7);
		assertEquals("a", Utils.checkDLFilePlan());
		assertEquals("old", Utils.checkDLFilePlan());
		setVersion("1.0", 8);
		// A dl-<code> plan in the files folder yields its first line, b here; an empty one yields
		// null.
		try (FileWriter plan = new FileWriter(new File(activity.getFilesDir(), "dl-8")))
		{
			plan.write("b\nc\n");
		}
		assertEquals("b", Utils.checkDLFilePlan());
		setVersion("1.0", 9);
		new File(activity.getFilesDir(), "dl-9").createNewFile();
		assertNull(Utils.checkDLFilePlan());
	}
}
