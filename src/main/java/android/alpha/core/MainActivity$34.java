/*
 * Shows the pending selectedItem and then clears it, so it is shown only once. When nothing is
 * pending, it calls getActionLabel(-1) instead.
 */
package android.alpha.core;

class MainActivity$34
  implements Runnable
{
  final MainActivity activity;

  MainActivity$34(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    if (this.activity.selectedItem == null)
    {
      this.activity.getActionLabel(-1);
      return;
    }
    this.activity.showItem(this.activity.selectedItem);
    this.activity.selectedItem = null;
  }
}
