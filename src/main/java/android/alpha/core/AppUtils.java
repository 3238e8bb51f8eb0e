/*
 * Static helpers shared across an Android app: a cached preferences handle, two in-memory item
 * lists, cache size reporting and clearing, a countdown alarm, notifications with ignore and share
 * actions, intents for email, sharing, maps and dialing, and view helpers that change visibility
 * or text only when it differs. getMyXs loads the user's item list from a JSON file in external
 * storage. syncServer compares that list with the list last accepted by the push server, which
 * getGcmItems reads from the "_GCM" preference. When they differ it posts the list in a background
 * task, and the result is saved back as the new registered list. getGcmItems reads the static
 * preferences field directly, so getPreferences must have run once before it, and all state lives
 * in static fields without locking.
 */
package android.alpha.core;

import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;
import alpha.core.model.io.CategoryWriter;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.alpha.core.util.HtmlTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.item.format.ItemFormatter;
import app.feed.FeedUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageTextView;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImage;
import com.loopj.android.image.WebImageCache;
import com.alrovo.view.WeatherTileProvider;

import common.cloud.messaging.GcmRegistrar;
import app.util.Analytics;
import app.util.SpanCache;
import lib.tools.billing.InfoEntry;

import dravenia.android.alpha.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AppUtils {
    /**
     * Shared span instances used by buildDetailText. Setting the same span object twice on one
     * Spannable moves it rather than adding a second copy.
     */
    public static final CharacterStyle boldSpan = new StyleSpan(Typeface.BOLD);
	public static final CharacterStyle highlightSpan = new ForegroundColorSpan(Color.argb(255, 115, 155, 55));
	/**
	 * Filled lazily by getPreferences. getGcmItems reads this field directly, so it stays null
	 * until getPreferences has been called once.
	 */
	private static SharedPreferences preferences;
	/**
	 * Epoch milliseconds when startTimer last ran, or 0 for no timer. isTimerStarted tests against
	 * 0, and loadTimerStart restores the value from "_TIMER_STARTED".
	 */
	public static long timerStarted = 0L;

	static {
		// Styles created here are not kept
		new StyleSpan(Typeface.BOLD);
		new StyleSpan(Typeface.BOLD);
		new ForegroundColorSpan(Color.argb(255, 255, 60, 0));
		new ForegroundColorSpan(Color.argb(255, 252, 181, 36));
		new ForegroundColorSpan(Color.argb(255, 255, 255, 255));
	}

	/**
	 * new Handler() binds to the looper of the thread that first initializes this class.
	 * loadDrawableAsync posts its view-creating work to it.
	 */
	private static Handler handler = new Handler();
	/**
	 * One receiver serves both the screen-on broadcast and the refresh broadcast. Each broadcast
	 * becomes a start request to the app's own service with REFRESH_NOTIFICATION_BAR set.
	 */
	private static BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
        	// The action name is built from the category_id_app resource, the same scheme used by
        	// createServiceIntent and the notification actions, so all of them address the same
        	// service.
        	Intent service = new Intent("android.intent.action.SERVICE_" + context.getResources().getString(R.string.category_id_app));
        	service.setPackage(context.getPackageName());
    		service.putExtra("REFRESH_NOTIFICATION_BAR", true);
    		// toExplicitIntent returns null unless exactly one service in this package matches the
    		// action.
    		context.startService(AppUtils.toExplicitIntent(context, service));
        }
    };
    /**
     * storeMyXsIfNeeded writes the item file only when this flag is true and myXs is loaded, or
     * when force is passed.
     */
    public static boolean dirty = false;

	static {
		new HashMap<String, Drawable>();
	}

	public static SpanCache spanCache = new SpanCache();

	/**
	 * Returns the platform ANDROID_ID. It is used as the device segment of the sync URL and as the
	 * fallback in getDeviceId.
	 */
	public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
	/**
	 * Parses the "_GCM" preference once and caches the result. The default "[]" gives an empty
	 * list on first run, and a parse failure also yields an empty list, so syncServer can compare
	 * sizes without null checks. saveGcmItems replaces the cached list after each successful sync.
	 */
	public static List<Item> getGcmItems(Context context) {
		if (gcmItems == null) {
			try {
				gcmItems = CategoryReader.readItemsText(preferences.getString("_GCM", "[]"));
			} catch (IOException e) {
				gcmItems = new ArrayList<Item>();
				Log.e("getGCM", "getGCM", e);
			}
		}
		return gcmItems;
	}
	/**
	 * Null until getMyXs loads it with storage permission. It stays null without permission, which
	 * makes syncServer return without doing anything.
	 */
	private static List<Item> myXs;
	/**
	 * Last list the server accepted, kept in step with the "_GCM" preference by saveGcmItems.
	 */
	private static List<Item> gcmItems;

    /**
     * Walks the top-level entries of the internal cache and, when storage is mounted, the external
     * cache, summing sizes from getFileSize. Entries over 100000 bytes are also named
     * individually: a folder of 2,621,440 bytes with 5 entries appears as "name 2.50M (5)", since
     * 2,621,440 / 1,048,576 = 2.5. Smaller entries count only toward the totals.
     */
    public static String getCacheReport(Context context) {
		String description = "";
		float total = 0;
		float nItemsTotal = 0;
		float MEGA = 1024 * 1024;
		for (File file:context.getCacheDir().listFiles()) {
			long [] fileSize = getFileSize(file);
			float size = fileSize[0];
			if (size > 100000) {
				description +=	(description.length() == 0 ? "" : ", ") + file.getName() + " " + String.format("%.2f", size / MEGA) + "M (" + fileSize[1] + ")";
			}
			total += size;
			nItemsTotal += fileSize[1];
		}
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File eCache = context.getExternalCacheDir();
			if (eCache != null) {
				for (File file:eCache.listFiles()) {
					long [] fileSize = getFileSize(file);
					float size = fileSize[0];
					if (size > 100000) {
						description +=	(description.length() == 0 ? "" : ", ") + file.getName() + " " + String.format("%.2f", size / MEGA) + "M (" + fileSize[1] + ")";
					}
					total += size;
					nItemsTotal += fileSize[1];
				}
			}
		}
		// nItemsTotal is a float, so the total count prints with a fraction, as in "3.10M (42.0),
		// ". The list of large entries follows and may be empty.
		return String.format("%.2f", total / MEGA) + "M (" + nItemsTotal + "), " + description;
	}

	/**
	 * Adds the [bytes, entries] pair of the external cache to that of the internal cache when
	 * storage is mounted. getFileSize returns zeros for null, so a missing external directory adds
	 * nothing.
	 */
	public static long[] getCacheSize(Context context) {
		long result[] = getFileSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			long [] eSize=  getFileSize(context.getExternalCacheDir());
			result[0] += eSize[0];
			result[1] += eSize[1];
		}
		return result;
	}

	/**
	 * @return [size, n-items]
	 */
	public static long[]  getFileSize(File file) {
		long size = 0;
		long n = 0;
		if (file != null) {
			if (!file.isDirectory()) {
				size += file.length();
				n++;
			} else {
				File files[] = file.listFiles();
				if (files != null) {
					for (File f:files) {
						size += f.length();
						n++;
						if (f != null && f.isDirectory()) {
							long s[] = getFileSize(f);
							size += s[0];
							n += s[1];
						}
					}
				}
			}
		}
		return new long[] { size, n };
	}

    /**
     * For destinations other than list, fav and notification, wraps the count in a localized
     * phrase. "0" and "1" use the singular template and anything else uses the plural one. The
     * comparison is on the string, so "01" takes the plural form. For the three excluded
     * destinations the raw count is returned unchanged.
     */
    public static StringBuilder buildCountText(Context context, String nItems, ItemFormatter.Destination destination ) {
    	StringBuilder sb = new StringBuilder();
    	if (destination != ItemFormatter.Destination.list && destination != ItemFormatter.Destination.fav && destination != ItemFormatter.Destination.notification) {
			if ("0".equals(nItems) || "1".equals(nItems)) {
				sb.append(String.format(context.getString(R.string.android_core_1item), nItems));
			} else {
				sb.append(String.format(context.getString(R.string.android_core_nitems), nItems));
			}
		} else {
			sb.append(nItems);
		}
    	return sb;
	}

	/**
	 * Caches the default SharedPreferences in the static field on the first call. Later calls
	 * ignore their context argument.
	 */
	public static SharedPreferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return preferences;
	}

	/**
	 * Returns false only when the stored list is non-empty and lacks the current versionName. When
	 * the list is empty, the current version is recorded and true is returned, so a fresh install
	 * is not flagged. Example: stored ";1.2" with current "1.3" gives false. A package lookup
	 * failure also gives true.
	 */
	public static boolean isWhatsNewRead(Context context) {
		boolean result = true;
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String readVersions = getPreferences(context).getString("_WHATSNEW_VERSIONS_READ", "");
			if ("".equals(readVersions)) {
				markWhatsNewRead(context);
			}
			if (!"".equals(readVersions) && readVersions.indexOf(versionName) < 0) {
				result = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	/**
	 * Appends ";" plus the current versionName to the stored list; commit writes synchronously.
	 * Repeated calls add duplicates, which the indexOf test in isWhatsNewRead tolerates.
	 */
	public static void markWhatsNewRead(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String readVersions = getPreferences(context).getString("_WHATSNEW_VERSIONS_READ", "");
			getPreferences(context)
				.edit()
				.putString("_WHATSNEW_VERSIONS_READ", readVersions + ";" + versionName)
				.commit();
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Coordinates of exactly 0 in either axis count as no location, and then nothing happens. If
	 * some activity handles the streetview URI it is launched, and an exception there is only
	 * logged. Otherwise the store page for the Street View package is opened instead.
	 */
	public static void openStreetView(Context context, Item details) {
		if (details != null && details.latitude != 0 && details.longitude != 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=" + details.latitude + "," + details.longitude + "&cbp=1,180,,0,1.0"));
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0) {
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					Log.w("", "", e);
				}
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.street" ));
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Stores the start time and schedules the alarm ten minutes before the configured alert time
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void startTimer(Context context) {
		timerStarted = System.currentTimeMillis();
		getPreferences(context).edit().putLong("_TIMER_STARTED", timerStarted).commit();

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The delay is a string preference parsed as minutes; a non-numeric value throws
		// NumberFormatException. With the default "30" the alarm is set 20 minutes ahead. Values
		// under 10 give a past time, which AlarmManager fires immediately.
		int alerttext = Integer.parseInt(getPreferences(context).getString("alerttext", "30"));
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, alerttext - 10);
		// cancelTimer rebuilds a PendingIntent with the same request code and the same explicit
		// intent. That equality is how the alarm is found again, so both sides must change
		// together.
		PendingIntent pi = PendingIntent.getBroadcast(context, 10800, new Intent(context, AlarmRefreshReceiver.class), 0);
		// setExactAndAllowWhileIdle also fires during Doze from Marshmallow on. setExact avoids
		// the inexact batching that set uses from KitKat on, and set is used below KitKat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		}
	}


	/**
	 * Clears the in-memory and stored start time, then cancels the alarm by matching an equal
	 * PendingIntent.
	 */
	public static void cancelTimer(Context context) {
		timerStarted = 0L;
		getPreferences(context).edit().remove("_TIMER_STARTED").commit();
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(PendingIntent.getBroadcast(context, 10800, new Intent(context, AlarmRefreshReceiver.class), 0));
	}
	public static boolean isTimerStarted() {
		return timerStarted != 0L;
	}
	/**
	 * Restores the start time after a process restart. A missing or zero stored value leaves the
	 * in-memory field unchanged rather than resetting it.
	 */
	public static void loadTimerStart(Context context) {
		Long timerStarted = getPreferences(context).getLong("_TIMER_STARTED", 0L);
		if (timerStarted != 0L) {
			AppUtils.timerStarted = timerStarted;
		}
	}
	/**
	 * Prefers the analytics device id and falls back to ANDROID_ID when that is null.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = Analytics.getDeviceId(context);
		if (deviceId == null) {
			deviceId = getAndroidId(context);
		}
		return deviceId;
	}

	/**
	 * Immutable row model for IconItemAdapter. toString returns the title because ArrayAdapter
	 * writes toString into the row's text1.
	 */
	public static class IconItem {
		public final String description;
		public final Integer iconRes;
		public final String title;
		public IconItem(String title, Integer iconRes, String description) {
			this.title = title;
			this.iconRes = iconRes;
			this.description = description;
		}
		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Reuses the platform select_dialog_item row and decorates its text1 with an 18dp text size, a
	 * content description and an optional leading icon.
	 */
	public static class IconItemAdapter extends ArrayAdapter<IconItem> {
	    private IconItem[] items;
	    private Context context;
	    public IconItemAdapter(Context context, IconItem[] items) {
	        super(context, android.R.layout.select_dialog_item, items);
	        this.items = items;
	        this.context = context;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = super.getView(position, convertView, parent);
	        TextView textView = view.findViewById(android.R.id.text1);
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	        textView.setContentDescription(items[position].description);
	        if (items[position].iconRes != null) {
	        	textView.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0);
	        }
	        // Converts 10dp to whole pixels by adding 0.5 and truncating. Density 2.0 gives
	        // (int)20.5 = 20, and density 2.625 gives (int)26.75 = 26.
	        textView.setCompoundDrawablePadding(
	        		(int) (10 * context.getResources().getDisplayMetrics().density + 0.5f));
	        return view;
	    }
	}

	/**
	 * Opens the email app with the feedback subject and the contact address
	 */
	public static void sendFeedback(Context context) {
		sendEmail(context, context.getResources().getString(R.string.android_core_feedback), null, context.getResources().getString(R.string.contact_email));
	}

	/**
	 * Open email app with a recipient, subject and optional body
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void sendEmail(Context context, String subject, Spanned body, String email) {
		// The analytics event is recorded before resolution, so it is counted even when no email
		// app exists.
		Analytics.trackEvent(context, "sendComment");
		Intent intent = new Intent(Intent.ACTION_SENDTO);
	    // ACTION_SENDTO with a bare "mailto:" URI offers only email clients. The recipient goes in
	    // an array because EXTRA_EMAIL expects a String[].
	    intent.setData(Uri.parse("mailto:"));
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    if (body != null) {
	        intent.putExtra(Intent.EXTRA_TEXT, body);
	    }
	    // With no resolving activity the method returns silently instead of throwing
	    // ActivityNotFoundException.
	    if (intent.resolveActivity(context.getPackageManager()) != null) {
	        context.startActivity(intent);
	    }
	}

	/**
	 * Display a small window with the what's-new text of the app
	 *
	 */
	public static void showWhatsNewDialog(Context context) {
        String whatsNew = context.getString(R.string.app_name_whatsnew);
        HtmlTextView webView = new HtmlTextView(context);

        webView.setTextSize(16);
        webView.setPadding(30, 30, 30, 30);
        webView.setText(whatsNew);
        String version = "";
        try {
			// On a package lookup failure the suffix stays empty and the title shows the app name
			// alone. Otherwise " (versionName)" is appended before it is formatted into the title
			// template.
			version = " (" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}
        new AlertDialog.Builder(context)
	    .setView(webView)
	    .setTitle(String.format(context.getResources().getString(R.string.android_core_whatsnews), context.getResources().getString(R.string.app_name) + version))
	    .setNeutralButton("OK", null)
	    .show();
    }


	/**
	 * return version code or 0 if there is an exception
	 */
	public static int getVersionCode(Context context) {
		int version = 0;
		try {version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;} catch (PackageManager.NameNotFoundException e) { }
		return version;
	}

	// UI helper variables/functions
    public static final void setGravityAndLayout(TextView textView, int gravity) {
    	if (textView != null) {
    		textView.setGravity(gravity);
    		ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
    		if (layoutParams instanceof LinearLayout.LayoutParams) {
    			LinearLayout.LayoutParams layoutParamsL = (LinearLayout.LayoutParams) layoutParams;
    			if (layoutParamsL.gravity != gravity) {
        			layoutParamsL.gravity = gravity;
        			textView.setLayoutParams(layoutParamsL);
        		}
    		}
    	}
    }

    public static final void setTextColorRes(TextView textView, int id) {
    	// Resolves the color through Resources.getColor without a theme.
    	textView.setTextColor(textView.getContext().getResources().getColor(id));
    }

    public static final void setBoldStyle(TextView textView, boolean isBold) {
    	Typeface typeface = textView.getTypeface();
    	boolean currentTypefaceIsBold = typeface != null && typeface.isBold();
    	if (textView != null) {
    		// setTypeface is called only when no typeface is set or its bold state differs from
    		// the request. A null family with a style makes the TextView use the default family in
    		// that style.
    		if (typeface == null || (currentTypefaceIsBold && !isBold || !currentTypefaceIsBold && isBold)) {
    			textView.setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);
    		}
    	}
    }

    public static void shareApp(Context context) {
    	Analytics.trackEvent(context, "share");
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name_lib));
        // The store link uses the package of the context object's Java class, not
        // getPackageName(), so it names the app only when that class lives in the application
        // package.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getResources().getString(R.string.android_core_sharedescr, context.getResources().getString(R.string.app_name), "https://play.google.com/store/apps/details?id=" + context.getClass().getPackage().getName()));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.android_core_shareapp, context.getResources().getString(R.string.app_name))));
	}

    public static void rateApp(Context context) {
    	Analytics.trackEvent(context, "vote");
    	// Uses the same class-package rule as shareApp. The market: scheme needs a store app,
    	// otherwise startActivity throws ActivityNotFoundException.
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getClass().getPackage().getName()));
        context.startActivity(browserIntent);
	}

    public static void openUrl(Context context, String url) {
    	// A null URL is ignored. A URL nothing can open throws ActivityNotFoundException to the
    	// caller.
    	if (url != null) {
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse(url));
    		context.startActivity(intent);
    	}
    }

    /**
     * Posts a notification with tag notificationId and id 1, so posting the same id again replaces
     * it and cancelNotificationTag removes it. Tapping opens the app through its ACTION_MAIN_
     * action. A big-picture style is used when a large image is already cached, otherwise a
     * big-text style. Two actions send the id back to the app service, and sound and vibration are
     * throttled to once per 10 seconds across all calls.
     */
    public static void showNotification(Context context, String notificationId, CharSequence contentTitle, CharSequence tickerText, String htmlText, long when, boolean lights, int color, int lightColor, int lightOffMs, boolean vibrate, long[] vibrateDuration, Uri soundUri, boolean noSoundOnVibrate, int icon, String largeIconUrl, int smallIcon, int priority, int visibility, String category, String actionCancelLabel, boolean actionCancel) {
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        Intent openIntent = new Intent(Intent.ACTION_MAIN + "_" + context.getResources().getString(R.string.category_id_app));
        openIntent.setPackage(context.getPackageName());
        openIntent.putExtra("item_id", notificationId);
		// The request code is the item id's hash, so each item's notification keeps its own
		// content PendingIntent even when titles are equal.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId.hashCode(), openIntent, 0);
        // From Android 8.0 the platform shows a notification only if a channel with this id has
        // been created.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "CHANNEL_ID");
        notificationBuilder.setContentTitle((contentTitle));
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setVisibility(visibility);
        notificationBuilder.setPriority(priority);
        notificationBuilder.setCategory(category);
        notificationBuilder.setContentText(tickerText);
        // The small icon and the accent color are applied only from Lollipop on.
        if (isLollipop) {
        	notificationBuilder.setSmallIcon(smallIcon);
        	notificationBuilder.setColor(color);
        }
        BitmapDrawable bm = null;
        if (largeIconUrl != null) {
			try {
				// Only an image already in the WebImage cache is used. Any error while loading it
				// is reported without rethrowing and leaves bm null, so the text style is used.
				if (WebImage.isCached(context, largeIconUrl, false, false)) {
					bm = WebImage.getDrawable(largeIconUrl, -1, context);
				}
			} catch (Throwable e) {
				Analytics.reportError(context, e, false);
			}
        }
        if (bm == null) {
        	notificationBuilder.setLargeIcon(Analytics.createDrawableBitmap(context, icon, 36, 36));
        	if (htmlText == null) {
        		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        		bigTextStyle.setBigContentTitle(contentTitle);
        		bigTextStyle.setSummaryText(tickerText);
        		notificationBuilder.setStyle(bigTextStyle);
        	} else {
        		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        		bigTextStyle.setBigContentTitle(contentTitle);
        		bigTextStyle.setSummaryText(tickerText);
        		// HTML text, when given, becomes the expanded body. Otherwise the expanded view
        		// shows only the title and summary.
        		bigTextStyle.bigText(Html.fromHtml(htmlText));
        		notificationBuilder.setStyle(bigTextStyle);
        	}
		} else {
        	notificationBuilder.setLargeIcon(Analytics.createDrawableBitmap(context, icon, 36, 36));
        	NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        	bigPictureStyle.setBigContentTitle(contentTitle);
        	bigPictureStyle.setSummaryText(tickerText);
        	bigPictureStyle.bigPicture(bm.getBitmap());
        	notificationBuilder.setStyle(bigPictureStyle);
        }

        Intent i = new Intent("android.intent.action.SERVICE_" + context.getString(R.string.category_id_app));
        i.setPackage(context.getPackageName());
        i.putExtra("CANCEL_NOTIFICATION_ID", notificationId);
        // The distinct request codes "C" + id and "S" + id keep the ignore and share
        // PendingIntents apart from each other and from other notifications; for id "42" they are
        // the hashes of "C42" and "S42". FLAG_UPDATE_CURRENT refreshes their extras if a code is
        // reused.
        PendingIntent pi = PendingIntent.getService(context.getApplicationContext(), ("C" + notificationId).hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.remove, context.getString(R.string.android_core_ignore), pi);

        i = new Intent("android.intent.action.SERVICE_" + context.getString(R.string.category_id_app));
        i.setPackage(context.getPackageName());
        i.putExtra("SHARE_NOTIFICATION_ID", notificationId);
        pi = PendingIntent.getService(context.getApplicationContext(), ("S" + notificationId).hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.share, context.getString(R.string.android_core_share), pi);

        if (when > 0) {
        	notificationBuilder.setWhen(when);
        }

        if (lights) {
        	// Light is on for 100 ms and off for lightOffMs.
        	notificationBuilder.setLights(lightColor, 100, lightOffMs);
        }
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentRingerMode = audioManager.getRingerMode();
        // Suppresses alerting when the last sound or vibration was set under 10,000 ms ago.
        // Example: with lastNotifyTime 1,000,000, a call at 1,008,000 is silent because 1,010,000
        // is not below it, while a call at 1,011,000 may alert. The first call after start always
        // may alert, since the field starts at 0.
        boolean shouldRingNow = lastNotifyTime + 10000 < System.currentTimeMillis();
        if (shouldRingNow && vibrate && (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE || currentRingerMode == AudioManager.RINGER_MODE_NORMAL || isLollipop)) {
        	// Below Lollipop vibration needs vibrate or normal ringer mode; from Lollipop the
        	// ringer check is skipped. The default pattern alternates off and on times: start at
        	// once, then three 200 ms buzzes separated by 100 ms pauses.
        	notificationBuilder.setVibrate(vibrateDuration != null ? vibrateDuration : new long[] { 0, 200, 100, 200, 100, 200 });
        	lastNotifyTime = System.currentTimeMillis();
        }
        if (shouldRingNow && soundUri != null && (currentRingerMode == AudioManager.RINGER_MODE_NORMAL || isLollipop)) {
        	notificationBuilder.setSound(soundUri);
        	// When noSoundOnVibrate is false, a repost under the same tag and id does not alert
        	// again while the earlier one is still shown.
        	notificationBuilder.setOnlyAlertOnce(!noSoundOnVibrate);
    		lastNotifyTime = System.currentTimeMillis();
        }
        Notification notification = notificationBuilder.build();
        mNotificationManager.notify(notificationId, 1, notification);
    }
    /**
     * Throttle timestamp shared by all notifications. It is kept only in memory, so it returns to
     * 0 when the process restarts.
     */
    private static long lastNotifyTime;

	/**
	 * Cancels an untagged notification by id. Notifications posted by showNotification carry a
	 * tag, so they are removed with cancelNotificationTag instead.
	 */
	public static void cancelNotification(Context context, int id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }
	public static void cancelNotificationTag(Context context, String tag) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(tag, 1);
    }

	/**
	 * May return null, because toExplicitIntent needs exactly one matching service.
	 */
	public static Intent createServiceIntent(Context context) {
		return AppUtils.toExplicitIntent(context, new Intent("android.intent.action.SERVICE_" + context.getString(R.string.category_id_app)));
	}

	/**
	 * Registers the user's item list with the push server when it differs from the list registered
	 * last. Without Play services, or while getMyXs returns null, nothing happens. The lists are
	 * compared item by item, and the server action is chosen from the "startup" and
	 * "alertfirsttime" preferences. The request runs in an AsyncTask, and only a successful post
	 * updates the registered list and clears the first-time flag.
	 */
	public static void syncServer(final Context context,
			final String productName, double latitude, double longitude,
			final int radius, final boolean visibleFeedback, final String serverUrl) {
		if (!isPlayServicesAvailable(context)) {
			return;
		}
		final String deviceId = getAndroidId(context);
		final SharedPreferences preferences = getPreferences(context);
		final Boolean firstTime = preferences.getBoolean("alertfirsttime", true);

		final List<Item> myXs = getMyXs(context);
		if (myXs != null) {
			final List<Item> registeredItems = getGcmItems(context);
			final Boolean isAlert = preferences.getBoolean("startup", false);
			// Different sizes mark the list modified at once, which also keeps
			// registeredItems.get(i) in range in the loop below.
			boolean isModified = myXs.size() != registeredItems.size();

			if (!isModified) {
				for (int i = 0; i < myXs.size(); i++) {
					Item myX = myXs.get(i);
					Item registered = registeredItems.get(i);
					isModified = !FeedUtils.equalsChars(myX.title, registered.title);
					if (!isModified) {
						isModified = myX.type != registered.type;
					}
					if (!isModified) {
						isModified = !FeedUtils.equalsNullSafe(myX.category, registered.category);
					}
					if (!isModified) {
						isModified = !FeedUtils.equalsNullSafe(myX.source, registered.source);
					}
					if (!isModified) {
						isModified = !FeedUtils.equalsChars(myX.keywords, registered.keywords);
					}
					if (!isModified) {
						isModified = !FeedUtils.equalsChars(myX.region, registered.region);
					}
					if (!isModified) {
						isModified = !FeedUtils.equalsNullSafe(myX.options, registered.options);
					}
					// For items that follow location, the stored coordinates are not compared
					// directly. The item counts as changed only when a non-zero current position
					// is farther than radius from the position it was last given.
					if (!isModified && myX.followsLocation) {
                        isModified = latitude != 0 && longitude != 0 && myX.getDistance(latitude, longitude) > radius;
                    }
					// For fixed items any change of latitude or longitude counts as a
					// modification.
					if (!isModified && !myX.followsLocation) {
						isModified = myX.longitude != registered.longitude || myX.latitude != registered.latitude;
					}
					if (isModified) {
						break;
					}
				}
			}
			// Only one server sync runs at a time; updating is set before the background task
			// starts and cleared in onPostExecute.
			if (!updating
					&& ((isAlert && (isModified || firstTime))  || !isAlert && (registeredItems.size() != 0 || firstTime))) {
				// Alerts on and list changed gives "update". Alerts on and unchanged, reachable
				// only on the first run, gives "enable". Alerts off gives "disable", sent only
				// while the server still holds items or on the first run.
				final String action = isAlert ? (isModified ? "update"
						: "enable") : "disable";
				// When offline the method returns before updating is set, so a later call tries
				// again. The toast appears only for visible feedback after the first run.
				if (!Analytics.isConnected(context)) {
					if (!firstTime && visibleFeedback) {
						Toast toast = Toast.makeText(
								context,
								context.getResources().getString(
										R.string.android_core_not_connected)
										+ ". "
										+ context
												.getResources()
												.getString(
														R.string.android_core_cannot_update_server),
								Toast.LENGTH_LONG);
						toast.show();
					}
					return;
				}
				// Location-following items take the current position before being sent. This
				// mutates the shared myXs entries, which the distance test above measures against
				// on the next call.
				if (isAlert) {
					for (Item myX : myXs) {
						if (myX.followsLocation) {
							myX.latitude = latitude;
							myX.longitude = longitude;
						}
                    }
				}
				updating = true;
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String response = null;
						try {
							String regId;
							GcmRegistrar.register(context.getApplicationContext());
							regId = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
							// items stays "[]" for "disable" or an empty list. The POST goes to
							// serverUrl/api/gcm/action/product/device with form fields regid and
							// items; action "update", product "Demo" and device "abc" give
							// ".../api/gcm/update/demo/abc".
							String items = "[]";
							if (isAlert) {
								if (myXs != null && myXs.size() > 0) {
									ByteArrayOutputStream out = new ByteArrayOutputStream();
									CategoryWriter.writeItemsStream(out, myXs, false, false);
									// new String(byte[]) decodes with the platform default
									// charset, which is UTF-8 on Android.
									items = new String(out.toByteArray());
								}
							}
							FeedUtils.postParams(serverUrl + "/api/gcm/" + action
									+ "/" + productName.toLowerCase()
									+ "/" + deviceId, new String[0], new String[0],
									new String[] { "regid", "items" },
									new String[] { regId, items });
							Analytics.trackEvent(context, action);
							// Returning the posted JSON lets onPostExecute store exactly what the
							// server received as "_GCM". Any exception in registration, token
							// lookup or the POST leaves response null.
							response = items;
						} catch (Throwable e) {
							if (Analytics.isErrorReportingEnabled(context, true)) {
								Analytics.reportError(context, e, true);
								Log.e("checkGCM", "checkGCM", e);
							}
						}
						return response;
					}
					@Override
					protected void onPostExecute(String response) {
						AppUtils.updating = false;
						if (response != null) {
							// The registered list is saved as a deep copy so later edits to myXs
							// show up as differences on the next sync; a disable leaves it empty.
							AppUtils.saveGcmItems(context, isAlert ? copyItems(myXs) : new ArrayList<Item>(), response);
							// The first-time flag is cleared only after a successful post, so
							// failed attempts keep the first-run conditions active.
							preferences.edit()
									.putBoolean("alertfirsttime", false)
									.commit();
							if (visibleFeedback && !firstTime && isAlert) {
								Toast toast = Toast
										.makeText(
												context,
												context.getResources()
														.getString(
																R.string.android_core_applied_update_server),
												Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Any result other than SUCCESS, such as missing, outdated or disabled services, gives false.
	 */
	public static boolean isPlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void enableLayoutTransition(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	// Enabling CHANGING also animates size and position changes not caused by adding or
        	// removing children, a type LayoutTransition leaves off by default.
        	listView.setLayoutTransition(new LayoutTransition());
            listView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		}
	}

	/**
	 * Guards against overlapping syncs. syncServer reads it on the calling thread, and
	 * onPostExecute clears it on the main thread.
	 */
	private static boolean updating = false;

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. The first child
	 * that cannot be deleted stops the walk with false and leaves the remaining entries in place.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null) {
		    if (fileOrDirectory.isDirectory()) {
		    	String[] children = fileOrDirectory.list();
		    	for (int i = 0; i < children.length; i++) {
		    		boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
		    		if (!success) {
		    			return false;
		    		}
		    	}
		    }
		}
	    return fileOrDirectory.delete();
	}

	/**
	 * Releases the image and tile caches before deleting their files and reinitializes them
	 * afterwards. The internal cache directory itself is deleted, but only the contents of the
	 * external one. The "updateX" and "update" preferences are reset to 0. Any exception is
	 * reported and swallowed, and the later steps are skipped.
	 */
	public static void clearCache(Context context) {
		try {
			WebImage.release(context);
			WeatherTileProvider.releaseCaches(context);
			WebImageCache.clearMemory();
			File cacheDir = context.getCacheDir();
			if (cacheDir != null) {
				if (cacheDir.isDirectory()) {
					deleteRecursive(cacheDir);
				}
			}
			cacheDir = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				cacheDir = context.getExternalCacheDir();
				if (cacheDir != null && cacheDir.isDirectory()) {
					File[] files = cacheDir.listFiles();
					for (File f:files) {
						deleteRecursive(f);
					}
				}
			}
			WebImage.init(context);
			WeatherTileProvider.initCaches(context);

	    	Analytics.logEvent(context,"client", "clear_cache");
	    	AppUtils.getPreferences(context).edit().putLong("updateX", 0L).putLong("update", 0L).commit();
		} catch (Exception
				e) {
			Analytics.reportError(context, e, false);
		}
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
	@SuppressLint("InlinedApi")
	public static boolean hasStoragePermission(Context context) {
		// getMyXs loads the item file only when this check passes.
		return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Loads the list once from ".myxs_" plus the lowercased category id plus ".json" in the
	 * external storage root. Items without an id get their index as a string, so in a three-item
	 * file the second item lacking an id becomes "1". A read failure caches an empty list, so the
	 * file is not retried. Without permission null is returned and the next call tries again.
	 */
	public static List<Item> getMyXs(Context context) {
		if (myXs == null) {
			if (hasStoragePermission(context)) {
				try {
					myXs = CategoryReader.readItemsFile(new File(Environment.getExternalStorageDirectory(), ".myxs_" + context.getResources().getString(R.string.category_id_app).toLowerCase() + ".json"));
					if (Analytics.debug) {
						Log.d("getMyXs", "MyXs have beed loaded");
					}
					for (int i = 0; i < myXs.size(); i++) {
						Item myX = myXs.get(i);
						if (myX.id == null) {
							myX.id = i + "";
						}
	                }
				} catch (IOException e) {
					myXs = new ArrayList<Item>();
				}
			}
		}
		return myXs;
	}

    public static void storeMyXs(Context context) {
    	storeMyXsIfNeeded(context, false);
    }

    /**
     * Writes to the same path getMyXs reads. force skips the dirty and loaded checks, and any
     * failure is only logged.
     */
    public static void storeMyXsIfNeeded(Context context, boolean force) {
    	if ((dirty && myXs != null) || force) {
	    	try {
	    		File sDir = Environment.getExternalStorageDirectory();
				File myXfile = new File(sDir, ".myxs_"
						+ context.getResources()
								.getString(R.string.category_id_app)
								.toLowerCase() + ".json");
				CategoryWriter.writeItemsFile(myXfile, myXs, false, false);
	    		Log.i("storeMyXs", "MyX have been stored in " + myXfile.getName());
	    	} catch (Throwable e) {
	    		Log.e("storeMyXs", "storeMyXs", e);
	    	}
    	}

    }

    public static void unregisterScreenReceiver(Context context) {
    	try {
    		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    		// registered. Catching it lets callers unregister unconditionally.
    		context.unregisterReceiver(screenReceiver);
    	} catch (IllegalArgumentException e) {
    		// receiver was not registered
    	}
	}
    public static void registerScreenReceiver(Context context) {
    	// Undo with unregisterScreenReceiver on the same context.
    	context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    	context.registerReceiver(screenReceiver, new IntentFilter("android.intent.action.REFRESH_NOTIFICATION_BAR"));
	}

    /**
     * Visibility changes only when it differs. A null checked value leaves the state alone, and a
     * hidden checkbox keeps its previous check state.
     */
    public static void setCheckBoxState(CheckBox checkBox, Boolean checked, boolean visible) {
    	boolean shown = checkBox.getVisibility() == View.VISIBLE;
    	if (visible != shown) {
    		checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    	}
    	if (visible && checked != null) {
			checkBox.setChecked(checked);
		}
	}
	/**
	 * Null-safe. Hiding uses GONE, so the view gives up its layout space.
	 */
	public static void setVisible(View view, boolean visible) {
		if (view == null) {
			return;
		}
		boolean shown = view.getVisibility() == View.VISIBLE;
		if (visible != shown) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	public static void setImageIconAndAnimate(ImageView imageView, Integer id) {
		// Animation starts only when an icon id is given.
		setImageIconAnimated(imageView, id, id != null, true);
    }
	public static void setEnabledIfChanged(View item, boolean enabled) {
		if (item.isEnabled() != enabled) {
			item.setEnabled(enabled);
		}
	}
	/**
	 * Global filter used by every later setHighlightedText call with highlight on, until it is
	 * replaced.
	 */
	public static void setHighlightWords(String filterText) {
		highlightWords = filterText;
	}
	public static void setTextOrHide(TextView messageView, CharSequence message) {
		setTextVisible(messageView, message, message != null && message.length() > 0);
	}
	private static String highlightWords;

	/**
	 * Hides the view when no image should show but never makes it visible here. setImageUrl is
	 * called in every case, including a null URL, and receives height before width.
	 */
	public static void loadImageInto(Context context, final SmartImageView imageView,
    		final String url, boolean hasImage, Integer imageWidth, Integer imageHeight, long maxAge, SmartImageTask.OnCompleteListener listener) {
		if (imageView == null) {
			return;
		}
        boolean shownImageView = imageView.getVisibility() == View.VISIBLE;
        boolean showImageView = hasImage && url != null;
        if (!showImageView && showImageView != shownImageView) {
        	imageView.setVisibility(View.GONE);
        }
        imageView.setImageUrl(context, url, imageHeight, imageWidth, maxAge, listener);
    }
    public static void showImage(Context context, SmartImageTextView imageView, String message, final String url, boolean hasImage) {
    	showImageWithSize(context, imageView, message, url, hasImage, null);
	}
    public static void showImageWithSize(Context context, SmartImageTextView imageView, String message, final String url, boolean hasImage,
    		Integer imageSize) {
    	// Uses scale 0 and no height, so only the given width constrains the image.
    	showImageSized(context, imageView, message, url, hasImage, imageSize, 0, null);
    }
    /**
     * Shows the view only when hasImage is set and the URL is non-null. The image is loaded and
     * the text replaced only while shown, and the text is set only when it differs.
     */
    public static void showImageSized(Context context, SmartImageTextView imageView, String message, final String url, boolean hasImage,
    		Integer imageWidth, int scale, Integer imageHeight) {
        if (imageView == null) {
			return;
		}
        boolean shownImageView = imageView.getVisibility() == View.VISIBLE;
        boolean showImageView = hasImage && url != null;
        if (showImageView != shownImageView) {
        	imageView.setVisibility(showImageView ? View.VISIBLE : View.GONE);
        }
        if (showImageView) {
        	imageView.setImageUrl(context, url, imageHeight, imageWidth, scale);
        }
        if (showImageView && message != null && !message.equals(imageView.getText())) {
        	imageView.setText(message);
        }
    }

    public static void setHighlightedSpanned(TextView textView, Spanned message) {
    	// Visible only for non-empty text, with filter highlighting on.
    	setHighlightedText(textView, message, message != null && message.length() > 0 , true);
	}

    /**
     * Gives every WidthSpan in the text the view's current width before the text is set.
     * getWidth() is 0 before the first layout pass.
     */
    public static void setSpannedText(TextView textView, Spanned message) {
    	if (message != null) {
	    	int width = textView.getWidth();
			SpanCache.WidthSpan [] spans = message.getSpans(0, message.length(), SpanCache.WidthSpan.class);
			for (SpanCache.WidthSpan widthSpan : spans) {
				widthSpan.setWidth(width);
			}
    	}
		setTextOrHide(textView, message);
	}

    /**
     * Null text becomes an empty SpannableString so the later paths need no null handling. With
     * highlighting, the text and each filter word are normalized through FeedUtils, and the first
     * match of each word is colored over word.length() characters. Quotes and hyphens split words
     * like spaces, so "rock-and roll" searches "rock", "and" and "roll". The highlighted path
     * always calls setText, while the plain path calls it only when the text differs.
     */
    public static void setHighlightedText(TextView messageView, Spanned text, boolean visible, boolean highlight) {
    	if (messageView == null) {
    		return;
    	}
        boolean shownMessageView = messageView.getVisibility() == View.VISIBLE;
        if (text == null) {
        	text = new SpannableString("");
        }

        if (visible != shownMessageView) {
        	messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (visible && text != null) {
			String[] words = new String[0];
			if (AppUtils.highlightWords != null && AppUtils.highlightWords.length() != 0) {
				words = AppUtils.highlightWords.replace('\'', ' ').replace('-', ' ').split(" ");
			}
			if (highlight && words != null && words.length > 0) {
				char[] arr = FeedUtils.toNormalizedChars(text.toString());
				SpannableString span = new SpannableString(text);
				for (String word : words) {
					int pos = FeedUtils.indexOfWord(arr, FeedUtils.toNormalizedChars(word), false);
					if (pos >= 0) {
						// A new span is created for each match, because one span object can cover
						// only one range in a Spannable.
						span.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 106, 0)), pos, pos + word.length(), 0);
					}
				}
				messageView.setText(span);
			} else {
				if (!text.equals(messageView.getText())) {
					messageView.setText(text);
				}
			}
		}
    }

    /**
     * The view is shown only when visible is set and the message is non-empty. Text is compared as
     * plain strings, so a change of spans alone does not trigger setText, and a hidden view keeps
     * its old text.
     */
    public static void setTextVisible(TextView messageView, CharSequence message, boolean visible) {
        boolean shownMessageView = messageView.getVisibility() == View.VISIBLE;
        if ((visible && message != null && message.length() > 0) != shownMessageView) {
			messageView.setVisibility(visible && message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
		}
        if (message != null && message.length() > 0 && visible && !message.toString().equals(messageView.getText().toString())) {
        	messageView.setText(message);
        }
    }

    public static void setStringText(TextView messageView, String message) {
    	// Visible only for a non-empty string, without highlighting.
    	setCharsText(messageView, message == null ? null : message.toCharArray(), message != null && message.length() > 0, false);
	}

    public static void setStringTextVisible(TextView messageView, String message, boolean visible) {
    	setCharsText(messageView, message == null ? null : message.toCharArray(), visible, false);
	}
    public static void setCharsText(TextView messageView, char [] message, boolean visible, boolean highlight) {
    	// The char array is wrapped in a SpannableString so everything goes through
    	// setHighlightedText.
    	setHighlightedText(messageView, message == null ? null : new SpannableString(new String(message)), visible, highlight);
    }

    public static void detachView(boolean hasError, ViewGroup parentView, View child) {
		if (child != null) {
			if (hasError) {
				Analytics.placeView(parentView.getContext(), 0, child);
			}
			// Analytics.placeView with padding 0 runs only on error, before the child is removed.
			parentView.removeView(child);
		}
	}

	public static void addViewTop(boolean adsOnTop, boolean show, ViewGroup parentView, View tabBar) {
		// A fixed padding of 3 is passed to addViewWithMargin.
		addViewWithMargin(adsOnTop, show, 3, parentView, tabBar);
	}
	public static void addViewWithMargin(boolean adsOnTop, boolean show, int padding, ViewGroup parentView, View tabBar) {
		if (parentView != null) {
			// tabBar is re-added with match-parent params and a top margin equal to the status bar
			// height when adsOnTop is set. It is first removed from this parent, because addView
			// throws when the child already has a parent.
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			int topMargin = adsOnTop ? Analytics.getStatusBarHeight(parentView.getContext()) : 0;
			relativeParams.setMargins(0, topMargin, 0, 0);
			if (tabBar.getParent() == parentView) {
				parentView.removeView(tabBar);
			}
			parentView.addView(tabBar, relativeParams);
			Analytics.placeView(parentView.getContext(), padding, tabBar);
		}
	}

	public static void setHighlightedString(TextView messageView, String message) {
		// Visible only for a non-empty string, with filter highlighting on.
		setCharsText(messageView, message == null ? null : message.toCharArray(), message != null && message.length() > 0, true);
	}

	public static void setVisibleOrGone(View view, boolean visible) {
		// Null-safe, and calls setVisibility only when the visibility differs.
		int visibility = visible ? View.VISIBLE : View.GONE;
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	public static void replaceMyX(int position, Item copy) {
		// A position at or past the end, or an unloaded list, is ignored.
		if (myXs != null && position < myXs.size()) {
			myXs.set(position, copy);
		}
	}

	public static void startDrawableAnimation(ImageView imageView) {
		Drawable d = imageView.getDrawable();
		// Only drawables implementing Animatable are started, and one already running is left
		// alone.
		if (d instanceof Animatable) {
			Animatable animatable = (Animatable) d;
			if (!animatable.isRunning()) {
				animatable.start();
			}
		}
	}
	public static void setImageIcon(ImageView imageView, Integer imageIcon) {
		setImageIconVisible(imageView, imageIcon, imageIcon != null);
	}

	public static Drawable loadDrawable(Context context, String imageUrl) {
		// Uses the asynchronous path, so an uncached URL yields null now.
		return loadDrawableAsync(context, imageUrl, true);
	}
	public static Drawable loadDrawableAsync(final Context context, final String imageUrl, boolean async) {
		Drawable result;
        // An uncached URL in async mode returns null at once. A throwaway SmartImageView posted to
        // the handler loads the image, so a later call can find it cached.
        if (!WebImage.isCached(context, imageUrl, true, false) && async) {
        	handler.post(new Runnable() {
				@Override
				public void run() {
					SmartImageView mImageView = new SmartImageView(context);
					mImageView.setImageUrl(context, imageUrl);
				}
			});
        	result = null;
        } else {
        	// The second argument is a time one year ahead; 365 × 24 × 60 × 60 × 1000 =
        	// 31,536,000,000 ms. The L suffix matters, because int arithmetic would overflow past
        	// 2,147,483,647.
        	result = WebImage.getDrawable(imageUrl, System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000, context);
        	if (result != null) {
	        	// Bounds are set to the drawable's minimum size so it has a size when drawn
	        	// directly, for example in spans.
	        	result.setBounds(0, 0, result.getMinimumWidth(), result.getMinimumHeight());
	        }
        }
		return result;
	}
	public static void setImageIconVisible(ImageView imageView, Integer imageIcon, boolean show) {
		setImageIconAnimated(imageView, imageIcon, show, false);
	}

	public static void setImageIconAnimated(ImageView imageView, Integer imageIcon, boolean show, boolean animate) {
		if (imageView == null) {
			return;
		}
		// An id of 0 is treated like null, so the view is hidden.
		boolean shouldShow = show && imageIcon != null && imageIcon != 0;
		setVisible(imageView, shouldShow);
		if (shouldShow) {
			imageView.setImageResource(imageIcon);
			if (animate) {
				startDrawableAnimation(imageView);
			}
		}
	}

	/**
	 * The title is cut at its first "(", then a space and the value follow. For title "Premium
	 * (monthly)" and value "$2" this gives "Premium  $2", with the value span starting at index 8.
	 * The value is highlighted and the whole first line is bold. The description goes on a new
	 * line and is used as a format with the lowercased query when one is given.
	 */
	public static SpannableStringBuilder buildDetailText(InfoEntry entry, String query) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		  String what = entry.getTitle();
		  if (what != null && what.indexOf('(') >= 0) {
			  sb.append(what.substring(0, what.indexOf('(')));
		  } else {
			  sb.append(what);
		  }
		  int pos = sb.length();
		  sb.append(" ").append(entry.getValue());

		  // The spans are set before the description is appended. SPAN_EXCLUSIVE_EXCLUSIVE does
		  // not grow on an append at its end, so the styling stays on the first line.
		  sb.setSpan(highlightSpan, pos, sb.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		  sb.setSpan(boldSpan, 0, sb.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		  if (entry.getDescription().trim().length() > 0) {
			  sb.append("\n").append(query == null ? entry.getDescription() : String.format(entry.getDescription(), query.toLowerCase()));
		  }
		  return sb;
	}
	  public static void dialNumber(Context context, String phoneNo) {
		// ACTION_DIAL only fills in the dialer, so no call permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNo));
		context.startActivity(intent);
	}

	/**
	 * Keeps the in-memory list and the "_GCM" preference in step. commit writes synchronously.
	 */
	private static void saveGcmItems(Context context, List<Item> copyItems, String items) {
		gcmItems = copyItems;
		getPreferences(context).edit().putString("_GCM", items).commit();
	}
	private static List<Item> copyItems(List<Item> myXs) {
		try {
			// Makes a deep copy through a serialize-and-parse round trip. Later edits to myXs
			// therefore do not reach the registered list, and an IOException is rethrown
			// unchecked.
			return CategoryReader.readItemsText(CategoryWriter.writeItemsToString(myXs), true);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Converts implicit intent into explicit one using only installed components.
	 */
	public static Intent toExplicitIntent(Context context, Intent implicitIntent) {
	    // The query is limited to this package and the caller's intent is copied, never modified.
	    // Zero or several matching services return null.
	    Intent query = implicitIntent == null ? null : new Intent(implicitIntent).setPackage(context.getPackageName());
	    List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(query, 0);
        if (resolveInfos == null || resolveInfos.size() != 1) return null;
        ResolveInfo serviceInfo = resolveInfos.get(0);
        ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);
        Intent explicitIntent = implicitIntent == null ? new Intent() : new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
	}

}
