package android.alpha.core;

import android.view.View;

/**
 * Click listener that closes the search view.
 */
class MainActivity$2
  implements View.OnClickListener
{
  final MainActivity activity;

  MainActivity$2(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.collapseSearch();
  }
}
