/*
 * Decodes an encoded polyline string into LatLng points. It reads latitude and longitude deltas in
 * turn and adds them to running totals scaled by 1e-5.
 */
package app.services.maps.polyline;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder {
    // Each coordinate is a zigzag-encoded delta, stored in 5-bit chunks offset by 63.
    public static List<LatLng> decodePolyline(String encoded) {
        int length = encoded.length();
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each pass reads one latitude value and one longitude value. An empty string gives an
        // empty list, and a string that ends mid-value makes charAt throw
        // StringIndexOutOfBoundsException.
        while (index < length) {
            // Starting at 1 and subtracting 64 instead of 63 cancels out: the 1 plus the extra 31
            // from each continuation chunk sums to exactly the final chunk's -1 after shifting, so
            // result equals the plain 5-bit concatenation.
            int result = 1;
            int shift = 0;
            while (true) {
                int chunk = encoded.charAt(index) - 63 - 1;
                index++;
                result += chunk << shift;
                shift += 5;
                if (chunk < 31) {
                    break;
                }
            }
            // Zigzag sign: 'A' gives result 2 and delta 1, while '@' gives result 1, so the delta
            // is ~0 = -1.
            boolean negative = (result & 1) != 0;
            int latDelta = result >> 1;
            if (negative) {
                latDelta = ~latDelta;
            }
            lat += latDelta;
            int result2 = 1;
            int shift2 = 0;
            while (true) {
                int chunk = encoded.charAt(index) - 63 - 1;
                index++;
                result2 += chunk << shift2;
                shift2 += 5;
                if (chunk < 31) {
                    break;
                }
            }
            boolean negative2 = (result2 & 1) != 0;
            int lngDelta = result2 >> 1;
            if (negative2) {
                lngDelta = ~lngDelta;
            }
            lng += lngDelta;
            points.add(new LatLng(lat * 1.0E-5d, lng * 1.0E-5d));
        }
        return points;
    }
}
