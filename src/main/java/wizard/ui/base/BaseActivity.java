package wizard.ui.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import dravenia.android.alpha.R;

/**
 * A wizard: a toolbar, the pages given by getPageClasses() shown one at a time, and a next
 * button. Next leaves a page only when it is valid; on the last page it calls onFinish() once
 * every page is valid, else it shows the first invalid page. Back returns to the previous page.
 */
public abstract class BaseActivity extends AppCompatActivity {

  private static final String STATE_PAGE = "wizard.page";

  protected Button nextButton;
  /**
   * One per page class, in the same order; index i is also the fragment tag suffix.
   */
  private final List<BaseFragment> pages = new ArrayList<>();
  private int currentPage;

  /**
   * The page classes, each a BaseFragment with a public no-argument constructor, in order.
   */
  public abstract List<Class> getPageClasses();

  /**
   * Called once every page is valid and next is pressed on the last page.
   */
  public abstract void onFinish();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wizard_activity);
    nextButton = findViewById(R.id.wizard_next);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onNext();
      }
    });
    List<Class> pageClasses = getPageClasses();
    FragmentManager fragments = getSupportFragmentManager();
    FragmentTransaction transaction = fragments.beginTransaction();
    // At least one page class is needed, since onNext reads the current page unconditionally.
    for (int i = 0; i < pageClasses.size(); i++) {
      // Pages restored with the activity's state are reused.
      Fragment page = fragments.findFragmentByTag(pageTag(i));
      if (page == null) {
        try {
          // Needs a public no-argument constructor; a class that is not a BaseFragment fails at
          // the cast below.
          page = (Fragment) pageClasses.get(i).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot create page " + pageClasses.get(i), e);
        }
        transaction.add(R.id.wizard_pages, page, pageTag(i));
      }
      pages.add((BaseFragment) page);
    }
    // Committed before showPage's transaction, so the adds run before any show or hide.
    transaction.commit();
    // A fresh start opens page 0; after a restore the saved index must still fit the page list.
    showPage(savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_PAGE, 0));
  }

  private static String pageTag(int position) {
    return "wizard.page." + position;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(STATE_PAGE, currentPage);
  }

  /**
   * Called each time a page is shown, the first one included.
   */
  protected void onPageSelected(int position) {
  }

  private void showPage(int position) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    for (int i = 0; i < pages.size(); i++) {
      if (i == position) {
        transaction.show(pages.get(i));
      } else {
        transaction.hide(pages.get(i));
      }
    }
    transaction.commit();
    // Set after the commit, so onPageSelected sees the new value.
    currentPage = position;
    onPageSelected(position);
  }

  private void onNext() {
    // An invalid page keeps the wizard where it is; the page is left to show why.
    if (!pages.get(currentPage).isPageValid()) {
      return;
    }
    if (currentPage < pages.size() - 1) {
      showPage(currentPage + 1);
      return;
    }
    // On the last page, every page is checked again and the first invalid one is shown instead of
    // finishing.
    for (int i = 0; i < pages.size(); i++) {
      if (!pages.get(i).isPageValid()) {
        showPage(i);
        return;
      }
    }
    // Nothing stops a second call if next is pressed again on the last page.
    onFinish();
  }

  @Override
  public void onBackPressed() {
    // Only on the first page does back fall through to the default behaviour, which leaves the
    // activity.
    if (currentPage > 0) {
      showPage(currentPage - 1);
    } else {
      super.onBackPressed();
    }
  }
}
