/*
 * Holds a category's settings, host lists, nested sub-categories and item lists, with maps keyed
 * by id kept beside items and favoriteItems. The maps are built lazily on the first lookup and
 * kept current by setItems, add, remove and the favourite methods. Code that edits the lists
 * directly gets stale lookups until it calls buildItemsCache or buildFavoritesCache. Searches by
 * item or id recurse depth-first through subCategories. Position searches test the min/max boxes,
 * where a box whose two latitude bounds are both zero matches nothing. Smart refresh ids are the
 * direct sub-categories around a position, else this category's own id.
 */
package alpha.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A category: its settings, host lists, sub-categories and item lists. Periods are
 * milliseconds, positions degrees.
 */
public class Category {

	public String id;
	public char[] title;
	public char[] owner;
	public char[] alias;
	public char[] caption;
	public char[] name;
	public char[] region;
	public char[] country;
	public char[] countryCode;
	public char[] countryName;
	public String reference;
	public String data;
	public String fc;
	public String hubAdmin;
	public String rssUrl;
	public String logo;
	public String url;
	public String phone;
	public String email;
	public String web;
	public String account;
	public String extra;
	public String extra2;
	public String extra3;
	/**
	 * "kelvin/iconcode", e.g. "285.3/04d".
	 */
	public String weather;
	public String backupUrl;
	public String xTitle;
	public String xSubtitle;
	public String xUrl;
	public Map<String, Object> metas;

	public String[] hosts;
	public String[] secondaryHosts;

	public List<Category> subCategories;
	public List<Category> nearbyCategories = new ArrayList<Category>();
	public List<Category> xCategories = new ArrayList<Category>();

	/**
	 * Assigning this list directly leaves itemsCache as it was; setItems rebuilds it, and a cache
	 * that is still null is built on the next lookup.
	 */
	public List<Item> items;
	public List<Item> favoriteItems;
	public List<Item> newsItems = new ArrayList<Item>();
	public List<Item> rssItems;
	/**
	 * A live view of favoritesById's values in favoriteItems order; each rebuild replaces it, so a
	 * reference a caller kept goes on showing the old map.
	 */
	public Collection<Item> favoritesCache;

	public long rssRefreshPeriod;
	public long refreshInterval;
	public long refreshIntervalX;
	public long newPeriod;
	public long storePeriod;
	public long modified;
	public long updateXDate;
	public long lastUpdate;
	public long lastChanged;
	public int pendingSync;
	public int tz;

	public boolean reviewable;
	public boolean refreshVisible;
	public boolean refreshXVisible;
	public boolean bg;
	public boolean layers;
	public boolean sortByDate;
	public boolean sortByDateR;
	public boolean bgX;
	public boolean smartRefresh;
	public boolean smartRefreshX;
	public boolean smartRefreshByPos;
	public boolean smartRefreshXByPos;
	public boolean smartRefreshByCat;
	public boolean smartRefreshXByCat;
	public boolean listVisible;
	public boolean onlyWifi;
	public boolean movable;
	public boolean deletable;
	public boolean creatable;
	public boolean sortByDistance;
	public boolean sortByTime;
	public boolean canRefresh;
	public boolean autoRefresh;
	public boolean local;
	public boolean persistent;
	public boolean onlineOnly;
	public boolean skipWhenFar;
	public boolean skipWhenFarX;
	public boolean needsListeners;
	public boolean needsListenersX;
	public boolean singleLevel;
	public boolean hideLocation;
	public boolean ignoreToday;
	public boolean ignoreTodayTime;
	public boolean zoomToItems;

	/**
	 * Read by contains and getDistance; minLat and maxLat both zero mean the category has no
	 * bounds.
	 */
	public double minLat;
	public double maxLat;
	public double minLng;
	public double maxLng;
	/**
	 * Zoom bounds: two corners.
	 */
	public double lat1;
	public double lng1;
	public double lat2;
	public double lng2;
	/** The item shared by the main screen's share action; null when there is none. */
	public Item shareItem;

	/**
	 * Maps id to item for items, and is null until first built; items whose id is null are left
	 * out.
	 */
	private Map<String, Item> itemsCache;
	private Map<String, Item> favoritesById;

	public Category() {
	}

	public List<Category> getCategories() {
		return subCategories;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
		buildItemsCache();
	}

	public void buildItemsCache() {
		// When two items share an id, the later one wins: [A "x", B "x"] maps "x" to B.
		Map<String, Item> cache = new HashMap<String, Item>();
		if (items != null) {
			for (Item item : items) {
				if (item.id != null) {
					cache.put(item.id, item);
				}
			}
		}
		itemsCache = cache;
	}

	public Item getItem(String id) {
		if (itemsCache == null) {
			buildItemsCache();
		}
		return id == null ? null : itemsCache.get(id);
	}

	public void add(int index, Item item) {
		if (items == null) {
			items = new ArrayList<Item>();
		}
		items.add(index, item);
		buildItemsCache();
	}

	/**
	 * In MERGE_MODE an item whose id is known replaces the old one in place; any other item, or
	 * any other mode, appends.
	 */
	public void add(List<Item> newItems, int mode) {
		if (items == null) {
			items = new ArrayList<Item>();
		}
		if (itemsCache == null) {
			buildItemsCache();
		}
		for (Item item : newItems) {
			Item old = mode == Item.MERGE_MODE ? getItem(item.id) : null;
			if (old != null) {
				// indexOf matches by equals, which Item does not override, so this replaces the
				// slot that holds that exact instance.
				items.set(items.indexOf(old), item);
			} else {
				// Outside MERGE_MODE a repeated id is appended as well: items [A "x"] plus [B "x"]
				// gives [A, B], and getItem("x") then returns B.
				items.add(item);
			}
			if (item.id != null) {
				itemsCache.put(item.id, item);
			}
		}
	}

	public void remove(Item item) {
		// The cache entry is dropped only when the list really held this instance and a cache
		// exists.
		if (items != null && items.remove(item) && itemsCache != null && item.id != null) {
			itemsCache.remove(item.id);
		}
	}

	public void buildFavoritesCache() {
		// With duplicate ids the entry keeps the first position but holds the later item.
		Map<String, Item> cache = new LinkedHashMap<String, Item>();
		if (favoriteItems != null) {
			for (Item item : favoriteItems) {
				if (item != null && item.id != null) {
					cache.put(item.id, item);
				}
			}
		}
		favoritesById = cache;
		favoritesCache = cache.values();
	}

	public Item getFavorite(String id) {
		if (favoritesById == null) {
			buildFavoritesCache();
		}
		return id == null ? null : favoritesById.get(id);
	}

	public void addFavorite(Item item) {
		if (favoriteItems == null) {
			favoriteItems = new ArrayList<Item>();
		}
		// An item with a null id is always appended, but the rebuild below leaves it out of the
		// map.
		if (getFavorite(item.id) == null) {
			favoriteItems.add(item);
		}
		buildFavoritesCache();
	}

	public void removeFavorite(Item item) {
		// Removes the stored favourite with the same id, which may be a different instance from
		// the argument.
		Item favorite = getFavorite(item.id);
		if (favorite != null) {
			favoriteItems.remove(favorite);
			buildFavoritesCache();
		}
	}

	/**
	 * The sub-category (at any depth) holding the item: by id first, then the first whose
	 * bounds contain the item's position.
	 */
	public Category getCategory(Item item) {
		if (item == null || subCategories == null) {
			return null;
		}
		// Each child's own items are checked, then its whole subtree including that subtree's
		// bounds pass, before the next sibling, so a bounds match under the first child beats an
		// id match in the second.
		for (Category child : subCategories) {
			if (child.getItem(item.id) != null) {
				return child;
			}
			Category found = child.getCategory(item);
			if (found != null) {
				return found;
			}
		}
		// Reached only when no id matches anywhere below; the first direct child in list order
		// whose box holds the item wins.
		for (Category child : subCategories) {
			if (child.contains(item.latitude, item.longitude)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The sub-category (at any depth) with this id.
	 */
	public Category getCategory(String id) {
		if (id == null || subCategories == null) {
			return null;
		}
		// Pre-order: a child is tested before its descendants and before later siblings; this
		// category's own id is never compared.
		for (Category child : subCategories) {
			if (id.equals(child.id)) {
				return child;
			}
			Category found = child.getCategory(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The nearby categories whose bounds contain the position; deep also looks at their
	 * sub-categories.
	 */
	public List<Category> intersect(double lat, double lng, boolean deep) {
		List<Category> result = new ArrayList<Category>();
		collect(nearbyCategories, lat, lng, deep, result);
		return result;
	}

	private static void collect(List<Category> categories, double lat, double lng, boolean deep, List<Category> result) {
		if (categories == null) {
			return;
		}
		for (Category category : categories) {
			if (category.contains(lat, lng)) {
				result.add(category);
			}
			if (deep) {
				collect(category.subCategories, lat, lng, true, result);
			}
		}
	}

	private boolean contains(double lat, double lng) {
		// All edges are inclusive: lat 48.8..48.9 with lng 2.2..2.4 holds (48.85, 2.3) but not
		// (48.95, 2.3).
		return (minLat != 0 || maxLat != 0) && lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng;
	}

	/**
	 * Ids to refresh: with smartRefreshByPos, the sub-categories around the position, else this
	 * category.
	 */
	public String[] getSmartIds(double lat, double lng) {
		return smartIds(smartRefreshByPos, lat, lng);
	}

	/**
	 * Ids of the X refresh; none unless smartRefreshX is set or forced.
	 */
	public String[] getSmartXIds(double lat, double lng, boolean force) {
		if (!smartRefreshX && !force) {
			return new String[0];
		}
		return smartIds(smartRefreshXByPos, lat, lng);
	}

	private String[] smartIds(boolean byPosition, double lat, double lng) {
		List<String> ids = new ArrayList<String>();
		// A position of exactly (0, 0) counts as unknown; only direct sub-categories are tested,
		// since deep is false.
		if (byPosition && (lat != 0 || lng != 0) && subCategories != null) {
			List<Category> around = new ArrayList<Category>();
			collect(subCategories, lat, lng, false, around);
			for (Category child : around) {
				ids.add(child.id);
			}
		}
		// If no child lies around the position, the result falls back to this category's id, and
		// it is empty when that id is null too.
		if (ids.isEmpty() && id != null) {
			ids.add(id);
		}
		return ids.toArray(new String[ids.size()]);
	}

	public boolean isSmartRefreshXByCat() {
		return smartRefreshXByCat;
	}

	public boolean isRefreshVisible() {
		return refreshVisible;
	}

	/**
	 * Metres from the position to the centre of the category's bounds.
	 */
	public double getDistance(double lat, double lng) {
		// The centre is the plain mean of the bounds, so lat 48.8..48.9 gives 48.85; a category
		// without bounds measures from (0, 0).
		return Item.getDistance((minLat + maxLat) / 2, (minLng + maxLng) / 2, lat, lng);
	}
}
