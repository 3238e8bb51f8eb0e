package alpha.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item being added by the user: its position, its option bits and the ratings given to it,
 * one per device. toJson() is the form the add-item request posts:
 * {"lat":48.8566,"lng":2.3522,"opts":5,"rat":4,"rats":{"&lt;deviceId&gt;":4}}, "rat" and "rats"
 * only once a rating was given.
 */
public class ItemBean {

	private double lat;
	private double lng;
	private long opts;
	/**
	 * LinkedHashMap keeps the order in which devices first rated, which is the order of "rats".
	 */
	private final Map<String, Integer> ratings = new LinkedHashMap<>();

	public ItemBean(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setOpts(long opts) {
		this.opts = opts;
	}

	/**
	 * Option indices are 1-based: option n is bit n - 1 of the mask.
	 */
	public void enableOptByIndex(int index) {
		// Index 1 is bit value 1 and index 3 is bit value 4, so enabling 1 and 3 gives opts 5.
		// Valid indices are 1 to 64.
		opts |= 1L << (index - 1);
	}

	public void disableOptByIndex(int index) {
		opts &= ~(1L << (index - 1));
	}

	public boolean hasOptByIndex(int index) {
		return (opts & (1L << (index - 1))) != 0;
	}

	/**
	 * Records the rating given from a device. Each device counts once: a later rating from the
	 * same device replaces its earlier one.
	 */
	public void incRat(int rating, String deviceId) {
		// Only the rating map changes. getRat computes the mean again on each call.
		ratings.put(deviceId, rating);
	}

	/**
	 * The mean of the recorded ratings, rounded, or null when none was given.
	 */
	public Long getRat() {
		if (ratings.isEmpty()) {
			return null;
		}
		long sum = 0;
		for (int rating : ratings.values()) {
			sum += rating;
		}
		// The sum is kept in a long so many ratings cannot overflow an int. Math.round rounds
		// halves up: ratings 3 and 4 give 3.5 → 4.
		return Math.round((double) sum / ratings.size());
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("lat", lat);
		json.put("lng", lng);
		json.put("opts", opts);
		Long rat = getRat();
		// "rat" and "rats" are written together, only when at least one rating exists.
		if (rat != null) {
			json.put("rat", rat);
			JSONObject rats = new JSONObject();
			for (Map.Entry<String, Integer> entry : ratings.entrySet()) {
				rats.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			json.put("rats", rats);
		}
		return json.toString();
	}
}
