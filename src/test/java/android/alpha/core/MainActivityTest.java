package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Item;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import dravenia.android.alpha.R;
import dravenia.android.alpha.WCActivity;
import dravenia.android.alpha.WCService;

import lib.tools.billing.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/**
 * The main screen (WCActivity on MainMapActivity/MainActivity) started as the launcher starts it, bound to
 * WCService and its bundled items; the billing stand-in answers unpaid unless a test buys.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private ServiceController<WCService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The manifest has no versionName yet; the what's-new check needs one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
		AppUtils.markWhatsNewRead(app);
		Intent bind = new Intent("android.intent.action.SERVICE_WC").setPackage(app.getPackageName());
		service = Robolectric.buildService(WCService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WCService.class),
				service.get().onBind(bind));
	}

	@After
	public void tearDown() {
		BillingHelper.setPurchased("world", false);
		service.destroy();
	}

	private static WCActivity start(Intent intent) {
		WCActivity activity = Robolectric.buildActivity(WCActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		}
	}

	private static void back(WCActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void startsBoundOnTheMapPageWithTheItemsListedAndUnpaid() {
		WCActivity activity = start(new Intent());
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertNotNull(activity.service);
		assertTrue(activity.listAdapter.getItemCount() > 0);
		assertFalse(activity.service.isPaid());
		activity.viewPager.setCurrentItem(0);
		assertEquals(0, activity.viewPager.getCurrentItem());
	}

	@Test
	public void tappingAnItemMovesToTheMapPage() {
		WCActivity activity = start(new Intent());
		activity.viewPager.setCurrentItem(0);
		Item item = activity.listAdapter.getItemAt(0);
		activity.itemClickListener.onItemClick(item, activity.service.getCategory(), 0);
		idle();
		assertEquals(1, activity.viewPager.getCurrentItem());
	}

	@Test
	public void drawerUpgradeOffersBuyWithPriceWhichLaunchesAPurchaseThatStaysUnpaid() {
		WCActivity activity = start(new Intent());
		((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.upgrade, 0);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String buy = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
		assertTrue(buy, buy.matches("Buy \\(.+\\)"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(activity.service.isPaid());
	}

	@Test
	public void aPurchaseInTheStoreMakesTheNextInventoryLoadPaidWithoutAds() {
		BillingHelper.setPurchased("world", true);
		WCActivity activity = start(new Intent());
		assertTrue(activity.service.isPaid());
		assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void upgradeExtraOpensTheUpgradeDialogOnceTheInventoryLoaded() {
		start(new Intent().putExtra("UPGRADE", true));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().startsWith("Buy ("));
	}
}
