/*
 * Drives MapFragment inside a Robolectric Activity. setUp adds the fragment to a FrameLayout with
 * id 1, attaches it to the map, lets the main looper run, and installs item and cluster renderers;
 * every test gets a fresh fragment and map. The tests cover showing items as markers and clusters,
 * tapping markers through touch events on the fragment's container, fitting bounds between insets,
 * and switching map types and tile overlays. One test also covers RecyclerViewEmptySupport. Each
 * camera move, tap or bounds change is followed by settle, so posted work and camera changes
 * finish before the assertions run.
 */
package com.alrovo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.n.e.ClusterIconRenderer;
import android.alpha.core.n.e.DefaultClusterRenderer;
import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import dravenia.android.alpha.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private MapFragment fragment;
    private GoogleMap map;
    /**
     * Item c is made a favourite of this category in setUp, which decides which icon its marker
     * gets.
     */
    private final Category category = new Category();
    /**
     * a and b lie 0.0001 degrees apart, close enough to share a cluster at zoom 8 but not at zoom
     * 20; c is a whole degree away from both.
     */
    private final Item a = item("a", 45.0, 7.0), b = item("b", 45.0001, 7.0001), c = item("c", 46.0, 8.0);

    private static Item item(String id, double latitude, double longitude) {
        Item item = new Item();
        item.id = id;
        item.label = "item " + id;
        item.latitude = latitude;
        item.longitude = longitude;
        return item;
    }

    /**
     * Lets two seconds of main-looper time pass, so work posted after a camera move, tap or bounds
     * change has run.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The id must match the container id passed to add(1, fragment) below.
        root.setId(1);
        activity.setContentView(root);
        fragment = new MapFragment();
        // commitNow creates the fragment's view at once, before attachToMap and the tests read
        // getView.
        activity.getFragmentManager().beginTransaction().add(1, fragment).commitNow();
        fragment.attachToMap(activity);
        settle();
        map = fragment.getMap();
        category.addFavorite(c);
        // The first renderer gives item icons (location_on for a plain item, location_off for a
        // favourite, as the first test checks); the second gives cluster icons.
        fragment.setRenderers(new ClusterIconRenderer(R.drawable.location_on, R.drawable.location_off),
                new DefaultClusterRenderer(R.drawable.group_green, R.drawable.group_green));
    }

    /**
     * Finds a marker by title with a linear search and returns null when none matches, which lets
     * the tests assert that a cluster has gone.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Turns a map position into a screen point and sends a DOWN and an UP 50 ms apart, 3 pixels
     * above that point, to the view that contains the fragment's view. It then settles so the
     * fragment's response has run.
     */
    private void tap(LatLng latLng) {
        Point point = map.getProjection().toScreenLocation(latLng);
        View container = (View) fragment.getView().getParent();
        long time = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y - 3, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y - 3, 0));
        settle();
    }

    @Test
    public void itemsShowAsMarkersWithRendererIconsAndCrowdsAsOneClusterUntilZoomedIn() {
        // At zoom 8, centred between the items, a and b are expected to merge into one cluster.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5, 7.5), 8));
        settle();
        fragment.showItems(category, Arrays.asList(a, b, c), 50);

        // There are two markers, the cluster of a and b and the lone c.
        assertEquals(2, map.getMarkers().size());
        Marker cluster = marker("cluster-a-");
        assertNotNull(cluster.getIcon().getBitmap());
        // The cluster stands at the mean of its items: (45.0 + 45.0001) / 2 = 45.00005 and (7.0 +
        // 7.0001) / 2 = 7.00005.
        assertEquals(new LatLng(45.00005, 7.00005), cluster.getPosition());
        // the favourite takes the renderer's large icon
        assertEquals(R.drawable.location_off, marker("c").getIcon().getResourceId());

        // At zoom 20 the cluster splits, so each of the three items has its own marker and the
        // cluster marker is removed.
        map.moveCamera(CameraUpdateFactory.zoomTo(20));
        settle();
        assertEquals(3, map.getMarkers().size());
        assertEquals(R.drawable.location_on, marker("a").getIcon().getResourceId());
        // The marker snippet carries the item label built by item().
        assertEquals("item b", marker("b").getSnippet());
        assertNull(marker("cluster-a-"));
    }

    @Test
    public void tappingMarkersSelectsAndTellsTheListenerOrOpensTheCluster() {
        final List<Marker> tapped = new ArrayList<Marker>();
        // The listener only records taps; returning false leaves the event to be handled further.
        fragment.setMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                tapped.add(marker);
                return false;
            }
        });
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5, 7.5), 8));
        settle();
        fragment.showItems(category, Arrays.asList(a, b, c), 50);

        // Tapping the lone item calls the listener once and makes its marker the selected one.
        tap(marker("c").getPosition());
        assertEquals(1, tapped.size());
        assertSame(marker("c"), fragment.getSelectedMarker());

        // the cluster zooms in until its items part
        tap(marker("cluster-a-").getPosition());
        assertEquals(1, tapped.size());
        assertTrue(map.getCameraPosition().zoom > 15);
        assertNotNull(marker("a"));
        assertNotNull(marker("b"));

        // a tap beside the markers clears the selection
        final int[] selection = {0};
        fragment.setMapListener(new MapFragment.MapListener() {
            @Override
            public boolean onInfoHidden() {
                return false;
            }

            @Override
            public void onSelectionIndexChanged(int i) {
                selection[0] = i;
            }
        });
        // Screen point (20, 20) is away from every marker, so the tap clears the selection and the
        // listener hears index -1.
        tap(map.getProjection().fromScreenLocation(new Point(20, 20)));
        assertNull(fragment.getSelectedMarker());
        assertEquals(-1, selection[0]);
    }

    @Test
    public void boundsFitBetweenTheInsetsAndTheCallbackRunsOnceSettled() {
        // The insets of 100 pixels at the top and 150 at the bottom are the band the box must fit
        // into.
        fragment.setTopInset(100);
        fragment.setBottomInset(150);
        final boolean[] done = {false};
        // moveToBoundsWithPadding answers true when it starts a move; the Runnable is only checked
        // after settle, once the camera has finished.
        assertTrue(fragment.moveToBoundsWithPadding(44.0, 45.0, 6.0, 8.0, new Runnable() {
            @Override
            public void run() {
                done[0] = true;
            }
        }));
        settle();

        assertTrue(done[0]);
        int height = fragment.getView().getHeight();
        Point northWest = map.getProjection().toScreenLocation(new LatLng(45.0, 6.0));
        Point southEast = map.getProjection().toScreenLocation(new LatLng(44.0, 8.0));
        // The north-west corner (45, 6) must lie below the top inset and the south-east corner
        // (44, 8) above the bottom inset, and both must fit within the view's width.
        assertTrue(northWest.y >= 100 && southEast.y <= height - 150);
        assertTrue(northWest.x >= 0 && southEast.x <= fragment.getView().getWidth());
        // a box with all edges 0 is no box: nothing moves
        float zoom = map.getCameraPosition().zoom;
        // With all four edges at 0 the call answers false and the zoom stays exactly as it was.
        assertFalse(fragment.moveToBoundsWithPadding(0, 0, 0, 0, null));
        settle();
        assertEquals(zoom, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void mapTypeAndOverlaysSetTheMapAndItsTileOverlays() {
        // A plain map type is passed straight to the map as the matching GoogleMap constant.
        fragment.setMapType(MapFragment.MapType.satellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // For standard_osm the map draws no base of its own (MAP_TYPE_NONE); its base comes from
        // the first tile overlay.
        fragment.setMapType(MapFragment.MapType.standard_osm);
        fragment.setLayers(WeatherTileProvider.LayerType.standard_osm, WeatherTileProvider.LayerType.rain);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        List<TileOverlay> overlays = map.getTileOverlays();
        // The base layer's overlay comes first and the rain overlay second, and each provider
        // holds a reference back to its own overlay.
        assertEquals(2, overlays.size());
        WeatherTileProvider base = (WeatherTileProvider) overlays.get(0).getTileProvider();
        assertSame(overlays.get(0), base.getOverlay());
        // buildTileUrls takes the layer, x, y and zoom in that order, and the base layer's URL
        // puts them in the path as zoom/x/y.
        assertEquals("http://a.tile.thunderforest.com/outdoors/5/17/11.png",
                base.buildTileUrls(WeatherTileProvider.LayerType.standard_osm, 17, 11, 5)[0]);
        assertEquals("rain", ((WeatherTileProvider) overlays.get(1).getTileProvider()).getLayerName());

        // With no base layer and traffic as the second layer, no tile overlays remain; traffic is
        // shown through the map's own traffic flag, and getLayers still reports both choices.
        fragment.setLayers(WeatherTileProvider.LayerType.none, WeatherTileProvider.LayerType.traffic);
        assertEquals(0, map.getTileOverlays().size());
        assertTrue(map.isTrafficEnabled());
        assertEquals(2, fragment.getLayers().length);
    }

    @Test
    public void tileMapsSettleOnWholeZoomsCappedByTheOverlays() {
        fragment.setMapType(MapFragment.MapType.standard_osm);
        fragment.setLayers(WeatherTileProvider.LayerType.standard_osm, WeatherTileProvider.LayerType.rain);

        // On a tile map a fractional zoom of 7.4 settles at the whole zoom 7.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45, 7), 7.4f));
        settle();
        assertEquals(7f, map.getCameraPosition().zoom, 0f);

        // a tiny box would zoom past the rain layer's limit of 15
        assertTrue(fragment.moveToBoundsWithPadding(45.0, 45.0001, 7.0, 7.0001, null));
        settle();
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void aListTakesItsAdapterAgainAndShowsItsEmptyViewWhileEmpty() {
        RecyclerViewEmptySupport list = new RecyclerViewEmptySupport(fragment.getActivity(), null);
        View empty = new View(fragment.getActivity());
        list.setEmptyView(empty);
        // The adapter never has items, so the list is always empty.
        RecyclerView.Adapter<RecyclerView.ViewHolder> none = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        list.setAdapter(none);
        // The same adapter is set a second time; the empty view must still be shown afterwards.
        list.setAdapter(none);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With zero items the empty view is visible and the list itself is GONE.
        assertEquals(View.GONE, list.getVisibility());
    }
}
