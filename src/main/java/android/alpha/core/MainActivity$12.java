/*
 * Dialog button handler that stamps the captured location with the current time and marks the
 * upgrade prompt as shown.
 */
package android.alpha.core;

import android.content.DialogInterface;
import android.location.Location;

class MainActivity$12
  implements DialogInterface.OnClickListener
{
  final MainActivity activity;
  final Location location;

  MainActivity$12(MainActivity paramMainActivity, Location paramLocation)
  {
    this.activity = paramMainActivity;
    this.location = paramLocation;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // The location may be null. The showingUpgrade flag is set either way.
    if (this.location != null)
      this.location.setTime(System.currentTimeMillis());
    this.activity.showingUpgrade = true;
  }
}
