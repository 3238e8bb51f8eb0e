package android.alpha.core;

import android.content.DialogInterface;

/**
 * Cancel listener that simply dismisses the dialog.
 */
class MainActivity$19
  implements DialogInterface.OnCancelListener
{
  final MainActivity activity;

  MainActivity$19(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onCancel(DialogInterface paramDialogInterface)
  {
    paramDialogInterface.dismiss();
  }
}
