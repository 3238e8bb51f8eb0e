package android.alpha.core;

import android.view.View;

/**
 * Click handler that forwards to the activity's showLayersDialog().
 */
class MainActivity$47 implements View.OnClickListener {
  final MainActivity activity;
  
  MainActivity$47(MainActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view) {
    activity.showLayersDialog();
  }
}
