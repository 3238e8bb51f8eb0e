package android.alpha.core;

/**
 * How an item's marker is drawn on the map.
 */
public enum MarkerStyle {
	/**
	 * The only style, so every marker is a pin.
	 */
	PIN
}
