package android.slider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.daimajia.slider.library.R;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * A slide showing only its image, tagged with the id of the item it belongs to.
 */
public class PlainSlide extends BaseSliderView {
	Object tag;

	public PlainSlide(Context context) {
		super(context);
		// the screen keeps each slide's label in its bundle
		bundle(new Bundle());
	}

	/**
	 * Returns this for chaining; the tag reaches only views inflated after it is set.
	 */
	public BaseSliderView tag(Object tag) {
		this.tag = tag;
		return this;
	}

	@Override
	public View getView() {
		return inflate(R.layout.render_type_default);
	}

	/** The slide's layout, tagged, with its image bound. */
	View inflate(int layout) {
		// With a null root, the layout's root layout_ attributes are not applied here.
		View view = LayoutInflater.from(getContext()).inflate(layout, null);
		view.setTag(tag);
		// The image view must exist in the layout, under that id, in both render types.
		bindEventAndShow(view, view.findViewById(R.id.daimajia_slider_image));
		return view;
	}
}
