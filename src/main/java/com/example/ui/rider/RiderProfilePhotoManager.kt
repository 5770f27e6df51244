/*
 * Keeps the rider's profile photo and a note about its last upload in observable flows, persisted
 * as Base64 PNG text in private shared preferences. The flows reflect saved data only after
 * ensureLoaded runs, and it reads storage once per process. saveProfilePhoto updates both flows at
 * once and then writes both values.
 */
package com.example.ui.rider

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RiderProfilePhotoManager {
    private const val PREFS_NAME = "quick_delivery_rider_profile_photo_prefs"
    private const val KEY_PHOTO_BASE64 = "rider_profile_photo_base64"
    private const val KEY_PHOTO_NOTE = "rider_profile_photo_note"

    private val _profilePhotoBitmap = MutableStateFlow<Bitmap?>(null)
    val profilePhotoBitmap: StateFlow<Bitmap?> = _profilePhotoBitmap.asStateFlow()

    private val _lastUpdatedNote = MutableStateFlow<String?>(null)
    val lastUpdatedNote: StateFlow<String?> = _lastUpdatedNote.asStateFlow()

    private var loaded = false

    fun ensureLoaded(context: Context) {
        if (loaded) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encoded = prefs.getString(KEY_PHOTO_BASE64, null)
        val savedNote = prefs.getString(KEY_PHOTO_NOTE, null)
        // Data that cannot be decoded leaves the bitmap null instead of throwing; the note is
        // restored either way.
        if (!encoded.isNullOrBlank()) {
            val decoded = runCatching {
                val bytes = Base64.decode(encoded, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
            if (decoded != null) {
                _profilePhotoBitmap.value = decoded
            }
        }
        _lastUpdatedNote.value = savedNote
        loaded = true
    }

    /**
     * The note joins the source label with the day, month and 12-hour time in brackets.
     */
    fun saveProfilePhoto(context: Context, bitmap: Bitmap, sourceLabel: String = "Camera") {
        _profilePhotoBitmap.value = bitmap
        val nowLabel = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())
        val note = "Uploaded via $sourceLabel ($nowLabel)"
        _lastUpdatedNote.value = note

        // Encoding or storage errors are swallowed, so the photo stays set in memory even when
        // nothing is persisted; apply writes asynchronously.
        runCatching {
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output)
            val encoded = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PHOTO_BASE64, encoded)
                .putString(KEY_PHOTO_NOTE, note)
                .apply()
        }
    }
}
