/*
 * Tests the contacts API over HTTP against the registered ContactsProvider. Each test starts the
 * server and creates two contacts: Zed with phone and email, expected as id 1, and anna with only
 * a name, expected as id 2. The ids assume the provider numbers new contacts from 1 in every test.
 * Tests compare response codes and compact JSON.
 */
package com.cyvirix.easywifiexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContactsTest extends AppTest {

	@Before
	public void contacts() throws Exception {
		start();
		// Decoding turns %2B41+1 into "+41 1", the phone that get later returns.
		assertEquals(200, code(call("POST", "/api/contacts/create?name=Zed&phone=%2B41+1&email=zed@example.org")));
		assertEquals(200, code(call("POST", "/api/contacts/create?name=anna")));
	}

	private static JSONObject contact(String id) throws Exception {
		return new JSONObject(body(get("/api/contacts/get?id=" + id)));
	}

	@Test
	public void listIsSortedByName() throws Exception {
		// JSONArray.toString drops the spaces ContactService writes, so the expected strings are
		// compact.
		assertEquals("[{\"id\":2,\"name\":\"anna\"},{\"id\":1,\"name\":\"Zed\"}]",
				new JSONArray(body(get("/api/contacts/list"))).toString());
	}

	@Test
	public void getHasPhonesAndEmails() throws Exception {
		assertEquals("{\"id\":1,\"name\":\"Zed\",\"phones\":[\"+41 1\"],\"emails\":[\"zed@example.org\"]}", contact("1").toString());
		assertEquals(404, code(get("/api/contacts/get?id=9")));
		assertEquals(400, code(get("/api/contacts/get")));
	}

	@Test
	public void createNeedsName() throws Exception {
		assertEquals("{\"id\":2,\"name\":\"anna\",\"phones\":[],\"emails\":[]}", contact("2").toString());
		assertEquals(400, code(call("POST", "/api/contacts/create?phone=1")));
	}

	@Test
	public void updateSetsAndAddsRows() throws Exception {
		// The first update inserts phone 5 and renames the contact; the second overwrites that
		// phone with 6, so one phone remains.
		assertEquals(200, code(call("PUT", "/api/contacts/update?id=2&name=Anna&phone=5")));
		assertEquals(200, code(call("PUT", "/api/contacts/update?id=2&phone=6")));
		assertEquals("{\"id\":2,\"name\":\"Anna\",\"phones\":[\"6\"],\"emails\":[]}", contact("2").toString());
		// Id 9 has no raw contact, so update answers 404 before writing anything.
		assertEquals(404, code(call("PUT", "/api/contacts/update?id=9&name=x")));
	}

	@Test
	public void deleteRemovesContact() throws Exception {
		assertEquals(200, code(call("DELETE", "/api/contacts/delete?id=1")));
		assertEquals(1, new JSONArray(body(get("/api/contacts/list"))).length());
		assertEquals(404, code(call("DELETE", "/api/contacts/delete?id=1")));
	}

	@Test
	public void photoIsServedWithCacheTtl() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The photo is stored as a 40 by 30 JPEG straight through the resolver. The raw id doubles
		// as the contact id in the request, which holds if the provider numbers both alike.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, raw);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, jpeg.toByteArray());
		resolver.insert(Data.CONTENT_URI, photo);
		String response = get("/api/contacts/photo?id=" + raw);
		assertTrue(response.contains("Content-Type: image/png"));
		// The answer is PNG with the default 7200-second CacheTTL, since no setting was saved.
		assertTrue(response.contains("Cache-Control: public, max-age=7200"));
		assertEquals(40, BitmapFactory.decodeByteArray(bytes(response), 0, bytes(response).length).getWidth());
		// Zed has no photo row, so the answer is 404.
		assertEquals(404, code(get("/api/contacts/photo?id=1")));
	}

}
