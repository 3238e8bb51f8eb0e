/*
 * Exercises FeedUtils without any network beyond loopback. It covers URL building from a
 * category's hosts, RSS parsing from temporary files, camel-case property access, redirects and
 * read timeouts against local servers, and item sorting. The RSS feeds are read through file URIs,
 * so fetchItems parses exactly what the test wrote. The read timeout is a static setting, so the
 * test that lowers it resets it in finally.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FeedUtilsTest {

	/**
	 * There are two items. The first uses the W3C geo:Point form with author, date, link and guid,
	 * plus a category element the parser passes over. The second has only a title and a georss
	 * point holding latitude then longitude.
	 */
	private static final String RSS = "<rss version=\"2.0\" xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\""
			+ " xmlns:georss=\"http://www.georss.org/georss\"><channel>"
			+ "<item><title>Concert</title><description> Free </description><author>a@example.org</author>"
			+ "<pubDate>Tue, 14 Nov 2023 22:13:20 GMT</pubDate><link>http://example.org/p</link><guid>http://example.org/i/1</guid>"
			+ "<geo:Point><geo:lat>48.85661</geo:lat><geo:long>2.3522</geo:long></geo:Point><category>extra</category></item>"
			+ "<item><title>Expo</title><georss:point>45.75 4.85</georss:point></item></channel></rss>";

	/**
	 * Holds one camel-case property, with a getter and setter, for camelCaseProperties to set and
	 * read back.
	 */
	public static class Bean {
		private String fooBar;

		public String getFooBar() {
			return fooBar;
		}

		public void setFooBar(String fooBar) {
			this.fooBar = fooBar;
		}
	}

	private static Item item(String id, double lat, double lng, long creationDate) {
		Item item = new Item();
		item.id = id;
		item.latitude = lat;
		item.longitude = lng;
		item.creationDate = creationDate;
		return item;
	}

	/**
	 * Ids are joined with no separator, so a whole order is checked with one string.
	 */
	private static String ids(List<Item> items) {
		StringBuilder b = new StringBuilder();
		for (Item item : items) {
			b.append(item.id);
		}
		return b.toString();
	}

	@Test
	public void serverUrlsFromCategoryHosts() {
		Category category = new Category();
		category.hosts = new String[] { "http://127.0.0.1:8080" };
		category.secondaryHosts = new String[] { "http://127.0.0.1:8081" };

		assertEquals("http://127.0.0.1:8080/api/get/%1$s/%2$s", FeedUtils.buildGetUrl(category, false, false));
		// true as the second argument picks secondaryHosts instead of hosts.
		assertEquals("http://127.0.0.1:8081/api/get/%1$s/%2$s", FeedUtils.buildGetUrl(category, true, false));
		assertEquals("http://127.0.0.1:8080/api/item/add/%1$s/v2/client", FeedUtils.addItemUrl(category, "v2", "client", true));
	}

	@Test
	public void rssFileIntoItems() throws IOException {
		File file = File.createTempFile("feed", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), RSS.getBytes(StandardCharsets.UTF_8));

		List<Item> items = FeedUtils.fetchItems(file.toURI().toString());

		assertEquals(2, items.size());
		Item concert = items.get(0);
		assertEquals("Concert", new String(concert.title));
		// Whitespace around the description is trimmed.
		assertEquals("Free", concert.description);
		assertEquals("a@example.org", concert.author);
		// creationDate holds seconds, not milliseconds.
		assertEquals(1700000000L, concert.creationDate);
		assertEquals("http://example.org/p", concert.url);
		// link comes from guid, and url comes from link.
		assertEquals("http://example.org/i/1", concert.link);
		// 48.85661 comes back as 48.8566 with zero tolerance, so coordinates are kept to four
		// decimals.
		assertEquals(48.8566, concert.latitude, 0);
		assertEquals(45.75, items.get(1).latitude, 0);
		assertEquals(4.85, items.get(1).longitude, 0);

		// An item with a date that does not parse keeps the rest of the feed.
		Files.write(file.toPath(), RSS.replace("Tue, 14 Nov 2023 22:13:20 GMT", "soon").getBytes(StandardCharsets.UTF_8));
		items = FeedUtils.fetchItems(file.toURI().toString());
		assertEquals(2, items.size());
		// A date that fails to parse leaves creationDate at 0.
		assertEquals(0, items.get(0).creationDate);
	}

	@Test
	public void camelCaseProperties() {
		Bean bean = new Bean();
		FeedUtils.setProperty(bean, "fooBar", "x");
		assertEquals("x", FeedUtils.getFieldValue(bean, "fooBar"));
	}

	@Test
	public void redirectIsFollowed() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /old answers 302 with a relative Location and no body (-1); /new sends the real content.
		server.createContext("/old", exchange -> {
			exchange.getResponseHeaders().add("Location", "/new");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/new", exchange -> {
			byte[] body = "moved".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// fetchUrl must follow the redirect to return the /new body.
			assertEquals("moved", FeedUtils.fetchUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/old", "utf-8", 0));
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}

	@Test(timeout = 20000, expected = IOException.class)
	public void postToSilentServerTimesOut() throws IOException {
		// The server takes the connection and never answers.
		try (ServerSocket server = new ServerSocket(0)) {
			// The socket's backlog completes the connection even though accept is never called, so
			// the POST gets no reply and the 1000 ms read timeout raises the expected IOException;
			// the 20 s test timeout stops a hang.
			FeedUtils.setReadTimeout(1000);
			FeedUtils.postParams("http://127.0.0.1:" + server.getLocalPort() + "/add", new String[0], new String[0],
					new String[] { "t" }, new String[] { "x" });
		} finally {
			// The timeout is shared by all callers, so it is set back to 40000 ms for later tests.
			FeedUtils.setReadTimeout(40000);
		}
	}

	@Test
	public void sortByDistanceAndByDate() {
		List<Item> items = new ArrayList<Item>();
		items.add(item("far", 45.75, 4.85, 1700000000L));
		items.add(item("near", 48.86, 2.35, 1700200000L));
		items.add(item("mid", 47.0, 2.0, 1600000000L));

		// Measured from 48.8566, 2.3522, near is under a kilometre away, mid about 208 km and far
		// about 393 km.
		FeedUtils.sortItems(48.8566, 2.3522, items, false, false);
		assertEquals("nearmidfar", ids(items));
		assertEquals(0, items.get(0).distance, 0);

		// true sorts by creationDate, oldest first: 1600000000, 1700000000 and 1700200000 give
		// mid, far, near.
		FeedUtils.sortItems(48.8566, 2.3522, items, true, false);
		assertEquals("midfarnear", ids(items));
	}

	@Test
	public void sortWithoutPositionKeepsOrder() {
		List<Item> items = new ArrayList<Item>();
		items.add(item("far", 45.75, 4.85, 0));
		items.add(item("near", 48.86, 2.35, 0));

		// With latitude 0, the list keeps its input order; sorting an empty list must not throw.
		FeedUtils.sortItems(0, 2.3522, items, false, false);
		assertEquals("farnear", ids(items));
		FeedUtils.sortItems(48.8566, 2.3522, new ArrayList<Item>(), false, false);
	}

	@Test(expected = IOException.class)
	public void malformedFeed() throws IOException {
		File file = File.createTempFile("feed", ".xml");
		file.deleteOnExit();
		// The title element is never closed, so parsing must fail with an IOException.
		Files.write(file.toPath(), "<rss><channel><item><title>x</item>".getBytes(StandardCharsets.UTF_8));

		FeedUtils.fetchItems(file.toURI().toString());
	}

	@Test
	public void emptyFeed() throws IOException {
		File file = File.createTempFile("feed", ".xml");
		file.deleteOnExit();
		// A channel with no items yields an empty list, not an error.
		Files.write(file.toPath(), "<rss><channel></channel></rss>".getBytes(StandardCharsets.UTF_8));

		assertTrue(FeedUtils.fetchItems(file.toURI().toString()).isEmpty());
	}
}
