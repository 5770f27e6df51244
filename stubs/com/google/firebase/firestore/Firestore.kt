// Stand-in for the Firebase Firestore library (in-process, for this project): the Kotlin extensions.
package com.google.firebase.firestore

import com.google.firebase.Firebase
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/** The default database of the default FirebaseApp. */
val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

/** Emits the query's current result, then a new one after every commit that changes it. */
fun Query.snapshots(): Flow<QuerySnapshot> = callbackFlow {
    var last: List<Pair<String, Map<String, Any?>?>>? = null
    val remove = firestore.store.addListener {
        val documents = runQuery()
        val state = documents.map { it.path to it.fields }
        if (state != last) {
            last = state
            trySend(QuerySnapshot(documents))
        }
    }
    awaitClose { remove() }
}.buffer(Channel.UNLIMITED)

/** Emits the document's current state (also when it does not exist), then a new one after every change to it. */
fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = callbackFlow {
    var first = true
    var last: Map<String, Any?>? = null
    val remove = firestore.store.addListener {
        val fields = firestore.store.read(path)
        if (first || fields != last) {
            first = false
            last = fields
            trySend(DocumentSnapshot(path, fields))
        }
    }
    awaitClose { remove() }
}.buffer(Channel.UNLIMITED)
