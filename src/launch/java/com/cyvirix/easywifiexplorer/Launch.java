/*
 * Sets up a simulated phone under Robolectric and runs the app in it until the process is killed.
 * launch first calls phone to register contacts, a camera, storage, the app icon, wifi and
 * battery, and saves settings only if at least one of the five system properties is set. It then
 * uses start to build MainActivity, feed its camera surface and click the server toggle, and
 * prints four status fields read through show. The closing loop keeps main-looper work running in
 * step with wall-clock time. AppTest reuses phone, start and show, so changes here change every
 * test's phone.
 */
package com.cyvirix.easywifiexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera.CameraInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import phone.ContactsProvider;

/**
  *
  * The start: Robolectric is the phone. It registers what a phone has (the contacts provider, one
  * back camera, /mnt/sdcard, a wifi connection on this machine's loopback address, the battery),
  * saves the settings given as system properties (port, camera, ttl, username, password) through
  * SettingsActivity, creates MainActivity, selects "Start server" and keeps the main looper running.
  *
  */

@RunWith(RobolectricTestRunner.class)
public class Launch {

	/* what a phone has: contacts, a back camera, /mnt/sdcard, storage figures, the app's icon, wifi and battery */
	static void phone() {
		// ContactsContract queries from ContactService reach ContactsProvider only because it is
		// registered under the contacts authority.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The only camera is at index 0 and faces back; CameraTest expects the label "0 - Back".
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// CameraTest expects snapshot files to be written under /mnt/sdcard, so the directory must
		// exist beforehand.
		new File("/mnt/sdcard").mkdirs();
		File disk = new File(".");
		// Both storage roots report the host's current-directory figures, counted in blocks of
		// BLOCK_SIZE. The long quotient is cast to int, so a block count above Integer.MAX_VALUE
		// wraps.
		for (File dir : new File[] { Environment.getDataDirectory(), Environment.getExternalStorageDirectory() })
			ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
					(int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		Application app = RuntimeEnvironment.getApplication();
		// The package manager shadow gets the icon loaded from the app's own ApplicationInfo, so
		// icon lookups for this package find it.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(app.getPackageManager()));
		wifi(true);
		// The starting battery is 80 of scale 100, which is 80 percent, charging over USB with
		// good health.
		battery(80, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_HEALTH_GOOD);
	}

	/**
	 * Builds an ACTION_BATTERY_CHANGED intent from the five values and sends it sticky. Receivers
	 * registered later therefore still get the latest values. Idling the main looper runs the
	 * queued receivers before the method returns.
	 */
	static void battery(int level, int scale, int status, int plugged, int health) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
		battery.putExtra(BatteryManager.EXTRA_STATUS, status);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		battery.putExtra(BatteryManager.EXTRA_HEALTH, health);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void wifi(boolean connected) {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The loopback address puts the app's URL on this machine, where AppTest connects to
		// 127.0.0.1.
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(info).setSSID("\"Loopback\"");
		shadowOf(info).setRssi(-60);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		// Arguments are detailed state, type wifi, subtype 0, available, and connected; the state
		// and the connected flag both follow the one boolean.
		NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		// Registered receivers are told to re-read the network state; the idle that follows runs
		// them at once.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* types the given values into SettingsActivity (null leaves a field as loaded), selects Save and returns the screen */
	static SettingsActivity settings(String port, String camera, String ttl, String username, String password) {
		// setup runs create, start and resume, so the views exist and hold the saved settings
		// before any field is overwritten.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		if (port != null)
			((EditText) activity.findViewById(R.id.settings_port)).setText(port);
		if (camera != null)
			((Spinner) activity.findViewById(R.id.camera)).setSelection(Integer.parseInt(camera));
		if (ttl != null)
			((EditText) activity.findViewById(R.id.settings_ttl)).setText(ttl);
		CheckBox auth = (CheckBox) activity.findViewById(R.id.settings_authentication);
		// The box is clicked only when credentials are given and it is unchecked, so the click
		// turns it on and never off.
		if ((username != null || password != null) && !auth.isChecked())
			auth.performClick();
		if (username != null)
			((EditText) activity.findViewById(R.id.settings_username)).setText(username);
		if (password != null)
			((EditText) activity.findViewById(R.id.settings_password)).setText(password);
		// Save is a menu item; launch prints the toast it leaves.
		shadowOf(activity).clickMenuItem(R.id.save);
		return activity;
	}

	/* creates MainActivity, calls the camera surface's callbacks as the window system would and starts the server */
	static ActivityController<MainActivity> start() {
		// After setup the activity is resumed but its SurfaceView has no surface until the
		// callbacks below are called by hand.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		SurfaceView view = (SurfaceView) main.findViewById(R.id.camera_preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// The surface change reports 256 by 256 pixels in the format the holder requested.
		holder.emitSurfaceChanged(holder.getRequestedFormat(), 256, 256);
		shadowOf(main).clickMenuItem(R.id.toggle_server);
		return controller;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	static String show(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void launch() throws Exception {
		phone();
		String[] given = { System.getProperty("port"), System.getProperty("camera"), System.getProperty("ttl"),
				System.getProperty("username"), System.getProperty("password") };
		// Settings are saved once if any property is set, and then with all five. For example,
		// only -Dport=8080 gives settings("8080", null, null, null, null); the break stops a
		// second save.
		for (String value : given)
			if (value != null) {
				settings(given[0], given[1], given[2], given[3], given[4]);
				System.out.println("Settings: " + ShadowToast.getTextOfLatestToast());
				break;
			}
		MainActivity main = start().get();
		System.out.println("URL: " + show(main, R.id.url_value));
		System.out.println("Wifi: " + show(main, R.id.wifi_value));
		System.out.println("Camera: " + show(main, R.id.camera_value));
		System.out.println("Server: " + show(main, R.id.server_value));
		// The loop never ends; idleFor moves the looper clock 100 ms and runs due tasks, and the
		// sleep keeps that pace close to real time.
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

}
