#!/usr/bin/env python3
"""Writes the plain placeholder art under src/main/assets/sys: util.png (one solid colour per kind of region
the code draws from it; digit cells carry 3x5 glyphs), mask.png, black.png and uibg.png."""
import os, struct, zlib

SYS = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'assets', 'sys')


def png(name, w, h, px):
    raw = b''.join(b'\0' + bytes(px[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    with open(os.path.join(SYS, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def canvas(w, h, c=(0, 0, 0, 0)):
    return w, h, bytearray(bytes(c) * (w * h))


def box(img, x, y, w, h, c):
    W, H, px = img
    for j in range(max(y, 0), min(y + h, H)):
        px[(j * W + x) * 4:(j * W + min(x + w, W)) * 4] = bytes(c) * (min(x + w, W) - x)


# 3x5 glyphs for cells 0..9, '+', '-', '/'
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
          '000010111010000', '000000111000000', '001001010100100']


def digits(img, x, y, cw, ch, n, bg):
    for i in range(n):
        box(img, x + i * cw + 1, y + 1, cw - 2, ch - 2, bg)
        s = min((cw - 4) // 3, (ch - 2) // 5)
        ox, oy = x + i * cw + (cw - 3 * s) // 2, y + (ch - 5 * s) // 2
        for k, bit in enumerate(GLYPHS[i]):
            if bit == '1':
                box(img, ox + k % 3 * s, oy + k // 3 * s, s, s, (255, 255, 255, 255))


util = canvas(512, 512)
digits(util, 0, 112, 15, 12, 13, (40, 40, 120, 255))               # numbers, style 0 (with '/')
for y in (0, 18):
    digits(util, 20, y, 26, 17, 12, (150, 30, 30, 255))           # numbers, styles 1 and 3
for y in (36, 49):
    digits(util, 20, y, 18, 12, 12, (30, 110, 30, 255))           # numbers, styles 2 and 4
box(util, 423, 0, 82, 83, (230, 230, 230, 255))                    # window frame (9-slice)
box(util, 426, 3, 76, 77, (50, 60, 110, 255))
for x in (198, 246, 293, 339, 387):
    box(util, x + 1, 120, 40, 40, (240, 150, 20, 255))             # icons 0..4
for x in (47, 141):
    box(util, x + 1, 127, 44, 44, (240, 200, 20, 255))             # icons 5, 6
for x in (0, 94):
    box(util, x + 1, 127, 44, 44, (20, 180, 200, 255))             # arrows
for s, c in enumerate([(220, 40, 40), (40, 200, 40), (40, 90, 230), (230, 210, 30), (170, 60, 200)]):
    box(util, 406, 164 + 17 * s, 106, 17, c + (255,))              # progress bars / bars[0..4]
for y in range(167, 227, 7):
    box(util, 397, y, 8, 7, (255, 255, 255, 200))                 # battle tiles
box(util, 0, 304, 307, 30, (90, 90, 90, 255))                      # reel gauge track
box(util, 5, 281, 300, 21, (60, 200, 120, 255))                    # reel gauge zone
box(util, 313, 300, 3, 34, (255, 40, 40, 255))                     # reel gauge needle
box(util, 319, 300, 40, 40, (120, 80, 40, 255))                    # battle panel corners
for x, y, w, h in ((1, 0, 5, 5), (7, 0, 8, 8), (0, 9, 11, 11), (0, 21, 4, 32), (4, 21, 4, 32), (8, 21, 4, 32)):
    box(util, x, y, w, h, (255, 255, 160, 255))                    # particles
for x, y, w, h in ((85, 61, 83, 49), (0, 63, 81, 45), (368, 380, 71, 36)):
    box(util, x, y, w, h, (200, 40, 160, 230))                     # pop-ups
box(util, 196, 62, 166, 24, (70, 70, 70, 230))                     # battle top bar
box(util, 396, 256, 34, 10, (255, 80, 80, 255))                    # unit marker
box(util, 433, 253, 78, 16, (0, 0, 0, 120))                        # unit shadow
box(util, 428, 273, 38, 66, (255, 255, 0, 160))                    # cursor
png('util.png', *util)
png('mask.png', *canvas(8, 8, (0, 0, 0, 160)))
png('black.png', *canvas(8, 8, (0, 0, 0, 255)))
uibg = canvas(854, 480, (30, 40, 70, 255))
box(uibg, 0, 0, 854, 4, (120, 140, 200, 255))
box(uibg, 0, 476, 854, 4, (120, 140, 200, 255))
png('uibg.png', *uibg)
