/*
 * Holds two fixed sets of terms clauses, one for customers and one for riders, and picks a set by
 * looking for keywords in an app title. Each set has ten clauses, and the sets are built once when
 * the object is first used. Every call returns those same read-only lists. Each clause has a
 * number field and a title whose text already starts with that number, so the two values must be
 * kept matching by hand.
 */
package com.example.ui.components

/**
 * As a Kotlin object, this is set up once on first access, and every caller reads the same two
 * lists from it.
 */
object TermsAndConditionsCatalog {
    /**
     * The customer clauses are numbered 1 through 10 in list order, so each number equals its
     * position plus one. Reordering or inserting an entry means renumbering both the number field
     * and the title prefix of every later entry.
     */
    val customerTermsClauses = listOf(
        TermsClauseItem(
            1,
            "1. Hyperlocal Parcel Delivery Service Scope",
            "Quick Delivery provides on-demand point-to-point parcel pickup and drop services across Bike, Scooter, Auto, Mini Truck, and Big Truck categories. Customers must provide accurate pickup and drop addresses and reachable recipient phone numbers."
        ),
        TermsClauseItem(
            2,
            "2. Transparent Fare, Distance Slabs, Weight Tiers & ₹19 Minimum Floor",
            "Fares are calculated authoritatively by the server using vehicle base fare, per-km distance slabs (0–5 km, 5–15 km, 15+ km), parcel weight tiers, and active surge multiplier. A minimum base floor fare of ₹19 applies to every booking."
        ),
        TermsClauseItem(
            3,
            "3. Strictly Prohibited, Illegal & Hazardous Items Policy",
            "Customers must NOT ship illegal narcotics, weapons, explosives, flammable chemicals, live animals, cash/bullion, counterfeit goods, or unsealed perishable liquids. Riders and authorities reserve the right to refuse or report prohibited parcels."
        ),
        TermsClauseItem(
            4,
            "4. Parcel Packaging, Weight Accuracy & Declaration",
            "Customers are responsible for tamper-evident packaging suitable for road transit and must declare accurate weight (in kg) and parcel category. Under-declared weight exceeding vehicle capacity may require vehicle upgrade or order cancellation."
        ),
        TermsClauseItem(
            5,
            "5. Mandatory 4-Digit Pickup OTP & 4-Digit Drop OTP Handover",
            "Every booking generates a unique 4-digit Pickup OTP and 4-digit Delivery OTP. Share the Pickup OTP only after handing over the parcel to the verified Rider Partner, and share the Drop OTP only upon receiving the parcel at the destination."
        ),
        TermsClauseItem(
            6,
            "6. Order Cancellation, Waiting Time & Penalty Policy",
            "Free cancellation is permitted before a Rider Partner is assigned. Repeated cancellations after Rider assignment or making the Rider wait >15 minutes at pickup/drop may incur a cancellation penalty and temporary account suspension."
        ),
        TermsClauseItem(
            7,
            "7. Liability Cap, Fragile Items & Transit Care",
            "Fragile electronics, glass, or high-value items must be cushioned and declared at booking. Platform liability for proven transit damage or loss is limited to the declared value or standard statutory courier limits."
        ),
        TermsClauseItem(
            8,
            "8. Digital Payments, Official UPI QR & Anti-Scam Safety",
            "Pay only via the official Quick Delivery order payment channel or verified Rider handover flow. Never share your login OTP, UPI PIN, or bank credentials with anyone."
        ),
        TermsClauseItem(
            9,
            "9. Respectful Conduct & Zero-Abuse Policy",
            "Customers must treat Delivery Partners with respect and must not submit fake orders, prank addresses, or abusive messages. Automated background security monitors and blocks fraudulent bookings."
        ),
        TermsClauseItem(
            10,
            "10. Privacy, GPS Tracking & Grievance Redressal",
            "Pickup/drop coordinates and phone numbers are used strictly for order fulfillment, live ETA tracking, and safety auditing. Disputes or payment complaints can be raised directly from the Order card for Admin resolution."
        )
    )

    /**
     * The rider clauses follow the same numbering rule as the customer set and also have ten
     * entries. Switching between the two sets never changes how many clauses come back.
     */
    val riderTermsClauses = listOf(
        TermsClauseItem(
            1,
            "1. Independent Delivery Partner Eligibility & Registration",
            "By registering on Qucky Delivery Partner App, you operate as an independent delivery partner. You must be at least 18 years old and hold a valid Indian Driving License, Vehicle Registration Certificate (RC), Insurance, and PUC."
        ),
        TermsClauseItem(
            2,
            "2. Mandatory Aadhaar, PAN & Vehicle KYC Verification",
            "Full Aadhaar, PAN, Driving License, and vehicle plate verification by Quick Delivery Admin is mandatory before accepting live dispatches. Submitting forged documents or sharing your Rider ID with another person results in permanent ban."
        ),
        TermsClauseItem(
            3,
            "3. Transparent 80% Rider Earning & 20% Platform Commission",
            "For every completed trip, 80% of the order fare is credited directly to your Rider Partner Wallet and 20% is retained as Platform Commission. All fares are sealed cryptographically on the server."
        ),
        TermsClauseItem(
            4,
            "4. Minimum ₹100 Wallet Balance Lock & Settlement Rules",
            "Riders must maintain a minimum wallet balance of ₹100.00 to stay online and receive new orders. Cash/QR collections and platform commissions are reconciled automatically in your Rider ledger."
        ),
        TermsClauseItem(
            5,
            "5. Strict 4-Digit Pickup OTP & 4-Digit Drop OTP Protocol",
            "Never start transit without verifying the Customer's 4-digit Pickup OTP, and never mark an order Delivered without verifying the recipient's 4-digit Drop OTP. Falsifying OTPs leads to immediate forfeiture of earnings."
        ),
        TermsClauseItem(
            6,
            "6. Road Safety, Helmet Compliance & Zero-Intoxication Rule",
            "Two-wheeler partners must wear a BIS-certified helmet at all times, obey traffic signals, and never ride under the influence of alcohol or drugs. Safety violations result in immediate account deactivation."
        ),
        TermsClauseItem(
            7,
            "7. Parcel Care, Seal Integrity & Prohibited Goods Refusal",
            "Handle all parcels with care, protect packages from rain/damage, and never open or tamper with customer packages. Refuse any unsealed illegal, hazardous, or prohibited items immediately."
        ),
        TermsClauseItem(
            8,
            "8. Incoming Order Ringtone Alerts & Acceptance Discipline",
            "When Online, incoming orders trigger a high-priority alarm ringtone and vibration. Accept or reject dispatches promptly;Repeatedly accepting and cancelling orders after pickup is strictly prohibited."
        ),
        TermsClauseItem(
            9,
            "9. Professional Customer Communication & Privacy Protection",
            "Use the built-in Quick Message chips or polite calls strictly for navigation and handover coordination. Misusing customer phone numbers or addresses after delivery is a punishable offense."
        ),
        TermsClauseItem(
            10,
            "10. Anti-Fraud Compliance, Account Suspension & Admin Appeal",
            "GPS spoofing, fake trip completion, or demanding extra off-app charges from customers will trigger automatic suspension. Partners may appeal status decisions via the Admin KYC & Support Desk."
        )
    )

    /**
     * Returns the rider set when the title contains either keyword. Any other title, including an
     * empty one, gets the customer set, so there is no third outcome and no error case.
     */
    fun clausesForApp(appTitle: String): List<TermsClauseItem> {
        // This is a case-insensitive substring test. "Qucky Delivery Partner" and "rider hub" both
        // select the rider set, while "Quick Delivery" does not. Any title that merely contains
        // the letters counts too, so "Overrider" also matches "Rider".
        val isRiderApp = appTitle.contains("Partner", ignoreCase = true) || appTitle.contains("Rider", ignoreCase = true)
        // The list instances are returned as they are, not copied. Since listOf gives a read-only
        // List, callers cannot add or remove clauses through the returned value.
        return if (isRiderApp) {
            riderTermsClauses
        } else {
            customerTermsClauses
        }
    }
}
