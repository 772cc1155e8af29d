/*
 * Stand-in for the conference server, which cannot be had here. Started on its own with
 *   java stubs/server/Server.java stubs/data [port]
 * it listens on loopback only (port 8790 by default) and serves:
 *   GET  /<file>        the files of the data folder (news.tsv, logos, pictures, pages)
 *   GET  /update.zip    the data update, zipped from the data folder's update/ (data.sql, img/, html/)
 *   POST /sync          bookmark, alert and memo sync, kept per login ID while it runs
 *   POST /register      device registration; each one is printed as "register <os> <device_id>"
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request is read whole and dispatched by method and path in handle. A RuntimeException
 * thrown while building the reply becomes a JSON body with web_result 1, and a null reply becomes
 * a 404 with no body. Sync state lives only in memory, in the static states map keyed by
 * smart_uid, and sync is synchronized so that concurrent posts merge one at a time. A
 * JSON_smart_bookmark post adds IDs to sets, merges alerts, and stores memos under
 * "pk_trn_memo/type", so a later memo with the same key replaces the earlier one. A post under any
 * other form name gets back everything stored for that ID, written by the small Json class.
 */
public class Server {

	/** What one login ID has sent. */
	static class State {
		final TreeSet<Long> bookmarks = new TreeSet<>();
		final TreeSet<Long> exhibitors = new TreeSet<>();
		final TreeMap<String, Object> alerts = new TreeMap<>();
		final Map<String, Map<String, Object>> memos = new LinkedHashMap<>();
	}

	static Path data;
	static final Map<String, State> states = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8790;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", Server::handle);
		server.start();
		System.out.println("serving " + data + " on http://localhost:" + port + "/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] reply;
		try {
			if (exchange.getRequestMethod().equals("POST") && path.equals("/sync")) {
				reply = sync(URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8")).getBytes(StandardCharsets.UTF_8);
			} else if (exchange.getRequestMethod().equals("POST") && path.equals("/register")) {
				Map<String, String> form = new LinkedHashMap<>();
				for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				System.out.println("register " + form.get("os") + " " + form.get("device_id"));
				reply = new byte[0];
			} else if (path.equals("/update.zip")) {
				reply = zip(data.resolve("update"));
			} else {
				Path file = data.resolve(path.substring(1)).normalize();
				reply = file.startsWith(data) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			}
		} catch (RuntimeException e) {
			reply = ("{\"web_result\":1,\"web_message\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (reply != null) {
				out.write(reply);
			}
		}
	}

	static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
			}
		}
		return bytes.toByteArray();
	}

	/** The body, once form-decoded, is "<name>=<JSON>". */
	@SuppressWarnings("unchecked")
	static synchronized String sync(String body) {
		String name = body.substring(0, body.indexOf('='));
		Map<String, Object> request = (Map<String, Object>) new Json(body.substring(body.indexOf('=') + 1)).value();
		State state = states.computeIfAbsent(String.valueOf(request.get("smart_uid")), uid -> new State());
		if (name.equals("JSON_smart_bookmark")) {
			for (Object id : (List<Object>) request.getOrDefault("smart_bookmark", new ArrayList<>())) {
				state.bookmarks.add(((Number) id).longValue());
			}
			for (Object id : (List<Object>) request.getOrDefault("smart_exhibitor_bookmark", new ArrayList<>())) {
				state.exhibitors.add(((Number) id).longValue());
			}
			state.alerts.putAll((Map<String, Object>) request.getOrDefault("smart_alert", new LinkedHashMap<>()));
			for (Object item : (List<Object>) request.getOrDefault("smart_memo", new ArrayList<>())) {
				Map<String, Object> memo = new LinkedHashMap<>((Map<String, Object>) item);
				memo.put("memo", unescape(String.valueOf(memo.get("memo"))));
				if (!memo.containsKey("last_modified")) {
					memo.put("last_modified", "");
				}
				state.memos.put(memo.get("pk_trn_memo") + "/" + memo.get("type"), memo);
			}
			return "{\"web_result\":0,\"web_message\":\"\"}";
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("web_result", 0);
		reply.put("web_bookmark", new ArrayList<>(state.bookmarks));
		reply.put("web_exhibitor_bookmark", new ArrayList<>(state.exhibitors));
		reply.put("web_alert", state.alerts);
		reply.put("web_memo", new ArrayList<>(state.memos.values()));
		return Json.write(reply);
	}

	/** The app sends memos as \\uXXXX escape text. */
	static String unescape(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			if (text.startsWith("\\u", i) && i + 6 <= text.length()) {
				out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 5;
			} else {
				out.append(text.charAt(i));
			}
		}
		return out.toString();
	}

	/** Enough JSON for the sync protocol: objects, arrays, strings, numbers, true, false, null. */
	static class Json {
		final String text;
		int at;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skip();
			char c = text.charAt(at);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				at++;
				for (skip(); text.charAt(at) != '}'; skip()) {
					String key = (String) value();
					skip();
					at++; // ':'
					map.put(key, value());
					skip();
					if (text.charAt(at) == ',') {
						at++;
					}
				}
				at++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				at++;
				for (skip(); text.charAt(at) != ']'; skip()) {
					list.add(value());
					skip();
					if (text.charAt(at) == ',') {
						at++;
					}
				}
				at++;
				return list;
			}
			if (c == '"') {
				StringBuilder s = new StringBuilder();
				for (at++; text.charAt(at) != '"'; at++) {
					char d = text.charAt(at);
					if (d == '\\') {
						d = text.charAt(++at);
						if (d == 'u') {
							d = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
							at += 4;
						} else {
							d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
						}
					}
					s.append(d);
				}
				at++;
				return s.toString();
			}
			int start = at;
			while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
				at++;
			}
			String word = text.substring(start, at);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
		}

		void skip() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
		}

		static String write(Object value) {
			if (value instanceof Map) {
				StringBuilder s = new StringBuilder("{");
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					s.append(s.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
				}
				return s.append('}').toString();
			}
			if (value instanceof List) {
				StringBuilder s = new StringBuilder("[");
				for (Object item : (List<?>) value) {
					s.append(s.length() > 1 ? "," : "").append(write(item));
				}
				return s.append(']').toString();
			}
			if (value instanceof String) {
				StringBuilder s = new StringBuilder("\"");
				for (char c : ((String) value).toCharArray()) {
					s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				return s.append('"').toString();
			}
			return String.valueOf(value);
		}
	}
}
