package com.example.ui.components

// Default per-item lambda: yields null for every item.
val SettlementItemDefaultKey: (Any?) -> Any? = { null }
