/*
 * Checks small helpers outside the coroutine code: week calendars, content URIs from the app's
 * FileProvider, multi-permission checks, WAV encoding of 16-bit PCM, and parsing of evaluation
 * error bodies. Each test is independent. The calendar test changes the JVM-wide default time zone
 * and restores it in finally. Robolectric supplies the application, its external files directory
 * and a permission set the tests can grant.
 */
package library

import android.Manifest
import android.app.Application
import android.os.Environment
import app.soe.SoeDiagnostics
import app.soe.WavEncoder
import calendar.daysOfWeek
import calendar.formatTimestamps
import calendar.weeksOfYear
import com.core.lib_base.utils.PermissionUtils
import fileutil.FileUriHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun weeksRunMondayToSundayFromTheFirstFullWeek() {
        val utc = TimeZone.getTimeZone("UTC")
        val saved = TimeZone.getDefault()
        // A UTC default makes the formatted days independent of the machine's zone. The default is
        // JVM-wide, hence the restore in finally.
        TimeZone.setDefault(utc)
        try {
            val weeks = Calendar.getInstance(utc).weeksOfYear(2024)
            // The year has 53 Mondays, the first falling on its first day, so there are 53
            // Monday-to-Sunday weeks and the last one runs into the next year.
            assertEquals(53, weeks.size)
            assertEquals(
                listOf("2024-01-01", "2024-01-07", "2024-12-30", "2025-01-05"),
                listOf(weeks.first().first(), weeks.first().last(), weeks.last().first(), weeks.last().last())
                    .formatTimestamps("yyyy-MM-dd")
            )
            // 2023 opens on a Sunday, which still belongs to the last week of 2022.
            assertEquals("2023-01-02", Calendar.getInstance(utc).daysOfWeek(2023, 1).formatTimestamps("yyyy-MM-dd")[0])
            assertThrows(NullPointerException::class.java) { Calendar.getInstance(utc).weeksOfYear(1899) }
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun fileUrisComeFromTheAppsFileProvider() {
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.jpg")
        // The file is never created; only its path is turned into a URI.
        val uri = FileUriHelper.toUri(app, photo)
        assertEquals("content", uri.scheme)
        assertEquals("com.privolor.lilyclub.fileprovider", uri.authority)
        // A null file is refused with IllegalArgumentException instead of producing a URI.
        assertThrows(IllegalArgumentException::class.java) { FileUriHelper.toUri(app, null) }
    }

    @Test
    fun permissionsHoldOnlyWhenAllAreGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(PermissionUtils.hasPermissions(app, Manifest.permission.CAMERA))
        // One missing permission among several is enough to give false.
        assertFalse(PermissionUtils.hasPermissions(app, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }

    @Test
    fun wavHeaderDescribesLittleEndianPcm() {
        val pcm = WavEncoder.toPcmBytes(shortArrayOf(1, -2, 300, 9), 3)
        // Only the first 3 of 4 samples are encoded, low byte first: 1 becomes 01 00, -2 becomes
        // FE FF, and 300 (0x012C) becomes 2C 01.
        assertArrayEquals(byteArrayOf(1, 0, 0xFE.toByte(), 0xFF.toByte(), 0x2C, 0x01), pcm)
        // A negative count yields no bytes.
        assertEquals(0, WavEncoder.toPcmBytes(shortArrayOf(1), -1).size)

        val wav = ByteBuffer.wrap(WavEncoder.encodeWav(pcm, 44100, 2)).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header comes before the 6 data bytes.
        assertEquals(44 + 6, wav.capacity())
        assertEquals("RIFF", String(wav.array(), 0, 4))
        // The RIFF size counts everything after its own first 8 bytes: 50 - 8 = 42.
        assertEquals(36 + 6, wav.getInt(4))
        assertEquals(2, wav.getShort(22).toInt())
        assertEquals(44100, wav.getInt(24))
        // Byte rate is sample rate × channels × 2 bytes: 44100 × 2 × 2 = 176400. Block align is 2
        // × 2 = 4.
        assertEquals(176400, wav.getInt(28))
        assertEquals(4, wav.getShort(32).toInt())
        assertEquals("data", String(wav.array(), 36, 4))
        // The data chunk size is the PCM length, 6.
        assertEquals(6, wav.getInt(40))
    }

    @Test
    fun serverErrorsParseOnlyWithAnIntegerCode() {
        assertEquals(4002 to "auth", SoeDiagnostics.parseErrorResponse("""{"code":4002,"message":"auth"}"""))
        // A missing message becomes an empty string instead of failing the parse.
        assertEquals(4105 to "", SoeDiagnostics.parseErrorResponse("""{"code":4105}"""))
        // A non-integer code, text that is not JSON, and blank input all give null.
        assertNull(SoeDiagnostics.parseErrorResponse("""{"code":"x","message":"auth"}"""))
        assertNull(SoeDiagnostics.parseErrorResponse("not json"))
        assertNull(SoeDiagnostics.parseErrorResponse(" "))
        // An unknown code gets a fallback message rather than null.
        assertEquals("（未知错误码）", SoeDiagnostics.getErrorMessage(12345))
    }
}
