/*
 * Serializes Category and Item objects to JSON under short keys. File and stream entry points open
 * UTF-8 writers and funnel into writeCategory or writeItems, which wrap the Writer in a JsonWriter
 * over the shared JsonUtil buffer, write, then flush and close the JsonWriter before handing back
 * the caller's Writer. writeCategoryFields writes one category object, recursing through
 * writeCategories for subcategories and passing item lists to JsonWriter.writeItems.
 * writeItemsToString takes a separate path through writeItemList and writeItemFields, which write
 * only a chosen set of item attributes and pass a content limit to some text fields.
 */
package alpha.core.model.io;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.json.BufferedTargetWriter;
import alpha.core.model.json.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes category and item JSON descriptors.
 */
public class CategoryWriter extends JsonUtil {

	/**
	 * depth is forwarded to writeCategoryFields, where it reaches only the last argument of each
	 * writeItems call for the item lists.
	 */
	public static Writer writeCategory(Writer w, Category category, boolean depth) throws IOException {
		JsonWriter ww = new JsonWriter(new BufferedTargetWriter(w, buffer));
		writeCategoryFields(ww, category, depth);
		ww.flush();
		ww.close();
		return w;
	}

	/**
	 * Calls JsonWriter.writeItems with false as its third argument, while the item lists inside a
	 * category pass true there.
	 */
	public static Writer writeItems(Writer w, List<Item> items, boolean depth, boolean lastSeen) throws IOException {
		JsonWriter ww = new JsonWriter(new BufferedTargetWriter(w, buffer));
		ww.writeItems(items, depth, false, lastSeen);
		ww.flush();
		ww.close();
		return w;
	}

	public static String writeItemsToString(List<Item> list) throws IOException {
		// Writes every attribute with depth true and no content limit.
		return writeItemsToString(list, true, 0);
	}
	
	/**
	 * Unlike writeItems, this path uses writeItemList, so the attributes and contentLimit apply to
	 * every item. For example, writeItemsToString(list, false, 200, ItemAttribute.i,
	 * ItemAttribute.t) writes an array whose objects are limited to the i and t fields, in that
	 * order, and gives JsonWriter true as its second argument.
	 */
	public static String writeItemsToString(List<Item> list, boolean depth, int contentLimit, Item.ItemAttribute... attributes) throws IOException {
		StringWriter w = new StringWriter();
		// This BufferedTargetWriter is built without the shared static buffer, unlike those in
		// writeCategory and writeItems, and the JsonWriter receives the negation of depth.
		JsonWriter ww = new JsonWriter(new BufferedTargetWriter(w), !depth);
		writeItemList(ww, list, contentLimit, attributes);
		ww.flush();
		ww.close();
		return w.toString();
	}
	


	/**
	 * Defaults depth to false, while writeItemsFile(File, List) defaults it to true.
	 */
	public static void writeCategoryFile(File file, Category category) throws IOException {
		writeCategoryFile(file, category, false);
	}

	/**
	 * try-with-resources closes the file stream after writing, including when writing throws.
	 */
	public static void writeCategoryFile(File file, Category category, boolean depth) throws IOException {
		try (FileOutputStream stream = new FileOutputStream(file)) {
			writeCategoryStream(stream, category, depth);
		}
	}
	
	
	/**
	 * Defaults are depth true and lastSeen false.
	 */
	public static void writeItemsFile(File file, List<Item> items) throws IOException {
		writeItemsFile(file, items,true,false);		
	}
	
	public static void writeItemsFile(File file, List<Item> items , boolean depth, boolean lastSeen) throws IOException {
		try (FileOutputStream stream = new FileOutputStream(file)) {
			writeItemsStream(stream, items, depth, lastSeen);
		}
	}


	/**
	 * Encodes as UTF-8, the charset CategoryReader decodes with.
	 */
	public static void writeCategoryStream(OutputStream stream, Category category, boolean depth) throws IOException {
		writeCategory(new OutputStreamWriter(stream,"UTF-8"), category, depth);		
	}
	
	public static void writeItemsStream(OutputStream stream, List<Item> items , boolean depth, boolean lastSeen) throws IOException {
		writeItems(new OutputStreamWriter(stream,"UTF-8"), items, depth, lastSeen);		
	}

	/**
	 * Each subcategory is written with depth false whatever the parent's depth, and since
	 * writeCategoryFields calls back here, deeper levels of subcategories are written too.
	 */
	private static void writeCategories(JsonWriter w, List<Category> categories) throws IOException {
		w.beginArray();
		for(int i=0; i<categories.size();i++) {
			writeCategoryFields(w, categories.get(i),false);		
		}
		w.endArray();
	}
	
	/**
	 * Keys are written in a fixed order under short names, and the read side must use the same
	 * names to get the fields back.
	 */
	private static void writeCategoryFields(JsonWriter w, Category category, boolean depth) throws IOException {
		w.beginObject();
		w.writeNamedString("i", category.id);
		w.writeOptionalChars("o",  category.owner);
		w.writeNamedString("r", category.reference);
		w.writeNamedString("data", category.data);
		w.writeNamedString("fc", category.fc);
		w.writeOptionalChars("t",  category.title);
		w.writeOptionalChars("alias", category.alias);
		w.writeOptionalArray("hubs", category.hosts);
		w.writeOptionalArray("hubs2", category.secondaryHosts);
		w.writeNamedString("hub_admin", category.hubAdmin);
		w.writeOptionalChars("c", category.caption);
		w.writeNamedString("rss",  category.rssUrl);
		
		w.writeOptionalBoolean("reviewable", category.reviewable);

		w.writeOptionalLong("rssRefreshPeriod", category.rssRefreshPeriod);
		w.writeOptionalLong("refreshPeriod", category.refreshInterval);
		w.writeOptionalLong("refreshXPeriod", category.refreshIntervalX);
		w.writeOptionalLong("newPeriod", category.newPeriod);
		w.writeOptionalLong("storePeriod", category.storePeriod);
		w.writeOptionalInt("tz", category.tz);
		w.writeOptionalBoolean("refreshVisible", category.refreshVisible);

		w.writeOptionalBoolean("refreshXVisible", category.refreshXVisible);

		w.writeOptionalBoolean("bg", category.bg);
		w.writeOptionalBoolean("layers", category.layers);

		w.writeOptionalBoolean("sortByDate", category.sortByDate);

		w.writeOptionalBoolean("sortByDateR", category.sortByDateR);

		w.writeOptionalBoolean("bgX", category.bgX);

		w.writeOptionalBoolean("smartRefresh", category.smartRefresh);

		w.writeOptionalBoolean("smartRefreshX", category.smartRefreshX);

		w.writeOptionalBoolean("smartRefreshByPos", category.smartRefreshByPos);

		w.writeOptionalBoolean("smartRefreshXByPos", category.smartRefreshXByPos);

		w.writeOptionalBoolean("smartRefreshByCat", category.smartRefreshByCat);

		w.writeOptionalBoolean("smartRefreshXByCat", category.smartRefreshXByCat);

		w.writeOptionalBoolean("listVisible", category.listVisible);

		w.writeOptionalBoolean("onlyWifi", category.onlyWifi);

		w.writeOptionalBoolean("movable", category.movable);

		w.writeOptionalBoolean("deletable", category.deletable);

		w.writeOptionalBoolean("creatable", category.creatable);


		// Bounds are stored as value times 10000 rounded to long, and a bound of exactly 0 is
		// left out, so a reader must treat a missing key as 0.
		writeScaledDouble(w, "miL", category.minLat);
		// A tiny nonzero bound still gets a key: maxLng of -0.00004 is nonzero, so it is written,
		// and Math.round(-0.4) gives 0.
		writeScaledDouble(w, "maL", category.maxLat);
		writeScaledDouble(w, "miN", category.minLng);
		writeScaledDouble(w, "maN", category.maxLng);

		w.writeNamedString("logo", category.logo);
		w.writeNamedString("url", category.url);
		w.writeNamedString("phone", category.phone);
		w.writeNamedString("email", category.email);
		w.writeNamedString("a",  category.account);
		w.writeOptionalLong("mod", category.modified);
		
		w.writeNamedString("x", category.extra);
		w.writeOptionalMap("metas", category.metas);
		w.writeNamedString("x2", category.extra2);
		w.writeNamedString("x3", category.extra3);

		// A null or empty list writes no key at all, so a reader has to treat a missing
		// categories, favs, items, news or rsss key as no entries.
		List<Category> categories = category.subCategories;
		if (categories!=null && categories.size()>0) {
			w.writeName("categories");
			writeCategories(w, category.subCategories);
		}

		List<Item> favs = category.favoriteItems;
		if (favs!=null && favs.size()>0) {
			w.writeName("favs");
			// All four item lists go through the same writeItems call with true, true and the
			// category's depth.
			w.writeItems(category.favoriteItems, true, true, depth);
		}
		
		List<Item> items = category.items;
		if (items!=null && items.size()>0) {
			w.writeName("items");
			w.writeItems(category.items, true, true, depth);
		}
		
		List<Item> news = category.newsItems;
		if (news!=null && news.size()>0) {
			w.writeName("news");
			w.writeItems(category.newsItems, true, true, depth);
		}

		List<Item> rss = category.rssItems;
		if (rss!=null && rss.size()>0) {
			// The key rss already holds rssUrl in this object, so the RSS item list is written
			// under rsss.
			w.writeName("rsss");
			w.writeItems(category.rssItems, true, true, depth);
		}
		
		w.endObject();
	}
	
	/**
	 * attributes decides both which item fields are written and their key order. A duplicated
	 * attribute makes its case run twice.
	 */
	private static void writeItemFields(JsonWriter w, Item item, int contentLimit, Item.ItemAttribute... attributes) throws IOException {
		w.beginObject();
		
		// no attributes given means all of them
		if (attributes==null || attributes.length==0)
			attributes = Item.ItemAttribute.values();

		for(Item.ItemAttribute attribute : attributes) {
			switch (attribute) {
				case a: w.writeOptionalChars("a",item.account);  break;
				case i: w.writeNamedString("i",item.id);  break;
				// Item coordinates are written as plain doubles, unlike the category bounds, which
				// are scaled by 10000 into longs.
				case l: w.writeOptionalDouble("l",item.latitude);  break;
				case n: w.writeOptionalDouble("n",item.longitude);  break;
				case tz: w.writeOptionalInt("tz", item.tz);  break;
				case cre: w.writeOptionalLong("cre", item.creationDate);  break;
				case start: w.writeOptionalLong("start", item.eventTime);  break;
				case end: w.writeOptionalLong("end", item.endTime);  break;
				// Only des, img and aut receive the content limit.
				case des: w.writeNamedStringLimited("des", item.description, contentLimit);  break;
				case img: w.writeNamedStringLimited("img", item.image, contentLimit);  break;
				case metas: w.writeOptionalMap("metas", item.metas);  break;
				case lnk: w.writeNamedString("lnk", item.link); break;
				case d: w.writeNamedString("d", item.date);  break;
				case mod: w.writeOptionalLong("mod", item.updateDate);  break;
				case neww: w.writeOptionalLong("neww", item.newTime);  break;
				case o: w.writeOptionalChars("o", item.owner);  break;
				case aut: w.writeNamedStringLimited("aut", item.author, contentLimit);  break;
				case oth: w.writeNamedString("oth", item.other);  break;
				case p: w.writeNamedString("p", item.place); break;
				case pl: w.writeNamedString("pl", item.placeLine);  break;
				case pub: w.writeOptionalBoolean("pub", item.published);  break;
				case ack: w.writeOptionalBoolean("ack", item.acknowledged);  break;
				case s: w.writeNamedString("s", item.summary);  break;
				case data: w.writeNamedString("data", item.data);  break;
				case st: w.writeOptionalChars("st", item.status);  break;
				case t: w.writeOptionalChars("t", item.title);  break;
				case x: w.writeOptionalChars("x", item.extra);  break;
				case note: w.writeNamedString("note", item.note);  break;
				case x2: w.writeOptionalChars("x2", item.extra2); break;
				case state: w.writeOptionalLong("state", item.state);  break;
				case sv: w.writeNamedString("sv", item.server);  break;
			}
		}
		w.endObject();
	}
	
	/**
	 * The same attributes and contentLimit apply to every element. An empty list gives an empty
	 * JSON array, and a null list throws NullPointerException at items.size().
	 */
	private static void writeItemList(JsonWriter w, List<Item> items, int contentLimit, Item.ItemAttribute... attributes) throws IOException {
		w.beginArray();
		for(int i=0; i<items.size();i++) {
			writeItemFields(w, items.get(i), contentLimit, attributes);		
		}
		w.endArray();
	}
	
	

}
