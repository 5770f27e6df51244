/*
 * Prices parcel deliveries, checks parcel weight and decides whether a rider may take another
 * order, all in integer paise, and also holds a self-contained HTML page for iOS. A caller can
 * check the weight softly through validateParcelWeightKg, or let calculateFare raise an exception
 * for a bad weight. calculateFare returns a CrossPlatformFareBreakdown whose
 * platformCommissionPaise can be passed as projectedCommissionPaise to canRiderAcceptNextOrder.
 * The object holds only constants, an immutable string and side-effect-free functions, so calls
 * need no setup and share no mutable state. The embedded page repeats the tariff table and the
 * order stage flow in its own script, apart from the Kotlin logic.
 */
package com.example.data.delivery

import kotlin.math.roundToLong

/**
 * Cross-platform (Android + iOS PWA) business engine.
 * Maximum parcel weight: 20 kg.
 * Commission: 20% platform, 80% rider. Rider advance cap: ₹150.
 */
object CrossPlatformDeliveryEngine {
    /**
     * Inclusive upper bound: exactly 20.0 kg passes both validateParcelWeightKg and the require in
     * calculateFare, while 20.01 fails both.
     */
    const val MAX_PARCEL_WEIGHT_KG = 20.0
    /**
     * Compared with the sum of current debt and projected commission in canRiderAcceptNextOrder;
     * 15000 paise is ₹150, and a sum equal to it is still accepted.
     */
    const val MAX_RIDER_COMMISSION_DEBT_PAISE = 15000L // ₹150 advance limit
    /**
     * Applied with integer division in calculateFare, so the commission rounds down to whole paise
     * and the leftover fraction goes to the rider.
     */
    const val PLATFORM_COMMISSION_PERCENT = 20L
    const val SHARED_FIREBASE_PROJECT_ID = "your-firebase-project-id"
    const val SHARED_FIRESTORE_DATABASE_ID = "your-firestore-database-id"
    const val IOS_PWA_ASSET_PATH = "ios_pwa/quick_delivery_ios.html"

    /**
     * Soft check that reports a bad weight as a failed Result carrying an IllegalArgumentException
     * instead of throwing. A caller can show the message before calling calculateFare, which
     * throws on the same range.
     */
    fun validateParcelWeightKg(weightKg: Double): Result<Double> {
        return when {
            // Zero and negative weights are rejected first, so the upper-bound branch only ever
            // sees positive values.
            weightKg <= 0.0 -> Result.failure(
                IllegalArgumentException("Parcel weight must be greater than 0 kg (maximum 20 kg allowed).")
            )
            // Reached only for weights above 20.0; 20.0 itself falls through to the success branch
            // and is returned unchanged.
            weightKg > MAX_PARCEL_WEIGHT_KG -> Result.failure(
                IllegalArgumentException("Maximum allowed parcel weight is 20 kg. Parcels above 20 kg cannot be booked.")
            )
            else -> Result.success(weightKg)
        }
    }

    /**
     * Builds the fare from a base charge plus a per-km rate for the vehicle, converts it to paise,
     * and splits it into commission and rider shares. The weight only gates the call and never
     * changes the price. Example: 6.5 km by "bike" gives 40 + 6.5 × 12 = ₹118.00, which is 11800
     * paise, with a commission of 2360 and a rider share of 9440.
     */
    fun calculateFare(
        distanceKm: Double,
        vehicleType: String,
        weightKg: Double = 1.0
    ): CrossPlatformFareBreakdown {
        // Throws IllegalArgumentException for any weight outside (0, 20]; a NaN weight also fails,
        // because both comparisons are false.
        require(weightKg > 0.0 && weightKg <= MAX_PARCEL_WEIGHT_KG) {
            "Maximum allowed parcel weight is 20 kg. Parcels above 20 kg cannot be booked."
        }
        // Distances below 0.5 km are charged as 0.5 km and those above 200 km as 200 km. A NaN
        // distance passes through unchanged and makes roundToLong throw below.
        val safeDist = distanceKm.coerceIn(0.5, 200.0)
        // Rates are matched after uppercasing, so "bike" and "Bike" get the same rates. Any
        // unlisted type gets the bike rates of ₹40 base and ₹12 per km.
        val (baseInr, perKmInr) = when (vehicleType.uppercase()) {
            "BIKE", "SCOOTER" -> 40.0 to 12.0
            "EV", "AUTO" -> 60.0 to 16.0
            "TRUCK", "MINI_TRUCK" -> 150.0 to 28.0
            else -> 40.0 to 12.0
        }
        // Computed in rupees as a Double; for example, a MINI_TRUCK over 10 km costs 150 + 10 × 28
        // = ₹430.0.
        val rawTotalInr = baseInr + (safeDist * perKmInr)
        // Converting to paise before rounding keeps the fare to the nearest paisa, and every later
        // step uses exact Long arithmetic. The total is then clamped to 1000..10,000,000 paise,
        // which is ₹10 to ₹100,000.
        val totalPaise = (rawTotalInr * 100.0).roundToLong().coerceIn(1000L, 10000000L)
        // Truncating division: a total of 4603 paise gives 92060 / 100 = 920, not 920.6.
        val commissionPaise = (totalPaise * PLATFORM_COMMISSION_PERCENT) / 100L
        // Taking the rider share as the remainder means commission plus rider always equals the
        // total; for example, 4603 − 920 = 3683.
        val riderPaise = totalPaise - commissionPaise
        // The stored distance is the clamped value and the stored type is the uppercased input. So
        // an unlisted type such as "car" is recorded as CAR even though bike rates were charged.
        return CrossPlatformFareBreakdown(
            distanceKm = safeDist,
            vehicleType = vehicleType.uppercase(),
            totalAmountPaise = totalPaise,
            platformCommissionPaise = commissionPaise,
            riderEarningPaise = riderPaise
        )
    }

    /**
     * Decides whether a rider may take one more order by checking that existing commission debt
     * plus the commission the next order would add stays within the ₹150 cap. Example: 9000 + 2360
     * = 11360 paise is accepted, while 13000 + 2360 = 15360 paise is refused.
     */
    fun canRiderAcceptNextOrder(
        currentDebtPaise: Long,
        projectedCommissionPaise: Long = 0,
        isOnline: Boolean = true
    ): Boolean {
        // Offline riders are refused before any amounts are looked at.
        if (!isOnline) return false
        // A negative debt or a negative projected commission is refused rather than allowed to
        // pull the sum under the cap.
        if (currentDebtPaise < 0 || projectedCommissionPaise < 0) return false
        // Inclusive comparison: a debt of 12640 with a projected 2360 lands exactly on 15000 and
        // is accepted.
        return (currentDebtPaise + projectedCommissionPaise) <= MAX_RIDER_COMMISSION_DEBT_PAISE
    }

    /**
     * Single-file page for iOS Safari with inline CSS and script. Because this is a Kotlin raw
     * string, any dollar sign followed by a name or a brace would become a template, and
     * trimIndent here only drops the blank first and last lines. The script tracks the current
     * stage with currentStageIdx. renderStage marks steps up to it as done and disables the rider
     * button at 3, createOrderFromIos resets it to 0 under a random code from QD-1000 to QD-9999,
     * and advanceStageFromRider moves it forward. recalcFare repeats the tariff in rupees without
     * clamping and uses 5 km when the distance is blank.
     */
    val IOS_PWA_HTML = """
<!DOCTYPE html>
<html lang="en">
<head>
  <meta charset="UTF-8" />
  <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no, viewport-fit=cover" />
  <meta name="apple-mobile-web-app-capable" content="yes" />
  <meta name="apple-mobile-web-app-status-bar-style" content="black-translucent" />
  <meta name="apple-mobile-web-app-title" content="Quick Delivery" />
  <title>Quick Delivery iOS (Customer &amp; Rider)</title>
  <style>
    :root { --navy:#0D1B2A; --teal:#00A896; --orange:#FF6B35; --bg:#F4F8F9; --card:#FFFFFF; --emerald:#059669; }
    * { box-sizing:border-box; font-family:-apple-system,BlinkMacSystemFont,"SF Pro Text","Segoe UI",Roboto,sans-serif; }
    body { margin:0; padding:env(safe-area-inset-top,12px) 12px env(safe-area-inset-bottom,20px); background:var(--bg); color:var(--navy); }
    .header { background:var(--navy); color:#fff; padding:14px 16px; border-radius:16px; display:flex; justify-content:space-between; align-items:center; margin-bottom:12px; }
    .badge { background:var(--teal); color:#fff; padding:4px 10px; border-radius:999px; font-size:11px; font-weight:700; }
    .tabs { display:flex; gap:8px; margin-bottom:12px; }
    .tab-btn { flex:1; padding:11px; border:none; border-radius:12px; font-weight:700; font-size:13px; cursor:pointer; background:#E2E8F0; color:var(--navy); }
    .tab-btn.active-customer { background:var(--teal); color:#fff; }
    .tab-btn.active-rider { background:var(--orange); color:#fff; }
    .card { background:var(--card); border-radius:14px; padding:14px; margin-bottom:12px; box-shadow:0 2px 8px rgba(13,27,42,0.06); }
    .card h3 { margin:0 0 8px; font-size:15px; }
    .sub { font-size:12px; color:#475569; margin-bottom:10px; }
    .field { width:100%; padding:10px 12px; border:1px solid #CBD5E1; border-radius:10px; margin-bottom:8px; font-size:14px; }
    .btn { width:100%; padding:12px; border:none; border-radius:10px; font-weight:700; font-size:14px; cursor:pointer; color:#fff; background:var(--teal); margin-top:4px; }
    .btn-orange { background:var(--orange); }
    .btn-outline { background:#EFF8F7; color:var(--navy); border:1px solid var(--teal); }
    .stepper { display:flex; justify-content:space-between; margin:12px 0; gap:4px; }
    .step { flex:1; text-align:center; padding:6px 4px; border-radius:8px; font-size:11px; font-weight:600; background:#E2E8F0; color:#64748B; }
    .step.done { background:#D1FAE5; color:var(--emerald); font-weight:700; }
    .row { display:flex; justify-content:space-between; align-items:center; gap:8px; }
    .pill { font-size:11px; padding:4px 8px; border-radius:6px; background:#FEF3C7; color:#B45309; font-weight:700; }
    .hidden { display:none; }
  </style>
</head>
<body>
  <div class="header">
    <div>
      <div style="font-size:16px;font-weight:800;">Quick Delivery • iOS &amp; Android</div>
      <div style="font-size:11px;opacity:0.82;">Shared Firebase: your-firebase-project-id</div>
    </div>
    <span class="badge">iOS PWA Ready</span>
  </div>
  <div class="tabs">
    <button id="tabCustomer" class="tab-btn active-customer" onclick="switchRole('CUSTOMER')">Customer App (iOS)</button>
    <button id="tabRider" class="tab-btn" onclick="switchRole('RIDER')">Rider Partner (iOS)</button>
  </div>
  <div class="card">
    <div class="row">
      <h3 id="activeOrderTitle">Parcel QD-1001 • Pending</h3>
      <span id="stageBadge" class="pill">25% Progress</span>
    </div>
    <div id="stageSummary" class="sub">Waiting for an available rider partner to accept your parcel.</div>
    <div class="stepper">
      <div id="step0" class="step done">1. Pending</div>
      <div id="step1" class="step">2. Assigned</div>
      <div id="step2" class="step">3. In-Transit</div>
      <div id="step3" class="step">4. Delivered</div>
    </div>
    <div id="gpsProofStatus" class="sub" style="color:var(--emerald);font-weight:600;margin-bottom:0;"></div>
  </div>
  <div id="customerSection">
    <div class="card">
      <h3>Book Instant Parcel Delivery (iOS Customer)</h3>
      <div class="sub">Bundle ID: com.aistudio.quickdelivery.customer.ios • 20% Platform Commission / 80% Rider Earning</div>
      <input id="pickupInput" class="field" value="Indiranagar 100ft Road, Bengaluru" placeholder="Pickup Address" />
      <input id="dropInput" class="field" value="Koramangala 4th Block, Bengaluru" placeholder="Dropoff Address" />
      <div class="row" style="margin-bottom:8px;">
        <select id="vehicleSelect" class="field" style="margin-bottom:0;" onchange="recalcFare()">
          <option value="BIKE">2-Wheeler Bike (₹40 + ₹12/km)</option>
          <option value="EV">3-Wheeler EV Cargo (₹60 + ₹16/km)</option>
          <option value="MINI_TRUCK">Mini Truck (₹150 + ₹28/km)</option>
        </select>
        <input id="distanceInput" type="number" class="field" style="width:95px;margin-bottom:0;" value="6.5" min="1" max="100" step="0.5" onchange="recalcFare()" />
      </div>
      <div id="fareSummary" class="sub" style="font-weight:700;color:var(--navy);">
        Total Fare: ₹118.00 • Rider (80%): ₹94.40 • Company (20%): ₹23.60
      </div>
      <button class="btn" onclick="createOrderFromIos()">Book Parcel &amp; Sync</button>
    </div>
  </div>
  <div id="riderSection" class="hidden">
    <div class="card">
      <h3>Rider Partner Console (iOS Rider)</h3>
      <div class="sub">Bundle ID: com.aistudio.quickdelivery.rider.ios • Max Commission Debt Cap: ₹150.00</div>
      <div class="row" style="margin-bottom:10px;">
        <div>
          <div style="font-size:13px;font-weight:700;">Wallet Balance: ₹1,480.00</div>
          <div id="debtLabel" style="font-size:12px;color:#475569;">Commission Debt: ₹90.00 / ₹150.00 Cap</div>
        </div>
        <span class="badge" style="background:var(--emerald);">ONLINE_ACTIVE</span>
      </div>
      <button id="riderAdvanceBtn" class="btn btn-orange" onclick="advanceStageFromRider()">Assign to Rider</button>
      <div class="row" style="margin-top:8px;">
        <label class="btn btn-outline" style="text-align:center;flex:1;">
          iOS Camera Proof
          <input type="file" accept="image/*" capture="environment" style="display:none;" onchange="onIosCameraCaptured(event)" />
        </label>
        <button class="btn btn-outline" style="flex:1;" onclick="captureIosGps()">iOS Live GPS</button>
      </div>
    </div>
  </div>
  <div class="card">
    <h3>How to Install on iPhone / iPad</h3>
    <div class="sub" style="margin-bottom:0;">
      1. Open in <b>Safari on iOS</b>.<br/>
      2. Tap <b>Share → Add to Home Screen</b>.<br/>
      3. Launch <b>Quick Delivery</b> from your iPhone Home Screen in standalone mode for both Customer and Rider workflows.
    </div>
  </div>
  <script>
    const stages = [
      { key:"PENDING", label:"Pending", progress:"25% Progress", summary:"Waiting for an available rider partner to accept your parcel.", nextAction:"Assign to Rider" },
      { key:"ASSIGNED", label:"Assigned", progress:"50% Progress", summary:"Rider assigned and heading to pickup location.", nextAction:"Start In-Transit" },
      { key:"IN_TRANSIT", label:"In-Transit", progress:"75% Progress", summary:"Parcel picked up and on the way to destination.", nextAction:"Mark Delivered" },
      { key:"DELIVERED", label:"Delivered", progress:"100% Completed", summary:"Parcel delivered and verified at destination.", nextAction:"Completed" }
    ];
    let currentStageIdx = 0;
    let currentOrderCode = "QD-1001";
    function switchRole(role) {
      const isCust = role === "CUSTOMER";
      document.getElementById("customerSection").classList.toggle("hidden", !isCust);
      document.getElementById("riderSection").classList.toggle("hidden", isCust);
      document.getElementById("tabCustomer").className = isCust ? "tab-btn active-customer" : "tab-btn";
      document.getElementById("tabRider").className = !isCust ? "tab-btn active-rider" : "tab-btn";
    }
    function recalcFare() {
      const vehicle = document.getElementById("vehicleSelect").value;
      const dist = parseFloat(document.getElementById("distanceInput").value) || 5.0;
      let base = 40, perKm = 12;
      if (vehicle === "EV") { base = 60; perKm = 16; }
      if (vehicle === "MINI_TRUCK") { base = 150; perKm = 28; }
      const total = base + dist * perKm;
      const comm = total * 0.20;
      const rider = total - comm;
      document.getElementById("fareSummary").textContent =
        "Total Fare: ₹" + total.toFixed(2) + " • Rider (80%): ₹" + rider.toFixed(2) + " • Company (20%): ₹" + comm.toFixed(2);
    }
    function renderStage() {
      const st = stages[currentStageIdx];
      document.getElementById("activeOrderTitle").textContent = "Parcel " + currentOrderCode + " • " + st.label;
      document.getElementById("stageBadge").textContent = st.progress;
      document.getElementById("stageSummary").textContent = st.summary;
      for (let i = 0; i < 4; i++) {
        document.getElementById("step" + i).className = i <= currentStageIdx ? "step done" : "step";
      }
      const btn = document.getElementById("riderAdvanceBtn");
      btn.textContent = st.nextAction;
      btn.disabled = currentStageIdx >= 3;
    }
    function createOrderFromIos() {
      currentOrderCode = "QD-" + Math.floor(1000 + Math.random() * 9000);
      currentStageIdx = 0;
      renderStage();
      document.getElementById("gpsProofStatus").textContent = "Booked " + currentOrderCode + " on iOS Customer App • Ready for Rider assignment";
    }
    function advanceStageFromRider() {
      if (currentStageIdx < 3) {
        currentStageIdx++;
        renderStage();
        document.getElementById("gpsProofStatus").textContent =
          "Updated " + currentOrderCode + " to " + stages[currentStageIdx].label + " from iOS Rider Partner App";
      }
    }
    function onIosCameraCaptured(event) {
      const file = event.target.files && event.target.files[0];
      if (file) {
        document.getElementById("gpsProofStatus").textContent =
          "iOS Camera Proof Verified: " + file.name + " (" + Math.round(file.size / 1024) + " KB)";
      }
    }
    function captureIosGps() {
      if (!navigator.geolocation) {
        document.getElementById("gpsProofStatus").textContent = "Geolocation API unavailable in this browser.";
        return;
      }
      navigator.geolocation.getCurrentPosition(
        function(pos) {
          document.getElementById("gpsProofStatus").textContent =
            "iOS Live GPS Synced: " + pos.coords.latitude.toFixed(5) + ", " + pos.coords.longitude.toFixed(5);
        },
        function() {
          document.getElementById("gpsProofStatus").textContent =
            "Grant iOS Safari Location permission for live coordinates.";
        }
      );
    }
  </script>
</body>
</html>
""".trimIndent()
}
