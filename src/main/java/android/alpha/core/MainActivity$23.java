package android.alpha.core;

/**
 * Filters the list adapter by the shared static search query.
 */
class MainActivity$23
  implements Runnable
{
  final MainActivity activity;

  MainActivity$23(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    this.activity.listAdapter.filter(MainActivity.searchQuery);
  }
}
