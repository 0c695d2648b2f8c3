/*
 * Robolectric tests of the app's two screens: the main activity's status rows and options menu,
 * and the settings activity's defaults, save checks, reset and cancel. Several tests also send
 * requests to the app's HTTP server through the inherited get, code and body helpers, to check
 * that a menu action or a battery broadcast changes what it answers. The settings tests read
 * stored preferences through prefs() and expect them to stay empty whenever a save is rejected or
 * cancelled.
 */
package com.cyvirix.easywifiexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	@Test
	public void mainScreenShowsWifiConnectedAndDisconnected() {
		MainActivity main = start();
		assertEquals("http://127.0.0.1:9000", Launch.show(main, R.id.url_value));
		// The Wi-Fi row joins the SSID with the signal level in percent; the same "Loopback" and
		// 80 come back from /api/system/stats in the battery test.
		assertEquals("Loopback (80 %)", Launch.show(main, R.id.wifi_value));
		assertEquals("None", Launch.show(main, R.id.camera_value));
		Launch.wifi(false);
		// With Wi-Fi off there is no address to build a URL from, so the row falls back to "-".
		assertEquals("-", Launch.show(main, R.id.url_value));
		assertEquals("Not connected", Launch.show(main, R.id.wifi_value));
	}

	@Test
	public void menuStopsAndStartsServer() throws Exception {
		MainActivity main = start();
		assertEquals("Started", Launch.show(main, R.id.server_value));
		assertEquals(200, code(get("/api/system/stats")));
		Menu menu = new RoboMenu(main);
		// The menu is inflated into a RoboMenu so the toggle item's title can be read back from
		// the same menu after each click.
		main.onCreateOptionsMenu(menu);
		shadowOf(main).clickMenuItem(R.id.toggle_server);
		assertEquals("Start server", menu.findItem(R.id.toggle_server).getTitle().toString());
		assertEquals("Stopped", Launch.show(main, R.id.server_value));
		refused();
		// A second click restarts the server, and stats answers with 200 again.
		shadowOf(main).clickMenuItem(R.id.toggle_server);
		assertEquals("Stop server", menu.findItem(R.id.toggle_server).getTitle().toString());
		assertEquals(200, code(get("/api/system/stats")));
	}

	@Test
	public void menuOpensSettingsAndExits() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.settings);
		// The settings item opens SettingsActivity with an intent and leaves the main screen
		// running; only exit finishes it.
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void batteryBroadcastReachesSystemStats() throws Exception {
		start();
		Launch.battery(50, 200, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_AC,
				BatteryManager.BATTERY_HEALTH_OVERHEAT);
		JSONObject stats = new JSONObject(body(get("/api/system/stats")));
		// The expected 25 is 50 * 100 / 200.
		assertEquals(25, stats.getInt("batteryChargeLevel"));
		assertEquals("Discharging", stats.getString("batteryChargeStatus"));
		assertEquals("AC", stats.getString("batteryChargeMethod"));
		assertEquals("Overheat", stats.getString("batteryHealth"));
		assertEquals("Loopback", stats.getString("wifiSSID"));
		assertEquals(80, stats.getInt("wifiLevel"));
		// Only a positive value is checked, because the total depends on the host the tests run
		// on.
		assertTrue(stats.getInt("internalMemoryTotal") > 0);
		assertEquals(35, stats.getInt("apiLevel"));
	}

	private static String text(SettingsActivity settings, int id) {
		return ((EditText) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsLoadDefaultsAndCameras() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Spinner camera = (Spinner) settings.findViewById(R.id.camera);
		assertEquals("None", camera.getItemAtPosition(0));
		// Position 0 is always "None", so the first camera sits at position 1, which is why a
		// saved Camera value of 1 appears in the save test.
		assertEquals("0 - Back", camera.getItemAtPosition(1));
		// These defaults match the server URL on port 9000 and the max-age=7200 cache header that
		// ServerTest checks.
		assertEquals("9000", text(settings, R.id.settings_port));
		assertEquals("7200", text(settings, R.id.settings_ttl));
		assertFalse(((CheckBox) settings.findViewById(R.id.settings_authentication)).isChecked());
		// The username field stays disabled while the authentication box is unchecked.
		assertFalse(settings.findViewById(R.id.settings_username).isEnabled());
	}

	@Test
	public void settingsSaveStoresValues() {
		// The stored preferences show where the five arguments end up: ServerPort, Camera,
		// CacheTTL, Username and Password, with Authentication turned on as well.
		assertTrue(Launch.settings("9100", "1", "60", "me", "pw").isFinishing());
		assertEquals("Saved settings", ShadowToast.getTextOfLatestToast());
		assertEquals(9100, prefs().getInt("ServerPort", 0));
		assertEquals(1, prefs().getInt("Camera", 0));
		assertEquals(60, prefs().getInt("CacheTTL", 0));
		assertTrue(prefs().getBoolean("Authentication", false));
		assertEquals("me", prefs().getString("Username", null));
		assertEquals("pw", prefs().getString("Password", null));
	}

	@Test
	public void settingsSaveRejectsInvalidFields() {
		// A rejected port stays in its field, so it can be corrected without typing the whole form
		// again.
		assertEquals("80", text(rejected("Port number must be in range 1024-65535", Launch.settings("80", null, null, null, null)), R.id.settings_port));
		rejected("Port number must be in range 1024-65535", Launch.settings("x", null, null, null, null));
		// 86401 is one second past the 24-hour limit of 86400.
		rejected("Browser cache TTL must be in range 0-86400 (max 24 hours)", Launch.settings(null, null, "86401", null, null));
		// An empty username and an empty password are each checked with their own message.
		rejected("If authentication is enabled, the username must be specified", Launch.settings(null, null, null, "", "pw"));
		rejected("If authentication is enabled, the password must be specified", Launch.settings(null, null, null, "me", ""));
		// None of the rejected saves may write any preference.
		assertTrue(prefs().getAll().isEmpty());
	}

	/* a rejected Save shows its toast and leaves the screen open */
	private static SettingsActivity rejected(String toast, SettingsActivity settings) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		return settings;
	}

	@Test
	public void settingsResetAndCancel() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.settings_port)).setText("9100");
		// Ticking authentication enables the username field; reset must disable it again.
		settings.findViewById(R.id.settings_authentication).performClick();
		assertTrue(settings.findViewById(R.id.settings_username).isEnabled());
		// Reset puts the defaults back into the fields without storing them, which the empty
		// preferences after cancel confirm.
		shadowOf(settings).clickMenuItem(R.id.reset);
		assertEquals("9000", text(settings, R.id.settings_port));
		assertFalse(settings.findViewById(R.id.settings_username).isEnabled());
		shadowOf(settings).clickMenuItem(R.id.cancel);
		assertTrue(settings.isFinishing());
		assertTrue(prefs().getAll().isEmpty());
	}

}
