#!/usr/bin/env python3
# Part of the replacement for the cloud service (stubs/server): writes the small media files that the
# server hands out (a Nest camera snapshot, a camera event thumbnail, a partner logo, a camera clip).
# Every file is valid UTF-8, since the server's replies carry text. The GIFs have one frame and no
# extension blocks (their labels are bytes over 0xF8); their LZW data holds single-pixel 4-bit codes
# with a clear code every 6 codes, so each byte stays below 0x80; their colour table holds ASCII
# bytes or two-byte UTF-8 pairs. The clip is an ISO base-media file (ftyp + moov/mvhd, one second,
# no tracks: under Robolectric the media player shadow stands in for the decoder).
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))


def lzw(pixels):
    codes = []
    for i, p in enumerate(pixels):
        if i % 5 == 0:
            codes.append(8)           # clear code: the table never grows past 4-bit codes
        codes.append(p)
    if len(codes) % 2:
        codes.append(8)               # keeps the end code on an even slot (the low half of a byte)
    codes.append(9)                   # end of information
    if len(codes) % 2:
        codes.append(0)
    data = bytes(codes[i] | (codes[i + 1] << 4) for i in range(0, len(codes), 2))
    out = bytearray([3])              # minimum code size: 8 colours
    for i in range(0, len(data), 100):
        block = data[i:i + 100]
        out += bytes([len(block)]) + block
    return bytes(out + b'\x00')


def gif(width, height, palette, pixels):
    assert len(palette) == 8
    out = bytearray(b'GIF89a' + struct.pack('<HH', width, height))
    out += bytes([0xC2, 0x80, 0x00])  # colour table of 8, background index unused
    for colour in palette:
        out += bytes(colour)
    out += b'\x2c' + struct.pack('<HHHH', 0, 0, width, height) + b'\x00'
    out += lzw(pixels)
    out += b'\x3b'
    return bytes(out)


# black, dark grey, grey, light, orange (C8 A0 pair + 30), green, blue-ish, red (D8 80 pair + 30)
PALETTE = [(0, 0, 0), (0x30, 0x30, 0x30), (0x60, 0x60, 0x60), (0x7f, 0x7f, 0x7f),
           (0xC8, 0xA0, 0x30), (0x20, 0x70, 0x30), (0x30, 0x50, 0x7f), (0xD8, 0x80, 0x30)]


def scene(width, height, box_x, colour):
    px = []
    for y in range(height):
        for x in range(width):
            if y < height // 3:
                p = 6                     # sky
            elif y > height - height // 4:
                p = 2                     # driveway
            else:
                p = 1                     # wall
            if box_x <= x < box_x + width // 6 and height // 2 <= y < height - height // 4:
                p = colour                # something moving
            px.append(p)
    return px


def mp4():
    ftyp = b'isom' + struct.pack('>I', 0x200) + b'isommp41'
    mvhd = struct.pack('>IIIII', 0, 0, 0, 600, 600) + struct.pack('>IH', 0x00010000, 0x0100) + bytes(10)
    mvhd += struct.pack('>9I', 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000) + bytes(24)
    mvhd += struct.pack('>I', 1)

    def box(kind, body):
        return struct.pack('>I', 8 + len(body)) + kind + body
    return box(b'ftyp', ftyp) + box(b'moov', box(b'mvhd', mvhd))


FILES = {
    'nest-snapshot.gif': gif(48, 32, PALETTE, scene(48, 32, 20, 4)),
    'camera-thumb.gif': gif(32, 24, PALETTE, scene(32, 24, 10, 7)),
    'partner-logo.gif': gif(16, 16, PALETTE, [5 if (x + y) % 5 else 3 for y in range(16) for x in range(16)]),
    'camera-clip.mp4': mp4(),
}

if __name__ == '__main__':
    for name, data in FILES.items():
        data.decode('utf-8')          # the server's replies are text: every file must be valid UTF-8
        with open(os.path.join(HERE, name), 'wb') as f:
            f.write(data)
        print(name, len(data))
