#!/usr/bin/env python3
"""STAND-IN helper: prepares a folder for stubs/queue-v4-server/server.py.

    python3 stubs/queue-v4-server/make_folder.py <folder> --config <goQueue.json> [--all-day]

Copies the operator's goQueue.json into the folder and draws a PNG for every image it names
(queue.mainLogo, customize.clientBackgroundImage, each period's icon).  --all-day sets every
period to take tickets the whole day (getFrom == to), so the kiosk offers them at any hour.
"""
import argparse
import json
import os
import struct
import zlib


def png_bytes(width, height, pixel):
    rows = bytearray()
    for y in range(height):
        rows.append(0)
        for x in range(width):
            rows.extend(pixel(x, y))

    def chunk(kind, data):
        c = struct.pack(">I", len(data)) + kind + data
        return c + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(rows), 9)) + chunk(b"IEND", b""))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("folder")
    ap.add_argument("--config", required=True)
    ap.add_argument("--all-day", action="store_true")
    a = ap.parse_args()
    with open(a.config, encoding="utf-8") as f:
        cfg = json.load(f)
    if a.all_day:
        for p in cfg["queue"]["periods"]:
            p["getFrom"] = p["from"] = p["to"] = p["getTo"] = "00:00"
    os.makedirs(a.folder, exist_ok=True)
    with open(os.path.join(a.folder, "goQueue.json"), "w", encoding="utf-8") as f:
        json.dump(cfg, f, indent=1, ensure_ascii=False)
    images = [(cfg["queue"].get("mainLogo"), (240, 120), (200, 40, 40)),
              (cfg.get("customize", {}).get("clientBackgroundImage"), (320, 240), (30, 60, 90))]
    images += [(p.get("icon"), (64, 64), (40, 160, 40)) for p in cfg["queue"]["periods"]]
    for path, (w, h), rgb in images:
        if not path:
            continue
        out = os.path.join(a.folder, path.lstrip("/"))
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(png_bytes(w, h, lambda x, y: rgb if (x // 16 + y // 16) % 2 else (255, 255, 255)))
        print("drew", out)


if __name__ == "__main__":
    main()
