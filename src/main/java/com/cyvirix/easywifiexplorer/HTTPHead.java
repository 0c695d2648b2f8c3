/*
 * Parses the head of an HTTP request from a stream and writes the heads of responses. parse reads
 * the request line, decodes the query string into parameters, and reads header lines up to the
 * first empty one, leaving any body unread. The handle methods write a status line, Server, Date,
 * optional type and length, fixed cache, CORS and Connection headers, then a blank line, all
 * ending in bare \n.
 */
package com.cyvirix.easywifiexplorer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
  *
  * The head of an HTTP request (request line, query parameters, header fields) and the status
  * lines the services answer with.
  *
  */

public class HTTPHead {

	private String method;
	private String uri;
	/**
	 * When a key repeats in the query, the last value wins.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * Header names match regardless of case, so "range" finds "Range"; a repeated header keeps its
	 * last value.
	 */
	private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/* reads byte by byte, so that the request body stays in the stream for the service */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Each \r is dropped, so both CRLF and LF endings work. End of stream returns what was
		// read, so a closed stream ends the header loop with an empty line.
		while ((b = in.read()) != -1 && b != '\n')
			if (b != '\r')
				line.write(b);
		return line.toString("UTF-8");
	}

	static HTTPHead parse(InputStream in) throws IOException {
		HTTPHead head = new HTTPHead();
		// An empty request line gives method "" and target "/".
		String[] request = readLine(in).split(" ");
		head.method = request[0];
		String target = (request.length > 1) ? request[1] : "/";
		int query = target.indexOf('?');
		head.uri = (query == -1) ? target : target.substring(0, query);
		if (query != -1)
			for (String pair : target.substring(query + 1).split("&")) {
				int index = pair.indexOf('=');
				// Pairs without '=' or with an empty name are skipped. URLDecoder turns '+' into a
				// space and %2B into '+', so %2B41+1 becomes "+41 1".
				if (index > 0)
					head.parameters.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
							URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			int index = line.indexOf(':');
			if (index > 0)
				head.headers.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
		}
		return head;
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	static String getServerHeader() {
		return "Server: Easy Wifi Explorer";
	}

	static String getDateHeader(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return "Date: " + format.format(date);
	}

	private static void handle(OutputStream out, String status, String contentType, long length) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 " + status + "\n");
		head.append(getServerHeader() + "\n");
		head.append(getDateHeader(new Date()) + "\n");
		if (contentType != null)
			head.append("Content-Type: " + contentType + "\n");
		// Passing -1 leaves out Content-Length; the error helpers pass 0, which declares their
		// empty body.
		if (length != -1)
			head.append("Content-Length: " + length + "\n");
		head.append("Cache-Control: private, max-age=0\n");
		head.append("Access-Control-Allow-Origin: *\n");
		head.append("Connection: close\n");
		head.append("\n");
		out.write(head.toString().getBytes("UTF-8"));
	}

	static void handle200(OutputStream out, String contentType, long length) throws IOException {
		handle(out, "200 OK", contentType, length);
	}

	static void handle400(OutputStream out) throws IOException {
		handle(out, "400 BAD REQUEST", null, 0);
	}

	static void handle404(OutputStream out) throws IOException {
		handle(out, "404 NOT FOUND", null, 0);
	}

	static void handle500(OutputStream out) throws IOException {
		handle(out, "500 INTERNAL SERVER ERROR", null, 0);
	}

}
