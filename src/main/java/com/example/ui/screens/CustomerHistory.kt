/*
 * Builds the customer's order history in two places: a short list of delivered orders inside the
 * booking steps' lazy list, and a full-screen overlay with filter chips, free-text search and
 * per-order actions. Both read env.customerOrders on every composition. The step items turn
 * delivered orders into PastCompletedDeliverySummaryItem rows, while the overlay narrows the list
 * through matchesFilter and then matchesSearch. Navigation works only by writing shared state:
 * s.showOrderHistoryScreen opens and closes the overlay, and s.selectedTrackingOrderId together
 * with s.currentStep moves to the tracking step. The overlay's filter and query are local
 * remembered state, not part of the shared screen state.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.ui.i18n.DynamicUiStrings
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.LightBackground
import com.example.ui.theme.PrimaryTeal

/**
 * Flattens an order into the summary row used by the step items. createdAt is passed through
 * unchanged as the date text, both addresses become their full text, and a missing rider name or
 * id becomes an empty string. The total amount text goes through parseRupees and then toInt, so
 * the row stores the cost as an Int rather than the original text.
 */
private fun CustomerOrder.toPastSummary(): PastCompletedDeliverySummaryItem =
    PastCompletedDeliverySummaryItem(
        orderId = orderId,
        dateFormatted = createdAt,
        costInr = parseRupees(totalAmount).toInt(),
        vehicleLabel = vehicleType.title,
        pickupSummary = pickupAddress.fullAddress,
        dropSummary = dropAddress.fullAddress,
        riderName = assignedRiderName.orEmpty(),
        riderId = assignedRiderId.orEmpty(),
        distanceKm = distanceKm
    )

/**
 * PAST_DELIVERED and ACTIVE are exact complements: an order is past when it is delivered or
 * cancelled, and active in every other status. Each order therefore falls under exactly one of
 * them, while ALL matches everything.
 */
private fun matchesFilter(order: CustomerOrder, filter: OrderHistoryFilter): Boolean = when (filter) {
    OrderHistoryFilter.ALL -> true
    OrderHistoryFilter.PAST_DELIVERED -> order.orderStatus == OrderStatus.DELIVERED || order.orderStatus == OrderStatus.CANCELLED
    OrderHistoryFilter.ACTIVE -> order.orderStatus != OrderStatus.DELIVERED && order.orderStatus != OrderStatus.CANCELLED
}

/**
 * Case-insensitive substring search over the order id, both full addresses and the status display
 * title. For example, the query " ab12 " is trimmed to "ab12" and matches an order whose id is
 * "XAB123".
 */
private fun matchesSearch(order: CustomerOrder, query: String): Boolean {
    val q = query.trim()
    // A query made only of spaces trims to empty and so matches every order.
    if (q.isEmpty()) return true
    return order.orderId.contains(q, ignoreCase = true) ||
        order.pickupAddress.fullAddress.contains(q, ignoreCase = true) ||
        order.dropAddress.fullAddress.contains(q, ignoreCase = true) ||
        order.orderStatus.displayTitle.contains(q, ignoreCase = true)
}

/** Step 4: the completed deliveries in short, with View All opening the full history. */
internal fun LazyListScope.customerHistoryStepItems(
    s: CustomerAppScreenState,
    strings: DynamicUiStrings,
    env: CustomerBookingContext
) {
    // Only DELIVERED orders are summarised here. Cancelled orders are left out, even though the
    // overlay's past filter includes them.
    val delivered = env.customerOrders.filter { it.orderStatus == OrderStatus.DELIVERED }.map { it.toPastSummary() }
    item(key = "history_summary_header") {
        StepCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                lambda_minus1012138593()
                // The count in this header covers all of env.customerOrders, not just the
                // delivered rows listed below it.
                Text(
                    "${strings.drawerOrderHistory} • ${env.customerOrders.size} ${strings.drawerOrderHistoryDesc}",
                    modifier = Modifier.weight(1f),
                    color = DeepNavy,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleSmall
                )
                // View All only sets s.showOrderHistoryScreen to true. CustomerOrderHistoryOverlay
                // clears the flag again on back, on its close button, or after an action.
                TextButton(onClick = { s.showOrderHistoryScreen.value = true }, modifier = Modifier.testTag("history_view_all_btn"), content = lambda_1403967905)
            }
        }
    }
    // With no delivered orders, a single keyed placeholder card takes the place of the rows.
    if (delivered.isEmpty()) {
        item(key = "history_summary_empty") {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth(), content = lambda_2048973537)
        }
    } else {
        // Each key is "past_" plus the order id, which ties a row's identity to its order across
        // recompositions. Lazy lists throw on duplicate keys, so order ids must be unique within
        // the delivered list.
        items(delivered, key = { "past_${it.orderId}" }) { item ->
            StepCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("#${item.orderId} • ${item.dateFormatted}", modifier = Modifier.weight(1f), color = DeepNavy, fontWeight = FontWeight.Bold)
                    lambda_minus440290001()
                }
                // The distance is formatted with one decimal, so 3.456 is shown as 3.5 km. The
                // cost shown is the Int produced by toPastSummary.
                Text("₹${item.costInr} • ${item.vehicleLabel} • ${"%.1f".format(item.distanceKm)} km • ${item.riderName}", color = Color(0xFF64748B), style = MaterialTheme.typography.bodySmall)
                Text("${item.pickupSummary} → ${item.dropSummary}", color = DeepNavy, style = MaterialTheme.typography.bodySmall)
                // Selects this order for tracking and jumps to step index 3. Unlike the overlay's
                // Track action, it leaves s.showOrderHistoryScreen untouched.
                TextButton(
                    onClick = {
                        s.selectedTrackingOrderId.value = item.orderId
                        s.currentStep.intValue = 3
                    },
                    content = lambda_1141076434
                )
            }
        }
    }
}

/** The full history: filter, search, each order with Book Again and its PDF receipt. */
@Composable
internal fun CustomerOrderHistoryOverlay(
    s: CustomerAppScreenState,
    strings: DynamicUiStrings,
    env: CustomerBookingContext
) {
    // The filter and the search query live only in this composable. Each change recomposes it, and
    // shown is then rebuilt with the filter applied first and the search second.
    var filter by remember { mutableStateOf(OrderHistoryFilter.ALL) }
    var query by remember { mutableStateOf("") }
    val shown = env.customerOrders.filter { matchesFilter(it, filter) && matchesSearch(it, query) }
    // While this overlay is composed, system back closes it instead of going back further.
    BackHandler { s.showOrderHistoryScreen.value = false }
    Box(modifier = Modifier.fillMaxSize().background(LightBackground).pointerInput(Unit) {}.testTag("customer_order_history_screen")) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Surface(color = DeepNavy, modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { s.showOrderHistoryScreen.value = false }, content = lambda_minus413516853)
                        Surface(shape = RoundedCornerShape(10.dp), color = Color.White, content = lambda_997348532)
                        Column(modifier = Modifier.padding(start = 10.dp)) {
                            Text(strings.drawerOrderHistory, color = Color.White, fontWeight = FontWeight.ExtraBold)
                            Text("${env.customerOrders.size} ${strings.drawerOrderHistoryDesc}", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            item {
                Row(modifier = Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Adds one chip per OrderHistoryFilter entry, in declaration order. Tapping a
                    // chip replaces the filter, and the test tag uses the entry's tagSuffix.
                    OrderHistoryFilter.entries.forEach { f ->
                        FilterChip(
                            selected = filter == f,
                            onClick = { filter = f },
                            label = { Text(f.label) },
                            modifier = Modifier.testTag("history_filter_${f.tagSuffix}")
                        )
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = lambda_266174488,
                    leadingIcon = lambda_minus1266472234,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("history_search_field")
                )
            }
            // Three cases, checked in order. No orders at all shows the same empty card as the
            // step items. Orders that exist but all fail the filter or search show a no-match
            // item. Otherwise, one card is shown per matching order.
            if (env.customerOrders.isEmpty()) {
                item {
                    Card(
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        content = lambda_2048973537
                    )
                }
            } else if (shown.isEmpty()) {
                item(content = lambda_676458156)
            } else {
                // Each key is "history_" plus the order id, so ids must be unique among the shown
                // orders.
                items(shown, key = { "history_${it.orderId}" }) { order ->
                    HistoryOrderCard(order, s, env)
                }
            }
            // This bottom button closes the overlay and sets the step to index 1 in the same
            // click.
            item {
                Button(
                    onClick = {
                        s.showOrderHistoryScreen.value = false
                        s.currentStep.intValue = 1
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BrandOrange),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    content = lambda_1939477892
                )
            }
        }
    }
}

/**
 * One order's card in the full history: the id with a status marker, stored amount and vehicle
 * text, the route, and three actions.
 */
@Composable
private fun HistoryOrderCard(order: CustomerOrder, s: CustomerAppScreenState, env: CustomerBookingContext) {
    StepCard(modifier = Modifier.padding(horizontal = 12.dp).testTag("history_order_${order.orderId}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#${order.orderId}", modifier = Modifier.weight(1f), color = DeepNavy, fontWeight = FontWeight.ExtraBold)
            // A delivered order gets the same marker as the step rows. Any other status shows its
            // display title in teal.
            if (order.orderStatus == OrderStatus.DELIVERED) lambda_minus440290001()
            else Text(order.orderStatus.displayTitle, color = PrimaryTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        }
        // totalAmount is shown as stored text, whereas the step rows show the Int parsed from it.
        Text("${order.createdAt} • ${order.totalAmount} • ${order.vehicleType.title}", color = Color(0xFF64748B), style = MaterialTheme.typography.bodySmall)
        Text("${order.pickupAddress.fullAddress} → ${order.dropAddress.fullAddress}", color = DeepNavy, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Book Again copies the order into the booking state with includeParcel set, and only
            // then closes the overlay, so the form is already filled when the booking steps
            // reappear.
            OutlinedButton(
                onClick = {
                    fillBookingFromOrder(s, order, includeParcel = true)
                    s.showOrderHistoryScreen.value = false
                },
                modifier = Modifier.weight(1f).testTag("history_book_again_${order.orderId}"),
                content = lambda_504925044
            )
            // Shares the receipt using env.context. The overlay stays open.
            OutlinedButton(
                onClick = { shareCustomerReceipt(env.context, s, order) },
                modifier = Modifier.weight(1f).testTag("history_receipt_${order.orderId}"),
                content = lambda_1700929516
            )
        }
        // Selects this order for tracking, moves to step 3 and closes the overlay, all in one
        // click handler.
        TextButton(onClick = {
            s.selectedTrackingOrderId.value = order.orderId
            s.currentStep.intValue = 3
            s.showOrderHistoryScreen.value = false
        }, content = lambda_1141076434)
    }
}
