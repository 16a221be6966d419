package unnamed;

/** What an Encoder writes its value into. */
interface EncoderContext {
}
