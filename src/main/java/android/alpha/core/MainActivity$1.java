package android.alpha.core;

import android.support.v4.view.df;

/**
 * Page-change listener for the view pager. Only the b_ callback acts; the other two callbacks are
 * left empty.
 */
class MainActivity$1
  implements df
{
  final MainActivity activity;

  MainActivity$1(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void a(int paramInt1, float paramFloat, int paramInt2)
  {
  }

  @Override
  public void b(int paramInt)
  {
  }

  @Override
  public void b_(int paramInt)
  {
    // The drawer is locked on every page except page 0. Sensors are restarted on every page
    // change.
    if (this.activity.drawerLayout != null)
      this.activity.drawerLayout.setDrawerLockMode(paramInt == 0 ? 0 : 1);
    this.activity.startSensors();
  }
}
