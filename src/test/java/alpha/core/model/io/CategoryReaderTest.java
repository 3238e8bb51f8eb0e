/*
 * Exercises the compact category format through CategoryReader and CategoryWriter: text is parsed,
 * written and parsed again, and both results must agree. Coordinates travel as integers scaled by
 * 10000, either in bound keys or packed into item ids after a '|'. The tests check those
 * conversions, empty and malformed input, and the low-level JSON parser and writer.
 */
package alpha.core.model.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.json.BufferedTargetWriter;
import alpha.core.model.json.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CategoryReaderTest {

	/**
	 * Keys are unquoted. Bounds such as miL:487000 read as 48.7, and an id such as
	 * it1|488566|23522|tag yields latitude 48.8566, longitude 2.3522 and owner tag, while the
	 * second item's id has no owner part.
	 */
	private static final String CATEGORY = "{i:\"paris\",t:\"Paris\",hubs:[\"http://127.0.0.1:8080\",\"http://127.0.0.2:8080\"],"
			+ "hubs2:[\"http://127.0.0.3:8080\"],c:\"Caption\",rss:\"http://example.org/feed.xml\","
			+ "refreshPeriod:3600000,tz:1,refreshVisible:true,sortByDate:true,listVisible:true,"
			+ "miL:487000,maL:490000,miN:22000,maN:25000,url:\"http://example.org\",mod:1700000000,metas:{lang:\"fr\"},"
			+ "categories:[{i:\"paris-15\",t:\"15e\",miL:488000,maL:489000,miN:23000,maN:24000},{i:\"paris-16\",t:\"16e\"}],"
			+ "items:[{i:\"it1|488566|23522|tag\",t:\"Concert\",x:\"extra\",img:\"http://example.org/a.png\",metas:{k:\"v\"},des:\"Text\","
			+ "lnk:\"http://example.org/1\",cre:1700000000,start:1700100000,end:1700200000,pub:true},"
			+ "{i:\"it2|488600|23500\",t:\"Expo\",metas:{n:2}}],"
			+ "news:[{i:\"n1\",t:\"News\"}]}";

	/**
	 * Serializes a category to a string with CategoryWriter, third argument false, so the tests
	 * can feed it back to the reader.
	 */
	private static String write(Category category) throws IOException {
		StringWriter w = new StringWriter();
		CategoryWriter.writeCategory(w, category, false);
		return w.toString();
	}

	@Test
	public void categoryRoundTrip() throws IOException {
		Category read = CategoryReader.readCategoryText(CATEGORY);
		Category back = CategoryReader.readCategoryText(write(read));

		// The same assertions run on the first parse and on the re-parse, so any field the writer
		// drops or alters fails the second pass.
		for (Category c : new Category[] { read, back }) {
			assertEquals("paris", c.id);
			assertEquals("Paris", new String(c.title));
			assertArrayEquals(new String[] { "http://127.0.0.1:8080", "http://127.0.0.2:8080" }, c.hosts);
			assertArrayEquals(new String[] { "http://127.0.0.3:8080" }, c.secondaryHosts);
			assertEquals(3600000L, c.refreshInterval);
			assertTrue(c.refreshVisible && c.sortByDate && c.listVisible);
			assertEquals(48.7, c.minLat, 0);
			assertEquals(49.0, c.maxLat, 0);
			assertEquals(2.2, c.minLng, 0);
			assertEquals(2.5, c.maxLng, 0);
			assertEquals("fr", c.metas.get("lang"));
			assertEquals(2, c.subCategories.size());
			assertEquals("paris-16", c.subCategories.get(1).id);
			assertEquals(48.8, c.subCategories.get(0).minLat, 0);
			assertEquals(2, c.items.size());
			Item concert = c.getItem("it1");
			assertEquals("Concert", new String(concert.title));
			assertEquals(48.8566, concert.latitude, 0);
			assertEquals(2.3522, concert.longitude, 0);
			assertEquals("tag", new String(concert.owner));
			assertEquals("v", concert.metas.get("k"));
			assertEquals(1700100000L, concert.eventTime);
			assertTrue(concert.published);
			// A bare number in metas comes back as a Long, not an Integer.
			assertEquals(2L, c.items.get(1).metas.get("n"));
			assertEquals("News", new String(c.newsItems.get(0).title));
			// The concert at 48.8566, 2.3522 lies inside paris-15's bounds of 48.8 to 48.9 and 2.3
			// to 2.4, and the test expects that sub-category; paris-16 has no bounds.
			assertEquals("paris-15", c.getCategory(concert).id);
		}
	}

	@Test
	public void boundsAndPositionsOfAListWrittenAndReadBackExactly() throws IOException {
		// Neither 4.77 nor 5.56 is exact in binary, and the zero delta demands the very same
		// double back, so any drift in writing or reading a bound or a position fails here.
		Category category = new Category();
		category.minLat = 4.77;
		category.maxLat = 5.56;
		Category back = CategoryReader.readCategoryText(write(category));
		assertEquals(4.77, back.minLat, 0);
		assertEquals(5.56, back.maxLat, 0);

		Item item = new Item();
		item.id = "a";
		item.latitude = 5.56;
		item.longitude = 4.77;
		List<Item> list = new ArrayList<Item>();
		list.add(item);
		StringWriter w = new StringWriter();
		// Items take a separate path from the category, through writeItems with both flags false
		// and then readItemsText.
		CategoryWriter.writeItems(w, list, false, false);
		Item copy = CategoryReader.readItemsText(w.toString()).get(0);
		assertEquals(5.56, copy.latitude, 0);
		assertEquals(4.77, copy.longitude, 0);
	}

	@Test
	public void compactItemArray() throws IOException {
		// The alert's position comes from its l and n keys (488566 and 23522, so 48.8566 and
		// 2.3522); the second item's position comes from its id.
		List<Item> items = CategoryReader.readItemsText(
				"[{i:\"1700000000000\",t:\"My alert\",x:\"kw\",o:\"tags\",n:23522,l:488566,note:\"n\"},{i:\"it1|488566|23522\"}]");

		assertEquals(2, items.size());
		Item alert = items.get(0);
		assertEquals("1700000000000", alert.id);
		assertEquals("My alert", new String(alert.title));
		assertEquals("tags", new String(alert.owner));
		assertEquals(48.8566, alert.latitude, 0);
		assertEquals(2.3522, alert.longitude, 0);
		assertTrue(alert.isMySearch());
		assertEquals(48.8566, items.get(1).latitude, 0);
	}

	@Test
	public void fullItemArrayCopy() throws IOException {
		Item item = new Item();
		item.id = "it1";
		item.title = "Title".toCharArray();
		item.latitude = 48.8566;
		item.longitude = 2.3522;
		item.description = "Text";
		List<Item> list = new ArrayList<Item>();
		list.add(item);

		// The reader's second argument true is paired with writeItemsToString output, and the
		// description must survive this round trip.
		Item copy = CategoryReader.readItemsText(CategoryWriter.writeItemsToString(list), true).get(0);

		assertEquals("it1", copy.id);
		assertEquals("Title", new String(copy.title));
		assertEquals(48.8566, copy.latitude, 0);
		assertEquals("Text", copy.description);
	}

	@Test
	public void emptyItemListRoundTrip() throws IOException {
		StringWriter w = new StringWriter();
		CategoryWriter.writeItems(w, new ArrayList<Item>(), true, false);

		// An empty list is written as text that the reader turns into an empty list, not into an
		// error.
		assertEquals(0, CategoryReader.readItemsText(w.toString()).size());
	}

	@Test
	public void emptyCategory() throws IOException {
		Category category = CategoryReader.readCategoryText("{}");

		// Missing keys leave fields null, so items is null rather than an empty list.
		assertNull(category.id);
		assertNull(category.items);
	}

	@Test(expected = IOException.class)
	public void malformedCategory() throws IOException {
		// Text cut off before the closing brace must raise IOException instead of returning a
		// partial category.
		CategoryReader.readCategoryText("{i:\"paris\",t:\"Paris\"");
	}

	@Test(expected = IOException.class)
	public void malformedItemArray() throws IOException {
		// A stray closing brace inside the array fails the same way.
		CategoryReader.readItemsText("[{i:\"a\"}}]");
	}

	@Test(expected = IOException.class)
	public void emptyText() throws IOException {
		// Empty input is an error, not an empty list.
		CategoryReader.readItemsText("");
	}

	/**
	 * The timeout turns a parser or writer that never finishes into a failure instead of a hung
	 * run.
	 */
	@Test(timeout = 20000)
	public void arraysHoldBooleansAndNullsAndSitSideBySide() throws IOException {
		// The literals true and null are kept as list elements, with null as a Java null.
		assertEquals(Arrays.asList(true, null, "x"), JsonUtil.parse("{\"a\":[true,null,\"x\"]}").get("a"));

		StringWriter w = new StringWriter();
		JsonWriter writer = new JsonWriter(new BufferedTargetWriter(w));
		// Two sibling empty arrays inside an outer one must be separated by a comma, giving
		// [[],[]].
		writer.beginArray().beginArray().endArray().beginArray().endArray().endArray();
		// Output passes through BufferedTargetWriter, so it reaches the StringWriter only after
		// flush.
		writer.flush();
		assertEquals("[[],[]]", w.toString());
	}
}
