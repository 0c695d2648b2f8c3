package com.cyvirix.easywifiexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String dir;

	private File file(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Before
	public void files() throws Exception {
		dir = folder.getRoot().getAbsolutePath();
		file("sub/x.txt", "x");
		file("a.txt", "hello world");
		file("c.txt", "c");
		file("café.txt", "café");
		start();
	}

	private List<String> names(String query) throws Exception {
		JSONArray list = new JSONArray(body(get("/api/files/list?directory=" + dir + query)));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++)
			names.add(list.getJSONObject(i).getString("name"));
		return names;
	}

	@Test
	public void listSortsDirectoriesFirstAndCountsBytes() throws Exception {
		assertEquals(List.of("sub", "a.txt", "c.txt", "café.txt"), names("&sort=name"));
		assertEquals(List.of("sub", "café.txt", "c.txt", "a.txt"), names("&sort=name&order=desc"));
		assertEquals(List.of("sub", "c.txt", "café.txt", "a.txt"), names("&sort=size"));
		assertEquals(List.of("café.txt"), names("&search=CAF"));
		String list = get("/api/files/list?directory=" + dir);
		assertTrue(list.contains("Content-Length: " + bytes(list).length + "\n"));
	}

	@Test
	public void downloadWholeFileAndRanges() throws Exception {
		String whole = get("/api/files/download?path=" + dir + "/a.txt");
		assertEquals(200, code(whole));
		assertTrue(whole.contains("Content-Disposition: attachment; filename=\"a.txt\""));
		assertEquals("hello world", body(whole));
		String range = http("GET /api/files/download?path=" + dir + "/a.txt HTTP/1.1\r\nRange: bytes=0-4\r\n\r\n");
		assertEquals(206, code(range));
		assertTrue(range.contains("Content-Range: bytes 0-4/11"));
		assertEquals("hello", body(range));
		assertEquals("world", body(http("GET /api/files/download?path=" + dir + "/a.txt HTTP/1.1\r\nRange: bytes=6-\r\n\r\n")));
		assertEquals("rld", body(http("GET /api/files/download?path=" + dir + "/a.txt HTTP/1.1\r\nRange: bytes=-3\r\n\r\n")));
		assertEquals(404, code(get("/api/files/download?path=" + dir + "/none.txt")));
		assertEquals(400, code(get("/api/files/download")));
	}

	@Test
	public void uploadKeepsBodyIntact() throws Exception {
		String content = "\r\n\r\nline\u0000\u00ff\r\n";
		assertEquals(200, code(http("PUT /api/files/upload?path=" + dir + "&name=up.bin HTTP/1.1\r\nX-Content-Length: "
				+ content.length() + "\r\n\r\n" + content)));
		assertArrayEquals(content.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(new File(dir, "up.bin").toPath()));
		assertEquals(400, code(call("PUT", "/api/files/upload?name=up.bin")));
	}

	@Test
	public void renameMovesFile() throws Exception {
		assertEquals(200, code(call("PUT", "/api/files/rename?path=" + dir + "/a.txt&newpath=" + dir + "/b.txt")));
		assertTrue(new File(dir, "b.txt").exists());
		assertEquals(400, code(call("PUT", "/api/files/rename?path=" + dir + "/a.txt&newpath=" + dir + "/d.txt")));
		assertEquals(400, code(call("PUT", "/api/files/rename?path=" + dir + "/b.txt&newpath=" + dir + "/c.txt")));
	}

	@Test
	public void newDirectoryIsMade() throws Exception {
		assertEquals(200, code(call("PUT", "/api/files/newdirectory?path=" + dir + "&name=new")));
		assertTrue(new File(dir, "new").isDirectory());
		assertEquals(400, code(call("PUT", "/api/files/newdirectory?path=" + dir + "&name=new")));
		assertEquals(400, code(call("PUT", "/api/files/newdirectory?path=" + dir)));
	}

	@Test
	public void deleteRemovesFolderRecursively() throws Exception {
		assertEquals(200, code(call("DELETE", "/api/files/delete?path=" + dir + "/sub")));
		assertFalse(new File(dir, "sub").exists());
		assertEquals(404, code(call("DELETE", "/api/files/delete?path=" + dir + "/sub")));
	}

	@Test
	public void deleteMultipleReportsMissingNames() throws Exception {
		assertEquals(200, code(call("DELETE", "/api/files/deletemultiple?path=" + dir + "&names=a.txt,%20sub")));
		assertEquals(List.of("c.txt", "café.txt"), names("&sort=name"));
		assertEquals(500, code(call("DELETE", "/api/files/deletemultiple?path=" + dir + "&names=c.txt,none")));
		assertFalse(new File(dir, "c.txt").exists());
	}

	@Test
	public void archiveMultipleZipsNamesUnderTheirFolders() throws Exception {
		assertEquals(200, code(call("PUT", "/api/files/archivemultiple?path=" + dir + "&name=all.zip&names=a.txt,sub,none")));
		List<String> entries = new ArrayList<String>();
		for (int tries = 0; entries.isEmpty() && tries < 50; tries++) {
			Thread.sleep(100);
			try (ZipFile zip = new ZipFile(new File(dir, "all.zip"))) {
				entries.addAll(Collections.list(zip.entries()).stream().map(entry -> entry.getName()).toList());
			} catch (Exception ex) {
				// not written yet
			}
		}
		assertEquals(List.of("a.txt", "sub/x.txt"), entries);
		assertEquals(400, code(call("PUT", "/api/files/archivemultiple?path=" + dir + "&name=all.zip&names=a.txt")));
	}

	private Bitmap preview(String name, int size) throws Exception {
		String preview = get("/api/files/preview?path=" + dir + "/" + name + "&size=" + size);
		assertTrue(preview.contains("Cache-Control: public, max-age=7200"));
		return BitmapFactory.decodeByteArray(bytes(preview), 0, bytes(preview).length);
	}

	@Test
	public void previewScalesImagesAndFallsBackForVideo() throws Exception {
		Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		for (String name : new String[] { "p.png", "p.jpg" })
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, name))) {
				picture.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			}
		assertEquals(16, preview("p.png", 16).getHeight());
		assertEquals(20, preview("p.jpg", 20).getWidth());
		file("v.mp4", "not a video");
		assertEquals(48, preview("v.mp4", 48).getWidth());
		assertEquals(404, code(get("/api/files/preview?path=" + dir + "/a.txt&size=48")));
		assertEquals(400, code(get("/api/files/preview?path=" + dir + "/p.png&size=big")));
	}

}
