package live.videosdk.rtc.android.mediaDevice

/**
 * All four fields are read-only and are set once in init from the constructor arguments.
 */
open class DeviceInfo constructor(label: String, kind: Kind, deviceId: String, facingMode: FacingMode?) {
    /**
     * Label of the Media Device
     *
     * @return label
     */
    val label: String

    /**
     * Kind of the Media Device
     *
     * @return kind
     */
    val kind: Kind

    /**
     * Media Device ID
     *
     * @return device ID.
     */
    val deviceId: String

    /**
     * Only Applicable for Camera devices. Its possible value is either front
     * or back.
     *
     * @return facingMode
     */
    val facingMode: FacingMode?

    init {
        this.label = label
        this.kind = kind
        this.deviceId = deviceId
        // This is always null for MicrophoneDeviceInfo, which passes null for it.
        this.facingMode = facingMode
    }
}
