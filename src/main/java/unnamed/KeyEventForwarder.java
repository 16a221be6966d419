/*
 * Passes each key event to the wrapped target and returns its result unchanged.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyEventForwarder implements KeyEventHandler {
    public final KeyEventTarget target;

    public KeyEventForwarder(KeyEventTarget target) {
        this.target = target;
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        return target.handleKeyEvent(event);
    }
}
