/*
 * When the category dialog is cancelled, the list's scroll position is kept in shared static state
 * and the dialog is then dismissed.
 */
package android.alpha.core;

import android.content.DialogInterface;

class CategoryDialogCancelListener
  implements DialogInterface.OnCancelListener
{
  final MainActivity activity;

  CategoryDialogCancelListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onCancel(DialogInterface paramDialogInterface)
  {
    if (MainActivity.categoryDialog != null)
    {
      if (MainActivity.categoryList != null)
        MainActivity.categoryPosition = MainActivity.categoryList.getFirstVisiblePosition();
      MainActivity.categoryDialog.dismiss();
    }
  }
}
