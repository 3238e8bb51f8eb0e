/*
 * Swipe-dismiss callback for the alarms list. It works on the shared static alarmsAdapter.
 */
package android.alpha.core;

import android.alpha.core.ui.DismissCallback;
import android.view.View;

class MainActivity$28
  implements DismissCallback
{
  final MainActivity activity;

  MainActivity$28(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onDismiss(View paramView, int paramInt)
  {
    // The first entry is never removed
    if (paramInt != 0)
      MainActivity.alarmsAdapter.getItems().remove(paramInt);
    // The adapter is notified even when index 0 was skipped, so a swiped first row is redrawn in
    // place.
    MainActivity.alarmsAdapter.notifyDataSetChanged();
  }

  @Override
  public void onStateChanged(boolean paramBoolean)
  {
  }

  @Override
  public boolean canDismiss(int paramInt)
  {
    // Every row may be swiped, including the first, which onDismiss then keeps.
    return true;
  }
}
