#!/usr/bin/env python3
"""Stand-in for the queue server of the older ticket kiosk (not the real server).

Python 3, standard library only, on 127.0.0.1. Every answer is computed from the folder given
(goqueue.json, goqueue_customization.json, images/) and from what the kiosks sent:

  python3 server.py --port 8090 --root FOLDER [--mqtt-port 1883] [--print-delay 1]
  python3 server.py example FOLDER          # writes an example folder

After each ticket the slip is "printed" to FOLDER/printed/<ticket>.txt and the result is reported
over MQTT as {"action":"printFinish"|"printFailure","token":...,"printMsg":[...]} on wo/gq/client
(MQTT 3.1.1, QoS 0, spoken here directly), when --mqtt-port is given.
"""
import argparse
import json
import os
import socket
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PRINT_TOPIC = "wo/gq/client"


# --- minimal MQTT publisher -------------------------------------------------------------------

def _mqtt_str(s):
    b = s.encode("utf-8")
    return struct.pack("!H", len(b)) + b


def _mqtt_packet(kind, body):
    n, length = len(body), b""
    while True:
        byte, n = n % 128, n // 128
        length += bytes([byte | (0x80 if n else 0)])
        if not n:
            return bytes([kind]) + length + body


def mqtt_publish(host, port, topic, payload):
    """CONNECT (clean session), PUBLISH at QoS 0, DISCONNECT."""
    with socket.create_connection((host, port), timeout=5) as s:
        client_id = "queue-server-%d" % os.getpid()
        s.sendall(_mqtt_packet(0x10, _mqtt_str("MQTT") + bytes([4, 2]) + struct.pack("!H", 30) + _mqtt_str(client_id)))
        ack = s.recv(4)
        if len(ack) < 4 or ack[0] != 0x20 or ack[3] != 0:
            raise OSError("broker refused the connection: %r" % ack)
        s.sendall(_mqtt_packet(0x30, _mqtt_str(topic) + payload.encode("utf-8")))
        s.sendall(bytes([0xE0, 0]))


# --- queue state --------------------------------------------------------------------------------

def _version_tuple(v):
    out = []
    for part in str(v).split("."):
        digits = "".join(c for c in part if c.isdigit())
        out.append(int(digits) if digits else 0)
    return tuple((out + [0, 0, 0])[:3])


class Queue:
    def __init__(self, root, mqtt, print_delay):
        self.root = root
        self.mqtt = mqtt
        self.print_delay = print_delay
        self.lock = threading.Lock()
        self.counters = {}      # group prefix -> last number given
        self.waiting = []       # tickets given, in order
        self.quota_reported = False

    def config(self):
        with open(os.path.join(self.root, "goqueue.json"), encoding="utf-8") as f:
            return json.load(f)

    def group_for(self, config, ppl):
        for group in config.get("queuetype", []):
            lo, hi = int(group["min"]), int(group["max"])
            if ppl >= lo and (hi == -1 or ppl <= hi):
                return str(group["prefix"])
        return None

    def request_ticket(self, form, v3_path):
        config = self.config()
        shop = form.get("shopCode", "")
        try:
            ppl = int(form.get("ppl", ""))
        except ValueError:
            return {"response": "fail", "msg": "ppl is not a number"}
        if shop != str(config.get("shopcode")):
            return {"response": "fail", "msg": "unknown shopCode %s" % shop}
        if ppl < 1 or ppl > int(config.get("maxrequest", 99)):
            return {"response": "fail", "msg": str(config.get("maxrequestmsg", "party size refused"))}
        group = self.group_for(config, ppl)
        if group is None:
            return {"response": "fail", "msg": "no queue group for %d people" % ppl}
        with self.lock:
            quota = config.get("ticketQuota")
            if quota is not None and len(self.waiting) >= int(quota):
                return {"response": "fail", "msg": "queuing quota exceeded"}
            number = self.counters.get(group, 0) + 1
            self.counters[group] = number
            ticket = {"group": group, "number": "%03d" % number, "full": "%s%03d" % (group, number),
                      "ppl": ppl, "tel": form.get("tel", ""), "category": form.get("category", ""),
                      "ivrsLang": form.get("ivrsLang", "")}
            self.waiting.append(ticket)
            exceeded = quota is not None and len(self.waiting) >= int(quota)
        threading.Thread(target=self.print_ticket, args=(config, ticket, exceeded), daemon=True).start()
        if v3_path or _version_tuple(form.get("version", "2.0")) >= (3, 0, 0):
            return {"response": "success",
                    "ticketData": {"pax": str(ppl), "group": group, "fullTicketNo": ticket["full"]}}
        return {"response": "success", "ppl": str(ppl), "group": group,
                "ticket_prefix": group, "ticketnumber": ticket["number"]}

    def print_ticket(self, config, ticket, exceeded):
        time.sleep(self.print_delay)
        lines = [str(config.get("shopaddress", "")), "Ticket %s" % ticket["full"], "%d ppl" % ticket["ppl"]]
        if ticket["category"]:
            lines.append("Category %s" % ticket["category"])
        try:
            folder = os.path.join(self.root, "printed")
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, ticket["full"] + ".txt"), "w", encoding="utf-8") as f:
                f.write("\n".join(lines) + "\n")
            message = {"action": "printFinish", "token": ticket["full"],
                       "printMsg": ["Ticket %s printed" % ticket["full"]]}
        except OSError as e:
            message = {"action": "printFailure", "token": ticket["full"],
                       "printMsg": ["Ticket %s not printed: %s" % (ticket["full"], e.strerror)]}
        self.publish(message)
        if exceeded and not self.quota_reported:
            self.quota_reported = True
            self.publish({"action": "queuingQuotaExceed", "exceed": True})

    def publish(self, message):
        if not self.mqtt:
            return
        try:
            mqtt_publish(self.mqtt[0], self.mqtt[1], PRINT_TOPIC, json.dumps(message))
            log("mqtt %s %s" % (PRINT_TOPIC, json.dumps(message)))
        except OSError as e:
            log("mqtt publish failed: %s" % e)

    def system_status(self):
        config = self.config()
        with self.lock:
            quota = config.get("ticketQuota")
            exceeded = quota is not None and len(self.waiting) >= int(quota)
        return {"service": 1 if config.get("serviceEnable", True) else 0,
                "break": 1 if config.get("breakTimeEnable", False) else 0,
                "sufficient": 1 if config.get("sufficientTableMode", False) else 0,
                "exceed": exceeded}

    def panel(self):
        with self.lock:
            groups = {}
            for t in self.waiting:
                groups.setdefault(t["group"], []).append(t["full"])
        return {"response": "success", "waiting": groups}


def log(text):
    sys.stderr.write("[queue-server] %s\n" % text)
    sys.stderr.flush()


class Handler(BaseHTTPRequestHandler):
    queue = None
    IMAGE_PREFIXES = ("/images/", "/conf-images/")

    def log_message(self, fmt, *args):
        log("%s %s" % (self.command, fmt % args))

    def send(self, code, body, kind="application/json; charset=utf-8"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def form(self):
        n = int(self.headers.get("Content-Length") or 0)
        data = self.rfile.read(n).decode("utf-8") if n else ""
        return {k: v[0] for k, v in parse_qs(data, keep_blank_values=True).items()}

    def action(self):
        url = urlsplit(self.path)
        return url.path, parse_qs(url.query).get("action", [""])[0]

    def do_GET(self):
        path, action = self.action()
        q = self.queue
        if path in ("/goqueue.json", "/goqueue_customization.json"):
            return self.send_file(os.path.join(q.root, path[1:]), "application/json; charset=utf-8")
        for prefix in self.IMAGE_PREFIXES:
            if path.startswith(prefix) and "/" not in path[len(prefix):]:
                return self.send_file(os.path.join(q.root, "images", path[len(prefix):]), "image/png")
        if path == "/service.ashx" and action == "checkSystemStatus":
            s = q.system_status()
            status = {"service": s["service"], "break": s["break"], "sufficient": s["sufficient"]}
            q.publish({"action": "updateSystemStatus", "systemStatus": status})
            return self.send(200, {"response": "success", "systemStatus": status})
        if path == "/service.ashx" and action == "checkServiceStatus":
            s = q.system_status()
            q.publish({"action": "serviceDisabled", "service": s["service"] == 1})
            return self.send(200, {"response": "success", "service": s["service"] == 1})
        if path == "/service.ashx" and action == "checkQueuingQuotaExceed":
            s = q.system_status()
            q.publish({"action": "queuingQuotaExceed", "exceed": s["exceed"]})
            return self.send(200, {"response": "success", "exceed": s["exceed"]})
        return self.send(404, {"response": "fail", "msg": "not found: " + self.path})

    do_HEAD = do_GET

    def do_POST(self):
        path, action = self.action()
        form = self.form()
        if path == "/api/v3/requestTicket" or (path == "/service.ashx" and action == "requestTicket"):
            answer = self.queue.request_ticket(form, path == "/api/v3/requestTicket")
            log("ticket %s -> %s" % (form, answer))
            return self.send(200, answer)
        if path == "/service.ashx" and action == "updateTicketPanel":
            return self.send(200, self.queue.panel())
        return self.send(404, {"response": "fail", "msg": "not found: " + self.path})

    def send_file(self, file, kind):
        try:
            with open(file, "rb") as f:
                return self.send(200, f.read(), kind)
        except OSError:
            return self.send(404, {"response": "fail", "msg": "no file " + os.path.basename(file)})


# --- example folder -----------------------------------------------------------------------------

def png(width, height, pixel):
    raw = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack("!I", len(data)) + kind + data + struct.pack("!I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack("!IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def example(folder):
    os.makedirs(os.path.join(folder, "images"), exist_ok=True)
    config = {
        "version": "3.2.0", "shopaddress": "Main Street 1", "shopaddressEN": "Main Street 1",
        "shopcode": "MS01", "serverip": "127.0.0.1", "serverPort": "8090",
        "maxrequest": "12", "maxrequestmsg": "At most 12 people per ticket",
        "paxwarning": "8", "paxwarningmsg": "Large party", "paxwarningmsgEN": "Large party",
        "queueInterruptable": True, "inputTel": False, "hasIvrs": False, "soundFrom": "server",
        "queuetype": [{"prefix": "A", "min": 1, "max": 2}, {"prefix": "B", "min": 3, "max": 4},
                      {"prefix": "C", "min": 5, "max": -1}],
    }
    block = lambda zh, en: {"textZh": zh, "textEn": en, "sizeZh": 24, "sizeEn": 18, "font": "#FFFFFF"}
    overlay = lambda zh, en: dict(block(zh, en), sizeZh=40, sizeEn=30, background="#202060")
    custom = {
        "menu_item_called": {"background": "#303030", "font": "#FFFFFF"},
        "buttons_default": {"background": "#404040", "font": "#FFFFFF"},
        "button_selected": {"background": "#FFA000", "font": "#000000"},
        "numOfPplField": {"top": "#FFFFFF", "bottom": "#DDDDDD", "font": "#000000"},
        "numberButton": {"top": "#3060C0", "bottom": "#204080", "font": "#FFFFFF"},
        "background": "#102040", "subBackground": "#203060", "font": "#FFFFFF",
        "queue_group": [{"background": "#C03030", "font": "#FFFFFF"}, {"background": "#30C030", "font": "#FFFFFF"},
                        {"background": "#3030C0", "font": "#FFFFFF"}],
        "yourNumberField": block("你的號碼", "Your number"), "termsField": block("條款", "Terms apply"),
        "instructions": block("請輸入人數", "Enter party size"),
        "telInstructions": block("請輸入電話", "Enter phone number"),
        "quotaExceed": block("今日籌號已滿", "No more tickets today"),
        "waitingNumberField": {"font": "#FFFF00", "size": 48},
        "sufficientMode": overlay("餐位充足", "Tables available, walk in"),
        "serviceDisabled": overlay("暫停服務", "Service closed"),
        "breakTime": overlay("休息時間", "Break time"),
    }
    with open(os.path.join(folder, "goqueue.json"), "w", encoding="utf-8") as f:
        json.dump(config, f, ensure_ascii=False, indent=1)
    with open(os.path.join(folder, "goqueue_customization.json"), "w", encoding="utf-8") as f:
        json.dump(custom, f, ensure_ascii=False, indent=1)
    images = {"logo_main.png": (200, 80, (240, 160, 0)), "logo_receipt.png": (200, 80, (0, 0, 0)),
              "logo_square.png": (80, 80, (240, 160, 0)), "background.png": (64, 64, (16, 32, 64))}
    for name, (w, h, colour) in images.items():
        with open(os.path.join(folder, "images", name), "wb") as f:
            f.write(png(w, h, lambda x, y, c=colour: c if (x // 8 + y // 8) % 2 else tuple(v // 2 for v in c)))
    print("wrote " + folder)


def main():
    if len(sys.argv) > 1 and sys.argv[1] == "example":
        ap = argparse.ArgumentParser(prog="server.py example")
        ap.add_argument("folder")
        return example(ap.parse_args(sys.argv[2:]).folder)
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument("--port", type=int, default=8090)
    ap.add_argument("--root", required=True, help="folder with goqueue.json, goqueue_customization.json, images/")
    ap.add_argument("--mqtt-host", default="127.0.0.1")
    ap.add_argument("--mqtt-port", type=int, help="broker for the print result; none: not reported")
    ap.add_argument("--print-delay", type=float, default=1.0, help="seconds the printing takes")
    a = ap.parse_args()
    Handler.queue = Queue(a.root, (a.mqtt_host, a.mqtt_port) if a.mqtt_port else None, a.print_delay)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    log("serving %s on http://127.0.0.1:%d" % (a.root, a.port))
    server.serve_forever()


if __name__ == "__main__":
    main()
