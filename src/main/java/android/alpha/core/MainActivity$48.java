package android.alpha.core;

import android.content.Intent;
import android.support.design.widget.af;
import android.view.MenuItem;

/**
 * Navigation menu listener; the drawer is closed first for every item, including ids not matched
 * below.
 */
class MainActivity$48 implements af {
  final MainActivity activity;
  
  MainActivity$48(MainActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public boolean a(MenuItem item) {
    activity.closeDrawer();
    int itemId = item.getItemId();
    if(itemId==R.id.feedback) {
      AppActions.sendFeedback(activity);
    } else if(itemId==R.id.vote) {
      AppActions.rate(activity);
    } else if(itemId==R.id.share) {
      AppActions.share(activity);
    } else if(itemId==R.id.info) {
      AppActions.showInfo(activity);
    } else if(itemId==R.id.category) {
      activity.hideOverlay();
      // The dialog is kept in a static so a later reload can refresh its list while it shows.
      MainActivity.categoriesDialog = activity.showCategoriesDialog();
    } else if(itemId==R.id.refresh) {
      activity.service.refresh(android.alpha.core.update.Timing.ASAP, true);
    } else if(itemId==R.id.settings) {
      activity.hideOverlay();
      // The action string is built from the service action, so each service opens its own
      // preference screen.
      Intent intent = new Intent("android.intent." + "action.PREFERENCE_" + activity.getServiceAction());
      activity.startActivity(intent);
    } else if(itemId==R.id.upgrade) {
      activity.showUpgrade();
    }
    // Returning false means the tapped entry is not shown as selected.
    return false;
  }
}
