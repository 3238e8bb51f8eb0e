/*
 * Shows a block of text in a WebView as justified HTML at a chosen pixel size, and rebuilds and
 * reloads the whole page on every setter call.
 */
package android.alpha.core.util;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Provides a simple HTML content view for text only.
 */
public class HtmlTextView extends WebView
{
	private String text = "";
	private int textSize = 12;

	public HtmlTextView(Context context)
	{
		super(context);
		setWebChromeClient(new WebChromeClient());
	}

	private void renderHtml()
	{
		// text goes into the body as HTML markup without escaping, and textSize is applied in CSS
		// pixels.
		String page = String.format("<html><body style='text-align:justify;font-size:" +
			"%dpx;margin: 10px 10px 10px 10px;'>%s</body></html>", textSize, text);

		// The asset base URL lets relative references in text resolve against the app's assets
		// folder; software layer rendering is set after each load.
		loadDataWithBaseURL("file:///android_asset/", page, "text/html", "UTF-8", "");
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	public void setBackgroundColor(int color)
	{
		renderHtml();
	}

	public void setText(String text)
	{
		this.text = text;
		renderHtml();
	}

	public void setTextColor(int color)
	{
		renderHtml();
	}

	public void setTextSize(int size)
	{
		textSize = size;
		renderHtml();
	}
}
