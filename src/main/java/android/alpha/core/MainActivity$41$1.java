/*
 * Runs on the UI thread after a camera move and sets the header from the categories returned by
 * access$1000 for the current filter and category.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.util.List;

class MainActivity$41$1
  implements Runnable
{
  final MainActivity$41 listener;

  MainActivity$41$1(MainActivity$41 paramListener)
  {
    this.listener = paramListener;
  }

  @Override
  public void run()
  {
    // Skipped while service is null.
    if (this.listener.activity.service == null)
      return;
    List localList = MainActivity.access$1000(this.listener.activity, false, this.listener.activity.service.settings.filter, this.listener.activity.isDualPane(), true, this.listener.activity.service.getCategory(), new Item[0]);
    MainActivity localMainActivity = this.listener.activity;
    // When exactly one category comes back, it becomes the header. With zero or several, for
    // example two, the header gets null.
    Category localCategory = localList.size() == 1 ? (Category)localList.get(0) : null;
    localMainActivity.setHeader(localCategory, null);
  }
}
