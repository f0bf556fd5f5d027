/*
 * Static helpers called from the Unity side, each reaching the running activity through
 * UnityPlayer.currentActivity, so they need an activity to exist before use. Dialog and toast work
 * is posted to the UI thread with runOnUiThread, and alert results go back to a named Unity object
 * through UnitySendMessage with the method "OnAlertCommand". Version getters read the installed
 * package info, and the major, minor and micro parts reparse the version name on every call.
 * Launch and download-plan checks keep marker files in the app's private files directory, so a
 * second call can answer differently from the first.
 */
package com.nordanix.unity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class Utils
{
	public static boolean sdcardExists() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * Passing null as button2 makes the other overload show a single neutral button.
	 */
	public static void showAlert(final String callbackObject, final String title, final String message, final String button1)
	{
		showAlert(callbackObject, title, message, button1, null);
	}
	public static void showAlert(final String callbackObject, final String title, final String message, final String button1, final String button2)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Any id other than BUTTON1, the positive id, reports "button2", so the
						// neutral button of the one-button form also reports "button2".
						String result = "button2";
						if(id == DialogInterface.BUTTON1)
							result = "button1";
						UnityPlayer.UnitySendMessage(callbackObject, "OnAlertCommand", result);
						dialog.dismiss();
					}
				};
				AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
				dialog.setTitle(title);
				dialog.setMessage(message);
				// A null button2 selects the one-button layout; otherwise button1 is positive and
				// button2 is negative, matching the BUTTON1 test in the listener.
				if(button2 == null)
					dialog.setButton(AlertDialog.BUTTON_NEUTRAL, button1, listener);
				else
				{
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, button1, listener);
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, button2, listener);
				}
				dialog.show();
			}
		});
	}
	public static void showExitPrompt()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The positive "Exit" button finishes the activity, and "Cancel" only
						// closes the dialog.
						if(id == DialogInterface.BUTTON1)
							UnityPlayer.currentActivity.finish();
						else
							dialog.dismiss();
					}
				};
				AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
				dialog.setTitle("Exit Game");
				dialog.setMessage("Would you like to exit?");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Exit", listener);
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", listener);
				dialog.show();
			}
		});
	}
	/**
	 * Compares the hash codes of this app's signing signatures against two fixed values. If none
	 * matches, or the lookup throws, it posts a toast, blocks the calling thread for three
	 * seconds, then finishes the activity.
	 */
	public static void verifySignature()
	{
		boolean legit = false;
		
		try
		{
			Signature[] signatures;
			signatures = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for(Signature sig : signatures)
			{
				// listAllSignatures logs hashCode values in the same form this test compares.
				if (sig.hashCode() == 694135933 || sig.hashCode() == -1781156031)
				{
					legit = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(legit) return;
		
		// If we get here, the signature failed
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(UnityPlayer.currentActivity, "Not a genuine copy", Toast.LENGTH_SHORT).show();
			}
		});
		
		// The sleep blocks the caller's thread; called from a thread other than the UI thread, the
		// posted toast shows during the pause.
		try { Thread.sleep(3000); } catch(Exception e) { }
		UnityPlayer.currentActivity.finish();
	}
	public static void listAllSignatures()
	{
		// The first query only supplies package names; signatures are fetched per package with a
		// second query, and packages whose lookup throws are skipped without logging.
		List<PackageInfo> packages = UnityPlayer.currentActivity.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for(PackageInfo pack : packages)
		{
			try
			{
				Signature[] signatures;
				signatures = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(pack.packageName, PackageManager.GET_SIGNATURES).signatures;
				for(Signature sig : signatures)
					Log.d("SIGCHECK", pack.packageName + ": " + sig.hashCode());
			}
			catch(Exception e) { }
		}
	}
	public static boolean isRooted()
	{
		// Returns true at the first installed package whose name equals one in the fixed list; it
		// looks only at installed package names.
		List<PackageInfo> packages = UnityPlayer.currentActivity.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for(PackageInfo pack : packages)
		{
			if(pack.packageName.equals("com.noshufou.android.su") ||
			   pack.packageName.equals("com.noshufou.android.su.elite") ||
			   pack.packageName.equals("com.cih.game_cih") ||
			   pack.packageName.equals("com.cih.gamecih") ||
			   pack.packageName.equals("com.keramidas.TitaniumBackup") ||
			   pack.packageName.equals("com.keramidas.TitaniumBackupPro") ||
			   pack.packageName.equals("com.speedsoftware.rootexplorer") ||
			   pack.packageName.equals("com.koushikdutta.rommanager") ||
			   pack.packageName.equals("com.koushikdutta.rommanager.license"))
			{
				return true;
			}
		}
		
		return false;
	}
	public static String getPackageName()
	{
		return UnityPlayer.currentActivity.getPackageName();
	}
	public static String getVersionName()
	{
		// Stays empty when the package lookup throws.
		String versionName = "";
		try
		{
			versionName = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
		}
		catch(Exception e) {}
		return versionName;
	}
	public static int getVersionCode()
	{
		int versionCode = 0;
		try
		{
			versionCode = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
		}
		catch(Exception e) {}
		return versionCode;
	}
	public static int getVersionMajor()
	{
		int versionMajor = 0;
		try
		{
			// Example: "2.5.1" splits into "2", "5", "1" and gives 2. A missing part, a
			// non-numeric part or a null version name throws inside the try and gives 0.
			versionMajor = Integer.parseInt(getVersionName().split("\\.")[0]);
		}
		catch(Exception e) {}
		return versionMajor;
	}
	public static int getVersionMinor()
	{
		int versionMinor = 0;
		try
		{
			// Same parsing as the major part, taking index 1: "2.5" gives 5, and "2" gives 0.
			versionMinor = Integer.parseInt(getVersionName().split("\\.")[1]);
		}
		catch(Exception e) {}
		return versionMinor;
	}
	public static int getVersionMicro()
	{
		int versionMicro = 0;
		try
		{
			versionMicro = Integer.parseInt(getVersionName().split("\\.")[2]);
		}
		catch(Exception e) {}
		return versionMicro;
	}
	public static String getFilesPath() {
		return UnityPlayer.currentActivity.getFilesDir().getPath();
	}
	public static boolean isFirstLaunch() {
		try {
			// The "firstrun" marker is created on the first call, so later calls return false. If
			// creation throws, true is returned and the next call reports a first launch again.
			File flag = new File(UnityPlayer.currentActivity.getFilesDir().toString() + "/firstrun");
			if(flag.exists())
				return false;
			flag.createNewFile();
		} catch(Exception e) { }
		return true;
	}
	/**
	 * For one version code, returns a plan once, then "old". Example: code 12 with no files gives
	 * "a" and creates dl-uploaded-12. If dl-12 exists, its first line is used, and an empty file
	 * gives null.
	 */
	public static String checkDLFilePlan() {
		String plan = "old";
		String version = Integer.toString(getVersionCode());
		try {
			File flag = new File(UnityPlayer.currentActivity.getFilesDir().toString() + "/dl-uploaded-" + version);
			if(flag.exists())
				return "old";
			
			plan = "a";
			File planFile = new File(UnityPlayer.currentActivity.getFilesDir().toString() + "/dl-" + version);
			if(planFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(planFile));
				plan = br.readLine();
				br.close();
			}
			
			// The marker is created after the plan is read, so a read failure leaves no marker,
			// returns "old", and lets the next call try again.
			flag.createNewFile();
		} catch(Exception e) {
			plan = "old";
		}
		return plan;
	}
}
