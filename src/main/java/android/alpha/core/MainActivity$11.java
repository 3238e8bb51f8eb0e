/*
 * Sets up the main screen for the service's current category. It resets category state, sizes the
 * bottom sheet, picks a map view type, and selects the first item. It then shows the category
 * unless a pending location was applied, and links the Twitter button.
 */
package android.alpha.core;

import alpha.core.model.Category;

import com.alrovo.Utils;
import com.alrovo.view.ViewType;

class MainActivity$11
  implements Runnable
{
  final MainActivity activity;

  MainActivity$11(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    // The category is dereferenced below without a null check, so getCategory must return one
    // here.
    Category localCategory = this.activity.service.getCategory();
    this.activity.resetCategory();
    MainActivity.access$2300(this.activity, true);
    // The sheet may grow to the container height minus 120 dp. For example, 1920 px minus 360 px
    // at 3x density gives 1560 px.
    this.activity.bottomSheet.setMaxHeight(this.activity.container.getHeight() - Utils.dpToPx(120, this.activity));
    MainActivity localMainActivity = this.activity;
    // Uses the second listed view type when at least two exist, otherwise ViewType.none.
    ViewType localViewType = this.activity.mapView.getViewTypes().length > 1 ? this.activity.mapView.getViewTypes()[1] : ViewType.none;
    MainActivity.access$1300(localMainActivity, localViewType);
    if ((this.activity.mapView != null) && (localCategory.itemList != null) && (localCategory.itemList.size() > 0))
      MainActivity.access$1100(this.activity, localCategory.itemList.get(0));
    // showCategory runs only when applyPendingLocation returns false.
    if (!this.activity.applyPendingLocation())
      this.activity.showCategory(localCategory, true);
    // 8 is View.GONE. twitterId must parse as a long, or parseLong throws NumberFormatException.
    if ((this.activity.twitterButton.getVisibility() != 8) && (localCategory.twitterId != null))
      this.activity.twitterButton.setUserId(Long.parseLong(localCategory.twitterId));
  }
}
