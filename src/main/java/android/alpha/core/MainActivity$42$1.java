/*
 * Runs on the UI thread after the map bounds change. It opens the single category returned by
 * access$1000, or passes null to openCategory when zero or several come back.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.util.List;

class MainActivity$42$1
  implements Runnable
{
  final MainActivity$42 listener;

  MainActivity$42$1(MainActivity$42 paramListener)
  {
    this.listener = paramListener;
  }

  @Override
  public void run()
  {
    if (this.listener.activity.service == null)
      return;
    Category localCategory = this.listener.activity.service.getCategory();
    // This differs from the camera-change path only in passing false rather than true as the fifth
    // argument.
    List localList = MainActivity.access$1000(this.listener.activity, false, this.listener.activity.service.settings.filter, this.listener.activity.isDualPane(), false, localCategory, new Item[0]);
    MainActivity localMainActivity = this.listener.activity;
    Category localCategory1 = localList.size() == 1 ? (Category)localList.get(0) : null;
    localMainActivity.openCategory(localCategory1);
  }
}
