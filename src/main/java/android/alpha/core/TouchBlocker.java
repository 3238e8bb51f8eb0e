/*
 * Touch listener that consumes every event by returning true, so the attached view's own touch
 * handling never runs.
 */
package android.alpha.core;

import android.view.MotionEvent;
import android.view.View;

class TouchBlocker
  implements View.OnTouchListener
{
  final MainActivity activity;

  TouchBlocker(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    return true;
  }
}
