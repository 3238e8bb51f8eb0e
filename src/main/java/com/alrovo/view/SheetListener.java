package com.alrovo.view;

/**
 * The map's hold on the detail sheet below it.
 */
public interface SheetListener {
	boolean isSheetLocked();

	/**
	 * @param state -1 hides the sheet, 0 shows its peek, any other value expands it
	 */
	void onSheetState(int state);
}
