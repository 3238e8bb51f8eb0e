package android.alpha.core;

/**
 * Reruns onSearchTextChanged with the shared static search query.
 */
class SearchRerunRunnable
  implements Runnable
{
  final MainActivity activity;

  SearchRerunRunnable(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    // The static query is read when this runs, so the value current at that moment is used.
    this.activity.onSearchTextChanged(MainActivity.searchQuery);
  }
}
