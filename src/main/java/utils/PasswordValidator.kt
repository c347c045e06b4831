/*
 * Groups unrelated helpers for the profile screen: a letter-and-digit password check with two
 * aliases, null-or-empty checks, a date formatting pass-through, an input filter and camera or
 * gallery intents. The photo helpers only start activities; results return to the caller's
 * onActivityResult under the given request code.
 */
package utils

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.text.InputFilter
import android.widget.EditText
import dateformat.DateFormatter
import fileutil.FileUriHelper
import java.io.File

/**
 * The password rule (letters and digits both present; callers check the 8-22 length), text checks
 * and the photo intents of the profile screen.
 */
object PasswordValidator {

    /**
     * Only ASCII letters and digits count, so "abcd1234" passes while "12345678" (no letter) and
     * "abc" (no digit) fail; length is not checked.
     */
    fun containsLetterAndDigit(text: String): Boolean =
        text.any { it in 'a'..'z' || it in 'A'..'Z' } && text.any { it in '0'..'9' }

    fun isValid(password: String): Boolean = containsLetterAndDigit(password)

    fun validate(password: String): Boolean = containsLetterAndDigit(password)

    fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()

    fun isNotEmpty(text: String?): Boolean = !isEmpty(text)

    fun formatDate(millis: Long, pattern: String): String = DateFormatter.format(millis, pattern)

    /**
     * Lets only letters and digits (Chinese characters included) into the field.
     */
    fun setupInputFilter(editText: EditText) {
        // Appends to any filters already on the field instead of replacing them.
        editText.filters = editText.filters + InputFilter { source, start, end, _, _, _ ->
            val kept = source.subSequence(start, end).filter { Character.isLetterOrDigit(it) }
            // Returning null keeps the input as typed; otherwise the filtered text replaces it, so
            // pasting "ab-1" inserts "ab1".
            if (kept.length == end - start) null else kept
        }
    }

    /**
     * Opens the camera, which writes the photo to fileName in the app's external pictures dir.
     */
    fun takePhoto(activity: Activity, requestCode: Int, fileName: String) {
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName)
        // The URI is granted read and write access so the camera app can write the photo to it.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.toUri(activity, file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, requestCode)
    }

    fun pickImage(activity: Activity, requestCode: Int) {
        // The picked image's URI comes back as the data of the result intent.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity.startActivityForResult(intent, requestCode)
    }
}
