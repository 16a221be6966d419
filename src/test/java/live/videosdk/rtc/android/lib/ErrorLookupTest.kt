/*
 * Checks lookups in the error catalog: VideoSDKError by numeric code or from JSON, how Errors
 * fills in a server error and maps names to codes, and LeaveReason's code lookup with its UNKNOWN
 * fallback.
 */
package live.videosdk.rtc.android.lib

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorLookupTest {

    @Test
    fun errorsAreFoundByCodeAndFromJson() {
        assertEquals("INVALID_TOKEN", VideoSDKError.fromCode(4002)?.name)
        // Code 1 is not in the catalog, so the lookup gives null rather than throwing.
        assertNull(VideoSDKError.fromCode(1))

        // A known code keeps the catalog name but the server's message.
        val known = VideoSDKError.fromJson(JSONObject("""{"code":4002,"name":"X","message":"expired"}"""))
        assertEquals(VideoSDKError.INVALID_TOKEN, known)
        assertEquals("INVALID_TOKEN" to "expired", known.name to known.message)
        // An empty message falls back to the catalog's; an unknown code keeps the JSON's own text.
        assertEquals(VideoSDKError.INVALID_TOKEN.message, VideoSDKError.fromJson(JSONObject("""{"code":4002,"message":""}""")).message)
        val unknown = VideoSDKError.fromJson(JSONObject("""{"code":77,"name":"ODD","message":null}"""))
        // The unknown code 77 keeps 77 and "ODD" as given, and the JSON null message comes back as
        // an empty string.
        assertEquals(Triple(77, "ODD", ""), Triple(unknown.code, unknown.name, unknown.message))
    }

    @Test
    fun serverErrorsReadTheNestedDataAndFillFromTheCatalog() {
        // The code is read from the nested "data" object, and the name and message missing there
        // are filled in from the catalog entry for 4002.
        val filled = Errors.fromServerError(JSONObject("""{"data":{"code":4002}}"""))
        assertEquals("INVALID_TOKEN", filled.getString("name"))
        assertEquals(VideoSDKError.INVALID_TOKEN.message, filled.getString("message"))
        // getErrorCodes maps an error name to its code, such as "INVALID_TOKEN" to 4002, while
        // getErrors gives null for a code it lacks.
        assertEquals(4002, Errors.getErrorCodes().getInt("INVALID_TOKEN"))
        assertNull(Errors.getErrors(1))
    }

    @Test
    fun leaveReasonsFallBackToUnknown() {
        assertEquals(LeaveReason.MANUAL_LEAVE_CALLED, LeaveReason.fromCode(1101))
        // An unlisted code such as 42 maps to UNKNOWN instead of null.
        assertEquals(LeaveReason.UNKNOWN, LeaveReason.fromCode(42))
    }
}
