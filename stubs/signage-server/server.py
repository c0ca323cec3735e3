#!/usr/bin/env python3
"""Stand-in for the signage CMS server (the device record, registration, the district/shop/panel
lists, the content files, the log upload and the app-update files of the signage player).

The real CMS is a server that commands other machines, so here a plain stand-in on 127.0.0.1
answers the same calls.  Every answer is computed from the content folder given with --root and
from what devices sent (registrations, logs); nothing is canned.

    python3 stubs/signage-server/server.py --port 8080 --root <folder>

Folder (see README.md next to this file):
    <root>/cms.json                        what the CMS operator set up: users, districts, shops,
                                           panels (each linked to a playlist), device assignments,
                                           devicePreference, the status a registration gets
    <root><updateFolder>/media/panel.xml   the panel file every device fetches first
    <root><updateFolder>/media/<playlist>/revision.xml, <playlist>/config.xml
    <root><updateFolder>/media/<image|video|audio|custom>/...   the files revision.xml lists
    <root><updateFolder>/apk/revision.txt  {"versionCode": n, "fileName": "..."} and that apk
    <root>/registrations.json              written by this server: devices that called in or
                                           registered, districts/shops/panels they added
    <root>/logs/<androidID>.jsonl          written by this server: every submitted log line

Endpoints (the paths and shapes of the app's signage/api/WebAPI.kt):
    POST /signagehandler.ashx?action=getDevice&androidID=..&serial=..
    POST /signagehandler.ashx?action=registerDevice        (form fields)
    POST /signagehandler.ashx?action=getParentsList
    POST /signagehandler.ashx?action=checkregistration|getplaylist (declared by the app, unused)
    POST /submitLogData.ashx                                (form fields)
    GET/HEAD any file under <root> (Content-Length and Last-Modified set, as the app compares them)
"""

import argparse
import datetime
import email.utils
import json
import os
import posixpath
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Device status codes of the app's registration/data/Status.java
UNREGISTERED, PENDING, REJECTED, INACTIVE, ACTIVE = 1, 2, 3, 4, 10
STATUS_NAMES = {"unregistered": 1, "pending": 2, "rejected": 3, "inactive": 4, "active": 10}

LOCK = threading.Lock()


def iso(ts):
    """Gson (default adapters) reads ISO-8601 dates with a zone."""
    return datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def now_iso():
    return iso(datetime.datetime.now(datetime.timezone.utc).timestamp())


def as_int(value, default):
    """An id of the CMS's users; a device-added entry records the user name instead."""
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def status_code(value, default):
    if value is None:
        return default
    if isinstance(value, int):
        return value
    s = str(value).strip().lower()
    if s.isdigit():
        return int(s)
    return STATUS_NAMES.get(s, default)


class Cms:
    """The CMS's data: cms.json (operator) + registrations.json (devices) + the content folder."""

    def __init__(self, root, update_folder):
        self.root = os.path.abspath(root)
        self.update_folder_arg = update_folder

    # ---- files ---------------------------------------------------------------------------
    def path(self, *parts):
        return os.path.join(self.root, *parts)

    def load_json(self, name, default):
        p = self.path(name)
        if not os.path.exists(p):
            return default
        with open(p, encoding="utf-8") as f:
            return json.load(f)

    def save_json(self, name, data):
        p = self.path(name)
        tmp = p + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(data, f, indent=2, ensure_ascii=False)
        os.replace(tmp, p)

    def cms(self):
        return self.load_json("cms.json", {})

    def state(self):
        st = self.load_json("registrations.json", {})
        for k in ("devices", "districts", "shops", "panels"):
            st.setdefault(k, {} if k == "devices" else [])
        return st

    def update_folder(self):
        """The server folder of the content: --update-folder, cms.json "updateFolder", or the one
        folder under root that holds media/panel.xml."""
        if self.update_folder_arg:
            return "/" + self.update_folder_arg.strip("/")
        uf = self.cms().get("updateFolder")
        if uf:
            return "/" + uf.strip("/")
        for dirpath, dirnames, filenames in os.walk(self.root):
            dirnames.sort()
            if os.path.basename(dirpath) == "media" and "panel.xml" in filenames:
                rel = os.path.relpath(os.path.dirname(dirpath), self.root)
                return "" if rel == "." else "/" + rel.replace(os.sep, "/")
        return "/files/signage"

    def media_dir(self):
        return self.path(self.update_folder().lstrip("/"), "media")

    def apk_dir(self):
        return self.path(self.update_folder().lstrip("/"), "apk")

    # ---- playlists: the folders of media/ that hold a revision.xml ---------------------------
    def playlists(self):
        md = self.media_dir()
        names = []
        if os.path.isdir(md):
            for n in sorted(os.listdir(md)):
                if os.path.isfile(os.path.join(md, n, "revision.xml")):
                    names.append(n)
        return names

    def playlist_record(self, name):
        if not name:
            return None
        names = self.playlists()
        rev = os.path.join(self.media_dir(), name, "revision.xml")
        exists = os.path.isfile(rev)
        mtime = os.path.getmtime(rev) if exists else os.path.getmtime(self.root)
        ctime = min(mtime, os.path.getmtime(os.path.join(self.media_dir(), name))) if exists else mtime
        return {
            "id": names.index(name) + 1 if name in names else 0,
            "name": name,
            "active": exists,
            "createdAt": iso(ctime),
            "updatedAt": iso(mtime),
            "createdBy": 1,
            "updatedBy": 1,
        }

    # ---- districts / shops / panels: cms.json plus what devices added --------------------------
    def parents(self):
        cms, st = self.cms(), self.state()
        districts = list(cms.get("districts", [])) + st["districts"]
        shops = list(cms.get("shops", [])) + st["shops"]
        panels = list(cms.get("panels", [])) + st["panels"]
        return districts, shops, panels

    def find(self, items, ident):
        for it in items:
            if str(it.get("id")) == str(ident):
                return it
        return None

    def cms_time(self):
        p = self.path("cms.json")
        return iso(os.path.getmtime(p) if os.path.exists(p) else os.path.getmtime(self.root))

    def panel_record(self, panel):
        if panel is None:
            return None
        return {
            "id": int(panel["id"]),
            "name": panel.get("name", ""),
            "code": panel.get("code", ""),
            "number": int(panel.get("number") or 0),
            "shopId": int(panel.get("shopId") or 0),
            "createdAt": panel.get("createdAt") or self.cms_time(),
            "updatedAt": panel.get("updatedAt") or self.cms_time(),
            "createdBy": as_int(panel.get("createdBy"), 1),
            "updatedBy": as_int(panel.get("updatedBy"), 1),
        }

    # ---- app update: apk/revision.txt ---------------------------------------------------------
    def app_version(self):
        rev = os.path.join(self.apk_dir(), "revision.txt")
        if not os.path.isfile(rev):
            return None
        try:
            with open(rev, encoding="utf-8") as f:
                info = json.load(f)
            file_name = info["fileName"]
            code = int(info["versionCode"])
        except Exception as e:  # an unreadable revision.txt means no update is offered
            log("apk/revision.txt unreadable: %s" % e)
            return None
        apk = os.path.join(self.apk_dir(), file_name)
        size = os.path.getsize(apk) if os.path.isfile(apk) else 0
        mtime = os.path.getmtime(apk) if os.path.isfile(apk) else os.path.getmtime(rev)
        extra = self.cms().get("appVersion", {})
        return {
            "id": code,
            "name": extra.get("name", str(code)),
            "code": str(code),
            "filePath": self.update_folder() + "/apk/" + file_name,
            "fileName": file_name,
            "fileSize": size,
            "activedAt": iso(os.path.getmtime(rev)),
            "createdAt": iso(mtime),
            "updatedAt": iso(os.path.getmtime(rev)),
            "createdBy": 1,
            "updatedBy": 1,
        }

    # ---- the device record -------------------------------------------------------------------
    DEVICE_FIELDS = ("androidID", "appVersionCode", "appVersionName", "packageName", "androidVersion",
                     "product", "display", "serial", "deviceID", "ip")

    def device_record(self, st, android_id, sent, client_ip):
        """Finds or creates the stored record of a device and refreshes what the device sent."""
        devices = st["devices"]
        rec = devices.get(android_id)
        ts = now_iso()
        if rec is None:
            rec = {"id": len(devices) + 1, "androidID": android_id, "status": UNREGISTERED,
                   "panelId": 0, "createdAt": ts}
            devices[android_id] = rec
        for k in self.DEVICE_FIELDS:
            if sent.get(k):
                rec[k] = sent[k]
        rec["lastAddress"] = client_ip
        rec["updatedAt"] = ts
        return rec

    def device_json(self, rec):
        """The Device object of the app's data/model/Device.kt, from the stored record and the
        operator's assignment in cms.json (which wins: it is the CMS's decision)."""
        cms = self.cms()
        assigned = cms.get("devices", {}).get(rec["androidID"], {})
        status = status_code(assigned.get("status"), rec.get("status", UNREGISTERED))
        panel_id = assigned.get("panelId", rec.get("panelId", 0))
        _, _, panels = self.parents()
        panel = self.find(panels, panel_id) if panel_id else None
        playlist_name = assigned.get("playlist") or (panel or {}).get("playlist") or (
            cms.get("defaultPlaylist") if panel is not None else None)
        prefs = dict(cms.get("devicePreference", {}))
        prefs.update((panel or {}).get("devicePreference", {}))
        prefs.update(assigned.get("devicePreference", {}))
        return {
            "id": int(rec["id"]),
            "ip": rec.get("ip") or rec.get("lastAddress") or "",
            "panelId": int(panel["id"]) if panel else 0,
            "panel": self.panel_record(panel),
            "playlist": self.playlist_record(playlist_name),
            "androidVersion": rec.get("androidVersion", ""),
            "androidId": rec["androidID"],
            "serial": rec.get("serial", ""),
            "deviceId": rec.get("deviceID", rec["androidID"]),
            "product": rec.get("product", ""),
            "display": rec.get("display", ""),
            "status": status,
            "appVersion": self.app_version(),
            "devicePreference": prefs,
            "updatedBy": 1,
            "updatedAt": rec.get("updatedAt"),
            "createdBy": 1,
            "createdAt": rec.get("createdAt"),
        }

    # ---- actions -----------------------------------------------------------------------------
    def get_device(self, query, form, client_ip):
        android_id = (query.get("androidID") or form.get("androidID") or "").strip()
        if not android_id:
            return {"hasAction": True, "result": "Fail", "msg": "androidID is missing", "device": None}
        sent = dict(form)
        sent["androidID"] = android_id
        if query.get("serial"):
            sent["serial"] = query["serial"]
        with LOCK:
            st = self.state()
            rec = self.device_record(st, android_id, sent, client_ip)
            self.save_json("registrations.json", st)
        dev = self.device_json(rec)
        return {"hasAction": True, "result": "success", "msg": None, "device": dev}

    def register_device(self, form, client_ip):
        cms = self.cms()
        android_id = (form.get("androidID") or "").strip()
        user = form.get("username", "")
        users = cms.get("users", [])
        if not any(u.get("username") == user and u.get("password") == form.get("password", "")
                   for u in users):
            return {"result": "Fail", "msg": "Invalid username or password", "hasAction": True,
                    "status": UNREGISTERED}
        if not android_id:
            return {"result": "Fail", "msg": "androidID is missing", "hasAction": True,
                    "status": UNREGISTERED}
        with LOCK:
            st = self.state()
            districts, shops, panels = self.parents()
            ts = now_iso()

            def next_id(items):
                return max([int(i["id"]) for i in items if str(i.get("id", "")).lstrip("-").isdigit()] + [0]) + 1

            district_id = form.get("districtID", "0")
            if district_id == "-1":
                name = form.get("districtName", "").strip()
                if not name:
                    return {"result": "Fail", "msg": "District name is empty", "hasAction": True, "status": UNREGISTERED}
                d = {"id": next_id(districts), "name": name, "createdAt": ts, "createdBy": user}
                st["districts"].append(d)
                districts.append(d)
                district_id = str(d["id"])
            elif not self.find(districts, district_id):
                return {"result": "Fail", "msg": "Unknown district %s" % district_id, "hasAction": True, "status": UNREGISTERED}

            shop_id = form.get("shopID", "0")
            if shop_id == "-1":
                name = form.get("shopName", "").strip() or form.get("shopCode", "").strip()
                s = {"id": next_id(shops), "name": name, "code": form.get("shopCode", ""),
                     "districtId": int(district_id), "createdAt": ts, "createdBy": user}
                st["shops"].append(s)
                shops.append(s)
                shop_id = str(s["id"])
            else:
                shop = self.find(shops, shop_id)
                if not shop or str(shop.get("districtId")) != str(district_id):
                    return {"result": "Fail", "msg": "Unknown shop %s in district %s" % (shop_id, district_id),
                            "hasAction": True, "status": UNREGISTERED}

            panel_id = form.get("panelID", "0")
            if panel_id == "-1":
                num = form.get("panelNumber", "").strip()
                p = {"id": next_id(panels),
                     "name": form.get("panelName", "").strip() or form.get("panelCode", "").strip() or num,
                     "code": form.get("panelCode", ""), "number": int(num) if num.isdigit() else 0,
                     "shopId": int(shop_id), "createdAt": ts, "updatedAt": ts, "createdBy": user}
                st["panels"].append(p)
                panels.append(p)
                panel_id = str(p["id"])
            else:
                panel = self.find(panels, panel_id)
                if not panel or str(panel.get("shopId")) != str(shop_id):
                    return {"result": "Fail", "msg": "Unknown panel %s in shop %s" % (panel_id, shop_id),
                            "hasAction": True, "status": UNREGISTERED}

            status = status_code(cms.get("registrationStatus"), PENDING)
            rec = self.device_record(st, android_id, form, client_ip)
            rec["panelId"] = int(panel_id)
            rec["status"] = status
            rec["registeredBy"] = user
            rec["registeredAt"] = ts
            self.save_json("registrations.json", st)
        names = {v: k for k, v in STATUS_NAMES.items()}
        return {"result": "success", "msg": "Device registered to panel %s (%s)" % (panel_id, names.get(status, status)),
                "hasAction": True, "status": status}

    def parents_list(self):
        districts, shops, panels = self.parents()
        return {
            "result": "success", "msg": None, "hasAction": True,
            "districts": [{"id": str(d["id"]), "name": d.get("name", "")} for d in districts],
            "shops": [{"id": str(s["id"]), "name": s.get("name", ""), "districtId": str(s.get("districtId", ""))}
                      for s in shops],
            "panels": [{"id": str(p["id"]), "name": p.get("name", ""), "shopId": str(p.get("shopId", ""))}
                       for p in panels],
        }

    def check_registration(self, form):
        android_id = form.get("androidID", "")
        st = self.state()
        rec = st["devices"].get(android_id)
        if rec is None:
            return {"result": "Fail", "msg": "Unknown device", "hasAction": True, "status": UNREGISTERED}
        return {"result": "success", "msg": None, "hasAction": True,
                "status": self.device_json(rec)["status"]}

    def get_playlist(self, form):
        android_id = form.get("androidID", "")
        st = self.state()
        rec = st["devices"].get(android_id)
        pl = self.device_json(rec)["playlist"] if rec else None
        return {"result": "success" if pl else "Fail", "msg": None if pl else "No playlist",
                "hasAction": True, "playlist": pl["name"] if pl else None}

    def submit_log(self, form, client_ip):
        android_id = form.get("androidID") or "unknown"
        safe = "".join(c for c in android_id if c.isalnum() or c in "-_") or "unknown"
        entry = {"receivedAt": now_iso(), "from": client_ip}
        entry.update(form)
        os.makedirs(self.path("logs"), exist_ok=True)
        with LOCK:
            with open(self.path("logs", safe + ".jsonl"), "a", encoding="utf-8") as f:
                f.write(json.dumps(entry, ensure_ascii=False) + "\n")
            st = self.state()
            rec = st["devices"].get(android_id)
            if rec is not None:
                rec["lastLogAt"] = entry["receivedAt"]
                rec["lastAction"] = form.get("action", "")
                self.save_json("registrations.json", st)
            with open(self.path("logs", safe + ".jsonl"), encoding="utf-8") as f:
                count = sum(1 for _ in f)
        return {"result": "success", "msg": "log %d saved" % count, "hasAction": True}


def log(msg):
    sys.stderr.write("[signage-server] %s\n" % msg)
    sys.stderr.flush()


class Handler(BaseHTTPRequestHandler):
    server_version = "signage-cms-standin/1"
    protocol_version = "HTTP/1.1"

    @property
    def cms(self):
        return self.server.cms

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))

    def send_json(self, obj, code=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_form(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        ctype = (self.headers.get("Content-Type") or "").split(";")[0].strip().lower()
        if raw and ctype in ("application/x-www-form-urlencoded", ""):
            return {k: v[-1] for k, v in urllib.parse.parse_qs(raw.decode("utf-8"), keep_blank_values=True).items()}
        if raw and ctype == "application/json":
            return json.loads(raw.decode("utf-8"))
        return {}

    def do_POST(self):
        url = urllib.parse.urlsplit(self.path)
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        form = self.read_form()
        client = self.client_address[0]
        route = url.path.lower()
        try:
            if route == "/signagehandler.ashx":
                action = query.get("action", "")
                if action == "getDevice":
                    return self.send_json(self.cms.get_device(query, form, client))
                if action == "registerDevice":
                    return self.send_json(self.cms.register_device(form, client))
                if action == "getParentsList":
                    return self.send_json(self.cms.parents_list())
                if action == "checkregistration":
                    return self.send_json(self.cms.check_registration(form))
                if action == "getplaylist":
                    return self.send_json(self.cms.get_playlist(form))
                return self.send_json({"result": "Fail", "msg": "Unknown action %r" % action, "hasAction": False})
            if route == "/submitlogdata.ashx":
                return self.send_json(self.cms.submit_log(form, client))
        except Exception as e:  # a broken folder file is the operator's error: say so
            log("error: %r" % e)
            return self.send_json({"result": "Fail", "msg": "server error: %s" % e, "hasAction": False}, 500)
        self.send_json({"result": "Fail", "msg": "Not found: %s" % url.path, "hasAction": False}, 404)

    def file_for(self):
        url = urllib.parse.urlsplit(self.path)
        rel = posixpath.normpath(urllib.parse.unquote(url.path)).lstrip("/")
        if rel.startswith("..") or rel in ("", "."):
            return None
        full = os.path.join(self.cms.root, *rel.split("/"))
        if not os.path.realpath(full).startswith(self.cms.root + os.sep):
            return None
        # the server's own records are not content
        if rel in ("registrations.json", "cms.json") or rel.startswith("logs/"):
            return None
        return full if os.path.isfile(full) else None

    def send_file_headers(self, full):
        st = os.stat(full)
        self.send_response(200)
        ext = os.path.splitext(full)[1].lower()
        ctype = {".xml": "text/xml", ".txt": "text/plain", ".png": "image/png", ".jpg": "image/jpeg",
                 ".jpeg": "image/jpeg", ".gif": "image/gif", ".mp4": "video/mp4", ".json": "application/json",
                 ".apk": "application/vnd.android.package-archive", ".html": "text/html"}.get(ext, "application/octet-stream")
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(st.st_size))
        self.send_header("Last-Modified", email.utils.formatdate(st.st_mtime, usegmt=True))
        self.end_headers()

    def do_HEAD(self):
        full = self.file_for()
        if not full:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        self.send_file_headers(full)

    def do_GET(self):
        full = self.file_for()
        if not full:
            body = b"Not found\n"
            self.send_response(404)
            self.send_header("Content-Type", "text/plain")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
            return
        self.send_file_headers(full)
        with open(full, "rb") as f:
            while True:
                chunk = f.read(65536)
                if not chunk:
                    break
                self.wfile.write(chunk)


def main():
    ap = argparse.ArgumentParser(description="Stand-in signage CMS server (127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--root", required=True, help="content folder (see README.md)")
    ap.add_argument("--update-folder", default=None,
                    help="server folder of the content (the app's updateFolder pref); "
                         "default: cms.json updateFolder, else the folder holding media/panel.xml")
    args = ap.parse_args()
    if not os.path.isdir(args.root):
        ap.error("no such folder: %s" % args.root)
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    httpd.cms = Cms(args.root, args.update_folder)
    log("serving %s on http://127.0.0.1:%d (updateFolder %s, playlists %s)"
        % (httpd.cms.root, args.port, httpd.cms.update_folder(), ", ".join(httpd.cms.playlists()) or "none"))
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
