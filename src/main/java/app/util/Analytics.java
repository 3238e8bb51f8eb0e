/*
 * Static helpers for the app. They send select_content events to Firebase Analytics and exceptions
 * to Crashlytics, run view animations, pick locations, and answer network, screen-size and
 * preference queries. State lives in static fields filled lazily. initAnalytics sets the analytics
 * instance and the version label on its first call, and the logging methods and getClientInfo call
 * it themselves, so callers need no setup step. Loaded Animation objects are cached per resource
 * id and shared between callers, and the location manager and preferences are fetched on first use
 * and then reused.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatDrawableManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import dravenia.android.alpha.R;

public class Analytics {
    /**
     * Null until the first initAnalytics call; the log methods call initAnalytics before using it.
     */
    private static FirebaseAnalytics analytics;
    /**
     * Keyed by animation resource id. A cached Animation is one object reused by later callers, so
     * setting a listener on it replaces the previous caller's listener. Passing null leaves the
     * old listener attached.
     */
    private static SparseArray<Animation> animationCache = new SparseArray();
    public static boolean analyticsPending;
    /**
     * Version label put into the item_category of select_content events and into getClientInfo. It
     * is null before initAnalytics runs or when reading it failed.
     */
    private static String appVersion = null;
    public static boolean initialized;
    /**
     * Copy of the is_master preference, read in initAnalytics.
     */
    public static boolean isMaster;
    /**
     * Debug switches: they stay false, so the first-host pin, debug screens and full access stay
     * off.
     */
    public static boolean debug;
    public static boolean baseUrl;
    /** Shows the detailed cache report in the settings; off like the debug switches. */
    public static boolean enabled;
    private static LocationManager locationManager;
    /**
     * Active network last seen by checkNetworkAvailable; initAnalytics resets it to null on each
     * call.
     */
    private static NetworkInfo networkInfo = null;
    /**
     * Default preferences, cached after the first getPreferences call.
     */
    private static SharedPreferences preferences;

    /**
     * Null matches only null. Otherwise "fused" on either side counts as a match, so ("fused",
     * "gps") is true while ("gps", "network") is false.
     */
    private static boolean isSameProvider(String provider, String otherProvider) {
        if (provider == null) {
            return otherProvider == null;
        }
        return "fused".equals(provider) || "fused".equals(otherProvider) || provider.equals(otherProvider);
    }

    /**
     * Hides the view, starts the cached push_left_in animation on it and shows it again, so the
     * view ends VISIBLE. The returned Animation is the shared cached object.
     */
    public static Animation animatePushLeftIn(Context context, View view, Animation.AnimationListener animationListener) {
        Animation cachedAnimation = getCachedAnimation(context, R.anim.push_left_in);
        view.setVisibility(View.GONE);
        if (animationListener != null) {
            cachedAnimation.setAnimationListener(animationListener);
        }
        view.startAnimation(cachedAnimation);
        view.setVisibility(View.VISIBLE);
        return cachedAnimation;
    }

    /**
     * Shows the view, starts the cached push_left_out animation and then sets it GONE, so the view
     * ends hidden.
     */
    public static Animation animatePushLeftOut(Context context, View view, Animation.AnimationListener animationListener) {
        Animation cachedAnimation = getCachedAnimation(context, R.anim.push_left_out);
        view.setVisibility(View.VISIBLE);
        if (animationListener != null) {
            cachedAnimation.setAnimationListener(animationListener);
        }
        view.startAnimation(cachedAnimation);
        view.setVisibility(View.GONE);
        return cachedAnimation;
    }

    /**
     * Same steps as animatePushLeftIn with push_right_in; the view ends VISIBLE.
     */
    public static Animation animatePushRightIn(Context context, View view, Animation.AnimationListener animationListener) {
        Animation cachedAnimation = getCachedAnimation(context, R.anim.push_right_in);
        view.setVisibility(View.GONE);
        if (animationListener != null) {
            cachedAnimation.setAnimationListener(animationListener);
        }
        view.startAnimation(cachedAnimation);
        view.setVisibility(View.VISIBLE);
        return cachedAnimation;
    }

    /**
     * Same steps as animatePushLeftOut with push_right_out; the view ends GONE.
     */
    public static Animation animatePushRightOut(Context context, View view, Animation.AnimationListener animationListener) {
        Animation cachedAnimation = getCachedAnimation(context, R.anim.push_right_out);
        view.setVisibility(View.VISIBLE);
        if (animationListener != null) {
            cachedAnimation.setAnimationListener(animationListener);
        }
        view.startAnimation(cachedAnimation);
        view.setVisibility(View.GONE);
        return cachedAnimation;
    }

    /**
     * Logs the name as both name and variant, with a value of 1.
     */
    public static void logSelectContent(Context context, String name) {
        logSelectContentWithValue(context, name, Long.valueOf(1));
    }

    public static void logSelectContentWithValue(Context context, String name, Long value) {
        logSelectContentDetailed(context, name, name, value);
    }

    /**
     * Logs with a value of 1.
     */
    public static void logSelectContentVariant(Context context, String name, String variant) {
        logSelectContentDetailed(context, name, variant, Long.valueOf(1));
    }

    /**
     * Each select_content event is built here. item_category gets the version label, which is null
     * if initAnalytics could not read it. A null value throws NullPointerException when it is
     * unboxed.
     */
    public static void logSelectContentDetailed(Context context, String name, String variant, Long value) {
        initAnalytics(context);
        Bundle bundle = new Bundle();
        bundle.putString("item_category", appVersion);
        bundle.putString("item_name", name);
        bundle.putString("item_variant", variant);
        bundle.putLong("value", value.longValue());
        analytics.logEvent("select_content", bundle);
    }

    /**
     * Records the throwable in Crashlytics and prints its stack trace to standard error.
     */
    public static void logException(Context context, Throwable throwable, String message, boolean flag) {
        initAnalytics(context);
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();
    }

    public static void logException(Context context, Throwable throwable, boolean flag) {
        logException(context, throwable, "", flag);
    }

    public static Animation animate(Context context, int type, View view) {
        return animateByType(context, type, view, null);
    }

    /**
     * Type codes: 0 is push right out, 1 push right in, 2 push left out and 3 push left in. Any
     * other code returns null and leaves the view untouched.
     */
    public static Animation animateByType(Context context, int type, View view, Animation.AnimationListener animationListener) {
        if (type == 0) {
            return animatePushRightOut(context, view, animationListener);
        }
        if (type == 1) {
            return animatePushRightIn(context, view, animationListener);
        }
        if (type == 2) {
            return animatePushLeftOut(context, view, animationListener);
        }
        if (type != 3) {
            return null;
        }
        return animatePushLeftIn(context, view, animationListener);
    }

    // Shrinks the image to the middle, swaps the resource, then expands it again.
    public static void swapImage(Context context, final ImageView imageView, final int imageResource, final Animation.AnimationListener animationListener) {
        // Both halves come from the shared cache, so the listener set below replaces any listener
        // set on them earlier.
        final Animation toMiddle = getCachedAnimation(context, R.anim.to_middle);
        final Animation fromMiddle = getCachedAnimation(context, R.anim.from_middle);
        Animation.AnimationListener flipListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // One listener serves both halves and tells them apart by identity. When the
                // shrink ends, the image is swapped and the expand starts.
                if (animation == toMiddle) {
                    // Keeps the expanded end state once the animation finishes instead of snapping
                    // back.
                    fromMiddle.setFillAfter(true);
                    imageView.setImageResource(imageResource);
                    imageView.startAnimation(fromMiddle);
                }
                if (animation == fromMiddle) {
                    // The caller's listener receives only onAnimationEnd, and only for the expand
                    // half.
                    Animation.AnimationListener listener = animationListener;
                    if (listener != null) {
                        listener.onAnimationEnd(fromMiddle);
                    }
                }
            }
        };
        toMiddle.setAnimationListener(flipListener);
        fromMiddle.setAnimationListener(flipListener);
        imageView.startAnimation(toMiddle);
    }

    public static void moveViewTo(Context context, View view, Point point, TimeInterpolator timeInterpolator, long delay) {
        animateViewToPoint(context, view, point, timeInterpolator, delay, null);
    }

    /**
     * Does nothing, and calls no listener, when the view already sits at the point. Otherwise only
     * the axes that differ are animated, together, over 350 ms after the delay. A view at (10, 20)
     * sent to (10, 50) gets a y animator alone.
     */
    public static void animateViewToPoint(Context context, View view, Point point, TimeInterpolator timeInterpolator, long delay, Animator.AnimatorListener animatorListener) {
        if (view.getX() != ((float) point.x) || view.getY() != ((float) point.y)) {
            ArrayList arrayList = new ArrayList();
            if (view.getY() != ((float) point.y)) {
                arrayList.add(ObjectAnimator.ofFloat(view, "y", new float[]{view.getY(), (float) point.y}));
            }
            if (view.getX() != ((float) point.x)) {
                arrayList.add(ObjectAnimator.ofFloat(view, "x", new float[]{view.getX(), (float) point.x}));
            }
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(350);
            animatorSet.setStartDelay(delay);
            if (timeInterpolator != null) {
                animatorSet.setInterpolator(timeInterpolator);
            }
            if (animatorListener != null) {
                animatorSet.addListener(animatorListener);
            }
            animatorSet.playTogether(arrayList);
            animatorSet.start();
        }
    }

    /**
     * The result is truncated: 3 dp at density 1.5 gives 4.5, returned as 4.
     */
    public static int dpToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Divides by densityDpi / 160 and truncates: 100 px at 480 dpi is 100 / 3.0, returned as 33.
     */
    public static int pxToDp(float px, Context context) {
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160.0f));
    }

    private static void initLocationManager(Context context) {
        // Fetched from the first context passed and reused afterwards.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService("location");
        }
    }

    /**
     * The first load of a resource id is kept for the rest of the process, loaded with the context
     * of that first call. Later calls return the same object.
     */
    private static Animation getCachedAnimation(Context context, int resId) {
        Animation loadAnimation;
        Animation animation = animationCache.get(resId);
        if (animation == null) {
            loadAnimation = AnimationUtils.loadAnimation(context, resId);
            animationCache.put(resId, loadAnimation);
        } else {
            loadAnimation = animation;
        }
        return loadAnimation;
    }

    /**
     * Starts from the caller's location and swaps in a provider's last fix whenever
     * isBetterLocation prefers it, so later providers are compared against the current winner. If
     * no fix is better, the caller's location comes back, possibly null. enabledOnly limits the
     * scan to enabled providers.
     */
    public static Location getBestLastKnownLocation(Context context, Location location, boolean enabledOnly) {
        initLocationManager(context);
        for (String provider : locationManager.getProviders(enabledOnly)) {
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
            if (isBetterLocation(lastKnownLocation, location)) {
                location = lastKnownLocation;
            }
        }
        return location;
    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap the size of its pixel bounds. Width and height
     * are in dp, and a size that becomes 0 px makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    public static Bitmap createDrawableBitmap(Context context, int resId, int width, int height) {
        Drawable scaledDrawable = getScaledDrawable(context, resId, width, height);
        Rect bounds = scaledDrawable.getBounds();
        Bitmap createBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        scaledDrawable.draw(new Canvas(createBitmap));
        return createBitmap;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    /**
     * Bounds are set on the drawable instance that AppCompatDrawableManager returns, after
     * converting width and height from dp to px.
     */
    public static Drawable getScaledDrawable(Context context, int resId, int width, int height) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, resId);
        int scaledHeight = dpToPx(height, context);
        drawable.setBounds(0, 0, dpToPx(width, context), scaledHeight);
        return drawable;
    }

    /**
     * Returns 0 below API 19, outside portrait, or when the system has no navigation_bar_height
     * dimension. On API 19 and 20 the size is scaled by 0.6, so 48 px becomes 28 after 28.8 is
     * truncated. From API 21 on, the size is used as is.
     */
    public static int getNavigationBarHeight(Context context) {
        int height = 0;
        if (Build.VERSION.SDK_INT < 19 || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            return 0;
        }
        int identifier = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (identifier > 0) {
            double dimensionPixelSize = context.getResources().getDimensionPixelSize(identifier);
            double factor = 0.6d;
            if (Build.VERSION.SDK_INT >= 21) {
                factor = 1.0d;
            }
            height = (int) (dimensionPixelSize * factor);
        }
        return height;
    }

    /**
     * Uses the application context, so the cached object holds no reference to a caller's
     * activity.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        return preferences;
    }

    /**
     * Returns 0 when the system has no status_bar_height dimension.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            height = context.getResources().getDimensionPixelSize(identifier);
        }
        return height;
    }

    /**
     * Any Throwable, such as a missing permission or a missing telephony service, yields null
     * instead.
     */
    public static String getDeviceId(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
        } catch (Throwable unused) {
            return null;
        }
    }

    public static String getResourceUri(Context context, String name) {
        Integer resourceId = Integer.valueOf(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
        Resources resources = context.getResources();
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(resourceId.intValue()) + '/' + resources.getResourceTypeName(resourceId.intValue()) + '/' + resources.getResourceEntryName(resourceId.intValue());
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.telephony");
    }

    public static void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * The body runs once per process. With is_master set, the version label is "MASTER" instead of
     * versionName. If reading fails, appVersion stays null and events are logged without it;
     * initialized is still set, so there is no retry.
     */
    public static void initAnalytics(Context context) {
        // Cleared on each call, including calls after initialization is done.
        networkInfo = null;
        if (!initialized) {
            if (appVersion == null) {
                try {
                    boolean readMasterFlag = readMasterFlag(context);
                    isMaster = readMasterFlag;
                    analyticsPending = false;
                    // With is_master true, the PackageManager is not queried.
                    appVersion = readMasterFlag ? "MASTER" : context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Throwable unused) {
                    appVersion = null;
                }
            }
            if (analytics == null) {
                // Created with the context of the first call.
                analytics = FirebaseAnalytics.getInstance(context);
            }
            initialized = true;
        }
    }

    // Prefers much newer fixes, then more accurate ones, then newer ones from the same provider.
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (location == null) {
            return false;
        }
        if (currentBest == null) {
            return true;
        }
        // 120000 ms is two minutes. A fix more than two minutes newer wins outright, and one more
        // than two minutes older loses outright.
        long timeLimit = 120000;
        long timeDelta = location.getTime() - currentBest.getTime();
        boolean significantlyNewer = timeDelta > timeLimit;
        boolean significantlyOlder = timeDelta < -120000;
        boolean newer = timeDelta > 0;
        if (significantlyNewer) {
            return true;
        }
        if (significantlyOlder) {
            return false;
        }
        // Accuracy is a radius, so a larger value means a worse fix. The float difference is
        // truncated, so 20.7 against 20.0 gives 0 and counts as equal accuracy.
        int accuracyDelta = (int) (location.getAccuracy() - currentBest.getAccuracy());
        boolean lessAccurate = accuracyDelta > 0;
        boolean significantlyLessAccurate = accuracyDelta > 200;
        boolean moreAccurate = accuracyDelta < 0;
        if (moreAccurate) {
            return true;
        }
        // A fix 30 s newer with accuracy 50 against 20 gives a delta of 30: less accurate but
        // within 200, so it wins only if isSameProvider matches the providers. Equal times and
        // equal accuracy give false, which keeps the current best.
        if (newer && !lessAccurate) {
            return true;
        }
        if (newer && !significantlyLessAccurate && isSameProvider(location.getProvider(), currentBest.getProvider())) {
            return true;
        }
        return false;
    }

    /**
     * Defaults to false when the preference was never written.
     */
    private static boolean readMasterFlag(Context context) {
        return getPreferences(context).getBoolean("is_master", false);
    }

    public static boolean isNetworkAvailable(Context context) {
        return checkNetworkAvailable(context, false);
    }

    /**
     * With connectedOnly true the network must report isConnected; with false, a network that is
     * still connecting also counts. The active NetworkInfo is stored in networkInfo, and having no
     * active network gives false.
     */
    public static boolean checkNetworkAvailable(Context context, boolean connectedOnly) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        boolean available = true;
        networkInfo = activeNetworkInfo;
        if (activeNetworkInfo == null || !(connectedOnly ? networkInfo.isConnected() : networkInfo.isConnectedOrConnecting())) {
            available = false;
        }
        return available;
    }

    /**
     * A WIFI network that is still connecting also counts.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting() || !"WIFI".equals(activeNetworkInfo.getTypeName())) {
            return false;
        }
        return true;
    }

    public static void logEvent(Context context, String name, String variant) {
        logSelectContentVariant(context, name, variant);
    }

    public static void trackEvent(Context context, String name) {
        logSelectContent(context, name);
    }

    /**
     * The duration goes into the event's value field; name and variant are passed through.
     */
    public static void trackTiming(Context context, String name, String variant, long value) {
        logSelectContentDetailed(context, name, variant, Long.valueOf(value));
    }

    public static void trackException(Context context, Throwable throwable, boolean flag) {
        logException(context, throwable, flag);
    }

    public static void reportError(Context context, Throwable throwable, boolean flag) {
        logException(context, throwable, flag);
    }

    /**
     * Connecting networks count, as in isNetworkAvailable.
     */
    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Errors are sent only over a network; connectedOnly as in checkNetworkAvailable.
     */
    public static boolean isErrorReportingEnabled(Context context, boolean connectedOnly) {
        return checkNetworkAvailable(context, connectedOnly);
    }

    /**
     * Returns the Android id from Settings.Secure.
     */
    public static String getClientId(Context context) {
        return getAndroidId(context);
    }

    /**
     * "package/version" of this app, or "package/MASTER"; sent with web requests.
     */
    public static String getClientInfo(Context context) {
        // Yields "package/null" when the version label could not be read.
        initAnalytics(context);
        return context.getPackageName() + "/" + appVersion;
    }

    /**
     * Uses the type codes of animateByType.
     */
    public static Animation placeView(Context context, int type, View view) {
        return animate(context, type, view);
    }

    /**
     * 0 when the app has no drawable of that name.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Called before the activity's super.onCreate, so its views are built with the app's theme.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
