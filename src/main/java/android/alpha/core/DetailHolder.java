/*
 * Gathers the views of the map page's detail sheet so the screen can fill them from one place. The
 * constructor wires only the item header, built from the bottom sheet, and the subtitle. The other
 * public fields are not set here and stay null until assigned.
 */
package android.alpha.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dravenia.android.alpha.R;

/**
 * The views of the detail sheet of the map page.
 */
public class DetailHolder {
	public ItemHolder itemHolder;
	public SeekBar seekBar;
	public View optionsPanel;
	public TextView positionView;
	public TextView subtitleView;
	public SliderLayout slider;
	public View sliderIndicator;
	public TextView option1;
	public TextView option2;
	public TextView option3;
	public TextView option4;
	public TextView option5;
	public TextView option6;
	public TextView option7;
	public TextView option8;
	public FloatingActionButton fab;

	public DetailHolder(MainActivity activity, ViewGroup mapPage) {
		// The header is an ItemHolder, so the selected item's title, status and compass are bound
		// the same way as a list row.
		itemHolder = new ItemHolder(activity, mapPage.findViewById(R.id.bottomsheet));
		subtitleView = mapPage.findViewById(R.id.subtitle);
	}
}
