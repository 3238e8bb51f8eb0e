package android.alpha.core;

/**
 * One way of going to an item, offered in the directions dialog.
 */
public class DirectionOption {
	final String label;
	final int iconRes;
	final String mode;

	public DirectionOption(String label, int iconRes, String mode) {
		this.label = label;
		this.iconRes = iconRes;
		this.mode = mode;
	}

	/**
	 * ArrayAdapter shows toString, so the label becomes the row's text.
	 */
	@Override
	public String toString() {
		return label;
	}
}
