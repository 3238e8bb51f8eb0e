/*
 * Supplies map tiles for one selected layer, either base maps or weather overlays, by building a
 * tile URL and reading the image through one of two shared disk caches. getTile checks the layer's
 * maximum zoom, asks buildTileUrls for a main and a fallback URL, and fetches them with a
 * per-layer expiry and the current opacity. On success it posts a status text update through the
 * static handler. The static caches are created lazily by initCaches and dropped by releaseCaches,
 * so they outlive any single provider. setLayerType also resets opacity.
 */
package com.alrovo.view;

import dravenia.android.alpha.R;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.TileOverlay;
import com.loopj.android.image.WebImageCache;
import app.util.Analytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

public class WeatherTileProvider implements TileProvider {

  /**
   * Layers made with no argument have no template; one-argument layers hold a template filled with
   * zoom, x and y; two-argument layers hold a base URL plus a layer code that buildTileUrls
   * assembles into a dated path.
   */
  public enum LayerType {
    none, bicycle_google("http://mt1.google.com/vt/lyrs=m@121,bike&hl=en&z=%d&x=%d&y=%d"), standard_osm(
        "http://a.tile.thunderforest.com/outdoors/%d/%d/%d.png"), bicycle_osm(
            "http://a.tile.thunderforest.com/cycle/%d/%d/%d.png"), terrain_osm(
                "http://a.tile.thunderforest.com/landscape/%d/%d/%d.png"), traffic, day_terminator, rain(
                    "http://tiles.metoceanview.com/sm/tile", "rain"), snow(
                        "http://undefined.tile.openweathermap.org/map/snow/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"), clouds(
                            "http://undefined.tile.openweathermap.org/map/clouds/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"), pressure(
                                "http://undefined.tile.openweathermap.org/map/pressure/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"), pressure_cntr(
                                    "http://undefined.tile.openweathermap.org/map/pressure_cntr/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"), air_temp(
                                        "http://tiles.metoceanview.com/sm/tile", "tmp"), sea_temp("http://tiles.metoceanview.com/sm/tile",
        "sst"), air_wind(
            "http://undefined.tile.openweathermap.org/map/air_wind/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"), sea_wind_10meter(
                "http://tiles.metoceanview.com/sm/tile", "wind"), lightening, sea_wave_height(
                    "http://tiles.metoceanview.com/sm/tile", "hs"), sea_peak_wave_period("http://tiles.metoceanview.com/sm/tile",
        "tp"), aqicn_aqi("http://tiles.aqicn.org/tiles/usepa-aqi/%d/%d/%d.png", "tp"), ;

    private String urlTemplate;
    private String layerCode;

    private LayerType() {
    }

    private LayerType(String urlTemplate) {
      this(urlTemplate, null);
    }

    private LayerType(String urlTemplate, String layerCode) {
      this.layerCode = layerCode;
      this.urlTemplate = urlTemplate;
    }

    public String getLayerCode() {
      return layerCode;
    }

    public String getUrlTemplate() {
      return urlTemplate;
    }
  }

  private static Handler handler = new Handler();
  private static WebImageCache layerCache = null;

  private static WebImageCache weatherCache = null;
  /**
   * Shared by every instance and thread, so buildTileUrls locks it while formatting; it is fixed
   * to UTC so the day matches the UTC hour used beside it.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);
  static {
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private int opacity;

  private TileOverlay overlay;
  private Context context;
  private LayerType layerType = LayerType.air_temp;
  private Logger logger = Logger.getLogger(WeatherTileProvider.class.getName());
  private TextView statusView;

  public WeatherTileProvider(int tileSize_, int pixelX_, LayerType layerType_, Context context_, TextView statusView_) {
    super();
    this.context = context_;
    this.statusView = statusView_;
    setLayerType(layerType_);
  }

  /**
   * Uses double-checked locking on one class-wide lock. If construction throws, the error is
   * logged and the field stays null, so a later call tries again.
   */
  public static void initCaches(Context context) {
    if (layerCache == null) {
      synchronized (WebImageCache.class) {
        if (layerCache == null) {
          try {
            layerCache = new WebImageCache(context, "layer", 15 * 1024 * 1024l, false);
          } catch (Throwable e) {
            Analytics.logException(context, e, false);
          }
        }
      }
    }
    if (weatherCache == null) {
      synchronized (WebImageCache.class) {
        if (weatherCache == null) {
          try {
            weatherCache = new WebImageCache(context, "layer_weather", 5 * 1024 * 1024l, false);
          } catch (Throwable e) {
            Analytics.logException(context, e, false);
          }
        }
      }
    }
  }

  /**
   * Each field is cleared even when close throws, so the next initCaches call builds a fresh
   * cache.
   */
  public static void releaseCaches(Context context) {
    if (layerCache != null) {
      try {
        layerCache.close();
      } catch (Throwable e) {
        Analytics.logException(context, e, false);
      }
      layerCache = null;
    }
    if (weatherCache != null) {
      try {
        weatherCache.close();
      } catch (Throwable e) {
        Analytics.logException(context, e, false);
      }
      weatherCache = null;
    }
  }

  /**
   * Base map layers share the 15 MB cache and all other layers share the 5 MB one. Calling
   * initCaches here recreates caches released earlier.
   */
  private WebImageCache cacheFor(LayerType lt) {
    initCaches(context);
    switch (lt) {
    case bicycle_google:
    case bicycle_osm:
    case standard_osm:
    case terrain_osm:
      return layerCache;
    default:
      return weatherCache;
    }
  }

  /**
   * Returns an absolute time, not a duration, e.g. rain gives now plus 3600 seconds, one hour.
   */
  private long getCacheExpiry() {
    switch (layerType) {
    case lightening:
      return System.currentTimeMillis() + 1000l * 120;
    case snow:
    case clouds:
    case pressure_cntr:
    case pressure:
    case aqicn_aqi:
      return System.currentTimeMillis() + 1000l * 2700;
    case rain:
    case sea_wind_10meter:
    case sea_peak_wave_period:
    case sea_wave_height:
    case sea_temp:
      return System.currentTimeMillis() + 1000l * 3600;
    case air_temp:
    case air_wind:
      return System.currentTimeMillis() + 1000l * 2700;
    default:
    case none:
      return System.currentTimeMillis() + 1471228928l;
    }
  }

  private final long getMaxZoom() {
    return maxZoomFor(layerType);
  }

  /**
   * Tiles above this zoom are never requested: getTile returns NO_TILE and buildTileUrls leaves
   * the main URL null.
   */
  public static final long maxZoomFor(LayerType lt) {
    switch (lt) {
    case rain:
    case snow:
    case clouds:
    case pressure_cntr:
    case pressure:
    case aqicn_aqi:
      return 15;
    case lightening:
      return 20;
    case standard_osm:
    case terrain_osm:
    case bicycle_osm:
      return 18;
    default:
      return 21;
    }
  }

  /**
   * Gives the smallest maximum zoom among the non-null layers, e.g. rain (15) with standard_osm
   * (18) gives 15; with no layers, or only nulls, it gives 21.
   */
  public static final long minMaxZoom(LayerType... lt) {
    long mx = 21;
    for (LayerType l : lt) {
      if (l == null)
        continue;
      mx = Math.min(mx, maxZoomFor(l));
    }
    return mx;
  }

  private int defaultOpacity(LayerType lt) {
    switch (lt) {
    case sea_wind_10meter:
    case clouds:
      return 65;
    case sea_peak_wave_period:
    case sea_wave_height:
    case sea_temp:
      return 0;
    // The default label is grouped with rain and snow, so any unlisted layer such as air_temp gets
    // 50.
    default:
    case rain:
    case snow:
      return 50;
    case pressure_cntr:
    case bicycle_google:
    case terrain_osm:
    case bicycle_osm:
    case standard_osm:
    case aqicn_aqi:
      return 100;
    }
  }

  @Override
  public Tile getTile(int x, int y, final int z) {
    // Checked before any URL is built, so no cache or network work happens beyond the layer's
    // zoom.
    if (z > getMaxZoom())
      return TileProvider.NO_TILE;
    Tile r = null;
    try {
      String[] tileUrl = buildTileUrls(layerType, x, y, z);
      String mainURL = tileUrl[0];
      String fallbackURL = tileUrl[1];
      if (mainURL != null) {
        // Index 0 of the result holds the image bytes and index 3 the time used for the status
        // text; the tile stays null when no bytes came back.
        final Object[] data = cacheFor(layerType).get(fallbackURL, mainURL, Analytics.getClientInfo(context),
            getCacheExpiry(), opacity, context);
        if (data[0] != null) {
          r = new Tile(256, 256, (byte[]) data[0]);
          // The status view is updated through the handler so the tile-fetching thread does not
          // touch it.
          handler.post(new Runnable() {
            @Override
            public void run() {
              statusView.setText(context.getString(R.string.android_core_layers_updated,
                  DateUtils.getRelativeTimeSpanString((Long) data[3], System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                      DateUtils.FORMAT_ABBREV_RELATIVE).toString()));
            }
          });
        }
      }
    } catch (Throwable e) {
      // Any failure, including a missing cache, is logged and the method returns null instead of
      // throwing.
      logger.warning("cannot get tile " + e);
    }
    return r;
  }

  /**
   * Only the layers built from the dated template in buildTileUrls have a name here; every other
   * layer gives null.
   */
  public String getLayerName() {
    switch (layerType) {
    case rain:
    case air_temp:
    case sea_wind_10meter:
    case sea_temp:
    case sea_wave_height:
    case sea_peak_wave_period:
      return layerType.name();
    default:
      break;
    }
    return null;
  }

  public int getOpacity() {
    return opacity;
  }

  public TileOverlay getOverlay() {
    return overlay;
  }

  /**
   * Returns the main URL at index 0 and the fallback at index 1; layers without a separate
   * fallback get the main URL in both places.
   */
  protected String[] buildTileUrls(LayerType layerType, int x, int y, int z) {
    String[] tileUrl = new String[2];
    switch (layerType) {
    case lightening:
      // Up to zoom 8 the first template is used, e.g. z 5 fills it as 5, x, y; from zoom 9 on the
      // second one is used.
      if (z <= 8) {
        tileUrl[0] = "http://www.blitzortung.org/Tiles/C/%d/tile_%d_%d.png";
        break;
      }
      tileUrl[0] = "http://www.blitzortung.org/Scripts_php/php_get_tile.php?z=%d&x=%d&y=%d&t=1023";
      break;
    default:
      tileUrl[0] = layerType.getUrlTemplate();
      break;
    case bicycle_google:
    case standard_osm:
    case bicycle_osm:
    case terrain_osm:
    case aqicn_aqi:
      tileUrl[0] = layerType.getUrlTemplate();
      break;
    case air_temp:
    case rain:
    case sea_wind_10meter:
    case sea_peak_wave_period:
    case sea_wave_height:
    case sea_temp:
      // The day and the hour are both taken in UTC, from the same instant. The shared format is
      // locked, as the map fetches tiles on several threads at once.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      String date;
      synchronized (dateFormat) {
        date = dateFormat.format(calendar.getTime());
      }
      // Rounds the UTC hour to the nearest multiple of 3, e.g. hour 13 -> 13/3 = 4.33 -> 4 ->
      // "12"; hour 23 stays on its day at "21".
      String tm = "" + Math.min(Math.round(calendar.get(Calendar.HOUR_OF_DAY) / 3f) * 3, 21);
      if (tm.length() == 1) {
        tm = "0" + tm;
      }
      // For rain this gives base/DATE_00z/rain/DATE_HHz/z/x/y.png, which points at a 3-hour slot
      // of the current day.
      tileUrl[0] = new StringBuilder(layerType.getUrlTemplate()).append("/").append(date).append("_00z/")
          .append(layerType.getLayerCode()).append("/").append(date).append("_").append(tm)
          .append("z/%d/%d/%d.png").toString();
      // The fallback skips the date and hour and uses only base/code/z/x/y.png.
      tileUrl[1] = new StringBuilder(layerType.getUrlTemplate()).append("/").append(layerType.getLayerCode())
          .append("/%d/%d/%d.png").toString();
      // these tiles count rows from the bottom
      y = (int) Math.pow(2.0, z) - y - 1;
      break;
    }

    // A null main URL tells getTile to skip the fetch; the fallback then is the formatted fallback
    // template, or null when there is none.
    tileUrl[0] = (z > getMaxZoom() ? null
        : String.format(Locale.US, tileUrl[0], z, x, y));
    tileUrl[1] = (tileUrl[1] == null ? tileUrl[0]
        : String.format(Locale.US, tileUrl[1], z, x, y));
    return tileUrl;
  }

  public void setOpacity(int opacity) {
    this.opacity = opacity;
  }

  public void setOverlay(TileOverlay overlay) {
    this.overlay = overlay;
  }

  /**
   * Opacity is reset to the layer's default here, so a custom value must be set with setOpacity
   * after changing the layer.
   */
  public void setLayerType(LayerType layerType_) {
    this.layerType = layerType_;
    setOpacity(defaultOpacity(layerType_));
  }

}
