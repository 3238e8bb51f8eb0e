package android.alpha.core;

/**
 * Reruns handleQuery with the shared static search query.
 */
class MainActivity$24
  implements Runnable
{
  final MainActivity activity;

  MainActivity$24(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    this.activity.onSearchTextChanged(MainActivity.searchQuery);
  }
}
