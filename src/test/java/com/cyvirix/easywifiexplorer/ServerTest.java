/*
 * Robolectric tests that send raw HTTP requests to the app's server and check basic
 * authentication, the CORS preflight, static assets with their cache headers, the apps list, icon
 * and uninstall API, and the clipboard API. Each test starts the main activity first. The one
 * exception saves settings before starting, so that the server comes up with those settings in
 * force. Responses come back as raw strings, which the code, body and bytes helpers take apart.
 */
package com.cyvirix.easywifiexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;

import org.json.JSONArray;
import org.junit.Test;

public class ServerTest extends AppTest {

	@Test
	public void authenticationDeniesWithoutCredentials() throws Exception {
		// Settings are saved before start(), so the server comes up already requiring the
		// credentials me and pw.
		Launch.settings(null, null, null, "me", "pw");
		start();
		String denied = get("/");
		assertEquals(401, code(denied));
		assertTrue(denied.contains("WWW-Authenticate: Basic realm=\"Easy Wifi Explorer\""));
		// The same Basic scheme is refused with one credential and accepted with the other.
		assertEquals(401, code(http("GET / HTTP/1.1\r\nAuthorization: Basic bWU6eHg=\r\n\r\n")));
		assertEquals(200, code(http("GET / HTTP/1.1\r\nAuthorization: Basic bWU6cHc=\r\n\r\n")));
	}

	@Test
	public void optionsAnswersCors() throws Exception {
		start();
		String options = http("OPTIONS /api/files/delete HTTP/1.1\r\nHost: 127.0.0.1:9000\r\nOrigin: http://other.example\r\n\r\n");
		assertEquals(200, code(options));
		// The allowed origin is the server's own Host, not the foreign Origin that was sent; the
		// trailing \n makes sure nothing more follows the value.
		assertTrue(options.contains("Access-Control-Allow-Origin: http://127.0.0.1:9000\n"));
		assertTrue(options.contains("Access-Control-Allow-Methods: GET, PUT, DELETE"));
	}

	@Test
	public void assetsAreServed() throws Exception {
		start();
		String index = get("/");
		assertTrue(index.contains("Content-Type: text/html"));
		// max-age follows the cache TTL setting, whose default is 7200.
		assertTrue(index.contains("Cache-Control: public, max-age=7200"));
		assertTrue(body(index).contains("<h1>Easy Wifi Explorer</h1>"));
		String image = get("/img/camera.jpg");
		assertTrue(image.contains("Content-Type: image/jpeg"));
		assertEquals(320, BitmapFactory.decodeByteArray(bytes(image), 0, bytes(image).length).getWidth());
	}

	@Test
	public void appsListIconAndDelete() throws Exception {
		MainActivity main = start();
		// The user type and the "wifi" search together leave only the app itself.
		JSONArray apps = new JSONArray(body(get("/api/apps/list?type=user&sort=name&search=wifi")));
		assertEquals(1, apps.length());
		assertEquals("com.cyvirix.easywifiexplorer", apps.getJSONObject(0).getString("pkg"));
		assertEquals("User", apps.getJSONObject(0).getString("type"));
		assertEquals(0, new JSONArray(body(get("/api/apps/list?type=system"))).length());
		String icon = get("/api/apps/icon?package=com.cyvirix.easywifiexplorer");
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes(icon), 0, bytes(icon).length);
		assertEquals(24, bitmap.getWidth());
		// An unknown package gives a 500, not a 404.
		assertEquals(500, code(get("/api/apps/icon?package=no.such.app")));
		PackageInfo styled = new PackageInfo();
		styled.packageName = "com.example.styled";
		styled.applicationInfo = new ApplicationInfo();
		styled.applicationInfo.packageName = styled.packageName;
		// A styled label and an adaptive icon test the paths where the name must come out as plain
		// text and the layered icon must still be drawn at 24 pixels.
		styled.applicationInfo.nonLocalizedLabel = new SpannableString("Styled");
		shadowOf(main.getPackageManager()).installPackage(styled);
		shadowOf(main.getPackageManager()).setApplicationIcon(styled.packageName,
				new AdaptiveIconDrawable(new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)));
		assertEquals("Styled", new JSONArray(body(get("/api/apps/list?search=styled"))).getJSONObject(0).getString("name"));
		icon = get("/api/apps/icon?package=com.example.styled");
		assertEquals(24, BitmapFactory.decodeByteArray(bytes(icon), 0, bytes(icon).length).getWidth());
		// Deleting does not uninstall anything itself. It starts the system ACTION_DELETE screen,
		// so the package need not even be installed.
		assertEquals(200, code(call("DELETE", "/api/apps/delete?package=com.example.app")));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.example.app", intent.getDataString());
		// Without a package parameter the request is rejected with 400.
		assertEquals(400, code(call("DELETE", "/api/apps/delete")));
	}

	@Test
	public void clipboardPutAndGet() throws Exception {
		MainActivity main = start();
		assertEquals(200, code(call("PUT", "/api/clipboard/text?text=caf%C3%A9+%22x%22")));
		// The URL-encoded UTF-8 text comes back with the é intact and the quotes escaped for JSON.
		assertEquals("{\"clipboard\": \"café \\\"x\\\"\"}", body(get("/api/clipboard/text")));
		assertEquals(200, code(call("PUT", "/api/clipboard/text?text=example.org&url=true")));
		assertEquals("http://example.org", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(400, code(call("PUT", "/api/clipboard/text?text=")));
		// All 130 back-to-back reads must succeed, so the server has to keep answering after many
		// requests.
		for (int i = 0; i < 130; i++)
			assertEquals(200, code(get("/api/clipboard/text")));
	}

}
