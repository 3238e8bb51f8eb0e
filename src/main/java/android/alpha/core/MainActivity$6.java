/*
 * Keeps the activity in step with the bottom sheet. Settled states run its back or close runnable
 * and fade the detail view's overlay, and sliding moves the map's bottom padding with the sheet.
 */
package android.alpha.core;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

class MainActivity$6 extends BottomSheetBehavior.BottomSheetCallback {
  final MainActivity activity;
  
  MainActivity$6(MainActivity activity) {
    super();
    this.activity = activity;
  }
  
  // 5 = hidden, 4 = collapsed, 3 = expanded
  @Override
  public void onStateChanged(View bottomSheet, int newState) {
    if(newState!=5) {
      // Other states, such as dragging or settling, change nothing here.
      if((newState==4)||(newState==3)) {
        activity.backRunnable.run();
        activity.detailView.fadeView.animate().alpha(1).setDuration(150).start();
      }
    } else {
      activity.closeRunnable.run();
      activity.detailView.fadeView.animate().alpha(0).setDuration(0).start();
    }
  }
  
  @Override
  public void onSlide(View bottomSheet, float slideOffset) {
    // The offset grows from 0 at peek height to height minus peekHeight when fully open. For
    // example, height 800, peek 200 and slide 0.5 give 300, so the padding is 500.
    int offset = ((int) (((float) (bottomSheet.getHeight() - activity.peekHeight))*slideOffset));
    int sheetTop = activity.peekHeight + offset + com.alrovo.Dimens.dpToPx(30, activity);
    activity.mapView.setBottomPadding(offset + activity.peekHeight);
  }
}
