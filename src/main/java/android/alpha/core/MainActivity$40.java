/*
 * When the detail panel shows an item, the current item selection is cleared. Otherwise nothing
 * changes.
 */
package android.alpha.core;

class MainActivity$40
  implements Runnable
{
  final MainActivity activity;

  MainActivity$40(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    if (this.activity.detailView.content.item != null)
    {
      this.activity.resetSelectedItem();
      return;
    }
    if (this.activity.searchSubmitted);
  }
}
