/*
 * Callback for the personal note editor. a() stores the entered text on the item, flags the data
 * store as modified and needing a save, and refreshes both lists and the selection. b() does
 * nothing.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.alpha.core.data.DataStore;
import android.widget.EditText;

import com.alrovo.Utils;

class MainActivity$36
  implements c.a.a.a.h
{
  final MainActivity activity;
  final Item item;
  final EditText noteInput;

  MainActivity$36(MainActivity paramMainActivity, Item paramItem, EditText paramEditText)
  {
    this.activity = paramMainActivity;
    this.item = paramItem;
    this.noteInput = paramEditText;
  }

  @Override
  public void a()
  {
    // The event is tracked only when the item had no note before, so it marks a first note.
    if (this.item.note == null)
      Utils.trackEvent(this.activity, "client", "personal_note");
    String str = this.noteInput.getText().toString();
    // Empty input stores null, which removes the note. The next note saved for this item then
    // counts as a first note again.
    this.item.note = "".equals(str) ? null : str;
    DataStore.itemsModified = true;
    DataStore.needsSave = true;
    this.activity.listAdapter.refresh();
    this.activity.favoritesAdapter.refresh();
    this.activity.refreshSelection();
  }

  @Override
  public void b()
  {
  }
}
