package alpha.core.model;

import java.util.Collection;
import java.util.Map;

/**
 * One item of a category: a place, an event or a saved search. Times are Unix seconds and
 * distances metres unless noted.
 */
public class Item {

	/**
	 * Attributes of the full item array (CategoryWriter.writeItemsToString); the JSON key is the
	 * constant's name and values() is the output order.
	 */
	public enum ItemAttribute {
		/**
		 * values() order is the output order, so reordering the constants changes the written
		 * arrays.
		 */
		a, i, l, n, tz, cre, start, end, des, img, metas, lnk, d, mod, neww, o, aut, oth, p, pl, pub, ack, s, data, st, t, x, note, x2, state, sv
	}

	/**
	 * Mode of Category.add(List, int): items with a known id replace the old ones, the others
	 * are appended.
	 */
	public static int MERGE_MODE = 1;

	/**
	 * Mean Earth radius in metres.
	 */
	private static final double EARTH_RADIUS = 6371000.0d;

	public String id;
	public char[] title;
	public char[] account;
	public char[] extra;
	public char[] extra2;
	public char[] status;
	public char[] owner;
	public String summary;
	public String place;
	public String placeLine;
	public String other;
	public String server;
	public String data;
	public String note;
	public String image;
	public String link;
	public String author;
	public String url;
	public String document;
	public String phone;
	public String web;
	public String label;
	public String name;
	public String subtitle;
	public String description;
	public String date;
	/**
	 * Links as "url|label|expiresSec|w|h,...".
	 */
	public String links;
	/**
	 * Encoded polylines.
	 */
	public String polyline;
	public String track;
	public String area;
	public CharSequence newsText;
	public Map<String, Object> metas;
	public int previewRes;

	public double latitude;
	public double longitude;
	public double altitude;
	/**
	 * Cached distance to the sort origin; 0 means not computed.
	 */
	public double distance;

	public long creationDate;
	public long updateDate;
	public long eventTime;
	public long endTime;
	public long newTime;
	public long state;
	public long timestamp;
	public long qualityNumber;
	public int tz;
	public boolean published;
	public boolean acknowledged;
	public boolean webVisited;

	public char[] exposure;
	public long score;

	// saved search
	public char[] keywords;
	public char[] region;
	public Object category;
	public Object source;
	public int type;
	public boolean followsLocation;
	/**
	 * Option bits (1, 2, 4 ... 128) in ascending order.
	 */
	public short[] options;

	public Item() {
	}

	public char[] getTitle() {
		return title;
	}

	public char[] getAddress() {
		// placeLine is preferred over place.
		String address = placeLine != null ? placeLine : place;
		return address == null ? null : address.toCharArray();
	}

	/**
	 * The bounding box (north, east, south, west) of the item; none of the item formats carries
	 * one, so this is null.
	 */
	public double[] getBound() {
		return null;
	}

	/**
	 * A saved search carries its search form in extra.
	 */
	public boolean isMySearch() {
		return extra != null;
	}

	/**
	 * The option bits as one mask, null when the item has no options.
	 */
	public Short getOptions() {
		if (options == null) {
			return null;
		}
		// OR of the bits, e.g. options {1, 4} give mask 5.
		short mask = 0;
		for (short option : options) {
			mask |= option;
		}
		return mask;
	}

	public boolean hasOption(short option) {
		Short mask = getOptions();
		// An item without options has no option set.
		return mask != null && (mask & option) != 0;
	}

	public short getFirstOption() {
		// options is ascending, so this is the lowest bit.
		return options == null || options.length == 0 ? 0 : options[0];
	}

	/**
	 * The highest option bit held by any of the items, 0 if none.
	 */
	public static short getLastOption(Collection<Item> items) {
		short last = 0;
		if (items != null) {
			for (Item item : items) {
				if (item != null && item.options != null) {
					for (short option : item.options) {
						// Signed short comparison. The option bits go up to 128, which still fits
						// as a positive value.
						if (option > last) {
							last = option;
						}
					}
				}
			}
		}
		return last;
	}

	public double getDistance(double lat, double lng) {
		return getDistance(latitude, longitude, lat, lng);
	}

	/**
	 * Great-circle distance in metres.
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// Haversine: a is the squared half-chord, from 0 to 1. One degree of latitude gives
		// 6371000 * π / 180 ≈ 111195 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
