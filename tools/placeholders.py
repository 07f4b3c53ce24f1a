#!/usr/bin/env python3
"""Writes the plain placeholder data under src/main/assets: pictures (one solid colour per kind of region the code
draws; digit cells and buttons carry 3x5 glyphs), tables (TableLoader's u16 format), name lists, .anu animations,
scenes, sounds. Art, maps and texts are stand-ins, not the game's own. Run: python3 tools/placeholders.py"""
import os, struct, wave, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
W, H = 854, 480


def out(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- pictures
def canvas(w, h, c=(0, 0, 0, 0)):
    return [w, h, bytearray(bytes(c) * (w * h))]


def box(img, x, y, w, h, c):
    iw, ih, px = img
    c = bytes(c if len(c) == 4 else tuple(c) + (255,))
    for j in range(max(y, 0), min(y + h, ih)):
        px[(j * iw + x) * 4:(j * iw + min(x + w, iw)) * 4] = c * (min(x + w, iw) - x)


def png(path, img):
    w, h, px = img
    raw = b''.join(b'\0' + bytes(px[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    out(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


GLYPHS = dict(zip('0123456789+-/<>OKX', ['111101101101111', '010110010010111', '111001111100111', '111001111001111',
              '101101111001001', '111100111001111', '111100111101111', '111001001001001', '111101111101111',
              '111101111001111', '000010111010000', '000000111000000', '001001010100100', '001010100010001',
              '100010001010100', '111101101101111', '101110100110101', '101101010101101']))


def text(img, x, y, s, size):
    for n, ch in enumerate(s):
        for k, bit in enumerate(GLYPHS[ch]):
            if bit == '1':
                box(img, x + (n * 4 + k % 3) * size, y + k // 3 * size, size, size, (255, 255, 255))


def button(img, x, y, w, h, c, label=''):
    box(img, x, y, w, h, (230, 230, 230))
    box(img, x + 2, y + 2, w - 4, h - 4, c)
    s = max(1, min((w - 8) // (4 * max(len(label), 1)), (h - 8) // 5))
    text(img, x + (w - (4 * len(label) - 1) * s) // 2, y + (h - 5 * s) // 2, label, s)


def digits(img, x, y, cw, ch, labels, bg):
    for i, ch_ in enumerate(labels):
        box(img, x + i * cw + 1, y + 1, cw - 2, ch - 2, bg)
        s = min((cw - 4) // 3, (ch - 2) // 5)
        text(img, x + i * cw + (cw - 3 * s) // 2, y + (ch - 5 * s) // 2, ch_, s)


def util_png():
    u = canvas(512, 512)
    digits(u, 0, 112, 15, 12, '0123456789+-/', (40, 40, 120))             # numbers, style 0
    for y in (0, 18):
        digits(u, 20, y, 26, 17, '0123456789+-', (150, 30, 30))          # numbers, styles 1 and 3
    for y in (36, 49):
        digits(u, 20, y, 18, 12, '0123456789+-', (30, 110, 30))          # numbers, styles 2 and 4
    box(u, 423, 0, 82, 83, (230, 230, 230))                               # window frame (9-slice)
    box(u, 426, 3, 76, 77, (50, 60, 110))
    for x in (198, 246, 293, 339, 387):
        box(u, x + 1, 120, 40, 40, (240, 150, 20))                        # icons 0..4
    for x in (47, 141):
        box(u, x + 1, 127, 44, 44, (240, 200, 20))                        # icons 5, 6
    for x, label in ((0, '<'), (94, '>')):
        button(u, x, 126, 46, 46, (20, 180, 200), label)                  # arrows
    for s, c in enumerate([(220, 40, 40), (40, 200, 40), (40, 90, 230), (230, 210, 30), (170, 60, 200)]):
        box(u, 406, 164 + 17 * s, 106, 17, c)                             # progress bars, bars[0..4]
    for y in range(167, 227, 7):
        box(u, 397, y, 8, 7, (255, 255, 255, 200))                        # battle tiles
    box(u, 0, 304, 307, 30, (90, 90, 90))                                 # reel gauge track
    box(u, 5, 281, 300, 21, (60, 200, 120))                               # reel gauge zone
    box(u, 313, 300, 3, 34, (255, 40, 40))                                # reel gauge needle
    box(u, 319, 300, 40, 40, (120, 80, 40))                               # battle panel corners
    for x, y, w, h in ((1, 0, 5, 5), (7, 0, 8, 8), (0, 9, 11, 11), (0, 21, 4, 32), (4, 21, 4, 32), (8, 21, 4, 32)):
        box(u, x, y, w, h, (255, 255, 160))                               # particles
    for x, y, w, h in ((85, 61, 83, 49), (0, 63, 81, 45), (368, 380, 71, 36)):
        box(u, x, y, w, h, (200, 40, 160, 230))                           # pop-ups
    box(u, 196, 62, 166, 24, (70, 70, 70, 230))                           # battle top bar
    box(u, 396, 256, 34, 10, (255, 80, 80))                               # unit marker
    box(u, 433, 253, 78, 16, (0, 0, 0, 120))                              # unit shadow
    box(u, 428, 273, 38, 66, (255, 255, 0, 160))                          # cursor
    png('sys/util.png', u)


def solid(path, w, h, c, border=None):
    img = canvas(w, h, c if len(c) == 4 else tuple(c) + (255,))
    if border:
        for x, y, bw, bh in ((0, 0, w, 2), (0, h - 2, w, 2), (0, 0, 2, h), (w - 2, 0, 2, h)):
            box(img, x, y, bw, bh, border)
    png(path, img)


# ---- .anu: anims = [[frame, ...], ...], frame = [(part, x, y, flags), ...]; images = [[(x, y, w, h), ...], ...]
def anu(path, anims, images, shapes=(), anchors=()):
    frames = [f for a in anims for f in a]
    b = struct.pack('>h', 1) + struct.pack('>H', 0) + struct.pack('>B', len(anims))
    n = 0
    for a in anims:
        b += struct.pack('>hh', n, n + len(a) - 1)
        n += len(a)
    b += struct.pack('>h', len(frames)) + b''.join(struct.pack('>hbhh', i, 4, 0, 0) for i in range(len(frames)))
    b += struct.pack('>hh', 4 * sum(len(f) for f in frames), len(frames))
    for f in frames:
        b += struct.pack('>h', len(f)) + b''.join(struct.pack('>hhhb', *c) for c in f)
    b += struct.pack('>hb', sum(len(i) for i in images), len(images))
    for rects in images:
        b += struct.pack('>h', len(rects)) + b''.join(struct.pack('>hhhh', *r) for r in rects)
    b += struct.pack('>hhh', 0, 0, 0)                                   # keyframes, links, hitboxes
    b += struct.pack('>h', len(anchors)) + b''.join(struct.pack('>hhhhi', w, h, 0, 0, 0) for w, h in anchors)
    b += struct.pack('>h', len(shapes)) + b''.join(struct.pack('>hh', *s) for s in shapes)
    out(path, b)


class Layout:
    """Marker boxes (flags 15, sizes in shapes) and drawn cells, in screen points around the screen centre."""
    def __init__(self):
        self.shapes = []

    def frame(self, drawn, boxes):
        f = [(r, x - W // 2, y - H // 2, fl) for r, x, y, fl in drawn]
        for x, y, w, h in boxes:
            self.shapes.append((w, h))
            f.append((len(self.shapes) - 1, x - W // 2, y - H // 2, 15))
        return [f]


def menu():
    # title.png: rects 0 grid panel, 1 text box, 2 OK, 3 clear, 4 prev, 5 next, 6 dialog panel, 7 cell, 8 choice
    t = canvas(1024, 512)
    rects = [(0, 0, 560, 336), (0, 340, 300, 40), (600, 0, 140, 60), (600, 64, 140, 60), (600, 128, 60, 60),
             (680, 128, 60, 60), (0, 384, 420, 120), (760, 0, 48, 48), (600, 200, 200, 50)]
    box(t, 0, 0, 560, 336, (20, 30, 60, 220))
    for i in range(11):
        box(t, i * 56 if i < 10 else 558, 0, 2, 336, (90, 110, 170))
    for j in range(7):
        box(t, 0, j * 56 if j < 6 else 334, 560, 2, (90, 110, 170))
    box(t, 0, 340, 300, 40, (240, 240, 240))
    box(t, 2, 342, 296, 36, (30, 30, 30))
    for (x, y, w, h), label, c in zip(rects[2:6], ('OK', 'X', '<', '>'), ((40, 150, 60), (160, 50, 50), (40, 90, 160), (40, 90, 160))):
        button(t, x, y, w, h, c, label)
    box(t, 0, 384, 420, 120, (40, 40, 80, 230))
    button(t, 760, 0, 48, 48, (90, 90, 90))
    button(t, 600, 200, 200, 50, (60, 60, 120))
    png('res/title.png', t)
    icon = canvas(680, 812)
    for x, y, w, h, c in ((0, 0, 262, 32, (60, 60, 60)), (262, 0, 262, 32, (80, 80, 80)), (292, 35, 268, 88, (120, 40, 40)),
                          (494, 777, 185, 35, (200, 160, 40))):
        box(icon, x, y, w, h, c)
    png('res/icon.png', icon)
    L = Layout()
    anims = [L.frame([] , []) for _ in range(34)]
    anims[0] = L.frame([(0, 20, 100, 0), (1, 20, 30, 0), (2, 600, 390, 0), (3, 600, 300, 0), (4, 600, 200, 0), (5, 680, 200, 0)],
                       [(600, 390, 140, 60), (20, 100, 560, 336), (30, 40, 280, 20), (600, 300, 140, 60),
                        (600, 200, 60, 60), (620, 150, 100, 20), (680, 200, 60, 60)])
    anims[26] = L.frame([(6, 217, 180, 0)], [(237, 200, 380, 30), (237, 250, 200, 30)])
    anims[28] = L.frame([(7, 40 + i % 6 * 56, 60 + i // 6 * 56, 0) for i in range(24)] + [(6, 400, 240, 0)],
                        [(40 + i % 6 * 56, 60 + i // 6 * 56, 48, 48) for i in range(24)]
                        + [(420, 80, 200, 30), (420, 120, 200, 30), (400, 240, 420, 120)])
    anims[29] = L.frame([], [(273, 80 + k * 50, 307, 30) for k in range(5)] + [(273, 340, 100, 20), (217, 400, 420, 40)])
    for a, n in ((30, 2), (31, 3), (32, 4), (33, 8)):
        cells = [(217 + i % 2 * 220, 160 + i // 2 * 60, 200, 50) for i in range(n)]
        anims[a] = L.frame([(8, x, y, 0) for x, y, w, h in cells], cells)
    anu('res/menu.anu', anims, [rects, []], L.shapes)


def sprite_anu(path, count, w, h, marker=None):
    """count animations of one frame: one drawn cell (texture 0, rect 0) and an optional marker box."""
    shapes = [marker] if marker else []
    frame = [(0, -w // 2, -h // 2, 0)] + ([(0, -marker[0] // 2, -marker[1] // 2, 15)] if marker else [])
    anu(path, [[frame] for _ in range(count)], [[(0, 0, w, h)]], shapes)


# ---- tables and lists
def table(path, rows, cols, cell=lambda r, c: 0):
    out(path, struct.pack('>HH', rows, cols) + b''.join(struct.pack('>H', cell(r, c)) for r in range(rows) for c in range(cols)))


def names(path, lines, newline_end=True):
    out(path, ('\n'.join(lines) + ('\n' if newline_end else '')).encode('utf-8'))


def wav(path, frames):
    import io
    b = io.BytesIO()
    w = wave.open(b, 'wb')
    w.setnchannels(1), w.setsampwidth(1), w.setframerate(8000), w.writeframes(bytes([128]) * frames)
    w.close()
    out(path, b.getvalue())


CITIES, GENERALS, ITEMS, SKILLS = 80, 116, 90, 60
util_png()
solid('sys/mask.png', 8, 8, (0, 0, 0, 160))
solid('sys/black.png', 8, 8, (0, 0, 0, 255))
solid('sys/uibg.png', W, H, (30, 40, 70), (120, 140, 200))
out('sys/wd.pp', (('ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789') * 6).encode('utf-8'))
menu()
sprite_anu('res/effect.anu', 32, 16, 16)
sprite_anu('res/mark.anu', 8, 16, 16)
sprite_anu('res/fishing.anu', 18, 40, 20, (40, 20))
sprite_anu('man/XD1.anu', 40, 48, 48)
for p, w, h, c in (('res/effect', 16, 16, (255, 200, 60)), ('res/mark', 16, 16, (60, 220, 255)), ('man/common', 48, 48, (150, 150, 150)),
                   ('man/bd1', 48, 48, (60, 120, 200)), ('man/hd1', 48, 48, (230, 190, 150)),
                   ('res/start', 300, 80, (200, 60, 60)), ('res/charge', 90, 90, (200, 120, 40)), ('res/special', 90, 90, (200, 40, 200))):
    solid(p + '.png', w, h, c, (255, 255, 255))
for i in range(5):
    solid('res/cmd%d.png' % i, 200, 60, (60, 60 + 30 * i, 120), (255, 255, 255))
for i in range(16):
    solid('res/skb%d.png' % i, 300, 60, (90, 40 + 10 * i, 40), (255, 255, 255))
for p in ('res/lane1', 'res/lane2', 'res/lane3', 'res/skill1b', 'res/skill2b', 'res/skill3b'):
    solid(p + '.png', 90, 90, (60, 140, 90), (255, 255, 255))
solid('res/item.png', 480, 480, (200, 170, 60), (255, 255, 255))
solid('res/skill0.png', 500, 300, (60, 160, 220), (255, 255, 255))
solid('res/skill1.png', 500, 300, (90, 90, 90), (255, 255, 255))
f = canvas(512, 512)
box(f, 0, 0, 300, 200, (30, 90, 160)), box(f, 0, 482, 489, 30, (200, 200, 200)), box(f, 0, 480, 512, 2, (255, 255, 255))
box(f, 162, 302, 24, 17, (220, 60, 60))
png('res/fishing.png', f)
tiles = canvas(384, 192)
for t in range(32):
    box(tiles, t % 8 * 48, t // 8 * 48, 48, 48, (40 + t * 5, 120, 60))
    box(tiles, t % 8 * 48, t // 8 * 48, 48, 1, (0, 0, 0, 60)), box(tiles, t % 8 * 48, t // 8 * 48, 1, 48, (0, 0, 0, 60))
png('sence/img0.png', tiles)

table('db/City.dat', CITIES, 30)
table('db/Force.dat', 16, 20)
table('db/General.dat', GENERALS, 34, lambda r, c: 1 if c in (11, 13, 14) else 0)
table('db/Item.dat', ITEMS, 24)
table('db/Skill.dat', SKILLS, 17)
table('db/Effect.dat', 32, 8)
table('db/Action.dat', 2, 14)
table('db/Troop.dat', 4, 1)
table('db/Chest.dat', 1, 1, lambda r, c: 1)
table('db/Formation.dat', 15, 15, lambda r, c: 1 if 5 <= r < 10 and 5 <= c < 10 else 0)
table('db/Npcs.dat', GENERALS - 1, 20, lambda r, c: {0: r + 1, 1: 2 + r % 14, 2: 2 + r % 6, 3: (r + 1) % CITIES, 4: r + 1}.get(c, 0))
table('db/ScriptDef.dat', 2, 17, lambda r, c: 1 if (r, c) == (1, 1) else 0)
table('db/MissDef.dat', 4, 10)
for i in range(CITIES):
    out('sence/%d.sen' % i, bytes([0, 0, 0, 18, 10] + [0] * 11) + bytes([1]) * 180 + bytes(3 * 180))
names('db/CityName.txt', ['City %d' % i for i in range(CITIES)])
names('db/ForceName.txt', ['Force %d' % i for i in range(16)])
names('db/GeneralName.txt', ['Hero %d' % i for i in range(GENERALS)])
names('db/ItemName.txt', ['Item %d' % i for i in range(ITEMS)])
names('db/RankName.txt', ['Rank %d' % i for i in range(16)])
names('db/Title.txt', ['Title %d' % i for i in range(GENERALS)])
names('db/Trait.txt', ['Trait %d' % i for i in range(80)])
names('db/Greeting.txt', ['Hello.', 'Well met.'])
names('db/Text.txt', ['Food +', 'Exp +', 'Gold +', 'Got ', 'Used up', 'Bag full', 'Got ', ' x', 'Not enough mana',
                      'Skill cooling', 'Tap to reel', 'Tasks', 'Notice'])
names('db/Sound.txt', ['snd/sound.wav'] * 40, False)
names('db/Music.txt', ['snd/music.wav'] * 16, False)
wav('snd/sound.wav', 400)
wav('snd/music.wav', 8000)
