package android.alpha.core;

/**
 * Runnable that hands two status flags to onServiceStatus, passing them through in the order they
 * were captured.
 */
class LoadFinishedRunnable
  implements Runnable
{
  final MainActivity activity;
  final boolean firstValue;
  final boolean secondValue;

  LoadFinishedRunnable(MainActivity paramMainActivity, boolean paramBoolean1, boolean paramBoolean2)
  {
    this.activity = paramMainActivity;
    this.firstValue = paramBoolean1;
    this.secondValue = paramBoolean2;
  }

  @Override
  public void run()
  {
    this.activity.onLoadFinished(this.firstValue, this.secondValue);
  }
}
