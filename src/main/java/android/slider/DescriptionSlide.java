package android.slider;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.R;

/**
 * A slide showing its image with its description below, tagged with the id of the item it belongs to.
 */
public class DescriptionSlide extends PlainSlide {

	public DescriptionSlide(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		// Uses PlainSlide's inflation, so this view is tagged and has its image bound as well.
		View view = inflate(R.layout.render_type_text);
		((TextView) view.findViewById(R.id.description)).setText(getDescription());
		return view;
	}
}
