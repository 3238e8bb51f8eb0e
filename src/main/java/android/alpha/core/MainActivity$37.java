/*
 * Syncs the detail panel to the marker currently selected on the map. The marker's d() string is
 * used as the item key, looked up first among the category's items and then among its favorites.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

class MainActivity$37
  implements Runnable
{
  final MainActivity activity;

  MainActivity$37(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    Category localCategory = this.activity.service.getCategory();
    com.google.android.gms.maps.model.d locald;
    if (this.activity.mapView == null)
      locald = null;
    else
      locald = this.activity.mapView.getSelectedMarker();
    // Nothing happens without a category or a selected marker, and a null map view counts as no
    // marker.
    if ((localCategory != null) && (locald != null))
    {
      String str = locald.d();
      Item localItem = localCategory.getItem(str);
      if (localItem == null)
        localItem = localCategory.getFavorite(str);
      // All of this is skipped when the detail panel already shows this item.
      if (localItem != this.activity.detailView.content.item)
      {
        boolean bool = this.activity.isBottomSheetHidden();
        this.activity.showItem(localItem);
        this.activity.mapView.selectItem(localItem);
        this.activity.mapView.updateMarkers(this.activity.service.settings.filter, this.activity.isDualPane(), this.activity.service.getCategory(), localItem);
        // access$1200 runs only if the bottom sheet was not hidden before showItem. That state was
        // read into bool before showItem was called.
        if (!bool)
          MainActivity.access$1200(this.activity, localItem, -1.0F, true, false);
      }
    }
  }
}
