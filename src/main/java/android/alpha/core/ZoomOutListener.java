/*
 * Each click zooms the map out by one level with an animated camera move. The clicked view is
 * ignored.
 */
package android.alpha.core;

import android.view.View;

/**
 * Click handler that zooms the activity's map out.
 */
class ZoomOutListener implements View.OnClickListener {
  final MainActivity activity;
  
  ZoomOutListener(MainActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view) {
    activity.mapView.getMap().animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomOut());
  }
}
