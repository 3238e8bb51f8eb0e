/*
 * Base class that holds the char buffer shared by the reader and writer subclasses, plus helpers
 * that turn JSON text into plain Java maps and lists through Android's JsonReader. readObject and
 * readArray call each other for nested values, so any depth of objects and arrays becomes HashMaps
 * and ArrayLists, with whole numbers stored as Long and others as Double. One writer helper stores
 * a double as a scaled long.
 */
package alpha.core.model.io;

import android.util.JsonReader;
import alpha.core.model.json.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonUtil {

	/**
	 * A single static array of 128000 chars, reused by every call in the subclasses rather than
	 * allocated per call.
	 */
	protected static char[] buffer = new char[128000];

	//=============================================================================================================
	// READ JSON DATA
	//=============================================================================================================

	public static Map<String, Object> parse(String json) throws IOException {
		// The top-level value must be an object, since readObject starts with beginObject, so a
		// top-level array fails there.
		JsonReader reader = new JsonReader(new StringReader(json));
		Map<String, Object> result = readObject(reader);
		reader.close();
		return result;
	}

	public static Map<String, Object> readObject(JsonReader reader) throws IOException {
		reader.beginObject();
		Map<String, Object> result = new HashMap<String, Object>();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// peek is checked after nextName to pick how to consume the value that goes with that
			// name.
			switch (reader.peek()) {
			case STRING:
				result.put(name, reader.nextString());
				break;
			case NUMBER:
				// A number becomes a Long when it is whole: 3.0 is stored as 3L and 2.5 as 2.5. A
				// value such as 1e19 overflows longValue to Long.MAX_VALUE, which does not compare
				// equal, so it stays a Double.
				Double n = reader.nextDouble();
				long nl = n.longValue();
				if (nl == n.doubleValue())
					result.put(name, nl);
				else
					result.put(name, n);
				break;
			case BEGIN_OBJECT:
				result.put(name, readObject(reader));
				break;
			case BEGIN_ARRAY:
				result.put(name, readArray(reader));
				break;
			case BOOLEAN:
				result.put(name, reader.nextBoolean());
				break;
			case NULL:
				// The null is consumed but no entry is put, so a key holding null cannot be told
				// apart from a missing key in the returned map.
				reader.nextNull();
			}
		}
		reader.endObject();
		return result;
	}

	public static List<Object> readArray(JsonReader reader) throws IOException {
		List<Object> arrayList = new ArrayList<Object>();
		reader.beginArray();
		while (reader.hasNext()) {
			// Unlike in objects, a null element is kept, so the positions stay as written.
			switch (reader.peek()) {
			case STRING:
				arrayList.add(reader.nextString());
				break;
			case NUMBER:
				// Uses the same whole-number rule as readObject, with a primitive cast in place of
				// longValue.
				double d = reader.nextDouble();
				long l = (long) d;
				if (l == d)
					arrayList.add(l);
				else
					arrayList.add(d);
				break;
			case BEGIN_OBJECT:
				arrayList.add(readObject(reader));
				break;
			case BEGIN_ARRAY:
				arrayList.add(readArray(reader));
				break;
			case BOOLEAN:
				arrayList.add(reader.nextBoolean());
				break;
			case NULL:
				reader.nextNull();
				arrayList.add(null);
			}
		}
		reader.endArray();
		return arrayList;
	}



	//=============================================================================================================
	// WRITE JSON DATA
	//=============================================================================================================

	// Writes the value scaled by 10000 as a long; zero values are skipped
	protected final static void writeScaledDouble(JsonWriter writer, String key, double value) throws IOException {
		// Negative zero also compares equal to 0, so -0.0 is skipped like 0.
		if (value!=0) {
			writer.writeName(key);
			// Rounded: 45.12345678 becomes 451235, so digits past the fourth decimal are lost.
			writer.writeLong(Math.round(value*10000));
		}
	}


}
