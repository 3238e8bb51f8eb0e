package android.alpha.core;

import app.util.Analytics;

/**
 * Focus is cleared before the keyboard is hidden through the container.
 */
class MainActivity$25
  implements Runnable
{
  final MainActivity activity;

  MainActivity$25(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    this.activity.searchView.clearFocus();
    Analytics.hideKeyboard(this.activity.container);
  }
}
