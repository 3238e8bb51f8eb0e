/*
 * Forwards every click, whatever view sent it, to the held activity's showLayersDialog.
 */
package android.alpha.core;

import android.view.View;

class LayersButtonListener implements View.OnClickListener {
  final MainActivity activity;
  
  LayersButtonListener(MainActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view) {
    activity.showLayersDialog();
  }
}
