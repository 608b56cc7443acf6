#!/usr/bin/env python3
"""Writes the app's placeholder art: plain one-colour shapes (no drawn pictures).
Run from the repo root: python3 tools/make-art.py"""
import struct, zlib, os

def png(path, w, h, inside, rgb):
    rows = b''.join(b'\0' + b''.join(bytes(rgb + (255,)) if inside(x + .5, y + .5) else b'\0\0\0\0'
                                      for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def circle(n): return lambda x, y: (x - n / 2) ** 2 + (y - n / 2) ** 2 <= (n / 2 - 1) ** 2
def full(x, y): return True
def left(x, y): return abs(y - 24) <= x / 2        # triangle pointing left
def right(x, y): return abs(y - 24) <= (48 - x) / 2
def needle(x, y): return y <= 80                    # upper half: rotates about the view centre

hexrgb = lambda s: tuple(int(s[i:i + 2], 16) for i in (0, 2, 4))
R = 'src/main/res/'
art = {  # name: (folder, w, h, shape, colour)
    'ic_launcher': ('mipmap', 48, 48, circle(48), '1E88E5'),
    'black_top_bluetooth_white': ('mipmap', 32, 32, circle(32), 'FFFFFF'),
    'black_top_setting_white': ('mipmap', 32, 32, full, 'FFFFFF'),
    'kaiguan_guan': ('mipmap', 48, 48, circle(48), '616161'),
    'light_setting_close': ('mipmap', 64, 64, circle(64), '424242'),
    'light_setting_open': ('mipmap', 64, 64, circle(64), 'FFEB3B'),
    'location_green': ('mipmap', 24, 24, circle(24), '43A047'),
    'location_red': ('mipmap', 24, 24, circle(24), 'E53935'),
    'more_touxiang': ('mipmap', 64, 64, circle(64), 'BDBDBD'),
    'setting_km': ('mipmap', 48, 48, full, '26A69A'),
    'setting_mi': ('mipmap', 48, 48, full, '7E57C2'),
    'sport_pause': ('mipmap', 48, 48, full, 'FFB300'),
    'sport_resume': ('mipmap', 48, 48, full, '9CCC65'),
    'arrow_left': ('drawable', 48, 48, left, 'FFFFFF'),
    'arrow_right': ('drawable', 48, 48, right, 'FFFFFF'),
    'button_round': ('drawable', 40, 40, circle(40), '1E88E5'),
    'dial': ('drawable', 96, 96, circle(96), '37474F'),
    'needle': ('drawable', 8, 160, needle, 'FF5252'),
    'check': ('drawable', 24, 24, circle(24), '43A047'),
    'spinner': ('drawable', 24, 24, full, 'FFFFFF'),
}
for level, colour in zip((0, 20, 40, 60, 80, 100), ('E53935', 'F4511E', 'FB8C00', 'FDD835', 'C0CA33', '43A047')):
    art['dianliang_%d' % level] = ('mipmap', 48, 24, full, colour)
for name, (folder, w, h, shape, colour) in art.items():
    png('%s%s/%s.png' % (R, folder, name), w, h, shape, hexrgb(colour))
