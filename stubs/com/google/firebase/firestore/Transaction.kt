// Stand-in for the Firebase Firestore library (in-process, for this project): reads and writes of one transaction.
package com.google.firebase.firestore

/** Writes are held back and committed together once the transaction's function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot {
        check(writes.isEmpty()) { "Firestore transactions require all reads to be executed before all writes." }
        return DocumentSnapshot(documentRef.path, firestore.store.read(documentRef.path))
    }

    fun set(documentRef: DocumentReference, data: Any): Transaction {
        writes.add(Write(documentRef.path, CustomClassMapper.encodeDocument(data), isUpdate = false))
        return this
    }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction {
        writes.add(Write(documentRef.path, CustomClassMapper.encodeDocument(data), isUpdate = true))
        return this
    }
}
