/*
 * Checks the camera endpoints served after Launch-style startup, once with the back camera chosen
 * and once with no camera setting.
 */
package com.cyvirix.easywifiexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class CameraTest extends AppTest {

	/**
	 * Asserts a JPEG content type before decoding the body.
	 */
	private static Bitmap preview() throws Exception {
		String response = get("/api/camera/preview");
		assertTrue(response.contains("Content-Type: image/jpeg"));
		return BitmapFactory.decodeByteArray(bytes(response), 0, bytes(response).length);
	}

	@Test
	public void cameraOnGivesPreviewFramesAndSnapshots() throws Exception {
		// The camera is chosen as spinner position 1 before start.
		Launch.settings(null, "1", null, null, null);
		assertEquals("0 - Back", Launch.show(start(), R.id.camera_value));
		// Posted main-looper work needs 200 ms of looper time before the first frame is asked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(640, preview().getWidth());
		JSONObject snapshot = new JSONObject(body(get("/api/camera/snapshot")));
		File file = new File(snapshot.getString("path"));
		assertEquals("/mnt/sdcard/" + snapshot.getString("name"), file.getPath());
		// The snapshot file is filled after the response, so this polls up to 50 times 100 ms.
		for (int tries = 0; file.length() == 0 && tries < 50; tries++)
			Thread.sleep(100);
		assertEquals(1280, BitmapFactory.decodeFile(file.getPath()).getWidth());
		file.delete();
	}

	@Test
	public void cameraOffGivesAssetAndNoSnapshot() throws Exception {
		start();
		// With no camera setting, the preview is 320 wide and a snapshot answers 500.
		assertEquals(320, preview().getWidth());
		assertEquals(500, code(get("/api/camera/snapshot")));
	}

}
