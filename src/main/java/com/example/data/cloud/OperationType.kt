/*
 * Operation kinds, each carrying its lowercase string form in value.
 */
package com.example.data.cloud

enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write")
}
