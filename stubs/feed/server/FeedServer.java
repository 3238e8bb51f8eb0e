// Stand-in for the program's feed server (GET /api/get/<ids>/<deviceId>, GET /api/get/wcx/<deviceId>?origin=lat,lng, POST /api/item/add/...): a small HTTP server on 127.0.0.1 that answers with a category data file's own objects.
package feed.server;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;
import alpha.core.model.io.JsonUtil;

import app.feed.FeedUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one category document (the format CategoryReader reads, e.g. res/raw/items) and answers
 * with its own objects, every key kept:
 * <ul>
 * <li>GET /api/get/&lt;id1,id2,...&gt;/&lt;deviceId&gt;: a category document holding the requested
 * categories and their items (the root id gives the whole document);</li>
 * <li>GET /api/get/wcx/&lt;deviceId&gt;?origin=&lt;lat&gt;,&lt;lng&gt;: the items nearest the origin;</li>
 * <li>POST /api/item/add/... with the form field item=&lt;json&gt; (lat, lng, opts, rat): stores the
 * item as an object of the document's items (i, l, n, cre, opts, rat), answers {"status":200}, or
 * {"status":400,"message_code":...} when it is malformed.</li>
 * </ul>
 * The program's reading of the document (CategoryReader) chooses the categories and items; the
 * answer holds their objects.
 * Run: {@code FeedServer [port [dataFile]]} or -Dfeed.port / -Dfeed.data; the port defaults to the
 * one the data's first host names.
 */
public class FeedServer {

	public static final String DEFAULT_DATA = "src/main/res/raw/items";
	/**
	 * How many items a nearby request answers.
	 */
	public static final int NEARBY_COUNT = 10;

	private final Category data;
	/**
	 * The document's object of each category and item of data.
	 */
	private final Map<Object, JSONObject> objects = new IdentityHashMap<Object, JSONObject>();
	private final JSONObject document;
	private final HttpServer server;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private long lastId;

	public FeedServer(int port, File dataFile) throws IOException {
		this(port, new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	public FeedServer(int port, String text) throws IOException {
		this.data = CategoryReader.readCategoryText(text);
		if (data.items == null) {
			data.items = new ArrayList<Item>();
		}
		try {
			document = new JSONObject(text);
			map(data, document);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/get/", this::handleGet);
		server.createContext("/api/item/add/", this::handleAdd);
	}

	public FeedServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The requests answered so far, as "METHOD path?query status", oldest first (the access log).
	 */
	public List<String> getRequests() {
		return requests;
	}

	/**
	 * The host to put into a category's hubs.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	private void handleGet(HttpExchange exchange) throws IOException {
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				sendText(exchange, 405, "{\"status\":405}");
				return;
			}
			URI uri = exchange.getRequestURI();
			String[] parts = uri.getPath().substring("/api/get/".length()).split("/");
			if (parts.length != 2 || parts[0].isEmpty()) {
				sendText(exchange, 404, "{\"status\":404}");
				return;
			}
			JSONObject answer;
			if ("wcx".equals(parts[0])) {
				double[] origin = parseOrigin(uri.getRawQuery());
				if (origin == null) {
					sendText(exchange, 400, "{\"status\":400,\"message\":\"origin=<lat>,<lng> expected\"}");
					return;
				}
				answer = nearby(origin[0], origin[1]);
			} else {
				answer = categories(Arrays.asList(parts[0].split(",")));
				if (answer == null) {
					sendText(exchange, 404, "{\"status\":404,\"message\":\"unknown category\"}");
					return;
				}
			}
			send(exchange, 200, write(new StringBuilder(), answer).toString(), accepts(exchange, "gzip"));
		} catch (Throwable e) {
			e.printStackTrace();
			sendText(exchange, 500, "{\"status\":500}");
		}
	}

	private void handleAdd(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				sendText(exchange, 405, "{\"status\":405}");
				return;
			}
			String body = new String(FeedUtils.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			Item item = body.startsWith("item=") ? readPostedItem(body.substring("item=".length())) : null;
			if (item == null) {
				// The app shows message_code through its string of that name.
				sendText(exchange, 200, "{\"status\":400,\"message_code\":\"android_core_item_malformed\",\"message\":\"Malformed item\"}");
				return;
			}
			synchronized (data) {
				data.add(Collections.singletonList(item), Item.MERGE_MODE);
			}
			sendText(exchange, 200, "{\"status\":200}");
		} catch (Throwable e) {
			e.printStackTrace();
			sendText(exchange, 500, "{\"status\":500}");
		}
	}

	/**
	 * The posted item (ItemBean.toJson: lat, lng, opts, rat), read by the program from the object
	 * stored for it; null when it is not an object with a position on Earth.
	 */
	private Item readPostedItem(String json) {
		try {
			if (!json.startsWith("{")) {
				json = URLDecoder.decode(json, "UTF-8");
			}
			Map<String, Object> fields = JsonUtil.parse(json);
			if (!(fields.get("lat") instanceof Number) || !(fields.get("lng") instanceof Number)) {
				return null;
			}
			double lat = ((Number) fields.get("lat")).doubleValue();
			double lng = ((Number) fields.get("lng")).doubleValue();
			if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0)) {
				return null;
			}
			JSONObject object = new JSONObject();
			synchronized (data) {
				object.put("i", "u" + (lastId = Math.max(lastId + 1, System.currentTimeMillis())));
			}
			object.put("l", Math.round(lat * 10000)).put("n", Math.round(lng * 10000)).put("cre", System.currentTimeMillis() / 1000);
			for (String key : new String[] { "opts", "rat" }) {
				if (fields.get(key) instanceof Number) {
					object.put(key, ((Number) fields.get(key)).longValue());
				}
			}
			Item item = CategoryReader.readItemsText("[" + write(new StringBuilder(), object) + "]").get(0);
			synchronized (data) {
				objects.put(item, object);
			}
			return item;
		} catch (IOException | JSONException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * The document holding the requested categories: the root id gives all of it, other ids their
	 * sub-categories and the items within them; null when no id is known.
	 */
	private JSONObject categories(List<String> ids) throws JSONException {
		JSONObject answer = new JSONObject();
		synchronized (data) {
			for (Iterator<String> keys = document.keys(); keys.hasNext();) {
				String key = keys.next();
				answer.put(key, document.get(key));
			}
			answer.put("items", objects(data.items));
		}
		if (ids.contains(data.id)) {
			return answer;
		}
		List<Category> found = new ArrayList<Category>();
		List<Item> items = new ArrayList<Item>();
		for (String id : ids) {
			Category child = data.getCategory(id);
			if (child != null && !found.contains(child)) {
				found.add(child);
				if (child.items != null) {
					items.addAll(child.items);
				}
			}
		}
		if (found.isEmpty()) {
			return null;
		}
		if (data.items != null) {
			for (Item item : data.items) {
				if (found.contains(data.getCategory(item)) && !items.contains(item)) {
					items.add(item);
				}
			}
		}
		return answer.put("categories", objects(found)).put("items", objects(items));
	}

	/**
	 * The NEARBY_COUNT items of the whole document nearest the origin, nearest first.
	 */
	private JSONObject nearby(double lat, double lng) throws JSONException {
		List<Item> all = new ArrayList<Item>();
		synchronized (data) {
			collectItems(data, all);
		}
		FeedUtils.ItemDistanceComparator comparator = new FeedUtils.ItemDistanceComparator();
		comparator.setOrigin(lat, lng);
		for (Item item : all) {
			item.distance = 0;
		}
		Collections.sort(all, comparator);
		for (Item item : all) {
			item.distance = 0;
		}
		return new JSONObject().put("i", "wcx").put("items", objects(all.subList(0, Math.min(NEARBY_COUNT, all.size()))));
	}

	private void map(Category category, JSONObject object) throws JSONException {
		objects.put(category, object);
		JSONArray items = object.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			objects.put(category.items.get(i), items.getJSONObject(i));
		}
		JSONArray children = object.optJSONArray("categories");
		for (int i = 0; children != null && i < children.length(); i++) {
			map(category.subCategories.get(i), children.getJSONObject(i));
		}
	}

	private JSONArray objects(List<?> list) {
		JSONArray array = new JSONArray();
		for (Object element : list) {
			array.put(objects.get(element));
		}
		return array;
	}

	/**
	 * The value as the data file holds it: names quoted, strings between double quotes as they are
	 * (the program's reader takes no escapes).
	 */
	private static StringBuilder write(StringBuilder out, Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			out.append('{');
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				write(out.append('"').append(key).append("\":"), object.get(key)).append(keys.hasNext() ? "," : "");
			}
			return out.append('}');
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			out.append('[');
			for (int i = 0; i < array.length(); i++) {
				write(out.append(i > 0 ? "," : ""), array.get(i));
			}
			return out.append(']');
		}
		return value instanceof String ? out.append('"').append(value).append('"') : out.append(value);
	}

	private static void collectItems(Category category, List<Item> into) {
		if (category.items != null) {
			for (Item item : category.items) {
				if (item.latitude != 0 || item.longitude != 0) {
					into.add(item);
				}
			}
		}
		if (category.subCategories != null) {
			for (Category child : category.subCategories) {
				collectItems(child, into);
			}
		}
	}

	private static double[] parseOrigin(String query) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			if (pair.startsWith("origin=")) {
				String[] latLng = pair.substring("origin=".length()).split(",");
				try {
					return latLng.length == 2 ? new double[] { Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]) } : null;
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static boolean accepts(HttpExchange exchange, String encoding) {
		String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		return accepted != null && accepted.toLowerCase().contains(encoding);
	}

	private void sendText(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, text, false);
	}

	private void send(HttpExchange exchange, int status, String text, boolean gzip) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		if (gzip) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		URI uri = exchange.getRequestURI();
		requests.add(exchange.getRequestMethod() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + status);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		File dataFile = new File(args.length > 1 ? args[1] : System.getProperty("feed.data", DEFAULT_DATA));
		Category data = CategoryReader.readCategoryFile(dataFile);
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		} else if (System.getProperty("feed.port") != null) {
			port = Integer.getInteger("feed.port");
		} else {
			port = data.hosts != null && data.hosts.length > 0 ? URI.create(data.hosts[0]).getPort() : 0;
		}
		FeedServer server = new FeedServer(Math.max(port, 0), dataFile).start();
		System.out.println("Feed server on " + server.getUrl() + " serving " + dataFile);
	}
}
