/*
 * Serves the file-manager requests of the embedded HTTP server. Each static handler reads query
 * parameters and headers from an HTTPHead, checks them, acts on the file system and writes a raw
 * HTTP response to the client socket, either through HTTPHead's handle200/400/404/500 helpers or
 * as hand-written header lines. Archive creation is handed to a shared cached thread pool, so that
 * request is answered before the zip is written; install-after-upload starts its own thread to
 * open the package installer. Listings are filtered by CustomFilenameFilter and sorted by one of
 * three comparators that put directories ahead of files. Download and preview close their buffered
 * stream, which also closes the socket's output stream; the other handlers only flush.
 */
package com.cyvirix.easywifiexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class FileService {
	/**
	 * Shared by every archive request; a cached pool reuses an idle thread or starts a new one per
	 * task, so several archives can be built at the same time.
	 */
	private static ExecutorService executor; 
	
	static {
		// Looper.prepare attaches a message queue to whichever thread first loads this class;
		// Android allows one Looper per thread and throws on a second call, so this class must
		// first be loaded on a thread that has none.
		Looper.prepare();
		executor = Executors.newCachedThreadPool();
	}
	
	/**
	 * Checks path, name and names, refuses to overwrite an existing file, then queues an
	 * ArchiveWorker and answers 200 at once, so a 200 means only that the job was queued and the
	 * outcome of zipping is only logged. Example: path=/sdcard, name=a.zip, names="x.txt, pics"
	 * zips /sdcard/x.txt and /sdcard/pics into /sdcard/a.zip.
	 */
	static void archiveMultiple(HTTPHead head, Socket client) throws Exception {
		String path = head.getParameters().get("path");
		if (path==null || path.length()==0) {
			Log.e("FileService", "empty input parameter 'path'");
			// A missing or empty parameter ends the request with 400 before anything on disk is
			// touched; the same pattern guards each parameter below.
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		String name = head.getParameters().get("name");
		if (name==null || name.length()==0) {
			Log.e("FileService", "empty input parameter 'name'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		String names = head.getParameters().get("names");
		if (names==null || names.length()==0) {
			Log.e("FileService", "empty input parameter 'names'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		final File file = new File(path, name);
		if (file.exists()) {
			Log.e("FileService", "file " + path + "/" + name + " already exists");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		
		/* create archive */
		executor.submit(new ArchiveWorker(file, names, path));
		
		Log.i("FileService", "creating archive " + file.getAbsolutePath() + "...");
		// No content type and a length of -1 are passed, and nothing is written after the headers.
		HTTPHead.handle200(client.getOutputStream(), null, -1);
		client.getOutputStream().flush();
		return;
	}
	
	/**
	 * Deletes one file or folder given by its full path. An empty path is 400, a path that does
	 * not exist is 404, and any exception from ServiceUtilities.delete becomes 500 with the stack
	 * trace printed to stderr.
	 */
	static void delete(HTTPHead head, Socket client) throws Exception {
		String path = head.getParameters().get("path");
		if (path==null || path.length()==0) {
			Log.e("FileService", "empty input parameter 'path'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		final File file = new File(path);
		if (!file.exists()) {
			Log.e("FileService", path + " does not exist");
			HTTPHead.handle404(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		
		/* delete file/folder recursively */
		try {
			ServiceUtilities.delete(file);
			
			Log.i("FileService", "deleted " + path);
			HTTPHead.handle200(client.getOutputStream(), null, -1);
			client.getOutputStream().flush();
		} catch (Exception ex) {
			Log.e("FileService", "error deleting " + path + ": " + ex.getMessage());
			ex.printStackTrace(System.err);
			HTTPHead.handle500(client.getOutputStream());
			client.getOutputStream().flush();
		}
		return;
	}
	
	/**
	 * Deletes every comma-separated entry of names under path and keeps going after a failure, so
	 * one bad entry does not stop the others. ok turns false on a missing entry or a thrown
	 * exception, and then the reply is 500 even though the other entries are already gone.
	 * Example: names="a.txt,b.txt" with b.txt missing deletes a.txt and answers 500.
	 */
	static void deleteMultiple(HTTPHead head, Socket client) throws Exception {
		String path = head.getParameters().get("path");
		if (path==null || path.length()==0) {
			Log.e("FileService", "empty input parameter 'path'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		String names = head.getParameters().get("names");
		if (names==null || names.length()==0) {
			Log.e("FileService", "empty input parameter 'names'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		boolean ok = true;
		// StringTokenizer returns no empty tokens, so "a,,b" or a trailing comma yields only a and
		// b; trim then drops spaces around each name.
		StringTokenizer tokenizer = new StringTokenizer(names, ","); 
		while (tokenizer.hasMoreTokens()) {
			final File file = new File(path, tokenizer.nextToken().trim());
			if (!file.exists()) {
				Log.w("FileService", "file " + file.getAbsolutePath() + " does not exist");
				ok = false;
				continue;
			}
		
			/* delete file/folder recursively */
			try {
				ServiceUtilities.delete(file);
				Log.i("FileService", "deleted " + file.getAbsolutePath());
			} catch (Exception ex) {
				Log.e("FileService", "error deleting " + file.getAbsolutePath() + ": " + ex.getMessage());
				ex.printStackTrace(System.err);
				ok = false;
			}
		}
		
		if (ok==true) {
			Log.i("FileService", "deleted all files ok");
			HTTPHead.handle200(client.getOutputStream(), null, -1);
			client.getOutputStream().flush();
		} else {
			Log.w("FileService", "1 or more files could not be deleted");
			HTTPHead.handle500(client.getOutputStream());
			client.getOutputStream().flush();
		}
	}
	
	/**
	 * Sends a file whole with 200, or only a byte slice with 206 when a Range header in bytes=
	 * form is present. Headers are written by hand with \n line ends. A Content-Type line is added
	 * only for png, jpg/jpeg, mp4, ogg/ogv and webm names; other files go out without one.
	 */
	static void download(HTTPHead head, Socket client) throws Exception {
		String path = head.getParameters().get("path");
		if (path==null || path.length()==0) {
			Log.e("FileService", "empty input parameter 'path'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		final File file = new File(path);
		if (!file.exists()) {
			Log.e("FileService", "file " + path + " does not exist");
			HTTPHead.handle404(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		
		/* return the file as byte stream */
		boolean requestRange = false;
		long startRange = -1;
		long endRange = -1;
		
		/* check to see if we get a range request, process range request */
		String rangeHeader = head.getHeaders().get("Range");
		// The prefix is matched ignoring case, and the leading six characters "bytes=" are cut
		// off; a header in any other unit is ignored and the whole file is sent.
		if (rangeHeader != null) {
			Log.i("FileService", "detected range request");
			if (rangeHeader.toLowerCase().startsWith("bytes=")) {
				String range = rangeHeader.substring(6);
				// The first dash picks the shape. For a 1000-byte file, "-100" means the last 100
				// bytes (900-999), "200-" means 200 to the end (200-999) and "0-49" is taken as
				// given. Text with no dash falls back to a whole-file reply, and a number that
				// fails to parse throws NumberFormatException out of download.
				int index = range.indexOf("-");
				if (index == -1) {
					requestRange = false;
				} else if (index == 0) {
					startRange = file.length() - Long.parseLong(range.substring(1));
					endRange = file.length() - 1;
					requestRange = true;
				} else if (index == range.length() - 1) {
					startRange = Long.parseLong(range.substring(0, range.length() - 1));
					endRange = file.length() - 1;
					requestRange = true;
				} else {
					startRange = Long.parseLong(range.substring(0, index));
					endRange = Long.parseLong(range.substring(index + 1));
					requestRange = true;
				}
			}
		}
		
		if (requestRange==true) {
			/* return partial content for range request */
			BufferedOutputStream bos = new BufferedOutputStream(client.getOutputStream());
			
			/* first write headers */
			bos.write("HTTP/1.1 206 PARTIAL CONTENT\n".getBytes("UTF-8"));
			bos.write((HTTPHead.getServerHeader() + "\n").getBytes("UTF-8"));
			bos.write((HTTPHead.getDateHeader(new Date()) + "\n").getBytes("UTF-8"));
			// Both ends are inclusive, so the range 0-49 gives a length of 50.
			bos.write(("Content-Length: " + (endRange - startRange + 1) + "\n").getBytes("UTF-8"));
			bos.write(("Content-Range: bytes " + startRange + "-" + endRange + "/" + file.length() + "\n").getBytes("UTF-8"));
			bos.write(("Content-Disposition: attachment; filename=\"" + file.getName() + "\"\n").getBytes("UTF-8"));
			bos.write(("Cache-Control: " + "private, max-age=0" + "\n").getBytes("UTF-8"));
			bos.write(("Access-Control-Allow-Origin: *\n").getBytes("UTF-8"));
			bos.write(("Accept-Ranges: bytes\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".png"))
				bos.write(("Content-Type: image/png\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".jpeg"))
				bos.write(("Content-Type: image/jpeg\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".mp4"))
				bos.write(("Content-Type: video/mp4\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".ogg") || file.getName().toLowerCase().endsWith(".ogv"))
				bos.write(("Content-Type: video/ogg\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".webm"))
				bos.write(("Content-Type: video/webm\n").getBytes("UTF-8"));
			bos.write(("Connection: close\n").getBytes("UTF-8"));
			bos.write(("\n").getBytes("UTF-8"));
			
			/* write actual data */
			byte[] buf = new byte[32 * 1024];
			// RandomAccessFile is used here so the read can start at startRange with seek instead
			// of skipping through a stream.
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				raf.seek(startRange);
				// remainingBytesToWrite counts what the slice still needs. When a read overshoots,
				// it drops to zero or below, and remaining + count is the part of this buffer that
				// belongs to the slice. Example: 50 bytes wanted, the first read returns 32768,
				// remaining becomes -32718, and 50 bytes are written. Reading also stops at end of
				// file.
				long remainingBytesToWrite = endRange - startRange + 1;
				for (;;) {
					int count = raf.read(buf);
					if (count <= 0)
						break;
					remainingBytesToWrite -= count;
					if (remainingBytesToWrite <= 0) {
						bos.write(buf, 0, (int) remainingBytesToWrite + count);
						break;
					} else {
						bos.write(buf, 0, count);
					}
				}
			} finally {
				raf.close();
			}
			
			// close on the buffered stream also closes the socket's output stream, so nothing more
			// can be sent on this connection.
			bos.flush();
			bos.close();
			
			Log.i("FileService", "downloaded file " + path + " (range)");
		} else {
			BufferedOutputStream bos = new BufferedOutputStream(client.getOutputStream());
			
			/* first write headers */
			bos.write(("HTTP/1.1 200 OK\n").getBytes("UTF-8"));
			bos.write((HTTPHead.getServerHeader() + "\n").getBytes("UTF-8"));
			bos.write((HTTPHead.getDateHeader(new Date()) + "\n").getBytes("UTF-8"));
			bos.write(("Content-Length: " + file.length() + "\n").getBytes());
			bos.write(("Content-Disposition: attachment; filename=\"" + file.getName() + "\"\n").getBytes("UTF-8"));
			bos.write(("Cache-Control: " + "private, max-age=0" + "\n").getBytes("UTF-8"));
			bos.write(("Access-Control-Allow-Origin: *\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".png"))
				bos.write(("Content-Type: image/png\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".jpeg"))
				bos.write(("Content-Type: image/jpeg\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".mp4"))
				bos.write(("Content-Type: video/mp4\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".ogg") || file.getName().toLowerCase().endsWith(".ogv"))
				bos.write(("Content-Type: video/ogg\n").getBytes("UTF-8"));
			if (file.getName().toLowerCase().endsWith(".webm"))
				bos.write(("Content-Type: video/webm\n").getBytes("UTF-8"));
			bos.write(("Connection: close\n").getBytes("UTF-8"));
			bos.write(("\n").getBytes());
			
			/* write actual data */
			byte[] buf = new byte[32 * 1024];
			// Copies the whole file in 32 KB chunks until read reports end of stream; the socket
			// stream is flushed and closed inside the try, and the file stream is closed in
			// finally.
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			try {
				for (;;) {
					int count = bis.read(buf);
					if (count <= 0)
						break;
					bos.write(buf, 0, count);
				}
				bos.flush();
				bos.close();
			} finally {
				bis.close();
			}
		}
		
		// Runs after either branch, so a range download logs two lines.
		Log.i("FileService", "downloaded file " + path);
	}
	
	/**
	 * Returns a JSON array of the entries of directory, or of the external storage root when that
	 * parameter is absent. Each entry has its absolute path, name, directory flag, length and
	 * last-modified time in milliseconds since the epoch. A directory that is missing or
	 * unreadable makes listFiles return null, which yields []. The JSON is built by hand, and
	 * JSONObject.quote escapes the two string fields.
	 */
	static void list(HTTPHead head, Socket client) throws Exception {
		String directory = head.getParameters().get("directory");
		if (directory==null) /* default is EXTERNAL_STORAGE */
			directory = Environment.getExternalStorageDirectory().getAbsolutePath();
		String search = head.getParameters().get("search");
		
		/* generate json response */
		StringBuilder json = new StringBuilder();
		json.append("[");
		
		File dir = new File(directory);
		final ArrayList<File> files = new ArrayList<File>();
		// The filter drops names that do not contain search before sorting, so sorting sees only
		// the matches.
		File[] list_files = dir.listFiles(new CustomFilenameFilter(search));
		if (list_files!=null)
			for (File f : list_files)
				files.add(f);
		
		/* sort files */
		String sort = head.getParameters().get("sort");
		Log.i("FileService", "sorting files by " + sort);
		String order = head.getParameters().get("order");
		Log.i("FileService", "sorting files using order " + order);
		// Only "desc" in any letter case reverses the order. Sort keys differ: "name" is matched
		// ignoring case, while "size" and "modified" must match exactly. Any other or missing sort
		// value keeps the order listFiles returned.
		int orderNr = 1; /* default is asc */
		if ("desc".equalsIgnoreCase(order)) orderNr = -1;
		
		/* sort by name */
		if ("name".equalsIgnoreCase(sort))
			Collections.sort(files, new FileNameComparator(orderNr));
		
		/* sort by size */
		if ("size".equals(sort))
			Collections.sort(files, new FileSizeComparator(orderNr));
		
		/* sort by modified */
		if ("modified".equals(sort))
			Collections.sort(files, new FileModifiedComparator(orderNr));
		
		// count puts the comma separator before every entry except the first.
		int count = 0;
		for (File f : files) {
			if (count > 0) json.append(", ");
			
			json.append("{");
			json.append("\"path\": ");
			json.append(JSONObject.quote(f.getAbsolutePath()));
			json.append(", ");
			json.append("\"name\": ");
			json.append(JSONObject.quote(f.getName()));
			json.append(", ");
			json.append("\"directory\": ");
			json.append(f.isDirectory());
			json.append(", ");
			json.append("\"size\": ");
			json.append(f.length());
			json.append(", ");
			json.append("\"modified\": ");
			json.append(f.lastModified());
			json.append("}");
			count++;
		}
		json.append("]");
		
		Log.i("FileService", "got file list with " + files.size() + " items");
		// Content length is taken from the encoded bytes, not from the string length, because
		// non-ASCII names take several bytes in UTF-8.
		byte[] body = json.toString().getBytes("UTF-8");
		HTTPHead.handle200(client.getOutputStream(), "application/json", body.length);
		client.getOutputStream().write(body);
		client.getOutputStream().flush();
		return;
	}
	
	/**
	 * Creates the single directory path/name. An existing target is 400, and a false result from
	 * mkdir is 500; mkdir creates no missing parent folders, so a path that does not exist also
	 * ends in 500.
	 */
	static void newDirectory(HTTPHead head, Socket client) throws Exception {
		String path = head.getParameters().get("path");
		if (path==null || path.length()==0) {
			Log.e("FileService", "empty input parameter 'path'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		String name = head.getParameters().get("name");
		if (name==null || name.length()==0) {
			Log.e("FileService", "empty input parameter 'name'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		final File targetDirectory = new File(path, name);
		if (targetDirectory.exists()) {
			Log.e("FileService", "target directory " + targetDirectory.getAbsolutePath() + " already exists");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		
		/* create the directory */
		boolean ok = targetDirectory.mkdir();
		if (ok==true) {
			Log.i("HTTPServer", "created directory " + name + " under " + path);
			HTTPHead.handle200(client.getOutputStream(), null, -1);
			client.getOutputStream().flush();
		} else {
			Log.e("HTTPServer", "error creating directory " + name + " under " + path);
			HTTPHead.handle500(client.getOutputStream());
			client.getOutputStream().flush();
		}
	}
	
	/**
	 * Sends a thumbnail for png, jpg/jpeg and the video types, chosen by the path's ending
	 * ignoring case; any other type gets 404. size is passed to ServiceUtilities as both width and
	 * height. Images are re-encoded in their own format at quality 100, and video frames always as
	 * PNG. Every 200 reply carries a public Cache-Control whose max-age comes from the CacheTTL
	 * preference, 7200 seconds when it is unset.
	 */
	static void preview(HTTPHead head, Socket client, Context context, SharedPreferences prefs) throws Exception {
		String path = head.getParameters().get("path");
		if (path==null || path.length()==0) {
			Log.e("FileService", "empty input parameter 'path'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		final File file = new File(path);
		if (!file.exists()) {
			Log.e("FileService", "file " + path + " does not exist");
			HTTPHead.handle404(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		int size = 0;
		try {
			 // A missing size gives parseInt a null and throws NumberFormatException, which this
			 // catch turns into 400 like any non-numeric value.
			 size = Integer.parseInt(head.getParameters().get("size"));
		} catch (Exception ex) {
			Log.e("FileService", "error parsing input parameter 'size'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		
		/* generate preview */
		if (path.toLowerCase().endsWith(".png")) {
			/* detect PNG image format */
			Log.i("FileService", "detected PNG image format");
			
			/* generate thumbnail */
			Bitmap bitmap = ServiceUtilities.createImageThumbnail(file, size, size, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect here; with JPEG below, 100
			// asks for the highest quality.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			// The encoded bytes already live in baos, so the bitmap's memory can be released
			// before anything is sent.
			bitmap.recycle();
			
			/* send to browser */
			BufferedOutputStream bos = new BufferedOutputStream(client.getOutputStream());
			
			bos.write(("HTTP/1.1 200 OK\n").getBytes("UTF-8"));
			bos.write((HTTPHead.getServerHeader() + "\n").getBytes("UTF-8"));
			bos.write((HTTPHead.getDateHeader(new Date()) + "\n").getBytes("UTF-8"));
			// The body is fully encoded before the headers go out, which is what lets
			// Content-Length be exact.
			bos.write(("Content-Length: " + baos.size() + "\n").getBytes("UTF-8"));
			bos.write(("Content-Type: image/png\n").getBytes("UTF-8"));
			bos.write(("Cache-Control: " + "public, max-age=" + prefs.getInt("CacheTTL", 7200) + "\n").getBytes("UTF-8"));
			bos.write(("Access-Control-Allow-Origin: *\n").getBytes("UTF-8"));
			bos.write(("Connection: close\n").getBytes("UTF-8"));
			bos.write(("\n").getBytes("UTF-8"));
			
			/* write actual data */
			bos.write(baos.toByteArray());
			baos.close();
			bos.flush();
			bos.close();
		}
			
		else if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
			/* detect JPEG image format */
			Log.i("FileService", "detected JPEG image format");
			
			/* generate thumbnail */
			Bitmap bitmap = ServiceUtilities.createImageThumbnail(file, size, size, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			bitmap.recycle();
			
			/* send to browser */
			BufferedOutputStream bos = new BufferedOutputStream(client.getOutputStream());
			
			bos.write(("HTTP/1.1 200 OK\n").getBytes("UTF-8"));
			bos.write((HTTPHead.getServerHeader() + "\n").getBytes("UTF-8"));
			bos.write((HTTPHead.getDateHeader(new Date()) + "\n").getBytes("UTF-8"));
			bos.write(("Content-Length: " + baos.size() + "\n").getBytes("UTF-8"));
			bos.write(("Content-Type: image/jpeg\n").getBytes("UTF-8"));
			bos.write(("Cache-Control: " + "public, max-age=" + prefs.getInt("CacheTTL", 7200) + "\n").getBytes("UTF-8"));
			bos.write(("Access-Control-Allow-Origin: *\n").getBytes("UTF-8"));
			bos.write(("Connection: close\n").getBytes("UTF-8"));
			bos.write(("\n").getBytes("UTF-8"));
			
			/* write actual data */
			bos.write(baos.toByteArray());
			baos.close();
			bos.flush();
			bos.close();
		}
			
		else if (path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".ogg") || path.toLowerCase().endsWith(".ogv") || path.toLowerCase().endsWith(".webm")) {
			/* detect video format */
			Log.i("FileService", "detected video format");
			
			try {
				// Any exception in this block, whether from building the frame, encoding it or
				// writing it, switches to the bundled file icon in the catch below.
				Bitmap bitmap = ServiceUtilities.createVideoThumbnail(file, size, size, false);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bitmap.recycle();
				Log.i("FileService", "got file thumbnail for" + path);
				
				/* send to browser */
				BufferedOutputStream bos = new BufferedOutputStream(client.getOutputStream());
				
				bos.write(("HTTP/1.1 200 OK\n").getBytes("UTF-8"));
				bos.write((HTTPHead.getServerHeader() + "\n").getBytes("UTF-8"));
				bos.write((HTTPHead.getDateHeader(new Date()) + "\n").getBytes("UTF-8"));
				bos.write(("Content-Length: " + baos.size() + "\n").getBytes("UTF-8"));
				bos.write(("Content-Type: image/png\n").getBytes("UTF-8"));
				bos.write(("Cache-Control: " + "public, max-age=" + prefs.getInt("CacheTTL", 7200) + "\n").getBytes("UTF-8"));
				bos.write(("Access-Control-Allow-Origin: *\n").getBytes("UTF-8"));
				bos.write(("Connection: close\n").getBytes("UTF-8"));
				bos.write(("\n").getBytes("UTF-8"));
				
				/* write actual data */
				bos.write(baos.toByteArray());
				baos.close();
				bos.flush();
				bos.close();
			} catch (Exception ex) {
				Log.w("FileService", "error getting video thumbnail: " + ex.getMessage());
				ex.printStackTrace(System.err);
				
				/* get default asset as file type thumbnail */
				InputStream asset = context.getAssets().open("img/file_" + size + ".png");
				Bitmap bitmap = BitmapFactory.decodeStream(asset);
				asset.close();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bitmap.recycle();
				Log.i("FileService", "got file thumbnail for" + path);
				
				/* send to browser */
				BufferedOutputStream bos = new BufferedOutputStream(client.getOutputStream());
				
				bos.write(("HTTP/1.1 200 OK\n").getBytes("UTF-8"));
				bos.write((HTTPHead.getServerHeader() + "\n").getBytes("UTF-8"));
				bos.write((HTTPHead.getDateHeader(new Date()) + "\n").getBytes("UTF-8"));
				bos.write(("Content-Length: " + baos.size() + "\n").getBytes("UTF-8"));
				bos.write(("Content-Type: image/png\n").getBytes("UTF-8"));
				bos.write(("Cache-Control: " + "public, max-age=" + prefs.getInt("CacheTTL", 7200) + "\n").getBytes("UTF-8"));
				bos.write(("Access-Control-Allow-Origin: *\n").getBytes("UTF-8"));
				bos.write(("Connection: close\n").getBytes("UTF-8"));
				bos.write(("\n").getBytes("UTF-8"));
				
				/* write actual data */
				bos.write(baos.toByteArray());
				baos.close();
				bos.flush();
				bos.close();
			}
		}
			
		else {
			Log.w("FileService", "unknown file format for " + path);
			HTTPHead.handle404(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
	}
	
	/**
	 * Renames or moves path to newpath. A missing source or an existing target answers 400 before
	 * any change is tried; File.renameTo reports most failures by returning false, which becomes
	 * 500.
	 */
	static void rename(HTTPHead head, Socket client) throws Exception {
		/* get the paths */
		String path = head.getParameters().get("path");
		if (path==null || path.length()==0) {
			Log.e("FileService", "empty input parameter 'path'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		String newpath = head.getParameters().get("newpath");
		if (newpath==null || newpath.length()==0) {
			Log.e("FileService", "empty input parameter 'newpath'");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		final File source = new File(path);
		if (source.exists()==false) {
			Log.e("FileService", "source " + path + " does not exist");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		final File target = new File(newpath);
		if (target.exists()==true) {
			Log.e("FileService", "target " + newpath + " already exists");
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		
		/* do the rename */
		boolean ok = source.renameTo(target);
		if (ok==true) {
			Log.i("HTTPServer", "renamed " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
			HTTPHead.handle200(client.getOutputStream(), null, -1);
			client.getOutputStream().flush();
		} else {
			Log.e("HTTPServer", "error renaming " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
			HTTPHead.handle500(client.getOutputStream());
			client.getOutputStream().flush();
		}
	}
	
	/**
	 * Copies the request body from the socket into a file: path/name normally, or name inside the
	 * app's external cache directory when install=true, after which it asks the system to open
	 * that file as an Android package. The expected length comes from the X-Content-Length header,
	 * not Content-Length. The 200 is sent only after the file is closed.
	 */
	static void upload(HTTPHead head, final Socket client, final Context context) throws Exception {
		/* get headers */
		final String path = head.getParameters().get("path");
		if (path == null) {
			/* 400 BAD REQUEST */
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		
		/* get file name */
		final String name = head.getParameters().get("name");
		if (name == null) {
			/* 400 BAD REQUEST */
			HTTPHead.handle400(client.getOutputStream());
			client.getOutputStream().flush();
			return;
		}
		
		/* detect if we are also trying to install the file (update) */
		final long contentLength = Long.parseLong(head.getHeaders().get("X-Content-Length"));
		String install = head.getParameters().get("install");
		File file = null;
		if ("true".equalsIgnoreCase(install)) {
			/* store file in getExternalCacheDir() */
			Log.i("FileService", "requested to install after upload, storing in " + context.getExternalCacheDir());
			file = new File(context.getExternalCacheDir(), name);
			// Both paths are compared in canonical form, so a name like ../x.apk that would land
			// outside the cache directory is refused with 400.
			if (!isInsideDirectory(context.getExternalCacheDir(), file)) {
				Log.e("FileService", "invalid file name " + name + " for install");
				HTTPHead.handle400(client.getOutputStream());
				client.getOutputStream().flush();
				return;
			}
		} else {
			/* standard upload to specified path */
			Log.i("FileService", "normal upload, storing in " + path);
			file = new File(path, name);
		}
		
		byte[] buf = new byte[32 * 1024];
		
		/* receive the request body and write to file */
		long totalRead = 0;		
		// append false truncates any existing file of the same name instead of adding to it.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, false /* !append */));
		BufferedInputStream bis = new BufferedInputStream(client.getInputStream());
		try {
			for (;;) {
				int count = bis.read(buf);
				if (count==-1)
					break;
				bos.write(buf, 0, count);
				totalRead += count;
				Log.d("FileService", "upload progress " + totalRead + " / " + contentLength);
				// The check comes after the write, so the last chunk is written whole even if it
				// takes totalRead past contentLength; end of stream also ends the loop.
				if (totalRead >= contentLength)
					break;
			}

			Log.d("FileService", "upload completed");
			bos.flush();
		} finally {
			// Only the file stream is closed; bis wraps the socket's input stream, and closing it
			// would close the socket too.
			bos.close();
		}
		
		HTTPHead.handle200(client.getOutputStream(), null, -1);
		client.getOutputStream().flush();
		
		
		/* if upload is flagged as 'install us', then install the uploaded APK */
		if ("true".equalsIgnoreCase(install)) {
			Log.i("FileService", "requested to install " + name + "");
			// The installer intent starts on a new thread after the response has been flushed. It
			// rebuilds the cache path from name, which is the same file checked and written above;
			// any exception is only logged.
			new Thread() {
	            public void run() {
	                try {
	                	Intent intent = new Intent(Intent.ACTION_VIEW);
	                	intent.setDataAndType(Uri.fromFile(new File(context.getExternalCacheDir(), name)), "application/vnd.android.package-archive");
	                	context.startActivity(intent);
	                } catch (Exception ex) {
	                	Log.e("FileService", "error installing " + name + ": " + ex.getMessage());
	                	ex.printStackTrace(System.err);
	                }
	            }
	        }.start();
		}
	}
	
	/**
	 * Turns both paths into canonical form, which resolves .. and symbolic links, then tests
	 * whether file's path starts with base's path plus a trailing separator. The separator stops a
	 * sibling such as /cache2/x from passing for base /cache, and base itself (/cache against
	 * /cache/) is rejected. A null base is replaced by new File("") instead of throwing.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = (base == null ? new File("") : base).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Runs on the shared executor and zips every comma-separated entry under path into file.
	 * Missing entries are logged and skipped. An exception while adding one entry is printed and
	 * the loop moves on, so the archive holds whatever could be added. Failures are never reported
	 * to the client, which was already answered.
	 */
	static class ArchiveWorker implements Runnable {
		private File file;
		private String names;
		private String path;
		
		public ArchiveWorker(File file, String names, String path) {
			this.file = file;
			this.names = names;
			this.path = path;
		}
		
		@Override
		public void run() {
			try {
				// Opening the FileOutputStream creates the archive file at once, before any entry
				// is added.
				final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
				StringTokenizer tokenizer = new StringTokenizer(names, ","); 
				while (tokenizer.hasMoreTokens()) {
					// Entries are split and trimmed the same way as in deleteMultiple, so empty
					// tokens and surrounding spaces are dropped.
					File entry = new File(path, tokenizer.nextToken().trim());
					if (!entry.exists()) {
						Log.w("FileService", "file " + entry.getAbsolutePath() + " does not exist, ignoring from archive");
						continue;
					}
					Log.i("FileService", "adding file " + entry.getAbsolutePath() + " to archive");
					try {
						ServiceUtilities.addToArchive(entry, "", out);
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
					}
				}
				// close finishes the zip by writing its central directory and then closes the
				// file.
				out.close();
				
				Log.i("FileService", "created archive " + file.getAbsolutePath());
			} catch (Exception ex) {
				Log.e("FileService", "error creating archive: " + ex.getMessage());
			}
		}
	};
	
	/**
	 * Accepts every name when search is null or empty; otherwise it accepts names that contain
	 * search anywhere, ignoring case. For example, search "IMG" matches both "img_01.jpg" and
	 * "my_img.png".
	 */
	static class CustomFilenameFilter implements FilenameFilter {
		private String search;
		
		CustomFilenameFilter(String search) {
			this.search = search;
		}
		
		public boolean accept(File directory, String name) {
			if (search==null || search.length()==0)
				return true;
			return name.toLowerCase().contains(search.toLowerCase());
		}
	};
	
	/**
	 * Puts directories before files whatever the order, then compares names ignoring case; order 1
	 * is ascending and -1 descending, and it applies only within each group. Example with order
	 * -1: folders b, a come first, then files z.txt, y.txt.
	 */
	static class FileNameComparator implements Comparator<File> {
		private int order = 1;
		
		private FileNameComparator(int order) {
			this.order = order;
		}
		
		@Override
		public int compare(File lhs, File rhs) {
			if (lhs.isDirectory() && rhs.isDirectory())
				return order * lhs.getName().compareToIgnoreCase(rhs.getName());
			else if (rhs.isDirectory())
				return 1;
			else if (lhs.isDirectory())
				return -1;
			return order * lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	};
	
	/**
	 * Keeps directories ahead of files, then compares lengths inside each group, multiplied by
	 * order so -1 puts the largest first.
	 */
	static class FileSizeComparator implements Comparator<File> {
		private int order = 1;
		
		private FileSizeComparator(int order) {
			this.order = order;
		}
		
		@Override
		public int compare(File lhs, File rhs) {
			// Boxing to Long allows compareTo, which compares the values directly instead of
			// subtracting them, so large lengths cannot overflow an int result.
			final Long _lhs = lhs.length();
			final Long _rhs = rhs.length();
			
			if (lhs.isDirectory() && rhs.isDirectory())
				return order * _lhs.compareTo(_rhs);
			else if (rhs.isDirectory())
				return 1;
			else if (lhs.isDirectory())
				return -1;
			return order * _lhs.compareTo(_rhs);
		}
	};
	
	/**
	 * Same grouping as the other comparators, with last-modified times as the key; with order 1
	 * the oldest entry of each group comes first, and -1 puts the newest first.
	 */
	static class FileModifiedComparator implements Comparator<File> {
		private int order = 1;
		
		private FileModifiedComparator(int order) {
			this.order = order;
		}
		
		@Override
		public int compare(File lhs, File rhs) {
			// lastModified gives milliseconds since the epoch, or 0 when the time cannot be read,
			// so such entries sort as the oldest.
			final Long _lhs = lhs.lastModified();
			final Long _rhs = rhs.lastModified();
			
			if (lhs.isDirectory() && rhs.isDirectory())
				return order * _lhs.compareTo(_rhs);
			else if (rhs.isDirectory())
				return 1;
			else if (lhs.isDirectory())
				return -1;
			return order * _lhs.compareTo(_rhs);
		}
	};
}
