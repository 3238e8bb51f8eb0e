package android.alpha.core;

/**
 * The map screen as WCActivity and FocusSelectListener name it: MainActivity, plus the hook it lacks.
 */
public class MainMapActivity extends MainActivity {
	/**
	 * Whether the screen turns positions into place names.
	 */
	protected boolean shouldGeocode() {
		return false;
	}
}
