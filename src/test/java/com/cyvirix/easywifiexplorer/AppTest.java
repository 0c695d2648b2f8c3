package com.cyvirix.easywifiexplorer;

import android.content.SharedPreferences;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/* The phone as Launch sets it up, the app started as Launch starts it, and requests over loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private ActivityController<MainActivity> app;

	@Before
	public void phone() {
		Launch.phone();
	}

	/* the server thread may bind its port only after the test: wait until it listens, so that onDestroy closes it */
	@After
	public void stop() throws Exception {
		if (app == null)
			return;
		if ("Started".equals(Launch.show(app.get(), R.id.server_value)))
			get("/");
		app.pause().stop().destroy();
	}

	MainActivity start() {
		app = Launch.start();
		return app.get();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("EasyWifiExplorer", 0);
	}

	/* the whole response, one char per byte */
	static String http(String request) throws Exception {
		for (int tries = 0;; tries++)
			try (Socket socket = new Socket("127.0.0.1", prefs().getInt("ServerPort", 9000))) {
				socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
				return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			} catch (ConnectException ex) {
				if (tries == 50)
					throw ex;
				Thread.sleep(100);
			}
	}

	/* a stopped server's port may take the connections that come just after the stop, until its accepting thread has woken */
	static void refused() throws Exception {
		for (int tries = 0;; tries++)
			try (Socket socket = new Socket("127.0.0.1", prefs().getInt("ServerPort", 9000))) {
				if (tries == 50)
					throw new AssertionError("the stopped server still takes connections");
				Thread.sleep(100);
			} catch (ConnectException ex) {
				return;
			}
	}

	static String call(String method, String target) throws Exception {
		return http(method + " " + target + " HTTP/1.1\r\n\r\n");
	}

	static String get(String target) throws Exception {
		return call("GET", target);
	}

	static byte[] bytes(String response) {
		return response.substring(response.indexOf("\n\n") + 2).getBytes(StandardCharsets.ISO_8859_1);
	}

	static String body(String response) {
		return new String(bytes(response), StandardCharsets.UTF_8);
	}

	static int code(String response) {
		return Integer.parseInt(response.substring(9, 12));
	}

}
