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
def anu(path, anims, images, shapes=(), anchors=(), dur=()):
    frames = [f for a in anims for f in a]
    b = struct.pack('>h', 1) + struct.pack('>H', 0) + struct.pack('>B', len(anims))
    n = 0
    for a in anims:
        b += struct.pack('>hh', n, n + len(a) - 1)
        n += len(a)
    b += struct.pack('>h', len(frames)) + b''.join(struct.pack('>hbhh', i, dur[i] if dur else 4, 0, 0) for i in range(len(frames)))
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
    # title.png: rects 0 grid panel, 1 text box, 2 OK, 3 clear, 4 prev, 5 next, 6 dialog panel, 7 cell, 8 choice, 9 list row
    t = canvas(1024, 512)
    rects = [(0, 0, 560, 336), (0, 340, 300, 40), (600, 0, 140, 60), (600, 64, 140, 60), (600, 128, 60, 60),
             (680, 128, 60, 60), (0, 384, 420, 120), (760, 0, 48, 48), (600, 200, 200, 50), (600, 260, 260, 50)]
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
    button(t, 600, 260, 260, 50, (60, 60, 120))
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
    anims[29] = L.frame([(6, 217, 330, 0)], [(273, 80 + k * 50, 307, 30) for k in range(5)] + [(273, 340, 100, 20), (217, 400, 420, 40)])
    for a, n in ((30, 2), (31, 3), (32, 4), (33, 8)):
        cells = [(217 + i % 2 * 220, H - (n + 1) // 2 * 60 - 55 + i // 2 * 60, 200, 50) for i in range(n)]  # in ScriptRunner's panel
        anims[a] = L.frame([(8, x, y, 0) for x, y, w, h in cells], cells)
    anu('res/menu.anu', anims, [rects, []], L.shapes)


def sprite_anu(path, count, w, h, marker=None):
    """count animations of one frame: one drawn cell (texture 0, rect 0) and an optional marker box."""
    shapes = [marker] if marker else []
    frame = [(0, -w // 2, -h // 2, 0)] + ([(0, -marker[0] // 2, -marker[1] // 2, 15)] if marker else [])
    anu(path, [[frame] for _ in range(count)], [[(0, 0, w, h)]], shapes)


def fishing():
    # fishing.png: water, sky, waves, line, hook; per kind 1..9 a swimming fish (row 210), a hooked one (row 340), a swatch
    f, rects = canvas(512, 512), [(0, 0, 300, 200), (300, 0, 212, 50)]
    box(f, 0, 0, 300, 200, (30, 90, 160)), box(f, 300, 0, 212, 50, (150, 200, 240)), box(f, 162, 302, 24, 17, (220, 60, 60))
    box(f, 0, 482, 489, 30, (210, 235, 255, 140)), box(f, 0, 480, 512, 2, (255, 255, 255))
    sizes = [(44, 26), (36, 16), (32, 16), (36, 18), (40, 20), (44, 22), (48, 24), (52, 26), (40, 20)]
    colours = [(40, 140, 40), (128, 128, 128), (240, 200, 60), (240, 120, 40), (220, 60, 60), (200, 80, 200), (60, 220, 220),
               (250, 250, 250), (20, 20, 20)]
    for k, ((w, h), c) in enumerate(zip(sizes, colours)):
        box(f, k * 56, 210, w, h, c), box(f, k * 56, 340, h, w, c), box(f, k * 24, 410, 20, 10, c)
        rects += [(k * 56, 210, w, h), (k * 56, 340, h, w), (k * 24, 410, 20, 10)]
    png('res/fishing.png', f)
    # animation 0 the backdrop (and a swatch left of each catch counter, kinds 3..8); then per kind swim (marker = hit box), hooked
    back = [(0, x, y, 0) for x in (-450, -150, 150) for y in (-190, 10, 210)] + [(1, x, -240, 0) for x in range(-427, 427, 212)]
    back += [(3 * k + 1, x, -213, 0) for k, x in zip(range(3, 9), (49, 106, 153, 211, 282, 334))]
    anims = [[back]]
    for k, (w, h) in enumerate(sizes):
        anims += [[[(3 * k + 2, -w // 2, -h // 2, 0), (k, -w // 2, -h // 2, 15)]], [[(3 * k + 3, -h // 2, -w // 2, 0)]]]
    anu('res/fishing.anu', anims[:2] + anims[3:], [rects], sizes)   # kind 1 (the turtle) has one animation


# a wall's troop cards (levelTable): foot, bow, horse
WALL_CARDS = ((36, 37, 38), (39, 40, 41, 51), (42, 43, 44))


def battle():
    # field: sky, ground from world y 10 with posts every 200 points (stretched 10x); unit sheets: body (troops: and a
    # weapon bar); generals add a head (man/hd*) and an arm (man/common). Units stand on their point: feet at +14.
    png('res/sky.png', canvas(600, 250, (110, 160, 220, 255)))
    g = canvas(570, 100)
    box(g, 0, 25, 570, 75, (90, 130, 60))
    for x in range(0, 570, 20):
        box(g, x, 25, 2, 75, (70, 105, 45))
    png('res/wbg.png', g)
    for i, c in enumerate([(200, 60, 60), (220, 130, 40), (150, 90, 50), (150, 60, 180), (60, 120, 230)]):  # 5 the hero's
        solid('man/wbd%d.png' % (i + 1), 36, 44, c, (255, 255, 255))
    solid('man/hr0.png', 8, 8, (0, 0, 0, 0)), solid('man/wq0.png', 8, 8, (0, 0, 0, 0))
    # lane troop cards: the hero's 110-112 (blue), others' 113-115 (red), a wall's (levelTable) foot 36-38, bow 39-41 and 51,
    # horse 42-44 (olive, green, tan)
    cards = dict(zip(range(110, 116), ((70, 110, 200), (60, 170, 200), (40, 60, 150), (200, 70, 70), (220, 130, 60), (140, 40, 40))))
    cards.update({r: c for rows, c in zip(WALL_CARDS, ((140, 140, 50), (90, 160, 90), (170, 130, 70))) for r in rows})
    for card, c in cards.items():
        t = canvas(64, 64, c + (255,))
        box(t, 40, 0, 24, 8, (230, 230, 230))
        png('man/ws%d.png' % card, t)
    # 0 idle, 1 walk, 2 hit, 3 death, 4 attack (strike frame: attack box, and an arrow cell for archers), 5 guard
    hurt, strike, guard = (0, -20, -50, 15), (1, 10, -40, 15), [(2, 0, 0, 15), (3, 12, -50, 15)]  # strike reaches the next cell
    shapes = [(40, 64), (90, 30), (4, 4), (20, 64)]
    # Generals (HZD<xs[12]><layout>): head, body, lying body, arm, helm (texture 3), weapon (4) and, in layouts 2
    # and 3 (two weapons), the second weapon (5); troops (SZD): body, weapon bar, lying body.
    hzd = [('man/HZD1%d.anu' % n, [(0, -10, -50, 0), (1, -18, -30, 8), (4, -12, -58, 0)] + ([(5, 14, -34, 0)] if n else [])
            + ([(6, -30, -34, 0)] if n in (2, 3) else []), (2, -18, -6, 8), (3, 14, -26, 16), 0, n) for n in range(6)]
    for path, body, lying, arm, arrow, n in hzd + [('man/SZD1.anu', [(0, -12, -18, 0)], (2, -20, 0, 0), (1, 12, -12, 0), 0, 0),
                                                   ('man/SZD2.anu', [(0, -12, -18, 0)], (2, -20, 0, 0), (1, 12, -12, 0), 1, 0)]:
        moved = lambda dx, dy: [(a, x + dx, y + dy, f) for a, x, y, f in body]
        hit = [strike, (0, 20, -30, 5)] if arrow else [strike]
        anims = [[body + [hurt]], [moved(0, -3) + [hurt], body + [hurt]], [moved(-8, 0) + [hurt]], [moved(0, 10), [lying]],
                 [moved(-4, 0) + [hurt], moved(6, 0) + [arm, hurt] + hit, body + [hurt]], [body + [hurt] + guard]]
        images = [[(0, 0, 20, 20)], [(0, 0, 36, 44), (0, 0, 36, 20)], [(0, 0, 30, 6)], [(0, 0, 24, 10)], [(0, 0, 8, 40)]] \
            + ([[(0, 0, 8, 40)]] if n in (2, 3) else []) if 'HZD' in path else [[(0, 0, 24, 32), (40, 0, 20, 6), (0, 40, 40, 14)]]
        anu(path, anims, images, shapes, dur=[6, 3, 3, 6, 4, 40, 4, 1, 4, 4])
    # SZD3, the city wall (character 71, texture ws71): a column the height of the field (15 rows of 32 points), hit anywhere
    wall = [(0, -20, 0, 0), (0, -40, 0, 15)]
    anu('man/SZD3.anu', [[wall] for _ in range(6)], [[(0, 0, 40, 480)]], [(80, 480)])
    solid('man/ws71.png', 40, 480, (120, 120, 130), (60, 60, 60))
    # helm 1, weapons 1 sword, 2 long weapon, 3 bow, 4 shield (Item.dat column 12)
    solid('man/hr1.png', 24, 10, (200, 200, 210), (90, 90, 90))
    for i, c in enumerate([(230, 230, 240), (150, 100, 50), (120, 70, 30), (90, 120, 200)]):
        solid('man/wq%d.png' % (i + 1), 8, 40, c, (40, 40, 40))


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


CITIES, GENERALS, ITEMS, SKILLS = 80, 116, 121, 60
util_png()
solid('sys/mask.png', 8, 8, (0, 0, 0, 160))
solid('sys/black.png', 8, 8, (0, 0, 0, 255))
solid('sys/uibg.png', W, H, (30, 40, 70), (120, 140, 200))
# The name picker's table (NameEntry, pages of 60 cells): buildName takes a surname from 42-241 and two given-name
# characters from 242-340; the cells before and after hold common characters. 372 in all, none repeated: 7 pages.
SURNAMES = ('赵钱孙李周吴郑王冯陈褚卫蒋沈韩杨朱秦尤许何吕施张孔曹严华金魏陶姜戚谢邹喻柏窦章苏潘葛奚范彭郎鲁韦昌马苗凤方俞任袁柳鲍史唐费廉岑薛雷贺倪汤滕殷罗毕郝邬安常乐于时傅皮卞齐康伍余元卜顾孟平黄和穆萧尹姚邵湛汪'
            '祁毛禹狄米贝明臧计伏成戴谈宋茅庞熊纪舒屈项祝董梁杜阮蓝闵席季麻强贾路娄危江童颜郭梅盛林刁钟徐邱骆高夏蔡田樊胡凌霍虞万支柯管卢莫经房裘缪干解应宗丁宣邓郁单杭洪包诸左石崔吉钮龚程嵇邢滑裴陆荣翁荀羊惠甄曲家')
GIVEN = '德玄飞羽备操亮超忠维瑜肃逊昭泰琳仁义礼智信勇毅刚文英杰俊豪雄伟志远鹏子虎彦达顺静嘉庆福喜正道功光辉贵宝珍玉翠兰芳菊竹青峰岳川海涛波浪源泽润清亨利贞敬恭谦让孝允奉云承绍修斌彬涵宇轩浩然博瀚翰睿哲思敏慧'
COMMON = '天地人日月星风雨雪春冬南西北中上下大小口手心目耳足走来去出入生死年一二三四五六七八九十百千之乎者也父母兄弟门车刀枪弓箭城关山水火土木草花鸟鱼虫书剑'
assert (len(SURNAMES), len(GIVEN), len(COMMON), len(set(SURNAMES + GIVEN + COMMON))) == (200, 99, 73, 372)
out('sys/wd.pp', (COMMON[:42] + SURNAMES + GIVEN + COMMON[42:]).encode('utf-8'))
menu()
sprite_anu('res/effect.anu', 32, 16, 16, (40, 40))                  # battle shots: a hit box each
battle()
sprite_anu('res/mark.anu', 8, 16, 16)
fishing()
sprite_anu('man/XD1.anu', 40, 48, 48)
for p, w, h, c in (('res/effect', 16, 16, (255, 200, 60)), ('res/mark', 16, 16, (60, 220, 255)), ('man/common', 48, 48, (150, 150, 150)),
                   ('man/bd1', 48, 48, (60, 120, 200)), ('man/hd1', 48, 48, (230, 190, 150)), ('man/hd2', 48, 48, (60, 200, 90)),
                   ('man/hd3', 48, 48, (220, 40, 40)), ('man/hd4', 48, 48, (40, 120, 240)), ('man/hd5', 48, 48, (140, 90, 30)),
                   ('man/hd6', 48, 48, (180, 80, 220)), ('man/ws72', 64, 64, (200, 60, 60)),
                   ('res/start', 300, 80, (200, 60, 60)), ('res/special', 90, 90, (200, 40, 200))):
    solid(p + '.png', w, h, c, (255, 255, 255))
for i in range(5):
    solid('res/cmd%d.png' % i, 200, 60, (60, 60 + 30 * i, 120), (255, 255, 255))
for i in range(16):
    solid('res/skb%d.png' % i, 300, 60, (90, 40 + 10 * i, 40), (255, 255, 255))
for p, label in (('res/lane1', '1'), ('res/lane2', '2'), ('res/lane3', '3'), ('res/charge', '>>')):   # lane orders, all-out
    b = canvas(90, 90)
    button(b, 0, 0, 90, 90, (200, 120, 40) if label == '>>' else (60, 140, 90), label)
    png(p + '.png', b)
for p in ('res/skill1b', 'res/skill2b', 'res/skill3b'):
    solid(p + '.png', 90, 90, (60, 140, 90), (255, 255, 255))
it = canvas(480, 624)
for i in range(ITEMS):                                                      # item icons: 48x48 cells, numbered by id
    button(it, i % 10 * 48, i // 10 * 48, 48, 48, (40 + i * 37 % 180, 60 + i * 53 % 160, 40 + i * 71 % 180), str(i))
png('res/item.png', it)
solid('res/skill0.png', 500, 300, (60, 160, 220), (255, 255, 255))
solid('res/skill1.png', 500, 300, (90, 90, 90), (255, 255, 255))
tiles = canvas(576, 192)                                                  # tile z at ((z-1) % 12, (z-1) // 12) * 48
for t in range(48):
    box(tiles, t % 12 * 48, t // 12 * 48, 48, 48, {4: (150, 90, 40), 5: (160, 160, 170)}.get(t, (40 + t * 4, 120, 60)))
    box(tiles, t % 12 * 48, t // 12 * 48, 48, 1, (0, 0, 0, 60)), box(tiles, t % 12 * 48, t // 12 * 48, 1, 48, (0, 0, 0, 60))
box(tiles, 4 * 48 + 14, 12, 20, 36, (70, 40, 20)), box(tiles, 5 * 48 + 8, 8, 32, 32, (110, 110, 120))  # 5 a gate, 6 a city
png('sence/img0.png', tiles)

# Cities 2..49 (col 1 = 1) of factions 1..8, places 50..79 (col 1 = 2); 5/6 place on the world map (map 1), 7-12 military,
# commerce, tech, defence, farms, order, 13 music, 17-20 neighbours, 23 recruits' kind (the troop card 110), 28/29 recruits
# left/month (2 x col 7). The walls (col 10, x1000 hit points in a siege or a defence) of places 65 and 66 are low, and so
# is their military (col 7, the tier of the wall's troops, setupGeneral).
XY = lambda c: (3 + (c - 2) % 8 * 4, 3 + (c - 2) // 8 * 3)
CITY = lambda r: {} if r < 2 else dict([(0, r), (1, 1 if r < 50 else 2), (2, (r - 2) // 6 + 1 if r < 50 else 0), (5, XY(r)[0]),
       (6, XY(r)[1]), (7, 5 if r in (65, 66) else 20 + r * 7 % 40), (8, 30 + r * 11 % 50), (9, 20 + r * 13 % 40), (10, 2 if r in (65, 66) else 30 + r * 5 % 50), (11, 40),
       (12, 50), (13, r % 10), (14, 50), (15, 1000), (16, 500), (23, 110), (28, 2 * (20 + r * 7 % 40)), (29, 2 * (20 + r * 7 % 40))]
       + ([(17, r - 1 if r > 2 else 0), (18, r + 1 if r < 49 else 0), (19, r - 8 if r > 9 else 0), (20, r + 8 if r < 42 else 0)] if r < 50 else []))
table('db/City.dat', CITIES, 30, lambda r, c: CITY(r).get(c, 0))
table('db/Force.dat', 22, 20, lambda r, c: {0: r, 1: 6 * r - 4, 4: 1, 17: 50}.get(c, 0) if 1 <= r <= 8 else  # capital, alive
      {0: 9, 6: 100}.get(c, 0) if r == 9 else 0)                                                            # 9 bandits: hostile
# battle columns: 1 kind (3 general, 1 troop card), 12 body animation, 19-22 hit points, attack, mana, defence, 28 body,
# 30 formation, 31-33 lane troop cards foot, bow (item 42), horse (item 56): the hero's 110-112 (blue), others' 113-115 (red);
# 5-7 the preferred items (refreshStats: +30% while worn), weapon 52 (slot 10, the hero's start kit), armour 30 (slot 2,
# worn from the start, createUnit), helm 35 (slot 7). The wall's troop cards (levelTable) are 36-44 and 51.
GEN = {1: 3, 5: 52, 6: 30, 7: 35, 11: 1, 12: 1, 13: 1, 14: 1, 19: 10, 20: 50, 21: 10, 22: 30, 30: 1, 31: 113, 32: 114, 33: 115}
TROOP = {110: {}, 111: {12: 2, 16: 42}, 112: {15: 56}, 113: {}, 114: {12: 2, 16: 42}, 115: {15: 56}, 72: {12: 2, 16: 42},
         **{r: kind for rows, kind in zip(WALL_CARDS, ({}, {12: 2, 16: 42}, {15: 56})) for r in rows}}
# Kinds (col 1): 7 the gathering spots 4, 5 and the fishing spot 6, 10 the chest 9, 2 townsfolk (13 fortune teller, 14 armory,
# 15 market, 16 peddler, 17 travelling merchant, 20 recruiter), 5 the city wall 71 (72: its archers, a troop card). Col 0: 8 the
# challenger 23, 9 the free general 24. Col 2: the lord 29 of force 8; the bandits 65, 66, 69, 70 of force 9 (hostile).
# Col 13, the map square's colour: 2 green townsfolk, 3 red bandits, 4 blue spots, 5 brown chest, 6 purple story people.
ROLE = {4: {1: 7, 13: 4}, 5: {1: 7, 13: 4}, 6: {1: 7, 13: 4}, 9: {1: 10, 13: 5}, 23: {0: 8, 13: 6}, 24: {0: 9}, 29: {2: 8, 13: 6},
        71: {1: 5, 12: 3, 30: 0}, **{r: {1: 2, 13: 2} for r in (13, 14, 15, 16, 17, 20)},
        **{r: {13: 6} for r in (21, 22, 25, 26, 27, 28)}, **{r: {2: 9, 13: 3} for r in (65, 66, 69, 70)},
        19: {19: 60, 20: 80, 21: 59, 22: 40, 28: 5, 31: 110, 32: 111, 33: 112}}
table('db/General.dat', GENERALS, 34, lambda r, c: {1: 1, 11: 1, 12: 1, 13: 1, 14: 1, **TROOP[r]}.get(c, 0) if r in TROOP
      else 1 + r % 4 if c == 28 and r != 19 else {**GEN, **ROLE.get(r, {})}.get(c, 0))
# Items: id -> (col 1 category, 5 price, 14 use kind, 15 value, 22 stacks); 3x/4x equipment (slot 3x-30, 41-43 -> 10,
# 44 -> 11; col 4 = 3 levels), 20 bait, 21 chest key, 21-23 potions (kinds 1 HP, 3 energy, 5 attack), col 7 gift gain 10.
ITEM = dict([(i, (11, 10, 0, 0, 1)) for i in range(1, 20)] + [(20, (12, 2, 0, 0, 1)), (21, (12, 20, 0, 0, 1)),
            (22, (12, 50, 0, 0, 1)), (23, (12, 50, 0, 0, 1)), (24, (21, 30, 1, 100, 1)), (25, (21, 30, 1, 100, 1)),
            (26, (22, 30, 3, 50, 1)), (27, (22, 30, 3, 50, 1)), (28, (23, 60, 5, 2, 1)), (29, (23, 60, 5, 2, 1))]
            + [(i, (30 + (i - 29) % 9 + 1 if i < 40 else 37, 100, 6, 10, 0)) for i in list(range(30, 40)) + list(range(56, 61))]
            + [(i, (41 + (i - 40) % 4, 150, 5, 20, 0)) for i in range(40, 56)] + [(i, (13, 40, 0, 0, 1)) for i in range(61, 71)]
            + [(i, (24, 50, 10 + i - 71, 1, 1)) for i in range(71, 76)] + [(i, (14, 20, 0, 0, 1)) for i in range(76, ITEMS)]
            + [(i, (41 + i % 4, 200, 5, 30, 0)) for i in range(90, 102)] + [(120, (21, 10, 1, 50, 1))])  # 90-101 loot, 120 rations
# col 12 the picture: helm (37) hr1, weapons 41-44 wq1-wq4; cols 20/21 a requirement: item 49 wants level (xs[36]) 1, a won fight;
# col 2 = 1 keeps 25, 27, 29 and 120 out of the shops' waves, so each shop's rows come in one order.
PIC = {37: 1, 41: 1, 42: 2, 43: 3, 44: 4}
table('db/Item.dat', ITEMS, 35, lambda r, c: r if c == 0 else {12: PIC.get(ITEM.get(r, (0,))[0], 0), **({20: 5, 21: 1} if r == 49 else {}), **({2: 1} if r in (25, 27, 29, 120) else {})}.get(c,
      dict(zip((1, 5, 14, 15, 22), ITEM.get(r, (0,) * 5))).get(c, {4: 3 if ITEM.get(r, (0,))[0] // 10 in (3, 4) else 1, 7: 10}.get(c, 0) if r else 0)))
table('db/Skill.dat', SKILLS, 17, lambda r, c: {3: 250 if r == 3 else 20, 5: 26, 7: 12, 11: 60, 12: 10}.get(c, 0))  # cost (skill 3,
# the hero's: 250 of his 590 mana), sound, cast state, damage
table('db/Effect.dat', 32, 8)
table('db/Action.dat', 2, 14, lambda r, c: [0, 1, 2, 0, 3, 4, 0, 5, 2, 2, 2, 3, 4, 4][c])  # state -> body animation
table('db/Troop.dat', 4, 1)
table('db/Chest.dat', 1, 1, lambda r, c: 1)
table('db/Formation.dat', 30, 15, lambda r, c: (10 if r % 15 == 7 else 0) if c == 2 else  # leader; lanes 1-3 in rows 1-3, 6-8, 11-13
      1 + (r % 15 - 1) // 5 if 5 <= c < 10 and (r % 15 - 1) % 5 < 3 and r % 15 < 14 else 0)
# Npcs: row 0 the header; unit u = character u on map u % 80; then gates (character 12, cols 7-10: kind 0, map, cell): one on
# the world map at each place 2..79 into its map at (2, 5), and on each place's map at (1, 5) one back out below it.
# Unit 30 (put next to the player every third day once it is on a map, updateEventCountdown) starts on none (map 0).
NPC = [[0] * 11] + [[u, 2 + (u - 1) % 14, 2 + (u - 1) % 6, u % 80 if u != 30 else 0, u] for u in range(1, GENERALS)]
for c in range(2, CITIES):
    NPC += [[len(NPC), XY(c)[0], XY(c)[1], 1, 12, 0, 0, 0, c, 2, 5], [len(NPC) + 1, 1, 5, c, 12, 0, 0, 0, 1, XY(c)[0], XY(c)[1] + 1]]
NPC[12] = NPC.pop()                                                       # character 12 is a gate: unit 12 is map 79's
NPC[12][0] = 12
# Moved: unit -> (map, col, row, own script (col 7), wander (col 8: 0 roams, 3 stays)). On the start map 64 (unit 64 of the
# opening script stays put): townsfolk in
# row 2, story people in row 12, spots and the chest in row 16; the bandits roam place 65; the wall and its archers, 71/72,
# stand on no map (the battles take them).
PLACE = {14: (64, 12, 2), 15: (64, 14, 2), 17: (64, 16, 2), 13: (64, 18, 2), 20: (64, 20, 2), 29: (64, 22, 2, 16), 16: (64, 24, 2, 13),
         21: (64, 12, 12, 11), 22: (64, 14, 12, 9), 23: (64, 16, 12), 24: (64, 18, 12), 25: (64, 20, 12, 17),
         26: (64, 22, 12, 15), 27: (64, 24, 12, 14), 28: (64, 26, 12, 12), 4: (64, 12, 16, 0, 0), 5: (64, 14, 16, 0, 0),
         6: (64, 16, 16, 0, 0), 9: (64, 18, 16, 0, 0), 65: (65, 8, 3, 0, 0), 66: (65, 12, 3, 0, 0), 69: (65, 8, 7, 0, 0),
         70: (65, 12, 7, 0, 0), 71: (0, 1, 1), 72: (0, 2, 1), 64: (64, 9, 5)}
for u, (m, x, y, *rest) in PLACE.items():
    NPC[u] = [u, x, y, m, u, 0, 0] + (rest + [0, 3][len(rest):])
table('db/Npcs.dat', len(NPC), 20, lambda r, c: (NPC[r] + [0] * 20)[c])
# Scripts: id -> ({ScriptDef column: value}, rows [op, a1..a5, text line], .dlg lines). P = the player's unit, T = the
# unit talked to (ScriptRunner puts them for 8888/9999). ScriptDef col 2 is the trigger: 0 map, 2 unit, 3 month, 4 day,
# 5 after a duel and 6 after an army battle (resolveBattle: a duel either way, type 3 either way, a lost siege), 1 none
# (started by id); col 3 its key; cols 4-6 a condition; col 8 the black backdrop.
P, T, E = 8888, 9999, 64
SCRIPTS = {
    1: ({2: 1}, [[25, 1], [26, 1, P], [3, P, 1, 0, 0, 0, 1], [3, T, 0, 0, 0, 0, 2], [3, T, 0, 0, 0, 0, 3], [1]],
        ['-', '你是谁？', '我是……', '你好。']),
    2: ({2: 0, 3: 64, 8: 1}, [[2, 60, 1, 0, 0, 0, 0], [13, 0, 0, 2, 0, 1], [18, 1, 0, 9, 5], [6, E, 0, 9, 7, 1], [18, 1, 0, 0, 0, 1],
        [25, 2], [26, 1, P], [26, 2, E], [3, E, 2, 1, 0, 0, 1], [3, P, 1, 0, 0, 0, 2], [3, E, 2, 1, 0, 0, 3], [10, 2, 0, 0, 0, 0, 4],
        [0, 14, 0, 0, 0, 0, 5], [0, 17, 0, 0, 0, 0, 6], [8, 0, 7, 0, 1, 100], [3, E, 2, 1, 0, 0, 7], [12, 19], [14, 0, 1, 24, 1],
        [3, E, 2, 1, 0, 0, 8], [1, 2]],
        ['公元192年，天下大乱。', '欢迎你，旅人。如今世道艰难。', '我是来帮忙的。我能做什么？', '先收下一份路上的礼物吧。',
         '你要哪一份礼物？', '100金币', '一株草药', '这是100金币。', '这是草药。']),
    3: ({2: 2, 3: E}, [[25, 1], [26, 1, T], [3, T, 1, 1, 0, 0, 0], [1, 2, 0, 8, P, T]], ['让我看看你的本事。开战！']),
    4: ({2: 1}, [[3, 0, 0, 0, 0, 0, 0], [1]], ['算命先生笑而不语。']),
    5: ({2: 4, 4: 2, 5: 3, 8: 1}, [[2, 60, 0, 1, 0, 0, 0], [8, 0, 7, 0, 1, 50], [1, 2]],
        ['你的战绩传开了，村里送来50金币。']),
    6: ({2: 3, 3: 1923}, [[2, 40, 1, 0, 0, 0, 0], [6, 17, 64, 16, 2], [8, 17, 1, 8, 0, 3], [1, 2]],
        ['春天到了，三月开始。一位行商来到村里。']),
    7: ({2: 6}, [[3, 0, 0, 0, 0, 0, 0], [8, 0, 7, 0, 1, 200], [1, 2]], ['战斗结束了。村里送来200金币犒劳你的部下。']),
    8: ({2: 5}, [[2, 40, 1, 0, 0, 0, 0], [1, 2]], ['决斗结束了。打得好。']),
    # Talked to: 9 the sparring master 22 (a duel, type 1), 10 the challenger 23 (a duel to the end, type 2), 11 the trainer
    # 21 (the hero's skill 3 in his first skill slot, xs[54], and riding, skill 35), 12 the captain 28 (a siege of place 66,
    # type 4, or the defence of place 65 by its wall and archers, type 5), 14 the storyteller 27 (an ad), 15 the hermit 26
    # (the end of the game, saved), 16 the lord 29 (the hero joins or leaves force 8), 17 the companion 25 (follows the hero),
    # 13 the peddler 16 (the third shop, showScene(3)).
    9: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [1, 0, 0, 9, P, T]], ['来切磋一下，让我看看你学到了什么！']),
    10: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [1, 0, 0, 10, P, T]], ['我要和你决一死战。拔剑吧！']),
    11: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [8, P, 5, 3, 0, 1], [8, P, 2, 54, 0, 3], [8, P, 5, 35, 0, 1], [3, T, 0, 0, 0, 0, 1], [1, 2]],
         ['我来教你一个技能，再教你骑马。', '战斗中点技能按钮施放技能，横划冲锋。']),
    12: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [10, 3, 0, 0, 0, 0, 1], [0, 5, 0, 0, 0, 0, 2], [0, 6, 0, 0, 0, 0, 3], [0, 7, 0, 0, 0, 0, 4],
          [1, 0, 0, 11, P, 66], [1, 0, 0, 12, P, 65], [1]],
         ['山贼占了城市66的山寨，又来袭扰城市65的营地。', '你打算怎么办？', '攻打山寨', '守卫营地', '以后再说']),
    13: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [1, 0, 0, 1, 3]], ['来看看我的货物吧！']),
    14: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [1, 2, 0, 17]], ['坐下来，和我一起看一段表演吧。']),
    15: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [10, 2, 0, 0, 0, 0, 1], [0, 4, 0, 0, 0, 0, 2], [0, 6, 0, 0, 0, 0, 3],
          [2, 60, 1, 0, 0, 0, 4], [1, 2, 2], [1]],
         ['我的路到此为止了。', '你愿意放下刀剑，结束旅程吗？', '结束旅程', '还没到时候',
          '你放下刀剑，从此安度余生。故事到此结束。']),
    16: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [10, 3, 0, 0, 0, 0, 1], [0, 5, 0, 0, 0, 0, 2], [0, 7, 0, 0, 0, 0, 3], [0, 9, 0, 0, 0, 0, 4],
          [8, P, 2, 2, 0, 8], [12, 9], [8, P, 2, 2, 0, 0], [12, 9], [1]],
         ['我是第8军的君主。', '你愿意为第8军效力吗？', '加入第8军', '离开第8军', '以后再说']),
    17: ({2: 1}, [[3, T, 0, 0, 0, 0, 0], [8, T, 1, 27, 0, 19], [19, 1, T], [6, T, 64, 20, 12], [3, T, 0, 0, 0, 0, 1], [1, 2]],
         ['路上你需要一个同伴。我跟你走。', '想让我离开时，再来找我说话。']),
    108: ({2: 1, 8: 1}, [[2, 80, 1, 0, 0, 0, 0], [1, 2, 1]], ['你的君主倒下了。游戏结束。']),
    109: ({2: 1, 8: 1}, [[2, 120, 1, 0, 0, 0, 0], [1, 2, 1]], ['天下在你的旗帜下统一了。']),
}
table('db/ScriptDef.dat', 110, 17, lambda r, c: r if c == 0 else SCRIPTS.get(r, ({},))[0].get(c, 0 if r in SCRIPTS else 1))
for n, (d, rows, lines) in SCRIPTS.items():
    table('script/%d.spt' % n, len(rows), 7, lambda r, c: (rows[r] + [0] * 7)[c])
    names('script/%d.dlg' % n, lines)
for i, c in ((19, (60, 90, 200)), (E, (200, 120, 40))):
    solid('man/tx%d.png' % i, 120, 160, c, (255, 255, 255))
# Tasks: col 1 kind (0 kills, 1 items held, 5 a place), 3 state (1 offered), 4 repeats, 10 gold reward; rows 6-9 are assignTask's.
table('db/MissDef.dat', 10, 14, lambda r, c: {1: {6: 0, 7: 1, 8: 1, 9: 5}.get(r, 0), 3: 1, 4: 1, 10: 100}.get(c, 0) if r >= 6 else 0)
for i in range(CITIES):
    w, h = {1: (36, 33), 64: (30, 20)}.get(i, (18, 10))                  # sen: header, layer 0 (tile | block << 5), layers 1-3
    marks = {XY(c): 6 if c < 50 else 5 for c in range(2, CITIES)} if i == 1 else {(1, 5): 5} if i > 1 else {}
    out('sence/%d.sen' % i, bytes([0, 0, 0, w, h] + [0] * 11) + bytes([1]) * (w * h)
        + bytes(marks.get((x, y), 0) for y in range(h) for x in range(w)) + bytes(2 * w * h))
names('db/CityName.txt', ['城市%d' % i for i in range(CITIES)])
names('db/ForceName.txt', ['无'] + ['第%d军' % i for i in range(1, 9)] + ['山贼'] + ['第%d军' % i for i in range(10, 22)])  # 0 none, 9 the bandits
names('db/GeneralName.txt', ['武将%d' % i for i in range(GENERALS)])
names('db/ItemName.txt', ['物品%d' % i for i in range(ITEMS)])
names('db/RankName.txt', ['军衔%d' % i for i in range(16)])
names('db/Title.txt', ['称号%d' % i for i in range(GENERALS)])
names('db/Trait.txt', ['特性%d' % i for i in range(80)])
names('db/Greeting.txt', ['你好。', '幸会。', '一路平安。'], False)  # three, as introduceUnit draws
names('db/Text.txt', ['生命+', '经验+', '金币+', '获得', '这里已经采过了', '背包已满！', '获得', '个', '精力不足！', '技能冷却中！',
                      '点击屏幕停下指针', '任务', '提示'])
names('db/Sound.txt', ['snd/sound.wav'] * 40, False)
names('db/Music.txt', ['snd/music.wav'] * 16, False)
wav('snd/sound.wav', 400)
wav('snd/music.wav', 8000)
