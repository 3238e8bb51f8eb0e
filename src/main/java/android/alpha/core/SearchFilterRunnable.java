/*
 * Filters the list adapter by the shared static search query, read at the moment the runnable
 * runs.
 */
package android.alpha.core;

class SearchFilterRunnable
  implements Runnable
{
  final MainActivity activity;

  SearchFilterRunnable(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    this.activity.listAdapter.filter(MainActivity.searchQuery);
  }
}
