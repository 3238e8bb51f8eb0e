/*
 * Whenever the watched view gains or loses focus, this listener posts a SelectAllRunnable to the
 * edit text's message queue. The runnable then reads the edit text and the input method manager
 * back from this listener's fields.
 */
package android.alpha.core;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class FocusSelectListener implements View.OnFocusChangeListener
    {
        
        final InputMethodManager inputMethodManager;
        
        final EditText editText;
        final MainMapActivity mainMapActivity;

        FocusSelectListener(MainMapActivity mainMapActivity, EditText editText, InputMethodManager inputMethodManager)
        {
            super();
            this.mainMapActivity = mainMapActivity;
            this.editText = editText;
            this.inputMethodManager = inputMethodManager;
        }
        
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Runs for both focus gained and focus lost, because hasFocus is not checked; posting
            // defers the selection until the current focus event has been handled.
            editText.post(new SelectAllRunnable(this));
        }
        
    }
