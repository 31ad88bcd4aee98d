#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources (placeholders).

Run from anywhere:  python3 tools/gen_data.py
Standard library only; the output is the same byte for byte on every run, so it is committed and no build
step runs this.  Formats are those the game's readers parse (app.resource.*, app.text.TextPanel,
app.font.BitmapFont, app.ui.tiles.MapBlock, app.sprite.anim.*); all numbers are big-endian.

Sections: helpers, image banks, single pictures, text bundle, font, trig, sounds, stage 0 (actors, maps), the hub
(map 0) and its script.
Missing art is a blank placeholder: an indexed PNG (with PLTE, so the code can recolour it) of the size the
code cuts from it, drawn as a thin outline on a transparent ground (the title's full-screen backdrop is filled,
as the real picture covers the screen).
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
    pictures = []
    for i in range(n):
        f = frames.get(i, (16, 16))
        if f is None:
            pictures.append(b'')
        elif len(f) > 2:                    # (w, h, ground): a filled picture of that colour
            pictures.append(png(f[0], f[1], f[2], fill=True))
        else:
            pictures.append(png(f[0], f[1], colour))
    return container(0, pictures)


BANKS = {
    # HUD, ring menu, portraits, dialog pieces (GameScene.drawHud, MainScreen.drawSaveInfo, ScriptRunner)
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
    # title/card menu: 0 background (filled: it covers the screen), 2 arrow, 3/4 card names 99x19 / 121x21 per
    # card (ids up to 7), 8 ending
    'mainmenu': ({0: (240, 320, 0x203060), 1: (16, 16), 2: (16, 10), 3: (99, 19 * 8), 4: (121, 21 * 8), 5: (16, 16),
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
    # lines 1-4: remarks of variants 0/5, lines 5-12: two lines per variant 1-4; Enemy.playEffect(n) says
    # field n+1: 0 cheered, 1 special move / attack, 2 took a hit and stands, 3 won
    4: ['台词|鼓舞成功|必杀|挨打|胜利']
       + [row('对话%d' % i, '加油！', '看我的必杀技！', '还没完呢！', '我赢了！') for i in range(1, 13)],
    # battle animation of variant v: ?|?|?|sequence of each of the 7 actions (26+n; empty = none)
    5: ['甲虫|名称|类型|站立|攻击1|攻击2|攻击3|攻击4|受击|重击']
       + [row(v, '甲虫%d' % v, 0, 0, 1, 2, 3, 4, 5, 6) for v in range(6)],
    # scripts: line i+1 = ?|?|map id of script i
    7: ['脚本|名称|地图', row('scene_00', '村庄', 0)],
    # quests: name|description|reward; task t is done as Mission.checkCompletion counts it (task 1: duel wins)
    8: [row('甲虫对决', '赢得2场甲虫对战。', 100), row('收集石板', '收集3块神秘石板。', 200),
        row('驯服敌人', '用驯服丸子驯服20个敌人。', 300), row('钓鱼高手', '用钓鱼竿或魔术手拿到5样东西。', 300),
        row('学会技能', '学会4种技能。', 400), row('打败强敌', '在甲虫对战中打败强敌3次。', 400),
        row('遗迹探险', '通过遗迹关卡。', 500), row('最终决战', '到达决战关卡。', 500),
        row('石板大师', '收集全部9块神秘石板。', 800), row('村长的委托', '完成村长的委托。', 1000)],
    # beetle skills: name|text while locked|text when learned
    12: [row('冲撞', '未学会', '撞击对手'), row('飞踢', '未学会', '跳起踢击'),
         row('旋风', '未学会', '连续攻击'), row('必杀', '未学会', '必杀一击')],
    # role screen: line tab*3+i describes skill i of tab 0 (多啦: firstRoleSkills) or 1 (大雄: secondRoleSkills;
    # 1 = magic hand, 2 = fishing rod), 6 = paragraph of tab 2 (大助), lines split at |
    13: ['桃太郎牌驯服丸子：按5键扔出，攻击敌人。', '空中靴子：空中按2键，进行2段跳。', '操虫杆：可以在草原地带乘坐蜻蜓。',
         '大雄的攻击：按5键攻击，会消耗体力。', '魔术手：按9键，拿到远处的东西。', '土中钓鱼竿：按7键，钓起地下的东西。',
         '大助：会攀爬藤蔓。|按3键攀爬，按0键交换角色。'],
    # MainCanvas.saveTitles: line n = progress title of the save summary after n cleared stages
    3: ['进度：尚未过关'] + ['进度：第%d关' % n for n in range(1, 12)],
    # MainCanvas help page (wrapped 200 px wide)
    6: ['方向键或4、6键：左右移动', '2键或上键：跳跃，空中再按2键：二段跳', '5键：攻击或使用道具',
         '0键：交换角色', '3键：大助攀爬藤蔓', '7键：钓鱼竿  9键：魔术手', '右软键：打开菜单'],
    # stages: first map|last map|name (the stage select list)
    14: [row(1, 4, '草原'), row(5, 8, '森林'), row(9, 12, '湖泊'), row(0, 0, '村庄'), row(14, 17, '山洞'),
         row(18, 21, '沙漠'), row(22, 25, '天空'), row(26, 28, '雪山'), row(29, 31, '火山'),
         row(32, 34, '遗迹'), row(35, 37, '城堡'), row(38, 38, '决战')],
    # shop and item bag: name|description|?|price of item i (GameScene.flags[i]: 0 used at a duel's start, 1 gives
    # 5 dumplings, 2 halves damage, 3 doubles stamina regain, 4 return badge, 5 大雄 double jump, 6 no knock-back,
    # 7 faster run)
    15: [row('甲虫能量果', '甲虫对战开始时自动使用，鼓舞值变为3。', 0, 100), row('桃太郎牌驯服丸子*5', '扔出去攻击敌人。', 0, 200),
         row('防护服', '受到的伤害减半。', 0, 500), row('体力手环', '大雄的体力恢复加倍。', 0, 300),
         row('瞬间返回徽章', '在道具界面按5键使用，立即返回选关地图。', 0, 800), row('弹簧鞋', '大雄也可以进行2段跳。', 0, 1000),
         row('稳定靴', '受伤时不会被击退。', 0, 1000), row('飞毛腿', '奔跑速度加快。', 0, 1000)],
}


def gen_text():
    count = max(TEXTS) + 1
    write('text', container(3, [text(TEXTS.get(i, [])) for i in range(count)]))


# ---------------------------------------------------------------------------------------------------------
# /font_.font (BitmapFont): blank glyphs, 12 px cells; CJK 12 wide, ASCII 6

FONT_HEIGHT = 12
# the non-ASCII characters of the code's own string literals
CODE_CHARS = ('“”。【】上下不专丢个中丸为主乐乘买了二于交人仇他付以任休伙会传伴但体作你使保信值停元先克免全关其具'
              '再冒农冰冲决出击分切利别刺前剧力功加务动助励勇包区十升单卡原友双发取只可右号合名后否吧含启命品哆哇哦'
              '商啦器回国图土在地场坐块型士声复多大太失奖好始威子字存完定实宣家密对将小已币带帮常店度开异弃强当录往'
              '待得御徽必快总息您意戏成战所手才打扔执拟拥择按挑换据排接推提播操攀支收攻放敌救数斗新方无时星是昵显暂'
              '更最有服未本术杀杆村条松板极果查桃档梦榜槽模横次正此武段毕毫气氮水法洛活浇消游激火烈烧爬片版牌物率玩'
              '生用甲界登的目相看瞬知短石码确示礼社神种秒秘积称稍空竞章竿符等类级组终经结继绩续网置耗联胜能脚至舞色'
              '草荐获菜营蔓藤虫蜓蜻行角认设试请败购费赛超越足跳车软轻载近返还进连退送选通速道避郎部重量金钓钱铜锣键'
              '长闪闯闲间防阶限险雄集需面靴音飞驯驰骋验高魔鱼鼓！（），：？')


def gen_font():
    chars = set(chr(c) for c in range(0x20, 0x7F)) | set(CODE_CHARS)
    for lines in list(TEXTS.values()) + [SCRIPT_TXT]:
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


# ---------------------------------------------------------------------------------------------------------
# stage 0: actors (app.game.creature.Role and its kinds) and maps 1-2 (+ map 97, the beetle-duel backdrop)
#
# Role.loadTables: text frame 9 = header + stats row per kind; text frame 10 = header, roleIdBase, spriteIdBase,
# Enemy.costs, Enemy.damages, Enemy.skillLevels.  Sequence of action a of kind k = ROLE_SEQ + stats[k][a] in
# "spriteseq" (type 5), drawn with frames (frameId + frameBase) of "spriteframe" (type 5), whose parts are pictures
# of the layer banks "sprite<n>" (type 0).  Effects are sequences below ROLE_SEQ drawn with frameBase 777.

ROLE_SEQ = 40         # roleIdBase[0]
FRAME_BASE = 0        # spriteIdBase[0]
EFFECT_RATE = 777

# layer banks: 0/2/12 effect pieces, 1 items (picture = item type, 14 = exit door), 3 shots, 4 bodies
LAYERS = {
    0: ({i: (16, 16) for i in range(32)}, 0xFFFF00),
    1: (dict([(i, (20, 20)) for i in range(16)] + [(0, (16, 16)), (14, (30, 40))]), 0xFFD000),
    2: ({i: (16, 16) for i in range(28)}, 0xFF8000),
    3: ({i: (8, 8) for i in range(4)}, 0xFF0000),
    4: ({0: (24, 40), 1: (24, 40), 2: (24, 40), 3: (30, 30), 4: (30, 40), 5: (120, 30), 6: (16, 16), 7: (40, 30)},
        0x0000FF),
    12: ({i: (16, 16) for i in range(24)}, 0x00FFFF),
}

# frames of "spriteframe": id -> (layer, picture); the body's feet are at the frame's origin
FRAMES = {0: (4, 0), 1: (4, 1), 2: (4, 2), 3: (4, 3), 4: (4, 4), 5: (4, 7), 6: (4, 6),
          EFFECT_RATE + 0: (4, 5), EFFECT_RATE + 1: (0, 0)}


def frame_set(layer, picture):
    w, h = LAYERS[layer][0][picture]
    ox, oy = (w // 2, h) if layer == 4 and picture != 5 else (w // 2, h // 2)
    # u8 parts; s16 w, h, originX, originY; part: u16 picture, u8 layer, s8 mode -1 (no extra), s16 dx, dy
    return u8(1) + s16(w) + s16(h) + s16(ox) + s16(oy) + u16(picture) + u8(layer) + s8(-1) + s16(0) + s16(0)


def sequence(frame, count, duration):
    # 4 x s16 unused, s16 n, n x {s16 frame, u8 duration (>= 100 holds), s8 transform, s16 dx, s16 dy}
    return s16(0) * 4 + s16(count) + (s16(frame) + u8(duration) + s8(0) + s16(0) + s16(0)) * count


# stats columns: 0-8 sequence of each action type (0 = none for creatures), 9 health, 10 damage, 11 behaviour
# (0 stands, 1 idles and wanders, 2 patrols), 12 sight range, 13 attack range, 14 -, 15 speed, 16 -,
# 17 width, 18 height, 19 chases the player, 20 never falls (1)
def actions(slot):
    return [slot * 10 + a + 1 for a in range(9)]


PLAYER = {0: (0, 0), 1: (1, 1), 29: (2, 2), 26: (0, 0), 28: (0, 0), 36: (0, 0)}   # kind: (slot, frame)
WALKER, SHOOTER = 2, 5                                                             # creature kinds of stage 0
CREATURE = {WALKER: (3, 3, [2, 1, 2, 0, 20, 0, 2, 0, 30, 30, 0, 1]),
            SHOOTER: (4, 4, [3, 1, 2, 60, 120, 0, 1, 0, 30, 40, 1, 1])}  # patrols 60 px around its post and shoots


def stats_rows():
    rows = []
    for kind in range(40):
        if kind in PLAYER:
            rows.append(actions(PLAYER[kind][0]) + [0] * 12)
        else:
            slot, frame, rest = CREATURE.get(kind, CREATURE[WALKER])
            rows.append(actions(slot) + rest)
    return rows


def sequences():
    seqs = [sequence(6, 1, 100)] * (ROLE_SEQ + 116)
    for i in (14, 16, 18):                               # double-jump puff, pick-up sparkle, hurt dust
        seqs[i] = sequence(1, 3, 2)
    for i in range(19, 24):                              # stage clear banner, result banners 1-4
        seqs[i] = sequence(0, 4, 3)
    seqs[26] = sequence(5, 1, 100)                       # beetle card: stand, actions 1-4 (hit frames up to 17)
    for i in range(27, 31):
        seqs[i] = sequence(5, 18, 1)
    seqs[31] = seqs[32] = sequence(5, 8, 1)
    seqs[ROLE_SEQ] = sequence(0, 4, 2)                   # Player2.playAnimation
    for slot, frame in list(PLAYER.values()) + [(c[0], c[1]) for c in CREATURE.values()]:
        for a in actions(slot):
            seqs[ROLE_SEQ + a] = sequence(frame, 4, 2)
    seqs[ROLE_SEQ + 115] = sequence(0, 4, 2)              # flight form (Player2 kind 1)
    return seqs


TEXTS[9] = ['动作0|动作1|动作2|动作3|动作4|动作5|动作6|动作7|动作8|生命|伤害|行为|视野|攻击距离|-|速度|-|宽|高|追击|不落']
TEXTS[9] += [row(*r) for r in stats_rows()]
TEXTS[10] = ['编号', row(ROLE_SEQ), row(FRAME_BASE), row(0, 3, 5, 7), row(1, 2, 3, 4), row(1, 3, 5, 7)]


def gen_sprites():
    for layer, (frames, colour) in sorted(LAYERS.items()):
        write('sprite%d' % layer, bank(frames, colour))
    write('spriteframe', container(5, [frame_set(*FRAMES[i]) if i in FRAMES else b''
                                       for i in range(max(FRAMES) + 1)]))
    write('spriteseq', container(5, sequences()))


# maps: 20 px cells; MapBlock's "height" is the horizontal extent, "width" the vertical one.  Attribute codes
# (SpritePhysics): 1 floor (stood on at the bottom of its cell, passable from below), 2/3 floor with a wall on
# its left/right face, 41 vine (a wall; 大助 climbs it), -1 air.  Markers: 0 spawn, 1 exit (sub = destination
# map, 100 = stage clear), 3 creature that must be cleared before the exit shows, 4 creature (sub = kind + 2),
# 5 item (sub = type + 1).  Tiles of "map00": 0 ground, 1 plank, 2 vine, 3 tree.
CELL = 20
MAP_FRAME = 58        # mapdata / mapattr frame of map m = 58 + m (SpritePhysics.mapIdShift)
TILES = {0: (20, 20, True), 1: (20, 20, False), 2: (20, 20, False), 3: (40, 60, False)}


class Map:
    def __init__(self, cols, rows, colour):
        self.cols, self.rows, self.colour = cols, rows, colour
        self.entries, self.tiles, self.attrs = [], {}, {}

    def mark(self, kind, sub, x, y, flip=0):
        self.entries.append(u16(flip << 12) + u8(0) + s8(kind) + s8(sub) + s16(x) + s16(y))

    def deco(self, picture, x, y):
        self.entries.append(u16(picture) + u8(0) + s8(-1) + s16(x) + s16(y))

    def floor(self, row, cols, code=1, tile=None):
        for c in cols:
            self.attrs[(row, c)] = code
            if tile is not None:
                self.tiles[(row + 1, c)] = tile

    # a thing whose feet stand on the floor of row r: spawn, creature (height h), item, exit door
    def spawn(self, c, r):
        self.mark(0, 0, c * CELL, r * CELL)

    def creature(self, c, r, kind, must_clear):
        h = CREATURE[kind][2][9]
        self.mark(3 if must_clear else 4, kind + 2, c * CELL, r * CELL + 10 - h)

    def item(self, c, r, kind):
        self.mark(5, kind + 1, c * CELL + CELL // 2, (r + 1) * CELL - 16)

    def exit(self, c, r, dest):
        self.mark(1, dest, c * CELL + CELL // 2, (r + 1) * CELL - 43)

    def data(self):
        out = u8(len(self.entries)) + u16(self.cols * CELL) + u16(self.rows * CELL) + s32(self.colour)
        out += b''.join(self.entries) + u16(len(self.tiles))
        if self.tiles:
            out += s8(0) + u8(CELL) + u8(CELL) + b''.join(u16(r * self.cols + c) + u16(t) + u8(0)
                                                          for (r, c), t in sorted(self.tiles.items()))
        return out

    def attr(self):
        if not self.attrs:
            return s8(0)
        return s8(1) + u16(self.rows) + u16(self.cols) + u16(len(self.attrs)) + b''.join(
            u16(r * self.cols + c) + s8(v) for (r, c), v in sorted(self.attrs.items()))


def map1():
    m = Map(48, 18, 0x87CEEB)
    g = 16                                               # the ground: feet on the floor of row 16
    m.floor(g, [c for c in range(48) if c not in (20, 21, 26)], tile=0)   # a pit at columns 20-21
    m.floor(g - 5, [26], code=2, tile=1)                 # the high ledge, its left end above the vine
    m.floor(g - 5, range(27, 34), tile=1)
    for r in range(g - 4, g + 1):                        # the vine up its left face
        m.attrs[(r, 26)] = 41
        if r > g - 4:
            m.tiles[(r, 26)] = 2
    m.tiles[(g + 1, 26)] = 0
    m.floor(g - 3, range(34, 40), tile=1)                # a low ledge below the high one's end
    m.deco(3, 3 * CELL, (g + 1) * CELL - 60)
    m.spawn(2, g)
    for c, kind in ((5, 0), (7, 1), (9, 4), (11, 6)):   # coin, small dorayaki, dumplings, boots
        m.item(c, g, kind)
    m.item(29, g - 5, 9)                                 # magic hand, then the fishing rod it can grab
    m.item(32, g - 5, 8)
    m.item(34, g - 3, 2)                                 # big dorayaki on the low ledge (fished from the high one)
    m.creature(23, g, WALKER, False)                     # patrols between the pit and the vine
    m.creature(42, g, SHOOTER, True)                     # shoots; the exit shows once it is gone
    m.exit(46, g, 2)
    return m


def map2():
    m = Map(32, 18, 0x87CEEB)
    g = 16
    m.floor(g, range(32), tile=0)
    m.spawn(2, g)
    m.item(8, g, 0)
    m.item(12, g, 3)                                     # stamina
    m.item(20, g, 5)                                     # a stone tablet
    m.creature(16, g, WALKER, True)
    m.exit(30, g, 0)                                     # on to the hub (map 0)
    return m


def map97():
    m = Map(14, 18, 0x6090C0)
    for c in range(14):
        m.tiles[(17, c)] = 0
    return m


def gen_maps():
    maps = {MAP_FRAME + 1: map1(), MAP_FRAME + 2: map2(), 97: map97()}   # 97: SpritePhysics.getBattleBackdrop(97)
    maps[MAP_FRAME] = hub()
    frames = [maps.get(i) for i in range(max(maps) + 1)]
    write('mapdata', container(3, [m.data() if m else b'' for m in frames]))
    write('mapattr', container(3, [m.attr() if m else b'' for m in frames]))
    write('map00', container(0, [png(w, h, 0x806040, fill) for w, h, fill in
                                 [TILES[i] for i in range(len(TILES))]]))


# ---------------------------------------------------------------------------------------------------------
# the hub (map 0 = map frame 58, reached by map 2's exit) and its script 0 (read by app.script.InputHandler and
# game.ScriptRunner): "scriptdata" (type 3) frame 0 = its functions, "scripttxt" (type 1: /scripttxt_000) its
# lines, "scene" (type 3) frame 0 its key-5 areas.  Text frame 7 maps script 0 to map 0.

def hub():
    m = Map(40, 18, 0x9ED8A0)
    g = 16
    m.floor(g, range(40), tile=0)
    m.deco(3, 16 * CELL, (g + 1) * CELL - 60)
    m.spawn(2, g)
    m.exit(38, g, 100)                                   # stage clear
    return m


# areas: kind -> (left, right) cells on the ground rows, flag (0 talk, 1 quest marker, 2 runs by itself once)
HUB_AREAS = [(1, 6, 7, 0), (2, 10, 11, 0), (3, 14, 15, 0), (4, 18, 19, 1), (5, 22, 23, 0), (6, 26, 27, 0)]
HUB_AUTO = 7                                             # flag 2: up in the sky, so 5 never reaches it

SCRIPT_TXT = [
    '多啦A梦：大雄，我们到村庄了！村里的人都很友好，有什么事可以去找他们帮忙。村长那里有任务，'
    '完成了会有奖励；商店里可以买到有用的道具；村口的小孩最喜欢甲虫对战，赢了还能得到金币和经验。',   # 0
    '村长：欢迎来到村庄！',                                # 1
    '告示：村口每天都有甲虫对战！',                        # 2
    '花100金币回复全部生命值吗？',                         # 3
    '是|否',                                             # 4
    '店主：欢迎光临，看看需要什么吧。',                    # 5
    '村长：能帮我一个忙吗？',                              # 6
    '接受任务吗？',                                       # 7
    '村长：太感谢了，这是给你的报酬！',                    # 8
    '村长：任务还没有完成哦。',                            # 9
    '小孩：来一场甲虫对战吧！',                            # 10
    '开始甲虫对战吗？',                                   # 11
    '小孩：你的甲虫真厉害！',                              # 12
    '村长：出了村口就是下一关，路上小心！',                # 13
    '看我的！',                                          # 14
]
HUB_DUEL_ENEMY = 3                                       # Enemy variant of the duel NPC

# function -> commands (id, operands...); 120 var value target / 121 target are the VM's jumps
HUB_SCRIPT = [
    ('scene_00()', [(67, 0, 0, 0), (67, 0, 1, 1), (2, WALKER + 2, 0, 200, 339, 0, 0), (15, 10),   # feet at y
                    (2, WALKER + 2, 1, 260, 339, 0, 0), (15, 10), (12, 0)]),
    ('area_1()', [(44, 2, -1)]),
    ('area_2()', [(11, 0, 3, 4), (120, 0, 1, 3), (116,)]),
    ('area_3()', [(67, 0, 1, 5), (54,)]),
    ('area_4()', [(120, 1, 0, 6), (67, 0, 1, 6), (11, 0, 7, 4), (120, 0, 1, 12), (0, 1), (121, 12),
                  (120, 2, 1, 11), (56,), (44, 8, -1), (0, 2), (121, 12), (44, 9, -1)]),
    ('area_5()', [(67, 0, 1, 10), (11, 0, 11, 4), (120, 0, 1, 7), (72, HUB_DUEL_ENEMY), (18,), (120, 3, 1, 7),
                  (44, 12, -1)]),
    ('area_6()', [(99, 0, 0, 0, HUB_DUEL_ENEMY), (49,), (73, 1, 1), (67, 0, 0, 14), (73, 2, 1), (18,)]),
    ('area_%d()' % HUB_AUTO, [(44, 13, -1)]),
]


def script_data(functions):
    out = u8(len(functions))
    for name, cmds in functions:
        out += u16(len(name.encode('utf-8'))) + name.encode('utf-8') + u16(len(cmds))
        for c in cmds:
            out += u8(c[0]) + u8(len(c) - 1) + b''.join(s16(v) for v in c[1:])
    return out


def scene_areas(areas):
    out = s16(0) + s16(0) + s8(0) + s8(0) + s8(0) + s8(len(areas))
    return out + b''.join(s8(kind) + s8(top) + s8(bottom) + s8(left) + s8(right) + s8(flag)
                          for kind, top, bottom, left, right, flag in areas)


def gen_scripts():
    areas = [(k, 13, 16, left, right, flag) for k, left, right, flag in HUB_AREAS] + [(HUB_AUTO, 0, 0, 0, 0, 2)]
    write('scriptdata', container(3, [script_data(HUB_SCRIPT)]))
    write('scripttxt', u8(1) + u16(1) + u8(0) + u16(0))
    write('scripttxt_000', text(SCRIPT_TXT))
    write('scene', container(3, [scene_areas(areas)]))


def main():
    gen_banks()
    gen_pictures()
    gen_text()
    gen_font()
    gen_trig()
    gen_sounds()
    gen_sprites()
    gen_maps()
    gen_scripts()


if __name__ == '__main__':
    main()
