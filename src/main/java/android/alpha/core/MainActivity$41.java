/*
 * Camera listener that ignores both float values it receives and posts each camera change to the
 * UI thread, where the header is recomputed.
 */
package android.alpha.core;

import android.alpha.core.map.CameraListener;

class MainActivity$41
  implements CameraListener
{
  final MainActivity activity;

  MainActivity$41(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onCameraChanged(float paramFloat1, float paramFloat2)
  {
    this.activity.runOnUiThread(new MainActivity$41$1(this));
  }
}
