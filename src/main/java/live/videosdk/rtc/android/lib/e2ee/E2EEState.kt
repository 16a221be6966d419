/*
 * Outcomes of encryption and decryption, plus a catch-all internal error.
 */
package live.videosdk.rtc.android.lib.e2ee

enum class E2EEState {
    EncryptionSuccess,
    DecryptionSuccess,
    EncryptionFailed,
    DecryptionFailed,
    InternalError
}
