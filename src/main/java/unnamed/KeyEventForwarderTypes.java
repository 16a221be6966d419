package unnamed;

import android.view.KeyEvent;

/** Receives key events; returns whether it consumed one. */
interface KeyEventHandler {
    boolean onKeyEvent(KeyEvent event);
}

/** Where a KeyEventForwarder sends its key events; returns whether it consumed one. */
interface KeyEventTarget {
    boolean handleKeyEvent(KeyEvent event);
}
