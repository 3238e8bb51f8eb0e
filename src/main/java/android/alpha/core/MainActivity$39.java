/*
 * Runnable that redraws the activity's map view. mapView must be non-null when it runs.
 */
package android.alpha.core;

class MainActivity$39
  implements Runnable
{
  final MainActivity activity;

  MainActivity$39(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void run()
  {
    this.activity.mapView.redraw();
  }
}
