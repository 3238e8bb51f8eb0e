/*
 * Deferred task that applies a category. It sets it on the map, reloads items from the service
 * state, and refreshes the list, favourites and news adapters, an open categories dialog and the
 * category display. While the activity is paused it does nothing unless forceReload is set.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

class MainActivity$9 implements Runnable {
  final MainActivity activity;
  final boolean forceReload;
  final Category category;
  
  MainActivity$9(MainActivity activity, boolean forceReload, Category category) {
    super();
    this.activity = activity;
    this.forceReload = forceReload;
    this.category = category;
  }
  
  @Override
  public void run() {
    if((!activity.paused)||(forceReload)) {
      activity.mapView.setCategory(this.category);
      activity.loadItems(this.forceReload, activity.service.state.items, activity.isDualPane(), this.forceReload, this.category, new Item[0]);
      activity.listAdapter.reload();
      activity.favoritesAdapter.reload();
      activity.newsAdapter.reload();
      // Both checks are needed: the static dialog may be unset or already dismissed.
      if((MainActivity.categoriesDialog!=null)&&(MainActivity.categoriesDialog.isShowing())) {
        ((CategoryAdapter) MainActivity.categoriesList.getAdapter()).notifyDataSetChanged();
      }
      activity.updateCategories(this.category);
    }
  }
}
