/*
 * Shows a message as a toast with the application context, long or short according to the flag set
 * at construction.
 */
package android.alpha.core;

import android.widget.Toast;

class ToastRunnable
  implements Runnable
{
  final MainActivity activity;
  final String message;
  final boolean longToast;

  ToastRunnable(MainActivity paramMainActivity, String paramString, boolean paramBoolean)
  {
    this.activity = paramMainActivity;
    this.message = paramString;
    this.longToast = paramBoolean;
  }

  @Override
  public void run()
  {
    // Nothing is shown while paused or when there is no text.
    if ((this.activity.paused) || (this.message == null))
      return;
    // true selects LENGTH_LONG, about 3.5 seconds, and false selects LENGTH_SHORT, about 2
    // seconds.
    if (this.longToast)
    {
      Toast.makeText(this.activity.getApplicationContext(), this.message, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this.activity.getApplicationContext(), this.message, Toast.LENGTH_SHORT).show();
  }
}
