package android.alpha.core.map.icon;

/**
 * The icon of a single item's marker.
 */
public class MarkerIcon {
	public final int iconRes;

	public MarkerIcon(int iconRes) {
		// A drawable resource id, fixed for the marker's life since the field is final.
		this.iconRes = iconRes;
	}
}
