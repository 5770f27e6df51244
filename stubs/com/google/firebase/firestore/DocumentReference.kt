// Stand-in for the Firebase Firestore library (in-process, for this project): one document's address.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Reads and writes go to the in-process store at once; the returned Tasks are already complete. */
class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    val path: String
) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, checkPath("$path/$collectionPath", document = false))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(path, firestore.store.read(path)))

    /** Replaces the whole document (creating it if needed) with a map or an object's fields. */
    fun set(data: Any): Task<Void> = firestore.commit(listOf(Write(path, CustomClassMapper.encodeDocument(data), isUpdate = false)))

    /** Changes the given fields (dotted paths reach nested maps); fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> =
        firestore.commit(listOf(Write(path, CustomClassMapper.encodeDocument(data), isUpdate = true)))
}
