/*
 * Turns a tap on the map into a Location and hands it to the service in place of a real fix.
 */
package android.alpha.core;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.alrovo.Utils;

class MainActivity$43
  implements com.google.android.gms.maps.g
{
  final MainActivity activity;

  MainActivity$43(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void a(LatLng paramLatLng)
  {
    // In debug mode a tap on the map sets a simulated location
    if (Utils.debugMode)
    {
      // The location is stamped with the current time and 5 metre accuracy. The tap point's a
      // field becomes the latitude and its b field the longitude.
      Location localLocation = new Location("fused");
      localLocation.setLatitude(paramLatLng.a);
      localLocation.setLongitude(paramLatLng.b);
      localLocation.setTime(System.currentTimeMillis());
      localLocation.setAccuracy(5.0F);
      // The point is dropped when there is no service.
      if (this.activity.service != null)
        this.activity.service.setLocation(localLocation);
    }
  }
}
