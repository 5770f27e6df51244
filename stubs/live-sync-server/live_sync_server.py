#!/usr/bin/env python3
"""Stand-in for the project's live-sync server: the hosts in MultiPhoneLiveSyncManager.LIVE_SYNC_ENDPOINTS,
which exist nowhere. It answers what the app's sync code sends (data/cloud/SingleSyncCycleBlock.kt and the
sign-up e-mail OTP calls), keeping the state in memory for as long as it runs. Python 3 standard library only.

    python3 live_sync_server.py [--host 127.0.0.1] [--port 8787] [-v]

Point the app at it with -Dquickdelivery.liveSyncUrl=http://127.0.0.1:8787/api/live-sync.

POST /api/live-sync           a phone's state in, the merged state of all phones out (see handle_sync)
GET  /api/live-sync           {ok, orders, resetEpochMs}
POST /api/auth/send-otp, /api/auth/send-email-otp      issue a 6-digit code for {email} and print the
                                                       e-mail it would send (no e-mail is delivered)
POST /api/auth/verify-otp, /api/auth/verify-email-otp  check {email, otp}; a code passes once
Every POST is checked against the X-QD-Sync-Sig header the app computes
(QuickDeliverySecurityGuard.computeSyncIntegritySignature: HMAC-SHA256 of "deviceId|ROLE|ts").
"""
import argparse
import hashlib
import hmac
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEEN_WINDOW_MS = 60_000       # a phone counts as connected this long after its last sync
OTP_TTL_MS = 10 * 60_000
OTP_MAX_TRIES = 5
STATUS_RANK = {"SEARCHING_RIDER": 1, "RIDER_ASSIGNED": 2, "ARRIVED_AT_PICKUP": 3, "PICKED_UP": 4,
               "IN_TRANSIT": 5, "DELIVERED": 6, "CANCELLED": 7}   # MultiPhoneLiveSyncManager.statusRank

# Payload lists: key -> (id field, the item's own update time field, or None: the last change wins).
# orderRatings' updatedAtEpochMs is the export time, not an edit time, so it is not used.
LISTS = {
    "riderRegistrations": ("riderKey", "updatedAtEpochMs"),
    "promoCoupons": ("code", "updatedAtEpochMs"),
    "withdrawalRequests": ("requestId", "updatedAtEpochMs"),
    "supportTickets": ("ticketId", "updatedAtEpochMs"),
    "codSettlements": ("settlementId", "updatedAtEpochMs"),
    "disputeRecords": ("disputeId", "updatedAtEpochMs"),
    "riderDocExpiries": ("riderId", "updatedAtEpochMs"),
    "orderTimelineEvents": ("eventId", "createdAtEpochMs"),
    "unreachableByOrder": ("orderId", "updatedAtEpochMs"),
    "b2bAccounts": ("accountId", "updatedAtEpochMs"),
    "orderRatings": ("orderId", None),
    "chatMessages": ("messageId", "createdAtEpochMs"),
    "sosAlerts": ("alertId", None),    # a resolved alert stays resolved (merge_list)
}


def now_ms():
    return int(time.time() * 1000)


class State:
    def __init__(self, sync_key, verbose):
        self.lock = threading.Lock()
        self.sync_key = sync_key.encode()
        self.verbose = verbose
        self.epoch = now_ms()          # non-zero from the start: a new phone takes it over without clearing
        self.devices = {}              # deviceId -> {deviceId, role, deviceModel, lastSeenEpochMs}
        self.device_epoch = {}         # deviceId -> the reset epoch that phone was last answered
        self.otps = {}                 # email -> [code, expiresAtMs, wrong tries]
        self.stats = {"syncRequests": 0, "badSignatureRequests": 0, "blockedFakeOrders": 0, "resets": 0}
        self.clear()

    def clear(self):
        self.orders = {}               # orderId -> order JSON as the app serialises it (proofs inside)
        self.lists = {key: {} for key in LISTS}
        self.flags = None              # remoteFeatureFlags
        self.wait_timers = {}          # orderId -> start epoch ms (earliest wins, as in the app)
        self.coords = {}               # orderId -> {lat, lng}
        self.sent = {}                 # (deviceId, kind, id) -> what that phone sent last time

    def signature_ok(self, headers, device_id):
        role = headers.get("X-QD-App-Role", "").strip().upper()
        canonical = f"{device_id.strip()}|{role}|{headers.get('X-QD-Sync-Ts', '')}"
        expected = hmac.new(self.sync_key, canonical.encode(), hashlib.sha256).hexdigest()
        return hmac.compare_digest(expected, headers.get("X-QD-Sync-Sig", ""))

    def changed(self, device, kind, key, item):
        """True when this phone sends something else for this item than it did last time: an edit
        or news it merged, not a stale copy it keeps re-sending."""
        fp = json.dumps(item, sort_keys=True)
        prev = self.sent.get((device, kind, key))
        self.sent[(device, kind, key)] = fp
        return fp != prev

    def merge_list(self, device, kind, items):
        id_field, time_field = LISTS[kind]
        store = self.lists[kind]
        for item in items or []:
            key = str(item.get(id_field, "")).strip() if isinstance(item, dict) else ""
            if not key:
                continue
            changed = self.changed(device, kind, key, {k: v for k, v in item.items() if k != "updatedAtEpochMs"}
                                   if time_field is None else item)
            old = store.get(key)
            if old is None:
                store[key] = item
            elif time_field and item.get(time_field, 0) != old.get(time_field, 0):
                if item.get(time_field, 0) > old.get(time_field, 0):
                    store[key] = item
            elif changed:
                store[key] = item
            if kind == "sosAlerts" and old is not None and old.get("isResolved"):
                store[key]["isResolved"] = True

    def merge_order(self, device, order):
        oid = str(order.get("orderId", "")).strip()
        if not oid:
            return
        changed = self.changed(device, "orders", oid, order)
        old = self.orders.get(oid)
        if old is None:
            self.orders[oid] = order
            return
        rank = lambda o: STATUS_RANK.get(o.get("orderStatus"), 0)
        rejected = list(dict.fromkeys((old.get("rejectedByRiderIds") or []) + (order.get("rejectedByRiderIds") or [])))
        # A rider's rejection reopens an order not yet picked up (the app's own rule in SingleSyncCycleBlock).
        reopened = len(rejected) > len(old.get("rejectedByRiderIds") or []) and rank(old) <= 3
        if reopened or rank(order) > rank(old) or (rank(order) == rank(old) and changed):
            for proof in ("pickupProof", "deliveryProof"):
                if proof in old and proof not in order:
                    order[proof] = old[proof]
            old = self.orders[oid] = order
        old["rejectedByRiderIds"] = rejected

    def handle_sync(self, body):
        device = str(body.get("deviceId", "")).strip()
        reset = body.get("resetEpochMs")
        if isinstance(reset, (int, float)) and reset > self.epoch:
            self.clear()
            self.epoch = int(reset)
            self.stats["resets"] += 1
            print(f"reset by {device} ({body.get('role')}): new epoch {self.epoch}", flush=True)
        self.devices[device] = {"deviceId": device, "role": str(body.get("role", "UNIFIED")),
                                "deviceModel": str(body.get("deviceModel", "")), "lastSeenEpochMs": now_ms()}
        # A phone answered under an older epoch still holds the cleared state: it clears when it reads
        # the new epoch in this answer, so what it sends now is not taken in.
        if self.device_epoch.get(device, self.epoch) == self.epoch:
            for order in body.get("orders") or []:
                if isinstance(order, dict):
                    self.merge_order(device, order)
            for kind in LISTS:
                self.merge_list(device, kind, body.get(kind))
            flags = body.get("remoteFeatureFlags")
            if isinstance(flags, dict) and (self.flags is None or
                                            flags.get("updatedAtEpochMs", 0) > self.flags.get("updatedAtEpochMs", 0)):
                self.flags = flags
            for oid, start in (body.get("waitTimerStartByOrder") or {}).items():
                if isinstance(start, (int, float)) and start > 0 and start < self.wait_timers.get(oid, float("inf")):
                    self.wait_timers[oid] = start
            for oid, coord in (body.get("riderLiveCoordsByOrder") or {}).items():
                if isinstance(coord, dict) and self.changed(device, "coords", oid, coord):
                    self.coords[oid] = coord
        self.device_epoch[device] = self.epoch
        self.stats["syncRequests"] += 1
        seen_after = now_ms() - SEEN_WINDOW_MS
        answer = {"ok": True, "resetEpochMs": self.epoch, "serverTimeMs": now_ms(),
                  "orders": list(reversed(list(self.orders.values()))),   # newest first, as the app lists them
                  "waitTimerStartByOrder": self.wait_timers, "riderLiveCoordsByOrder": self.coords,
                  "connectedDevices": [d for d in self.devices.values() if d["lastSeenEpochMs"] >= seen_after],
                  "securityStats": dict(self.stats)}
        answer.update({kind: list(store.values()) for kind, store in self.lists.items()})
        if self.flags is not None:
            answer["remoteFeatureFlags"] = self.flags
        return 200, answer

    def send_otp(self, body):
        email = str(body.get("email", "")).strip().lower()
        if "@" not in email:
            return 400, {"ok": False, "error": "A valid e-mail address is required."}
        code = f"{secrets.randbelow(1_000_000):06d}"
        self.otps[email] = [code, now_ms() + OTP_TTL_MS, 0]
        print(f"--- e-mail (stand-in: printed, not delivered) ---\nTo: {email}\nSubject: Your sign-up code\n\n"
              f"Your sign-up verification code is {code}. It expires in {OTP_TTL_MS // 60_000} minutes.\n---", flush=True)
        return 200, {"ok": True, "message": f"Verification code sent to {email}."}

    def verify_otp(self, body):
        email = str(body.get("email", "")).strip().lower()
        otp = "".join(ch for ch in str(body.get("otp", "")) if ch.isdigit())
        entry = self.otps.get(email)
        if entry is None or entry[1] < now_ms():
            self.otps.pop(email, None)
            return 400, {"ok": False, "error": "No valid code for this e-mail. Request a new one."}
        if not hmac.compare_digest(entry[0], otp):
            entry[2] += 1
            if entry[2] >= OTP_MAX_TRIES:
                del self.otps[email]
            return 400, {"ok": False, "error": "Invalid OTP."}
        del self.otps[email]           # used up
        return 200, {"ok": True, "message": f"{email} verified."}


POST_ROUTES = {"/api/live-sync": State.handle_sync,
               "/api/auth/send-otp": State.send_otp, "/api/auth/send-email-otp": State.send_otp,
               "/api/auth/verify-otp": State.verify_otp, "/api/auth/verify-email-otp": State.verify_otp}


class Handler(BaseHTTPRequestHandler):
    state = None

    def reply(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] != "/api/live-sync":
            return self.reply(404, {"ok": False, "error": "Not found"})
        with self.state.lock:
            self.reply(200, {"ok": True, "resetEpochMs": self.state.epoch,
                             "orders": list(reversed(list(self.state.orders.values())))})

    def do_POST(self):
        route = POST_ROUTES.get(self.path.split("?")[0])
        if route is None:
            return self.reply(404, {"ok": False, "error": "Not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            assert isinstance(body, dict)
        except (ValueError, AssertionError):
            return self.reply(400, {"ok": False, "error": "Body is not a JSON object"})
        with self.state.lock:
            if not self.state.signature_ok(self.headers, str(body.get("deviceId", ""))):
                self.state.stats["badSignatureRequests"] += 1
                self.state.stats["blockedFakeOrders"] += len(body.get("orders") or [])
                return self.reply(401, {"ok": False, "error": "Bad or missing X-QD-Sync-Sig"})
            code, answer = route(self.state, body)
        self.reply(code, answer)

    def log_message(self, fmt, *args):
        if self.state.verbose:
            super().log_message(fmt, *args)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's live-sync server.")
    ap.add_argument("--host", default="127.0.0.1", help="bind address (default 127.0.0.1)")
    ap.add_argument("--port", type=int, default=8787, help="port (default 8787)")
    ap.add_argument("--sync-key", default="SYNC_GUARD_SECRET_PLACEHOLDER",
                    help="HMAC key of X-QD-Sync-Sig (the app's, QuickDeliverySecurityGuard)")
    ap.add_argument("-v", "--verbose", action="store_true", help="log every request to stderr")
    args = ap.parse_args()
    Handler.state = State(args.sync_key, args.verbose)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"live-sync stand-in on http://{args.host}:{server.server_port}/api/live-sync "
          f"(reset epoch {Handler.state.epoch})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
