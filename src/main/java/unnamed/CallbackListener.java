/*
 * Single-method listener that receives a CallEvent.
 */
package unnamed;

public interface CallbackListener {
    void onEvent(CallEvent event);
}
