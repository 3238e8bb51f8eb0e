/*
 * Scroll view with an optional pixel height cap; zero means no cap, so the parent's height spec
 * passes through unchanged.
 */
package com.alrovo.view;

import android.content.Context;
import android.util.AttributeSet;

public class NestedScrollView extends androidx.core.widget.NestedScrollView {

  private int maxHeight = 0;

  public NestedScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public int getMaxHeight() {
    return maxHeight;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // AT_MOST lets shorter content shrink to fit, e.g. a cap of 300 holds 500-pixel content at
    // 300.
    int mh = maxHeight != 0 ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        : heightMeasureSpec;
    super.onMeasure(widthMeasureSpec, mh);
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }
}
