/*
 * The navigation drawer can be opened only on the first pager page, and the compass is restarted
 * on every page change.
 */
package android.alpha.core;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

/**
 * Page-change listener for the view pager. Only onPageSelected acts; the other two callbacks are
 * left empty.
 */
class DrawerLockPageListener
  implements ViewPager.OnPageChangeListener
{
  final MainActivity activity;

  DrawerLockPageListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2)
  {
  }

  @Override
  public void onPageScrollStateChanged(int paramInt)
  {
  }

  @Override
  public void onPageSelected(int position)
  {
    // Page 0 unlocks the drawer. Any other page, for example 1, locks it closed.
    if (this.activity.drawerLayout != null)
      this.activity.drawerLayout.setDrawerLockMode(position == 0 ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    // This runs on every selection, even when no drawer layout exists.
    this.activity.startCompass();
  }
}
