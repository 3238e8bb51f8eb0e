/*
 * Click handler bound to one favorites row. It keeps the row's position and item from construction
 * and passes both to favoritesAdapter.handleClick on each click.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.view.View;

class MainActivity$26
  implements View.OnClickListener
{
  final MainActivity activity;
  final int position;
  final Item item;

  MainActivity$26(MainActivity paramMainActivity, int paramInt, Item paramItem)
  {
    this.activity = paramMainActivity;
    this.position = paramInt;
    this.item = paramItem;
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.favoritesAdapter.handleClick(this.position, this.item);
  }
}
