/*
 * Dialog that passes each change of its window focus to an optional listener, dropping the change
 * when none is set.
 */
package com.quavora.utility;

import android.app.Dialog;
import android.content.Context;

public class LegendDialog extends Dialog {

    private FocusListener focusListener;

    public LegendDialog(Context context) {
        super(context);
    }

    public void setFocusListener(FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (focusListener != null)
            focusListener.onFocusChanged(hasFocus);
    }

    /**
     * Implemented by NavigationPanelView, which passes the flag on to its own listener.
     */
    public interface FocusListener {
        void onFocusChanged(boolean hasFocus);
    }
}
