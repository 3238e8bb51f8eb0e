/*
 * Dialog button handler that opens the system settings screen for whichever location source is
 * off, checking GPS first and Wi-Fi second.
 */
package android.alpha.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

class LocationSettingsListener
  implements DialogInterface.OnClickListener
{
  final MainActivity activity;

  LocationSettingsListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // When GPS is off, only the location settings open, even if Wi-Fi is also off. When both are
    // on, nothing opens.
    if (!MainActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    {
      this.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      return;
    }
    if (!MainActivity.wifiManager.isWifiEnabled())
    {
      this.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
  }
}
