// Stand-in for the Firebase Firestore library (in-process, for this project): queries over one collection.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** The documents directly in one collection, filtered by equality and sorted like Firestore sorts them. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>,
    private val orders: List<Pair<String, Direction>>
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to CustomClassMapper.encode(value)), orders)

    /** Documents without the field are left out, as in Firestore. */
    @JvmOverloads
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction))

    /** Runs the query on the current documents; ties and unordered queries go by document id. */
    internal fun runQuery(): List<DocumentSnapshot> {
        val matches = firestore.store.children(collectionPath).filter { (_, data) ->
            filters.all { (field, value) ->
                val stored = DocumentSnapshot.lookup(data, field)
                stored !== DocumentSnapshot.Missing && compareFirestore(stored, value) == 0
            } && orders.all { (field, _) -> DocumentSnapshot.lookup(data, field) !== DocumentSnapshot.Missing }
        }
        val idDirection = orders.lastOrNull()?.second ?: Direction.ASCENDING
        val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((field, direction) in orders) {
                val c = compareFirestore(DocumentSnapshot.lookup(a.second, field), DocumentSnapshot.lookup(b.second, field))
                if (c != 0) return@Comparator if (direction == Direction.ASCENDING) c else -c
            }
            val c = a.first.compareTo(b.first)
            if (idDirection == Direction.ASCENDING) c else -c
        }
        return matches.sortedWith(comparator).map { (path, data) -> DocumentSnapshot(path, data) }
    }

    private companion object {
        /** Firestore's order of types: null, booleans, numbers, timestamps, strings, arrays, maps. */
        fun rank(value: Any?): Int = when (value) {
            // Values of any other type share rank 10 and compare equal in this stub, whereas
            // Firestore ranks byte arrays, references and GeoPoints between strings and arrays and
            // orders values within each type.
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Timestamp -> 3
            is String -> 4
            is List<*> -> 8
            is Map<*, *> -> 9
            else -> 10
        }

        fun compareFirestore(a: Any?, b: Any?): Int {
            val byRank = rank(a).compareTo(rank(b))
            if (byRank != 0) return byRank
            return when {
                a is Boolean && b is Boolean -> a.compareTo(b)
                a is Long && b is Long -> a.compareTo(b)
                // Double.compareTo puts NaN after every other number here, whereas Firestore sorts
                // NaN before all numbers.
                a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
                a is Timestamp && b is Timestamp -> a.compareTo(b)
                a is String && b is String -> a.compareTo(b)
                a is List<*> && b is List<*> -> {
                    for (i in 0 until minOf(a.size, b.size)) {
                        val c = compareFirestore(a[i], b[i])
                        if (c != 0) return c
                    }
                    a.size.compareTo(b.size)
                }
                a is Map<*, *> && b is Map<*, *> -> {
                    val ak = a.keys.map { it.toString() }.sorted()
                    val bk = b.keys.map { it.toString() }.sorted()
                    for (i in 0 until minOf(ak.size, bk.size)) {
                        val c = ak[i].compareTo(bk[i]).takeIf { it != 0 } ?: compareFirestore(a[ak[i]], b[bk[i]])
                        if (c != 0) return c
                    }
                    ak.size.compareTo(bk.size)
                }
                else -> 0
            }
        }
    }
}
