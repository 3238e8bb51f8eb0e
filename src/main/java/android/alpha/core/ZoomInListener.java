/*
 * Each tap animates the map camera one zoom level closer through CameraUpdateFactory.zoomIn.
 * mapView and its map must be non-null when the tap happens.
 */
package android.alpha.core;

import android.view.View;

/**
 * Click handler that zooms the activity's map in.
 */
class ZoomInListener
  implements View.OnClickListener
{
  final MainActivity activity;

  ZoomInListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.mapView.getMap().animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomIn());
  }
}
