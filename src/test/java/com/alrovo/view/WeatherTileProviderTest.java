/*
 * Builds WeatherTileProvider instances with 256 by 256 tiles, one layer each. It checks the two
 * URLs buildTileUrls returns for each kind of layer (main at index 0, fallback at index 1), the
 * zoom cap minMaxZoom computes from a set of layers, and what getTile answers when a layer has no
 * tile.
 */
package com.alrovo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alrovo.view.WeatherTileProvider.LayerType;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherTileProviderTest {

    private static WeatherTileProvider provider(LayerType layer) {
        // The last constructor argument is left null; these tests only build URLs and ask for
        // tiles.
        return new WeatherTileProvider(256, 256, layer, RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void tileUrlsFollowEachLayerKind() {
        // forecast layers: dated run path, rows counted from the bottom, undated fallback
        String[] rain = provider(LayerType.rain).buildTileUrls(LayerType.rain, 2, 1, 3);
        // Called with x 2, y 1 and zoom 3, the path is 3/2/6 because the row is counted from the
        // bottom: 2^3 - 1 - 1 = 6. The back-reference requires the same date in the run folder and
        // the file name, and the hour must be a multiple of three.
        assertTrue(rain[0], rain[0].matches(
                "http://tiles\\.metoceanview\\.com/sm/tile/(\\d{8})_00z/rain/\\1_(0[0369]|1[258]|2[14])z/3/2/6\\.png"));
        assertEquals("http://tiles.metoceanview.com/sm/tile/rain/3/2/6.png", rain[1]);
        // lightning: static tiles up to zoom 8, the script above
        WeatherTileProvider lightning = provider(LayerType.lightening);
        // At zoom 8 the static tile name carries x and y; at zoom 9 the second URL is the script,
        // which receives z, x and y as parameters.
        assertEquals("http://www.blitzortung.org/Tiles/C/8/tile_5_7.png", lightning.buildTileUrls(LayerType.lightening, 5, 7, 8)[0]);
        assertEquals("http://www.blitzortung.org/Scripts_php/php_get_tile.php?z=9&x=5&y=7&t=1023",
                lightning.buildTileUrls(LayerType.lightening, 5, 7, 9)[1]);
        // plain templates: the main URL is its own fallback
        String[] bike = provider(LayerType.bicycle_google).buildTileUrls(LayerType.bicycle_google, 4, 5, 6);
        assertEquals("http://mt1.google.com/vt/lyrs=m@121,bike&hl=en&z=6&x=4&y=5", bike[0]);
        assertEquals(bike[0], bike[1]);
    }

    @Test
    public void zoomLimitsAndLayersWithoutTilesAnswerNoTileOrNull() {
        // With no layers the cap is 21; otherwise it is the lowest maximum of the layers given,
        // and null entries are skipped (standard_osm with rain gives 15, traffic with terrain_osm
        // gives 18).
        assertEquals(21, WeatherTileProvider.minMaxZoom());
        assertEquals(15, WeatherTileProvider.minMaxZoom(LayerType.standard_osm, null, LayerType.rain));
        assertEquals(18, WeatherTileProvider.minMaxZoom(LayerType.traffic, LayerType.terrain_osm));
        // The clouds layer answers TileProvider.NO_TILE at zoom 16 instead of fetching.
        assertSame(TileProvider.NO_TILE, provider(LayerType.clouds).getTile(0, 0, 16));
        // Beyond the layer's zoom range the main URL is null.
        assertNull(provider(LayerType.standard_osm).buildTileUrls(LayerType.standard_osm, 0, 0, 19)[0]);
        // no URL: the failure is caught and the map will ask again
        assertNull(provider(LayerType.none).getTile(0, 0, 3));
    }
}
