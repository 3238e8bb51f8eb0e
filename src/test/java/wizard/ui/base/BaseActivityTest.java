/*
 * Robolectric tests of the wizard base class, run through a minimal two-page Wizard whose pages
 * report validity from a field the tests flip. Wizard logs every onPageSelected position and flags
 * onFinish, and pages are found by the base class's fragment tags, so the tests check both which
 * page is shown and which callbacks fired.
 */
package wizard.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dravenia.android.alpha.R;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

  public static class Page extends BaseFragment {
    boolean valid = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return new TextView(getActivity());
    }

    @Override
    public boolean isPageValid() {
      return valid;
    }
  }

  public static class SecondPage extends Page {
  }

  public static class Wizard extends BaseActivity {
    final List<Integer> selected = new ArrayList<>();
    boolean finished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      // The theme is set before super.onCreate so it is in place when the base class builds its
      // views.
      setTheme(R.style.AppTheme);
      super.onCreate(savedInstanceState);
    }

    @Override
    public List<Class> getPageClasses() {
      List<Class> pages = new ArrayList<>();
      pages.add(Page.class);
      pages.add(SecondPage.class);
      return pages;
    }

    @Override
    protected void onPageSelected(int position) {
      selected.add(position);
    }

    @Override
    public void onFinish() {
      finished = true;
    }

    Page page(int position) {
      return (Page) getSupportFragmentManager().findFragmentByTag("wizard.page." + position);
    }
  }

  private static Wizard start() {
    Wizard wizard = Robolectric.buildActivity(Wizard.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return wizard;
  }

  private static void next(Wizard wizard) {
    wizard.nextButton.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void invalidPageHoldsTheWizard() {
    Wizard wizard = start();
    wizard.page(0).valid = false;
    // An invalid first page blocks next: the second page stays hidden and no selection is logged.
    next(wizard);
    assertTrue(wizard.page(1).isHidden());

    // A page that turned invalid after it was passed is shown again instead of finishing.
    wizard.page(0).valid = true;
    // Trace of selected: start logs [0], the blocked next adds nothing, this valid next gives [0,
    // 1], and the next one finds page 0 invalid and goes back, giving [0, 1, 0].
    next(wizard);
    wizard.page(0).valid = false;
    next(wizard);
    assertFalse(wizard.finished);
    assertFalse(wizard.page(0).isHidden());
    assertTrue(wizard.page(1).isHidden());
    assertEquals(List.of(0, 1, 0), wizard.selected);

    wizard.page(0).valid = true;
    next(wizard);
    next(wizard);
    assertTrue(wizard.finished);
  }

  @Test
  public void backStepsToThePreviousPageThenCancels() {
    Wizard wizard = start();
    next(wizard);
    // Back on the second page returns to the first without finishing; back on the first page
    // finishes with RESULT_CANCELED.
    wizard.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(wizard.page(0).isHidden());
    assertFalse(wizard.isFinishing());
    wizard.onBackPressed();
    assertTrue(wizard.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
  }
}
