/*
 * Selects whether earnings are shown per day or per week.
 */
package com.example.ui.rider

enum class EarningsPeriodMode {
    DAILY, WEEKLY
}
