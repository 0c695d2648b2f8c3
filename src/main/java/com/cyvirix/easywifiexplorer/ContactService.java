/*
 * Answers the contacts HTTP API over a raw socket, using the app's ContentResolver for list, get,
 * create, update, delete and photo. Each handler takes its query parameters from HTTPHead, queries
 * or changes the provider, and writes the whole response itself: status and headers through
 * HTTPHead, then any body. A missing id answers 400 before any query. Other exceptions inside the
 * try become a 500 through fail, and a missing row becomes a 404 through notFound. Every path
 * flushes the stream, and none closes the socket. Names, phones and emails live in DATA1 of Data
 * rows, keyed by raw contact id and MIME type.
 */
package com.cyvirix.easywifiexplorer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Date;

import org.json.JSONObject;

public class ContactService {

    /**
     * Returns the id parameter; when it is missing or empty, this answers 400 and returns null,
     * and each caller stops on null. The id is not checked for digits and goes to the provider as
     * given.
     */
    private static String getId(HTTPHead head, Socket socket) throws Exception {
        String id = head.getParameters().get("id");
        if ((id == null) || (id.length() == 0)) {
            Log.e("ContactService", "empty input parameter 'id'");
            HTTPHead.handle400(socket.getOutputStream());
            socket.getOutputStream().flush();
            return null;
        }
        return id;
    }

    /**
     * DATA1 is the column that StructuredName, Phone and Email use for the display name, number
     * and address, so one insert serves all three kinds.
     */
    private static void insertData(ContentResolver resolver, long rawId, String type, String value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, type);
        values.put(Data.DATA1, value);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /**
     * Null or empty values leave the contact unchanged. Otherwise every row of that type for the
     * raw contact is overwritten, and a row is inserted only when none matched. For example,
     * phone=5 with no phone row updates 0 rows and inserts one; phone=6 later updates that row,
     * leaving one phone.
     */
    private static void setData(ContentResolver resolver, long rawId, String type, String value) {
        if ((value == null) || (value.length() == 0))
            return;
        ContentValues values = new ContentValues();
        values.put(Data.DATA1, value);
        int rows = resolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[] { String.valueOf(rawId), type });
        if (rows == 0)
            insertData(resolver, rawId, type, value);
    }

    private static void notFound(Socket socket, String message) throws Exception {
        Log.e("ContactService", message);
        HTTPHead.handle404(socket.getOutputStream());
        socket.getOutputStream().flush();
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars: "café" is 4 chars but 5 bytes.
     */
    private static void write(Socket socket, StringBuilder json) throws Exception {
        byte[] bytes = json.toString().getBytes("UTF-8");
        HTTPHead.handle200(socket.getOutputStream(), "application/json", bytes.length);
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }

    private static void fail(Socket socket, String message, Exception ex) throws Exception {
        Log.e("ContactService", message + ": " + ex.getMessage());
        ex.printStackTrace(System.err);
        HTTPHead.handle500(socket.getOutputStream());
        socket.getOutputStream().flush();
    }

    static void list(HTTPHead head, Socket socket, Context context) throws Exception {

        try {

            // The case-insensitive collation puts "anna" before "Zed", where a plain sort would
            // put "Zed" first.
            Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
                    new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, Contacts.DISPLAY_NAME + " COLLATE NOCASE");

            StringBuilder json = new StringBuilder();
            json.append("[");
            while (cursor.moveToNext()) {
                // Position 0 gets no separator, so n rows give n-1 commas and an empty cursor
                // gives "[]".
                if (cursor.getPosition() > 0)
                    json.append(", ");
                json.append("{\"id\": " + cursor.getLong(0) + ", \"name\": " + JSONObject.quote(cursor.getString(1)) + "}");
            }
            json.append("]");
            // The count is read before close, which must come after all cursor reads.
            Log.i("ContactService", "got contact list with " + cursor.getCount() + " items");
            cursor.close();

            write(socket, json);

        } catch (Exception ex) {
            fail(socket, "error listing contacts", ex);
        }

    }

    static void get(HTTPHead head, Socket socket, Context context) throws Exception {

        String id = getId(head, socket);
        if (id == null)
            return;

        try {

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME },
                    Contacts._ID + " = ?", new String[] { id }, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                notFound(socket, "contact " + id + " does not exist");
                return;
            }

            StringBuilder json = new StringBuilder();
            // The object stays open here; phones and emails are appended and the brace is closed
            // further down.
            json.append("{\"id\": " + cursor.getLong(0) + ", \"name\": " + JSONObject.quote(cursor.getString(1)));
            cursor.close();

            StringBuilder phones = new StringBuilder();
            StringBuilder emails = new StringBuilder();
            // Matching on CONTACT_ID collects rows from all raw contacts of the contact.
            cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 },
                    Data.CONTACT_ID + " = ?", new String[] { id }, null);
            while (cursor.moveToNext()) {
                StringBuilder values = null;
                if (Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(0)))
                    values = phones;
                if (Email.CONTENT_ITEM_TYPE.equals(cursor.getString(0)))
                    values = emails;
                // Only phone and email rows are kept; name, photo and other kinds are skipped.
                if (values == null)
                    continue;
                if (values.length() > 0)
                    values.append(", ");
                values.append(JSONObject.quote(cursor.getString(1)));
            }
            cursor.close();

            json.append(", \"phones\": [" + phones + "], \"emails\": [" + emails + "]}");
            Log.i("ContactService", "got contact " + id);
            write(socket, json);

        } catch (Exception ex) {
            fail(socket, "error getting contact " + id, ex);
        }

    }

    static void create(HTTPHead head, Socket socket, Context context) throws Exception {

        String name = head.getParameters().get("name");

        if ((name == null) || (name.length() == 0)) {
            Log.e("ContactService", "empty input parameter 'name'");
            HTTPHead.handle400(socket.getOutputStream());
            socket.getOutputStream().flush();
            return;
        }

        try {

            ContentResolver resolver = context.getContentResolver();
            // An empty raw contact is inserted and its id is parsed from the returned URI. The
            // name row is inserted directly because the contact is new. Phone and email go through
            // setData, so empty values add no row.
            long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
            insertData(resolver, rawId, StructuredName.CONTENT_ITEM_TYPE, name);
            setData(resolver, rawId, Phone.CONTENT_ITEM_TYPE, head.getParameters().get("phone"));
            setData(resolver, rawId, Email.CONTENT_ITEM_TYPE, head.getParameters().get("email"));
            Log.i("ContactService", "created contact " + name);
            // Content type null and length -1 leave out both headers; the response has no body.
            HTTPHead.handle200(socket.getOutputStream(), null, -1);
            socket.getOutputStream().flush();

        } catch (Exception ex) {
            fail(socket, "error creating contact " + name, ex);
        }

    }

    static void update(HTTPHead head, Socket socket, Context context) throws Exception {

        String id = getId(head, socket);
        if (id == null)
            return;

        try {

            ContentResolver resolver = context.getContentResolver();
            // Only the first raw contact found is updated when a contact has several.
            Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                    RawContacts.CONTACT_ID + " = ?", new String[] { id }, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                notFound(socket, "contact " + id + " does not exist");
                return;
            }
            long rawId = cursor.getLong(0);
            cursor.close();

            // Absent parameters keep their old values, so update?id=2&phone=6 keeps the name.
            setData(resolver, rawId, StructuredName.CONTENT_ITEM_TYPE, head.getParameters().get("name"));
            setData(resolver, rawId, Phone.CONTENT_ITEM_TYPE, head.getParameters().get("phone"));
            setData(resolver, rawId, Email.CONTENT_ITEM_TYPE, head.getParameters().get("email"));
            Log.i("ContactService", "updated contact " + id);
            HTTPHead.handle200(socket.getOutputStream(), null, -1);
            socket.getOutputStream().flush();

        } catch (Exception ex) {
            fail(socket, "error updating contact " + id, ex);
        }

    }

    static void delete(HTTPHead head, Socket socket, Context context) throws Exception {

        String id = getId(head, socket);
        if (id == null)
            return;

        try {

            // The id is appended to the Contacts URI as given; a result of 0 rows answers 404.
            int rows = context.getContentResolver().delete(Uri.withAppendedPath(Contacts.CONTENT_URI, id), null, null);
            if (rows == 0) {
                notFound(socket, "contact " + id + " does not exist");
                return;
            }
            Log.i("ContactService", "deleted contact " + id);
            HTTPHead.handle200(socket.getOutputStream(), null, -1);
            socket.getOutputStream().flush();

        } catch (Exception ex) {
            fail(socket, "error deleting contact " + id, ex);
        }

    }

    static void photo(HTTPHead head, Socket socket, Context context, SharedPreferences prefs) throws Exception {

        String id = getId(head, socket);
        if (id == null)
            return;

        try {

            Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO },
                    Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] { id, Photo.CONTENT_ITEM_TYPE }, null);
            // Only the first photo row is read; no row leaves the blob null.
            byte[] photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
            cursor.close();
            // Bytes that cannot be decoded give a null bitmap and the same 404 as a missing photo.
            Bitmap bitmap = (photo == null) ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
            if (bitmap == null) {
                notFound(socket, "contact " + id + " has no photo");
                return;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The photo is always re-encoded as PNG, whatever format was stored; recycle frees the
            // pixels once they are encoded.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bitmap.recycle();
            Log.i("ContactService", "got photo for contact " + id);

            // The head is written here because it has Cache-Control public with the CacheTTL
            // preference (default 7200 seconds), while HTTPHead.handle always writes private,
            // max-age=0.
            BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
            bos.write(("HTTP/1.1 200 OK\n").getBytes("UTF-8"));
            bos.write((HTTPHead.getServerHeader() + "\n").getBytes("UTF-8"));
            bos.write((HTTPHead.getDateHeader(new Date()) + "\n").getBytes("UTF-8"));
            bos.write(("Content-Length: " + baos.size() + "\n").getBytes("UTF-8"));
            bos.write(("Content-Type: image/png\n").getBytes("UTF-8"));
            bos.write(("Cache-Control: " + "public, max-age=" + prefs.getInt("CacheTTL", 7200) + "\n").getBytes("UTF-8"));
            bos.write(("Access-Control-Allow-Origin: *\n").getBytes("UTF-8"));
            bos.write(("Connection: close\n").getBytes("UTF-8"));
            bos.write(("\n").getBytes("UTF-8"));
            bos.write(baos.toByteArray());
            bos.flush();

        } catch (Exception ex) {
            fail(socket, "error getting photo for contact " + id, ex);
        }

    }

}
