#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources (placeholders).

Run from anywhere:  python3 tools/gen_data.py
Standard library only; the output is the same byte for byte on every run, so it is committed and no build
step runs this.  Formats are those the game's readers parse (app.resource.*, app.text.TextPanel,
app.font.BitmapFont, app.ui.tiles.MapBlock, app.sprite.anim.*); all numbers are big-endian.

Sections: helpers, image banks, single pictures, text bundle, font, trig, sounds, stage 0 (maps, sprites).
Missing art is a blank placeholder: an indexed PNG (with PLTE, so the code can recolour it) of the size the
code cuts from it, drawn as a thin outline on a transparent ground.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


# ---------------------------------------------------------------------------------------------------------
# helpers

def u8(v): return struct.pack('>B', v)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def zlib_stored(raw):
    # zlib stream of stored (uncompressed) deflate blocks: the same bytes whatever zlib build runs this
    out = b'\x78\x01'
    pos = 0
    while True:
        block = raw[pos:pos + 65535]
        pos += len(block)
        last = pos >= len(raw)
        out += u8(1 if last else 0) + struct.pack('<HH', len(block), len(block) ^ 0xFFFF) + block
        if last:
            break
    return out + struct.pack('>I', zlib.adler32(raw) & 0xFFFFFFFF)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(w, h, colour=0xC08040, fill=False):
    """Indexed 1-bit PNG: palette 0 = transparent, 1 = colour; an outline (or a full block when fill)."""
    rows = []
    for y in range(h):
        bits = [1 if (fill or y == 0 or y == h - 1 or x == 0 or x == w - 1) else 0 for x in range(w)]
        row = bytearray((w + 7) // 8)
        for x, b in enumerate(bits):
            if b:
                row[x >> 3] |= 0x80 >> (x & 7)
        rows.append(b'\x00' + bytes(row))
    palette = bytes([0, 0, 0, (colour >> 16) & 255, (colour >> 8) & 255, colour & 255])
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', palette)
            + chunk(b'tRNS', b'\x00')
            + chunk(b'IDAT', zlib_stored(b''.join(rows)))
            + chunk(b'IEND', b''))


def container(kind, frames):
    """Type 0 (ImageBank), 3 (BinResource) or 5 (RawResource), key 0: offsets of N frames + end, then data."""
    offsets = [0]
    for f in frames:
        offsets.append(offsets[-1] + len(f))
    return u8(kind) + u8(0) + u16(len(offsets)) + b''.join(s32(o) for o in offsets) + b''.join(frames)


def text(lines):
    """TextPanel.loadText block: u16 lines, u8 chars per line, s32 bytes, UTF-8."""
    for line in lines:
        assert len(line) < 256 and all(ord(c) < 0x10000 for c in line), line
    data = ''.join(lines).encode('utf-8')
    return u16(len(lines)) + bytes(len(line) for line in lines) + s32(len(data)) + data


def row(*fields):
    return '|'.join(str(f) for f in fields)


# ---------------------------------------------------------------------------------------------------------
# image banks (ResourceCache, type 0): frame -> (w, h); None = empty frame (the code draws a text fallback)

def bank(frames, colour):
    n = max(frames) + 1 if frames else 0
    return container(0, [b'' if frames.get(i, (16, 16)) is None else png(*frames.get(i, (16, 16)), colour=colour)
                         for i in range(n)])


BANKS = {
    # HUD, ring menu, portraits, dialog pieces (GameScene.drawHealthBar, MainScreen.drawSaveInfo, ScriptRunner)
    'ui': ({0: (16, 12), 1: (16, 16), 2: (200, 60), 3: (36, 36), 4: (36, 36),
            5: (33, 39), 6: (31, 35), 7: (40, 40),           # portraits 大雄, 大助, 多啦 (cut 33x39, 31x35, 40x40)
            8: (24, 24), 9: (24, 24), 10: (24, 24), 11: (24, 24), 12: (24, 24), 13: (24, 24), 14: (24, 24),
            15: (24, 24), 16: (24, 24), 17: (24, 24),       # ring icons 17-2k (and -1 when selected)
            18: (30, 16), 19: (17, 17), 20: (17, 17), 21: (17, 17), 22: (17, 17),   # hearts cut 8/9 x 17
            23: (60, 4), 24: (64, 8), 25: None,             # 25: "剧终" picture, text fallback
            26: (24, 24), 27: (16, 16), 28: (16, 16), 29: (16, 16), 30: (100, 24), 31: (16, 16),
            32: (6, 17), 33: (16, 16), 34: (70, 50)}, 0xE0A040),
    # menus; ids read as -1..-13 hit no frame and give null (the code then draws a fallback)
    'menu': ({0: (10, 16), 1: (64, 16), 2: (72, 72), 3: (32, 15), 4: (16, 16), 5: (24, 12), 7: (44, 44),
              8: (44, 44), 9: (44, 44), 11: (60, 30), 12: (16, 16), 13: (29, 24), 14: (13, 24), 18: (180, 24),
              19: (38, 16), 20: (10, 16), 21: (10, 16), 22: (12, 12), 23: (130, 18), 24: (100, 12),
              25: (36, 16), 29: (16, 10), 32: (100, 30), 33: (20, 20), 35: (12, 8), 36: (12, 8), 37: (14, 14),
              38: (14, 14), 40: (50, 60), 41: (60, 30), 42: (4, 8)}, 0x40A0E0),
    # item and skill icons (also drawn grey, palette 100)
    'micon': ({i: (24, 24) for i in range(17)}, 0x60C060),
    # stone board: 0-8 stones, 9 board, 10 pick, 11 hint, 12 arrow
    'menubord': (dict([(i, (60, 60)) for i in range(9)]
                      + [(9, (190, 190)), (10, (64, 64)), (11, (200, 20)), (12, (12, 12))]), 0xA08060),
    # logo intro of LoadingScreen: 0-1 recoloured through MainCanvas.palettes[0..3]
    'load': ({i: (40, 40) for i in range(7)}, 0xFF0000),
    # 3: stage names 105 x 22 per stage (12 stages), 4: digit strip
    'loading': ({0: (16, 16), 1: (16, 16), 2: (16, 16), 3: (105, 22 * 12), 4: (60, 9)}, 0xE0E040),
    # title/card menu: 0 background, 2 arrow, 3/4 card names 99x19 / 121x21 per card (ids up to 7), 8 ending
    'mainmenu': ({0: (240, 320), 1: (16, 16), 2: (16, 10), 3: (99, 19 * 8), 4: (121, 21 * 8), 5: (16, 16),
                  6: (16, 16), 7: (180, 24), 8: (120, 80)}, 0x8080FF),
    'miscbig': ({}, 0),
    # beetle duel: 0 "!", 1 digits, 3/6/7 number bubbles, 4/5 skill prompt, 8 overlay, 9/10 banners (text fallback)
    'smallgame': ({0: (10, 16), 1: (100, 14), 2: (16, 16), 3: (36, 36), 4: (40, 40), 5: (40, 40), 6: (36, 36),
                   7: (36, 36), 8: (40, 40), 9: None, 10: None}, 0xFF80C0),
    # beetle attack value pictures, one per value
    'head': ({i: (40, 30) for i in range(10)}, 0xC0C0C0),
    # tips: 0 mark, 9-18 number keys 0-9 (14/15 also the arrows), 20 "按下数字键" (text fallback)
    'teach': (dict([(i, (16, 16)) for i in range(20)] + [(i, (24, 24)) for i in range(9, 19)] + [(20, None)]),
              0x40E0E0),
    'n97': ({}, 0),
}


def gen_banks():
    for name, (frames, colour) in sorted(BANKS.items()):
        write(name, bank(frames, colour))


def gen_pictures():
    write('logores/0.png', png(120, 60, 0xFF8000))
    write('logores/1.png', png(120, 60, 0x000000, fill=True))   # top-left pixel = the splash background
    sizes = {0: (12, 16), 1: (240, 40), 2: (240, 320), 3: (240, 40), 5: (20, 40), 7: (80, 40), 9: (60, 30),
             10: (200, 120), 14: (60, 60), 15: (60, 60), 16: (60, 60), 17: (60, 60), 18: (24, 16)}
    for i in range(19):
        write('moregame/%d.png' % i, png(*sizes.get(i, (40, 20)), colour=0x80FF80))


# ---------------------------------------------------------------------------------------------------------
# the text bundle "text" (type 3): frame n = one TextPanel block.  Header lines are skipped by the readers.

def stage_maps():
    # frame 0/1 line mapId+1: ?|first character|keep the previous one (1)|多啦|大雄|大助 present|kind (1 = flight)
    lines = ['地图|角色|沿用|多啦|大雄|大助|形态']
    lines.append(row('村庄', '多啦', 0, 1, 1, 1, 0))          # map 0
    lines.append(row('草原入口', '多啦', 0, 1, 1, 1, 0))      # map 1: first map of stage 0
    lines.append(row('草原深处', '多啦', 1, 1, 1, 1, 0))      # map 2
    return lines


TEXTS = {
    0: stage_maps(),
    1: stage_maps(),
    # Enemy cards: line v+1 (variant v, 5 uses line 1) = ?|dialog box position of the 4 remarks (1-based)
    2: ['甲虫|位置1|位置2|位置3|位置4'] + [row('甲虫%d' % v, 1, 2, 3, 4) for v in range(5)],
    # lines 1-4: remarks of variants 0/5, lines 5-12: two lines per variant 1-4 (?|remark 1|2|3|4)
    4: ['台词|鼓舞|必杀|攻击|受伤']
       + [row('对话%d' % i, '加油！', '看我的必杀技！', '吃我一招！', '好痛！') for i in range(1, 13)],
    # battle animation of variant v: ?|?|?|sequence of each of the 7 actions (26+n; empty = none)
    5: ['甲虫|名称|类型|站立|鼓舞|攻击|必杀|受伤|胜利|失败']
       + [row(v, '甲虫%d' % v, 0, 0, 1, 2, 3, 4, '', '') for v in range(6)],
    # scripts: line i+1 = ?|?|map id of script i
    7: ['脚本|名称|地图', row('scene_00', '村庄', 0)],
    # quests: name|description|reward
    8: [row('任务%d' % (i + 1), '帮助村民完成第%d个委托。' % (i + 1), 100 * (i + 1)) for i in range(10)],
    # beetle skills: name|text while locked|text when learned
    12: [row('冲撞', '未学会', '撞击对手'), row('飞踢', '未学会', '跳起踢击'),
         row('旋风', '未学会', '连续攻击'), row('必杀', '未学会', '必杀一击')],
    # role screen: 0-5 item descriptions (tab*3+item), 6 = paragraph of tab 2, lines split at |
    13: ['桃太郎牌驯服丸子，扔出去可以驯服敌人。', '空中靴子，可以进行2段跳。', '竹蜻蜓，可以在空中飞行。',
         '土中钓鱼竿，可以钓起地下的东西。', '魔术手，可以拿到远处的东西。', '弹弓，可以攻击远处的敌人。',
         '多啦A梦：未来的机器猫。|大雄：多啦A梦的好朋友。|大助：会攀爬藤蔓。'],
    # stages: first map|last map|name (the stage select list)
    14: [row(1, 4, '草原'), row(5, 8, '森林'), row(9, 12, '湖泊'), row(0, 0, '村庄'), row(14, 17, '山洞'),
         row(18, 21, '沙漠'), row(22, 25, '天空'), row(26, 28, '雪山'), row(29, 31, '火山'),
         row(32, 34, '遗迹'), row(35, 37, '城堡'), row(38, 38, '决战')],
    # shop: name|description|?|price
    15: [row('小铜锣烧', '回复部分生命值。', 0, 100), row('桃太郎牌驯服丸子*5', '扔出去驯服敌人。', 0, 200),
         row('大铜锣烧', '提高最大生命值。', 0, 500), row('体力药', '提高大雄的体力槽。', 0, 300),
         row('神秘石板', '可在石板界面查看。', 0, 800), row('空中靴子', '可以进行2段跳。', 0, 1000),
         row('魔术手', '可以拿到远处的东西。', 0, 1000), row('土中钓鱼竿', '可以钓起地下的东西。', 0, 1000)],
}


def gen_text():
    count = max(TEXTS) + 1
    write('text', container(3, [text(TEXTS.get(i, [])) for i in range(count)]))


# ---------------------------------------------------------------------------------------------------------
# /font_.font (BitmapFont): blank glyphs, 12 px cells; CJK 12 wide, ASCII 6

FONT_HEIGHT = 12
# the non-ASCII characters of the code's own string literals
CODE_CHARS = ('“”。【】上下不专丢个中丸为主乘买了二于交人仇他付以任会传但体作你使保信值停元先克免全关其具冰冲决出'
              '击分切利别前剧力功加务动助励包区升单卡原友双发取只可右号合名后否含启命品哆哇哦商啦器回国图土在地坐块'
              '型声复多大太失奖好始威子字存完定宣家对将小已币带帮常店度开异弃强当录往待得御徽必总息您意戏成战所手才'
              '打扔执拟拥择按挑换据排接推提操攀支收攻放敌数斗新方无时是昵显暂更最有服未本术杀杆村条板果查桃档梦榜槽'
              '模次正此武段毕毫法洛活消游火烈烧爬片牌物率玩生用甲界登的目相看瞬知短石确示礼社神秒秘积称稍空章竿符等'
              '类级组终经结继绩续网置耗联胜能脚至舞色草荐获菜蔓藤虫蜓蜻行角认设试请败购费足跳软载近返还进连退送选通'
              '道避郎部重量金钓钱铜锣键长闪间防阶限雄集需面靴音驯验高魔鱼鼓！（），：？')


def gen_font():
    chars = set(chr(c) for c in range(0x20, 0x7F)) | set(CODE_CHARS)
    for lines in TEXTS.values():
        for line in lines:
            chars |= set(line)
    chars = sorted(chars)
    widths = [(4 if c == ' ' else 6) if ord(c) < 0x80 else FONT_HEIGHT for c in chars]
    row_bytes = (FONT_HEIGHT + 7) // 8
    data = (u8(0) + u8(0) + s32(FONT_HEIGHT) + u8(FONT_HEIGHT) + s32(len(chars))
            + bytes(widths) + b''.join(u16(ord(c)) for c in chars)
            + bytes(len(chars) * FONT_HEIGHT * row_bytes))
    write('font_.font', data)


# ---------------------------------------------------------------------------------------------------------
# /trig (GameCanvas.loadTables): the 91 + 90 values of game.Trig

SIN_TABLE = [1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989, 984, 979,
             974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807,
             796, 784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527,
             512, 496, 481, 465, 449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178,
             160, 143, 125, 107, 89, 71, 54, 36, 18, 0]
ATAN_TABLE = [0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393,
              414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922,
              955, 989, 1024, 1060, 1098, 1137, 1178, 1220, 1265, 1311, 1359, 1409, 1462, 1518, 1577, 1639, 1704,
              1774, 1847, 1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668, 2813, 2974, 3152, 3349, 3571, 3822, 4107,
              4435, 4818, 5268, 5807, 6465, 7286, 8340, 9743, 11704, 14644, 19539, 29324, 58665]


def gen_trig():
    assert len(SIN_TABLE) == 91 and len(ATAN_TABLE) == 90
    write('trig', b''.join(u16(v) for v in SIN_TABLE + ATAN_TABLE))


# ---------------------------------------------------------------------------------------------------------
# /snd0../snd19 (AudioPlayer): format byte 0 (WAV), then 0.05 s of 8-bit mono 8 kHz silence

def gen_sounds():
    samples = b'\x80' * 400
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    wav = (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(samples)) + b'WAVE'
           + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples)
    for i in range(20):
        write('snd%d' % i, u8(0) + wav)


def main():
    gen_banks()
    gen_pictures()
    gen_text()
    gen_font()
    gen_trig()
    gen_sounds()


if __name__ == '__main__':
    main()
