/*
 * Main screen of the app: it shows the address the server is reachable at, the wifi network and
 * signal, the configured camera and the server state, and its menu starts and stops the
 * HTTPServer. onCreate registers wifi and battery receivers, which refresh the display and feed
 * SystemStatistics, sets up the optional camera preview and creates the server; onDestroy stops
 * the server, unregisters both receivers and clears the shared preview frame. The server runs on
 * its own thread because startServer blocks until stopped.
 */
package com.cyvirix.easywifiexplorer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends Activity {

	private static final String TAG = MainActivity.class.getName();

	private CameraPreview cp;
	private AdView adView;
	private SurfaceHolder sh;
	private SurfaceView sv;
	private SharedPreferences prefs;
	
	private HTTPServer http;
	private BroadcastReceiver brWifi;
	private BroadcastReceiver brBattery;
	
	/**
	 * Mirrors the menu toggle; it turns true when the start thread is launched, not when the
	 * socket is actually listening.
	 */
	private boolean listening = false;
	/**
	 * Captured in onCreateOptionsMenu so the toggle item can be retitled later.
	 */
	private Menu menu;
	/**
	 * Created with the activity, so it posts to the thread that built it; WifiReceiver uses it to
	 * run updateNetwork there.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Fills the URL and wifi rows for three cases: wifi off, on but not connected, and connected;
	 * only the connected case also writes SSID and level into SystemStatistics.
	 */
	private void updateNetwork() {
		TextView urlValue = (TextView) findViewById(R.id.url_value);
		TextView wifiValue = (TextView) findViewById(R.id.wifi_value);
		ImageView urlImage = (ImageView) findViewById(R.id.url_image);
		ImageView wifiImage = (ImageView) findViewById(R.id.wifi_image);
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo ci = wm.getConnectionInfo();
		if (!wm.isWifiEnabled()) {
			urlValue.setText("-- ? --");
			urlImage.clearColorFilter();
			wifiValue.setText("Disabled");
			wifiImage.clearColorFilter();
		} else {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!wi.isConnected()) {
				urlValue.setText("-");
				urlImage.clearColorFilter();
				wifiValue.setText("Not connected");
				wifiImage.clearColorFilter();
			} else {
				int ip = ci.getIpAddress();
				urlValue.setText(String.format("http://%d.%d.%d.%d:" + prefs.getInt("ServerPort", 9000),
						ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF));
				urlImage.setColorFilter(Color.GREEN);
				String ssid = ci.getSSID();
				if (ssid == null)
					ssid = "-- ? --";
				// Quotes around the SSID are removed for display.
				ssid = ssid.replace("\"", "");
				// Maps RSSI in dBm linearly to a percent, -100 to 0 and -50 to 100, then clamps:
				// -70 gives 60, and -40 gives 120, clamped to 100.
				int level = (100 + ci.getRssi()) * 2;
				if (level < 0)
					level = 0;
				if (level > 100)
					level = 100;
				wifiValue.setText(ssid + " (" + level + " %)");
				wifiImage.setColorFilter(Color.GREEN);
				SystemStatistics.getInstance().setWifiSSID(ssid);
				SystemStatistics.getInstance().setWifiLevel(level);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
			
		prefs = getSharedPreferences("EasyWifiExplorer", Context.MODE_PRIVATE);
						
		// register broadcast receiver for tracking wifi status
		brWifi = new WifiReceiver();
		IntentFilter wifi = new IntentFilter();
		wifi.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(brWifi, wifi);

		// register broadcast receiver for tracking battery status
		brBattery = new BatteryReceiver();
		IntentFilter battery = new IntentFilter();
		battery.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(brBattery, battery);

		// set up camera preview and HTTP server
		TextView cameraValue = (TextView) findViewById(R.id.camera_value);
		// Camera 0 means none; other values are one more than the hardware camera id, so Camera 2
		// opens camera id 1.
		int cam = prefs.getInt("Camera", 0);
		if (cam > 0) {
			cp = new CameraPreview(cam - 1);
			sv = (SurfaceView) findViewById(R.id.camera_preview);
			sh = sv.getHolder();
			sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// cp gets the preview surface's lifecycle callbacks.
			sh.addCallback(cp);
			CameraInfo ci = new CameraInfo();
			Camera.getCameraInfo(cam - 1, ci);
			cameraValue.setText((cam - 1) + " - " + (ci.facing == CameraInfo.CAMERA_FACING_FRONT ? " Front" : "Back"));
		} else {
			cameraValue.setText("None");
		}
		// cp stays null here when no camera is configured.
		http = new HTTPServer(this, cp);
				
		// load ad
		adView = (AdView) findViewById(R.id.ad);
		requestNewBanner();		
	}
	
	/**
	 * Builds an ad request that marks the emulator and the listed device ids as test devices, then
	 * loads it into the banner.
	 */
	private void requestNewBanner() {
		Log.d(TAG, "requestNewBanner");
	    AdRequest adRequest = new AdRequest.Builder()
	    	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    	.addTestDevice("FF80F6DE1601DBDDD687EDE2ED3CAE2D")
	    	.addTestDevice("0F80E18BD0D6DA822E3231F3AC2F6420")
	    	.addTestDevice("CB2001C4A6F3A82C7CD083CA4CC8A140")
	        .build();
	    adView.loadAd(adRequest);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		Log.d(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.main_menu, m);
		this.menu = m;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		
		// update server state display
		TextView serverValue = (TextView) findViewById(R.id.server_value);
		ImageView serverImage = (ImageView) findViewById(R.id.server_image);
		
		switch (item.getItemId()) {
			case R.id.toggle_server:
				if (listening) {
					// Closing the socket makes the start thread's accept loop end; the flag and
					// menu title flip back here.
					http.stopServer();
					serverValue.setText("Stopped");
					serverImage.clearColorFilter();
					listening = false;
					menu.findItem(R.id.toggle_server).setTitle("Start server");
				} else {
					// start server on a background thread
					Thread t = new Thread() {
						@Override
						public void run() {
							// Settings are reread from preferences on each start, so changes made
							// in settings apply the next time the server starts; authentication is
							// off when never set.
							http.startServer(
								prefs.getInt("ServerPort", 9000),
								prefs.getBoolean("Authentication", false),
								prefs.getString("Username", null),
								prefs.getString("Password", null)
							);
						}
					};
					// The display shows Started as soon as the thread starts; errors opening the
					// socket go only to the log.
					t.start();
					serverValue.setText("Started");
					serverImage.setColorFilter(Color.GREEN);
					listening = true;
					menu.findItem(R.id.toggle_server).setTitle("Stop server");
				}
				break;
			case R.id.settings:
				Intent i = new Intent(this, SettingsActivity.class);
				startActivity(i);
				break;
			case R.id.exit:
				finish();
				break;
		}
		return true;
	}
	
	/**
	 * Undoes what onCreate set up: stops the server, unregisters both receivers and drops the
	 * shared preview frame.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		http.stopServer();
		unregisterReceiver(brWifi);
		unregisterReceiver(brBattery);
		ImageQueue.getQueue().setPreview(null);
		super.onDestroy();
	}
	
	/**
	 * Refreshes the network rows each time the screen becomes visible and reports a screen view to
	 * the analytics tracker.
	 */
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// get initial network status
		updateNetwork();
        // tracker
		BaseApplication app = (BaseApplication) this.getApplication();
		Tracker t = app.getTracker(BaseApplication.TrackerName.APP_TRACKER);
        t.setScreenName(this.getClass().getName());
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Wifi state and network changes both lead to a full updateNetwork, posted through handler.
	 */
	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateNetwork();
				}
			});
		}
	}
	
	/**
	 * Battery change broadcasts are sticky, so registering delivers the current state at once.
	 * Percent is level over scale, e.g. 45 of 50 gives 90.
	 */
	class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			double p = 1.0 * level / scale * 100.0;
			SystemStatistics.getInstance().setBatteryChargeLevel((int) p);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// Status values not listed leave the stored status unchanged; the same holds for
			// health below.
			switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					SystemStatistics.getInstance().setBatteryChargeStatus("Charging");
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					SystemStatistics.getInstance().setBatteryChargeStatus("Discharging");
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					SystemStatistics.getInstance().setBatteryChargeStatus("Not charging");
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					SystemStatistics.getInstance().setBatteryChargeStatus("Full");
					break;
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					SystemStatistics.getInstance().setBatteryChargeStatus("Unknown");
					break;
			}
			int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// Only the three plug types set a method; any other value leaves the stored method as
			// it was.
			switch (plug) {
				case BatteryManager.BATTERY_PLUGGED_AC:
					SystemStatistics.getInstance().setBatteryChargeMethod("AC");
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
					SystemStatistics.getInstance().setBatteryChargeMethod("USB");
					break;
				case BatteryManager.BATTERY_PLUGGED_WIRELESS:
					SystemStatistics.getInstance().setBatteryChargeMethod("Wireless");
					break;
			}
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			switch (health) {
				case BatteryManager.BATTERY_HEALTH_DEAD:
					SystemStatistics.getInstance().setBatteryHealth("Dead");
					break;
				case BatteryManager.BATTERY_HEALTH_GOOD:
					SystemStatistics.getInstance().setBatteryHealth("Good");
					break;
				case BatteryManager.BATTERY_HEALTH_COLD:
					SystemStatistics.getInstance().setBatteryHealth("Cold");
					break;
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					SystemStatistics.getInstance().setBatteryHealth("Overheat");
					break;
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					SystemStatistics.getInstance().setBatteryHealth("Over voltage");
					break;
				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					SystemStatistics.getInstance().setBatteryHealth("Unknown");
					break;
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					SystemStatistics.getInstance().setBatteryHealth("Unspecified failure");
					break;
			}
		}
	}
	
}
