/*
 * Checks that PolylineDecoder.decodePolyline turns an encoded polyline string into LatLng points:
 * a sample string gives three points with the expected coordinates, and an empty string gives an
 * empty list.
 */
package app.services.maps.polyline;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

public class PolylineDecoderTest {

	@Test
	public void decodesSample() {
		List<LatLng> path = PolylineDecoder.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");

		assertEquals(3, path.size());
		// All coordinates are compared as doubles with a tolerance of 1e-9, so the decoded values
		// must match to nine decimal places.
		assertEquals(38.5, path.get(0).latitude, 1e-9);
		assertEquals(-120.2, path.get(0).longitude, 1e-9);
		assertEquals(40.7, path.get(1).latitude, 1e-9);
		assertEquals(-120.95, path.get(1).longitude, 1e-9);
		assertEquals(43.252, path.get(2).latitude, 1e-9);
		assertEquals(-126.453, path.get(2).longitude, 1e-9);
	}

	@Test
	public void emptyPolyline() {
		assertEquals(0, PolylineDecoder.decodePolyline("").size());
	}
}
