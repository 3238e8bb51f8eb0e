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
    // Nothing is shown while paused or when there is no text. Toast duration 1 means LENGTH_LONG
    // and 0 means LENGTH_SHORT.
    if ((this.activity.paused) || (this.message == null))
      return;
    if (this.longToast)
    {
      Toast.makeText(this.activity.getApplicationContext(), this.message, 1).show();
      return;
    }
    Toast.makeText(this.activity.getApplicationContext(), this.message, 0).show();
  }
}
