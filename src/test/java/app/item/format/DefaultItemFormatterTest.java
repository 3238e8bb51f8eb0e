/*
 * Checks DefaultItemFormatter's title, details, timing and HTML output using a translator whose
 * answers are easy to predict. getText returns the last dotted part of a key plus its first
 * argument, formatTime prefixes the milliseconds with t, and getLocationName always returns 1 km.
 * Each expected string therefore shows which key, time and distance the formatter asked for. The
 * shared item sits both in a root category and in a sub-category that carries a region. The tests
 * also cover event times, a bare item and an empty list.
 */
package app.item.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DefaultItemFormatterTest {

	private static final ItemFormatter.Translator TRANSLATOR = new ItemFormatter.Translator() {
		@Override
		public String getText(String key, Object... args) {
			// For example, a key ending in .published_by with a time argument gives "published_by
			// t…".
			return key.substring(key.lastIndexOf('.') + 1) + (args.length > 0 ? " " + args[0] : "");
		}

		@Override
		public String formatTime(long ms) {
			return "t" + ms;
		}

		@Override
		public String formatCoordinates(double lat, double lng) {
			return lat + "," + lng;
		}

		@Override
		public String getLocationName(Item item) {
			return "1 km";
		}
	};

	/**
	 * The item is in both the root and the paris-15 sub-category; the region in the details text
	 * comes from the sub-category.
	 */
	private static Category category(Item item) {
		Category sub = new Category();
		sub.id = "paris-15";
		sub.region = "Ile-de-France".toCharArray();
		sub.items = new ArrayList<Item>();
		sub.items.add(item);
		Category root = new Category();
		root.id = "paris";
		root.items = new ArrayList<Item>();
		root.items.add(item);
		root.subCategories = new ArrayList<Category>();
		root.subCategories.add(sub);
		return root;
	}

	private static Item item() {
		Item item = new Item();
		item.id = "it1";
		// The angle brackets here, and the apostrophe in place, check HTML escaping in buildHtml.
		item.title = "Concert <live>".toCharArray();
		item.place = "Place d'Italie";
		item.latitude = 48.8566;
		item.longitude = 2.3522;
		item.updateDate = 1700000000L;
		item.author = "me";
		item.description = "Free entry";
		item.url = "http://example.org/1";
		return item;
	}

	@Test
	public void titleDetailsAndHtml() throws IOException {
		ItemFormatter formatter = new DefaultItemFormatter();
		Item item = item();
		Category category = category(item);

		// Widget titles append the location name in parentheses.
		assertEquals("Concert <live> (1 km)",
				formatter.getTitleText(category, item, ItemFormatter.Destination.widget, TRANSLATOR).toString());
		assertEquals("Place d'Italie, Ile-de-France",
				formatter.getDetailsText(category, item, ItemFormatter.Destination.list, TRANSLATOR).toString());
		// updateDate 1700000000 in seconds reaches formatTime as 1700000000000 milliseconds.
		assertEquals("published_by t1700000000000",
				formatter.getTimingText(category, item, ItemFormatter.Destination.list, TRANSLATOR).toString());
		// The detail HTML runs timing, details, the escaped title in bold inside a link to url,
		// the description, then the url, each ended by <br>.
		assertEquals("published_by t1700000000000<br>Place d&#39;Italie, Ile-de-France<br>"
				+ "<a href='http://example.org/1'><b>Concert &lt;live&gt;</b><br></a>Free entry<br><br>http://example.org/1<br>",
				formatter.buildHtml(ItemFormatter.Destination.detail, category, item, TRANSLATOR, false).toString());
	}

	@Test
	public void eventTimeShowsTheDateUnlessToday() throws IOException {
		ItemFormatter formatter = new DefaultItemFormatter();
		Item item = item();
		Category category = category(item);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 12);
		today.set(Calendar.MINUTE, 30);
		// eventTime is in seconds; a time today shows only the time of day.
		item.eventTime = today.getTimeInMillis() / 1000;
		assertEquals(ItemFormatter.timeFormat.format(new Date(item.eventTime * 1000L)),
				formatter.getTimingText(category, item, ItemFormatter.Destination.list, TRANSLATOR).toString());
		// An eventTime on another day shows both date and time, and in either case it replaces the
		// published_by text.
		item.eventTime = 1700000000L;
		assertEquals(ItemFormatter.dateTimeFormat.format(new Date(1700000000000L)),
				formatter.getTimingText(category, item, ItemFormatter.Destination.list, TRANSLATOR).toString());
	}

	@Test
	public void itemWithoutTitleOrAddress() throws IOException {
		ItemFormatter formatter = new DefaultItemFormatter();
		Item item = new Item();
		item.id = "it2";
		item.latitude = 48.8566;
		item.longitude = 2.3522;

		// A null category and a missing title give an empty title.
		assertEquals("", formatter.getTitleText(null, item, ItemFormatter.Destination.list, TRANSLATOR).toString());
		// Without a place or region, the details fall back to the latitude and longitude texts
		// joined by " | ".
		assertEquals("latitude 48.8566 | longitude 2.3522",
				formatter.getDetailsText(null, item, ItemFormatter.Destination.list, TRANSLATOR).toString());
		// An empty item list gives empty HTML.
		assertTrue(formatter.buildListHtml(ItemFormatter.Destination.list, category(item), new ArrayList<Item>(), TRANSLATOR, false).length() == 0);
	}
}
