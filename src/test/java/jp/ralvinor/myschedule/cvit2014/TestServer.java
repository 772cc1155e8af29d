/*
 * A small HTTP server on 127.0.0.1. Tests put reply bytes in files by request path and read
 * request bodies from posted; url() builds the address that setSetting writes into settings row 3.
 * Both maps are plain HashMaps that the server's handler thread also uses, so tests fill files
 * before the app makes requests and read posted only after it has finished.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

/** A loopback HTTP server for tests: serves the given files and keeps the bodies posted to it. */
public class TestServer {
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final Map<String, String> posted = new HashMap<String, String>();
	private final HttpServer server_;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads the real port back.
		server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server_.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			byte[] reply = files.get(path);
			// A POST stores its body under its path (a later POST replaces it) and gets an empty
			// 200 even with no file; for example, POST /register returns 200. Other methods get
			// 404 for unknown paths.
			if (exchange.getRequestMethod().equals("POST")) {
				posted.put(path, body.toString("UTF-8"));
				reply = reply == null ? new byte[0] : reply;
			}
			// A length of -1 sends no body, which suits the 404.
			exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (reply != null) {
					out.write(reply);
				}
			}
		});
		server_.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server_.getAddress().getPort() + path;
	}

	public void stop() {
		server_.stop(0);
	}

	/** A zip of name, content, name, content... */
	public static byte[] zip(String... entries) throws IOException {
		// Arguments are taken in pairs, name then UTF-8 content; with an odd count, the last name
		// has no content and the index past the end throws.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	/** Points a URL column of the settings row at this server. */
	public void setSetting(SQLiteDatabase db, String column, String path) {
		ContentValues values = new ContentValues();
		values.put(column, url(path));
		// Only the row with pk_sys_settei = 3 is changed, the row the tests use as the app's
		// settings.
		db.update("sys_settei", values, "pk_sys_settei = 3", null);
	}

	public static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), "UTF-8");
	}
}
