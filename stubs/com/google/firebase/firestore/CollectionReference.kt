// Stand-in for the Firebase Firestore library (in-process, for this project): a collection or subcollection.
package com.google.firebase.firestore

import java.security.SecureRandom

class CollectionReference internal constructor(firestore: FirebaseFirestore, collectionPath: String) :
    Query(firestore, collectionPath, emptyList(), emptyList()) {

    /** A new document with a random 20-character id. */
    fun document(): DocumentReference = document(autoId())

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, checkPath("$collectionPath/$documentPath", document = true))

    private fun autoId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    private companion object {
        val random = SecureRandom()
    }
}

/** Checks that [path] names a document (even number of segments) or a collection (odd), with no empty segment. */
internal fun checkPath(path: String, document: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() }) { "Invalid path ($path). Paths must not be empty or contain // in them." }
    require((segments.size % 2 == 0) == document) {
        if (document) {
            "Invalid document reference. Document references must have an even number of segments, but $path has ${segments.size}"
        } else {
            "Invalid collection reference. Collection references must have an odd number of segments, but $path has ${segments.size}"
        }
    }
    return path
}
