/*
 * Tap handler for the alarm list. It opens a screen for the tapped alarm, sending the whole
 * encoded alarm list and the tapped position, and waits for a result.
 */
package android.alpha.core;

import alpha.core.model.codec.ItemCodec;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.alrovo.Utils;

class MainActivity$31
  implements AdapterView.OnItemClickListener
{
  final MainActivity activity;

  MainActivity$31(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    try
    {
      // The action is a fixed prefix followed by getServiceAction(), so the screen that opens
      // depends on that value.
      Intent localIntent = new Intent("android.intent.action.MYX_PREFERENCE_" + this.activity.getServiceAction());
      localIntent.putExtra("MYX", ItemCodec.encode(AppUtils.getAlarms(this.activity)));
      localIntent.putExtra("MYX_POS", paramInt);
      // Request code 1502 identifies this result when it comes back to the activity.
      this.activity.startActivityForResult(localIntent, 1502);
      return;
    }
    catch (Throwable localThrowable)
    {
      Utils.logError(this.activity, localThrowable, false);
      Log.e("getAlarmsDialog", "getAlarmsDialog", localThrowable);
    }
  }
}
