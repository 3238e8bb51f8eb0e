package wizard.ui.base;

import androidx.fragment.app.Fragment;

/**
 * One page of a BaseActivity wizard.
 */
public abstract class BaseFragment extends Fragment {

  /**
   * Whether the page's input lets the wizard go past it.
   */
  public abstract boolean isPageValid();
}
