/*
 * Selects an item on the map. When reset is true, it clears the current selection instead.
 */
package android.alpha.core;

import alpha.core.model.Item;

class MainActivity$15
  implements Runnable
{
  final MainActivity activity;
  final boolean reset;
  final Item item;

  MainActivity$15(MainActivity paramMainActivity, boolean paramBoolean, Item paramItem)
  {
    this.activity = paramMainActivity;
    this.reset = paramBoolean;
    this.item = paramItem;
  }

  @Override
  public void run()
  {
    if (!this.reset)
    {
      // selectItem reports whether the map selected the item. If it did not, the item is shown
      // directly with showItem.
      boolean bool = this.activity.mapView.selectItem(this.item);
      // A pending itemId that matches this item is consumed on a successful selection, so
      // getActionLabel(0) fires only once for it.
      if ((this.activity.itemId != null) && (this.activity.itemId.equals(this.item.id)) && (bool))
      {
        this.activity.getActionLabel(0);
        this.activity.itemId = null;
      }
      if (!bool)
        this.activity.showItem(this.item);
      return;
    }
    this.activity.resetSelectedItem();
  }
}
