/*
 * Handles a tap in the categories list. It clears the selected item, switches the pager to page 1,
 * selects the tapped row's category on the map, logs a tracking event, and closes the categories
 * dialog.
 */
package android.alpha.core;

import android.view.View;
import android.widget.AdapterView;

import com.alrovo.Utils;

class MainActivity$18
  implements AdapterView.OnItemClickListener
{
  final MainActivity activity;

  MainActivity$18(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    this.activity.resetSelectedItem();
    this.activity.viewPager.setCurrentItem(1);
    // Each row view must carry its CategoryRow as its tag, or this cast fails.
    CategoryRow localCategoryRow = (CategoryRow)paramView.getTag();
    this.activity.mapView.selectCategory(localCategoryRow.category);
    Utils.trackEvent(this.activity, "client", "category");
    if (MainActivity.categoriesDialog != null)
    {
      // The scroll position is saved in static state before the dialog is dismissed.
      MainActivity.categoriesScrollPosition = MainActivity.categoriesList.getFirstVisiblePosition();
      MainActivity.categoriesDialog.dismiss();
    }
  }
}
