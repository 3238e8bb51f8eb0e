/*
 * Cancel handler for a prompt dialog. It records the cancellation both in AppUtils.dialogCancelled
 * and through service.setPromptCancelled, then dismisses the dialog.
 */
package android.alpha.core;

import android.content.DialogInterface;

class MainActivity$30
  implements DialogInterface.OnCancelListener
{
  final MainActivity activity;

  MainActivity$30(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onCancel(DialogInterface paramDialogInterface)
  {
    AppUtils.dialogCancelled = true;
    this.activity.service.setPromptCancelled(true);
    paramDialogInterface.dismiss();
  }
}
