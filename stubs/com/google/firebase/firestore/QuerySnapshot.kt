// Stand-in for the Firebase Firestore library (in-process, for this project): the result of a query.
package com.google.firebase.firestore

/** The documents a query matched at the time of the read, in the query's order. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    @JvmOverloads
    fun <T> toObjects(
        clazz: Class<T>,
        serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior = DocumentSnapshot.ServerTimestampBehavior.NONE
    ): List<T> = documents.map { it.toObject(clazz, serverTimestampBehavior)!! }
}
