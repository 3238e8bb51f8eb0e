package android.alpha.core;

/**
 * Runnable that hands the dismiss and success flags to onLoadFinished.
 */
class LoadFinishedRunnable
  implements Runnable
{
  final MainActivity activity;
  final boolean dismiss;
  final boolean success;

  LoadFinishedRunnable(MainActivity paramMainActivity, boolean dismiss, boolean success)
  {
    this.activity = paramMainActivity;
    this.dismiss = dismiss;
    this.success = success;
  }

  @Override
  public void run()
  {
    // The flags are fixed when the runnable is built and passed on unchanged.
    this.activity.onLoadFinished(this.dismiss, this.success);
  }
}
