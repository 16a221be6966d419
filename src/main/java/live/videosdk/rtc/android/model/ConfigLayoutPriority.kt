/*
 * Layout priority, written by ConfigLayout.toJson as its constant name under the priority key.
 */
package live.videosdk.rtc.android.model

enum class ConfigLayoutPriority {
    SPEAKER, PIN
}
