/*
 * Handles drawer selections. The drawer is closed first, then the item id picks one action:
 * feedback, rating, sharing, info, the category dialog, an immediate refresh, settings or upgrade.
 * Unmatched ids only close the drawer.
 */
package android.alpha.core;

import android.content.Intent;

import android.alpha.core.refresh.ItemService;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import dravenia.android.alpha.R;

class NavigationMenuListener implements NavigationView.OnNavigationItemSelectedListener {
  final MainActivity activity;
  
  NavigationMenuListener(MainActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    activity.closeDrawer();
    int itemId = item.getItemId();
    if(itemId==R.id.feedback) {
      AppUtils.sendFeedback(activity);
    } else if(itemId==R.id.vote) {
      AppUtils.rateApp(activity);
    } else if(itemId==R.id.share) {
      AppUtils.shareApp(activity);
    } else if(itemId==R.id.info) {
      AppActions.showInfo(activity);
    } else if(itemId==R.id.category) {
      activity.hideOverlay();
      // The returned dialog is stored in MainActivity's static categoryDialog field.
      MainActivity.categoryDialog = activity.showCategoryDialog();
    } else if(itemId==R.id.refresh) {
      activity.service.scheduleUpdate(ItemService.ScheduleType.ASAP, true);
    } else if(itemId==R.id.settings) {
      activity.hideOverlay();
      // The action is android.intent.action.PREFERENCE_ with the service id appended, so the
      // settings screen started depends on getServiceId.
      Intent intent = new Intent("android.intent." + "action.PREFERENCE_" + activity.getServiceId());
      activity.startActivity(intent);
    } else if(itemId==R.id.upgrade) {
      activity.showUpgradeDialog();
    }
    // Returning false tells NavigationView not to show the tapped item as selected.
    return false;
  }
}
