#!/usr/bin/env python3
"""Writes the game's resources into ../main/resources (Python 3, standard library only).

  /g        all tables, read by GameCanvas.initData() with a DataInputStream (format: see write_g)
  /0/s /0/t /0/d0   text banks of the one language (folder 0 = savedSlot of its row on screen 14)
  /l0../l3  plain splash pictures, /pi8 plain portrait pack, /i24 /i25 plain font sheets
  /s0../s5  silent MIDI tracks
Text comes from text.txt beside this script. Everything is placeholder data: shapes are palette
rectangles, glyphs are plain blocks, and each value is chosen from how the code reads it.
"""
import math, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'main', 'resources')
NL = 12                                   # level slots 0..11 (dataOffsets[250..261])

# ---------------------------------------------------------------- byte sub-tables 0..311
T = [bytearray() for _ in range(312)]


def put(k, i, *vals):
    """Write signed/unsigned byte values into sub-table k from index i, growing it as needed."""
    for n, v in enumerate(vals):
        j = i + n
        if j >= len(T[k]):
            T[k] += bytearray(j + 1 - len(T[k]))
        T[k][j] = v & 0xFF


def size(k, n, fill=0):
    """Make sub-table k at least n long (new bytes = fill)."""
    if len(T[k]) < n:
        T[k] += bytearray([fill & 0xFF]) * (n - len(T[k]))


def fill(k, n, v):
    T[k] = bytearray([v & 0xFF]) * n


# ---------------------------------------------------------------- short/byte rows
ST = [[0] * n for n in (140, 1210, 256, 256, 256, 256, 260, 64, 16, 1700, 1200)]   # spriteTable 0..10
MT = [[0] * n for n in (140, 1210, 1210, 1210, 256, 256, 1, 64, 64, 256, 260, 260, 64, 64, 64, 16,
                        1700, 48, 1200, 1200, 1700, 1700, 1700, 1700, 1700)]        # mapTiles 0..24
EMPTY = 1699                               # a sprite tree with no parts: draws nothing

# ---------------------------------------------------------------- palette (mapTiles[17]) colours
PAL = [(0, 0, 0), (255, 255, 255), (60, 140, 50), (90, 170, 70), (120, 110, 100), (40, 80, 200),
       (210, 40, 40), (230, 200, 60), (150, 100, 50), (30, 30, 120), (190, 190, 190), (80, 60, 40),
       (120, 200, 255), (255, 140, 40), (40, 190, 190), (100, 100, 100)]
BLACK, WHITE, GRASS, GRASS2, ROCK, BLUE, RED, YELLOW, BROWN, NAVY, GREY, DARK, SKY, ORANGE, TEAL, \
    MID = range(16)
MT[17] = [c for rgb in PAL for c in rgb]

_leaf = [20, {}]                           # leaf ids 1, 4, 7 (base tiles), 11, 12 (fog) are literal


def leaf(typ, col, x, y, w, h, lid=None):
    """A leaf frame: typ 28 outline, 29 filled rectangle, 30 filled rectangle x4, 31 nothing."""
    key = (typ, col, x, y, w, h)
    if lid is None:
        if key in _leaf[1]:
            return _leaf[1][key]
        lid = _leaf[1][key] = _leaf[0]
        _leaf[0] += 1
    MT[20][lid] = ((col & 7) << 5) | typ
    MT[21][lid] = ((col >> 3) << 7) | (x & 127)
    MT[22][lid] = y
    MT[23][lid] = w
    MT[24][lid] = h
    return lid


_part = [1]                                # part 0 unused
_trees = set()


def tree(tid, parts):
    """A sprite tree: parts are (leaf, dx, dy) or ('t', subtree, dx, dy)."""
    assert tid not in _trees, tid
    _trees.add(tid)
    ST[9][tid] = _part[0]
    MT[16][tid] = len(parts)
    for p in parts:
        if p[0] == 't':
            ST[10][_part[0]], MT[18][_part[0]], MT[19][_part[0]] = 0x2000 | p[1], p[2], p[3]
        else:
            ST[10][_part[0]], MT[18][_part[0]], MT[19][_part[0]] = p
        _part[0] += 1
    return tid


def rect_tree(tid, col, w, h, x=0, y=0, typ=29):
    return tree(tid, [(leaf(typ, col, x, y, w, h), 0, 0)])


tree(EMPTY, [])
NONE_LEAF = leaf(31, 0, 0, 0, 0, 0)

# ---------------------------------------------------------------- animated sprites (TC drawFrame)
_frame = [1]
for a in range(256):                       # every sprite id: one frame of the empty tree
    ST[5][a], MT[9][a] = 0, 1
ST[6][0] = EMPTY


def anim(aid, trees, dx=0, dy=0):
    ST[5][aid], MT[9][aid] = _frame[0], len(trees)
    for t in trees:
        ST[6][_frame[0]], MT[10][_frame[0]], MT[11][_frame[0]] = t, dx, dy
        _frame[0] += 1


# ---------------------------------------------------------------- layout elements and groups
_elem = [2]                                # elements 0 and 1: nothing (end marks for do-while)
ST[1][0] = ST[1][1] = EMPTY


def elem(idx, base, x, y, kind=0, sub=0, slot=0):
    """Layout element: base = leaf/tree/anim/special id, kind = redraw class or text alignment."""
    if idx is None:
        idx = _elem[0]
        _elem[0] += 1
    px, py = (x // 128 if x >= 128 else 0), (y // 128 if y >= 128 else 0)   # 128-pixel pages
    ST[1][idx] = base | (px << 14) | (py << 12)
    MT[1][idx], MT[2][idx], MT[3][idx] = x - 128 * px, y - 128 * py, (kind << 6) | (slot << 3) | sub
    return idx


def group(g, first, count):
    ST[0][g], MT[0][g] = first, count


def run(g, items):
    """A group of consecutive new elements; items are elem() argument tuples (without idx)."""
    first = _elem[0]
    for it in items:
        elem(None, *it)
    group(g, first, len(items))
    return first


for g in range(140):                       # default: every group starts at the empty element 0
    group(g, 0, 0)

# ---------------------------------------------------------------- terrain (sprite trees 0..174)
# tile ids: 0-2 grass, 3-5 meadow, 6-8 sand (decoded base 0/3/6 plus a random 0..2 variant),
# 9 rock and 10 water (blocked, bit 13), 13 forest (blocked); 175..179 resource piles.
# Trees 11 and 12 stay empty: they are the fog frames if the fog draws trees instead of leaves.
TILE_COL = {0: GRASS, 1: GRASS, 2: GRASS, 3: GRASS2, 4: GRASS2, 5: GRASS2, 6: ORANGE, 7: ORANGE,
            8: ORANGE, 9: ROCK, 10: BLUE, 13: DARK}
for t, c in TILE_COL.items():
    parts = [(leaf(29, c, 0, 0, 22, 16), 0, 0)]
    if t in (1, 4, 7):                     # second and third variants get a small speck
        parts.append((leaf(29, MID if t != 7 else BROWN, 6, 5, 2, 2), 0, 0))
    if t in (2, 5, 8):
        parts.append((leaf(29, MID if t != 8 else BROWN, 14, 9, 2, 2), 0, 0))
    if t == 13:
        parts.append((leaf(29, GRASS, 5, 2, 12, 10), 0, 0))
    tree(t, parts)
    if t in (9, 10, 13):
        ST[9][t] |= 0x2000                 # blocked terrain
tree(11, [])
tree(12, [])
for t in range(14, 175):                   # unused tile ids draw as grass
    ST[9][t], MT[16][t] = ST[9][0], MT[16][0]
# leaf 11 sizes the minimap (element 1181: 50x60 units of 4 px = 40x60 cells of 5x4 px); the fog
# draws it at unexplored border cells, so it draws nothing; leaf 12 (explored, out of sight) likewise
leaf(31, 0, 0, 0, 50, 60, lid=11)
leaf(31, 0, 0, 0, 0, 0, lid=12)
for lid, c in ((1, GRASS), (4, GRASS2), (7, ORANGE)):   # base tiles drawn under trees (bits 14-15)
    leaf(29, c, 0, 0, 22, 16, lid=lid)
leaf(31, 0, 0, 0, 0, 0, lid=1665)          # title screen: the name plate (nothing) ...
for lid in range(1667, 1671):              # ... and four drifting clouds
    leaf(29, WHITE, 0, 0, 16 + 4 * (lid - 1667), 6, lid=lid)
put(194, 0, *[0] * 6, 1, 1, 1, 4, 2, 0, 0, 3)   # minimap colour column per tile (colorTable)
size(194, 256, 0)

# ---------------------------------------------------------------- buildings (groups 1+type)
# type: (width, height, colour); see the building table 138 below for the rest. A site 12..19 has
# the footprint of the type 0..7 it becomes (T138 rows 4, 5 from BTYPES[t - 12]), and is drawn
# over it: group 1 + t, from BTYPES[t]
BTYPES = {0: (2, 2, YELLOW), 1: (3, 2, GREY), 2: (2, 2, BROWN), 3: (2, 2, TEAL), 4: (2, 2, GRASS2),
          5: (2, 2, MID), 6: (3, 2, ORANGE), 7: (2, 2, SKY), 8: (2, 2, DARK), 9: (2, 2, NAVY),
          10: (2, 2, ROCK), 11: (2, 2, NAVY), 12: (2, 2, MID), 13: (3, 2, MID), 14: (2, 2, MID),
          15: (2, 2, MID), 16: (2, 2, MID), 17: (2, 2, MID), 18: (3, 2, MID), 19: (2, 2, MID),
          20: (1, 1, RED), 21: (1, 1, BLUE), 22: (1, 1, YELLOW)}
assert all(BTYPES[t][:2] == BTYPES[t - 12][:2] for t in range(12, 20))
FLAG0 = 60                                 # animated sprites 60/61: side flag of a building
for t, (w, h, c) in BTYPES.items():
    items = []
    for dy in range(h):
        for dx in range(w):                # one cell entry per footprint cell, row-major
            tid = 700 + t * 2 + (0 if (dx, dy) == (0, 0) else 1)
            items.append((tid, dx * 22, dy * 16, 0, 0))
    tree(700 + t * 2, [(leaf(29, BLACK, 0, 0, 22, 16), 0, 0),
                                         (leaf(29, c, 1, 1, 21, 15), 0, 0)])
    tree(700 + t * 2 + 1, [(leaf(29, BLACK, 0, 0, 22, 16), 0, 0),
                                             (leaf(29, c, 0, 1, 22, 15), 0, 0)])
    if t < 20:
        items.append((FLAG0, 2, 1, 0, 6, 1))           # kind 6 slot 1: flag F (side 0) or F+1
        items.append((FLAG0 + 2, w * 11 - 4, 4, 0, 6, 2))   # slot 2: shown while upgrading/repairing
    run(1 + t, items)
anim(FLAG0, [rect_tree(800, BLUE, 5, 5)])
anim(FLAG0 + 1, [rect_tree(801, RED, 5, 5)])
anim(FLAG0 + 2, [rect_tree(802, WHITE, 8, 8), rect_tree(803, YELLOW, 8, 8)])

# ---------------------------------------------------------------- resource piles (groups 26+kind)
# level-0 entry: ground under the pile (also what tiles 175..179 draw, groups 29..33);
# levels 1..3: the pile, shown while its stage (by amount) reaches that level
PILE_COL = {1: BROWN, 2: ROCK, 3: YELLOW, 4: GRASS2, 5: WHITE, 6: DARK, 7: MID}
for k in range(1, 8):
    g_items = [(rect_tree(760 + k * 4, GRASS, 22, 16), 0, 0, 0, 0)]
    for lvl in (1, 2, 3):
        s = 4 + 3 * lvl
        g_items.append((rect_tree(760 + k * 4 + lvl, PILE_COL[k], s, s - 2), 11 - s // 2, 8 - s // 2 + 1,
                        lvl, 0))
    run(26 + k, g_items)
for t in range(175, 180):                  # resource tiles: grass ground, blocked
    ST[9][t], MT[16][t] = ST[9][0], MT[16][0]
group(118, 0, 0)                           # title-screen preview (drawArea 1118): nothing
elem(None, EMPTY, 0, 0)                    # terminator after the last pile group
assert _elem[0] < 990

# ---------------------------------------------------------------- people and creatures
# anim code (stateBuffer 2929 / 9557) -> base frame; frame = base + direction + anim counter.
# Codes 2..5, 10..13, 37..40 are the creature states (type + 2 walk, + 10 idle, + 37 attack)
# and use the creature pose; code 14 (child) the child pose; every other code the adult pose.
CRE_CODES = set(range(2, 6)) | set(range(10, 14)) | set(range(37, 41))
fill(99, 32, 0)
for blk in range(4):
    put(99, blk * 8, *range(8))            # direction remap blocks: identity
for code in range(256):
    ST[2][code] = 128 if code in CRE_CODES else (64 if code == 14 else 0)
    ST[3][code] = 0
    MT[4][code] = 1
    MT[5][code] = 0
ST[4] = [0] * 64 + [1] * 64 + [2] * 128    # frame -> pose (adult, child, creature)
MT[7] = [0] * 256
MT[8] = [0] * 256
BODY, CBODY, HEAD, CRE = 200, 350, 100, 150
for off in range(144):                     # body + 36*side + 18*gender + 72*variant (+1 child side 1)
    side, gender = (off % 72) // 36, (off % 36) // 18
    col = (RED if gender == 0 else ORANGE) if side else (BLUE if gender == 0 else SKY)
    rect_tree(BODY + off, col, 10, 11)
    rect_tree(CBODY + off, col, 8, 8)
for off in range(48):                      # head + 12 * (0 old, 1 female, 2 middle, 3 young)
    rect_tree(HEAD + off, (GREY, YELLOW, BROWN, ORANGE)[min(off // 12, 3)], 8, 6)
rect_tree(CRE, DARK, 14, 9)
rect_tree(349, BROWN, 4, 2)                # a missile in flight (drawObjectMarkers: 292 + T193 57)
rect_tree(599, YELLOW, 4, 3)               # selection mark over a selected or grouped person
_pp = [0]


def pose(pid, parts):
    ST[8][pid], MT[15][pid] = _pp[0], len(parts)
    for gfx, x, y, typ in parts:
        ST[7][_pp[0]], MT[12][_pp[0]], MT[13][_pp[0]], MT[14][_pp[0]] = gfx, x, y, 0x80 | typ
        _pp[0] += 1


pose(0, [(BODY, 6, 4, 0), (HEAD, 7, -2, 9), (1, 9, -8, 10)])     # adult: body, head, marker
pose(1, [(CBODY, 7, 7, 0), (HEAD, 7, 1, 9), (1, 9, -5, 10)])     # child
pose(2, [(CRE, 4, 5, 0)])                                        # wild creature
fill(184, 7, 0)
put(184, 0, 10, 11, 12, 10, 11, 12, 13)    # creature idle states, two rows of three types

# ---------------------------------------------------------------- animated sprites used by the code
CURSOR = rect_tree(810, WHITE, 22, 16, typ=28)
anim(32, [CURSOR])                         # map cursor (33/34 on units and targets, +5 blinking)
anim(33, [tree(811, [(leaf(28, YELLOW, 0, 0, 22, 16), 0, 0)])])
anim(34, [tree(812, [(leaf(28, RED, 0, 0, 22, 16), 0, 0)])])
for a in (37, 38, 39):
    anim(a, [ST[6][ST[5][a - 5]]])
anim(40, [tree(813, [(leaf(28, RED, 0, 0, 22, 16), 0, 0)])])      # placement refused / vacant
anim(41, [tree(814, [(leaf(28, GRASS2, 0, 0, 22, 16), 0, 0)])])   # placement fits / blink mark
for a in (35, 36):                         # order marks left on the map (move 1 / attack 2)
    anim(a, [rect_tree(815 + a - 35, (YELLOW, RED)[a - 35], 4, 4, 9, 6)])
for a in range(6, 10):                     # corner marks around the building under the cursor
    anim(a, [rect_tree(817 + a - 6, YELLOW, 3, 3)])
anim(1, [rect_tree(821, BLACK, 6, 6)])     # list pointers beside the selected menu row
anim(2, [rect_tree(822, BLACK, 6, 6)])
anim(3, [rect_tree(823, YELLOW, 4, 4)])    # cursor mark in an action list
anim(74, [rect_tree(824, GREY, 22, 16, typ=28)] * 1)           # building being put up
anim(105, [rect_tree(825, ORANGE, 6, 6, 8, 5)])                 # rally / bonus arrow mark
anim(68, [rect_tree(826, SKY, 22, 16, typ=28)])                 # alarm / order area cells
anim(73, [rect_tree(827, RED, 4, 4, 9, 6)])
for code in range(10, 30):                 # action-list entries: one coloured square per code
    anim(code, [rect_tree(860 + code, code % 14 + 2, 18, 18, 2, 2)])
for item in range(9):                      # counted list entries 0..8 (trees 659..667)
    rect_tree(659 + item, item + 5, 18, 18, 2, 2)
for t in (548, 549):                       # list entry backgrounds: cursor / other
    rect_tree(t, (WHITE if t == 548 else GREY), 22, 22, 0, 0, 28)
for i in range(3):                         # cost icons 627..629 of drawItemStats
    rect_tree(627 + i, (BROWN, ROCK, YELLOW)[i], 6, 6)
for i in range(12):                        # health bar frames 607.. (people) and 613.. (buildings)
    rect_tree(607 + i, BLACK, 4 + 4 * (i % 6), 4, 0, -1, 28)

# ---------------------------------------------------------------- HUD panels and screens (T195)
# A panel (mode 0..19) is drawn from group T195[40+mode]; its value slots start at T195[60+mode].
# Elements: kind 1 = marker opening a value pair (its leaf erases the old value), the next element
# shows animFrames[slot] when actionFlags[slot] says so. sub 0 leaf, 1 tree+value, 2 animation,
# 3 text (tree id 1/2 number, 3/4 text box, 5/6 label, 10 portrait, 11 minimap), kind = alignment.
MODE_SLOT = [2, 4, 5, 0, 3, 5, 5, 8, 8, 4, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0]
MODE_BASE = [80, 47, 3, 0, 7, 3, 34, 46, 46, 47, 53, 55, 56, 61, 66, 72, 76, 85, 87, 87]
MODE_GROUP = [90, 91, 92, 93, 94, 92, 92, 97, 97, 91, 100, 101, 102, 103, 104, 105, 106, 107, 108,
              108]                       # groups are signed bytes: below 128
fill(195, 100, 0)
for m in range(20):
    put(195, m, MODE_SLOT[m])
    put(195, 40 + m, MODE_GROUP[m])
    put(195, 60 + m, MODE_BASE[m])
put(195, 80 + 14, 1)                       # overview and command menu redraw their animated parts
put(195, 80 + 18, 1)
put(195, 80 + 19, 1)
#              slot: 0    1    2    3    4    5    6    7    8    9   10   11
INT_TABLE = [242, 242, 240, 240, 240, 240, 240, 240, 240, 240, 240, 240]
COL_HEIGHTS = [704, 704, 22, 48, 24, 56, 0, 0, 20, 0, 0, 0]
LAYOUT_Y = [0, 0, 304, 304, 326, 326, 600, 326, 0, 40, 326, 382]
HUD_OFFSETS = [0, 0, 0, 0, 296, 264, 320, 0, 244, 0, 0, 0]
FRAME_MAP = [0, 1, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0]
LAYOUT_OFFSETS = [0, 0, 0, 0]
HEALTH_COLOURS = [0xD02020, 0xE0C020, 0x20C020]
_fx = [1012]                               # fixed-index HUD elements live in 1012..1209


_fx_used = set()


def hud(items, start=None):
    """Consecutive HUD elements at fixed indices (from start, or from the next free index)."""
    i = start
    if i is None:
        while _fx[0] in _fx_used:
            _fx[0] += 1
        i = _fx[0]
    first = i
    for it in items:
        assert i not in _fx_used and i < 1210, i
        _fx_used.add(i)
        elem(i, *it)
        i += 1
    if start is None:
        _fx[0] = i
    return first


def pair(erase, value):
    """A marker (erase leaf or 0) and its value element."""
    return [(erase, 0, 0, 1, 0)] + [value]


NUM1, NUM2, TBOX0, TBOX1, LABEL0, LABEL1, PORTRAIT, MINIMAP = 1, 2, 3, 4, 5, 6, 10, 11


def R(col, w, h, typ=29):
    """A rectangle leaf at its element's position."""
    return leaf(typ, col, 0, 0, w, h)


# mode 0: resources (stats[0][T146[i]]), top bar 22 px
items = [(R(DARK, 120, 22), 0, 0), (R(DARK, 120, 22), 120, 0)]
for i in range(5):
    x = 4 + i * 47
    items.append((R((BROWN, ROCK, YELLOW, GRASS2, SKY)[i], 6, 6), x, 8))
    items += pair(R(DARK, 36, 14), (NUM2, x + 10, 5, 0, 3))
    items[-2] = (items[-2][0], x + 9, 4, 1, 0)
group(90, hud(items), len(items))
fill(146, 5, 0)
put(146, 0, 0, 1, 2, 3, 4)
# mode 4: the selected person, top panel 48 px; slots 7.. hold the fields listed in T147
T147 = [19, 67, 5, 20, 21, 14, 16, 68, 65, 17, 18, 75, 0, 1, 6, 9, 10, 15, 28, 29, 35, 33, 36]
fill(147, 23, 0)
put(147, 0, *T147)


def vpair(erase, ex, ey, value):
    return [(erase, ex, ey, 1, 0), value]


NOTHING = (NONE_LEAF, 0, 0, 0, 0)
items = [(R(DARK, 120, 48), 0, 0), (R(DARK, 120, 48), 120, 0)]
for x, col in ((8, RED), (None, 0), (72, YELLOW), (136, SKY), (200, GRASS2)):
    if x is None:                          # slot 8 (max health): not shown
        items += vpair(0, 0, 0, NOTHING)
        continue
    items.append((R(col, 6, 6), x, 31))
    items += vpair(R(DARK, 32, 14), x + 8, 28, (NUM2, x + 9, 29, 0, 3))
items += vpair(0, 0, 0, NOTHING) + vpair(0, 0, 0, NOTHING)                     # slots 12, 13
items += vpair(R(DARK, 120, 14), 4, 4, (LABEL1, 8, 6, 0, 3))                   # slot 14: name
group(94, hud(items), len(items))
# modes 1 and 9: groups of keys 7/9 and the message line, bottom bar 24 px (slots 47..51)
for v in range(3):
    tree(840 + v, [] if v == 0 else [(R(WHITE, 4, 4), 0, 0)])
    tree(843 + v, [(leaf(28 if v == 0 else 29, (GREY, GREY, YELLOW)[v], 0, 0, 12, 12), 0, 0)])
items = [(R(NAVY, 120, 24), 0, 0), (R(NAVY, 120, 24), 120, 0)]
items += vpair(R(NAVY, 6, 6), 2, 8, (840, 3, 9, 0, 1))                         # 47: has a place
items += vpair(R(NAVY, 14, 14), 196, 5, (843, 197, 6, 0, 1))                   # 48: group of 7
items += vpair(R(NAVY, 14, 14), 216, 5, (843, 217, 6, 0, 1))                   # 49: group of 9
items += vpair(R(NAVY, 120, 16), 10, 4, (LABEL1, 12, 6, 0, 3))                 # 50: message
items += vpair(0, 0, 0, NOTHING)                                                # 51
group(91, hud(items), len(items))
# modes 2, 5 and 6: action lists (element 1010 draws the list), bottom panel 56 px
LIST_ERASE = R(NAVY, 55, 4, 30)
hud([(R(NAVY, 120, 56), 0, 0), (R(NAVY, 120, 56), 120, 0),
     (LIST_ERASE, 10, 39, 1, 0), (LABEL1, 120, 42, 1, 3),          # slot 3 / 34: entry label
     (LIST_ERASE, 10, 39, 1, 0), (LABEL1, 120, 42, 1, 3),          # slot 4 / 35: command label
     (NONE_LEAF, 0, 0, 0, 0), (R(GREY, 22, 24), 0, 6, 0, 0)], start=1003)
group(92, 1003, 8)                        # 1003..1010, 1010 = the list
# modes 7 and 8: costs of the entry under the list cursor (slots 46..48), 20 px above the list
items = [(R(DARK, 120, 20), 0, 0), (R(DARK, 120, 20), 120, 0)] + vpair(0, 0, 0, NOTHING)
for j, x in enumerate((64, 124)):
    items.append((R((BROWN, ROCK)[j], 6, 6), x, 7))
    items += vpair(R(DARK, 40, 14), x + 8, 3, (NUM2, x + 9, 4, 0, 3))
group(97, hud(items), len(items))
# mode 17: soft-key marks (slots 85, 86: 0 none, 1 confirm, 2 back, 3 menu, 4 more)
for side in range(2):
    for v in range(5):
        tree(850 + side * 5 + v, [] if v == 0 else [(R((0, GRASS2, RED, YELLOW, SKY)[v], 14, 10), 0, 0)])
items = vpair(0, 0, 0, (850, 4, -14, 0, 1)) + vpair(0, 0, 0, (855, 222, -14, 0, 1))
group(107, hud(items), len(items))
# mode 10: menu screens and prompts at (25, 64): text box (slot 53) or option list 1137 (slot 54)
hud([(R(GREY, 48, 48, 30), 0, 0), (leaf(31, 0, 0, 0, 46, 44), 0, 0, 1, 0), (TBOX0, 0, 0, 1, 3),
     (0, 0, 0, 1, 0), (R(SKY, 40, 3, 30), 15, 96, 0, 0)], start=1133)
group(100, 1133, 5)
# mode 11: full screen page; slot 55 shows the text of a waiting or paused screen
items = [(R(SKY, 60, 80, 30), 0, 0)]      # a text box takes its place from its marker
items += vpair(leaf(31, 0, 0, 0, 55, 30), 10, 100, (TBOX0, 0, 0, 3, 3))
group(101, hud(items), len(items))
# mode 12: dialogue / hint panel over the map: portrait, speaker (slot 57), text (slot 56)
items = [(R(NAVY, 60, 28, 30), 0, 208), (PORTRAIT, 28, 264, 0, 3)]
items += vpair(leaf(31, 0, 0, 0, 45, 22), 56, 222, (TBOX1, 0, 0, 0, 3))
items += vpair(R(NAVY, 120, 12), 56, 210, (LABEL1, 58, 210, 0, 3))
items += vpair(0, 0, 0, NOTHING)
group(102, hud(items), len(items))
# mode 13: level intro (origin 120,110): scene text (slot 61), level name (slot 62)
items = vpair(leaf(31, 0, 0, 0, 50, 45), -100, -40, (TBOX0, 0, 0, 1, 3))
items += vpair(R(SKY, 110, 14), -110, -80, (LABEL0, 0, -78, 1, 3))
items += vpair(0, 0, 0, NOTHING)
group(103, hud(items), len(items))
# mode 14: overview map (origin 120,110): minimap image 1181, view frame 1202, scroll arrows
hud([(MINIMAP, -100, -70, 3, 3)], start=1181)
anim(4, [rect_tree(828, BLACK, 8, 5)])
anim(5, [rect_tree(829, BLACK, 8, 5)])
hud([(1, -112, 48, 2, 2), (2, 102, 48, 2, 2), (4, -4, -78, 2, 2), (5, -4, 172, 2, 2)], start=1182)
hud([NOTHING] * (1202 - 1186), start=1186)
hud([(3, -100, -70, 2, 2)], start=1202)
group(104, 1181, 22)
# mode 15: story and score pages (origin 120,110): text (slot 72), page title (slot 73)
items = vpair(leaf(31, 0, 0, 0, 55, 55), -110, -60, (TBOX0, 0, 0, 0, 3))
items += vpair(R(SKY, 110, 14), -110, -90, (LABEL0, 0, -88, 1, 3))
group(105, hud(items), len(items))
# mode 16: ending (origin 120,110): picture and text (slot 76)
items = [(PORTRAIT, 0, -40, 0, 3)]
items += vpair(leaf(31, 0, 0, 0, 50, 40), -100, 20, (TBOX0, 0, 0, 1, 3))
group(106, hud(items), len(items))
# modes 18 and 19: the key-help menu of screen 25 (slots 87..90: the option shown)
items = []
for o in range(4):
    items.append((R(NAVY, 42, 20), 30 + o * 46, 226, 2, 0))
    items += vpair(0, 0, 0, (leaf(28, YELLOW, 0, 0, 41, 19), 30 + o * 46, 226, 0, 0))
group(108, hud(items), len(items))
assert _fx[0] <= 1210

# ---------------------------------------------------------------- font tables and text banks
# FontRenderer's tables as renumbered for this version: glyph map 280, x positions 281/282 (styles
# 0/1), strip heights 283, strip source y 284, diacritic raise 285, page list 308, page starts 309.
F_MAP, F_X0, F_X1, F_H, F_Y, F_DIA, F_PAGES, F_START = 280, 281, 282, 283, 284, 285, 308, 309
GLYPH = {' ': 42, '.': 70, ')': 71, '%': 72, ',': 73, '!': 78, '?': 57, "'": 58, '(': 59,
         '+': 10, '-': 11, '/': 12, ':': 13}
for i in range(10):
    GLYPH[str(i)] = i
for i, ch in enumerate('ABCDEFGHIJKL'):
    GLYPH[ch] = 30 + i
for i, ch in enumerate('MNOPQRSTUVWXYZ'):
    GLYPH[ch] = 43 + i
fill(F_MAP, 256, 42)                       # text byte -> glyph code (unknown bytes: a space)
for ch, g in GLYPH.items():
    put(F_MAP, ord(ch), g)
    if ch.isalpha():
        put(F_MAP, ord(ch.lower()), g)
put(F_MAP, 10, 127)                        # byte 10: line break
for k in range(7):
    put(F_MAP, 0x80 + k, 113 + k)          # bytes 0x80..0x86: score line of stats 19..25
WIDTH = {}
for ch, g in GLYPH.items():
    WIDTH[(g // 30) * 21 + g % 30] = 4 if ch == ' ' else (3 if ch in ".,!':()" else 5)
xs, x = [], 0
for slot in range(73):                     # cumulative x per slot g*21 + r; width = next - this
    xs.append(x)
    x += WIDTH.get(slot, 0)
assert x <= 255, x
T[F_X0] = bytearray(xs)
T[F_X1] = bytearray(xs)
T[F_H] = bytearray([10, 10, 10, 10, 10, 10])
T[F_Y] = bytearray([0, 10, 20, 0, 30, 60])  # style 1: three colour rows per strip, 10 px apart
fill(F_DIA, 16, 0)
SHEET_W = x


def encode(text):
    out, i = bytearray(), 0
    while i < len(text):
        if text.startswith('\\n', i):
            out.append(10)
            i += 2
        elif text.startswith('{S', i):
            j = text.index('}', i)
            out.append(0x80 + int(text[i + 2:j]) - 19)
            i = j + 1
        else:
            assert text[i].upper() in GLYPH, text
            out.append(ord(text[i].upper()))
            i += 1
    return out


BANKS = {}
bank = None
for line in open(os.path.join(HERE, 'text.txt'), encoding='ascii'):
    line = line.rstrip('\n')
    if not line or line.startswith('#'):
        continue
    if line.startswith('['):
        bank = BANKS.setdefault(line[1:-1], {})
        continue
    n, _, txt = line.partition(' ')
    bank[int(n)] = txt


def bank_bytes(name, first, count):
    out = bytearray()
    for n in range(first, first + count):
        out += encode(BANKS[name].get(n, '')) + b'|'
    return bytes(out)


TEXT_S = bank_bytes('s', 0, 226)           # exactly 226 entries (FontRenderer.offsetTable)
TEXT_T = bank_bytes('t', 0, 71)            # exactly 71 entries (segmentOffsets[71] = page start)
assert len(TEXT_S) <= 1580, len(TEXT_S)
PAGE0 = bank_bytes('d0', 71, max(BANKS['d0']) - 70)
assert len(TEXT_T) + len(PAGE0) <= 33639
fill(F_PAGES, 1, 127)                      # every position is on page 0 (/0/d0)

# ---------------------------------------------------------------- screens, menus, scenes
# Menu script bytes (processScript; label = /s entry 57 + byte): 0 help screen 2, 1 and 3 its story
# and keys pages (70, 74 on screen 15), 2 options, 4 about, 5 exit prompt, 6 back to the map, 7 new
# campaign, 8 load prompt, 9 save, 10 skirmish, 11 continue, 12 new game, 13 quit prompt; 25.. a level:
# T249[byte - 25]. Other bytes only label a row. Continue (11) stands on screen 3 only: screen 31 picks
# the game by `level`, which bytes 12 (0) and 10 (7) set on their way there, and byte 12 leads there
# only while a campaign is under way (expected > -1).
HOME = 1                                   # homeMode: the main menu screen
SCRIPTS = {1: [12, 0, 10, 2, 4, 5], 2: [1, 3], 3: [11, 7], 4: [25], 5: [25, 26], 6: [25, 26, 27],
           7: [25, 26, 27, 28], 8: [25, 26, 27, 28, 29], 9: [46, 30], 10: [6, 9, 8, 2, 13],
           11: [6, 9, 2, 13], 12: [19, 17, 20, 18], 13: [23, 21, 22], 14: [14], 16: [15], 21: [15]}
fill(152, 34, 0)
items = []
for scr in range(34):
    put(152, scr, len(items))
    items += SCRIPTS.get(scr, [])
T[151] = bytearray(items)
assert len(items) < 128
fill(249, 26, 0)
put(249, 0, 0, 2, 3, 4, 5, 8)              # menu byte 25.. -> level (chapters, then skirmish B)
put(249, 21, 7)                            # byte 46 -> level 7 (its name is /s 103)
LEVEL_NAME = [0, 0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 5]    # T248: name (82 + n), map, progress index
T[248] = bytearray(LEVEL_NAME)
fill(153, 7 * 29, 0)
for scr in (1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 21, 22):
    put(153, scr, 1)                       # block 0: drawn as a menu panel (mode 10)
for scr in (10, 11, 19, 25):
    put(153, 29 + scr, 1)                  # block 1: right key returns to the map (screen 28)
for scr in (3, 12, 13, 16, 21):
    put(153, 58 + scr, 1)                  # block 2: right key pops to the previous screen
put(153, 87 + 21, 1)                       # block 3: confirm pops
for scr in range(29):
    put(153, 116 + scr, 1)                 # block 4: left soft-key mark (1 confirm)
    put(153, 145 + scr, 2)                 # block 5: right soft-key mark (2 back)
put(153, 145 + 20, 0)                      # hint screen: left only when this is 0
put(153, 145 + 27, 0)                      # pause: only confirm leaves it (checkCancel restores the text)
for scr in (15, 16, 17, 18, 20, 21, 24):
    put(153, 174 + scr, 1)                 # block 6: up/down scroll the text
# key help of screen 25 (key 0 in play): codes shown as /s 33 + code
T[305] = bytearray([55, 56, 57, 58])
T[306] = bytearray([0] * 8)
T[307] = bytearray([4] * 8)
fill(304, 32, 0)
# scenes: code -> steps (global step index = text entry 71 + index of page /0/d0)
SCENES = {5: 2, 6: 2, 7: 2, 8: 2, 9: 2, 10: 2, 11: 2, 12: 2, 13: 2, 59: 1, 60: 1, 61: 1, 62: 1, 63: 1,
          64: 1, 65: 1}                    # 64, 65: the level script's scenes (T286)
STORY_PAGES = {70: 25, 71: 25, 72: 26, 73: 27, 74: 28, 75: 30}   # page starts of 70..75
fill(310, 142, 0)
fill(F_START, 76, 0)
step = 0
for code in range(71):
    put(310, code, step)
    put(F_START, code, step)
    step += SCENES.get(code, 0)
for pos, start in STORY_PAGES.items():
    put(F_START, pos, start)
fill(311, 3 * 229, 0)
for i in range(step):
    put(311, i, 1)                         # portrait slot (non-zero: wait for the player)
    put(311, 229 + i, 27)                  # speaker / style 27: dialogue over the map
T[303] = bytearray([5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13, 13])  # level -> intro scene
fill(154, 12, 0)
fill(155, 4 * 28, 0)
put(155, 27, 2)                            # style 27: a step panel over the rebuilt map
put(155, 84 + 27, 20)
fill(156, 4, 0)
fill(157, 4, 0)
fill(196, 7 * 33, 0)

# ---------------------------------------------------------------- level maps (RLE streams)
GRASS_T, MEADOW_T, SAND_T, ROCK_T, WATER_T, FOREST_T = 0, 3, 6, 9, 10, 13
RUNS = [(2, GRASS_T), (4, GRASS_T), (8, GRASS_T), (16, GRASS_T), (4, ROCK_T), (8, MEADOW_T)]
T[197] = bytearray([n for n, t in RUNS] + [t for n, t in RUNS])
assert RUNS[0][0] <= 10


def make_map(w, h, seed, piles):
    """Grass field with a rock border, ponds, forest and rock patches and resource tiles."""
    rnd = seed
    m = [[GRASS_T] * w for _ in range(h)]

    def rand(n):
        nonlocal rnd
        rnd = (rnd * 1103515245 + 12345) & 0x7FFFFFFF
        return (rnd >> 16) % n
    for y in range(h):
        for x in range(w):
            if x == 0 or y == 0 or x == w - 1 or y == h - 1:
                m[y][x] = ROCK_T
    for k in range(w * h // 120):          # scattered patches away from the two village corners
        x, y = 2 + rand(w - 4), 2 + rand(h - 4)
        if (x < 16 and y < 14) or (x > w - 17 and y > h - 15):
            continue
        t = (FOREST_T, ROCK_T, WATER_T, MEADOW_T, SAND_T)[rand(5)]
        for dy in range(rand(3) + 1):
            for dx in range(rand(4) + 1):
                if 1 <= x + dx < w - 1 and 1 <= y + dy < h - 1:
                    m[y + dy][x + dx] = t
    for (x, y, t) in piles:
        m[y][x] = t
    return m


def encode_map(m):
    flat = [t for row in m for t in row]
    out, i = bytearray(), 0
    while i < len(flat):
        t = flat[i]
        n = 1
        while i + n < len(flat) and flat[i + n] == t:
            n += 1
        best = max((p for p, (rn, rt) in enumerate(RUNS) if rt == t and rn <= n),
                   key=lambda p: RUNS[p][0], default=None)
        if best is None:
            out.append(t)
            i += 1
        else:
            out.append(250 + best)
            i += RUNS[best][0]
    return bytes(out)


def piles_for(w, h):
    return [(18, 4, 175), (2, 18, 176), (17, 12, 177), (w - 15, h - 4, 175), (w - 4, h - 14, 176),
            (w // 2, h // 2, 178), (w // 2 + 3, h // 2 - 4, 179)]


MAP_SIZES = [(40, 32), (36, 28), (36, 28), (36, 28), (56, 28), (40, 32)]
MAPS = [make_map(w, h, 7 + i * 31, piles_for(w if i != 4 else 24, h)) for i, (w, h) in enumerate(MAP_SIZES)]
STREAMS = [encode_map(m) for m in MAPS]
LEVEL_MAP = LEVEL_NAME                     # map index = T248[level]
fill(149, 2 * NL, 0)
for L in range(NL):
    put(149, 2 * L, *MAP_SIZES[LEVEL_MAP[L]])

# ---------------------------------------------------------------- level objects and start values
HALL, HOUSE, TRAINING, FARM, STORE, BARRACKS = 1, 2, 0, 4, 6, 11
PASSABLE = (GRASS_T, MEADOW_T, SAND_T)


def village(side, x, y, extra):
    """Buildings of a village with its hall at (x, y); extra = more building types."""
    recs = [(side, HALL, x, y, 0), (side, HOUSE, x + 4, y, 0)]
    for i, t in enumerate(extra):
        recs.append((side, t, x + (i % 2) * 4, y + 3 + (i // 2) * 3, 0))
    return recs


def people(side, x, y, adults, children, traits=1):
    # every other adult has trait 0x40: a random fighting role instead of role 9, who stays near home
    recs = [(((traits | (0x40 if i % 2 else 0)) << 1 | side) & 0xFF, -1, x + i % 4, y + i // 4, 20 + 3 * i)
            for i in range(adults)]
    recs += [((traits << 1) | side, -1, x + 4 + i, y + 1, 6) for i in range(children)]
    return recs


# per level: player village (x, y, extra buildings), people; enemy village, people; start cell
# side 1 starts with 2 adults, side 0 after level 0 (but 2: FightTest) with 2 more: orders win early,
# before side 1's waves grow it
LEVELS = {
    0: ((3, 3, [TRAINING, FARM]), (3, 10, 5, 1), (30, 22, [HOUSE]), (30, 27, 2, 0)),
    1: ((3, 3, [TRAINING, FARM]), (3, 10, 7, 1), (30, 22, [HOUSE, BARRACKS]), (30, 27, 2, 0)),
    2: ((3, 3, [TRAINING, FARM, STORE]), (3, 13, 5, 1), (26, 18, [HOUSE]), (26, 23, 2, 0)),
    3: ((3, 3, [TRAINING, FARM]), (3, 10, 7, 1), (26, 18, [HOUSE, BARRACKS]), (26, 23, 2, 0)),
    4: ((3, 3, [TRAINING, FARM, STORE]), (3, 13, 8, 1), (26, 18, [HOUSE, BARRACKS]), (26, 23, 2, 0)),
    5: ((3, 3, [TRAINING, FARM]), (3, 10, 7, 1), (14, 18, []), (14, 23, 2, 0)),
    6: ((3, 3, [TRAINING, FARM]), (3, 10, 7, 1), (44, 18, [HOUSE, BARRACKS]), (44, 23, 2, 0)),
    7: ((3, 3, [TRAINING, FARM]), (3, 10, 7, 1), (30, 22, [HOUSE, TRAINING]), (30, 27, 2, 0)),
    8: ((3, 3, [TRAINING]), (3, 10, 6, 1), (30, 22, [HOUSE, FARM]), (30, 27, 2, 0)),
}
for L in range(9, NL):
    LEVELS[L] = LEVELS[8]
STATS0 = [40, 30, 40, 20, 10, 1, 1, 0, 1, 0, 1]           # side 0 stats 0..10 at the start
STATS1 = [3, 3, 3, 2, 1, 1, 1, 0, 1, 0, 1]                 # side 1 (x20)
fill(150, 2 * NL, 0)
fill(262, NL + 1, 0)
fill(263, 22 * NL, 0)
LEVEL_RECS = {}
for L in range(NL):
    (px, py, pex), (ux, uy, ua, uc), (ex, ey, eex), (vx, vy, va, vc) = LEVELS[L]
    recs = village(0, px, py, pex) + village(1, ex, ey, eex)
    if L == 0:                             # a store for the carriers (job 9), off the cells the tests use,
        recs.append((0, STORE, 16, 8, 0))  # and a second house: room to grow (stats 16 above 11), so the
        recs.append((0, HOUSE, 10, 3, 0))  # villagers' morale (rollMorale) lets couples form;
        recs.append((1, STORE, ex + 1, ey + 6, 0))  # side 1's store: its villagers without a post
                                           # arm there (startSpecialAttack, 50), who with no store are
                                           # held idle where they stand, kept from eating
    recs += people(0, ux, uy, ua, uc) + people(1, vx, vy, va, vc)
    while len(recs) < 11:
        recs.append((0, -3, 0, 0, 0))      # nothing, but loads one more start value
    m = MAPS[LEVEL_MAP[L]]
    used = set()
    for f0, f1, x, y, f4 in recs:          # every footprint on free ground, no overlaps
        if f1 == -3:
            continue
        w, h = (BTYPES[f1][:2] if f1 >= 0 else (1, 1))
        for dy in range(h):
            for dx in range(w):
                assert m[y + dy][x + dx] in PASSABLE and (x + dx, y + dy) not in used, (L, f1, x, y)
                assert 0 < x + dx < MAP_SIZES[LEVEL_MAP[L]][0] - (33 if L == 5 else 1)
                used.add((x + dx, y + dy))
    LEVEL_RECS[L] = recs
    put(150, 2 * L, px + 1, py + 1)
    put(262, L, len(recs))
    put(263, 22 * L, *STATS0, *STATS1)
for L in range(NL):                        # object records, column-major: field k of record r at k*n+r
    recs = LEVEL_RECS[L]
    T[250 + L] = bytearray(v & 0xFF for k in range(5) for v in [r[k] for r in recs])

# ---------------------------------------------------------------- movement and geometry
DX = [0, 1, 1, 1, 0, -1, -1, -1]           # directions 0..7: N NE E SE S SW W NW (opposite = +4)
DY = [-1, -1, 0, 1, 1, 1, 0, -1]
put(1, 0, *DX, *DY)
put(2, 0, *DX, *DY)
fill(3, 9, 0)
fill(4, 9, 0)
for d in range(8):
    put(3, (DX[d] + 1) + (DY[d] + 1) * 3, d)
    put(4, (DX[d] + 1) * 3 + (DY[d] + 1), d)
fill(0, 32, 0)                             # line walk: straight step, then diagonal step
for f in range(8):
    sx, sy = (1 if f & 4 else -1), (1 if f & 2 else -1)
    put(0, f * 4, *((sx, 0) if f & 1 else (0, sy)), sx, sy)
SPEED_LEN = [2, 2, 4, 4, 4, 6, 6, 8, 8, 10]          # frames to cross a cell per speed 0..9
fill(15, 20, 0)
for sp in range(10):
    put(15, sp, SPEED_LEN[sp])
    put(15, 9 + sp, SPEED_LEN[sp] + (2 if sp > 1 else 0))   # diagonal steps take a bit longer
put(15, 19, 10)
for k in range(20):
    assert T[15][k] >= 2 and T[15][k] % 2 == 0
LENS = sorted(set(T[15]))
for tab_x, tab_y, base_tab, par in ((5, 7, 12, 0), (6, 8, 14, 1)):
    seg = {}
    for n in LENS:                         # offset at step i of n: i*22/n, minus a cell from n/2 on
        seg[n] = len(T[tab_x])
        mid = (n + 1) // 2
        T[tab_x] += bytearray((i * 22 // n - (22 if i >= mid else 0)) & 0xFF for i in range(n))
        T[tab_y] += bytearray((i * 16 // n - (16 if i >= mid else 0)) & 0xFF for i in range(n))
    fill(base_tab, 10, 0)
    for sp in range(10):
        put(base_tab, sp, seg[T[15][par * 9 + sp]])
for tab in (9, 10, 11, 13):               # keep segment starts equal to those of tables 5..8
    T[tab] = bytearray()
    for n in LENS:
        T[tab] += bytearray(((i * (16 if tab in (11, 13) else 22) // n)
                             - ((i - 1) * (16 if tab in (11, 13) else 22) // n) if i else 0) & 0xFF
                            for i in range(n))
    T[tab] += bytearray(16)
for dy in range(-12, 13):                  # 25x25: chebyshev distance * 10 + direction
    for dx in range(-12, 13):
        dist = max(abs(dx), abs(dy))
        sx, sy = (dx > 0) - (dx < 0), (dy > 0) - (dy < 0)
        if abs(dx) * 2 < abs(dy):
            sx = 0
        if abs(dy) * 2 < abs(dx):
            sy = 0
        d = T[3][(sx + 1) + (sy + 1) * 3] if (dx or dy) else 0
        put(53, (dy + 12) * 25 + dx + 12, dist * 10 + d)
T[55] = bytearray()                        # disc of radius r: rows of widths (table 54 from 55[r])
T[54] = bytearray()
for r in range(13):
    T[55].append(len(T[54]))
    for row in range(2 * r + 1):
        dy = row - r
        T[54].append(2 * int(math.sqrt(max(r * r - dy * dy, 0)) + 0.5) + 1)
assert len(T[54]) < 256
put(141, 0, -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, -1, -1, 0, 0, 0, 1, 1, 1)
put(148, 0, 1, 0, 1)

# ---------------------------------------------------------------- people: actions and their tables
# Action codes (stateBuffer 2828). Codes with meaning in the code itself: 17 child idle, 57 go to a
# job building, 59 inside a building, 69 adult idle, 83..85 idle wander, 87 leave a building,
# 105 cut-scene, 107 take a child, 109..111 couple. Chosen here: 0/1 fight a person (found /
# ordered), 2/3 fight a building, 10, 12, 13, 15, 16 gather at resource piles, 60 go home.
IDLE, CIDLE, WORK, LEAVE, HOME = 69, 17, 57, 87, 60
FIGHT_P, FIGHT_P_ORD, FIGHT_B, FIGHT_B_ORD = 0, 1, 2, 3
HUNT = 4                                   # fight a creature (0..4 strike the cell ahead)
# pile kind -> gather code: the code works a pile only with 10, 12, 13, 15 or 16 (11 and 14 are
# jobs away from a pile: applyRepeatEffect quits them, resumeWork wanders). 13 is fishing: its own
# states -111/-110 (chooseAnimationState, decideAction; their band below), from the shore of a
# kind-5 pile (the cells the map marks -127 beside it), which only role 2 works (cellActionOverride).
# Kinds 6 and 7 (left by the code, not placed by a level) share the codes of kinds 2 and 4.
GATHER = {1: 10, 2: 15, 3: 12, 4: 16, 5: 13, 6: 15, 7: 16}
A = 128                                    # tables indexed by action code (0..111)
ACT = dict(
    t26=19, t27=0, t28=43, t29=IDLE, t30=0, t31=0, t32=0, t33=12, t34=0, t35=0, t36=0, t37=2, t38=0,
    t39=0, t40=-1, t41=0, t43=0, t45=0, t46=0, t47=0, t48=0, t49=127, t50=127, t52=127, t79=0,
    t122=0, t160=IDLE)
# t28 43: an action without a target of its own is measured from the unit's goal (distanceTo); t33 12:
# its first effect goes to 1212, a field nothing else reads (8080 is the sickness counter)
for key, v in ACT.items():
    fill(int(key[1:]), A, v)
for c in (FIGHT_P, FIGHT_P_ORD, FIGHT_B, FIGHT_B_ORD, HUNT):
    put(27, c, 1 | 2)                      # re-plan when the target is gone, follow the target
    put(38, c, 1)                          # act from the next cell
    put(37, c, 1)
    put(29, c, IDLE)
    put(79, c, 2)                          # weapon 2: a blow at no distance
put(28, FIGHT_P, 0)                        # target position: person x/y (trackTarget moves the
put(28, FIGHT_P_ORD, 0)                    # goal there; 43 would read 4343/4444 of the target)
for c in (FIGHT_B, FIGHT_B_ORD):
    put(26, c, 85)                         # the target stays while its building hit points last
    put(28, c, 83)                         # target position: building x/y
for k, c in GATHER.items():
    put(26, c, 118)                        # pile alive while its kind field is set
    put(28, c, 116)                        # pile x/y
    put(38, c, 1)
    put(29, c, c)                          # keep gathering
    put(41, c, 3)
    put(31, c, 0)
    put(33, c, -(k - 1 if k <= 5 else 0))  # brings resource (pile kind - 1) home
    put(34, c, 1)
    put(37, c, 4)
put(41, WORK, 13)
put(39, WORK, 1)                           # enter the building on arrival
put(26, WORK, 85)
put(28, WORK, 83)
put(160, FIGHT_P, IDLE)
fill(42, 20, 0)
put(42, 3, 1)
fill(16, 96, IDLE)                         # target (kind, subtype) -> action
fill(17, 8, 0)
put(17, 0, 0, 4, 8, 40, 56, 72, 88)        # kind 0 empty, 1 own person, 2 own building,
for t in range(26):                        # 3 pile, 4 mark, 5 creature, 6 blocked
    put(16, 8 + t, WORK if t not in (20, 21, 22) else IDLE)
for k, c in GATHER.items():
    put(16, 40 + k, c)
for t in range(4):
    put(16, 72 + t, HUNT)                  # creatures are hunted like enemies
put(26, HUNT, 106)                         # the target stays while its creature hit points last
put(28, HUNT, 99)                          # target position: creature x/y
put(19, 0, FIGHT_P, FIGHT_B, IDLE, IDLE)  # hostile kind -> fight (+1 when ordered)
fill(18, 10, 0)                            # role -> code shift
fill(89, 14, 0)                            # cell classes: low bounds, then high bounds
put(89, 0, 0, 1, -60, -110, -122, 101, -128)
put(89, 7, 0, 100, -1, -61, -111, 122, -123)
fill(90, 14, 0)
put(90, 0, 0, 1, -1, -1, -1, 1, 0)        # id = cell * mult + offset
put(90, 7, 0, 0, 0, -61, -111, -101, 0)
fill(91, 7, 0)
put(91, 0, 19, 15, 89, 118, 19, 107, 19)   # field shown as the cell's subtype
fill(92, 7, 127)
put(92, 1, 50, 30)                         # side of a person / building
fill(78, 24, 127)
put(78, 1, 19, 85, 127, 127, 106)          # hit points of a person, building, creature
put(78, 14, 0, 0, 99, 116)                 # position fields per weapon: weapon 1 (a creature's bite, a
                                           # missile) measures the miss from the target person's x/y
fill(178, 8, 0)
fill(77, 10, 0)
fill(102, 10, 3)                           # damage bonus per role
fill(124, 32, 0)
for s in range(32):
    put(124, s, 2 + s // 2)                # damage by skill
fill(106, 3, 0)
put(106, 0, 1, 2, 3)
fill(97, 64, 1)                            # growth per age step
fill(98, 64, 0)
for age in range(64):
    put(98, age, min(60, 12 + age * 4))    # max health per age
T[189] = bytearray([0, 4] * 10)         # portrait face: base and spread per gender and age band
fill(170, 15, 127)
fill(171, 256, -1)
for a in (0, 1, 5, 6, 7, 2, 3):
    put(171, a, -2)                        # walking animations
fill(56, 44, 0)
fill(85, 4, 0)
put(85, 0, 2, 5, 8, 10)                    # pile stage thresholds (tenths of the full amount)
fill(110, 8, 0)
put(110, 0, 0, 40, 40, 40, 30, 30, 20, 20)  # full amount per pile kind
fill(111, 26, 4)                           # building exit direction (south)
fill(24, 26, 0)
fill(25, 26, 2)
fill(112, 5, 10)
fill(125, 4, -1)
put(125, 0, 2, 3)
fill(128, 12, 0)
put(128, 0, 8, 10, 12, 14, 16, 18, 12, 16, 20, 24, 28, 32)
for k in (129, 131, 133, 135):             # speed change keeps the step
    T[k] = bytearray(range(16))
for k in (130, 132, 134, 136):
    fill(k, 8, 0)
fill(161, 16, 20)                          # fight animations by role
fill(163, 10, 0)
fill(166, 113, 0)
fill(164, 4, 8)
fill(165, 4, 127)
fill(167, 16, 0)
fill(168, 8, 20)
fill(169, 128, 0)
for a in range(20, 24):                    # fight animation: 8 frames, the blow at frame 4
    MT[4][a], MT[5][a] = 8, 4
# missiles: roles 1, 2 and 5 (the kinds drawObjectMarkers draws) shoot. Their fight codes 0..4 move
# up by 5 (T18) to 5..9, which act from the unit's reach (T38 -18: field 1818) in the shoot state 35
# (T163 -> T161 entry 16); animationTimers launches when its 12 ticks run out, and the shot flies
# 16 px a step (T159; at most 12 steps fit pathBufferA) to hit the goal cell (projectileStep)
RANGED = 5
for r in (1, 2, 5):
    put(18, r, RANGED)
    put(163, r, 16)
    put(193, r, 57)                        # drawn as tree 349
put(161, 16, 35)
MT[4][35] = 12
fill(159, 4, 16)
for c in range(5):
    for k in (26, 27, 28, 29, 37, 79):
        put(k, c + RANGED, T[k][c])
    put(38, c + RANGED, -18)
for c in (FIGHT_P, FIGHT_P_ORD):           # weapon 1 at a person: the blow falls off with the
    put(79, c + RANGED, 1)                 # target's distance from the landing cell
for k in (20, 21, 22, 23, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 71, 72, 73, 74, 75,
          76, 80, 81, 82, 83, 84, 86, 87, 88, 93, 94, 95, 96, 100, 103, 104, 105, 107, 108, 109,
          114, 115, 116, 117, 118, 119, 120, 121, 122, 126, 127, 139, 140, 142, 143, 144, 145, 158,
          172, 173, 175, 176, 181, 183, 186, 187, 188, 190, 191, 192, 193):
    size(k, 64)

# ---------------------------------------------------------------- buildings: table 138 and friends
# row*26 + type: rows 0..3 members per building level, 4 width, 5 height, 6 leader slot (-1 none),
# 7..9 hit points per level, 10..12 cost in stats 2..4 (a repair pays its share of the damage,
# useSkill 99), 13..15 upgrade cost in stats 2..4 (half the cost, paid at the upgrade's start,
# useSkill 99), 16 build code -> type put up (a site 12..19 that becomes the code's type), 18
# number of costs, 19 workers wanted, 20 raise of the health bar (x8 px)
fill(138, 21 * 26, 0)


def b138(row, t, v):
    put(138, row * 26 + t, v)


CAPACITY = {0: 4, 1: 4, 2: 2, 3: 1, 4: 3, 5: 3, 6: 3, 7: 2, 8: 3, 9: 2, 10: 1, 11: 5}
HP = {0: 60, 1: 100, 2: 50, 3: 50, 4: 50, 5: 50, 6: 70, 7: 60, 8: 60, 9: 40, 10: 30, 11: 80}
COST = {0: (20, 10, 0), 1: (40, 30, 0), 2: (15, 5, 0), 3: (20, 20, 0), 4: (10, 0, 0),
        5: (15, 10, 0), 6: (25, 15, 0), 7: (15, 15, 0), 8: (20, 15, 0), 9: (5, 10, 0),
        10: (5, 0, 0), 11: (25, 20, 0)}
for t, (w, h, c) in BTYPES.items():
    b138(4, t, w)
    b138(5, t, h)
    b138(6, t, -1)
    base = HP.get(t, 40)
    for lvl in range(4):
        b138(lvl, t, CAPACITY.get(t, 2) + lvl)
    for lvl in range(3):
        b138(7 + lvl, t, min(127, base + 20 * lvl))
    for i, v in enumerate(COST.get(t, (0, 0, 0))):
        b138(10 + i, t, v)
        b138(13 + i, t, v // 2)
    b138(18, t, sum(1 for v in COST.get(t, (0, 0, 0)) if v))
    b138(19, t, CAPACITY.get(t, 2))
    b138(20, t, 0)
for lvl in range(4):                       # a house holds up to 3 residents and a newborn: spawnFromHome
    b138(lvl, HOUSE, 4 + lvl)              # takes one with 8932 <= 3, so assignFormationSlot draws from 1
for code in range(8):                      # build code c (a building type) -> site type 12 + c
    b138(16, code, 12 + code)
for t in range(12, 20):                    # sites: footprint of the type they become, little health;
    w, h = BTYPES[t - 12][:2]              # cost (rows 10..12, the build list) and its charge (rows
    b138(4, t, w)                          # 13..15, useSkill 99) those of that type; the first
    b138(5, t, h)                          # builder takes slot 0 and leads (8810): it pays
    b138(6, t, 0)
    for i, v in enumerate(COST.get(t - 12, (0, 0, 0))):
        b138(10 + i, t, v)
        b138(13 + i, t, v)
    b138(18, t, sum(1 for v in COST.get(t - 12, (0, 0, 0)) if v))
    b138(7, t, 10)
    for lvl in range(4):
        b138(lvl, t, 3)
for t in range(20, 23):
    b138(7, t, 10)
T[137] = bytearray([2, 4, 0, 6, 5, 7, 1, 3, 2, 4, 0])      # build list (types with a site)
fill(113, 36, 1)                           # default level per type (also the upgrade limit base)
T[143] = bytearray([0, 1, 2, 6, 7])        # training entries per level of a training ground
T[144] = bytearray([0, 2, 3, 5, 5, 5])
fill(142, 5, 0)
put(142, 0, 25, 5, 8, 9, 10)               # stat 25 is free scratch for the store gauge
fill(174, 26, 0)                           # per building type: base of its member actions
fill(177, 26, 0)
fill(57, 16, 59)                           # members inside: stay (59)
fill(58, 16, 59)
fill(59, 16, 59)
fill(60, 16, 59)
fill(172, 16, 8)                           # animation of members inside
fill(175, 16, 8)
fill(173, 16, 8)
fill(176, 16, 8)
fill(70, 26, 0)
fill(80, 26, 1)                            # sites: steps of building work, then per-step actions
fill(82, 26, 0)
fill(84, 26, 0)
fill(81, 8, 59)
fill(83, 8, 127)
fill(93, 16, 0)
fill(94, 16, 0)
fill(95, 16, 0)
fill(96, 16, 0)
fill(145, 10, 0)
# target search: bucket groups 0/1 people of side 0/1, 2/3 buildings of side 0/1, 4 creatures
T[115] = bytearray([1, 51, 1, 31, 0])      # first id
T[116] = bytearray([50, 100, 30, 60, 21])  # last id
T[117] = bytearray([19, 19, 85, 85, 106])  # field that must be positive (hit points)
T[118] = bytearray([0, 0, 83, 83, 99])     # position field (x, then y)
T[119] = bytearray([3, 3, 2, 2, 2])        # priority (children count 1)
T[120] = bytearray([1, 3, 4, 0, 2, 4, 0, 2, 4, 0, 2, 4])   # groups each side looks at

# ---------------------------------------------------------------- wild creatures (types 0..1)
fill(179, 8, 4)                            # step period (ticks, a divisor)
fill(180, 8, 20)                           # hit points
put(180, 1, 30)
fill(181, 8, 3)                            # boldness: up to 50 a creature flees people within 3
put(181, 1, 60)                            # cells (setCreatureTarget); type 1 hunts them
fill(182, 8, 6)                            # blow strength
fill(183, 8, 0)
fill(185, 3 * 12 + 6, 100)                 # type thresholds (of 100): a roll past k of them
put(185, 0, 25)                            # spawns type k; 3 in 4 spawns are type 1
for a in range(37, 41):                    # creature attack states: a blow every 8 ticks
    MT[4][a] = 8

# ---------------------------------------------------------------- per level: the computer side
def per_level(k, v):
    fill(k, NL + 1, 0)
    for L in range(NL):
        put(k, L, v(L) if callable(v) else v)


def wh(L):
    return MAP_SIZES[LEVEL_MAP[L]][0] - (32 if L == 5 else 0), MAP_SIZES[LEVEL_MAP[L]][1]


fill(101, 4 * NL, 0)                       # order area: whole map
fill(219, 4 * NL, 0)                       # side-1 home area: around its village
fill(218, 4 * NL, 0)                       # side-1 alarm area
for L in range(NL):
    w, h = wh(L)
    ex, ey = LEVELS[L][2][:2]
    put(101, 4 * L, 0, 0, w - 1, h - 1)
    put(219, 4 * L, max(0, ex - 4), max(0, ey - 4), min(w - 1, ex + 10), min(h - 1, ey + 10))
    put(218, 4 * L, max(0, ex - 6), max(0, ey - 6), min(w - 1, ex + 12), min(h - 1, ey + 12))
per_level(201, 0)                          # creature spawn points: none on most levels
per_level(202, lambda L: 1 if L in (2, 4, 7, 8) else 0)
per_level(203, 4)
per_level(204, 20)                         # every 800 ticks
per_level(205, 3)
fill(199, 4, 0)
fill(200, 4, 0)
put(199, 0, 18, 18)                        # spawn point x (per side)
put(200, 0, 14, 14)
for k, v in ((206, 2), (207, 3), (208, 4), (209, 6), (210, 5), (211, 3), (212, 4), (213, 6)):
    per_level(k, v)                        # waves: base size, max, growth divisor, unit threshold
per_level(214, 8)                          # wave period base (x100 ticks) and cut per difficulty
per_level(215, 6)                          # second difficulty: a wave period of 200
# side 1 fully active after 1000 ticks (waveBase, T216 x 500); on level 0 launchWave sends no wave
# before that, so the first level's village lives in peace for 10000 ticks
per_level(216, lambda L: 20 if L == 0 else 2)
per_level(217, 0)
# side 1's posts (updateUnitGoal): T220 per level, held by the people of altBuf slots 0..T220-1, the
# first T242 of them its builders (below); post k in T(221 + level): saved job at k, x at T220 + k,
# y at 2 T220 + k, role at 3 T220 + k. Two posts beside the hall: the builders wait there idle (69,
# outside activity group 2, so recruitWorkers takes them) with role 2. Waves take only people
# without a post, and those of role 9 are sent to arm at a store whenever they stand
# (startSpecialAttack), which would call a builder off its site.
per_level(220, 2)
for L in range(NL):
    ex, ey = LEVELS[L][2][:2]
    T[221 + L] = bytearray([IDLE, IDLE, ex + 2, ex + 3, ey + 2, ey + 2, 2, 2])
per_level(233, lambda L: LEVELS[L][2][0] - 2)   # rally point
per_level(234, lambda L: LEVELS[L][2][1] + 2)
# wave routes: launchWave picks route 0..T235-1; advanceWave leads the wave through T236[route] steps,
# step k at T239[T240[level] + T237[route] + 2k] (x, y), route = T238[level] + pick: one route, of
# the level's 3 waypoints (beside side 1's hall, midway, the player's village)
per_level(235, 1)
per_level(238, 0)
T[236] = bytearray([3])
T[237] = bytearray([0])
fill(240, NL + 1, 0)
T[239] = bytearray()
for L in range(NL):
    put(240, L, len(T[239]))
    (px, py, _), _, (ex, ey, _), _ = LEVELS[L]
    mx, my = (px + ex) // 2, (py + ey) // 2
    T[239] += bytearray([ex - 2, ey - 2, mx, my, px + 4, py + 6])
per_level(241, 20)
# side-1 buildings to keep (manageSpawnPoints): entries T247[level]..T247[level + 1] - 1 of T243 type
# (a build code, its site T138 row 16), T244 level (an upgrade below it), T245/T246 x/y: the hall,
# and a farm and a house whose sites go up on free ground of the home area (T219), off the posts.
# The first T242 people of side 1 (altBuf) are its builders (recruitWorkers).
per_level(242, 2)
fill(247, NL + 1, 0)
for k in (243, 244, 245, 246):
    T[k] = bytearray()


def cells(t, x, y):
    return {(x + dx, y + dy) for dx in range(BTYPES[t][0]) for dy in range(BTYPES[t][1])}


for L in range(NL):
    put(247, L, len(T[243]))
    ex, ey = LEVELS[L][2][:2]
    x0, y0, x1, y1 = T[219][4 * L:4 * L + 4]
    taken = {(ex + 2, ey + 2), (ex + 3, ey + 2)}.union(*(cells(r[1], r[2], r[3]) for r in LEVEL_RECS[L] if r[1] >= 0))
    for t, x, y in ((HALL, ex, ey), (FARM, ex + 4, ey + 6), (HOUSE, ex + 7, ey)):
        assert t == HALL or all(MAPS[LEVEL_MAP[L]][cy][cx] in PASSABLE and (cx, cy) not in taken
                                and x0 <= cx <= x1 and y0 <= cy <= y1 for cx, cy in cells(t, x, y)), (L, t)
        T[243].append(t)
        T[244].append(1)
        T[245].append(x)
        T[246].append(y)
put(247, NL, len(T[243]))
per_level(264, 10)                         # refill period (x50 ticks)
fill(265, 5 * NL, 0)
fill(266, 4, 0)
fill(267, NL + 1, 0)
per_level(268, 0)
per_level(269, 10)
per_level(270, 0)
fill(271, 4, 0)
fill(272, NL + 1, 0)
fill(109, 5, 0)
fill(114, 6, 0)
per_level(273, 30)                         # side-1 child spawn limit (x50 ticks)
per_level(274, 20)
per_level(275, 10)
per_level(276, 10)
per_level(277, 120)                        # no timed boosts
per_level(278, 120)
per_level(279, 1 | 2)                      # win: no enemy buildings; lose: building 1 lost
fill(286, 16, 0)
per_level(288, 0)
fill(287, 4, 0)
fill(289, 4, 0)
per_level(290, 0)
per_level(291, 0)                          # no level script steps, except on level 5 (campaign row 4):
# step 0 (kind 7): a side-0 adult reaches the cells north of the red camp (box x 8..21, y 15..16):
# scene 64; step 1 (kind 10): the first side-1 person (or creature) removed: scene 65. Each scene's
# end moves the script on (advanceTurn: phase - 49); neither kind touches flagA on level 5.
put(286, 0, 64, 65)
put(287, 0, 7, 10)
put(289, 0, 8, 15, 21, 16)
put(291, 5, 2)
fill(292, 128, 0)
fill(293, 128, 127)                        # advice kinds: only these reach the player
for kind, slot in ((1, 1), (4, 2), (5, 2), (14, 3), (15, 3), (16, 4), (17, 5), (12, 5)):
    put(292, kind, slot)
    put(293, kind, 0)
fill(294, 8, 0)
for k in (295, 296, 297, 298):
    fill(k, 8, 0)
T[299] = bytearray([1, 3] * NL + [127])   # per level: after 100 and 300 ticks ...
T[300] = bytearray([1, 2] * NL + [0])     # ... the hall and the houses may go up a level
T[301] = bytearray([61, 63] * NL + [0])    # ... announced by scenes 61 and 63
T[302] = bytearray(range(0, 2 * NL + 2, 2))

# ---------------------------------------------------------------- units at work (jobs 7-9)
# building entrances (pickBuildingEntrance): per type up to 3 cells beside the footprint, the
# direction the unit faces when it steps in (1..7; 0 reads as "no entrance"), and the offsets
fill(20, 26, 0)
fill(21, 26 * 3, 0)
fill(22, 26 * 3, 0)
fill(23, 26 * 3, 0)
for t, (w, h, c) in BTYPES.items():
    if w * h == 1:
        continue
    ents = [(2, -1, h - 1), (6, w, h - 1), (1, -1, h)]
    put(20, t, len(ents))
    for k, (d, dx, dy) in enumerate(ents):
        put(21, t * 3 + k, d)
        put(22, t * 3 + k, dx)
        put(23, t * 3 + k, dy)

# what a unit does while an action runs (chooseAnimationState / matchesCodeRange): action code c
# (10..111) plays the states T164[T166[c]..T166[c+1]), the first whose bound T165 is above a roll
# of 0..99; work state 24. chooseAnimationState starts further into some bands: 60 at entry 1, 51 and
# 87 at 2, 69 at 4 (a unit with a sub-mode 3535 or role 1) or 6 (bit 2 of 7979); past its band's end
# a unit gets no state, and one inside a building no step (1313), which its pending order waits for.
# A member inside a building keeps its entry's place in 1313 (a house holds on to a place above 0).
# 59 (a member inside) and 111 (a couple in its house) have a second entry, taken on 70 rolls in
# 100: such a member is up (1313 1), so a house or store feeds it (decideAction, T70 2) and a couple
# in its house counts (processBuildings). Site work (62, below) has two entries. Fishing (13) goes
# on in the states the code sets for it, -111 and -110.
WORKSTATE = 24
W = (WORKSTATE, 127)
BAND = {60: [W] * 2, 51: [W] * 3, 87: [W] * 3, 69: [W] * 7, 62: [W] * 2, 59: [(WORKSTATE, 30), W],
        111: [(WORKSTATE, 30), W], 13: [(-111, 127), (-110, 127)]}
T[164], T[165], T[166] = bytearray(), bytearray(), bytearray()
for c in range(113):
    T[166].append(len(T[164]))
    if 10 <= c <= 111:
        for state, bound in BAND.get(c, [W]):
            T[164].append(state & 0xFF)
            T[165].append(bound)
MT[4][WORKSTATE], MT[5][WORKSTATE] = 6, 0

# activity groups (T42 by T41 category): category 0 (jobs, orders, work) is group 2, held by work,
# which a site, an upgrade or a repair does not recruit
put(42, 0, 2)
fill(168, 8, 0)                            # an idle spell (83) starts at the first entry of its band
# 83, 84 and 85 end after one state (T27 0x10: pieceValue, the unit's x, passes T30 0): 83 goes on to
# 84, which heads for the store (decideFallback: chooseTarget(6)) and also ends at random when 3939 is
# idling (chooseAnimation); 84 goes on to 85 (T160), which heads back for 6262/6363 (T27 64) and gives
# back 3939: so a payer refused for want of goods (useSkill: startIdleWander) tries again after each
# round, as stepAction's retry (404 = 100) leads a skill of 28..49 back. 84 and 85 end beside their
# goal (T38 1), a building's footprint cell
for c in (83, 84, 85):
    put(27, c, T[27][c] | 0x10)
for c in (84, 85):
    put(38, c, T[38][c] | 1)
put(27, 85, T[27][85] | 64)
put(160, 83, 84)
put(160, 84, 85)

# recruits (77, recruitWorkers) walk to the building and step in, as a job (57) does; a job, a
# recruit and the work inside stay in category 0 (group 2, held by work): so a member's action
# matches its 6464 (refreshTarget, processMembers), and a recruit is not taken again until its job
# is dropped (13..15 send a member inside off to its needs, tryActions: only the stay itself, 59,
# is in category 13, see the needs below)
put(41, WORK, 0)
for k in (26, 28, 39, 41):
    put(k, 77, T[k][WORK])
put(27, 77, T[27][77] | 64)                # a recruit sent off again heads back for its building

# building a site: its members (T58 from base T174[type] + slot) raise the site's 8505 (T31 85, the
# building of 4444 by T32 44) one point an action; processBuildings sends them out and puts the
# building up once 8505 reaches its hit points
BUILD = 62
put(31, BUILD, 85)
put(32, BUILD, 44)
put(34, BUILD, 1)
put(27, BUILD, 0x10)
put(30, BUILD, 127)
put(28, BUILD, 83)
put(38, BUILD, 1)
put(160, BUILD, BUILD)
# on side 1 a member of a finished site is only given an order (processMembers: 6161 2), which it
# follows once it has a step (1313 > 0, resolvePendingOrder): a builder takes the second state of
# its band (step 1); the order turns it into 59 inside (reinitInsideGroup), which steps out (T39 2,
# below) with its saved job dropped (leaveBuilding: 69), free for the next site
put(165, T[166][BUILD], 0)
# a site's material step (T80 1 per type it becomes): its first member (slot 0) pays the cost with
# 99 (T81 from T82 0), steps out and comes back (edgeGrid[1] 1); till then the site's progress
# threshold (T83 from T84 0: 0, then 127) keeps the others waiting (T57 SITE_WAIT, which adds nothing)
fill(80, 26, 1)
put(81, 0, 99)
put(83, 0, 0, 127)
SITE_WAIT = 65                             # a build step that adds nothing (T34 0)
for k in (31, 32, 27, 30, 28, 38):
    put(k, SITE_WAIT, T[k][BUILD])
put(160, SITE_WAIT, SITE_WAIT)
put(39, LEAVE, 2)                          # leaving a building (reinitInsideGroup keeps the action)
SITE_BASE = 8
for t in range(12, 20):
    put(174, t, SITE_BASE)
size(57, SITE_BASE + 8, 59)
size(58, SITE_BASE + 8, 59)
for k in range(8):
    put(57, SITE_BASE + k, SITE_WAIT if k else BUILD)
    put(58, SITE_BASE + k, BUILD)

# upgrading (8627 = 1) and repairing (8627 = 2): recruits join with T59 (base T177[type] + slot);
# the first one (slot 0) pays with 99 outside and comes back, the others wait (76, which
# assignMemberAction revisits) and work (T60) while the work done (activeSlots[1]) is short of
# what is needed; a work action adds 2 to 404 and each 6 of it is one step of the work
T[93] = bytearray(range(16))               # slots in a building under work: slot k is slot k
T[95] = bytearray(range(16))
put(77, 9, -1)                             # plain villagers (role 9) carry no missile: they may enter the hall
UPWORK, UPWAIT, LEADWAIT, DIS_BASE = 63, 76, 78, 16
for c in (UPWORK, 99, UPWAIT, LEADWAIT):
    put(28, c, 83)
    put(38, c, 1)
put(33, UPWORK, 4)
put(31, UPWORK, 85)                        # each step also gives the building (T32 44) a hit point
put(32, UPWORK, 44)
put(35, UPWORK, 41)                        # 4141, never set: the constant T36 alone
put(36, UPWORK, 2)
put(27, UPWORK, 0x20 | 0x10)
put(49, UPWORK, 6)
put(30, UPWORK, 127)
put(160, UPWORK, UPWORK)
put(39, 99, 2)                             # the first recruit steps out to pay (3636 = 9) ...
put(27, 99, T[27][99] | 64)                # (heading back for its building, 6262/6363)
put(160, 99, 77)                           # ... and goes back in, where the work can start
put(160, UPWAIT, UPWAIT)                   # the others wait till the work is paid (then T60),
put(160, LEADWAIT, UPWORK)                 # the first one's wait (78, revisited as 76 is) ends
for c in (UPWAIT, LEADWAIT):               # in work once it has paid (a lone recruit works too):
    put(27, c, 0x10)                       # T27 0x10 makes pieceValue (its x) pass T30 0 at once
for t in range(26):
    put(177, t, DIS_BASE)
size(59, DIS_BASE + 8, 59)
size(60, DIS_BASE + 8, 59)
for k in range(8):
    put(59, DIS_BASE + k, UPWAIT if k else LEADWAIT)
    put(60, DIS_BASE + k, UPWORK)

# training (job 8): the first villager in the training ground (slot 0: T138 row 6) is its head
# (8810); its member actions have their own base (T174[0]): the head takes 58 (T57; T58 the same,
# so chooseAnimationState counts it at its work and leaves it inside), the others stay (59)
TRAIN_BASE, HEAD, TRAIN = 24, 58, 26
b138(6, TRAINING, 0)
put(174, TRAINING, TRAIN_BASE)
for k in (57, 58, 172, 173):
    size(k, TRAIN_BASE + 8)
    for slot in range(8):
        put(k, TRAIN_BASE + slot, T[k][slot])
put(57, TRAIN_BASE, HEAD)
put(58, TRAIN_BASE, HEAD)
# assignJobs gives the head 26 (T86) for the first column of its slotTable row with a count. 26
# works at the ground (T26 85, T28 83, T38 1; sent off, T39 2 steps it out and T27 64 back): each
# step adds 2 to its 404 (T31 4, T34 2, T27 0x10) and at 20 (T30) one is done: completeTraining
# adds one to the column's counter, stats[side][T88[col]] (5.. for goods 0..5), and lowers the
# count. A head whose saved job (6464) is not idling goes on with 58 (T160), which heads back into
# the ground as a job does (T26, T28, T39 of 57; T27 64: to 6262/6363, the ground); one whose
# saved job is idling (69) turns idle after each count (finalizeAction), to be sent in again.
for col in range(6):
    put(86, col, TRAIN)
    put(88, col, 5 + col)
for k, v in ((26, 85), (28, 83), (38, 1), (39, 2), (27, 0x10 | 64), (31, 4), (34, 2), (30, 20),
             (160, HEAD)):
    put(k, TRAIN, v)
for k in (26, 28, 39):
    put(k, HEAD, T[k][WORK])
put(27, HEAD, 64)
# out of the ground (4646 < 0), each step of 26 also trains its worker (T48 2: applyStatEffect of
# effect 16, T45): its melee skill, 1717 (T44[16] = 17), rises by 1 (T64[16]) with a chance of 100 %
# (T46) up to 6 (T47): a trained fighter, shown with a rank from 5 (GameCanvas), and the attack
# flag takes only fighters with a skill above 4 (markThreats); the levels' people start at 2..3
TRAIN_SKILL = 16
put(44, TRAIN_SKILL, 17)
put(64, TRAIN_SKILL, 1)
for k, v in ((45, TRAIN_SKILL), (46, 100), (47, 6), (48, 2)):
    put(k, TRAIN, v)

# arming at the store (job 8): a villager sent to the store with code k of its list (44 + k) walks
# to it (T26 85, T28 83) and, beside it (T38 1), useSkill(44 + k) arms it: role k (6565), paid from
# the stock of good k, stats[side][5 + k] (skill 16 + k: cost rows T73, counter T71, amount T72).
# Code 1's stock is what stat 3 buys (the store lists stats[0][3] / 5 of it): it takes 5 of stat 3.
# The good of a former role goes back to its stock (T105 to stats[T88[role]]).
ARM = 44
for k in range(6):
    for t, v in ((26, 85), (28, 83), (38, 1)):
        put(t, ARM + k, v)
    put(73, 16 + k, k, k + 1)
    put(71, k, 5 + k if k != 1 else 3)
    put(72, k, 1 if k != 1 else 5)
    put(105, k, 1)

# the defence flag: a plain villager (role 9) it calls (7979 bit 64) goes to the nearest store as 50
# (followCommand: chooseTarget(6)), which ends beside it at once (T27 0x10, T30 0); finishAction then
# buys it arms (buyEquipment): the first of T103 entries 0..5 (the melee skill 1717 at least the
# ranged 1616: melee roles 0, 3, 4 first) or 3..8 (ranged roles 1, 2, 5 first) whose good,
# stats[side][T88[role]], holds T104 (1); then it goes to the flag (idle, 69)
for k, v in ((26, 85), (28, 83), (38, 1), (27, 0x10)):
    put(k, 50, v)
T[103] = bytearray([0, 3, 4, 1, 2, 5, 0, 3, 4])
T[104] = bytearray([1] * 9)

# the attack flag (markThreats): a fighter (role not 9) takes it up when the categories (T41) of its
# action and of its saved job weigh more than 1 in T100: fights, jobs and orders (0) and idling (13)
# weigh 1 each, gathering and carrying (3) nothing, so a fighter at a pile stays at it
put(100, 0, 1)
put(100, 13, 1)

# gathering at a pile (the GATHER codes): each action adds 2 to 404 (T33 4, the constant T36); at 6
# (T49) the pile (4444) loses one and the unit carries one more (T31 36: 3636 of the unit itself)
for k, c in GATHER.items():
    put(33, c, 4)
    put(35, c, 41)
    put(36, c, 2)
    put(49, c, 6)
    put(31, c, 36)
    put(30, c, 99)
    put(27, c, T[27][c] | 0x20 | 0x10)
# carrying (job 9): only the pile's loss is loaded (T34 0: the action itself adds nothing to 3636);
# full (3636 >= 3737, applyRepeatEffect) the gatherer turns to its carry code (T160), which
# decideFallback sends to the nearest store (chooseTarget(6)); there one action adds the load
# (T35 36, T36 0) to resource kind - 1 (T33) and takes it from 3636 (T31 36, T34 -36, 0x10 clear),
# which passes T30 0; then back to gathering, at the order goal 6262/6363 (T27 64, decideFallback)
CARRY = 100                                # carry codes 100..104 for the gather codes of kinds 1..5
for k in range(1, 6):
    c, x = GATHER[k], CARRY + k - 1
    put(34, c, 0)
    put(27, c, T[27][c] | 64)
    put(160, c, x)
    put(160, x, c)
    put(33, x, -(k - 1))
    put(35, x, 36)
    put(36, x, 0)
    put(31, x, 36)
    put(34, x, -36)
    put(30, x, 0)
    put(27, x, 0x20)
    put(26, x, 85)                         # the store stays while its hit points last
    put(28, x, 83)                         # measured to the store's footprint
    put(38, x, 1)
    put(37, x, 4)
    put(41, x, 3)

# ---------------------------------------------------------------- villagers' needs (job 9)
# an idle adult (69) is in needs category 13 (T41 13..15: tryActions sends it to seekNeeds, which
# also forms couples). Category 13 lies outside activity group 2 (held by work): everyone starts
# with saved job (6464) 69, and both sides recruit idle people whose saved job is outside group 2
# (recruitWorkers, updateUnitGoal), so a site finds builders among the villagers at hand.
# While idle, energy (T50) and food (T52) drop one point per this many ticks once the needs start
# (drainNeeds: side 1 five times slower). Rest gives a point back every 64 ticks, to two villagers
# at a time in a farm, so an idle villager tires about half as fast as rest restores it.
put(41, IDLE, 13)
put(50, IDLE, 120)
put(52, IDLE, 8)
# eating (79, seekNeeds: a hungry villager with no house to go to): each action step adds 5 to its
# food (T33 21, T35 41 = 4141, never set, so T36 alone) and the meal ends at food 90 (T31 21, T30)
EAT = 79
put(33, EAT, 21)
put(35, EAT, 41)
put(36, EAT, 5)
put(31, EAT, 21)
put(30, EAT, 90)
put(27, EAT, T[27][EAT] | 0x20 | 0x10)
# members inside (59, T57): in needs category 13 too, so tryActions sends a resident to seekNeeds,
# which calls a hungry or tired one out (87). A member told to move leaves as 59 (T39 2:
# reinitInsideGroup keeps it, and leaveBuilding gives it the idle job 69 where it steps out), as
# the code leads a newborn (spawnFromHome) and a child of 11 (updateGrowth) out of a building.
put(41, 59, 13)
put(39, 59, 2)
MT[4][70] = MT[4][71] = 24                 # a newborn (spawnFromHome: 59, 1313 -3) is born in its
                                           # house in state 71 (side 1: 70) and steps out after it
# eating inside: the house and the store feed their members (T70 2: on each action of a member
# that is up, 1313 above 0; T70 1: every member, not the leader alone) by the rules of T68/T69: per
# type and level a run of rules (T69, from T68 on) of need T65 (T44: the field), chance T66 in
# 100, up to T67 in steps of T63. Food (need 0) rises by 10 up to 90; then the rule holds,
# decideAction takes the stay as done, and the resident, idle again (T160 59: 69), steps out.
# The hall keeps nobody: its rule (up to 0) holds at once, so one who walks in after working on it
# (a recruit's saved job, 77, leads back to its building) steps out as 59, its job dropped
# (leaveBuilding), as a site's builders do from the house they put up.
put(44, 0, 21, 20, 5, 19, 67)              # needs: food, energy, morale, health, max health
fill(68, 26, 0)
fill(69, 26 * 4 + 1, 0)
RULED = (STORE, HOUSE, HALL)              # buildings whose members have rules
for t in range(26):
    for lvl in range(4):
        put(69, t * 4 + lvl + 1, T[69][t * 4 + lvl] + (1 if t in RULED else 0))
T[63] = bytearray([10] * T[69][-1])
T[65] = bytearray([0] * T[69][-1])
T[66] = bytearray([100] * T[69][-1])
T[67] = bytearray([90] * T[69][-1])
for lvl in range(4):
    T[67][T[69][HALL * 4 + lvl]] = 0
for t in RULED:
    put(70, t, 2 | 1)
# resting: a tired villager (energy 2020 at 20 or less, seekNeeds) heads for a building of type 4
# (goToBuildingKind(4)) as REST, the job T16 gives it there; joinGroup makes that its saved job
# (6464: category 9, whose activity group T42 is 0), and drainNeeds gives back a point of energy
# every 64 ticks while the saved job is in category 9. Inside it does RESTING (T174 4 points at its
# member actions in T57/T58), which ends once energy passes 30 (T31 20, T30 31; followCommand keeps
# a villager of 30 or less in a type-4 building) and goes on to 59: it steps out, idle again.
REST, RESTING, REST_BASE = 66, 67, 16
put(16, 8 + FARM, REST)
for k in (26, 28, 39):
    put(k, REST, T[k][WORK])
put(41, REST, 9)
put(41, RESTING, 9)
put(31, RESTING, 20)
put(30, RESTING, 31)
put(27, RESTING, 0x10)
put(160, RESTING, 59)
put(174, FARM, REST_BASE)
for k in (57, 58, 172, 173):
    size(k, REST_BASE + 8, T[k][0])
for k in range(8):
    put(57, REST_BASE + k, RESTING)
    put(58, REST_BASE + k, RESTING)
# couples (seekNeeds: updatePairState, else tryFormPair): the one who asks fetches (110) or meets
# the other beside the house (109); the greeting (states -99 and -98, 157 and 158 unsigned) lasts
# 12 ticks, then both walk into the house as 111 (T39 1, T26 the building's hit points) and stay
# 111 there (T27 0x80); each action adds 2 to 404 (T33 4, T35 41: 4141, never set, T36) and at 60
# (T49) the stay is over (applyRepeatEffect), or before, once the house has fed them (T70 above);
# T31 13 keeps that step off other fields, T30 127 off the end.
COUPLE = 111
MT[4][157] = MT[4][158] = 12
put(39, COUPLE, 1)
put(26, COUPLE, 85)
put(27, COUPLE, 0x80 | 0x20 | 0x10)
put(33, COUPLE, 4)
put(35, COUPLE, 41)
put(36, COUPLE, 2)
put(49, COUPLE, 60)
put(31, COUPLE, 13)
put(30, COUPLE, 127)

# ---------------------------------------------------------------- short tables (addressTable)
ADDR = ([101 * k for k in range(83)] + [8383 + 61 * (k - 83) for k in range(83, 99)]
        + [9359 + 22 * (k - 99) for k in range(99, 116)] + [9733 + 50 * (k - 116) for k in range(116, 122)])
assert ADDR[121] == 9983 and ADDR[29] == 2929 and ADDR[108] == 9557 and ADDR[85] == 8505
SS = [0, len(ADDR)]
ADDR += [int(round(math.hypot(22 * dx, 16 * dy))) for dy in range(11) for dx in range(11)]
SS.append(len(ADDR))
ADDR += [300] * 6                          # advice cooldowns (ticks)
SS.append(len(ADDR))
ADDR += [100] * 32                         # projectile arc divisors
SS.append(len(ADDR))
ADDR += [600] * NL                         # needs start to drain after this many ticks
MUSIC = [0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5]   # 2 tracks per level

# ---------------------------------------------------------------- checks on what the code reads
MAX_REL = {15: 19, 53: 624, 138: 545, 153: 202, 155: 111, 171: 255, 194: 255, 195: 99, 196: 230,
           263: 263, 280: 255, 281: 72, 282: 72, 311: 686, 99: 31, 101: 47, 218: 47, 219: 47,
           149: 23, 150: 23, 152: 33, 166: 112, 89: 13, 90: 13, 113: 35, 128: 11, 141: 17}
for k, m in MAX_REL.items():
    assert len(T[k]) > m, (k, len(T[k]), m)
for L in range(NL):
    for k in (201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217,
              220, 233, 234, 235, 238, 240, 241, 242, 248, 262, 264, 268, 269, 270, 273, 274, 275,
              276, 277, 278, 279, 288, 290, 291, 303):
        assert len(T[k]) > L, k
    for k in (210, 211, 235, 241, 264, 269):
        assert T[k][L] >= 1, (k, L)
for k in (50, 52):
    assert all(v != 0 for v in T[k])
assert all(v != 0 for v in T[170]) and all(v != 0 for v in T[179]) and all(v != 0 for v in T[159])
assert all(MT[4][c] >= 1 for c in range(256)) and all(MT[9][a] >= 1 for a in range(256))
for t in BTYPES:
    assert T[138][104 + t] >= 1 and T[138][130 + t] >= 1 and T[138][182 + t] != 0
total = sum(len(t) for t in T)
assert total <= 32767, total


# ---------------------------------------------------------------- writing the resources
def write_g(path):
    """/g, big-endian (DataInputStream):
    u16 312, then per sub-table u16 length + bytes (byteTable; dataOffsets = running start);
    u16 n + n shorts (addressTable); u8 n + n shorts (spriteShorts);
    u8 11, then per row u16 n + n shorts (spriteTable); u8 25, then per row u16 n + n bytes (mapTiles);
    u8 maps, then per map u16 n + n bytes (levelStream; tileIndexMap = running start);
    u8 n + n ints for intTable, columnHeights, layoutY, hudOffsets, palette;
    u8 n + n bytes for frameMap, layoutOffsets, bytesTable."""
    out = bytearray(struct.pack('>H', 312))
    for t in T:
        out += struct.pack('>H', len(t)) + t
    out += struct.pack('>H', len(ADDR)) + struct.pack('>%dh' % len(ADDR), *ADDR)
    out += struct.pack('>B', len(SS)) + struct.pack('>%dh' % len(SS), *SS)
    out += struct.pack('>B', 11)
    for row in ST:
        out += struct.pack('>H', len(row)) + struct.pack('>%dh' % len(row), *[v - 65536 if v > 32767 else v for v in row])
    out += struct.pack('>B', 25)
    for row in MT:
        out += struct.pack('>H', len(row)) + bytes(v & 0xFF for v in row)
    out += struct.pack('>B', len(STREAMS))
    for s in STREAMS:
        out += struct.pack('>H', len(s)) + s
    for arr in (INT_TABLE, COL_HEIGHTS, LAYOUT_Y, HUD_OFFSETS, HEALTH_COLOURS):
        out += struct.pack('>B', len(arr)) + struct.pack('>%di' % len(arr), *arr)
    for arr in (FRAME_MAP, LAYOUT_OFFSETS, MUSIC):
        out += struct.pack('>B', len(arr)) + bytes(v & 0xFF for v in arr)
    open(path, 'wb').write(out)


def png(path, w, h, pixel):
    """A plain RGBA PNG; pixel(x, y) -> (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    if path:
        open(path, 'wb').write(data)
    return data


def glyph_sheet(path, colours, strips):
    """Font sheet: every glyph a plain block, one column of space after it; spaces are empty."""
    cols = set()
    for ch, g in GLYPH.items():
        slot = (g // 30) * 21 + g % 30
        if ch != ' ':
            cols.update(range(xs[slot], xs[slot + 1] - 1))
    h = 10 * len(colours) * strips

    def px(x, y):
        row = y % 10
        c = colours[(y // 10) % len(colours)]
        return c + (255,) if x in cols and 1 <= row <= 8 else (0, 0, 0, 0)
    png(path, 256, h, px)


def silent_midi():
    track = bytes([0x8F, 0x00]) + b'\xff\x2f\x00'           # end of track after 1920 ticks
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(os.path.join(OUT, '0'), exist_ok=True)
    write_g(os.path.join(OUT, 'g'))
    open(os.path.join(OUT, '0', 's'), 'wb').write(TEXT_S)
    open(os.path.join(OUT, '0', 't'), 'wb').write(TEXT_T)
    open(os.path.join(OUT, '0', 'd0'), 'wb').write(PAGE0)
    glyph_sheet(os.path.join(OUT, 'i24'), [(0, 0, 0)], 3)
    glyph_sheet(os.path.join(OUT, 'i25'), [(255, 255, 255), (230, 40, 40), (40, 200, 40)], 3)
    for i, (w, h, c) in enumerate(((120, 60, (60, 140, 50)), (120, 60, (40, 80, 200)),
                                   (120, 60, (210, 40, 40)), (240, 320, (90, 150, 210)))):
        png(os.path.join(OUT, 'l%d' % i), w, h, lambda x, y, c=c: c + (255,))
    pack = bytearray()
    for i in range(12):                    # portraits: plain squares, one colour each
        c = PAL[(i % 14) + 2]
        p = png(None, 40, 40, lambda x, y, c=c: c + (255,))
        pack += struct.pack('>H', len(p)) + p
    open(os.path.join(OUT, 'pi8'), 'wb').write(pack)
    for n in sorted(set(MUSIC)):
        open(os.path.join(OUT, 's%d' % n), 'wb').write(silent_midi())
    print('byteTable %d bytes, /g %d bytes, /0/s %d, /0/t %d, /0/d0 %d' % (
        total, os.path.getsize(os.path.join(OUT, 'g')), len(TEXT_S), len(TEXT_T), len(PAGE0)))


if __name__ == '__main__':
    main()
