#!/usr/bin/env python3
"""Prepares a content folder for the stand-in signage CMS server (server.py), as a CMS operator
would: an example playlist, or a fresh revision.xml after files were changed.

    python3 make_content.py example <folder> [--android-id ID] [--playlist lobby] [--width 960 --height 540]
        writes cms.json (a user, one district/shop/panel linked to the playlist, the device
        assigned to that panel and active), panel.xml, and the playlist: config.xml with two
        layouts (an IMAGE slideshow of two PNG pictures drawn here and a TEXT ticker), the two
        pictures, and revision.xml computed from the files.
    python3 make_content.py revision <folder> [--playlist lobby]
        recomputes <playlist>/revision.xml (and panel.xml) from the files now in the folder.

Standard library only.
"""

import argparse
import datetime
import json
import os
import struct
import sys
import zlib
from xml.sax.saxutils import escape

UPDATE_FOLDER = "files/signage"


# ---- PNG drawing --------------------------------------------------------------------------------
def png_bytes(width, height, pixel):
    """pixel(x, y) -> (r, g, b); returns an RGB PNG file's bytes."""
    rows = bytearray()
    for y in range(height):
        rows.append(0)  # filter: none
        for x in range(width):
            rows.extend(pixel(x, y))

    def chunk(kind, data):
        c = struct.pack(">I", len(data)) + kind + data
        return c + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(rows), 9))
            + chunk(b"IEND", b""))


# 5x7 bitmap digits/letters, enough to print a slide label into the picture
FONT = {
    "1": ["00100", "01100", "00100", "00100", "00100", "00100", "01110"],
    "2": ["01110", "10001", "00001", "00010", "00100", "01000", "11111"],
    "S": ["01111", "10000", "10000", "01110", "00001", "00001", "11110"],
    "L": ["10000", "10000", "10000", "10000", "10000", "10000", "11111"],
    "I": ["01110", "00100", "00100", "00100", "00100", "00100", "01110"],
    "D": ["11110", "10001", "10001", "10001", "10001", "10001", "11110"],
    "E": ["11111", "10000", "10000", "11110", "10000", "10000", "11111"],
    " ": ["00000"] * 7,
}


def text_mask(text, scale):
    w = len(text) * 6 * scale
    h = 7 * scale

    def on(x, y):
        if x < 0 or y < 0 or x >= w or y >= h:
            return False
        ch = text[x // (6 * scale)]
        cx = (x % (6 * scale)) // scale
        cy = y // scale
        return cx < 5 and FONT.get(ch, FONT[" "])[cy][cx] == "1"

    return w, h, on


def slide(width, height, top, bottom, label):
    tw, th, on = text_mask(label, max(2, height // 40))
    ox, oy = (width - tw) // 2, (height - th) // 2

    def pixel(x, y):
        if on(x - ox, y - oy):
            return (255, 255, 255)
        t = y / max(1, height - 1)
        r, g, b = (int(top[i] + (bottom[i] - top[i]) * t) for i in range(3))
        if (x // 40 + y // 40) % 2 == 0:  # a faint check so the picture is not flat
            r, g, b = min(255, r + 18), min(255, g + 18), min(255, b + 18)
        return (r, g, b)

    return png_bytes(width, height, pixel)


# ---- folder files -------------------------------------------------------------------------------
def stamp(path):
    return datetime.datetime.fromtimestamp(os.path.getmtime(path)).strftime("%Y%m%d%H%M%S")


def media_dir(folder):
    return os.path.join(folder, *UPDATE_FOLDER.split("/"), "media")


def write_revision(folder, playlist):
    """revision.xml of a playlist: its config.xml and every file under media/{image,video,audio,
    custom}, each with the file's modification time as timestamp (the app re-downloads an item
    whose timestamp changed)."""
    md = media_dir(folder)
    config = os.path.join(md, playlist, "config.xml")
    if not os.path.isfile(config):
        sys.exit("no %s" % config)
    items = [("/%s/config.xml" % playlist, stamp(config))]
    for sub in ("image", "video", "audio", "custom"):
        d = os.path.join(md, sub)
        if os.path.isdir(d):
            for name in sorted(os.listdir(d)):
                p = os.path.join(d, name)
                if os.path.isfile(p):
                    items.append(("/%s/%s" % (sub, name), stamp(p)))
    now = datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<revision update_at="%s">' % now]
    for path, ts in items:
        lines.append('  <items timestamp="%s">%s</items>' % (ts, escape(path)))
    lines.append("</revision>")
    with open(os.path.join(md, playlist, "revision.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")
    return items


def write_panel_xml(folder):
    """panel.xml: the panels of cms.json with their playlists."""
    cms_path = os.path.join(folder, "cms.json")
    cms = json.load(open(cms_path, encoding="utf-8")) if os.path.exists(cms_path) else {}
    lines = ['<?xml version="1.0" encoding="UTF-8"?>',
             '<panels update_at="%s">' % datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")]
    for p in cms.get("panels", []):
        lines.append('  <panel id="%s" name="%s" playlist="%s"/>'
                     % (p["id"], escape(p.get("name", ""), {'"': "&quot;"}), escape(p.get("playlist", ""))))
    lines.append("</panels>")
    os.makedirs(media_dir(folder), exist_ok=True)
    with open(os.path.join(media_dir(folder), "panel.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def week(items_xml):
    """The same items on each day of the week (day = Calendar.DAY_OF_WEEK, 1 = Sunday)."""
    return "\n".join('    <playlist day="%d">\n%s\n    </playlist>' % (d, items_xml) for d in range(1, 8))


def example(args):
    folder = args.folder
    md = media_dir(folder)
    pl = args.playlist
    w, h = args.width, args.height
    ticker_h = max(40, h // 7)
    os.makedirs(os.path.join(md, pl), exist_ok=True)
    os.makedirs(os.path.join(md, "image"), exist_ok=True)
    os.makedirs(os.path.join(folder, *UPDATE_FOLDER.split("/"), "apk"), exist_ok=True)

    pw, ph = w // 2, (h - ticker_h) // 2  # pictures at half size; the app scales them (FIT_XY)
    with open(os.path.join(md, "image", "slide1.png"), "wb") as f:
        f.write(slide(pw, ph, (20, 60, 160), (10, 20, 60), "SLIDE 1"))
    with open(os.path.join(md, "image", "slide2.png"), "wb") as f:
        f.write(slide(pw, ph, (200, 90, 20), (90, 30, 10), "SLIDE 2"))

    image_items = "\n".join(
        '      <item time="00:00-23:59" duration="%d" anim_type="1">%s</item>' % (args.duration, n)
        for n in ("slide1.png", "slide2.png"))
    text_items = '      <item time="00:00-23:59">%s</item>' % escape(args.ticker)
    config = """<?xml version="1.0" encoding="UTF-8"?>
<signage version="2" layout="101" bg_color="000000" font_color="FFFFFF" orientation="1" update_at="{now}">
  <layout id="image1" type="IMAGE" width="{w}" height="{ih}" left="0" top="0" bg_color="000000">
{image}
  </layout>
  <layout id="text1" type="TEXT" width="{w}" height="{th}" left="0" top="{ih}" bg_color="202020" font_color="FFFF00" font_size="{fs}">
{text}
  </layout>
</signage>
""".format(now=datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S"), w=w, ih=h - ticker_h, th=ticker_h,
           fs=max(14, ticker_h // 2), image=week(image_items), text=week(text_items))
    with open(os.path.join(md, pl, "config.xml"), "w", encoding="utf-8") as f:
        f.write(config)

    cms = {
        "updateFolder": "/" + UPDATE_FOLDER,
        "users": [{"username": "admin", "password": "admin"}],
        "districts": [{"id": 1, "name": "Central"}],
        "shops": [{"id": 1, "name": "Main Street", "code": "MS01", "districtId": 1}],
        "panels": [{"id": 1, "name": "Lobby screen", "code": "LOBBY", "number": 1, "shopId": 1, "playlist": pl}],
        "defaultPlaylist": pl,
        "registrationStatus": "active",
        "devices": {},
        "devicePreference": {"updateInterval": 60, "useServerPref": False},
    }
    if args.android_id:
        cms["devices"][args.android_id] = {"panelId": 1, "status": "active"}
    with open(os.path.join(folder, "cms.json"), "w", encoding="utf-8") as f:
        json.dump(cms, f, indent=2)
    write_panel_xml(folder)
    items = write_revision(folder, pl)
    print("wrote %s: playlist %s with %d items; device %s assigned to panel 1"
          % (folder, pl, len(items), args.android_id or "(none)"))


def revision(args):
    write_panel_xml(args.folder)
    items = write_revision(args.folder, args.playlist)
    print("wrote revision.xml of %s: %d items" % (args.playlist, len(items)))


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    sub = ap.add_subparsers(dest="cmd", required=True)
    ex = sub.add_parser("example")
    ex.add_argument("folder")
    ex.add_argument("--android-id", default="51a9e0c0ffee0001",
                    help="ANDROID_ID of the device to assign to the panel (the start command's androidId)")
    ex.add_argument("--playlist", default="lobby")
    ex.add_argument("--width", type=int, default=960)
    ex.add_argument("--height", type=int, default=540)
    ex.add_argument("--duration", type=int, default=5, help="seconds per picture")
    ex.add_argument("--ticker", default="Welcome to Main Street - opening hours 10:00 to 22:00 - ask our staff for today's offers")
    rv = sub.add_parser("revision")
    rv.add_argument("folder")
    rv.add_argument("--playlist", default="lobby")
    args = ap.parse_args()
    {"example": example, "revision": revision}[args.cmd](args)


if __name__ == "__main__":
    main()
