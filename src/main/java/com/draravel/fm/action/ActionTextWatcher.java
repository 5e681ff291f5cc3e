package com.draravel.fm.action;

import android.widget.Button;

/**
 * The Interface for watching text change in actions
 */
public interface ActionTextWatcher {
    /**
     * Receives the button that shows the action, so the button's text can be refreshed.
     */
    void refreshText(Button button);
}
