/*
 * Click handler for adding an alarm. It requests storage write permission through access$1500,
 * then appends an item from createNewItem while the alarm list is below getMaxAlarms.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.view.View;

import java.util.List;

class MainActivity$29
  implements View.OnClickListener
{
  final MainActivity activity;

  MainActivity$29(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    MainActivity.access$1500(this.activity, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" });
    List<Item> localList = AppUtils.getAlarms(this.activity);
    // With a maximum of 5, a list of 4 grows to 5 and a list of 5 stays unchanged. A null list
    // adds nothing.
    if ((localList != null) && (localList.size() < this.activity.getMaxAlarms()))
    {
      localList.add(this.activity.createNewItem(localList));
      MainActivity.alarmsAdapter.notifyDataSetChanged();
    }
  }
}
