/*
 * Toolbar navigation click handler. When drawerToggle.b() is true, it acts on the drawer.
 * Otherwise it forwards the click to the listener returned by drawerToggle.c(), if there is one.
 */
package android.alpha.core;

import android.view.View;

class MainActivity$3
  implements View.OnClickListener
{
  final MainActivity activity;

  MainActivity$3(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    if (this.activity.drawerToggle.b())
    {
      // 8388611 is Gravity.START, the start-side drawer.
      if (this.activity.drawerLayout.h(8388611))
      {
        this.activity.drawerLayout.f(8388611);
        return;
      }
      this.activity.drawerLayout.e(8388611);
      return;
    }
    if (this.activity.drawerToggle.c() != null)
      this.activity.drawerToggle.c().onClick(paramView);
  }
}
