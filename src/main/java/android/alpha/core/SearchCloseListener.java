/*
 * Click handler for the search close control that collapses the search through the activity on
 * every tap.
 */
package android.alpha.core;

import android.view.View;

class SearchCloseListener
  implements View.OnClickListener
{
  final MainActivity activity;

  SearchCloseListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.collapseSearch();
  }
}
