#!/usr/bin/env python3
"""Write build A's placeholder resources into ../src/main/resources/.

x       tables read by GameMain.loadGameData: 431 tile frames (12 for each
        direction tile, 5 for tile 113, 3 for most, 2 for tiles 44/73/74), one
        draw entry per frame, a 15x15 hit part on tank/turret/structure bodies,
        real sine table, bullet steps, glyph widths, fonts 1/2 7/10 high; each
        mission loads images 0..68 (four frames of the loading bar).
v       maps read by GameMain.loadStage, one per mission (3 and 4 share sheet 3:
        same walls, own object bank); no ground art; cells are (column, row).
        0: 8x12; player (5,2); goal c0-2 r6-11; light (7,0), medium (6,10),
           turret (7,4), heal (3,0), weapon (5,0), structure (4,11); walls (4,6),(5,6).
        1: 37x42; player (30,34), ally (27,34); goal c33-36 r38-41; light (35,30),
           medium (24,40), turret (36,34), heal (32,30), weapon (33,30),
           structure (20,30); walls (31,36),(32,36).
        2: 40x8; player (2,4), following ally (2,6); goal c37-39 r3-7; light (20,1),
           medium (28,1), turret (33,0), heal (10,1), weapon (11,1),
           structure (15,7); walls (6,0),(7,0); rows 4 and 6 are clear.
        3/4: 8x8; player (4,6); heavy (3) or boss (4) at (4,1); light (1,2),
           medium (6,3), turret (0,0), heal (1,5), weapon (7,6), structure (7,0);
           walls (2,4),(3,4).
N.png   0..68 plain white, sized by the x tables; N.mid 0..2 a one-beat rest.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---- images and regions -------------------------------------------------
FULL_GLYPHS, TEXT_GLYPHS = 77, 67            # len(fullCharset), len(shortCharset)
FULL_W, TEXT_W = 5, 6                        # glyph widths of fonts 1 and 2
SIZES = {0: (64, 32), 1: (FULL_GLYPHS * FULL_W, 7), 2: (TEXT_GLYPHS * TEXT_W, 10),
         3: (128, 64), 4: (7, 4), 5: (15, 15), 6: (128, 16), 7: (5, 5), 8: (94, 15),
         54: (32, 3), 55: (60, 4), 56: (128, 10), 57: (40, 12), 58: (6, 6), 59: (6, 6)}
IMAGE_SIZES = [SIZES.get(i, (16, 16)) for i in range(69)]
# region r = (image, transform, srcX, srcY, w, h); all cut from image 8 (94x15) except 57
REGION_SIZES = {109: (37, 12), 110: (10, 6), 111: (10, 6), 112: (10, 6), 113: (10, 6),
                114: (24, 14), 115: (24, 14), 116: (94, 15), 117: (7, 4), 118: (5, 5), 119: (5, 5)}

# ---- tiles ----------------------------------------------------------------
DIRECTION_TILES = {45, 55, 56, 75, 76, 84, 92, 93, 101, 102}
HIT_TILES = {45, 55, 76, 93, 71, 110}        # bodies used for actor bounds
BIG_TILES = DIRECTION_TILES | {0, 1, 46, 47, 71, 72, 110, 111, 112}   # drawn with image 5
TWO_FRAME_TILES = {44, 73, 74}               # unused; keeps the total at 431


def frame_count(t):
    if t in DIRECTION_TILES:
        return 12
    if t == 113:
        return 5
    return 2 if t in TWO_FRAME_TILES else 3


def mirror(d):                               # directions 7..11 reuse 5..1 flipped
    return d if d <= 6 else 12 - d


# spriteCodes: fire tiles per kind and direction, then bullets, shells, blasts, pickups
FIRE_BASES = [64, 57, 77, 85, 94, 103, 48]   # kind 0 fire, kind 0 shell, 11, 12, 13, 14, 30
STAGE_DATA = [b + mirror(d) for b in FIRE_BASES for d in range(12)] + [2] * 12 + [3] * 12 + [4] * 7 + [5, 6]

# ---- maps -----------------------------------------------------------------
# object ids: 46 player (up), 47 player (right), 41/42 ally, 50 light, 62 medium,
# 37 turret, 35 heal dropper, 36 weapon dropper, 45 structure, 74 heavy, 78 boss
MISSIONS = [
    dict(sheet=0, cols=8, rows=12, walls=[(4, 6), (5, 6)],
         units={(5, 2): 46, (7, 0): 50, (6, 10): 62, (7, 4): 37, (3, 0): 35, (5, 0): 36, (4, 11): 45}),
    dict(sheet=1, cols=37, rows=42, walls=[(31, 36), (32, 36)],
         units={(30, 34): 46, (27, 34): 41, (35, 30): 50, (24, 40): 62, (36, 34): 37,
                (32, 30): 35, (33, 30): 36, (20, 30): 45}),
    dict(sheet=2, cols=40, rows=8, walls=[(6, 0), (7, 0)],
         units={(2, 4): 47, (2, 6): 42, (20, 1): 50, (28, 1): 62, (33, 0): 37,
                (10, 1): 35, (11, 1): 36, (15, 7): 45}),
    dict(sheet=3, cols=8, rows=8, walls=[(2, 4), (3, 4)],
         units={(4, 6): 46, (4, 1): 74, (1, 2): 50, (6, 3): 62, (0, 0): 37, (1, 5): 35, (7, 6): 36, (7, 0): 45}),
    dict(sheet=3, cols=8, rows=8, walls=[(2, 4), (3, 4)],
         units={(4, 6): 46, (4, 1): 78, (1, 2): 50, (6, 3): 62, (0, 0): 37, (1, 5): 35, (7, 6): 36, (7, 0): 45}),
]


def build_x(animation_table):
    b = bytearray()
    regions = [(8, 0, 0, 0, 16, 15)] * 128
    regions[57] = (57, 0, 0, 0) + IMAGE_SIZES[57]
    for r, wh in REGION_SIZES.items():
        regions[r] = (8, 0, 0, 0) + wh
    for reg in regions:
        b += struct.pack(">6b", *reg)
    b += struct.pack(">3h", 0, 0, 0) * 7                      # 7 empty object groups
    for t in range(114):
        n = frame_count(t)
        image, off = (5, -7) if t in BIG_TILES else (5, 0) if t == 113 else (7, -2)
        b += struct.pack(">3h2bh", 0, 16, 16, 0, 0, n)
        for _ in range(n):
            if t in HIT_TILES:
                b += struct.pack(">bh4b", 1, 1, -7, -7, 14, 14)
            else:
                b += struct.pack(">bh", 1, 0)
            b += struct.pack(">h5b", 1, 0, image, off, off, 0)
    b += struct.pack(">69h", *[w for w, h in IMAGE_SIZES])
    b += struct.pack(">69b", *[h for w, h in IMAGE_SIZES])
    b += struct.pack(">91h", *[round(1024 * math.sin(math.radians(i))) for i in range(91)])
    steps = []
    for d in range(12):                                         # bullet step per direction
        a = math.radians(30 * d)
        steps += [round(2 * math.sin(a)), round(-2 * math.cos(a))]
    b += struct.pack(">24b", *steps)
    b += struct.pack(">117b", *STAGE_DATA)
    b += bytes(120)                                             # shotOffsets: muzzle offsets 0
    b += bytes([0, 68] * 5 + [0] * 28)                          # resourceRanges: load pairs (0,68)
    b += struct.pack(">11b", 0, 2, 4, 6, 8, 10, 69, 69, 69, 69, 69)  # missionResources: load table
    b += struct.pack(">42b", *animation_table)
    b += struct.pack(">11b", *range(10, 111, 10))               # aimAngles: angles / 3
    b += bytes([FULL_W]) * FULL_GLYPHS + bytes([TEXT_W]) * TEXT_GLYPHS
    return bytes(b)


def rle_mask(bits):
    out, i = bytearray(), 0
    while i < len(bits):
        v, n = bits[i], 1
        while i + n < len(bits) and bits[i + n] == v and n < (127 if v else 128):
            n += 1
        out += struct.pack(">b", n if v else -n)
        i += n
    return out


def rle_cells(cells):
    out, i = bytearray(), 0
    while i < len(cells):
        if cells[i] >= 0:
            out += struct.pack(">b", cells[i] + 1)
            i += 1
            continue
        n = 1
        while i + n < len(cells) and cells[i + n] < 0 and n < 128:
            n += 1
        out += struct.pack(">b", -n)
        i += n
    return out


def build_v():
    sections, table = [], [0] * 42
    table[36:42] = [2, 3, 4, 5, 6, 7]                           # tiles for updateTileFrames
    for sheet in range(4):
        ms = [m for m in range(5) if MISSIONS[m]["sheet"] == sheet]
        cols, rows = MISSIONS[ms[0]]["cols"], MISSIONS[ms[0]]["rows"]
        walls = [0] * (cols * rows)                             # one wall bank per sheet
        for c, r in MISSIONS[ms[0]]["walls"]:
            walls[r * cols + c] = 1
        banks = struct.pack(">bbh", 2, 0, 0) + rle_mask(walls)
        banks += struct.pack(">bbhh", 0, 1, 0, 0) + rle_cells([-1] * (cols * rows))  # empty ground
        for j, m in enumerate(ms):                              # object bank 1 + j per mission
            spec = MISSIONS[m]
            assert (spec["cols"], spec["rows"], spec["walls"]) == (cols, rows, MISSIONS[ms[0]]["walls"])
            table[m], table[9 + m], table[18 + m], table[27 + m] = sheet, 0, 1 + j, 0
            ids = sorted(set(spec["units"].values()))
            cells = [-1] * (cols * rows)
            for (c, r), obj in spec["units"].items():
                cells[r * cols + c] = ids.index(obj)
            banks += struct.pack(">bbhh", 0, 1, 1 + j, len(ids))
            banks += b"".join(struct.pack(">bb", 0, obj) for obj in ids) + rle_cells(cells)
        head = struct.pack(">bhhhhbh", sheet, cols, rows, 0, 0, 0, 0)
        sections.append(head + struct.pack(">h", 2 + len(ms)) + banks)
    records = struct.pack(">h4b", 1, 0, 0, 0, 0) * 79          # one object record per id
    v = struct.pack(">6i", 0, len(records), *[len(s) for s in sections]) + records + b"".join(sections)
    return v, table


def png(w, h):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + b"\xff" * 3 * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# format 0, one track, 96 ticks a beat: a one-beat rest, then end of track
MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x60\xff\x2f\x00"


def main():
    assert sum(frame_count(t) for t in range(114)) == 431
    os.makedirs(OUT, exist_ok=True)
    v, table = build_v()
    files = {"x": build_x(table), "v": v}
    files.update(("%d.png" % i, png(w, h)) for i, (w, h) in enumerate(IMAGE_SIZES))
    files.update(("%d.mid" % i, MIDI) for i in range(3))
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d files to %s (x %d bytes, v %d bytes)" % (len(files), os.path.normpath(OUT), len(files["x"]), len(v)))


if __name__ == "__main__":
    main()
