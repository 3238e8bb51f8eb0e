/*
 * Forwards every click to the held activity's openLayers, ignoring which view was clicked.
 */
package android.alpha.core;

import android.view.View;

class MainActivity$46 implements View.OnClickListener {
  final MainActivity activity;
  
  MainActivity$46(MainActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view) {
    activity.openLayers();
  }
}
