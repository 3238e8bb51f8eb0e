/*
 * Click handler that calls requestLocation on the activity for each tap.
 */
package android.alpha.core;

import android.view.View;

class MainActivity$33
  implements View.OnClickListener
{
  final MainActivity activity;

  MainActivity$33(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.requestLocation();
  }
}
