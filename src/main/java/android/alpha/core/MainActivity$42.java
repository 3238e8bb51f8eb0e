/*
 * Bounds listener that ignores the two LatLng values it receives and posts MainActivity$42$1 to
 * the UI thread for every bounds change.
 */
package android.alpha.core;

import android.alpha.core.map.BoundsListener;

import com.google.android.gms.maps.model.LatLng;

class MainActivity$42
  implements BoundsListener
{
  final MainActivity activity;

  MainActivity$42(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onBoundsChanged(LatLng paramLatLng1, LatLng paramLatLng2)
  {
    this.activity.runOnUiThread(new MainActivity$42$1(this));
  }
}
