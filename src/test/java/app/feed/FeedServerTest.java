/*
 * Runs the feed-server replacement on a free local port with one category text, fetches from it
 * through FeedUtils and parses the answer with CategoryReader. startServer and stopServer bracket
 * every test. The category read from the same text has its hosts pointed at the running server, so
 * the URL FeedUtils builds reaches it. The checks cover the gzip response header, which
 * sub-categories and items come back for a list of ids, and the 404 error for an unknown id.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alpha.core.model.Category;
import alpha.core.model.io.CategoryReader;

import feed.server.FeedServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The program's own HTTP calls (FeedUtils) against the feed-server replacement.
 */
public class FeedServerTest {

	/**
	 * Three categories carry miL/maL and miN/maN bounds, and three items carry two numbers after
	 * the name in their ids. For l1, 457640 reads back as latitude 45.764. Each item's first
	 * number lies inside exactly one category's miL..maL range, for example 488606 within paris's
	 * 487900..489300.
	 */
	private static final String DATA = "{i:\"wc\",t:\"Toilets\",hubs:[\"http://127.0.0.1:1\"],refreshPeriod:3600000,"
			+ "categories:[{i:\"paris\",miL:487900,maL:489300,miN:22200,maN:24700},{i:\"lyon\",miL:456900,maL:458200,miN:47700,maN:49000},"
			+ "{i:\"nice\",miL:436500,maL:437500,miN:71900,maN:73200}],"
			+ "items:[{i:\"p1|488606|23376\",t:\"Louvre\"},{i:\"l1|457640|48357\",t:\"Bellecour\"},{i:\"n1|436950|72650\",t:\"Massena\"}]}";

	private FeedServer server;
	private Category category;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the server take any free port; getUrl then gives the address to use.
		server = new FeedServer(0, DATA).start();
		category = CategoryReader.readCategoryText(DATA);
		// This replaces the hubs address from the text with the running server's address.
		category.hosts = new String[] { server.getUrl() };
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Category fetch(String ids, Map<String, List<String>> headers) throws IOException {
		// buildGetUrl gives a format string with %1$s for the ids and %2$s for the device.
		String url = String.format(FeedUtils.buildGetUrl(category, false, false), ids, "device1");
		// The headers map is filled with the response headers, which the gzip test reads.
		return CategoryReader.readCategoryText(FeedUtils.fetchUrlWithHeaders(url, "UTF-8", 0, headers));
	}

	@Test
	public void categoryOfTwoIdsFetchedGzippedAndRead() throws IOException {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		Category answer = fetch("paris,lyon", headers);

		// Header values are lists, so the single gzip value prints as [gzip].
		assertEquals("[gzip]", String.valueOf(headers.get("Content-encoding")));
		assertEquals("wc", answer.id);
		assertEquals(2, answer.subCategories.size());
		assertEquals("lyon", answer.subCategories.get(1).id);
		// Only the Louvre and Bellecour items come back, the ones inside the two requested
		// categories.
		assertEquals(2, answer.items.size());
		assertEquals("Louvre", new String(answer.getItem("p1").title));
		assertEquals(45.764, answer.getItem("l1").latitude, 0);
	}

	@Test
	public void unknownCategoryIsAnError() {
		try {
			fetch("rome", new HashMap<String, List<String>>());
			fail();
		} catch (IOException e) {
			// The HTTP status reaches the caller as an IOException whose message starts with the
			// code.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Code: 404"));
		}
	}
}
