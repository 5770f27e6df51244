// Stand-in for the Firebase Firestore library (in-process, for this project): write sentinels.
package com.google.firebase.firestore

/** Sentinel values for set() and update(); they are resolved when the write is committed. */
abstract class FieldValue internal constructor() {
    internal object Delete : FieldValue()
    internal object ServerTimestampValue : FieldValue()

    companion object {
        /** Removes the field; allowed in update() only. */
        @JvmStatic
        fun delete(): FieldValue = Delete

        /** Replaced by the time of the commit. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue
    }
}
