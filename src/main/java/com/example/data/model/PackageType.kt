/*
 * Lists the categories a parcel can belong to, each with a title for display.
 */
package com.example.data.model

enum class PackageType(val title: String) {
    DOCUMENTS("Documents & Books"),
    FOOD("Food & Tiffin"),
    GROCERIES("Groceries & Essentials"),
    ELECTRONICS("Electronics & Gadgets"),
    MEDICINES("Medicines & Healthcare"),
    CLOTHING("Clothes & Parcels"),
    OTHER("General Parcel")
}
