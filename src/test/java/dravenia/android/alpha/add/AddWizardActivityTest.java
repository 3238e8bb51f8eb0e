/*
 * Robolectric tests that walk the add-item wizard from its start location to the JSON it hands
 * back. Each test gets the activity through controller, which resolves the add-item action against
 * the manifest, builds whichever AddWizardActivity subclass the manifest names with lat and lng
 * extras, and runs it through setup. The wizard has three pages, a map, an eight-entry options
 * list and a rating, and next moves through them. Every helper idles the main looper afterwards,
 * so posted work such as the map callback has run before the asserts. The static
 * AddWizardActivity.item is state the tests read directly.
 */
package dravenia.android.alpha.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.feed.FeedUtils;
import dravenia.android.alpha.R;

@RunWith(RobolectricTestRunner.class)
public class AddWizardActivityTest {

  @Before
  public void clearItem() {
    // The field is static and outlives any one activity, so nulling it before each test means no
    // test starts from an item another test left behind.
    AddWizardActivity.item = null;
  }

  /** Starts the activity the manifest declares for the add-item action, as the main screen asks for it. */
  private static AddWizardActivity start(double lat, double lng) throws Exception {
    return controller(lat, lng).get();
  }

  private static ActivityController<? extends AddWizardActivity> controller(double lat, double lng)
      throws Exception {
    Intent intent = new Intent("android.intent.action.ADD_PREFERENCE_WC").putExtra("lat", lat).putExtra("lng", lng);
    // With no activity declared for the action, resolveActivity gives null and the next line fails
    // with a NullPointerException, so a broken manifest shows up here.
    ResolveInfo form = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    // asSubclass throws a ClassCastException if the manifest names a class that is not an
    // AddWizardActivity.
    Class<? extends AddWizardActivity> activity =
        Class.forName(form.activityInfo.name).asSubclass(AddWizardActivity.class);
    ActivityController<? extends AddWizardActivity> wizard = Robolectric.buildActivity(activity, intent).setup();
    // setup only takes the activity to resumed; work it posted, such as fragment transactions,
    // runs when the main looper is idled.
    idle();
    return wizard;
  }

  private static void idle() {
    // Runs every task queued on the main looper, so callbacks posted by the wizard or the map have
    // fired before the caller checks anything.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static GoogleMap mapOf(AddWizardActivity wizard) {
    // A one-element array lets the anonymous callback hand the map out, since it can only capture
    // effectively final locals.
    final GoogleMap[] map = new GoogleMap[1];
    ((MapView) wizard.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        map[0] = googleMap;
      }
    });
    // The map arrives through a posted callback; without this idle, map[0] would still be null on
    // return.
    idle();
    return map[0];
  }

  private static void drag(MapView view, float dx, float dy) {
    long t = SystemClock.uptimeMillis();
    float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
    // Down at the view centre, two moves to half and then the full offset, and an up, 50 ms apart;
    // dx -120, dy 80 on a 400 by 400 view gives (200,200), (140,240), (80,280), (80,280).
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    idle();
  }

  private static void next(AddWizardActivity wizard) {
    wizard.findViewById(R.id.wizard_next).performClick();
    idle();
  }

  @Test
  public void pagesLeadFromThePassedLocationToTheItemJson() throws Exception {
    AddWizardActivity wizard = start(48.85661, 2.35222);
    GoogleMap map = mapOf(wizard);
    assertEquals(new LatLng(48.85661, 2.35222), map.getCameraPosition().target);
    // The map opens centred exactly on the passed coordinates, at zoom 18.
    assertEquals(18f, map.getCameraPosition().zoom, 0);
    TextView next = wizard.findViewById(R.id.wizard_next);
    assertEquals("Next", next.getText().toString());

    // The user pans the map: the item takes the new centre, rounded to 4 decimals.
    drag((MapView) wizard.findViewById(R.id.map), -120, 80);
    LatLng centre = map.getCameraPosition().target;
    // With a delta, assertNotEquals fails unless the pan moved the latitude by more than 1e-4
    // degrees, so the next checks really see a new centre.
    assertNotEquals(48.85661, centre.latitude, 1e-4);
    assertEquals(FeedUtils.roundCoordinate(centre.latitude), AddWizardActivity.item.getLat(), 0);
    assertEquals(FeedUtils.roundCoordinate(centre.longitude), AddWizardActivity.item.getLng(), 0);
    // The label is built from the unrounded centre with Location.convert, while the item holds the
    // rounded values checked above.
    assertEquals(Location.convert(centre.latitude, Location.FORMAT_DEGREES) + ", "
        + Location.convert(centre.longitude, Location.FORMAT_DEGREES),
        ((TextView) wizard.findViewById(R.id.position)).getText().toString());

    next(wizard);
    RecyclerView options = wizard.findViewById(R.id.options);
    assertEquals(8, options.getAdapter().getItemCount());
    ((CheckBox) options.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.option_checkbox)).performClick();
    CheckBox third = options.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.option_checkbox);
    assertEquals("Accessible", third.getText().toString());
    third.performClick();

    next(wizard);
    assertEquals("Add", next.getText().toString());
    ((RatingBar) wizard.findViewById(R.id.rating)).setRating(4f);
    next(wizard);

    assertTrue(wizard.isFinishing());
    assertEquals(1503, shadowOf(wizard).getResultCode());
    JSONObject item = new JSONObject(shadowOf(wizard).getResultIntent().getStringExtra("data"));
    assertEquals(FeedUtils.roundCoordinate(centre.latitude), item.getDouble("lat"), 0);
    assertEquals(FeedUtils.roundCoordinate(centre.longitude), item.getDouble("lng"), 0);
    // 5 matches one bit per checked position: 1 for position 0 plus 4 for position 2.
    assertEquals(5, item.getLong("opts"));
    assertEquals(4, item.getLong("rat"));
  }

  @Test
  public void eachStartBeginsANewItemAtItsOwnLocation() throws Exception {
    AddWizardActivity first = start(48.85661, 2.35222);
    next(first);
    RecyclerView options = first.findViewById(R.id.options);
    options.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.option_checkbox).performClick();
    next(first);
    ((RatingBar) first.findViewById(R.id.rating)).setRating(3f);
    next(first);
    assertEquals(1503, shadowOf(first).getResultCode());

    // A second start must not reuse the first run's item: its map, rating and options all begin
    // fresh at the new location.
    AddWizardActivity second = start(-33.868820, 151.209295);
    assertEquals(new LatLng(-33.868820, 151.209295), mapOf(second).getCameraPosition().target);
    next(second);
    next(second);
    // The first run's rating of 3 is not carried over.
    assertEquals(0f, ((RatingBar) second.findViewById(R.id.rating)).getRating(), 0);
    next(second);
    JSONObject item = new JSONObject(shadowOf(second).getResultIntent().getStringExtra("data"));
    // Without a pan, the passed coordinates come back exactly, with no rounding to 4 decimals.
    assertEquals(-33.868820, item.getDouble("lat"), 0);
    assertEquals(151.209295, item.getDouble("lng"), 0);
    assertEquals(0, item.getLong("opts"));
    // An unset rating leaves the rat key out of the JSON rather than writing 0.
    assertFalse(item.has("rat"));
  }

  @Test
  public void recreatedWizardKeepsItsPageAndItem() throws Exception {
    ActivityController<? extends AddWizardActivity> controller = controller(48.85661, 2.35222);
    next(controller.get());
    RecyclerView options = controller.get().findViewById(R.id.options);
    options.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.option_checkbox).performClick();
    // recreate destroys the activity and builds a new one from its saved state, as on a
    // configuration change, so the checks below show what that state carries.
    controller.recreate();
    idle();
    AddWizardActivity wizard = controller.get();
    // Pages are fragments tagged wizard.page. plus their index; after recreation the second page
    // is still the visible one.
    assertTrue(wizard.getSupportFragmentManager().findFragmentByTag("wizard.page.0").isHidden());
    assertFalse(wizard.getSupportFragmentManager().findFragmentByTag("wizard.page.1").isHidden());
    options = wizard.findViewById(R.id.options);
    assertTrue(((CheckBox) options.findViewHolderForAdapterPosition(0).itemView
        .findViewById(R.id.option_checkbox)).isChecked());
    next(wizard);
    next(wizard);
    JSONObject item = new JSONObject(shadowOf(wizard).getResultIntent().getStringExtra("data"));
    // Two more next calls finish from the second page, and opts 1 shows the check on position 0
    // survived recreation.
    assertEquals(1, item.getLong("opts"));
  }
}
