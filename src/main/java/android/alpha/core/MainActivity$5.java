/*
 * On click, records the item shown in the detail view as the activity's selected item, then
 * requests sharing of that same item.
 */
package android.alpha.core;

import android.view.View;

class MainActivity$5 implements View.OnClickListener {
  final MainActivity activity;
  
  MainActivity$5(MainActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view) {
    activity.selectedItem = activity.detailView.model.item;
    activity.onShareRequested(activity.detailView.model.item);
  }
}
