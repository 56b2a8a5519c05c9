#!/usr/bin/env python3
"""Writes a plain placeholder PNG: one solid shape on a transparent ground.
usage: png.py OUT WIDTH HEIGHT RRGGBB [circle|rect|arrow]"""
import struct, sys, zlib
out, w, h, color = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), sys.argv[4]
shape = sys.argv[5] if len(sys.argv) > 5 else "rect"
r, g, b = (int(color[i:i + 2], 16) for i in (0, 2, 4))
def inside(x, y):
    if shape == "circle":
        return (x - w / 2 + .5) ** 2 / (w / 2) ** 2 + (y - h / 2 + .5) ** 2 / (h / 2) ** 2 <= 1
    if shape == "arrow":  # a triangle pointing up
        return abs(x - w / 2 + .5) <= (y + 1) * w / (2 * h)
    return True
rows = b"".join(b"\0" + b"".join(struct.pack("4B", r, g, b, 255 if inside(x, y) else 0) for x in range(w)) for y in range(h))
def chunk(t, d):
    return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
with open(out, "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
