/*
 * Both results go back to the SearchView as they are. A true result from onQueryTextSubmit tells
 * the SearchView the submit was handled, so its default action is skipped.
 */
package android.alpha.core;

import android.widget.SearchView;

/**
 * Forwards each text change to onSearchTextChanged and each submit to onSearchSubmit.
 */
class SearchQueryListener
  implements SearchView.OnQueryTextListener
{
  final MainActivity activity;

  SearchQueryListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public boolean onQueryTextChange(String paramString)
  {
    return this.activity.onSearchTextChanged(paramString);
  }

  @Override
  public boolean onQueryTextSubmit(String paramString)
  {
    return this.activity.onSearchSubmit(paramString);
  }
}
