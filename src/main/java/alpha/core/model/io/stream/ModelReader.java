/*
 * Parses the JSON-like text of the category and item writers into Category and Item objects in one
 * pass over a BufferedSourceReader. The public read methods handle the outer brackets, and the
 * model methods switch on each key and call a typed reader. Most typed readers delegate to
 * readValue, so a key without a case is still fully consumed before setField sees its value. One
 * character of lookahead lives in peeked and is shared by every method, so input must only be
 * pulled through read, peek and peekRaw. Quoted text has no escapes and ends at the next '"';
 * errors are IOExceptions carrying the count of characters pulled so far.
 */
package alpha.core.model.io.stream;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.json.BufferedSourceReader;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what CategoryWriter and JsonWriter write: names quoted or bare, strings raw between
 * double quotes (the writers never escape; a '"' inside a value was written as '\''), and the
 * compact item field i:"id|lat*1e4|lng*1e4|tags". Missing keys keep the default 0, false or
 * null. A key that the writers do not use is set on the public field of the same name when its
 * type fits, and skipped otherwise.
 */
public class ModelReader implements Closeable {

	/**
	 * Released only by close; the reader never closes it on error.
	 */
	private final BufferedSourceReader source;
	/**
	 * One character read ahead, -2 when none.
	 */
	private int peeked = -2;
	/**
	 * Counts characters taken from source, not re-reads of the peeked one, so an error reports how
	 * far the source has been consumed.
	 */
	private int position;

	public ModelReader(BufferedSourceReader source) {
		this.source = source;
	}

	/**
	 * Reads a category document. readFirst false means the opening '{' was read already.
	 */
	public Category readCategory(boolean readFirst) throws IOException {
		// With readFirst the whole input must be this one object, and expectEnd rejects anything
		// but white space after it; without it, whatever follows is left for the caller.
		if (readFirst) {
			expect('{');
		}
		Category category = readCategoryFields();
		if (readFirst) {
			expectEnd();
		}
		return category;
	}

	/**
	 * Reads a compact item array (JsonWriter.writeItems): "i" may carry position and tags, l and
	 * n are degrees times 10000. readFirst false means the opening '[' was read already.
	 */
	public List<Item> readItems(boolean readFirst) throws IOException {
		if (readFirst) {
			expect('[');
		}
		List<Item> items = readItemList(true);
		if (readFirst) {
			expectEnd();
		}
		return items;
	}

	/**
	 * Reads a full item array (CategoryWriter.writeItemsToString): "i" is the bare id, l and n
	 * are degrees.
	 */
	public List<Item> readItemArray() throws IOException {
		expect('[');
		List<Item> items = readItemList(false);
		expectEnd();
		return items;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	//=============================================================================================================
	// MODEL
	//=============================================================================================================

	private Category readCategoryFields() throws IOException {
		// Precondition: the opening '{' was consumed; this consumes through the closing '}'. An
		// empty object returns defaults, and a trailing comma fails in readName.
		Category category = new Category();
		if (skipIf('}')) {
			return category;
		}
		do {
			String key = readName();
			switch (key) {
			case "i": category.id = readString(); break;
			case "o": category.owner = readChars(); break;
			case "r": category.reference = readString(); break;
			case "data": category.data = readString(); break;
			case "fc": category.fc = readString(); break;
			case "t": category.title = readChars(); break;
			case "alias": category.alias = readChars(); break;
			case "hubs": category.hosts = readStringArray(); break;
			case "hubs2": category.secondaryHosts = readStringArray(); break;
			case "hub_admin": category.hubAdmin = readString(); break;
			case "c": category.caption = readChars(); break;
			case "rss": category.rssUrl = readString(); break;
			case "reviewable": category.reviewable = readBoolean(); break;
			case "rssRefreshPeriod": category.rssRefreshPeriod = readLong(); break;
			case "refreshPeriod": category.refreshInterval = readLong(); break;
			case "refreshXPeriod": category.refreshIntervalX = readLong(); break;
			case "newPeriod": category.newPeriod = readLong(); break;
			case "storePeriod": category.storePeriod = readLong(); break;
			// The cast keeps only the low 32 bits of the number read.
			case "tz": category.tz = (int) readLong(); break;
			case "refreshVisible": category.refreshVisible = readBoolean(); break;
			case "refreshXVisible": category.refreshXVisible = readBoolean(); break;
			case "bg": category.bg = readBoolean(); break;
			case "layers": category.layers = readBoolean(); break;
			case "sortByDate": category.sortByDate = readBoolean(); break;
			case "sortByDateR": category.sortByDateR = readBoolean(); break;
			case "bgX": category.bgX = readBoolean(); break;
			case "smartRefresh": category.smartRefresh = readBoolean(); break;
			case "smartRefreshX": category.smartRefreshX = readBoolean(); break;
			case "smartRefreshByPos": category.smartRefreshByPos = readBoolean(); break;
			case "smartRefreshXByPos": category.smartRefreshXByPos = readBoolean(); break;
			case "smartRefreshByCat": category.smartRefreshByCat = readBoolean(); break;
			case "smartRefreshXByCat": category.smartRefreshXByCat = readBoolean(); break;
			case "listVisible": category.listVisible = readBoolean(); break;
			case "onlyWifi": category.onlyWifi = readBoolean(); break;
			case "movable": category.movable = readBoolean(); break;
			case "deletable": category.deletable = readBoolean(); break;
			case "creatable": category.creatable = readBoolean(); break;
			// Bounds are written as degrees times 10000, so 488566 becomes 48.8566.
			case "miL": category.minLat = readDouble() / 10000; break;
			case "maL": category.maxLat = readDouble() / 10000; break;
			case "miN": category.minLng = readDouble() / 10000; break;
			case "maN": category.maxLng = readDouble() / 10000; break;
			case "logo": category.logo = readString(); break;
			case "url": category.url = readString(); break;
			case "phone": category.phone = readString(); break;
			case "email": category.email = readString(); break;
			case "a": category.account = readString(); break;
			case "mod": category.modified = readLong(); break;
			case "x": category.extra = readString(); break;
			case "metas": category.metas = readMap(); break;
			case "x2": category.extra2 = readString(); break;
			case "x3": category.extra3 = readString(); break;
			// The item lists are assigned directly, so the category's caches stay null and are
			// built on its first lookup.
			case "categories": category.subCategories = readCategoryList(); break;
			case "favs": category.favoriteItems = readCompactItems(); break;
			case "items": category.items = readCompactItems(); break;
			// An explicit null replaces the empty list the field starts with.
			case "news": category.newsItems = readCompactItems(); break;
			case "rsss": category.rssItems = readCompactItems(); break;
			// The value is read even when setField then skips it, so the reader stays in step with
			// the input.
			default: setField(category, key, readValue());
			}
		} while (nextInObject());
		return category;
	}

	private List<Category> readCategoryList() throws IOException {
		List<Category> categories = new ArrayList<Category>();
		// A literal null yields null, whereas [] yields an empty list.
		if (isNull()) {
			return null;
		}
		expect('[');
		if (skipIf(']')) {
			return categories;
		}
		do {
			expect('{');
			categories.add(readCategoryFields());
		} while (nextInArray());
		return categories;
	}

	private List<Item> readCompactItems() throws IOException {
		if (isNull()) {
			return null;
		}
		expect('[');
		return readItemList(true);
	}

	/**
	 * Precondition: the '[' was consumed. Every element must be an object, or expect throws.
	 */
	private List<Item> readItemList(boolean compact) throws IOException {
		List<Item> items = new ArrayList<Item>();
		if (skipIf(']')) {
			return items;
		}
		do {
			expect('{');
			items.add(readItemFields(compact));
		} while (nextInArray());
		return items;
	}

	private Item readItemFields(boolean compact) throws IOException {
		Item item = new Item();
		if (skipIf('}')) {
			return item;
		}
		do {
			String key = readName();
			switch (key) {
			case "i":
				if (compact) {
					readCompactId(item, readString());
				} else {
					item.id = readString();
				}
				break;
			case "t": item.title = readChars(); break;
			case "a": item.account = readChars(); break;
			case "x": item.extra = readChars(); break;
			case "x2": item.extra2 = readChars(); break;
			case "st": item.status = readChars(); break;
			case "o": item.owner = readChars(); break;
			// In the compact form 23522 becomes 2.3522; the full form keeps the number as written.
			case "n": item.longitude = compact ? readDouble() / 10000 : readDouble(); break;
			case "l": item.latitude = compact ? readDouble() / 10000 : readDouble(); break;
			case "img": item.image = readString(); break;
			case "note": item.note = readString(); break;
			case "data": item.data = readString(); break;
			case "metas": item.metas = readMap(); break;
			case "sv": item.server = readString(); break;
			case "d": item.date = readString(); break;
			case "s": item.summary = readString(); break;
			case "p": item.place = readString(); break;
			case "pl": item.placeLine = readString(); break;
			case "des": item.description = readString(); break;
			case "oth": item.other = readString(); break;
			case "lnk": item.link = readString(); break;
			case "aut": item.author = readString(); break;
			case "cre": item.creationDate = readLong(); break;
			case "mod": item.updateDate = readLong(); break;
			case "end": item.endTime = readLong(); break;
			case "start": item.eventTime = readLong(); break;
			case "state": item.state = readLong(); break;
			case "tz": item.tz = (int) readLong(); break;
			case "neww": item.newTime = readLong(); break;
			case "qlt": item.qualityNumber = readLong(); break;
			case "al": item.altitude = readDouble(); break;
			case "pub": item.published = readBoolean(); break;
			case "ack": item.acknowledged = readBoolean(); break;
			case "opts": item.options = readOptions(readLong()); break;
			default: setField(item, key, readValue());
			}
		} while (nextInObject());
		return item;
	}

	/**
	 * "id", "id|tags", "id|lat|lng" or "id|lat|lng|tags", coordinates times 10000.
	 */
	private static void readCompactId(Item item, String value) {
		// "abc|488566|23522|red" gives id abc, position (48.8566, 2.3522) and owner "red".
		// "abc|red|x" fails the integer test, so the owner is "red|x". "abc|488566" has only one
		// part, so the owner is "488566".
		if (value == null) {
			return;
		}
		int bar = value.indexOf('|');
		if (bar < 0) {
			item.id = value;
			return;
		}
		item.id = value.substring(0, bar);
		String rest = value.substring(bar + 1);
		// The limit of 3 keeps any further bars inside the tags part.
		String[] parts = rest.split("\\|", 3);
		if (parts.length >= 2 && isInteger(parts[0]) && isInteger(parts[1])) {
			item.latitude = Integer.parseInt(parts[0]) / 10000.0d;
			item.longitude = Integer.parseInt(parts[1]) / 10000.0d;
			rest = parts.length > 2 ? parts[2] : null;
		}
		// The tags are stored in owner.
		if (rest != null) {
			item.owner = rest.toCharArray();
		}
	}

	/**
	 * The option bits (1, 2, 4 ... 128) set in the mask "opts", in ascending order; null when none.
	 */
	private static short[] readOptions(long mask) {
		// Only the low eight bits count. Mask 5 gives [1, 4], and mask 256 gives an empty array,
		// which is returned as null. The loop stops once every set bit is stored.
		short[] options = new short[Long.bitCount(mask & 0xff)];
		for (int bit = 1, i = 0; i < options.length; bit <<= 1) {
			if ((mask & bit) != 0) {
				options[i++] = (short) bit;
			}
		}
		return options.length == 0 ? null : options;
	}

	private static boolean isInteger(String s) {
		// Accepts an optional leading '-' followed by digits only, with at most 11 characters in
		// all.
		int start = s.startsWith("-") ? 1 : 0;
		if (s.length() <= start || s.length() > 11) {
			return false;
		}
		for (int i = start; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets a public instance field named key when the value fits its type.
	 */
	private static void setField(Object target, String key, Object value) {
		if (value == null) {
			return;
		}
		try {
			// getField finds public fields only, inherited ones included; static and final ones
			// are left untouched below.
			Field field = target.getClass().getField(key);
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
				return;
			}
			Class<?> type = field.getType();
			// A value whose type matches no branch, such as a List or a number aimed at a String
			// field, is skipped without error.
			if (value instanceof String && (type == String.class || type == CharSequence.class || type == Object.class)) {
				field.set(target, value);
			} else if (value instanceof String && type == char[].class) {
				field.set(target, ((String) value).toCharArray());
			} else if (value instanceof Boolean && type == boolean.class) {
				field.setBoolean(target, (Boolean) value);
			} else if (value instanceof Number && type == long.class) {
				field.setLong(target, ((Number) value).longValue());
			} else if (value instanceof Number && type == int.class) {
				field.setInt(target, ((Number) value).intValue());
			} else if (value instanceof Number && type == double.class) {
				field.setDouble(target, ((Number) value).doubleValue());
			} else if (value instanceof String[] && type == String[].class) {
				field.set(target, value);
			} else if (value instanceof Map && type == Map.class) {
				field.set(target, value);
			}
		} catch (NoSuchFieldException e) {
			// unknown key: skipped
		} catch (IllegalAccessException e) {
			// not settable: skipped
		}
	}

	//=============================================================================================================
	// TOKENS
	//=============================================================================================================

	private int read() throws IOException {
		// -2 marks an empty slot because -1 is already the end-of-input value; returning the
		// peeked character does not advance position.
		if (peeked != -2) {
			int c = peeked;
			peeked = -2;
			return c;
		}
		position++;
		return source.read();
	}

	/**
	 * The next character that is not white space, left unread; -1 at the end.
	 */
	private int peek() throws IOException {
		int c;
		// The skipped white space, including a byte-order mark, is consumed for good, while the
		// first other character stays in peeked; a second peek therefore returns the same
		// character.
		do {
			c = read();
		} while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\uFEFF');
		peeked = c;
		return c;
	}

	/**
	 * The next character, left unread.
	 */
	private int peekRaw() throws IOException {
		// No white space is skipped, so names and literals stop at a space as at any other
		// delimiter.
		peeked = read();
		return peeked;
	}

	private IOException error(String message) {
		return new IOException(message + " at character " + position);
	}

	private static String describe(int c) {
		return c == -1 ? "end of input" : "'" + (char) c + "'";
	}

	private void expect(char expected) throws IOException {
		int c = peek();
		if (c != expected) {
			throw error("Expected '" + expected + "' but found " + describe(c));
		}
		// Consumes the character that peek just held.
		read();
	}

	private void expectEnd() throws IOException {
		// Nothing is consumed; only white space may remain before the end.
		int c = peek();
		if (c != -1) {
			throw error("Expected end of input but found " + describe(c));
		}
	}

	private boolean skipIf(char c) throws IOException {
		if (peek() == c) {
			read();
			return true;
		}
		return false;
	}

	/**
	 * After a member: true on ',', false on the closing '}'.
	 */
	private boolean nextInObject() throws IOException {
		int c = peek();
		// The delimiter is consumed in both cases; at the end of input c is -1 and the error is
		// thrown.
		read();
		if (c == ',') {
			return true;
		}
		if (c == '}') {
			return false;
		}
		throw error("Expected ',' or '}' but found " + describe(c));
	}

	private boolean nextInArray() throws IOException {
		int c = peek();
		read();
		if (c == ',') {
			return true;
		}
		if (c == ']') {
			return false;
		}
		throw error("Expected ',' or ']' but found " + describe(c));
	}

	/**
	 * A quoted or bare name and its ':'.
	 */
	private String readName() throws IOException {
		String name;
		if (peek() == '"') {
			name = readQuoted();
		} else {
			StringBuilder b = new StringBuilder();
			int c = peek();
			// Bare names take letters, digits, '_' and '$', as in {i:"x"}; isLetterOrDigit is
			// false for -1, which ends the loop at end of input.
			while (c == '_' || c == '$' || Character.isLetterOrDigit(c)) {
				b.append((char) read());
				c = peekRaw();
			}
			if (b.length() == 0) {
				throw error("Expected a name but found " + describe(c));
			}
			name = b.toString();
		}
		expect(':');
		return name;
	}

	private String readQuoted() throws IOException {
		expect('"');
		StringBuilder b = new StringBuilder();
		int c;
		// A backslash is kept as an ordinary character, so a value can never contain '"'.
		while ((c = read()) != '"') {
			if (c == -1) {
				throw error("Unterminated string");
			}
			b.append((char) c);
		}
		return b.toString();
	}

	private boolean isNull() throws IOException {
		// Any bare word that starts with 'n' is consumed and taken as null.
		if (peek() == 'n') {
			readLiteral();
			return true;
		}
		return false;
	}

	private String readString() throws IOException {
		int c = peek();
		if (c == '"') {
			return readQuoted();
		}
		// Bare numbers and booleans become their text: 42 gives "42", 1e3 gives "1000.0", true
		// gives "true"; objects and arrays throw.
		Object value = readValue();
		if (value == null || value instanceof Map || value instanceof Object[] || value instanceof List) {
			if (value != null) {
				throw error("Expected a string");
			}
			return null;
		}
		return value.toString();
	}

	private char[] readChars() throws IOException {
		String value = readString();
		return value == null ? null : value.toCharArray();
	}

	private boolean readBoolean() throws IOException {
		Object value = readValue();
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// null reads as false, and a number throws.
		if (value == null) {
			return false;
		}
		throw error("Expected a boolean");
	}

	private double readDouble() throws IOException {
		Object value = readValue();
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// null reads as 0, as it does in readLong.
		if (value == null) {
			return 0;
		}
		throw error("Expected a number");
	}

	private long readLong() throws IOException {
		Object value = readValue();
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null) {
			return 0;
		}
		throw error("Expected a number");
	}

	private String[] readStringArray() throws IOException {
		Object value = readValue();
		// [] gives an empty String[]; an array holding a null or a non-string comes back as a List
		// and throws.
		if (value == null || value instanceof String[]) {
			return (String[]) value;
		}
		throw error("Expected an array of strings");
	}

	private Map<String, Object> readMap() throws IOException {
		if (isNull()) {
			return null;
		}
		expect('{');
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (skipIf('}')) {
			return map;
		}
		do {
			String key = readName();
			Object value = readValue();
			// Members whose value is null are dropped. A repeated key keeps its first position but
			// takes the later value.
			if (value != null) {
				map.put(key, value);
			}
		} while (nextInObject());
		return map;
	}

	/**
	 * Any value: String, Long or Double, Boolean, null, a Map, a String[] when every element is
	 * a string, else a List.
	 */
	private Object readValue() throws IOException {
		int c = peek();
		switch (c) {
		case '"':
			return readQuoted();
		case '{':
			return readMap();
		case '[':
			read();
			List<Object> list = new ArrayList<Object>();
			boolean strings = true;
			if (!skipIf(']')) {
				do {
					Object element = readValue();
					// A null element counts as a non-string, so the array comes back as a List.
					strings &= element instanceof String;
					list.add(element);
				} while (nextInArray());
			}
			// Example: ["a","b"] gives a String[], while ["a",1] gives a List holding "a" and 1L.
			return strings ? list.toArray(new String[list.size()]) : list;
		case -1:
			throw error("Unexpected end of input");
		default:
			String literal = readLiteral();
			if ("true".equals(literal)) {
				return Boolean.TRUE;
			}
			if ("false".equals(literal)) {
				return Boolean.FALSE;
			}
			if ("null".equals(literal)) {
				return null;
			}
			try {
				// Literals without '.', 'e' or 'E' become Long, so "12" gives 12L and "1.5" gives
				// a Double; an integer too large for a long fails the parse and raises the error
				// below.
				if (literal.indexOf('.') < 0 && literal.indexOf('e') < 0 && literal.indexOf('E') < 0) {
					return Long.parseLong(literal);
				}
				return Double.parseDouble(literal);
			} catch (NumberFormatException e) {
				// An empty literal means the next character cannot start a value, such as '}'; it
				// is still in peeked, so peek names it.
				throw error("Unexpected " + (literal.length() == 0 ? describe(peek()) : "'" + literal + "'"));
			}
		}
	}

	private String readLiteral() throws IOException {
		StringBuilder b = new StringBuilder();
		int c = peek();
		// Collects '-', '+', '.', letters and digits, and stops at the first other character,
		// which stays in peeked for the caller.
		while (c == '-' || c == '+' || c == '.' || Character.isLetterOrDigit(c)) {
			b.append((char) read());
			c = peekRaw();
		}
		return b.toString();
	}
}
