// Stand-in for the Firebase Firestore library (in-process, for this project): the document store of one database.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** A write to one document; its fields are already encoded, the FieldValue sentinels are resolved at commit. */
internal class Write(val path: String, val fields: Map<String, Any?>, val isUpdate: Boolean)

/** The documents of one database, held in this process and keyed by full path ("delivery_orders/ord_1"). */
internal class FirestoreStore {
    private val lock = Any()
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<() -> Unit>()

    fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

    fun read(path: String): Map<String, Any?>? = synchronized(lock) { documents[path] }

    /** The documents directly inside the collection, as (path, data). */
    fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        val prefix = "$collectionPath/"
        documents.entries
            .filter { it.key.startsWith(prefix) && it.key.indexOf('/', prefix.length) < 0 }
            .map { it.key to it.value }
    }

    /**
     * Applies all the writes or none of them (an update of a missing document fails the whole commit),
     * then tells every listener. All server timestamps of one commit get the same time.
     */
    @Suppress("UNCHECKED_CAST")
    fun commit(writes: List<Write>) = synchronized(lock) {
        val now = Timestamp.now()
        val staged = LinkedHashMap<String, Map<String, Any?>>()
        for (write in writes) {
            val current = staged[write.path] ?: documents[write.path]
            staged[write.path] = if (write.isUpdate) {
                applyUpdate(current ?: throw IllegalStateException("NOT_FOUND: No document to update: ${write.path}"), write.fields, now)
            } else {
                resolve(write.fields, now) as Map<String, Any?>
            }
        }
        documents.putAll(staged)
        listeners.toList().forEach { it() }
    }

    /** Calls the listener now and after every commit, until the returned function is called. */
    fun addListener(listener: () -> Unit): () -> Unit {
        synchronized(lock) {
            listeners.add(listener)
            listener()
        }
        return { synchronized(lock) { listeners.remove(listener) } }
    }

    /** Field paths may be dotted ("a.b") to reach into nested maps. */
    @Suppress("UNCHECKED_CAST")
    private fun applyUpdate(current: Map<String, Any?>, fields: Map<String, Any?>, now: Timestamp): Map<String, Any?> {
        val result = LinkedHashMap(current)
        for ((fieldPath, value) in fields) {
            val segments = fieldPath.split('.')
            var target: MutableMap<String, Any?> = result
            for (segment in segments.dropLast(1)) {
                val child = LinkedHashMap((target[segment] as? Map<String, Any?>) ?: emptyMap())
                target[segment] = child
                target = child
            }
            if (value === FieldValue.Delete) {
                target.remove(segments.last())
            } else {
                target[segments.last()] = resolve(value, now)
            }
        }
        return result
    }

    private fun resolve(value: Any?, now: Timestamp): Any? = when (value) {
        FieldValue.ServerTimestampValue -> now
        FieldValue.Delete -> throw IllegalArgumentException("FieldValue.delete() can only be used with update()")
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k as String to resolve(v, now) }
        is List<*> -> value.map { resolve(it, now) }
        else -> value
    }
}
