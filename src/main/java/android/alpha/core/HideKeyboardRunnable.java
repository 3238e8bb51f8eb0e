/*
 * Removes focus from the search field, then hides the soft keyboard through Analytics.hideKeyboard
 * using the activity container.
 */
package android.alpha.core;

import app.util.Analytics;

class HideKeyboardRunnable
  implements Runnable
{
  final MainActivity activity;

  HideKeyboardRunnable(MainActivity paramMainActivity)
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
