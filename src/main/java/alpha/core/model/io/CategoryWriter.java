package alpha.core.model.io;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.stream.BufferedTargetWriter;
import alpha.core.model.io.stream.JsonWriter;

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

	public static Writer writeCategory(Writer w, Category category, boolean depth) throws IOException {
		// The shared static buffer backs the output, so calls must not overlap across threads.
		JsonWriter ww = new JsonWriter(new BufferedTargetWriter(w, buffer));
		writeCategoryFields(ww, category, depth);
		ww.flush();
		// The writer is closed on success only; if writing throws, w stays open and must be closed
		// by the caller.
		ww.close();
		// The same Writer is returned so calls can be chained, even though it has already been
		// closed through ww.
		return w;
	}

	public static Writer writeItems(Writer w, List<Item> items, boolean depth, boolean lastSeen) throws IOException {
		JsonWriter ww = new JsonWriter(new BufferedTargetWriter(w, buffer));
		ww.writeItems(items, depth, false, lastSeen);
		ww.flush();
		ww.close();
		return w;
	}

	public static String writeItemsToString(List<Item> list) throws IOException {
		// Writes every attribute with depth true and an int depth of 0.
		return writeItemsToString(list, true, 0);
	}
	
	public static String writeItemsToString(List<Item> list, boolean depth, int skipAccessControl, Item.ItemAttribute... attributes) throws IOException {
		StringWriter w = new StringWriter();
		// Unlike the other write paths, this one does not pass the shared buffer; the second
		// argument is the inverse of depth.
		JsonWriter ww = new JsonWriter(new BufferedTargetWriter(w), !depth);
		// skipAccessControl is passed on as the int depth for writeContent, not as a flag.
		writeItemList(ww, list, skipAccessControl, attributes);
		ww.flush();
		ww.close();
		return w.toString();
	}
	


	public static void writeCategoryFile(File file, Category category) throws IOException {
		writeCategoryFile(file, category, false);
	}

	public static void writeCategoryFile(File file, Category category, boolean depth) throws IOException {
		writeCategoryStream(new FileOutputStream(file), category, depth);		
	}
	
	
	public static void writeItemsFile(File file, List<Item> items) throws IOException {
		// Defaults are depth true and lastSeen false, while writeCategoryFile defaults depth to
		// false.
		writeItemsFile(file, items,true,false);		
	}
	
	public static void writeItemsFile(File file, List<Item> items , boolean depth, boolean lastSeen) throws IOException {
		writeItemsStream(new FileOutputStream(file), items, depth, lastSeen);		
	}


	public static void writeCategoryStream(OutputStream stream, Category category, boolean depth) throws IOException {
		// Output is always encoded as UTF-8.
		writeCategory(new OutputStreamWriter(stream,"UTF-8"), category, depth);		
	}
	
	public static void writeItemsStream(OutputStream stream, List<Item> items , boolean depth, boolean lastSeen) throws IOException {
		writeItems(new OutputStreamWriter(stream,"UTF-8"), items, depth, lastSeen);		
	}

	private static void writeCategories(JsonWriter w, List<Category> categories) throws IOException {
		w.beginArray();
		for(int i=0; i<categories.size();i++) {
			// Nested categories are always written with depth false, whatever the parent was
			// given.
			writeCategoryFields(w, categories.get(i),false);		
		}
		w.endArray();
	}
	
	private static void writeCategoryFields(JsonWriter w, Category category, boolean depth) throws IOException {
		w.beginObject();
		// Field keys are short names, and the reading side must use the same spelling for round
		// trips to work.
		w.writeString("i", category.id);
		w.writeText("o",  category.owner);
		w.writeString("r", category.reference);
		w.writeString("data", category.data);
		w.writeString("fc", category.fc);
		w.writeText("t",  category.title);
		w.writeText("alias", category.alias);
		w.writeList("hubs", category.hubs);
		w.writeList("hubs2", category.hubs2);
		w.writeString("hub_admin", category.hubAdmin);
		w.writeText("c", category.caption);
		w.writeString("rss",  category.rss);
		
		w.writeBoolean("reviewable", category.reviewable);

		w.writeLong("rssRefreshPeriod", category.rssRefreshPeriod);
		w.writeLong("refreshPeriod", category.refreshPeriod);
		w.writeLong("refreshXPeriod", category.refreshXPeriod);
		w.writeLong("newPeriod", category.newPeriod);
		w.writeLong("storePeriod", category.storePeriod);
		w.writeInt("tz", category.tz);
		w.writeBoolean("refreshVisible", category.refreshVisible);

		w.writeBoolean("refreshXVisible", category.refreshXVisible);

		w.writeBoolean("bg", category.bg);
		w.writeBoolean("layers", category.layers);

		w.writeBoolean("sortByDate", category.sortByDate);

		w.writeBoolean("sortByDateR", category.sortByDateR);

		w.writeBoolean("bgX", category.bgX);

		w.writeBoolean("smartRefresh", category.smartRefresh);

		w.writeBoolean("smartRefreshX", category.smartRefreshX);

		w.writeBoolean("smartRefreshByPos", category.smartRefreshByPos);

		w.writeBoolean("smartRefreshXByPos", category.smartRefreshXByPos);

		w.writeBoolean("smartRefreshByCat", category.smartRefreshByCat);

		w.writeBoolean("smartRefreshXByCat", category.smartRefreshXByCat);

		w.writeBoolean("listVisible", category.listVisible);

		w.writeBoolean("onlyWifi", category.onlyWifi);

		w.writeBoolean("movable", category.movable);

		w.writeBoolean("deletable", category.deletable);

		w.writeBoolean("creatable", category.creatable);


		// Bounds are stored as value times 10000 truncated to long, and a bound of exactly 0 is
		// left out, so a reader must treat a missing key as 0.
		writeScaledDouble(w, "miL", category.minLat);
		writeScaledDouble(w, "maL", category.maxLat);
		writeScaledDouble(w, "miN", category.minLng);
		writeScaledDouble(w, "maN", category.maxLng);

		w.writeString("logo", category.logo);
		w.writeString("url", category.url);
		w.writeString("phone", category.phone);
		w.writeString("email", category.email);
		w.writeString("a",  category.account);
		w.writeLong("mod", category.modified);
		
		w.writeString("x", category.extra);
		w.writeMetas("metas", category.metas);
		w.writeString("x2", category.extra2);
		w.writeString("x3", category.extra3);

		List<Category> categories = category.categories;
		// Empty or null child lists are left out of the output entirely; there is no empty array.
		if (categories!=null && categories.size()>0) {
			w.name("categories");
			writeCategories(w, category.categories);
		}

		List<Item> favs = category.favs;
		if (favs!=null && favs.size()>0) {
			w.name("favs");
			// The category's depth flag is passed as the last argument of writeItems here, the
			// slot that writeItems(Writer, ...) fills with lastSeen.
			w.writeItems(category.favs, true, true, depth);
		}
		
		List<Item> items = category.items;
		if (items!=null && items.size()>0) {
			w.name("items");
			w.writeItems(category.items, true, true, depth);
		}
		
		List<Item> news = category.news;
		if (news!=null && news.size()>0) {
			w.name("news");
			w.writeItems(category.news, true, true, depth);
		}

		List<Item> rss = category.rssItems;
		if (rss!=null && rss.size()>0) {
			// The key is "rsss", which differs from the field name rssItems.
			w.name("rsss");
			w.writeItems(category.rssItems, true, true, depth);
		}
		
		w.endObject();
	}
	
	private static void writeItemFields(JsonWriter w, Item item, int depth, Item.ItemAttribute... attributes) throws IOException {
		w.beginObject();
		
		// no attributes given means all of them
		if (attributes==null || attributes.length==0)
			attributes = Item.ItemAttribute.values();

		// Fields are written in the order the attributes are given, and a repeated attribute
		// writes its key twice.
		for(Item.ItemAttribute attribute : attributes) {
			switch (attribute) {
				case a: w.writeText("a",item.account);  break;
				case i: w.writeString("i",item.id);  break;
				case l: w.writeDouble("l",item.lat);  break;
				case n: w.writeDouble("n",item.lng);  break;
				case tz: w.writeInt("tz", item.tz);  break;
				case cre: w.writeLong("cre", item.created);  break;
				case start: w.writeLong("start", item.start);  break;
				case end: w.writeLong("end", item.end);  break;
				// Only des, img and aut receive the depth value.
				case des: w.writeContent("des", item.description, depth);  break;
				case img: w.writeContent("img", item.image, depth);  break;
				case metas: w.writeMetas("metas", item.metas);  break;
				case lnk: w.writeString("lnk", item.link); break;
				case d: w.writeString("d", item.date);  break;
				case mod: w.writeLong("mod", item.modified);  break;
				case neww: w.writeLong("neww", item.newTime);  break;
				case o: w.writeText("o", item.owner);  break;
				case aut: w.writeContent("aut", item.author, depth);  break;
				case oth: w.writeString("oth", item.other);  break;
				case p: w.writeString("p", item.place); break;
				case pl: w.writeString("pl", item.placeLine);  break;
				case pub: w.writeBoolean("pub", item.published);  break;
				case ack: w.writeBoolean("ack", item.acknowledged);  break;
				case s: w.writeString("s", item.summary);  break;
				case data: w.writeString("data", item.data);  break;
				case st: w.writeText("st", item.status);  break;
				case t: w.writeText("t", item.title);  break;
				case x: w.writeText("x", item.extra);  break;
				case note: w.writeString("note", item.note);  break;
				case x2: w.writeText("x2", item.extra2); break;
				case state: w.writeLong("state", item.state);  break;
				case sv: w.writeString("sv", item.server);  break;
			}
		}
		w.endObject();
	}
	
	private static void writeItemList(JsonWriter w, List<Item> items, int depth, Item.ItemAttribute... attributes) throws IOException {
		w.beginArray();
		for(int i=0; i<items.size();i++) {
			writeItemFields(w, items.get(i), depth, attributes);		
		}
		w.endArray();
	}
	
	

}
