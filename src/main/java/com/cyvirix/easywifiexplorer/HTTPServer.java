/*
 * Serves a small HTTP API and the app's bundled web assets from the device over a plain
 * ServerSocket. startServer stores the credential settings, opens the socket and blocks in an
 * accept loop that hands each connection to a ServerWorker on a fixed pool of 128 threads. Each
 * worker runs handleRequest, which parses the request head, checks Basic credentials when enabled,
 * then routes on method and URI to a service class, the OPTIONS reply or the asset fallback, and
 * finally closes the socket. stopServer, called from another thread, closes the listening socket,
 * which makes accept throw and ends the loop.
 */
package com.cyvirix.easywifiexplorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HTTPServer {

	private Context context;
	
	private CameraPreview cp;
	
	/**
	 * Opened on the same preference file MainActivity uses; read here for CacheTTL and handed to
	 * the photo, icon and preview handlers.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Assigned by startServer and closed by stopServer; its closed state is what ends the accept
	 * loop.
	 */
	private ServerSocket server;
	
	/**
	 * Written by startServer before the socket opens and read by each worker in handleRequest.
	 */
	private boolean auth;
	private String username;
	private String password;
	
	/**
	 * Only stores references and opens preferences; nothing listens until startServer. cp is null
	 * when no camera is configured and is used only by the snapshot route.
	 */
	public HTTPServer(Context c, CameraPreview cp) {
		this.context = c;
		this.cp = cp;
		this.prefs = context.getSharedPreferences("EasyWifiExplorer", Context.MODE_PRIVATE);
		Log.i("HTTPServer", "HTTP server initialized");
	}

	/**
	 * Answers a CORS preflight with headers and no body; the allowed origin is built from the
	 * request's own Host header.
	 */
	private void handleOptions(HTTPHead head, Socket client) throws Exception {
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		out.println("HTTP/1.1 200 OK");
		out.println(HTTPHead.getServerHeader());
		out.println(HTTPHead.getDateHeader(new Date()));
		out.println("Cache-Control: private, max-age=0");
		// PUT and DELETE only from pages that this server itself served
		out.println("Access-Control-Allow-Origin: http://" + head.getHeaders().get("Host"));
		out.println("Access-Control-Allow-Methods: GET, PUT, DELETE");
		out.println("Access-Control-Allow-Headers: Content-Type, Content-Length");
		out.println("Connection: close");
		out.println();
		out.close();
	}
	
	/**
	 * Handlers get both the parsed head and the socket and write their own responses; ServerWorker
	 * closes the socket after this returns or throws.
	 */
	private void handleRequest(Socket client) throws Exception {		
		HTTPHead head = HTTPHead.parse(client.getInputStream());
		// check authentication
		if (auth) {
			Log.i("HTTPServer", "authenticating");
			String clientAuth = head.getHeaders().get("Authorization");
			Log.i("HTTPServer", "client sent authorization header");
			// Expected header value built from the stored credentials, e.g. username a and
			// password b give a:b, which encodes to Basic YTpi; NO_WRAP keeps it free of line
			// breaks so it can match the header exactly.
			String serverAuth =
					"Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
			Log.i("HTTPServer", "server calculated authorization header");
			// A missing Authorization header gives null, which equals rejects, so such a request
			// also gets the 401.
			if (!serverAuth.equals(clientAuth)) {
				Log.i("HTTPServer", "authentication denied");
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				out.println("HTTP/1.1 401 NOT AUTHORIZED");
				out.println(HTTPHead.getServerHeader());
				out.println(HTTPHead.getDateHeader(new Date()));
				out.println("Cache-Control: private, max-age=0");
				out.println("Access-Control-Allow-Origin: *");
				// This header makes browsers ask for credentials and retry with an Authorization
				// header.
				out.println("WWW-Authenticate: Basic realm=\"Easy Wifi Explorer\"");
				out.println("Connection: close");
				out.println();
				out.close();
				return;
			}
			Log.i("HTTPServer", "authentication succeeded");
		}
				
		// Routes are tried in order and the first match runs; methods and paths compare ignoring
		// case, and /api/clipboard/text is told apart only by PUT or GET. Any OPTIONS request goes
		// to handleOptions whatever its path, and every other request, including unknown API
		// paths, falls through to the asset lookup.
		if ("get".equalsIgnoreCase(head.getMethod()) && "/api/contacts/list".equalsIgnoreCase(head.getUri())) {
			ContactService.list(head, client, context);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/contacts/get".equalsIgnoreCase(head.getUri())) {
			ContactService.get(head, client, context);
		} else if ("post".equalsIgnoreCase(head.getMethod()) && "/api/contacts/create".equalsIgnoreCase(head.getUri())) {
			ContactService.create(head, client, context);
		} else if ("put".equalsIgnoreCase(head.getMethod()) && "/api/contacts/update".equalsIgnoreCase(head.getUri())) {
			ContactService.update(head, client, context);
		} else if ("delete".equalsIgnoreCase(head.getMethod()) && "/api/contacts/delete".equalsIgnoreCase(head.getUri())) {
			ContactService.delete(head, client, context);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/contacts/photo".equalsIgnoreCase(head.getUri())) {
			ContactService.photo(head, client, context, prefs);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/camera/preview".equalsIgnoreCase(head.getUri())) {
			CameraService.preview(head, client, context);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/camera/snapshot".equalsIgnoreCase(head.getUri())) {
			CameraService.snapshot(head, client, cp);
		} else if ("put".equalsIgnoreCase(head.getMethod()) && "/api/clipboard/text".equalsIgnoreCase(head.getUri())) {
			ClipboardService.putText(head, client, context);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/clipboard/text".equalsIgnoreCase(head.getUri())) {
			ClipboardService.getText(head, client, context);
		} else if ("delete".equalsIgnoreCase(head.getMethod()) && "/api/apps/delete".equalsIgnoreCase(head.getUri())) {
			AppService.delete(head, client, context);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/apps/list".equalsIgnoreCase(head.getUri())) {
			AppService.list(head, client, context);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/apps/icon".equalsIgnoreCase(head.getUri())) {
			AppService.icon(head, client, context, prefs);
		} else if ("put".equalsIgnoreCase(head.getMethod()) && "/api/files/upload".equalsIgnoreCase(head.getUri())) {
			FileService.upload(head, client, context);
		} else if ("put".equalsIgnoreCase(head.getMethod()) && "/api/files/rename".equalsIgnoreCase(head.getUri())) {
			FileService.rename(head, client);
		} else if ("put".equalsIgnoreCase(head.getMethod()) && "/api/files/newdirectory".equalsIgnoreCase(head.getUri())) {
			FileService.newDirectory(head, client);
		} else if ("delete".equalsIgnoreCase(head.getMethod()) && "/api/files/delete".equalsIgnoreCase(head.getUri())) {
			FileService.delete(head, client);
		} else if ("put".equalsIgnoreCase(head.getMethod()) && "/api/files/archivemultiple".equalsIgnoreCase(head.getUri())) {
			FileService.archiveMultiple(head, client);
		} else if ("delete".equalsIgnoreCase(head.getMethod()) && "/api/files/deletemultiple".equalsIgnoreCase(head.getUri())) {
			FileService.deleteMultiple(head, client);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/files/preview".equalsIgnoreCase(head.getUri())) {
			FileService.preview(head, client, context, prefs);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/files/download".equalsIgnoreCase(head.getUri())) {
			FileService.download(head, client);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/files/list".equalsIgnoreCase(head.getUri())) {
			FileService.list(head, client);
		} else if ("get".equalsIgnoreCase(head.getMethod()) && "/api/system/stats".equalsIgnoreCase(head.getUri())) {
			SystemService.getStats(head, client);
		} else if ("options".equalsIgnoreCase(head.getMethod())) {
			handleOptions(head, client);
		} else {
			handleResource(head, client);
		}
	}
	
	/**
	 * Maps the request path to a file under the app's assets: empty or / becomes index.html, and
	 * /css/app.css# becomes css/app.css. Content-Type is set only for html, js, css, png and jpg
	 * or jpeg names; other files go out without one.
	 */
	private void handleResource(HTTPHead head, Socket client) throws Exception {
		String uri = head.getUri();
		if (uri == null || uri.length() == 0 || uri.equals("/"))
			uri = "index.html";
		else {
			// strip off leading "/"
			if (uri.startsWith("/"))
				uri = uri.substring(1);
			// strip off trailing "#"
			if (uri.endsWith("#"))
				uri = uri.substring(0, uri.length() - 1);
		}
		Log.i("HTTPServer", "finding asset for uri " + uri);
		BufferedInputStream bis;
		try {
			bis = new BufferedInputStream(context.getAssets().open(uri));
		} catch (FileNotFoundException ex) {
			HTTPHead.handle404(client.getOutputStream());
			return;
		}
		BufferedOutputStream bos = new BufferedOutputStream(client.getOutputStream());
		bos.write(("HTTP/1.1 200 OK" + '\n').getBytes("UTF-8"));
		bos.write((HTTPHead.getServerHeader() + '\n').getBytes("UTF-8"));
		bos.write((HTTPHead.getDateHeader(new Date()) + '\n').getBytes("UTF-8"));
		if (uri.endsWith(".html"))
			bos.write(("Content-Type: text/html" + '\n').getBytes("UTF-8"));
		if (uri.endsWith(".js"))
			bos.write(("Content-Type: application/javascript" + '\n').getBytes("UTF-8"));
		if (uri.endsWith(".css"))
			bos.write(("Content-Type: text/css" + '\n').getBytes("UTF-8"));
		if (uri.endsWith(".png"))
			bos.write(("Content-Type: image/png" + '\n').getBytes("UTF-8"));
		if (uri.endsWith(".jpg") || uri.endsWith(".jpeg"))
			bos.write(("Content-Type: image/jpeg" + '\n').getBytes("UTF-8"));
		bos.write(("Content-Length: " + bis.available() + '\n').getBytes("UTF-8"));			
		// Browser cache lifetime in seconds from the CacheTTL preference, 7200 (two hours) when
		// unset.
		bos.write(("Cache-Control: public, max-age=" + prefs.getInt("CacheTTL", 7200) + '\n').getBytes("UTF-8"));
		bos.write(("Access-Control-Allow-Origin: *" + '\n').getBytes("UTF-8"));
		bos.write(("Connection: close" + '\n').getBytes("UTF-8"));
		bos.write(("\n").getBytes("UTF-8"));
		// Streams the asset in 32 KB chunks; the finally closes the asset stream even if writing
		// to the client fails.
		byte[] bytes = new byte[32768];
		int v = 0;
		try {
			while ((v = bis.read(bytes)) != -1)
				bos.write(bytes, 0, v);
			bos.flush();
			bos.close();
		} finally {
			bis.close();
		}
	}
	
	/**
	 * Blocks the calling thread until stopServer closes the socket, so it must run off the UI
	 * thread. Credentials are stored first so workers see them from the first request; the pool
	 * limits concurrent requests to 128, further accepted connections wait in the executor's
	 * queue, and 256 is the backlog of connections not yet accepted.
	 */
	public void startServer(int port, boolean auth, String username, String password) {
		Log.i("HTTPServer", "starting HTTP server");
		// initialize authentication
		this.auth = auth;
		this.username = username;
		this.password = password;
		
		// initialize executor service
		ExecutorService es = null;
		try {
			es = Executors.newFixedThreadPool(128);
			Log.i("HTTPServer", "initialized executor service");
		} catch (Exception e) {
			Log.e("HTTPServer", "error initializing executor service: " + e.getMessage());
			e.printStackTrace(System.err);
			return;
		}
		
		// start server socket
		try {
			server = new ServerSocket(port, 256);
			Log.i("HTTPServer", "listening on port " + port);
		} catch (Exception e) {
			Log.e("HttpServer", "error starting server: " + e.getMessage());
			e.printStackTrace(System.err);
			return;
		}

		// start accepting client connections
		while (true) {
			try {
				// accept client connection and pass to executor service
				es.submit(new ServerWorker(server.accept()));
			} catch (Exception e) {
				Log.e("HttpServer", "error handling client request: " + e.getMessage());
				e.printStackTrace(System.err);
				// if server socket is closed then stop listening on port
				if (server == null || server.isClosed())
					break;
			}
		}
	
		// shutdown executor service
		Log.i("HTTPServer", "shutting down executor service");
		// Lets already submitted workers finish but does not wait for them.
		es.shutdown();
		
		Log.i("HTTPServer", "server is stopped");
	}
	
	/**
	 * Only closes the listening socket; requests already being handled keep running. Does nothing
	 * when the server was never started.
	 */
	public void stopServer() {
		Log.i("HTTPServer", "stopping HTTP server");
		try {
			if (server != null)
				server.close();
		} catch (Exception e) {
			Log.e("HTTPServer", "error stopping server: " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * One worker per accepted connection; run closes the client socket in its finally, so the
	 * socket is closed even when a handler throws.
	 */
	class ServerWorker implements Runnable {
		
		private Socket client;
		
		private ServerWorker(Socket client) {
			this.client = client;
		}
		
		@Override
		public void run() {
			try {
				handleRequest(client);
			} catch (Exception e) {
				Log.e("ServerWorker", "error handling client request: " + e.getMessage());
				e.printStackTrace(System.err);
			} finally {
				try {
					client.close();
				} catch (Exception e) {
					Log.w("ServerWorker", "error closing client socket: " + e.getMessage());
					e.printStackTrace(System.err);
				}					
			}
		}
		
	}
	
}
