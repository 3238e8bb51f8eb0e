package android.alpha.core;

import android.widget.SearchView;

/**
 * Forwards each text change to handleQuery and each submit to onQuerySubmit.
 */
class MainActivity$21
  implements SearchView.OnQueryTextListener
{
  final MainActivity activity;

  MainActivity$21(MainActivity paramMainActivity)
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
