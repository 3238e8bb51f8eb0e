/*
 * Static entry points that turn a File, InputStream, Reader or String into a Category or a list of
 * Items. Files and streams are decoded as UTF-8 and narrowed to a Reader, which is wrapped in a
 * BufferedSourceReader over the buffer inherited from JsonUtil and handed to a ModelReader. Each
 * ModelReader is closed in a finally block, so it is released whether the read returns or throws.
 * The readFirst flag is passed unchanged to ModelReader, where its meaning is decided.
 */
package alpha.core.model.io;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.json.BufferedSourceReader;
import alpha.core.model.io.stream.ModelReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

/**
 * Reads category and item JSON descriptors.
 */
public class CategoryReader extends JsonUtil {

	
	/**
	 * Read Categories
	 * 
	 */
	public static Category parseCategory(BufferedSourceReader reader, boolean readFirst) throws IOException {		
		// Every category entry point ends here, so this is the single place where a ModelReader is
		// created and closed for category reads.
		ModelReader mr = new ModelReader(reader);
		try {
			return mr.readCategory(readFirst);
		}
		finally {
			mr.close();
		}
	}
	
	/**
	 * Files are always read with readFirst true.
	 */
	public static Category readCategoryFile(File file) throws IOException {
		return readCategoryStream(new FileInputStream(file), true);		
	}

	public static Category readCategoryStream(InputStream stream, boolean readFirst) throws IOException {		
		// The charset is fixed to UTF-8, matching the encoding CategoryWriter uses for its
		// streams.
		return readCategoryReader(new InputStreamReader(stream,"UTF-8"), readFirst);		
	}

	public static Category readCategoryReader(Reader reader, boolean readFirst) throws IOException {
		// buffer is the one static array declared in JsonUtil, so this call and every
		// CategoryWriter call work over the same chars.
		BufferedSourceReader sr = new BufferedSourceReader(reader, buffer);
		return parseCategory(sr, readFirst);
	}

	/**
	 * The one-argument form defaults readFirst to true, like readCategoryFile.
	 */
	public static Category readCategoryText(String text) throws IOException {
		return readCategoryText(text, true);
	}

	public static Category readCategoryText(String text, boolean readFirst) throws IOException {
		return readCategoryReader(new StringReader(text), readFirst);
	}


	/**
	 * Read Items
	 * 
	 */

	public static List<Item> readItemsFile(File file) throws IOException {
		// This passes readFirst true, whereas readItemsText(String) passes fullArray false, which
		// also reads with readItems(true).
		return readItemsStream(new FileInputStream(file), true);		
	}

	public static List<Item> readItemsStream(InputStream stream, boolean readFirst) throws IOException {		
		return readItemsReader(new InputStreamReader(stream,"UTF-8"), readFirst);		
	}

	public static List<Item> readItemsReader(Reader reader, boolean readFirst) throws IOException {		
		// Builds the same BufferedSourceReader and ModelReader chain as parseCategory, but for an
		// item list.
		ModelReader mr = new ModelReader(new BufferedSourceReader(reader, buffer));
		try {
			return mr.readItems(readFirst);
		}
		finally {
			mr.close();
		}
	}

	/**
	 * Defaults fullArray to false, so the text goes through readItems(true) rather than
	 * readItemArray.
	 */
	public static List<Item> readItemsText(String text) throws IOException {
		return readItemsText(text, false);
	}

	public static List<Item> readItemsText(String text, boolean fullArray) throws IOException {
		ModelReader mr = new ModelReader(new BufferedSourceReader(new StringReader(text), buffer));
		try {
			// With fullArray set, the text is read as a full item array through readItemArray;
			// otherwise readItems(true) is used.
			return fullArray ? mr.readItemArray() : mr.readItems(true);
		}
		finally {
			mr.close();
		}
	}

}
