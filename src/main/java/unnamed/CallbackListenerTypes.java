package unnamed;

// The event CallbackListener receives; the listener only passes it on, so it carries no members.
final class CallEvent {
}
