package android.slider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.R;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * A slide showing its image with its description below, tagged with the id of the item it belongs to.
 */
public class DescriptionSlide extends BaseSliderView {
	Object tag;

	public DescriptionSlide(Context context) {
		super(context);
		// the screen keeps each slide's label in its bundle
		bundle(new Bundle());
	}

	public BaseSliderView tag(Object tag) {
		this.tag = tag;
		return this;
	}

	@Override
	public View getView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.render_type_text, null);
		view.setTag(tag);
		((TextView) view.findViewById(R.id.description)).setText(getDescription());
		bindEventAndShow(view, (ImageView) view.findViewById(R.id.daimajia_slider_image));
		return view;
	}
}
