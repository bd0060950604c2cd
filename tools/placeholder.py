#!/usr/bin/env python3
"""Writes plain placeholder drawables: one solid square PNG per name, its colour taken from the
name so that different pictures look different. Usage: placeholder.py <res/drawable dir> NAME..."""
import hashlib, os, struct, sys, zlib, colorsys


def png(path, rgb, size=32):
    raw = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


for name in sys.argv[2:]:
    hue = int(hashlib.md5(name.encode()).hexdigest()[:4], 16) / 65535.0
    rgb = [int(c * 255) for c in colorsys.hsv_to_rgb(hue, 0.6, 0.8)]
    png(os.path.join(sys.argv[1], name + ".png"), rgb)
