// Stand-in for the Firebase Firestore library (in-process, for this project): objects to stored maps and back.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.logging.Logger

/**
 * Works on the classes' fields, so Kotlin classes with `val`s map both ways: an object is built with its
 * no-argument constructor (defaults) and the stored fields are set into it by reflection.
 */
internal object CustomClassMapper {
    private val log = Logger.getLogger("Firestore")

    /** Stored form of a written value: whole numbers become Long, Float becomes Double, Date becomes Timestamp, objects become maps. */
    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double, is Timestamp, is FieldValue -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) ->
            (k as? String ?: throw IllegalArgumentException("Maps with non-string keys are not supported")) to encode(v)
        }
        is Collection<*> -> value.map { encode(it) }
        is Number, is Char -> throw IllegalArgumentException("Unsupported type: ${value.javaClass.name}")
        else -> if (value.javaClass.isArray) {
            throw IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead")
        } else {
            encodeObject(value)
        }
    }

    /** The fields of a document written with set(): a map, or an object converted field by field. */
    @Suppress("UNCHECKED_CAST")
    fun encodeDocument(data: Any): Map<String, Any?> =
        encode(data) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was ${data.javaClass.name}")

    private fun encodeObject(obj: Any): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (field in fieldsOf(obj.javaClass)) {
            // The id lives in the document's path, not in its fields.
            if (field.isAnnotationPresent(DocumentId::class.java)) continue
            val value = field.get(obj)
            // A null @ServerTimestamp field becomes the server-timestamp marker whatever the
            // field's type. Firestore's own mapper accepts the annotation only on Date or
            // Timestamp properties and throws for other types.
            map[storedName(field)] = if (value == null && field.isAnnotationPresent(ServerTimestamp::class.java)) {
                FieldValue.serverTimestamp()
            } else {
                encode(value)
            }
        }
        return map
    }

    /** Maps a document onto [clazz]; [documentId] fills the @DocumentId property (null for nested objects). */
    fun <T> toObject(data: Map<String, Any?>, clazz: Class<T>, documentId: String?, documentPath: String): T {
        val obj = newInstance(clazz)
        val fields = fieldsOf(clazz)
        val idFields = if (documentId != null) fields.filter { it.isAnnotationPresent(DocumentId::class.java) } else emptyList()
        for ((name, value) in data) {
            if (idFields.any { it.name == name }) {
                throw RuntimeException("'$name' was found from document $documentPath, cannot apply @DocumentId on this property for class ${clazz.name}")
            }
            val field = fields.firstOrNull { storedName(it) == name }
            if (field == null) {
                if (!clazz.isAnnotationPresent(IgnoreExtraProperties::class.java)) {
                    log.warning("No setter/field for $name found on class ${clazz.name}")
                }
                continue
            }
            field.set(obj, decode(value, field.genericType, "$documentPath.$name"))
        }
        for (field in idFields) {
            // Only String is accepted for @DocumentId here, while Firestore's own mapper also
            // accepts a DocumentReference property.
            if (field.type != String::class.java) {
                throw RuntimeException("Field ${field.name} is annotated with @DocumentId but is ${field.type.name} instead of String")
            }
            field.set(obj, documentId)
        }
        return obj
    }

    private fun storedName(field: Field): String = field.getAnnotation(PropertyName::class.java)?.value ?: field.name

    private fun <T> newInstance(clazz: Class<T>): T {
        val constructor = try {
            clazz.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${clazz.name} does not define a no-argument constructor")
        }
        constructor.isAccessible = true
        return constructor.newInstance()
    }

    /**
     * Takes every non-static, non-transient, non-synthetic field up the class chain, private ones
     * included, and makes each accessible. Firestore's own mapper works on public fields and
     * getter or setter properties, so a private field without accessors is mapped here but skipped
     * there.
     */
    private fun fieldsOf(clazz: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var c: Class<*>? = clazz
        while (c != null && c != Any::class.java) {
            c.declaredFields.filterTo(fields) {
                !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic
            }
            c = c.superclass
        }
        fields.forEach { it.isAccessible = true }
        return fields
    }

    private fun decode(value: Any?, type: Type, path: String): Any? = when (type) {
        is Class<*> -> decodeTo(value, type, path)
        is ParameterizedType -> {
            val raw = type.rawType as Class<*>
            when {
                value == null -> null
                Map::class.java.isAssignableFrom(raw) -> {
                    val map = value as? Map<*, *> ?: mismatch(value, raw, path)
                    map.entries.associateTo(LinkedHashMap<Any?, Any?>()) { (k, v) ->
                        k to decode(v, type.actualTypeArguments[1], "$path.$k")
                    }
                }
                Collection::class.java.isAssignableFrom(raw) -> {
                    val list = value as? List<*> ?: mismatch(value, raw, path)
                    val items = list.mapIndexed { i, v -> decode(v, type.actualTypeArguments[0], "$path[$i]") }
                    if (Set::class.java.isAssignableFrom(raw)) LinkedHashSet(items) else items
                }
                else -> decodeTo(value, raw, path)
            }
        }
        is WildcardType -> decode(value, type.upperBounds[0], path)
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeTo(value: Any?, c: Class<*>, path: String): Any? {
        if (value == null) {
            if (c.isPrimitive) throw RuntimeException("Can't set field '$path' of primitive type ${c.name} to null")
            return null
        }
        return when {
            c == Any::class.java -> value
            c == String::class.java -> value as? String ?: mismatch(value, c, path)
            c == Long::class.javaPrimitiveType || c == Long::class.javaObjectType -> toLong(value, c, path)
            c == Int::class.javaPrimitiveType || c == Int::class.javaObjectType -> {
                val long = toLong(value, c, path)
                if (long < Int.MIN_VALUE || long > Int.MAX_VALUE) {
                    throw RuntimeException("Numeric value out of 32-bit integer range: $long (field '$path')")
                }
                long.toInt()
            }
            c == Double::class.javaPrimitiveType || c == Double::class.javaObjectType ->
                (value as? Number ?: mismatch(value, c, path)).toDouble()
            c == Float::class.javaPrimitiveType || c == Float::class.javaObjectType ->
                (value as? Number ?: mismatch(value, c, path)).toDouble().toFloat()
            c == Boolean::class.javaPrimitiveType || c == Boolean::class.javaObjectType -> value as? Boolean ?: mismatch(value, c, path)
            c == Timestamp::class.java -> value as? Timestamp ?: mismatch(value, c, path)
            c == Date::class.java -> (value as? Timestamp ?: mismatch(value, c, path)).toDate()
            c.isEnum -> c.enumConstants.firstOrNull { (it as Enum<*>).name == value }
                ?: throw RuntimeException("Could not find enum value of ${c.name} for value \"$value\" (field '$path')")
            Map::class.java.isAssignableFrom(c) -> value as? Map<*, *> ?: mismatch(value, c, path)
            Collection::class.java.isAssignableFrom(c) -> value as? List<*> ?: mismatch(value, c, path)
            c.isArray -> throw RuntimeException("Converting to Arrays is not supported, please use Lists instead (field '$path')")
            else -> toObject(value as? Map<String, Any?> ?: mismatch(value, c, path), c, null, path)
        }
    }

    private fun toLong(value: Any, c: Class<*>, path: String): Long = when (value) {
        is Long -> value
        is Double -> if (value >= Long.MIN_VALUE.toDouble() && value <= Long.MAX_VALUE.toDouble()) {
            value.toLong()
        } else {
            throw RuntimeException("Numeric value out of 64-bit long range: $value (field '$path')")
        }
        else -> mismatch(value, c, path)
    }

    private fun mismatch(value: Any, c: Class<*>, path: String): Nothing =
        throw RuntimeException("Failed to convert value of type ${value.javaClass.name} to ${c.simpleName} (found in field '$path')")
}
