// Stand-in for the Firebase Firestore library (in-process, for this project): the database entry point.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

/**
 * One database of a FirebaseApp; its documents live in this process only. Instances for the same app and
 * database id share their documents.
 */
class FirebaseFirestore private constructor() {
    internal val store = FirestoreStore()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkPath(collectionPath, document = false))

    /**
     * Runs [updateFunction] while no other write can happen, then commits its writes together. If the
     * function throws, or a write cannot be applied, nothing is written and the Task fails with that exception.
     */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = store.locked {
        try {
            val transaction = Transaction(this)
            val result = updateFunction.apply(transaction)
            store.commit(transaction.writes)
            Tasks.forResult<TResult>(result)
        } catch (e: Exception) {
            Tasks.forException<TResult>(e)
        }
    }

    internal fun commit(writes: List<Write>): Task<Void> = try {
        store.commit(writes)
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException<Void>(e)
    }

    companion object {
        private const val DEFAULT_DATABASE_ID = "(default)"
        private val instances = HashMap<String, FirebaseFirestore>()

        /** The default database of the default FirebaseApp, which must be initialised. */
        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance(DEFAULT_DATABASE_ID)

        /** The named database of the default FirebaseApp, which must be initialised. */
        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut("${app.name}/$database") { FirebaseFirestore() } }
        }
    }
}
