/*
 * Second wizard page: shows the option checkboxes in a vertical list. A new OptionsAdapter is
 * built for each created view, reading labels from resources and checked states from the shared
 * item. The list therefore reflects whatever options the item already holds.
 */
package dravenia.android.alpha.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dravenia.android.alpha.R;
import wizard.ui.base.BaseFragment;

public class OptionsFragment
    extends BaseFragment {

  private RecyclerView optionsList;

  @Override
  public boolean isPageValid() {
    // Always valid; no option has to be picked.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.options_fragment, container, false);
    optionsList = v.findViewById(R.id.options);
    optionsList.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    optionsList.setLayoutManager(layoutManager);
    OptionsAdapter adapter = new OptionsAdapter(getActivity());
    optionsList.setAdapter(adapter);
    return v;
  }
}
