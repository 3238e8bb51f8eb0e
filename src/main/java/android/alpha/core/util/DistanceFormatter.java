/*
 * Turns a distance in metres into a short display string in metric or imperial units, and wraps
 * Android's relative time formatting. formatDistance and formatDistanceWithSuffix both delegate to
 * formatDistanceDetailed with simple set. That method picks a unit by size and can embed the
 * result in a localized format string resource.
 */
package android.alpha.core.util;

import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import dravenia.android.alpha.R;

public class DistanceFormatter
{
	private static final Object[][] modes =
	{
		{	 4.0, "foot"	},
		{	 9.0, "bike" 	},
		{	80.0, "train" },
		{	90.0, "car" 	},
		{	 250.0, "tgv" 	},
		{	 700.0, "plane" }
	};

	static
	{
		SimpleDateFormat.getTimeInstance(1);
		SimpleDateFormat.getDateInstance(0);
		SimpleDateFormat.getDateTimeInstance(0, 2);
		SimpleDateFormat.getDateTimeInstance(2, 3);
		new DecimalFormat("#");
	}

	public static String formatDistance(Resources resources, double distance, boolean imperialUnits)
	{
		return formatDistanceWithSuffix(resources, distance, imperialUnits, "");
	}

	public static String formatDistanceWithSuffix(Resources resources, double distance, boolean imperialUnits, String suffix)
	{
		return formatDistanceDetailed(resources, distance, true, imperialUnits, suffix);
	}

	public static String formatDistanceDetailed(Resources resources, double distance, boolean simple,
		boolean imperialUnits, String suffix)
	{
		StringBuilder buffer = new StringBuilder();

		// Exactly zero yields the "you are there" string, and the wrapping step below skips it.
		if (distance == 0)
		{
			buffer.append(resources.getString(R.string.android_core_you_are_there));
		}
		else
		{
			if (imperialUnits)
			{
				// 1609.344 m is one mile; below it the result is whole feet, e.g. 500 m gives
				// round(1640.4) = 1640ft.
				if (distance < 1609.344)
				{
					buffer.append(Math.round(3.2808399 * distance));
					// suffix sits between the number and the unit.
					buffer.append(suffix);
					buffer.append("ft");
				}
				else if (distance < 16093.440)
				{
					// Two decimals of miles, e.g. 5000 m gives round(310.69) / 100 = 3.11mi; from
					// ten miles up the value is cut to whole miles.
					buffer.append(Math.round(100.0 * distance * 0.000621371192) / 100.0F);
					buffer.append(suffix);
					buffer.append("mi");
				}
				else
				{
					buffer.append((long) (distance * 0.000621371192));
					buffer.append(suffix);
					buffer.append("mi");
				}
			}
			else
			{
				// Below 1 km the result is whole metres; below 10 km it has two decimals, e.g.
				// 2500 m gives 250 / 100 = 2.5km.
				if (distance < 1000)
				{
					buffer.append(Math.round(distance));
					buffer.append(suffix);
					buffer.append("m");
				}
				else if (distance < 10000)
				{
					buffer.append(Math.round(100.0 * distance / 1000.0) / 100.0F);
					buffer.append(suffix);
					buffer.append("km");
				}
				else
				{
					// The cast truncates, so 15999 m gives 15km, not 16km.
					buffer.append((long) (distance / 1000));
					buffer.append(suffix);
					buffer.append("km");
				}
			}
		}

		if (distance != 0 && !simple)
		{
			// The plain distance already built is passed as the format argument, and the formatted
			// text replaces it in the same buffer.
			buffer.replace(0, buffer.length(), String.format(
				resources.getString(R.string.android_core_distance_from_your_location), buffer));
		}
		return buffer.toString();
	}

	public static boolean isImperialLocale()
	{
		Locale locale = Locale.getDefault();
		// Locale equality compares both language and country, so only en_GB, en_US and en_CA match
		// here, plus any locale whose country code is "mm".
		return locale.equals(Locale.UK) || locale.equals(Locale.US) || locale.equals(Locale.CANADA)
			|| "mm".equalsIgnoreCase(locale.getCountry());
	}

	public static String formatRelativeTime(long time)
	{
		return formatRelativeTimeSpan(time, false);
	}

	public static String formatRelativeTimeSpan(long time, boolean withSeconds)
	{
		// Measures against the current clock at minute resolution, with abbreviated relative
		// wording.
		return DateUtils.getRelativeTimeSpanString(
			time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}
}
