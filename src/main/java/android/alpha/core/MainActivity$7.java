/*
 * On any dialog button, opens the delete-category dialog with the flag true and the choices
 * captured at construction. The button index is not read.
 */
package android.alpha.core;

import android.content.DialogInterface;

class MainActivity$7 implements DialogInterface.OnClickListener {
  final MainActivity activity;
  final String[] choices;
  
  MainActivity$7(MainActivity activity , String[] choices)
  {
    super();
    this.activity = activity;
    this.choices = choices;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.showDeleteCategoryDialog(true,choices);
  }
}
