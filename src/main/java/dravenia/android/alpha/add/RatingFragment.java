/*
 * Last wizard page: a rating bar that records a rating on the shared item together with the device
 * id. The bar starts from the item's stored rating, or 0 when none is stored.
 */
package dravenia.android.alpha.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import android.alpha.core.AppUtils;
import dravenia.android.alpha.R;
import wizard.ui.base.BaseFragment;

public class RatingFragment extends BaseFragment {

  private RatingBar ratingBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.rating_fragment, container, false);
    ratingBar = v.findViewById(R.id.rating);
    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
      @Override
      public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Fractional ratings are truncated, so 3.5 is passed as 3.
        AddWizardActivity.item.incRat((int) rating, AppUtils.getDeviceId(getActivity()));
      }
    });
    Long rat = AddWizardActivity.item.getRat();
    ratingBar.setRating(rat == null ? 0 : rat.longValue());
    return v;
  }

  @Override
  public boolean isPageValid() {
    // Always valid, so no rating is required on this page.
    return true;
  }
}
