/*
 * Focuses the search field and forces the soft keyboard open.
 */
package android.alpha.core;

import android.view.inputmethod.InputMethodManager;

class MainActivity$20$1
  implements Runnable
{
  final MainActivity$20 listener;

  MainActivity$20$1(MainActivity$20 paramListener)
  {
    this.listener = paramListener;
  }

  @Override
  public void run()
  {
    this.listener.activity.searchView.requestFocus();
    ((InputMethodManager)this.listener.activity.getSystemService("input_method")).toggleSoftInput(2, 1);
  }
}
