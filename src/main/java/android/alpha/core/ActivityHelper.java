package android.alpha.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's helper that AppUtils lacks: the ids of the last items shown, newest first, kept in the
 * preference "recent".
 */
public class ActivityHelper {
	static final int MAX_RECENT = 20;

	public static void addRecent(Context context, String itemId) {
		if (itemId == null) {
			return;
		}
		SharedPreferences preferences = AppUtils.getPreferences(context);
		String stored = preferences.getString("recent", "");
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before ids are
		// removed or added.
		List<String> ids = new ArrayList<>(stored.isEmpty() ? new ArrayList<String>() : Arrays.asList(stored.split(",")));
		// Removing first keeps each id once, so showing an item again moves it to the front.
		ids.remove(itemId);
		ids.add(0, itemId);
		// Ids past MAX_RECENT are dropped from the end, the oldest first.
		while (ids.size() > MAX_RECENT) {
			ids.remove(ids.size() - 1);
		}
		preferences.edit().putString("recent", android.text.TextUtils.join(",", ids)).apply();
	}
}
