// Stand-in for Google Play services maps' com.google.android.gms.maps.model.TileOverlay: an overlay kept by the
// stand-in GoogleMap (ids "to0", "to1", ...). Like the library it asks its TileProvider for tiles off the UI
// thread, when the map is drawn, and keeps what it got until clearTileCache(); a null tile is asked again later,
// NO_TILE never. getTileProvider, getTile and the loader are the stand-in's own.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class TileOverlay {
    private static final ExecutorService loader = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "tile-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Object LOADING = new Object();
    private static final Object MISSING = new Object();

    private final String id;
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private final Map<String, Object> tiles = new HashMap<String, Object>();
    private float zIndex;
    private float transparency;
    private boolean visible;
    private boolean fadeIn;

    /** Made by the stand-in GoogleMap, which keeps the overlay in {@code owner} until it is removed. */
    public TileOverlay(String id, TileOverlayOptions options, List<TileOverlay> owner) {
        if (options.tileProvider == null) {
            throw new IllegalArgumentException("tileProvider must not be null");
        }
        this.id = id;
        this.owner = owner;
        this.tileProvider = options.tileProvider;
        this.zIndex = options.zIndex;
        this.transparency = options.transparency;
        this.visible = options.visible;
        this.fadeIn = options.fadeIn;
    }

    public String getId() {
        return id;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public void clearTileCache() {
        synchronized (tiles) {
            tiles.clear();
        }
    }

    public void remove() {
        owner.remove(this);
    }

    /**
     * The decoded tile x, y at zoom z if it has arrived, else null; a tile not yet asked for is requested from
     * the provider on a loader thread, and {@code onLoaded} runs there once it has come.
     */
    public Bitmap getTile(final int x, final int y, final int z, final Runnable onLoaded) {
        final String key = z + "/" + x + "/" + y;
        synchronized (tiles) {
            Object tile = tiles.get(key);
            if (tile != null) {
                return tile instanceof Bitmap ? (Bitmap) tile : null;
            }
            // LOADING keeps further calls from queuing the same tile again until the loader
            // finishes.
            tiles.put(key, LOADING);
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                // A throwing provider counts as a null tile, so the tile is asked for again later.
                Object result = null;
                try {
                    Tile tile = tileProvider.getTile(x, y, z);
                    if (tile == TileProvider.NO_TILE) {
                        result = MISSING;
                    } else if (tile != null && tile.data != null) {
                        result = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    }
                } catch (RuntimeException ignored) {
                }
                synchronized (tiles) {
                    if (result == null) {
                        tiles.remove(key);
                    } else {
                        tiles.put(key, result);
                    }
                }
                // Not run for NO_TILE, null, undecodable data or a throw.
                if (result instanceof Bitmap && onLoaded != null) {
                    onLoaded.run();
                }
            }
        });
        return null;
    }
}
