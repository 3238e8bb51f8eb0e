/*
 * Gives item formatting access to Android resources and the current location. Text keys become
 * localized strings, timestamps become relative times, and distances from the last known location
 * are formatted in the user's unit.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.alpha.core.util.DistanceFormatter;
import android.content.res.Resources;
import android.location.Location;
import android.text.format.DateUtils;

import app.item.format.ItemFormatter;
import app.util.Analytics;

class ResourceTranslator
  implements ItemFormatter.Translator
{
  final MainActivity activity;

  ResourceTranslator(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  public String getResourceString(Resources paramResources, String paramString, Object... paramArrayOfObject)
  {
    // getIdentifier returns 0 for an unknown name, so a missing key gives null instead of
    // throwing.
    int i = paramResources.getIdentifier(paramString, "string", this.activity.getPackageName());
    String str = null;
    if (i > 0)
    {
      try
      {
        // The arguments fill the string's placeholders. For example, a resource containing %1$d
        // with argument 3 comes back with 3 in that place.
        str = this.activity.getResources().getString(i, paramArrayOfObject);
      }
      catch (Resources.NotFoundException localNotFoundException)
      {
        // A lookup that still fails is logged without crashing, and null is returned.
        Analytics.logException(this.activity, localNotFoundException, paramString + " not found", false);
      }
    }
    return str;
  }

  @Override
  public String formatTime(long paramLong)
  {
    // Relative time to the minute, for example "5 minutes ago".
    return DateUtils.getRelativeTimeSpanString(paramLong, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
  }

  @Override
  public String getLocationName(Item paramItem)
  {
    Location localLocation = this.activity.service.getLocation();
    // Without a location fix, the result is an empty string.
    if (localLocation == null)
      return "";
    // The unit comes from the "distance" preference; the default is miles ("M") where isImperialLocale is
    // true and kilometres ("K") otherwise.
    return DistanceFormatter.formatDistance(this.activity.getResources(), (float)paramItem.getDistance(localLocation.getLatitude(), localLocation.getLongitude()), "M".equals(Analytics.getPreferences(this.activity.getApplicationContext()).getString("distance", DistanceFormatter.isImperialLocale() ? "M" : "K")));
  }

  @Override
  public String getText(String paramString, Object... paramArrayOfObject)
  {
    return getResourceString(this.activity.getResources(), paramString, paramArrayOfObject);
  }

  @Override
  public String formatCoordinates(double paramDouble1, double paramDouble2)
  {
    Location localLocation = this.activity.service.getLocation();
    if (localLocation == null)
      return "";
    // Uses the same unit rule as getLocationName, measuring from the current location to the given
    // latitude and longitude. A stored preference of K gives kilometres and M gives miles. Without
    // a fix, the result is an empty string.
    return DistanceFormatter.formatDistance(this.activity.getResources(), (float)Item.getDistance(localLocation.getLatitude(), localLocation.getLongitude(), paramDouble1, paramDouble2), "M".equals(Analytics.getPreferences(this.activity.getApplicationContext()).getString("distance", DistanceFormatter.isImperialLocale() ? "M" : "K")));
  }
}
