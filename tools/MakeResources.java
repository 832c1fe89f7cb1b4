/*
 * Builds every resource file from fixed tables. The pack loop runs first: it numbers frames in the
 * shared frames list and images through imageCount, and writes resUI.bin. res.png must come after
 * it, because its image table length, its pack offsets, its frame list and its animations all come
 * from that loop. Units, the channel file, the named images and the MIDI files follow and do not
 * depend on the loop.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources, in the formats GameCanvas reads:
 * /res.png (offset tables, strings, frames, animations), /resUI.bin (packs), /resDataSets.bin (units),
 * /channel, the numbered images, the logo images and two silent MIDI files.
 * The art is placeholder art: every image is a plain rectangle of one colour, the colour set by its index.
 * Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * The path is relative, so the tool must run from the project root, as the class comment says.
     */
    static final File OUT = new File("src/main/resources");
    /**
     * Packs without an entry in PACK_SPECS get a single 8x8 frame, so all 30 slots exist.
     */
    static final int PACKS = 30;
    // pack -> frames ';' -> parts ',': [count*][@|^]WxH, a rectangle centred on the drawing point
    // ('@': the point is its top-left corner, '^': the middle of its top edge)
    static final Map<Integer, String> PACK_SPECS = new HashMap<>();

    static {
        PACK_SPECS.put(1, "240x320;16x24,16x24;8x8;200x55"); // main menu: background, arrows, -, button backing
        // For example, "30*10x10" adds thirty parts that share one centred 10x10 image, and
        // "14*@32x70" adds fourteen parts anchored at their top-left corner.
        PACK_SPECS.put(4, "30*10x10,14*@32x70,7*10x10;8x8;8x8;28*8x8,2*10x20;100x24,40x16,70x22,42*8x8;8x8;10*7x11,2*12x12");
        PACK_SPECS.put(7, "120x36;120x36;120x36;120x36;120x36;120x36;120x36"); // menu buttons and page titles
        PACK_SPECS.put(18, "60x60;60x60;60x60;60x60;60x60;60x60;60x60;60x60;60x60;60x60;60x60;60x60;60x60;60x60;60x60");
        PACK_SPECS.put(24, "60x30;60x30"); // music on
        PACK_SPECS.put(25, "60x30;60x30"); // music off
        // Frames 2 and 3 of this pack are reused by position as animation 3 in main, so the order
        // of these frames must stay as it is.
        PACK_SPECS.put(26, "240x320;28x6;^32x32;^32x32"); // battle: field, cursor, enemy animation
        PACK_SPECS.put(27, "^48x48;^48x48"); // class animations
        PACK_SPECS.put(28, "^48x48;^48x48");
        PACK_SPECS.put(29, "^48x48;^48x48");
    }

    /**
     * A frame's id is its index in this list, and packFrames stores those ids. imageCount gives
     * each new image the next number, which is also its file name.
     */
    static List<int[]> frames = new ArrayList<>();
    static int imageCount = 0;

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        DataOutputStream uiOut = new DataOutputStream(ui);
        int[] packOffsets = new int[PACKS];
        short[][] packFrames = new short[PACKS][];
        for (int p = 0; p < PACKS; p++) {
            // Taken before the pack is written, this is the byte offset of pack p inside
            // resUI.bin.
            packOffsets[p] = ui.size();
            List<Short> imgs = new ArrayList<>();
            String[] frameSpecs = PACK_SPECS.getOrDefault(p, "8x8").split(";");
            packFrames[p] = new short[frameSpecs.length];
            for (int f = 0; f < frameSpecs.length; f++) {
                // The id is read before the add, so it equals the index the frame is about to
                // take.
                packFrames[p][f] = (short) frames.size();
                frames.add(frame(frameSpecs[f], imgs));
            }
            // Each pack is written as its image-number list followed by its frame-id list, each
            // with a 16-bit count in front.
            writeShorts(uiOut, imgs);
            writeShorts(uiOut, toList(packFrames[p]));
        }
        write("resUI.bin", ui.toByteArray());

        // animations: 0-2 the three classes (packs 27-29), 3 the enemy soldier (pack 26, frames 2-3)
        short[][] animations = {packFrames[27], packFrames[28], packFrames[29],
            {packFrames[26][2], packFrames[26][3]}};

        ByteArrayOutputStream res = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(res);
        out.writeInt(6 << 24);
        // Only its length matters here, one zero entry per image, so it has to follow the pack
        // loop.
        int[] images = new int[imageCount];
        // Each int holds byte-sized values with the lowest byte first. The second entry holds 3, 4
        // and 3.
        int[] stages = {
            3 | 3 << 8,
            3 | 4 << 8 | 3 << 16,
            4 | 5 << 8 | 4 << 16 | 3 << 24};
        // Written in this fixed order, each table as a 16-bit count followed by its ints.
        int[][] tables = {{}, {0}, {}, images, packOffsets, stages};
        for (int[] table : tables) {
            writeInts(out, table);
        }
        out.writeUTF("res");
        String[] strings = strings();
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
        out.writeShort(0); // layout table
        out.writeShort(0); // frame counts
        out.writeShort(0); // short table
        out.writeShort(0);
        out.writeShort(0);
        // Each frame is written as its list of packed part ints.
        out.writeShort(frames.size());
        for (int[] frame : frames) {
            writeInts(out, frame);
        }
        // Each animation is written as an int 0, a byte 1 and its frame ids.
        out.writeByte(animations.length);
        for (short[] animation : animations) {
            out.writeInt(0);
            out.writeByte(1);
            writeShorts(out, toList(animation));
        }
        write("res.png", res.toByteArray());

        writeUnits();
        writeChannel();
        writeImage("gameLogo.png", 176, 120, 0xc04020);
        writeImage("soundAsk.png", 240, 40, 0x2060c0);
        writeImage("bg.png", 176, 208, 0xf0e0c0);
        for (int i = 0; i < 6; i++) {
            writeImage("logo" + i + ".png", 40, 40, 0x802000 + i * 0x1830);
        }
        writeImage("logo51.png", 40, 20, 0x4080a0);
        writeImage("logo52.png", 40, 20, 0x40a080);
        writeImage("MoreGame.png", 120, 36, 0x20a040);
        writeImage("exit.png", 240, 120, 0x603030);
        writeImage("last.png", 240, 120, 0x306030);
        // One header chunk and one track holding only an end-of-track event, so both MIDI files
        // contain no notes.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x60, (byte) 0xff, 0x2f, 0};
        write("1.mid", midi);
        write("sound1.mid", midi);
    }

    /** One frame: its parts, each an image of the given size; parts of one size share an image. */
    static int[] frame(String spec, List<Short> imgs) throws IOException {
        // byShape is local to each call, so images are shared only inside one frame. Its key is
        // the whole chunk with any count removed, so "@32x70" and "32x70" get separate images even
        // though their size is the same.
        List<Integer> parts = new ArrayList<>();
        Map<String, Integer> byShape = new HashMap<>();
        for (String chunk : spec.split(",")) {
            int count = 1;
            if (chunk.contains("*")) {
                // The text before '*' is the repeat count. Without a '*' the part appears once.
                count = Integer.parseInt(chunk.substring(0, chunk.indexOf('*')));
                chunk = chunk.substring(chunk.indexOf('*') + 1);
            }
            boolean topLeft = chunk.startsWith("@"), top = chunk.startsWith("^");
            String[] size = chunk.replaceAll("[@^]", "").split("x");
            int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
            Integer img = byShape.get(chunk);
            if (img == null) {
                img = imageCount++;
                byShape.put(chunk, img);
                imgs.add((short) (int) img);
                // Each image's hue moves 0.137 of the colour wheel per index and wraps at 1, so
                // nearby images get clearly different colours.
                writeImage(img + ".png", w, h, java.awt.Color.HSBtoRGB(img * 0.137f % 1f, 0.55f, 0.85f));
            }
            // Centred parts are offset by half their size: a 10x10 part gives dx = dy = -5. '^'
            // keeps dy at 0, and '@' keeps both offsets at 0.
            int dx = topLeft ? 0 : -w / 2, dy = topLeft || top ? 0 : -h / 2;
            for (int i = 0; i < count; i++) {
                // The image number goes in the bits from 20 up, and dx and dy are biased by 512
                // into 10-bit fields. For example, image 3 with offset -5 packs as 3 << 20 | 507
                // << 10 | 507.
                parts.add(img << 20 | (dx + 512) << 10 | (dy + 512));
            }
        }
        return parts.stream().mapToInt(Integer::intValue).toArray();
    }

    static void writeUnits() throws IOException {
        // name; hp, attack, defence, intelligence, speed, level, experience, morale, animation, ..., [20] class code
        Object[][] units = {
            {"刘备", 120, 24, 10, 80, 7, 3, 0, 90, 2, 3},
            {"关羽", 150, 34, 14, 70, 8, 4, 0, 95, 1, 2},
            {"张飞", 160, 30, 12, 40, 6, 4, 0, 85, 0, 1},
            {"黄巾兵", 50, 18, 6, 10, 4, 1, 0, 50, 3, 1},
            {"黄巾将", 90, 24, 10, 30, 5, 2, 0, 60, 3, 2},
            {"张角", 140, 30, 14, 90, 6, 4, 0, 80, 3, 3}};
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        // The header gives 22 fields and the unit count, then the 22 field names, then one
        // descriptor int per field.
        out.writeShort(22);
        out.writeShort(units.length);
        for (int i = 0; i < 22; i++) {
            out.writeUTF(i == 0 ? "name" : "stat" + (i - 1));
        }
        for (int i = 0; i < 22; i++) { // field 0: string 0; field i: the whole int i - 1
            // For example, field 21 gets 1 | 20 << 8 | 32 << 24.
            out.writeInt(i == 0 ? 0 : 1 | (i - 1) << 8 | 32 << 24);
        }
        out.writeShort(1);
        out.writeShort(21);
        for (Object[] unit : units) {
            out.writeUTF((String) unit[0]);
            // Stats 0 to 8 come from columns 1 to 9 and stat 20 from column 10, so stats 9 to 19
            // stay zero. For the first unit, stats[20] is 3.
            int[] stats = new int[21];
            for (int i = 0; i < 9; i++) {
                stats[i] = (Integer) unit[i + 1];
            }
            stats[20] = (Integer) unit[10];
            for (int stat : stats) {
                out.writeInt(stat);
            }
        }
        write("resDataSets.bin", data.toByteArray());
    }

    static void writeChannel() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        // The fields are written in the order the reader consumes them, and empty strings and zero
        // counts fill the unused ones.
        out.writeShort(1); // game id
        out.writeByte(0); // no more-games keys
        out.writeUTF("default");
        out.writeUTF("http://portal.example/gamecms/go/jpgd");
        out.writeUTF("三国战记\n版本 1.0\n\n东汉末年，黄巾四起。刘备、关羽、张飞桃园结义，"
                + "率军讨伐黄巾，三战定乾坤。\n\n本游戏为240×320手机而作。\n\n"
                + "客服邮箱：service@example.com\n\n感谢您的游玩！");
        out.writeUTF(" ");
        out.writeByte(0); // no splash intro
        out.writeUTF("");
        out.writeUTF("");
        out.writeByte(0); // no splash images
        out.writeByte(0);
        out.writeUTF("CatMID");
        out.writeUTF("1.0");
        out.writeByte(0);
        out.writeUTF("");
        out.writeByte(0);
        out.writeByte(0);
        out.writeUTF("");
        out.writeByte(1);
        byte[] bytes = data.toByteArray();
        byte[] key = "placeholderkey01".getBytes();
        // XORs each byte with the key byte at i mod 16, so running the same loop over the file
        // again restores the plain bytes.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        write("channel", bytes);
    }

    static String[] strings() {
        String[] s = new String[290];
        // Unused slots hold "" rather than null, so writeUTF can write all 290 slots.
        java.util.Arrays.fill(s, "");
        s[3] = "【操作】\n左右键或4、6键：选择\n5键或确定键：确认\n左软键：军令菜单\n右软键：取消\n\n"
                + "【战斗】\n我军与敌军轮流行动，我军先行。每回合每个武将行动一次：先选我方武将，再选敌军目标，"
                + "按5键攻击。\n伤害＝攻击－对方防御，至少为1。\n兵力为0的部队退出战场。\n\n"
                + "【关卡】\n消灭全部敌军即可过关，进度自动保存。武将的兵力带入下一关。\n"
                + "我方武将全部败退则战斗失败。\n\n【菜单】\n初出茅庐：从第一关开始\n再战沙场：继续战斗或读取存档";
        // Messages are separated by \n, and %0, %1 and so on mark the places where values go.
        s[4] = "没有存档\n大获全胜，黄巾已平！\n全军覆没，胜败乃兵家常事\n关卡读取失败\n进度已保存\n"
                + "已通过全部关卡\n第%0关\n%0攻击%1，伤害%2\n，%1败退\n"
                + "\n是否开启音乐？\n开启\n关闭\n第%0关 回合%1 兵力%2/%3\n敌军回合\n\n军令\n按任意键继续";
        s[7] = "步兵\n骑兵\n弓兵";
        s[8] = "步兵：攻守平衡，是军中的中坚力量，进退有度，擅长正面对阵。";
        s[9] = "骑兵：来去如风，攻击凶猛，冲锋陷阵所向披靡，防御稍弱。";
        s[10] = "弓兵：远程射击，运筹帷幄，适合在后方支援作战。";
        s[11] = "继续\n武将信息\n兵种介绍\n返回主菜单";
        s[53] = "游戏暂停";
        s[54] = "按5键或左软键继续游戏";
        s[100] = "等级";
        String[] stats = {"兵力", "攻击", "防御", "智力", "速度", "等级", "经验", "士气"};
        // The eight stat names fill slots 143 to 150.
        System.arraycopy(stats, 0, s, 143, stats.length);
        String[] tips = {"先击败攻击高的敌人，可以少受伤害。", "防御高的武将适合承受敌军攻击。",
            "兵力在关卡之间不会恢复，要珍惜每一位武将。", "关羽攻击最高，是破敌的利器。",
            "张飞兵力最多，能挡住敌军的进攻。", "敌军总是攻击兵力最少的武将。",
            "左软键打开军令菜单，可查看武将信息。", "兵种介绍中可以了解步兵、骑兵和弓兵。",
            "每过一关，进度都会自动保存。", "再战沙场可以从存档的关卡继续。",
            "伤害至少为1，再强的防御也挡不住围攻。", "黄巾兵人多势众，不可轻敌。",
            "张角是黄巾军的首领，兵力和攻击都很高。", "合理安排出手顺序是取胜的关键。",
            "天下大势，分久必合，合久必分。"};
        // The fifteen tips fill slots 275 to 289, the last slots of the array.
        System.arraycopy(tips, 0, s, 275, tips.length);
        return s;
    }

    static void writeImage(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so every pixel is the single solid colour rgb.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(OUT, name));
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        // The count is written in 16 bits, as in writeShorts.
        out.writeShort(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static void writeShorts(DataOutputStream out, List<Short> values) throws IOException {
        out.writeShort(values.size());
        for (short v : values) {
            out.writeShort(v);
        }
    }

    static List<Short> toList(short[] values) {
        List<Short> list = new ArrayList<>();
        for (short v : values) {
            list.add(v);
        }
        return list;
    }

    static void write(String name, byte[] bytes) throws IOException {
        // An existing file is replaced, and try-with-resources closes the stream even when the
        // write fails.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(bytes);
        }
    }
}
