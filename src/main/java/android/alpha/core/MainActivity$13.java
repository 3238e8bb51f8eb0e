/*
 * Finishes a refresh on the UI side. It calls the progress wheel's b(), updates the wheel's
 * visibility and the selection, then shows dialog 0 at most once while the activity is not paused.
 */
package android.alpha.core;

class MainActivity$13
  implements Runnable
{
  final MainActivity activity;
  final boolean shouldShowDialog;

  MainActivity$13(MainActivity paramMainActivity, boolean paramBoolean)
  {
    this.activity = paramMainActivity;
    this.shouldShowDialog = paramBoolean;
  }

  @Override
  public void run()
  {
    this.activity.progressWheel.b();
    AppUtils.updateVisibility(this.activity.progressWheel, true);
    this.activity.refreshSelection();
    // dialogShown keeps the dialog from showing again on later runs. While the activity is paused,
    // the dialog is skipped and can still show on a later run.
    if ((this.shouldShowDialog) && (!this.activity.dialogShown) && (!this.activity.paused))
    {
      this.activity.showDialog(0);
      this.activity.dialogShown = true;
    }
  }
}
