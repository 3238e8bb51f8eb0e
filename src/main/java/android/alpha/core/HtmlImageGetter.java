/*
 * Supplies images for Html.fromHtml. Each image source string goes to AppUtils.loadDrawable with
 * the application context, and that Drawable is returned as is.
 */
package android.alpha.core;

import android.graphics.drawable.Drawable;
import android.text.Html;

class HtmlImageGetter
  implements Html.ImageGetter
{
  final MainActivity activity;

  HtmlImageGetter(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public Drawable getDrawable(String paramString)
  {
    return AppUtils.loadDrawable(this.activity.getApplicationContext(), paramString);
  }
}
