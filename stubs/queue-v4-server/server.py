#!/usr/bin/env python3
"""STAND-IN for the queue server of the v4 ticket kiosk (layout/queue_v4/WebAPI.kt).

The real queue server is not served here, so this plain stand-in on 127.0.0.1 answers the same
calls.  Every answer is computed from the folder given with --root and from what the kiosks sent
(registrations, tickets, call-assist requests); nothing is canned.  The licence lookup
GET /api/devices/{id} always refuses (404): this stand-in grants no licence.

    python3 stubs/queue-v4-server/server.py --port 8090 --root <folder> [--mqtt-port 1883]

Folder (see README.md next to this file):
    <root>/goQueue.json      the operator's kiosk config (served as /goQueue.json)
    <root>/status.json       optional: service/remote/break/sufficient/callAssist flags (0/1) and
                             "quota", the most tickets a day before queuingQuota is reported
    <root>/printer.json      optional: {"state": "ok"|"failure"|"off", "delaySeconds": 1}
    <root>/img/...           logo, background and icons the config names (any file is served)
    <root>/devices.json      written here: registrations (POST api/devices) and licence lookups
    <root>/tickets.json      written here: every ticket issued
    <root>/assist.jsonl      written here: one line per call-assist request

Endpoints:
    GET  /goQueue.json
    GET  /api/devices/{id}                         always 404 (licence refused)
    POST /api/devices                              records the device
    POST /api/v3/requestTicket                     the next number for the period and category
    POST /api/call-assist
    POST /service.ashx?action=checkSystemStatus&version=..
    GET  any other file under <root>
After a ticket it publishes the print result over MQTT (cmd/queue/<id>/show-print-finish or
show-print-failure, with the ticket's token); on a status change it publishes
dt/queue/<id>/system-status to every kiosk it has seen.  <id> is the kiosk's ANDROID_ID from the
User-Agent header ("... [ID]"), cut to 22 characters as the kiosk's MQTT client id is.
"""

import argparse
import datetime
import json
import mimetypes
import os
import posixpath
import re
import socket
import struct
import sys
import threading
import time
import urllib.parse
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
WRITTEN = {"devices.json", "tickets.json", "assist.jsonl", "status.json", "printer.json"}
FLAGS = ("service", "remote", "break", "sufficient", "callAssist")
FLAG_DEFAULTS = {"service": 1, "remote": 0, "break": 0, "sufficient": 0, "callAssist": 0}


def now():
    return datetime.datetime.now()


# ---- MQTT 3.1.1 publish (QoS 0), standard library only ---------------------------------------
def _varlen(n):
    out = bytearray()
    while True:
        b = n % 128
        n //= 128
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def _mstr(s):
    b = s.encode("utf-8")
    return struct.pack("!H", len(b)) + b


def mqtt_publish(host, port, topic, payload):
    body = _mstr("MQTT") + bytes([4, 0x02]) + struct.pack("!H", 30) + _mstr("queue-v4-stand-in-%d" % os.getpid())
    with socket.create_connection((host, port), timeout=5) as s:
        s.sendall(bytes([0x10]) + _varlen(len(body)) + body)
        ack = s.recv(4)
        if len(ack) < 4 or ack[0] != 0x20 or ack[3] != 0:
            raise IOError("MQTT connect refused: %r" % ack)
        pub = _mstr(topic) + payload.encode("utf-8")
        s.sendall(bytes([0x30]) + _varlen(len(pub)) + pub)
        s.sendall(bytes([0xE0, 0]))


class Server:
    def __init__(self, root, mqtt_host, mqtt_port):
        self.root = os.path.abspath(root)
        self.mqtt = (mqtt_host, mqtt_port)
        self.kiosks = set()      # MQTT ids of the kiosks seen
        self.last_status = None

    # ---- folder ----------------------------------------------------------------------------
    def path(self, name):
        return os.path.join(self.root, name)

    def load(self, name, default):
        p = self.path(name)
        if not os.path.exists(p):
            return default
        with open(p, encoding="utf-8") as f:
            return json.load(f)

    def save(self, name, data):
        tmp = self.path(name) + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(data, f, indent=2, ensure_ascii=False)
        os.replace(tmp, self.path(name))

    def config(self):
        return self.load("goQueue.json", {})

    def tickets_today(self):
        day = now().strftime("%Y-%m-%d")
        return [t for t in self.load("tickets.json", []) if t["day"] == day]

    # ---- status ----------------------------------------------------------------------------
    def status(self):
        st = self.load("status.json", {})
        flags = {k: 1 if int(st.get(k, FLAG_DEFAULTS[k])) else 0 for k in FLAGS}
        quota = st.get("quota")
        flags["queuingQuota"] = 1 if quota is not None and len(self.tickets_today()) >= int(quota) else 0
        return flags

    def publish(self, topic, payload):
        try:
            mqtt_publish(self.mqtt[0], self.mqtt[1], topic, payload)
            log("MQTT %s %s" % (topic, payload[:160]))
        except OSError as e:
            log("MQTT %s not sent: %s" % (topic, e))

    def publish_status(self, kiosks):
        payload = json.dumps({"systemStatus": self.status(), "actionId": uuid.uuid4().hex})
        for k in kiosks:
            self.publish("dt/queue/%s/system-status" % k, payload)

    def watch_status(self):
        """Publishes the status to every kiosk seen whenever status.json or the ticket count
        changes it."""
        while True:
            with LOCK:
                st = self.status()
                kiosks = sorted(self.kiosks)
            if st != self.last_status:
                self.last_status = st
                self.publish_status(kiosks)
            time.sleep(1)

    def saw(self, kiosk):
        if kiosk and kiosk not in self.kiosks:
            self.kiosks.add(kiosk)
            threading.Thread(target=self.publish_status, args=([kiosk],), daemon=True).start()

    # ---- devices (licence always refused) --------------------------------------------------
    def licence(self, device_id):
        with LOCK:
            d = self.load("devices.json", {})
            rec = d.setdefault(device_id, {})
            rec["licenceLookups"] = rec.get("licenceLookups", 0) + 1
            rec["lastLookup"] = now().isoformat(timespec="seconds")
            self.save("devices.json", d)
        return 404, {"error": "device not licensed", "deviceId": device_id}

    def register(self, body):
        device_id = str(body.get("deviceId") or "")
        if not device_id:
            return 400, {"error": "deviceId missing"}
        with LOCK:
            d = self.load("devices.json", {})
            rec = d.setdefault(device_id, {})
            rec.update({"name": body.get("name"), "ipAddress": body.get("ipAddress"),
                        "acPower": body.get("acPower"),
                        "registeredAt": now().isoformat(timespec="seconds")})
            rec["registrations"] = rec.get("registrations", 0) + 1
            self.save("devices.json", d)
        return 201, {"deviceId": device_id, "registrations": rec["registrations"]}

    # ---- tickets ---------------------------------------------------------------------------
    @staticmethod
    def codes(categories):
        for c in categories or []:
            yield c["code"]
            yield from Server.codes(c.get("subCategories"))

    @staticmethod
    def find_category(categories, code):
        for c in categories or []:
            if c["code"] == code:
                return c
            sub = Server.find_category(c.get("subCategories"), code)
            if sub:
                return sub
        return None

    def request_ticket(self, body, kiosk):
        cfg = self.config()
        q = cfg.get("queue", {})
        try:
            pax = int(body.get("ppl"))
        except (TypeError, ValueError):
            pax = 0
        period = next((p for p in q.get("periods", []) if p["code"] == body.get("period")), None)
        roots = [c for c in q.get("queueCategories", []) if period and c["code"] in period["categories"]]
        leaf = self.find_category(roots, body.get("category"))
        qtype = next((t for t in q.get("queueTypes", []) if t["min"] <= pax <= t["max"]), None)
        with LOCK:
            st = self.status()
            if not st["service"]:
                return {"response": "sys-service-disabled", "printData": None, "ticketData": None}
            if st["queuingQuota"]:
                return {"response": "sys-quota-exceeded", "printData": None, "ticketData": None}
            if period is None:
                return {"response": "sys-invalid-period", "printData": None, "ticketData": None}
            if leaf is None or leaf.get("subCategories"):
                return {"response": "sys-invalid-category", "printData": None, "ticketData": None}
            if qtype is None or pax > int(q.get("maxRequest", pax)):
                return {"response": "sys-invalid-pax", "printData": None, "ticketData": None}
            day = now().strftime("%Y-%m-%d")
            all_tickets = self.load("tickets.json", [])
            same = [t for t in all_tickets if t["day"] == day and t["period"] == period["code"]
                    and t["category"] == leaf["code"]]
            number = len(same) + 1
            stamp = now().isoformat(timespec="seconds")
            ticket = {
                "id": uuid.uuid4().hex, "source": str(body.get("source") or "client"),
                "group": int(qtype["group"]), "pax": pax, "tel": str(body.get("tel") or ""),
                "fullTicketNo": "%s%03d" % (qtype["prefix"], number),
                "speechTicketNo": "%s %d" % (qtype["prefix"], number),
                "specialrequest": str(body.get("specialrequest") or ""),
                "called": False, "calltime": "", "seated": False, "seattime": "",
                "skipped": False, "skiptime": "", "skippedonline": False, "skiponlinetime": "",
                "memberId": "", "slot": 0, "pos": len(self.tickets_today()) + 1,
                "ivrscallstatus": "", "remotequeueid": 0, "timestamp": stamp,
            }
            token = uuid.uuid4().hex
            all_tickets.append({"day": day, "period": period["code"], "category": leaf["code"],
                                "kiosk": kiosk, "token": token, "ticket": ticket})
            self.save("tickets.json", all_tickets)
        threading.Thread(target=self.print_ticket, args=(kiosk, token, ticket, cfg), daemon=True).start()
        return {"response": "success", "printData": {"token": token}, "ticketData": ticket}

    def print_ticket(self, kiosk, token, ticket, cfg):
        printer = self.load("printer.json", {})
        state = printer.get("state", "ok")
        time.sleep(float(printer.get("delaySeconds", 1)))
        if state == "off" or not kiosk:
            log("print result of %s not reported (printer %s, kiosk %r)" % (ticket["fullTicketNo"], state, kiosk))
            return
        key, action = ("sys-print-finish", "show-print-finish") if state == "ok" \
            else ("sys-print-failure", "show-print-failure")
        label = cfg.get("labels", {}).get(key)
        no = ticket["fullTicketNo"]
        if label:
            msg = {k: str(label.get(k, "")).replace("{ticket}", no) for k in ("en", "tc", "sc")}
        else:
            text = ("Ticket %s printed" if state == "ok" else "Ticket %s not printed") % no
            msg = {"en": text, "tc": text, "sc": text}
        payload = {"printJob": {"source": ticket["source"], "token": token, "ticketData": ticket,
                                "printMsg": msg}, "actionId": uuid.uuid4().hex}
        self.publish("cmd/queue/%s/%s" % (kiosk, action), json.dumps(payload))

    def call_assist(self, kiosk):
        with LOCK, open(self.path("assist.jsonl"), "a", encoding="utf-8") as f:
            f.write(json.dumps({"kiosk": kiosk, "at": now().isoformat(timespec="seconds")}) + "\n")
        return 200, {"result": "success"}


def log(msg):
    sys.stderr.write("[queue-v4-stand-in] %s\n" % msg)
    sys.stderr.flush()


def make_handler(srv):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *args):
            log("%s %s" % (self.address_string(), fmt % args))

        def kiosk(self):
            m = re.search(r"\[([^\]]+)\]\s*$", self.headers.get("User-Agent", ""))
            return m.group(1)[:22] if m else None

        def body(self):
            n = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(n) if n else b""
            try:
                return json.loads(raw) if raw else {}
            except ValueError:
                return {}

        def send_json(self, code, data):
            raw = json.dumps(data).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

        def do_GET(self):
            srv.saw(self.kiosk())
            path = urllib.parse.urlparse(self.path).path
            m = re.fullmatch(r"/api/devices/([^/]+)", path)
            if m:
                return self.send_json(*srv.licence(urllib.parse.unquote(m.group(1))))
            rel = posixpath.normpath(urllib.parse.unquote(path)).lstrip("/")
            full = os.path.join(srv.root, rel)
            if not rel or rel.startswith("..") or rel in WRITTEN or not os.path.isfile(full):
                return self.send_json(404, {"error": "not found", "path": path})
            with open(full, "rb") as f:
                raw = f.read()
            self.send_response(200)
            self.send_header("Content-Type", mimetypes.guess_type(full)[0] or "application/octet-stream")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

        def do_POST(self):
            kiosk = self.kiosk()
            srv.saw(kiosk)
            url = urllib.parse.urlparse(self.path)
            query = urllib.parse.parse_qs(url.query)
            body = self.body()
            if url.path == "/api/devices":
                return self.send_json(*srv.register(body))
            if url.path == "/api/v3/requestTicket":
                return self.send_json(200, srv.request_ticket(body, kiosk))
            if url.path == "/api/call-assist":
                return self.send_json(*srv.call_assist(kiosk))
            if url.path == "/service.ashx" and query.get("action") == ["checkSystemStatus"]:
                with LOCK:
                    return self.send_json(200, {"systemStatus": srv.status()})
            self.send_json(404, {"error": "not found", "path": url.path})

    return Handler


def main():
    ap = argparse.ArgumentParser(description="Stand-in queue v4 server (127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=8090)
    ap.add_argument("--root", required=True, help="folder holding goQueue.json (see README.md)")
    ap.add_argument("--mqtt-host", default="127.0.0.1")
    ap.add_argument("--mqtt-port", type=int, default=1883)
    a = ap.parse_args()
    srv = Server(a.root, a.mqtt_host, a.mqtt_port)
    threading.Thread(target=srv.watch_status, daemon=True).start()
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), make_handler(srv))
    log("serving %s on http://127.0.0.1:%d/ (MQTT %s:%d)" % (srv.root, a.port, a.mqtt_host, a.mqtt_port))
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
