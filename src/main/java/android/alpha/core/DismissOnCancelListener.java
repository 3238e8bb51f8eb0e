/*
 * Cancel listener that dismisses the dialog passed to it, so one instance works for any dialog it
 * is attached to.
 */
package android.alpha.core;

import android.content.DialogInterface;

class DismissOnCancelListener
  implements DialogInterface.OnCancelListener
{
  final MainActivity activity;

  DismissOnCancelListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onCancel(DialogInterface paramDialogInterface)
  {
    paramDialogInterface.dismiss();
  }
}
