#!/usr/bin/env python3
"""Writes build B's placeholder resources into ../src/main/resources: /x, /v, N.png, N.mid.

/x  129 stages, 648 cells: 12 cells (one per direction) for turret head 46, bodies 57 88 97
    105 115 116 and heads 56 87 96 106 114 117; 4 cells for player fire 58-71; 3 for enemy
    fire 49-55 89-95 98-104 107-113 118-124; 1 for the rest; stage 128 pads to 648. One
    16x16 hit box on every body cell and on cell 0 of 46 72 74 75-79 125, a 4x4 one on the
    bullets 26-45. Image sizes (default 16x16), sin table, one preload pair per mission
    (its backdrop), aimAngles 10*(d+1).
/v  118 object records (kind 0, image 5). Ten maps of 18-px tiles, (col,row) from 0; ground
    all tile 169; a 2x2 wall of mask cells in maps 0-5; object 0 as a static decoration.
    map size     job: units
    0  16x16 mission 1: player (13,11); tank, convoy, guard. Goal cols 0-2, rows 7-13.
    1  16x16 mission 2: player (2,2); turret, convoy; gateway 72 at (3,13); tank (12,14), so
                the gateway is not the last unit in scan order.
    2  50x52 mission 3: player (4,4); squad (43,48); 2 tanks, guard, convoy, turret.
                Goal cols 40-44, rows 46-50. Out of the enemies' sight next to the player:
                a structure dropping a power-up (8,4) and a wall cols 4-5, rows 7-8.
             mission 4 (own object layer): player (40,48), squad (43,48); guard, convoy,
                tank. Goal (player and squad) cols 45-48, rows 2-9.
    3  16x16 mission 5: player (8,14); escorts (4,3) (12,3); tank.
    4  16x16 mission 6: player (8,14); escorts (3,3) (12,4); guard, turret.
    5  18x18 mission 7: player (9,16); commander (9,2); structures (4,7) (9,7) (14,7); turret.
    6  20x24 prologue: player (9,3); convoy (5,3) first, 6 more in rows 3-4; squad (7,5)
                first, (11,5) (13,5) (15,5); commander (3,14).
    7  24x16 interlude: player (7,6); commander (2,10) fires right at squad (14,10).
    8  16x16 epilogue: player (5,8); commander (11,8); turrets (7,11) (9,11).
    9  40x14 credits: player (2,7) facing right.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

def be(fmt, *v):
    return struct.pack(">" + fmt, *v)

# ---- images -------------------------------------------------------------------------------
SIZES = {0: (120, 60), 1: (346, 9), 2: (240, 240), 3: (371, 12), 4: (8, 8), 6: (120, 20),
         7: (4, 4), 166: (36, 36), 167: (36, 36), 168: (36, 36), 169: (18, 18),
         439: (8, 8), 440: (8, 8), 441: (8, 8), 442: (60, 12), 443: (40, 6), 444: (100, 6),
         445: (170, 16), 446: (16, 12), 447: (16, 12), 448: (160, 20), 449: (200, 30),
         450: (160, 20), 451: (160, 20), 454: (80, 20), 455: (12, 12), 456: (12, 12),
         457: (12, 12), 458: (12, 12), 459: (80, 24), 460: (40, 19), 462: (40, 40),
         463: (40, 40), 464: (40, 40), 465: (6, 6), 466: (240, 40)}
# 1: small font strip, widths of GameScreen.widthTable (346), height 9.
# 3: large font strip, widths of GameScreen.stepTable (371), height 12.

def size(i):
    return SIZES.get(i, (16, 16))

def png(w, h):
    def chunk(kind, data):
        return be("I", len(data)) + kind + data + be("I", zlib.crc32(kind + data) & 0xffffffff)
    raw = (b"\0" + b"\xff" * ((w + 7) // 8)) * h          # 1-bit greyscale, all white
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", be("IIBBBBB", w, h, 1, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

# ---- /x -----------------------------------------------------------------------------------
DIRS = [46, 56, 57, 87, 88, 96, 97, 105, 106, 114, 115, 116, 117]
BODIES = [57, 88, 97, 105, 115, 116]              # hit box on every cell
BOX0 = [46, 72, 74, 75, 76, 77, 78, 79, 125]       # hit box on cell 0
BULLETS = list(range(26, 33)) + list(range(34, 41)) + [42, 43, 44, 45]
PFIRE = list(range(58, 72))
EFIRE = [s for a in (49, 89, 98, 107, 118) for s in range(a, a + 7)]
TICKS = {0: 12, 48: 12, 33: 3, 41: 3}              # removal 0/48 last 12 ticks: sound at 10

def make_x():
    stages, total = [], 0
    for s in range(128):
        n = 12 if s in DIRS else 4 if s in PFIRE else 3 if s in EFIRE else 1
        stages.append(n)
        total += n
    stages.append(648 - total)
    out, parts, pieces = b"", 0, 0
    for s, n in enumerate(stages):
        small = s in BULLETS
        w = 4 if small else 16
        out += be("hhhbbh", 0, w, w, w // 2, w // 2, n)
        for c in range(n):
            out += be("b", TICKS.get(s, 1) if c == 0 else 1)
            box = s in BODIES or (c == 0 and (s in BOX0 or small))
            out += be("h", 1) + be("bbbb", 0, 0, w, w) if box else be("h", 0)
            pad = s == 128
            out += be("h", 0) if pad else be("h", 1) + be("bhbbb", 0, 7 if small else 5, 0, 0, 0)
            parts += box
            pieces += not pad
    assert len(stages) == 129 and sum(stages) == 648 and parts <= 158 and pieces <= 1274
    out += b"".join(be("h", size(i)[0]) for i in range(473))
    out += b"".join(be("h", size(i)[1]) for i in range(473))
    out += b"".join(be("h", round(1024 * math.sin(math.radians(i)))) for i in range(91))
    back = [166, 167, 168, 168, 167, 168, 166, 166, 168, 166, 167]   # GameScreen.backdropImages
    grid = [v for b in back for v in (b, b)] + [0] * (218 - 22)
    out += b"".join(be("h", v) for v in grid)
    out += b"".join(be("h", 2 * m) for m in range(12))                 # missionRangeStarts
    out += b"".join(be("h", 1) for m in range(11))                     # resourceCounts
    out += b"".join(be("b", 10 * (d + 1)) for d in range(11))          # aimAngles
    return out

# ---- /v -----------------------------------------------------------------------------------
# Each layer: W, H, object cards {card index: {(col, row): object id}}, ground card, mask
# card (None for cut-scene maps), wall cells.
def wall(c, r):
    return [(c, r), (c + 1, r), (c, r + 1), (c + 1, r + 1)]

LAYERS = [
    (16, 16, {0: {(13, 11): 84, (7, 3): 85, (7, 9): 91, (10, 14): 102, (14, 2): 0}},
     1, 0, wall(10, 5)),
    (16, 16, {2: {(2, 2): 82, (9, 6): 74, (12, 14): 86, (6, 10): 89, (14, 2): 0, (3, 13): 72}},
     3, 1, wall(6, 4)),
    (50, 52, {4: {(4, 4): 83, (43, 48): 77, (20, 20): 85, (38, 45): 88, (30, 30): 104,
                  (12, 26): 95, (40, 40): 75, (2, 2): 0, (8, 4): 68},
              5: {(40, 48): 81, (43, 48): 77, (30, 25): 107, (44, 20): 98, (35, 10): 87,
                  (2, 2): 0}},
     6, 2, wall(24, 12) + wall(4, 7)),
    (16, 16, {7: {(8, 14): 81, (4, 3): 114, (12, 3): 115, (8, 8): 88, (1, 1): 0}},
     8, 3, wall(2, 8)),
    (16, 16, {9: {(8, 14): 81, (3, 3): 113, (12, 4): 116, (8, 8): 105, (14, 10): 76,
                  (1, 1): 0}},
     10, 4, wall(2, 8)),
    (18, 18, {11: {(9, 16): 81, (9, 2): 117, (4, 7): 66, (9, 7): 70, (14, 7): 71, (6, 3): 74,
                   (1, 1): 0}},
     12, 5, wall(1, 12)),
    (20, 24, {13: {(9, 3): 83, (5, 3): 92, (13, 3): 98, (16, 3): 92, (2, 4): 98, (15, 4): 92,
                   (18, 4): 89, (11, 4): 98, (7, 5): 78, (11, 5): 78, (13, 5): 79,
                   (15, 5): 79, (3, 14): 117}},
     14, None, []),
    (24, 16, {15: {(7, 6): 82, (2, 10): 117, (14, 10): 80}}, 16, None, []),
    (16, 16, {17: {(5, 8): 82, (11, 8): 117, (7, 11): 76, (9, 11): 76}}, 18, None, []),
    (40, 14, {19: {(2, 7): 82}}, 20, None, []),
]

def runs(values):
    """Splits a list into (value, length) runs of at most 127."""
    out = []
    for v in values:
        if out and out[-1][0] == v and out[-1][1] < 127:
            out[-1][1] += 1
        else:
            out.append([v, 1])
    return out

def tile_card(index, cells, table):
    out = be("bbh", 0, 1, index) + be("h", len(table))
    out += b"".join(be("bh", mode, ident) for mode, ident in table)
    for v, n in runs(cells):
        if v < 0:
            out += be("b", -n)
        elif n == 1:
            out += be("b", v + 1)
        else:
            out += be("bbb", 0, n, v + 1)
    return out

def mask_card(index, cells):
    return be("bbh", 2, 0, index) + b"".join(be("b", n if v else -n) for v, n in runs(cells))

def make_layer(w, h, objects, ground, mask, walls):
    cards = []
    for index, units in objects.items():
        ids = sorted(set(units.values()))
        cells = [-1] * (w * h)
        for (c, r), ident in units.items():
            assert 0 <= c < w and 0 <= r < h
            cells[r * w + c] = ids.index(ident)
        cards.append(tile_card(index, cells, [(9, i) for i in ids]))
    cards.append(tile_card(ground, [0] * (w * h), [(0, 169)]))
    if mask is not None:
        cells = [0] * (w * h)
        for c, r in walls:
            cells[r * w + c] = 1
        cards.append(mask_card(mask, cells))
    return be("bhhhhbh", 0, w, h, 0, 0, 0, 0) + be("h", len(cards)) + b"".join(cards)

def make_v():
    seq = b"".join(be("h", 1) + be("bhbb", 0, 5, 0, 0) for i in range(118))
    layers = [make_layer(*spec) for spec in LAYERS]
    head = be("ii", 0, len(seq)) + b"".join(be("i", len(l)) for l in layers)
    return head + seq + b"".join(layers)

# ---- sounds -------------------------------------------------------------------------------
# Format 0, one track: a one-beat rest, then end of track.
MIDI = b"MThd" + be("IHHH", 6, 0, 1, 96) + b"MTrk" + be("I", 4) + b"\x60\xff\x2f\x00"

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"x": make_x(), "v": make_v()}
    files.update(("%d.png" % i, png(*size(i))) for i in range(473))
    files.update(("%d.mid" % i, MIDI) for i in range(5))
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d files to %s" % (len(files), os.path.normpath(OUT)))

if __name__ == "__main__":
    main()
