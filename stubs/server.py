#!/usr/bin/env python3
"""Stand-in for the Road Safety server (the user's own HTTPS server, paths /v1/...).

A small working server for runs and tests on this machine: Python's standard library only, all
state in memory. It serves HTTPS with a self-signed certificate for localhost that it makes at
start with openssl, and prints its base address and the certificate's path first.

    python3 stubs/server.py [PORT] [CERT_DIR]     (PORT 0 or none picks a free port)

A client trusts the printed certificate (the tests build an SSL socket factory from it). Errors
are JSON {"error": "..."} with a 4xx status. Every path but /v1/health and /v1/register needs the
bearer token that /v1/register gave; tokens last 30 days. There is no push sender and no
ambulance dispatch; SMS jobs are handed to the owner's phone, which sends them itself.
"""
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import tempfile
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TOKEN_DAYS = 30
FALLBACK_AFTER_S = 120
MAX_CONTACTS = 5
DIAGNOSTIC_DAYS = 30

lock = threading.Lock()
accounts = {}        # account id -> {id, phone, install, secret, invitation, contacts, push}
tokens = {}          # token -> (account id, expiry)
subscriptions = {}   # id -> {id, owner, follower, approved}
incidents = {}       # id -> {id, owner, received, body, state, responded, jobs, phone_fallback}
jobs = {}            # id -> {id, incident, phone, text, state}
diagnostics = []     # (received, account id, report)


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def normalize(raw):
    """Reads a number the way the app's PhoneNumbers does: strict E.164, bare Indian mobiles +91."""
    p = re.sub(r"[\s()-]", "", str(raw or ""))
    if re.fullmatch(r"[6-9][0-9]{9}", p):
        p = "+91" + p
    if not re.fullmatch(r"\+[1-9][0-9]{7,14}", p):
        raise Refused(400, "Use a valid international phone number (+91…)")
    return p


def approved_followers(owner):
    return [s for s in subscriptions.values() if s["owner"] == owner and s["approved"]]


def sms_text(incident):
    owner = accounts[incident["owner"]]
    body = incident["body"]
    when = datetime.fromtimestamp(float(body.get("occurred") or incident["received"]), timezone.utc)
    location = body.get("location")
    where = ("Location unavailable." if not isinstance(location, dict) else
             "https://maps.google.com/?q=%s,%s (accuracy %sm)." % (
                 location.get("latitude"), location.get("longitude"), location.get("accuracy_m")))
    return ("Road Safety: possible accident involving %s at %s UTC. %s Nobody answered in the app; "
            "please contact them. Ambulance dispatch not confirmed." % (
                owner["phone"], when.strftime("%Y-%m-%d %H:%M"), where))


def queue_jobs(incident, now):
    """One SMS job per emergency contact: at once with no approved subscriber, else after two
    minutes without a response; never after a response, a resolve or the phone's own fallback."""
    if (incident["jobs"] or incident["test"] or incident["state"] != "open" or incident["responded"]
            or incident["phone_fallback"]):
        return
    if approved_followers(incident["owner"]) and now - incident["received"] < FALLBACK_AFTER_S:
        return
    for phone in accounts[incident["owner"]]["contacts"]:
        job = {"id": str(uuid.uuid4()), "incident": incident["id"], "phone": phone,
               "text": sms_text(incident), "state": "pending"}
        jobs[job["id"]] = job
        incident["jobs"].append(job["id"])


def incident_view(incident, me):
    body = incident["body"]
    mine = incident["owner"] == me
    row = {"id": incident["id"], "mine": mine, "phone": accounts[incident["owner"]]["phone"],
           "occurred": body.get("occurred"), "test": incident["test"], "state": incident["state"],
           "ambulance": "dispatch not connected", "location": body.get("location"),
           "responded": incident["responded"],
           "fallback": [{"phone": jobs[j]["phone"], "state": jobs[j]["state"]} for j in incident["jobs"]]}
    if mine and incident["state"] == "open" and not incident["test"]:
        row["sms_jobs"] = [{"id": j, "phone": jobs[j]["phone"], "text": jobs[j]["text"]}
                           for j in incident["jobs"] if jobs[j]["state"] == "pending"]
    return row


def owned_incident(me, body):
    incident = incidents.get(str(body.get("id", "")))
    if incident is None or incident["owner"] != me:
        raise Refused(404, "No such incident")
    return incident


def handle(method, path, me, body):
    now = time.time()
    if (method, path) == ("GET", "/v1/health"):
        return {"registration": "open", "sms": "sent by the owner's phone",
                "push_configured": False}
    if (method, path) == ("POST", "/v1/register"):
        phone = normalize(body.get("phone"))
        install, secret = str(body.get("install", "")), str(body.get("secret", ""))
        if len(install) < 8 or len(secret) < 32:
            raise Refused(400, "Install id and device secret are required")
        account = next((a for a in accounts.values() if a["install"] == install), None)
        if account is None:
            account = {"id": str(uuid.uuid4()), "phone": phone, "install": install, "secret": secret,
                       "invitation": "%06d" % secrets.randbelow(10 ** 6), "contacts": [], "push": ""}
            accounts[account["id"]] = account
        elif not secrets.compare_digest(account["secret"], secret):
            raise Refused(403, "This install is registered with another device secret")
        elif account["phone"] != phone:
            raise Refused(409, "This install is registered to another number")
        token = secrets.token_urlsafe(32)
        tokens[token] = (account["id"], now + TOKEN_DAYS * 86400)
        return {"account": account["id"], "invitation": account["invitation"], "token": token,
                "expires": int(now + TOKEN_DAYS * 86400)}
    if me is None:
        raise Refused(401, "Register this phone first (missing or expired token)")
    account = accounts[me]
    if (method, path) == ("POST", "/v1/contacts"):
        phones = [normalize(p) for p in body.get("phones") or []]
        if len(phones) > MAX_CONTACTS:
            raise Refused(400, "Choose up to five contacts")
        if account["phone"] in phones:
            raise Refused(400, "Choose someone other than yourself")
        account["contacts"] = list(dict.fromkeys(phones))
        return {"contacts": account["contacts"]}
    if (method, path) == ("POST", "/v1/push-token"):
        account["push"] = str(body.get("token", ""))
        return {"ok": True}
    if (method, path) == ("POST", "/v1/subscribe"):
        phone = normalize(body.get("phone"))
        owner = next((a for a in accounts.values() if a["phone"] == phone
                      and secrets.compare_digest(a["invitation"], str(body.get("invitation", "")))), None)
        if owner is None:
            raise Refused(404, "No account matches that number and pairing code")
        if owner["id"] == me:
            raise Refused(400, "You cannot follow yourself")
        if not any(s["owner"] == owner["id"] and s["follower"] == me for s in subscriptions.values()):
            sid = str(uuid.uuid4())
            subscriptions[sid] = {"id": sid, "owner": owner["id"], "follower": me, "approved": False}
        return {"status": "Request sent; waiting for the owner's approval"}
    if (method, path) == ("GET", "/v1/profile"):
        def rows(key, other):
            return [{"id": s["id"], "phone": accounts[s[other]]["phone"], "approved": int(s["approved"])}
                    for s in subscriptions.values() if s[key] == me]
        return {"phone": account["phone"], "contacts": account["contacts"],
                "subscribers": rows("owner", "follower"), "subscriptions": rows("follower", "owner")}
    if (method, path) == ("POST", "/v1/subscription"):
        sub = subscriptions.get(str(body.get("id", "")))
        if sub is None or me not in (sub["owner"], sub["follower"]):
            raise Refused(404, "No such subscription")
        action = body.get("action")
        if action == "approve" and sub["owner"] == me:
            sub["approved"] = True
        elif action == "remove":
            del subscriptions[sub["id"]]
        else:
            raise Refused(403, "Only the owner approves a subscription")
        return {"ok": True}
    if (method, path) == ("POST", "/v1/incidents"):
        iid = str(body.get("id", ""))
        if not re.fullmatch(r"[0-9a-fA-F-]{36}", iid):
            raise Refused(400, "Incident id must be a UUID")
        existing = incidents.get(iid)
        if existing is not None:
            if existing["owner"] != me:
                raise Refused(409, "Incident id already used")
            return {"id": iid, "state": existing["state"]}
        incidents[iid] = {"id": iid, "owner": me, "received": now, "body": body, "state": "open",
                          "test": body.get("test") is not False, "responded": False, "jobs": [],
                          "phone_fallback": bool(body.get("phone_fallback_attempted"))}
        queue_jobs(incidents[iid], now)
        return {"id": iid, "state": "open"}
    if (method, path) == ("GET", "/v1/incidents"):
        followed = {s["owner"] for s in subscriptions.values() if s["follower"] == me and s["approved"]}
        rows = []
        for incident in sorted(incidents.values(), key=lambda i: i["received"], reverse=True):
            if incident["owner"] == me or incident["owner"] in followed:
                queue_jobs(incident, now)
                rows.append(incident_view(incident, me))
        return {"incidents": rows}
    if (method, path) == ("POST", "/v1/respond"):
        incident = incidents.get(str(body.get("id", "")))
        if incident is None or not any(s["owner"] == incident["owner"] and s["follower"] == me
                                       and s["approved"] for s in subscriptions.values()):
            raise Refused(404, "No such incident among the people you follow")
        if incident["state"] != "open":
            raise Refused(409, "Incident already closed")
        incident["responded"] = True
        return {"ok": True}
    if (method, path) == ("POST", "/v1/resolve"):
        owned_incident(me, body)["state"] = "resolved"
        return {"ok": True}
    if (method, path) == ("POST", "/v1/sms/claim"):
        job = jobs.get(str(body.get("id", "")))
        if job is None or incidents[job["incident"]]["owner"] != me:
            raise Refused(404, "No such SMS job")
        if job["state"] != "pending":
            raise Refused(409, "SMS job already claimed")
        job["state"] = "claimed"
        return {"id": job["id"], "phone": job["phone"], "text": job["text"]}
    if (method, path) == ("POST", "/v1/sms/result"):
        job = jobs.get(str(body.get("id", "")))
        if job is None or incidents[job["incident"]]["owner"] != me:
            raise Refused(404, "No such SMS job")
        if body.get("state") not in ("phone_sent", "phone_failed", "delivery_unknown"):
            raise Refused(400, "Unknown SMS state")
        job["state"] = body["state"]
        return {"ok": True}
    if (method, path) == ("POST", "/v1/diagnostics"):
        diagnostics[:] = [d for d in diagnostics if now - d[0] < DIAGNOSTIC_DAYS * 86400]
        diagnostics.append((now, me, body))
        return {"ok": True, "kept_days": DIAGNOSTIC_DAYS,
                "reports": sum(1 for d in diagnostics if d[1] == me)}
    raise Refused(404, "Unknown path")


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, value):
        data = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self, method):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            except ValueError:
                raise Refused(400, "Body must be JSON")
            auth = self.headers.get("Authorization", "")
            with lock:
                held = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
                me = held[0] if held and held[1] > time.time() else None
                result = handle(method, self.path, me, body if isinstance(body, dict) else {})
            self.reply(200, result)
        except Refused as refused:
            self.reply(refused.status, {"error": str(refused)})

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    folder = sys.argv[2] if len(sys.argv) > 2 else tempfile.mkdtemp(prefix="road-server-")
    os.makedirs(folder, exist_ok=True)
    cert, key = os.path.join(folder, "localhost.pem"), os.path.join(folder, "localhost-key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-keyout", key, "-out", cert, "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"],
                   check=True, capture_output=True)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("https://localhost:%d" % server.server_address[1], flush=True)
    print(cert, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
