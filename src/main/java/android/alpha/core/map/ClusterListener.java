package android.alpha.core.map;

import alpha.core.model.Item;

/**
 * Told when a cluster marker is tapped, with an item of the cluster.
 */
public interface ClusterListener {
	/**
	 * The return value reports whether the tap was handled.
	 */
	boolean onClick(Item item);
}
