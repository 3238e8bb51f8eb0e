/*
 * First wizard page: a map whose centre sets the item's coordinates. onCreateView starts the
 * MapView and requests the map asynchronously. onMapReady then centres the camera on the item's
 * stored position at zoom 18, and each later idle camera writes the rounded centre back into the
 * shared item and shows it as text. The lifecycle overrides forward to the MapView, which relies
 * on these calls to manage its own state.
 */
package dravenia.android.alpha.add;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.util.Analytics;
import app.feed.FeedUtils;
import dravenia.android.alpha.R;
import wizard.ui.base.BaseFragment;

public class LocationPickerFragment extends BaseFragment
    implements GoogleMap.OnCameraIdleListener,
    OnMapReadyCallback {

  private MapView mapView;
  private GoogleMap map;
  private TextView positionText;
  // Set while the camera is moved by code, so the next camera callback is skipped
  private boolean programmaticMove = false;

  @Override
  public boolean isPageValid() {
    // Always valid: the item holds coordinates from the moment the activity creates it.
    return true;
  }

  // Map type 4 is hybrid, 1 is normal
  private void adjustMapType(float zoom) {
    // Hybrid is used only above zoom 18 and only with a network connection; at 18 or below it
    // returns to normal. Otherwise the type is left as is, so zoom 19 while offline keeps whatever
    // type is current.
    if (zoom > 18 && map.getMapType() != GoogleMap.MAP_TYPE_HYBRID &&
      Analytics.isNetworkAvailable(getActivity())) {
      map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    } else if (zoom <= 18 && map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
      map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    map.setOnCameraIdleListener(this);
    map.setMyLocationEnabled(true);
    map.getUiSettings().setMyLocationButtonEnabled(true);
    map.getUiSettings().setRotateGesturesEnabled(false);
    map.getUiSettings().setTiltGesturesEnabled(false);
    LatLng userLoc = new LatLng(AddWizardActivity.item.getLat(), AddWizardActivity.item.getLng());
    // The item already holds this position, so the idle callback caused by this move has nothing
    // new to store.
    programmaticMove = true;
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLoc, 18.0f));
    // Passes 18 to match the zoom just set, so the map starts in normal mode.
    adjustMapType(18);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.map_fragment, container, false);
    positionText = v.findViewById(R.id.position);
    mapView = v.findViewById(R.id.map);
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);
    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onCameraIdle() {
    if (!programmaticMove) {
      CameraPosition position = map.getCameraPosition();
      LatLng loc = position.target;
      double lat = loc.latitude;
      double lng = loc.longitude;
      // Coordinates are rounded before storing, while the label below shows the unrounded camera
      // values.
      AddWizardActivity.item.setLat(FeedUtils.roundCoordinate(lat));
      AddWizardActivity.item.setLng(FeedUtils.roundCoordinate(lng));
      adjustMapType(position.zoom);
      positionText.setText(Location.convert(lat, Location.FORMAT_DEGREES) + ", " +
          Location.convert(lng, Location.FORMAT_DEGREES));
    }
    // Cleared on every callback, so only the first idle after a programmatic move is skipped.
    programmaticMove = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
  }
}
