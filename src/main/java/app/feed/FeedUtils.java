/*
 * Helpers for a feed client. The fetch methods add defaults and all reach fetchUrlWithTimeouts,
 * which retries, follows redirects by restarting, and hands each connection to readResponse for
 * status checks, gzip unwrapping and charset choice. fetchAndParseItems fetches a feed, parses it
 * with parseXml and turns each item element into an Item. Items and categories are sorted through
 * static comparator instances whose origin is set just before each sort. Host arrays, rotation
 * indices, the country-name cache and the reflection caches are static fields shared by every
 * caller, and only the missing-method set is updated under a lock.
 */
package app.feed;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FeedUtils {
	static {
		// created at class load but never stored
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	}
	/**
	 * Single shared instances; each sort method sets the origin on one of these just before
	 * sorting, so two sorts running at once would share that origin.
	 */
	private static ItemDateComparator dateComparator = new ItemDateComparator();
	private static ItemDayComparator dayComparator = new ItemDayComparator();
	private static ItemDistanceComparator distanceComparator = new ItemDistanceComparator();
	private static CategoryDistanceComparator categoryComparator = new CategoryDistanceComparator();
	/**
	 * Fallback host lists, replaced by a category's own hosts whenever rotateHost or buildGetUrl
	 * is given a category that has them.
	 */
	private static String[] primaryHosts = { "http://feed-host-1.example" };
	private static String[] secondaryHosts = { "http://feed-host-2.example" };
	/**
	 * A value of -1 means rotation has not started yet, so the next call picks a random starting
	 * host.
	 */
	private static int primaryIndex = -1;
	private static int secondaryIndex = -1;

	/**
	 * Orders items oldest first by calendar day, then by exact timestamp, then nearest first.
	 */
	public static class ItemDateComparator implements Comparator<Item> {
		private double latitude;
		private double longitude;

		/**
		 * Must be called before sorting, because compare computes missing distances from this
		 * origin.
		 */
		public void setOrigin(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/**
		 * Timestamps are in seconds, and updateDate wins unless it is 0. For example, creationDate
		 * 90000 with no update gives 90,000,000 ms, which is day 1 (90,000,000 / 86,400,000).
		 */
		@Override
		public int compare(Item left, Item right) {
			long leftTime = (left.updateDate == 0 ? left.creationDate : left.updateDate) * 1000l;
			long rightTime = (right.updateDate == 0 ? right.creationDate : right.updateDate) * 1000l;
			long day1 = (leftTime / 86400000l);
			long day2 = (rightTime / 86400000l);
			if (day1 < day2) {
				return -1;
			} else if (day1 > day2) {
				return 1;
			} else if (leftTime < rightTime) {
				return -1;
			} else if (leftTime > rightTime) {
				return 1;
			} else {
				// A distance of 0 means not yet computed. The computed value is stored on the
				// item, so each item is measured at most once per sort, and sortItems later resets
				// it.
				if (left.distance == 0) {
					left.distance = left.getDistance(latitude, longitude);
				}
				if (right.distance == 0) {
					right.distance = right.getDistance(latitude, longitude);
				}
				if (left.distance < right.distance) {
					return -1;
				} else if (left.distance > right.distance) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Orders items newest first by timestamp, with ties going to the nearer item.
	 */
	public static class ItemDayComparator implements Comparator<Item> {
		private double latitude;
		private double longitude;
		private int offset;

		public void setOrigin(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;

			// Captures the default zone's raw offset, negated, when the origin is set. A zone at
			// UTC+1 gives -3,600,000, so compare adds one hour to both timestamps.
			this.offset = -TimeZone.getDefault().getRawOffset();
		}

		@Override
		public int compare(Item left, Item right) {
			long leftTime = (left.updateDate == 0 ? left.creationDate : left.updateDate) * 1000l;
			long rightTime = (right.updateDate == 0 ? right.creationDate : right.updateDate) * 1000l;

			leftTime -= this.offset;
			rightTime -= this.offset;
			long day1 = (leftTime / 86400000l);
			long day2 = (rightTime / 86400000l);
			// Later timestamps return -1 and sort first, the reverse of ItemDateComparator.
			if (leftTime < rightTime) {
				return 1;
			} else if (leftTime > rightTime) {
				return -1;
			} else {
				if (left.distance == 0) {
					left.distance = left.getDistance(latitude, longitude);
				}
				if (right.distance == 0) {
					right.distance = right.getDistance(latitude, longitude);
				}
				if (left.distance < right.distance) {
					return -1;
				} else if (left.distance > right.distance) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Orders items by cached distance from the origin, nearest first, or farthest first when sign
	 * is -1.
	 */
	public static class ItemDistanceComparator implements Comparator<Item> {
		private double latitude;
		private double longitude;
		private int sign;

		/**
		 * With reverse true, every non-zero result is negated, so farthest items come first.
		 */
		public ItemDistanceComparator(boolean reverse) {
			this.sign = reverse ? -1 : 1;
		}

		public ItemDistanceComparator() {
			this(false);
		}

		public void setOrigin(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public int compare(Item left, Item right) {
			if (left.distance == 0) {
				left.distance = left.getDistance(latitude, longitude);
			}

			if (right.distance == 0) {
				right.distance = right.getDistance(latitude, longitude);
			}

			if (left.distance < right.distance) {
				return -1 * sign;
			} else if (left.distance > right.distance) {
				return 1 * sign;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Orders categories nearest first. Unplaced ones go last and compare equal to each other.
	 */
	public static class CategoryDistanceComparator implements
			Comparator<Category> {
		private double latitude;
		private double longitude;

		public void setOrigin(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public int compare(Category left, Category right) {
			// A category whose id ends in "XX", or any origin with a zero latitude or longitude,
			// gets -1. The next step turns that into Integer.MAX_VALUE, so such categories land at
			// the end.
			double distance1 = left.id != null
					&& left.id.endsWith("XX") ? -1 : (latitude == 0 || longitude == 0) ? -1
					: left.getDistance(latitude, longitude);
			double distance2 = right.id != null
					&& right.id.endsWith("XX") ? -1 : (latitude == 0 || longitude == 0) ? -1
					: right.getDistance(latitude, longitude);

			distance1 = distance1 == -1 ? Integer.MAX_VALUE : distance1;
			distance2 = distance2 == -1 ? Integer.MAX_VALUE : distance2;

			if (distance1 == distance2) {
				return 0;
			} else if (distance1 < distance2) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Sorts in place. Both coordinates must be non-zero and items non-null, so an origin of (0, 5)
	 * leaves the list untouched. useCalendar takes priority over isByDate, and when neither is set
	 * the list is sorted by distance.
	 */
	public static void sortItems(double lati, double longi, List<Item> items,
			boolean isByDate, boolean useCalendar) {
		if (lati != 0 && longi != 0 && items != null) {
			if (useCalendar) {
				dayComparator.setOrigin(lati, longi);
				Collections.sort(items, dayComparator);
			} else if (isByDate) {
				dateComparator.setOrigin(lati, longi);
				Collections.sort(items, dateComparator);
			} else {
				distanceComparator.setOrigin(lati, longi);
				Collections.sort(items, distanceComparator);
			}

			// Invalidate distances
			final Item arr[] = items.toArray(new Item[items.size()]);
			// Distances were cached against this origin. They are cleared so a later sort from
			// another origin recomputes them instead of reusing stale values.
			for (Item loc : arr) {
				loc.distance = 0;
			}
		}
	}

	/**
	 * Same zero-coordinate guard as sortItems. Unlike items, categories cache nothing, so nothing
	 * is reset afterwards.
	 */
	public static void sortCategoriesByDistance(double lati, double longi,
			List<Category> categories) {
		if (lati != 0 && longi != 0 && categories != null) {
			categoryComparator.setOrigin(lati, longi);
			Collections.sort(categories, categoryComparator);
		}
	}

	/**
	 * Two nulls are equal, and a null against a non-null is unequal. Otherwise the first
	 * argument's equals decides.
	 */
	public static boolean equalsNullSafe(Object o1, Object o2) {
		return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
	}

	/**
	 * Two nulls are equal, and a null first argument against a non-null is unequal. Otherwise
	 * Arrays.equals compares length and content.
	 */
	public static boolean equalsChars(char[] one, char[] two) {
		return (one == null && two == null)
				|| (one != null && Arrays.equals(one, two));
	}

	/**
	 * Rounds to four decimal places, with null giving 0. For example, 12.345678 becomes 123456.78,
	 * rounds to 123457, and divides back to 12.3457.
	 */
	public static double roundCoordinate(Double given) {
		if (given == null) {
			return 0d;
		}

		double rounded = Math.round(given * 10000);
		return rounded / 10000;
	}

	public static boolean isEmptyChars(char[] value) {
		return value == null || value.length == 0;
	}

	/**
	 * Returns a new string; null gives null.
	 */
	public static String toTitleCase(String str) {
		if (str == null) {
			return null;
		}
		char[] arr = str.toCharArray();
		toTitleCaseInPlace(arr);
		return new String(arr);
	}

	/**
	 * Capitalises the first letter after each whitespace, dot or apostrophe and lowercases every
	 * other letter. For example, "hELLO o'brien" becomes "Hello O'Brien", because the apostrophe
	 * resets first and so 'b' is capitalised. The array is changed in place and also returned.
	 */
	public static char[] toTitleCaseInPlace(char[] arr) {
		if (arr != null) {
			boolean first = false;
			for (int i = 0; i < arr.length; ++i) {
				if (!first && Character.isLetter(arr[i])) {
					arr[i] = Character.toUpperCase(arr[i]);
					first = true;
				} else if (Character.isWhitespace(arr[i]) || arr[i] == '.'
						|| arr[i] == '\'') {
					first = false;
				} else {
					arr[i] = Character.toLowerCase(arr[i]);
				}
			}
		}
		return arr;
	}

	/**
	 * For example, 300 K gives 26.85 °C.
	 */
	public static float kelvinToCelsius(float degrees) {
		return degrees - 273.15f;
	}

	/**
	 * For example, 300 K gives 26.85 × 1.8 + 32 = 80.33 °F.
	 */
	public static float kelvinToFahrenheit(float degrees) {
		return kelvinToCelsius(degrees) * 1.8f + 32;
	}

	/**
	 * Returns the country's display name in the default locale's language, through the shared
	 * cache.
	 */
	public static String countryName(String langCode) {
		return countryNameFor(langCode, Locale.getDefault());
	}

	/**
	 * Keyed by the country code followed by the display language code, for example "de" plus "en"
	 * gives "deen".
	 */
	private static Map<String, String> countryNames = new HashMap<String, String>();
	static {
		// created at class load but never stored
		new HashMap<String, String>();
		new HashMap<String, String>();
		new HashSet<String>();
	}
	/**
	 * One shared instance is thrown for every remembered miss, so it carries no method name and
	 * its stack trace is from class loading.
	 */
	private static final NoSuchMethodException methodNotFound = new NoSuchMethodException();
	/**
	 * Per class, method name to Method. Overloads share one entry, so only one method per name is
	 * kept.
	 */
	private static Map<Class<?>, Map<String, Method>> methodCache = new HashMap<Class<?>, Map<String, Method>>();
	/**
	 * Per class, names already looked up and not found, so later misses skip the reflection scan.
	 */
	private static Map<Class<?>, Set<String>> missingMethodCache = new HashMap<Class<?>, Set<String>>();

	/**
	 * language must not be null, because its getLanguage builds the cache key. "UK" maps to the
	 * "gb" region code and "XX" to an empty region. For example, "de" with English gives
	 * "Germany", which is cached under "deen".
	 */
	public static String countryNameFor(String langCode, Locale language) {
		if ("UK".equalsIgnoreCase(langCode)) {
			langCode = "gb";
		} else if ("XX".equalsIgnoreCase(langCode)) {
			langCode = "";
		}

		final String key = langCode + language.getLanguage();
		String ret = countryNames.get(key);
		if (ret == null) {
			final Locale loc = new Locale("", langCode);
			countryNames.put(
					key,
					ret = language == null ? loc.getDisplayCountry() : loc
							.getDisplayCountry(language));
		}
		return ret;
	}

	/**
	 * null in gives null out. Otherwise the name is in the default locale.
	 */
	public static String countryNameOf(char[] langCode) {
		return langCode == null ? null : countryName(new String(langCode));
	}

	/**
	 * Parses with no explicit encoding.
	 */
	public static Document parseXml(String xml) throws IOException,
			ParserConfigurationException, SAXException {
		return parseXmlWithEncoding(xml, null);
	}

	/**
	 * Builds a namespace-aware parser for each call. Parsers that reject the entity features are
	 * still used with their defaults.
	 */
	public static Document parseXmlWithEncoding(String xml, String encoding)
			throws IOException, ParserConfigurationException, SAXException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (ParserConfigurationException e) {
			// features not supported by this parser
		}
		// A leading byte-order mark character would make the parser reject the text, so it is
		// stripped first.
		if (xml.length() > 0 && xml.charAt(0) == '\uFEFF') {
			xml = xml.substring(1);
		}
		InputSource is = new InputSource();
		// Removes NUL characters, which XML does not allow.
		final String cleaned = xml.replaceAll("[\\000]*", "");
		is.setCharacterStream(new StringReader(cleaned));
		if (encoding != null) {
			is.setEncoding(encoding);
		}
		try {
			return factory.newDocumentBuilder().parse(is);

		} catch (SAXParseException e) {
			String error;
			// Only a first-line error has a useful column. Any other line uses position 0, so the
			// message shows the start of the text.
			int pos = e.getLineNumber() == 1 ? e.getColumnNumber() : 0;
			if (xml.length() == 0) {
				error = "EMPTY STRING";
			} else {
				// Puts up to 250 characters on each side of the error position into the exception
				// message. For example, column 1000 yields characters 750 to 1249, cut at the
				// text's last index.
				error = xml.substring(Math.max(0, pos - 250),
						Math.min((pos += 250), xml.length() - 1));
			}
			throw new IOException(error, e);
		}
	}

	/**
	 * No custom request headers or form parameters; gzip is accepted; caching is off; the static
	 * timeouts apply.
	 */
	public static String fetchUrl(String url, String encoding, int totalRetries)
			throws IOException {
		return fetchUrlWithHeaders(url, encoding, totalRetries,
				new HashMap<String, List<String>>());
	}

	public static String fetchUrlWithHeaders(String url, String encoding,
			int totalRetries, Map<String, List<String>> headers)
			throws IOException {
		return fetchUrlOptionalGzip(url, encoding, totalRetries, true, headers);
	}

	public static String fetchUrlOptionalGzip(String url, String encoding,
			int totalRetries, boolean acceptGzip,
			Map<String, List<String>> headers) throws IOException {
		return fetchUrlWithParams(url, null, encoding, new String[0],
				new String[0], new String[0], new String[0], totalRetries,
				acceptGzip, headers);
	}

	/**
	 * A non-empty paramNames makes the request a form POST.
	 */
	public static String fetchUrlWithParams(String strURL,
			String anonUrlTemplate, String encoding, String[] reqHeaderNames,
			String[] reqHeaderValues, String[] paramNames,
			String[] paramValues, int totalRetries, boolean acceptGzip,
			Map<String, List<String>> headers) throws IOException {
		return fetchUrlWithCacheFlag(strURL, anonUrlTemplate, encoding,
				reqHeaderNames, reqHeaderValues, paramNames, paramValues,
				totalRetries, acceptGzip, headers, false);
	}

	/**
	 * Uses the static connectTimeout and readTimeout as they are when the call is made.
	 */
	public static String fetchUrlWithCacheFlag(String strURL,
			String anonUrlTemplate, String encoding, String[] reqHeaderNames,
			String[] reqHeaderValues, String[] paramNames,
			String[] paramValues, int totalRetries, boolean acceptGzip,
			Map<String, List<String>> headers, boolean useCaches)
			throws IOException {
		return fetchUrlWithTimeouts(strURL, anonUrlTemplate, encoding,
				reqHeaderNames, reqHeaderValues, paramNames, paramValues,
				totalRetries, acceptGzip, headers, useCaches, connectTimeout,
				readTimeout);
	}

	/**
	 * Milliseconds. These apply only to calls that do not pass timeouts explicitly.
	 */
	private static int readTimeout = 40000;
	private static int connectTimeout = 20000;

	public static void setReadTimeout(int timeout) {
		readTimeout = timeout;
	}

	public static void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	/**
	 * totalRetries allows totalRetries + 1 attempts; a negative value makes no attempt and returns
	 * null. reqHeaderValues and paramValues must be at least as long as their name arrays, since
	 * they are read by the same index.
	 */
	public static String fetchUrlWithTimeouts(String strURL,
			String anonUrlTemplate, String encoding, String[] reqHeaderNames,
			String[] reqHeaderValues, String[] paramNames,
			String[] paramValues, int totalRetries, boolean acceptGzip,
			Map<String, List<String>> headers, boolean useCaches,
			int connectTimeout, int readTimeout) throws IOException {
		int failedAttempts = 0;
		final String originalUrl = strURL;
		final StringBuilder errors = new StringBuilder();
		boolean useAnon = false;
		// Each pass is one attempt. A redirect does not use up a retry; the remaining count
		// carries into the recursive call.
		while (totalRetries >= 0) {
			try {
				// keeps the redirect handler below reachable
				if (false) {
					throw (RedirectException) null;
				}
				// Even attempts use the given URL and odd attempts use anonUrlTemplate, or the
				// fixed prefix URL followed by the original URL. After an UnknownHostException,
				// the alternate URL is used regardless of parity. For example, with 2 retries and
				// timeouts the order is direct, alternate, direct.
				final URLConnection c = new URL((failedAttempts++ % 2 == 0
						&& !useAnon ? strURL
						: anonUrlTemplate == null ? ("http://anonymouse.org/cgi-bin/anon-www.cgi/" + strURL)
								: anonUrlTemplate)).openConnection();
				c.setUseCaches(useCaches);
				// Redirects are handled here rather than by the connection: readResponse turns a
				// 301 or 302 into a RedirectException, which restarts the fetch.
				if (c instanceof HttpURLConnection) {
					((HttpURLConnection) c).setInstanceFollowRedirects(false);
				}
				final Map<String, String> reqHeaders = new HashMap<String, String>();
				// Common headers for all the app requests
				reqHeaders
						.put("Accept",
								"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				// gzip is requested only when acceptGzip is set; readResponse then unwraps it
				// based on Content-Encoding.
				if (acceptGzip) {
					reqHeaders.put("Accept-Encoding", "gzip");
				}
				reqHeaders.put("Accept-Charset",
						"ISO-8859-1,utf-8;q=0.7,*;q=0.3");
				// Asks caches along the way to revalidate whenever local caching is off.
				if (!useCaches) {
					reqHeaders.put("Cache-Control", "max-age=0");
				}
				reqHeaders.put("Connection", "keep-alive");
				for (final String k : reqHeaders.keySet()) {
					c.addRequestProperty(k, reqHeaders.get(k));
				}

				// User headers
				for (int i = 0; i < reqHeaderNames.length; ++i) {
					// Added after the defaults, so a user header with the same name adds a second
					// value rather than replacing the default.
					c.addRequestProperty(reqHeaderNames[i], reqHeaderValues[i]);
				}

				// Timeouts are applied on the GET and the POST path.
				if (paramNames.length > 0) {
					final StringBuilder params = new StringBuilder();
					String sep = "";
					// Only values are URL-encoded; names go in as they are. For example, names
					// {"q","n"} with values {"a b","1"} give "q=a+b&n=1".
					for (int i = 0; i < paramNames.length; ++i) {
						params.append(sep).append(paramNames[i]).append("=")
								.append(URLEncoder.encode(paramValues[i], "utf-8"));
						sep = "&";
					}
					c.setDoInput(true);
					c.setDoOutput(true);
					c.setReadTimeout(readTimeout);
					c.setConnectTimeout(connectTimeout);
					if (c instanceof HttpURLConnection) {
						((HttpURLConnection) c).setRequestMethod("POST");
					}
					c.addRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=utf-8");
					c.getOutputStream()
							.write(params.toString().getBytes("utf-8"));
					c.getOutputStream().flush();
					c.getOutputStream().close();
				} else {
					c.setReadTimeout(readTimeout);
					c.setConnectTimeout(connectTimeout);
				}

				return readResponse(c, originalUrl, encoding, reqHeaders,
						headers);
			} catch (IOException e) {
				// The message is recorded before the retry check, so the last failure also appears
				// in errors.
				errors.append(e.getMessage());
				errors.append(" ").append(originalUrl).append("\n");
				// Rethrows the last failure once retries run out. The accumulated messages do not
				// go into the thrown exception.
				if (totalRetries == 0) {
					throw e;
				} else {
					--totalRetries;
				}
				// Recomputed on each failure, so a later failure of another kind returns the next
				// attempt to the even/odd rule.
				useAnon = e instanceof UnknownHostException;
				try {
					// Waits 7 seconds between attempts on the calling thread; an interrupt
					// stops the retry loop with the last failure and keeps the thread interrupted.
					Thread.sleep(7000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					throw e;
				}
			} catch (RedirectException e) {
				// Restarts at the Location URL with the remaining retries. The recursive call
				// begins again at an even attempt, so it tries that URL directly first.
				return fetchUrlWithTimeouts(e.getMessage(), anonUrlTemplate,
						encoding, reqHeaderNames, reqHeaderValues, paramNames,
						paramValues, totalRetries, acceptGzip, headers,
						useCaches, connectTimeout, readTimeout);
			}
		}
		// Reached only when totalRetries starts below zero.
		return null;
	}

	/**
	 * One attempt and no encoding hint; the response headers go into a throwaway map.
	 */
	public static String postParams(String url, String[] requestHeaderNames,
			String[] requestHeaderValues, String[] paramNames,
			String[] paramValues) throws IOException {
		return postParamsMap(url, requestHeaderNames, requestHeaderValues,
				paramNames, paramValues, new HashMap<String, List<String>>());
	}

	/**
	 * With times > 0, a failure retries after a 7-second pause. No alternate URL template is
	 * given, so odd attempts use the fixed prefix URL.
	 */
	public static String postParamsRetry(String url,
			String[] requestHeaderNames, String[] requestHeaderValues,
			String[] paramNames, String[] paramValues, int times,
			Map<String, List<String>> responseHeaders) throws IOException {
		return fetchUrlWithParams(url, null, null, requestHeaderNames,
				requestHeaderValues, paramNames, paramValues, times, true,
				responseHeaders);
	}

	/**
	 * A single attempt, with response headers copied into the given map.
	 */
	public static String postParamsMap(String url,
			String[] requestHeaderNames, String[] requestHeaderValues,
			String[] paramNames, String[] paramValues,
			Map<String, List<String>> responseHeaders) throws IOException {
		return postParamsRetry(url, requestHeaderNames, requestHeaderValues,
				paramNames, paramValues, 0, responseHeaders);
	}

	/**
	 * Single attempt, gzip accepted, useCaches true, and therefore no Cache-Control header is
	 * sent.
	 */
	public static String fetchNoCache(String url) throws IOException {
		return fetchUrlWithCacheFlag(url, null, null, new String[0],
				new String[0], new String[0], new String[0], 0, true,
				new HashMap<String, List<String>>(), true);
	}

	/**
	 * Looks in the method cache first. On a miss it fills the cache with every public method,
	 * including inherited ones, and falls back to the class's own declared methods, which also
	 * covers non-public ones. A name that is still missing is remembered, and later calls throw
	 * the shared exception at once.
	 */
	private static Method findMethod(Class<?> owner, String mName)
			throws NoSuchMethodException {
		Map<String, Method> cachedMethods = methodCache.get(owner);
		Set<String> failures = missingMethodCache.get(owner);
		// A remembered miss is thrown before any cache is created or any scan is made.
		if (failures != null && failures.contains(mName)) {
			throw methodNotFound;
		} else if (cachedMethods == null) {
			cachedMethods = new HashMap<String, Method>();
			methodCache.put(owner, cachedMethods);
		}
		Method current = cachedMethods.get(mName);
		if (current == null) {
			try {
				// Every name is cached during the scan, not just the one looked for, so later
				// lookups of other names on this class hit the cache. When names repeat, the last
				// listed method wins.
				for (final Method m : owner.getMethods()) {
					m.setAccessible(true);
					cachedMethods.put(m.getName(), m);
					if (mName.equals(m.getName())) {
						current = m;
					}
				}

				if (current == null) {
					for (final Method m : owner.getDeclaredMethods()) {
						m.setAccessible(true);
						cachedMethods.put(m.getName(), m);
						if (mName.equals(m.getName())) {
							current = m;
						}
					}
				}
				if (current == null) {
					throw new NoSuchMethodException(mName);
				}
			} catch (NoSuchMethodException e) {
				// Only this update runs under a lock; the method cache itself is filled without
				// one.
				synchronized (missingMethodCache) {
					if (failures == null) {
						failures = new HashSet<String>();
						missingMethodCache.put(owner, failures);
					}
					failures.add(mName);
				}
				// The first miss rethrows the exception with the method name; later misses throw
				// the shared one without a name.
				throw e;
			}
		}
		return current;
	}

	/**
	 * Parameters must fit the single method cached under this name, as overloads are not told
	 * apart. Every reflective failure comes back as a RuntimeException, and a missing method's is
	 * tagged with mName.
	 */
	public static Object invokeMethod(Object context, Class<?> owner,
			String mName, Object... parameters) {
		try {
			return findMethod(owner, mName).invoke(context, parameters);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(mName, e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object getFieldValue(Object context, String fieldName) {
		// Calls the getter whose name is "get" plus the field name with its first letter
		// capitalized, so a field written as "fooBar" resolves to "getFooBar".
		return invokeMethod(context, context.getClass(), "get"
				+ Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1));
	}

	/**
	 * Rotates through the hosts and returns the chosen one with baseUrl appended. With imSorry,
	 * cat must be non-null with hosts, and the first host is always used. Otherwise the category's
	 * hosts, if present, become the shared primary list, and primaryIndex is shared with the
	 * primary branch of buildGetUrl.
	 */
	public static String rotateHost(Category cat, String searchString,
			boolean imSorry, String baseUrl) {
		String host = null;
		if (imSorry) {
			host = cat.hosts[0];
		} else {
			String[] hosts = primaryHosts;
			if (cat != null && cat.hosts != null) {
				hosts = cat.hosts;
				primaryHosts = hosts;
			}

			// Random start: with 3 hosts and Math.random() = 0.5, floor(1.5) - 1 gives 0, and the
			// increment below makes it 1. Later calls then go 2, 0, 1 and so on.
			if (primaryIndex == -1) {
				primaryIndex = (int) Math.floor(Math.random() * hosts.length) - 1;
			}

			++primaryIndex;
			if (primaryIndex >= hosts.length) {
				primaryIndex = 0;
			}
			host = hosts[primaryIndex];
		}

		return host + baseUrl;
	}

	/**
	 * The result keeps a %1$s placeholder for the caller to fill with String.format.
	 */
	public static String addItemUrl(Category cat, String searchString,
			String itemId, boolean imSorry) {
		return rotateHost(cat, searchString, imSorry, "/api/item/add/%1$s/"
				+ searchString + "/" + itemId);
	}

	/**
	 * Looks for the child category whose name, region and country name contain
	 * every word of the query.
	 */
	public static Category findChildCategory(Category parent, String query) {
		// Apostrophes and hyphens become spaces, and the text is then lowercased with accents
		// folded. For example, "Saint-Étienne" gives the words "saint" and "etienne". Splitting on
		// single spaces can yield empty words, and these match any child text, since an empty
		// pattern matches at index 0.
		final String[] words = new String(toNormalizedChars(query.toString()
				.replace('\'', ' ').replace('-', ' '))).split(" ");
		final int wordCount = words.length;
		final char[][] wordChars = new char[wordCount][];
		for (int i = 0; i < wordCount; ++i) {
			wordChars[i] = words[i].toCharArray();
		}
		// parent must be non-null, as it is dereferenced here.
		final int size = parent.subCategories.size();
		final Category[] children = parent.subCategories.toArray(new Category[size]);
		final List<Category> matches = new ArrayList<Category>();
		for (int i = 0; i < size; ++i) {
			final Category child = children[i];
			final StringBuilder builder = new StringBuilder();
			if (child.name != null) {
				builder.append(' ').append(child.name);
			}
			if (child.region != null) {
				builder.append(' ').append(child.region);
			}
			// The country name is computed once in the default locale and stored on the child for
			// later searches.
			if (child.countryCode != null) {
				if (child.countryName == null) {
					child.countryName = countryNameOf(child.countryCode)
							.toCharArray();
				}
				if (child.countryName != null) {
					builder.append(' ').append(child.countryName);
				}
			}
			// Builds the searchable text as " name region country", lowercased and with accents
			// folded, so it matches the normalised query words.
			final char[] text = normalizeBuilder(builder);
			boolean found = true;
			// Every word must occur somewhere in the text, even inside a longer word, because
			// wholeWord is false.
			for (int j = 0; j < wordCount; ++j) {
				if (indexOfWord(text, wordChars[j], false) == -1) {
					found = false;
					break;
				}
			}
			if (found) {
				matches.add(child);
			}
		}
		// No match gives null and one match returns it. With several matches, the tie-break loop
		// below runs.
		if (matches.size() == 0) {
			return null;
		}
		if (matches.size() == 1) {
			return matches.get(0);
		}
		// Takes the first match with neither name nor region, or else the first whose country code
		// equals that of the parent's first category. When neither applies, the result is null.
		for (Category child : matches) {
			if (child.region == null && child.name == null) {
				return child;
			}
			if (parent != null
					&& parent.getCategories() != null
					&& Arrays.equals(child.countryCode,
							parent.getCategories().get(0).countryCode)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Builds a get URL with %1$s and %2$s placeholders for the caller to fill. imSorry always uses
	 * the first primary host of category. The secondary and primary host lists rotate on separate
	 * indices, and the primary one is shared with rotateHost.
	 */
	public static String buildGetUrl(Category category, boolean secondary,
			boolean imSorry) {
		if (imSorry) {
			return category.hosts[0] + "/api/get/%1$s/%2$s";
		}
		if (secondary) {
			String[] hosts = secondaryHosts;
			if (category != null && category.secondaryHosts != null) {
				hosts = category.secondaryHosts;
				secondaryHosts = hosts;
			}

			// Same random start and wraparound as the primary rotation, but on secondaryIndex.
			if (secondaryIndex == -1) {
				secondaryIndex = (int) Math.floor(Math.random() * hosts.length) - 1;
			}

			++secondaryIndex;
			if (secondaryIndex >= hosts.length) {
				secondaryIndex = 0;
			}
			return hosts[secondaryIndex] + "/api/get/%1$s/%2$s";
		}
		String[] hosts = primaryHosts;
		if (category != null && category.hosts != null) {
			hosts = category.hosts;
			primaryHosts = hosts;
		}

		if (primaryIndex == -1) {
			primaryIndex = (int) Math.floor(Math.random() * hosts.length) - 1;
		}

		++primaryIndex;
		if (primaryIndex >= hosts.length) {
			primaryIndex = 0;
		}
		return hosts[primaryIndex] + "/api/get/%1$s/%2$s";
	}

	/**
	 * One attempt, no encoding hint; the unrecognised nodes are collected and then dropped.
	 */
	public static List<Item> fetchItems(String url) throws IOException {
		return fetchItemsWithNodes(url, null, new ArrayList<List<Node>>());
	}

	/**
	 * Returns one Item per item element in document order. For each item, the unrecognised child
	 * nodes are appended to linkedNodes, so entry i of ret matches the entry added at the same
	 * step. A parse failure comes back as an IOException carrying the URL.
	 */
	public static List<Item> fetchAndParseItems(String url, String encoding,
			int repeat, List<List<Node>> linkedNodes) throws IOException {
		final List<Item> ret = new ArrayList<Item>();
		try {
			String temp = fetchUrl(url, encoding, repeat);
			// XML defines only five named entities, so this HTML entity is replaced before
			// parsing.
			temp = temp.replace("&ocirc;", "ô");
			// getElementsByTagName finds item elements at any depth, not only directly under a
			// channel.
			final NodeList nodes = parseXml(temp).getElementsByTagName("item");
			for (int i = 0, iMax = nodes.getLength(); i < iMax; ++i) {
				Node n = nodes.item(i);
				NodeList subNodes = n.getChildNodes();
				final Item p = new Item();
				final List<Node> extra = new ArrayList<Node>();
				for (int j = 0, jMax = subNodes.getLength(); j < jMax; ++j) {
					n = subNodes.item(j);
					String nodeName = n.getNodeName();
					String nodeText = n.getTextContent();
					// This also skips whitespace-only text nodes between elements, so they never
					// reach the extra list.
					if (isBlank(nodeText)) {
						continue;
					}

					if ("title".equalsIgnoreCase(nodeName)) {
						p.title = nodeText.toCharArray();
					} else if ("description".equalsIgnoreCase(nodeName)) {
						p.description = trimWhitespace(nodeText);
					} else if ("author".equalsIgnoreCase(nodeName)) {
						p.author = nodeText;
					} else if ("pubDate".equalsIgnoreCase(nodeName)) {
						try {
							// Date.parse gives milliseconds, stored here as seconds, matching what
							// the comparators expect.
							p.creationDate = Date.parse(nodeText) / 1000;
						} catch (IllegalArgumentException e) {
							// a date that does not parse leaves the item undated
						}
					} else if ("link".equalsIgnoreCase(nodeName)) {
						// Feed "link" goes into url and "guid" goes into link, following the
						// Item field names used elsewhere.
						p.url = nodeText;
					} else if ("guid".equalsIgnoreCase(nodeName)) {
						// The parser is namespace-aware, so getNodeName keeps the prefix, and
						// names such as "geo:Point" match only with that exact prefix.
						p.link = nodeText;
					} else if ("geo:Point".equalsIgnoreCase(nodeName)) {
						// Child values that are not numbers throw NumberFormatException, which is
						// not caught here and ends the whole parse.
						nodeName = null;
						NodeList geoNodes = n.getChildNodes();
						for (int k = 0, kMax = geoNodes.getLength(); k < kMax; ++k) {
							n = geoNodes.item(k);
							nodeName = n.getNodeName();
							nodeText = n.getTextContent();
							if ("geo:lat".equalsIgnoreCase(nodeName)) {
								p.latitude = roundCoordinate(Double
										.parseDouble(nodeText));
							} else if ("geo:long".equalsIgnoreCase(nodeName)) {
								p.longitude = roundCoordinate(Double
										.parseDouble(nodeText));
							}
						}
					} else if ("georss:point".equalsIgnoreCase(nodeName)) {
						double lati, longi;
						// Expects "lat long" with a single space. For example, "45.256 -71.92"
						// gives 45.256 and -71.92.
						String[] lalo = nodeText.split(" ");
						lati = roundCoordinate(Double.parseDouble(lalo[0]));
						longi = roundCoordinate(Double.parseDouble(lalo[1]));
						p.latitude = lati;
						p.longitude = longi;
					} else {
						// n is still the current child here, since only the geo branch reassigns
						// it.
						extra.add(n);
					}
				}
				linkedNodes.add(extra);
				ret.add(p);
			}
		} catch (final SAXException e) {
			throw new IOException(url, e);
		} catch (final ParserConfigurationException e) {
			throw new IOException(url, e);
		}
		return ret;
	}

	/**
	 * One attempt; unrecognised nodes are collected into linkedNodes.
	 */
	public static List<Item> fetchItemsWithNodes(String url, String encoding,
			List<List<Node>> linkedNodes) throws IOException {
		return fetchAndParseItems(url, encoding, 0, linkedNodes);
	}

	/**
	 * Calls the setter built from "set" plus the capitalised field name, for example "name"
	 * becomes "setName". An empty fieldName throws at charAt(0).
	 */
	public static void setProperty(Object context, final String fieldName,
			Object value) {
		invokeMethod(context, context.getClass(),
				"set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1), value);
	}

	/**
	 * Strips only spaces, newlines, tabs and carriage returns from both ends, and null gives null.
	 * For example, "  ab\n" gives offset 2 and length 3, then 2 after the trailing newline, so the
	 * result is "ab". All-whitespace input gives "".
	 */
	public static String trimWhitespace(String string) {
		char[] arr = string == null ? null : string.toCharArray();
		int offset = 0;
		int length = 0;
		if (arr != null && arr.length > 0) {
			final int max = arr.length;
			while (offset < max
					&& (arr[offset] == ' ' || arr[offset] == '\n'
							|| arr[offset] == '\t' || arr[offset] == '\r')) {
				++offset;
			}
			length = max - offset;
			while (length > 0
					&& (arr[offset + length - 1] == ' '
							|| arr[offset + length - 1] == '\n'
							|| arr[offset + length - 1] == '\t' || arr[offset
							+ length - 1] == '\r')) {
				--length;
			}
		}
		return arr == null ? null : new String(arr, offset, length);
	}

	/**
	 * Compacts src in place and returns the new length. Characters past that length keep their old
	 * values. ASCII capitals are lowercased, the listed accented letters become their base letter,
	 * and with skipSpaces the listed separators are dropped. For example, "Saint-Étienne" gives
	 * "saintetienne" and returns 12.
	 */
	private static int normalizeChars(char[] src, int length,
			boolean skipSpaces) {
		int i = 0, j = 0;
		for (; i < length; ++i) {
			if (skipSpaces && (src[i] == '-' || src[i] == '\''
					|| src[i] == ',' || src[i] == '_' || src[i] == '\t'
					|| src[i] == ' ' || src[i] == '\n' || src[i] == '\f' || src[i] == '\r')) {
				continue;
			}
			// The copy at j never gets ahead of the read at i, so writing into the same array
			// never overwrites a character not yet read.
			if (src[i] >= 'A' && src[i] <= 'Z') {
				src[j++] = (char) (src[i] - 'A' + 'a');
			} else {
				switch (src[i]) {
				case 'À':
				case 'Á':
				case 'Â':
				case 'Ã':
				case 'Ä':
				case 'à':
				case 'á':
				case 'â':
				case 'ã':
				case 'ä':
					src[j++] = 'a';
					break;
				case 'ç':
					src[j++] = 'c';
					break;
				case 'Ñ':
				case 'ñ':
					src[j++] = 'n';
					break;
				case 'È':
				case 'É':
				case 'Ê':
				case 'Ë':
				case 'è':
				case 'é':
				case 'ê':
				case 'ë':
					src[j++] = 'e';
					break;
				case 'î':
				case 'ï':
					src[j++] = 'i';
					break;
				case 'Ò':
				case 'Ó':
				case 'Ô':
				case 'Õ':
				case 'Ö':
				case 'ò':
				case 'ó':
				case 'ô':
				case 'õ':
				case 'ö':
					src[j++] = 'o';
					break;
				case 'Ù':
				case 'Ú':
				case 'Û':
				case 'Ü':
				case 'ù':
				case 'ú':
				case 'û':
				case 'ü':
					src[j++] = 'u';
					break;
				case 'Y':
					src[j++] = 'y';
					break;
				case 'R':
					src[j++] = 'r';
					break;
				case 'P':
					src[j++] = 'p';
					break;
				default:
					src[j++] = src[i];
				}
			}
		}
		return j;
	}

	/**
	 * Changes src in place; the caller must use the returned length.
	 */
	public static int normalizeInPlace(char[] src, boolean skipSpaces) {
		return normalizeChars(src, src.length, skipSpaces);
	}

	/**
	 * Leaves src unchanged, returns a normalised copy with separators removed, and trims it to the
	 * compacted length.
	 */
	public static char[] normalizedCopy(char[] src) {
		char[] ret = new char[src.length];
		System.arraycopy(src, 0, ret, 0, ret.length);
		int size = normalizeInPlace(ret, true);
		if (ret.length != size) {
			char[] realRet = new char[size];
			System.arraycopy(ret, 0, realRet, 0, realRet.length);
			ret = realRet;
		}
		return ret;
	}

	/**
	 * Separators are kept, so the length never changes and the returned array is fully used.
	 */
	public static char[] toNormalizedChars(String src) {
		char[] ret = new char[src.length()];
		src.getChars(0, ret.length, ret, 0);
		normalizeInPlace(ret, false);
		return ret;
	}

	public static void replaceChar(char[] src, char find, char replace) {
		if (src != null) {
			for (int i = 0, max = src.length; i < max; ++i) {
				if (src[i] == find) {
					src[i] = replace;
				}
			}
		}
	}

	public static boolean isBlank(String s) {
		return s == null || "".equals(s.trim());
	}

	/**
	 * Empty or null gives "". The first element must be non-null, since toString is called on it
	 * directly, while later nulls are appended as "null".
	 */
	public static String joinList(List<Object> list, String separator) {
		if (list == null || list.isEmpty()) {
			return "";
		}

		Iterator<Object> it = list.iterator();
		StringBuilder builder = new StringBuilder(it.next().toString());
		while (it.hasNext()) {
			builder.append(separator).append(it.next());
		}
		return builder.toString();
	}

	/**
	 * Wraps the array as a fixed-size list view and joins it.
	 */
	public static String joinArray(Object[] words, String separator) {
		return joinList(Arrays.asList(words), separator);
	}

	public static final boolean isInCircularRange(int radius, int left,
			int position, int right, int origin, int side) {
		// origin out of [position, radius], return false
		if (radius < origin || origin < position) {
			return false;
		}

		// Once origin lies within [position, radius], side is checked against left and right. For
		// example, left 350 and right 10 cover side 5 but not side 180, and left = right = 20
		// covers any side.
		boolean result = false;
		// side between left and right, not going round the circle
		if (left <= right && left <= side && side <= right) {
			result = true;
		}

		// the range goes round the circle: from left up to the maximum, then
		// from 0 up to right
		if (right < left && (left <= side || side <= right)) {
			result = true;
		}

		// equal bounds also count as inside
		if (right == left) {
			result = true;
		}
		return result;
	}

	public static char[] normalizeBuilder(StringBuilder builder) {
		return normalizeBuilderWith(builder, null);
	}

	/**
	 * Only the builder's characters are normalised. arr is appended as it is after them, and
	 * separators stay in place, so the length equals builder.length() plus arr.length.
	 */
	public static char[] normalizeBuilderWith(StringBuilder builder, char[] arr) {
		final int length = builder.length();
		char[] ret = new char[length + (arr == null ? 0 : arr.length)];
		builder.getChars(0, length, ret, 0);
		normalizeChars(ret, length, false);
		if (arr != null) {
			System.arraycopy(arr, 0, ret, length, arr.length);
		}
		return ret;
	}

	public static int indexOfChar(char[] word, char candidate) {
		return indexOfCharFrom(word, candidate, 0);
	}

	/**
	 * A null word gives -1. from must not be negative, as it is used as an index directly.
	 */
	public static int indexOfCharFrom(char[] word, char candidate, int from) {
		if (word != null) {
			for (int i = from, max = word.length; i < max; ++i) {
				if (word[i] == candidate) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Plain pattern search, allocation free.
	 * 
	 * @param text
	 *            text buffer
	 * @param textOffset
	 *            text offset
	 * @param textLength
	 *            text length
	 * @param pattern
	 *            pattern buffer
	 * @param patternOffset
	 *            pattern offset
	 * @param patternLength
	 *            pattern length
	 * @param fromIndex
	 *            search offset
	 * @param completeWord
	 *            must pattern match with whole words (splitted by space at
	 *            least)
	 * @return offset if found -1 if not
	 */
	public static int indexOfPattern(final char[] text, final int textOffset,
			final int textLength, final char[] pattern,
			final int patternOffset, final int patternLength,
			final int fromIndex, boolean completeWord) {
		// Follows the String.indexOf rules: an empty pattern at or past the end returns
		// textLength, and an empty pattern otherwise returns the clamped start.
		if (fromIndex >= textLength)
			return (patternLength == 0 ? textLength : -1);
		int i;
		if (fromIndex < 0) {
			i = 0;
		} else {
			i = fromIndex;
		}
		if (patternLength == 0) {
			return i;
		}

		char first = pattern[patternOffset];
		// Last start position at which the whole pattern still fits. Positions beyond it are never
		// tried.
		int max = textOffset + (textLength - patternLength);

		for (i += textOffset; i <= max; i++) {
			/* Look for first character. */
			if (text[i] != first) {
				while (++i <= max && text[i] != first)
					;
			}

			/* Found first character, now look at the rest of the pattern */
			if (i <= max) {
				// The first character is already known to match, so the comparison starts at the
				// second. j reaches end only if every remaining character matches.
				int j = i + 1;
				int end = j + patternLength - 1;
				for (int k = patternOffset + 1; j < end && text[j] == pattern[k]; j++, k++)
					;
				// The returned index is counted from textOffset, not from the start of the array.
				int index = i - textOffset;
				if (j == end) {
					if (completeWord) {
						if (!completeWord) {
							continue;
						}

						// A match at index 0 counts as starting a word. Otherwise the character
						// before must be a space, comma, hyphen, apostrophe or vertical bar.
						if (index != 0) {
							if (index <= 0 || (text[index - 1] != ' '
									&& text[index - 1] != ','
									&& text[index - 1] != '-'
									&& text[index - 1] != '\''
									&& text[index - 1] != '|')) {
								continue;
							}
						}
						// The character after the match must be one of the same separators, unless
						// the match ends the array. For example, in "new york", "york" is found at
						// 4, while "ew" is rejected because 'n' comes before it.
						int after = index + patternLength;
						if (after != text.length
								&& (text[after] != ' '
										&& text[after] != ',' && text[after] != '-'
										&& text[after] != '\''
										&& text[after] != '|')) {
							continue;
						}
					}
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Searches a word in a text. With wholeWord set, only matches bounded by
	 * separators count.
	 * 
	 * @param text
	 *            text to look for the word
	 * @param word
	 *            word to find
	 * @param wholeWord
	 *            whether the match must be a whole word
	 * @return offset if pattern found, -1 if not
	 */
	public static int indexOfWord(char[] text, char[] word, boolean wholeWord) {
		// Searches the whole of text from position 0. Both arrays must be non-null.
		return indexOfPattern(text, 0, text.length, word, 0, word.length, 0,
				wholeWord);
	}

	/**
	 * Reads until end of stream into memory and leaves the stream open; a null stream gives null.
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		byte[] ret;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte data[] = new byte[64000];
		int nRead;
		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		buffer.flush();
		ret = buffer.toByteArray();
		return ret;
	}

	/**
	 * Expects an opened connection. It fills headers with the response headers when headers is
	 * non-null, and decodes the body with the chosen charset, or with the platform default when
	 * none is known.
	 */
	public static String readResponse(URLConnection c, String reqUrl,
			String encoding, Map<String, String> reqHeaders,
			Map<String, List<String>> headers) throws IOException {
		String err = "";
		if (c instanceof HttpURLConnection) {
			final HttpURLConnection http = (HttpURLConnection) c;
			// A 301 or 302 that the connection does not follow itself restarts the fetch at its
			// Location, taken relative to the requested URL.
			if (http.getResponseCode() == 301 || http.getResponseCode() == 302) {
				// Location is resolved against the connection's URL, so relative redirects work.
				// The exception's message carries the new URL for the retry loops.
				throw new RedirectException(new URL(c.getURL(), c.getHeaderField("Location")).toString());
			}
			// Any status other than 200 or 201 fails. The error body is read if possible, and a
			// failure while reading it is ignored, leaving the body text empty.
			if (http.getResponseCode() != 200
					&& http.getResponseCode() != 201) {
				try {
					byte localbuf[] = readAll(new BufferedInputStream(
							http.getErrorStream(), 8096));
					if (localbuf != null) {
						err = new String(localbuf);
					}
				} catch (Throwable e) {
				}
				throw new IOException("Code: " + http.getResponseCode()
						+ ", message: " + http.getResponseMessage()
						+ ", body: " + err + ", url: " + reqUrl
						+ ", request: " + reqHeaders.toString()
						+ ", responses: " + headers.toString());
			}
		}
		// Copies every response header, including the status line's null key if the connection
		// reports it.
		if (headers != null) {
			Map<String, List<String>> taken = c.getHeaderFields();
			for (String k : taken.keySet()) {
				headers.put(k, taken.get(k));
			}
		}
		InputStream is = new BufferedInputStream(c.getInputStream(), 8096);
		if ("gzip".equalsIgnoreCase(c.getContentEncoding())) {
			is = new GZIPInputStream(is);
		}
		if (c.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}

		// A response header literally named "charset" overrides the caller's encoding. Otherwise
		// the caller's value wins, and only without one is the Content-Type parsed.
		if (c.getHeaderField("charset") != null) {
			encoding = c.getHeaderField("charset");
		} else if (encoding == null) {
			final String contentType = c.getContentType();
			if (contentType != null) {
				// For example, "text/xml; charset=UTF-8" gives i = 10 and then 18, with no later
				// ';' found, so the encoding is "UTF-8".
				int i = contentType.indexOf("charset=");
				int j = contentType.indexOf(";", i);
				if (i >= 0) {
					i += "charset=".length();
					encoding = contentType.substring(i,
							j < 0 ? contentType.length() : j);
				}
			}
		}

		// Reads the whole body, already unwrapped when Content-Encoding was gzip.
		final byte[] localbuf = readAll(is);
		if (headers != null && headers.get("Content-Length") == null
				&& headers.get("content-length") == null
				&& is.available() > 0) {
			List<String> list = new ArrayList<String>();
			list.add(is.available() + "");
			headers.put("Content-Length", list);
		}
		is.close();

		byte[] finalBuf = null;

		// gzip magic bytes or gzip content type
		if ((localbuf.length > 1 && localbuf[0] == (byte) 0x1f && localbuf[1] == (byte) 0x8b)
				|| "application/gzip".equalsIgnoreCase(c.getContentType())) {
			finalBuf = readAll(new GZIPInputStream(new ByteArrayInputStream(
					localbuf)));
		} else {
			finalBuf = localbuf;
		}

		// An unknown charset name makes this throw UnsupportedEncodingException, an IOException,
		// which the retry loops count as a failed attempt.
		return encoding == null ? new String(finalBuf) : new String(
				finalBuf, encoding);
	}

	/**
	 * A single attempt with no extra request headers.
	 */
	public static String postForm(String url, String encoding, byte[] form) throws IOException {
		return postFormRetry(url, encoding, form, 0);
	}

	public static String postFormRetry(String url, String encoding,
			byte[] form, int retries) throws IOException {
		return postFormWithRetry(url, encoding, form, new String[0],
				new String[0], retries);
	}

	/**
	 * Sends form as the raw POST body, with no Content-Type set here and fixed 10-second timeouts.
	 * Failed attempts pause 2 seconds each, and a negative retries value makes no attempt and
	 * returns "".
	 */
	public static String postFormWithRetry(String url, String encoding,
			byte[] form, String[] requestHeaderNames,
			String[] requestHeaderValues, int retries) throws IOException {
		final StringBuilder errors = new StringBuilder();
		while (retries >= 0) {
			try {
				// keeps the redirect handler below reachable
				if (false) {
					throw (RedirectException) null;
				}
				// Assumes an http or https URL; other schemes fail the cast.
				final HttpURLConnection c = (HttpURLConnection) new URL(url)
						.openConnection();
				for (int i = 0; i < requestHeaderNames.length; ++i) {
					c.addRequestProperty(requestHeaderNames[i], requestHeaderValues[i]);
				}

				c.setDoOutput(true);
				c.setReadTimeout(10000);
				c.setConnectTimeout(10000);
				c.setRequestMethod("POST");

				c.getOutputStream().write(form);
				c.getOutputStream().close();

				return readResponse(c, url, encoding, new HashMap<String, String>(),
						new HashMap<String, List<String>>());
			} catch (IOException e) {
				// The final exception message joins earlier failures, the form body decoded with
				// the platform charset, and the last error.
				if (retries == 0) {
					throw new IOException(errors.toString()
							+ " - " + new String(form) + " - " + e.getMessage(), e);
				} else {
					--retries;
				}
				errors.append(e.getMessage());
				errors.append(", ").append(url).append("\n");
				// An interrupt ends the retries, rethrowing the last failure and keeping the
				// thread marked as interrupted.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					throw e;
				}
			} catch (RedirectException e) {
				// Posts the same form to the redirect target with the remaining retries.
				return postFormWithRetry(e.getMessage(), encoding, form,
						requestHeaderNames, requestHeaderValues, retries);
			}
		}
		return "";
	}

	/**
	 * Public and mutable, keyed by lowercase full words, for example "street" maps to "st".
	 */
	public static Map<String, String> abbreviations = new HashMap<String, String>();

	static {
		abbreviations.put("street", "st");
		abbreviations.put("avenue", "av");
		abbreviations.put("place", "pl");
		abbreviations.put("west", "w");
		abbreviations.put("east", "e");
		abbreviations.put("north", "n");
		abbreviations.put("south", "s");
	}
}
