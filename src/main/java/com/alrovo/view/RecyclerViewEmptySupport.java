package com.alrovo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/* 
 * Support an "empty view" for a recycler view. Just give the empty view as usual
 * and this class will take care of hiding the empty view when there are items in
 * the list and showing it when it is empty
 */
public class RecyclerViewEmptySupport extends RecyclerView {

  private View emptyView;

  public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setEmptyView(View emptyView) {
    this.emptyView = emptyView;
  }

  @Override
  public void setAdapter(RecyclerView.Adapter adapter) {
    // the adapter set before, by this method, stops driving the empty-view toggle
    if (getAdapter() != null) {
      getAdapter().unregisterAdapterDataObserver(adapterObserver);
    }
    super.setAdapter(adapter);
    // add an adapter observer
    if (adapter != null) {
      // The observer is registered only once an adapter is set, and on every new adapter, so later
      // data changes drive the empty-view toggle.
      adapter.registerAdapterDataObserver(adapterObserver);
    }
    // Runs once right away so that visibility matches the new adapter's current item count before
    // any change arrives.
    adapterObserver.onChanged();
  }

  private AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
    @Override
    public void onChanged() {
      // With no adapter or no empty view nothing is touched, and both views keep whatever
      // visibility they already had.
      Adapter adapter = RecyclerViewEmptySupport.this.getAdapter();
      if (adapter != null && emptyView != null) {
        if (adapter.getItemCount() == 0) {
          emptyView.setVisibility(View.VISIBLE);
          // The list hides itself while empty and the empty view takes its place; the else branch
          // reverses both.
          setVisibility(View.GONE);
        } else {
          emptyView.setVisibility(View.GONE);
          setVisibility(View.VISIBLE);
        }
      }
    };

    @Override
    public void onItemRangeChanged(int start, int count) {
      super.onItemRangeChanged(start, count);
      // Range notifications go through the same item-count check, so the empty view also follows
      // these changes.
      onChanged();
    }
  };

}
