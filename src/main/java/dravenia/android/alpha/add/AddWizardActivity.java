/*
 * Runs a three-page wizard that builds one item and returns it to the caller. onCreate seeds the
 * static item from the launching intent's coordinates, each page edits that same item directly,
 * and onFinish serializes it into the result.
 */
package dravenia.android.alpha.add;

import alpha.core.model.ItemBean;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.util.Analytics;
import dravenia.android.alpha.R;
import wizard.ui.base.BaseActivity;

public class AddWizardActivity extends BaseActivity {

  private Toolbar toolbar;
  private List<Class> fragmentClasses;

  // Item being built by the wizard pages
  static ItemBean item;

  @Override
  public List<Class> getPageClasses() {
    // Rebuilt on each call; onPageSelected reads its size, so this must have run before any page
    // is selected.
    fragmentClasses = new ArrayList<>();
    fragmentClasses.add(LocationPickerFragment.class);
    fragmentClasses.add(OptionsFragment.class);
    fragmentClasses.add(RatingFragment.class);
    return fragmentClasses;
  }

  @Override
  protected void onPageSelected(int position) {
    super.onPageSelected(position);
    // With three pages, only position 2 gets the add label; positions 0 and 1 show next.
    nextButton.setText(position == fragmentClasses.size() - 1 ?
        R.string.android_core_add : R.string.next);
  }

  @Override
  public void onFinish() {
    try {
      Intent intent = new Intent();
      // The caller gets the item's JSON under "data" with result code 1503; if this throws, the
      // error is logged and the activity stays open.
      intent.putExtra("data", item.toJson());
      setResult(1503, intent);
      finish();
    } catch (Throwable t) {
      Analytics.logException(this, t, false);
      Log.e("", "", t);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(R.string.android_core_add_item);
    // The static item outlives this activity: it is kept when the activity is recreated, and a fresh
    // start begins a new item at the intent's position.
    if (item == null || savedInstanceState == null) {
      Intent intent = getIntent();
      item = new ItemBean(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
      item.setOpts(0L);
    }
  }
}
