package android.alpha.core;

import android.content.res.ColorStateList;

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
    // The target is reset to the enabled state and tinted with one color, -1 (opaque white) for
    // enabled. The field is cleared even when it was already null.
    if (this.activity.rippleDrawable != null)
    {
      int[] arrayOfInt1 = { android.R.attr.state_empty, android.R.attr.state_enabled };
      this.activity.rippleDrawable.setState(arrayOfInt1);
      int[] arrayOfInt2 = { android.R.attr.state_enabled };
      int[][] arrayOfInt = { arrayOfInt2 };
      int[] arrayOfInt3 = { -1 };
      ColorStateList localColorStateList = new ColorStateList(arrayOfInt, arrayOfInt3);
      this.activity.rippleDrawable.setColor(localColorStateList);
    }
    this.activity.rippleDrawable = null;
  }
}
