package android.alpha.core;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Ends the ripple on rippleDrawable, then drops the reference, so a later run does nothing.
 */
class RippleResetRunnable
  implements Runnable
{
  final MainActivity activity;

  RippleResetRunnable(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    // The target is reset to the enabled state and tinted with one color, opaque white, for
    // enabled. The field is cleared even when it was already null.
    if (this.activity.rippleDrawable != null)
    {
      this.activity.rippleDrawable.setState(new int[] { android.R.attr.state_empty, android.R.attr.state_enabled });
      // A single state set with one color: every enabled state draws white.
      this.activity.rippleDrawable.setColor(new ColorStateList(new int[][] { { android.R.attr.state_enabled } }, new int[] { Color.WHITE }));
    }
    this.activity.rippleDrawable = null;
  }
}
