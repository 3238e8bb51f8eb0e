/*
 * Syncs the detail panel and the map to the overlay currently selected on the map, mapping the
 * overlay to an item through mapView.getItemId.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

class MainActivity$38
  implements Runnable
{
  final MainActivity activity;

  MainActivity$38(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    Category localCategory = this.activity.service.getCategory();
    com.google.android.gms.maps.model.f localf;
    if (this.activity.mapView == null)
      localf = null;
    else
      localf = this.activity.mapView.getSelectedOverlay();
    if ((localCategory != null) && (localf != null))
    {
      Item localItem = localCategory.getItem(this.activity.mapView.getItemId(localf));
      if (localItem == null)
        localItem = this.activity.getFavorite2(localItem);
      // Only showItem depends on the panel's current item. The map selection, marker update and
      // access$1200 call always run, and the bottom sheet state is not checked.
      if (localItem != this.activity.detailView.content.item)
        this.activity.showItem(localItem);
      this.activity.mapView.selectItem(localItem);
      this.activity.mapView.updateMarkers(this.activity.service.settings.filter, this.activity.isDualPane(), this.activity.service.getCategory(), localItem);
      MainActivity.access$1200(this.activity, localItem, -1.0F, true, false);
    }
  }
}
