/*
 * Selects all text in the listener's edit text, then asks the listener's input method manager to
 * show the soft keyboard for that same view.
 */
package android.alpha.core;

import android.view.inputmethod.InputMethodManager;

class SelectAllRunnable implements Runnable
    {
        
        final FocusSelectListener listener;
        
        SelectAllRunnable(FocusSelectListener listener)
        {
            super();
            this.listener = listener;
        }
        
        @Override
        public void run()
        {
            listener.editText.selectAll();
            listener.inputMethodManager.showSoftInput(listener.editText, InputMethodManager.SHOW_IMPLICIT);
        }
        

    }
