package live.videosdk.rtc.android.model

/**
 * The count is a plain Int, and no range check is applied here.
 */
class PubSubMessageDropInfo(
    // Number of messages dropped.
    val droppedCount: Int
)
