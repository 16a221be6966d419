package unnamed

/**
 * A one-shot action with no arguments: allow / deny of an entry or relay request, or the
 * effects graph's first-frame hook.
 *
 * It is a function type as well, so the React Native module can keep the pair it is handed as
 * `Pair<() -> Unit, () -> Unit>`, and a fun interface, so a Kotlin lambda can be passed where one
 * is expected.
 */
fun interface ModeChangeCallback : () -> Unit
