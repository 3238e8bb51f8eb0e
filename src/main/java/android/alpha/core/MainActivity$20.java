/*
 * Listener on the search menu item. a() posts the focus-and-keyboard runnable and returns the
 * result of onSearchExpanded. b() returns the result of onSearchCollapsed.
 */
package android.alpha.core;

import android.support.v4.view.ar;
import android.view.MenuItem;

class MainActivity$20
  implements ar
{
  final MainActivity activity;

  MainActivity$20(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public boolean a(MenuItem paramMenuItem)
  {
    // Posting defers the focus request to the search view's message queue, so it runs after this
    // callback returns.
    this.activity.searchView.post(new MainActivity$20$1(this));
    return this.activity.onSearchExpanded(paramMenuItem);
  }

  @Override
  public boolean b(MenuItem paramMenuItem)
  {
    return this.activity.onSearchCollapsed(paramMenuItem);
  }
}
