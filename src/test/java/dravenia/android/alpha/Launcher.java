package dravenia.android.alpha;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import feed.server.FeedServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's host here: starts the feed-server replacement on this machine (the port the bundled data names),
 * then WCActivity through the manifest under Robolectric, bound to WCService as Android binds it; prints the
 * screen's visible texts and writes a screenshot (system property screenshot, default target/screen.png).
 */
public class Launcher {

	/**
	 * The feed server must be up before the activity starts, or the service's first fetches find
	 * nothing to answer them.
	 */
	public static void main(String[] args) throws Exception {
		FeedServer.main(new String[0]);
		// The test goes through JUnitCore so that Robolectric's runner builds the Android
		// environment. The exit status tells a calling script whether the screen came up.
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-hdpi")
	public static class Screen {

		@Test
		public void launch() throws Exception {
			// The host's clock (read by the program's android.* classes) starts in 1970: a device's runs on the real time.
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			Application app = RuntimeEnvironment.getApplication();
			// This is the same intent the service is built with and bound through, so onBind sees
			// what a real bind would pass.
			Intent bind = new Intent("android.intent.action.SERVICE_" + app.getString(R.string.category_id_app)).setPackage(app.getPackageName());
			WCService service = Robolectric.buildService(WCService.class, bind).create().get();
			// Robolectric does not connect bindService on its own. Registering the component and
			// its binder makes the activity's bind reach this service instance.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WCService.class), service.onBind(bind));

			WCActivity activity = Robolectric.buildActivity(WCActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			// The service fetches on its own threads; their answers reach the screen through the main looper.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(250);
				SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
				shadowOf(Looper.getMainLooper()).idle();
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen of " + activity.getClass().getName() + ":");
			printTexts(root);

			// The qualifier is hdpi, at 1.5 pixels per dp, so the window is about 360 × 1.5 = 540
			// by 640 × 1.5 = 960 pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String file = System.getProperty("screenshot", "target/screen.png");
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file);
		}

		/**
		 * Hidden views and their subtrees are skipped, and so are empty texts, so only what the
		 * screen shows is printed.
		 */
		private static void printTexts(View view) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					printTexts(group.getChildAt(i));
				}
			}
		}
	}
}
