// Stand-in for the Firebase Firestore library (in-process, for this project): a read of one document.
package com.google.firebase.firestore

/** The state of one document at the time of the read; [exists] is false when there was no document. */
class DocumentSnapshot internal constructor(
    internal val path: String,
    internal val fields: Map<String, Any?>?
) {
    /**
     * Accepted for the library's signature only: server timestamps are resolved when a write commits,
     * so no read ever sees a pending one.
     */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String
        get() = path.substringAfterLast('/')

    /** A copy of the document's fields, or null when it does not exist. */
    val data: Map<String, Any?>?
        get() = fields?.let { LinkedHashMap(it) }

    fun exists(): Boolean = fields != null

    /** The value at a field path ("a" or "a.b"); null when missing. */
    operator fun get(field: String): Any? = lookup(fields, field).takeUnless { it === Missing }

    fun getString(field: String): String? = typed(field, String::class.java)

    fun getBoolean(field: String): Boolean? = typed(field, Boolean::class.javaObjectType)

    fun getLong(field: String): Long? = typed(field, Number::class.java)?.toLong()

    fun getDouble(field: String): Double? = typed(field, Number::class.java)?.toDouble()

    /** The document mapped onto [valueType] (see CustomClassMapper); null when it does not exist. */
    @JvmOverloads
    fun <T> toObject(
        valueType: Class<T>,
        serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE
    ): T? = fields?.let { CustomClassMapper.toObject(it, valueType, id, path) }

    private fun <T> typed(field: String, type: Class<T>): T? {
        val value = get(field) ?: return null
        if (!type.isInstance(value)) throw RuntimeException("Field '$field' is not a ${type.name}")
        return type.cast(value)
    }

    internal companion object {
        /** Marks a field path that leads nowhere, as opposed to a stored null. */
        val Missing = Any()

        fun lookup(fields: Map<String, Any?>?, fieldPath: String): Any? {
            var current: Any? = fields ?: return Missing
            for (segment in fieldPath.split('.')) {
                val map = current as? Map<*, *> ?: return Missing
                if (!map.containsKey(segment)) return Missing
                current = map[segment]
            }
            return current
        }
    }
}
