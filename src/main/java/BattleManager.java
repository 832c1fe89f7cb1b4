import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing helpers of the canvas and the small screens: music on/off (3) and the battle's result (105). */
public class BattleManager {
    GameCanvas gameCanvas;
    BattleScreen state;
    int fadeAlpha, fadeTarget, scrollOffset;

    BattleManager(GameCanvas gameCanvas, BattleScreen state) {
        this.gameCanvas = gameCanvas;
        this.state = state;
    }

    /** Draws image imgIdx with its top-left at (x, y), clipped to clip {x1, y1, x2, y2} (null: the w × h screen). */
    void drawSprite(Graphics g, int imgIdx, int x, int y, short[] clip, int transform, int w, int h) {
        Image img = gameCanvas.images[imgIdx];
        if (img == null) {
            return;
        }
        // The box is held in shorts, so coordinates past 32767 wrap. For example, a 20×10 image at
        // (5, 8) gives {5, 8, 25, 18}.
        short[] box = {(short) x, (short) y, (short) (x + img.getWidth()), (short) (y + img.getHeight())};
        if (!GameCanvas.intersectRect(clip == null ? new short[]{0, 0, (short) w, (short) h} : clip, box)) {
            return;
        }
        // The caller's clip is saved and put back at the end, so the clipRect below narrows only
        // this one draw and later drawing is not left confined to the image's box.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** A translucent fill: argb carries the alpha in its top byte; 48×48 tiles of GameCanvas.scratchPixels. */
    void fillColorRect(Graphics g, int x, int y, int w, int h, int argb) {
        // The whole array is filled, but only its first 48×48 = 2304 entries make the tile, so
        // scratchPixels must hold at least that many. A new image is created on every call.
        int[] pixels = GameCanvas.scratchPixels;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        Image tile = Image.createRGBImage(pixels, 48, 48, true);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // Tiles start at (x, y), and the last row and column overhang; the clip set above cuts
        // them off at x + w and y + h. A w or h of 0 or less draws nothing.
        for (int ty = y; ty < y + h; ty += 48) {
            for (int tx = x; tx < x + w; tx += 48) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** {width, height} of one part of a frame of the pack, or of the whole frame when part < 0. */
    short[] getBounds(short[] out, Vector vector, int x, int y, int frame, int part) {
        short[] frames = (short[]) vector.elementAt(1);
        // The frame number wraps round the pack's frame list, so frame 7 of a three-frame pack
        // picks entry 1.
        int[] parts = gameCanvas.frameData[frames[frame % frames.length]];
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i++) {
            // Each part word holds the image index in bits 20-30, dx + 512 in bits 10-19 and dy +
            // 512 in bits 0-9. Parts with bit 31 set are skipped. A dx field of 500 means 12
            // pixels left of the origin.
            Image img = gameCanvas.images[parts[i] >> 20 & 0x7ff];
            if ((part < 0 || i == part) && parts[i] >> 31 == 0 && img != null) {
                int dx = (parts[i] >> 10 & 0x3ff) - 512, dy = (parts[i] & 0x3ff) - 512;
                x1 = Math.min(x1, dx);
                y1 = Math.min(y1, dy);
                x2 = Math.max(x2, dx + img.getWidth());
                y2 = Math.max(y2, dy + img.getHeight());
            }
        }
        if (out == null) {
            out = new short[2];
        }
        // When no part matches, x1 stays at MAX_VALUE, so the result is 0×0 rather than a wrapped
        // size.
        out[0] = (short) (x2 > x1 ? x2 - x1 : 0);
        out[1] = (short) (y2 > y1 ? y2 - y1 : 0);
        return out;
    }

    /** Draws the digits of value with parts 0-9 of the frame, gap pixels apart, centred on (x, y) when anchor has HCENTER. */
    void drawNumber(Graphics g, Vector vector, int unused, int frame, int value, int x, int y, int anchor,
            int gap, int unused2, short[] clip) {
        String digits = String.valueOf(value);
        int[] widths = new int[digits.length()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            // Each digit character picks the part of the same number, '7' - '0' = 7.
            widths[i] = getBounds(null, vector, x, y, frame, digits.charAt(i) - '0')[0];
            total += widths[i] + gap;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // The total includes one trailing gap, so the row sits half a gap left of centre. For
            // example, widths 10 and 12 with gap 2 give a total of 26, and x moves 13 left.
            x -= total / 2;
        }
        for (int i = 0; i < widths.length; i++) {
            // Each digit is placed at its own centre, half its width past the running x.
            gameCanvas.drawVectorSprite(g, vector, x + widths[i] / 2, y, frame, digits.charAt(i) - '0', clip);
            x += widths[i] + gap;
        }
    }

    void fadeOut(int color) {
        fadeTarget = color;
        fadeAlpha = 255;
    }

    /** Draws lines from line selection (the scroll position) on, clipped to the box. */
    void drawDialog(Graphics g, int x, int y, int w, int h, short[] style, String[] lines, boolean outlined) {
        g.setClip(x, y, w, h);
        // The text is lifted by selection whole lines. With selection 2 and a line height of 20 it
        // starts 40 px above the box, and the clip hides the first two lines.
        MenuController.attach(state).drawLines(g, lines, x + 10,
                y - gameCanvas.selection * GameCanvas.lineHeight, false, outlined);
        // This resets to the full screen, not to the clip the caller had.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** A list longer than rows creeps upward, one pixel a frame, and starts again from the bottom. */
    void updateScroll(int total, int rows, int height) {
        // The offset falls to just below -total × lineHeight and then jumps to height. For
        // example, with 5 lines of 20 px it runs down to -101 and restarts at height.
        if (total <= rows) {
            scrollOffset = 0;
        } else if (--scrollOffset < -total * GameCanvas.lineHeight) {
            scrollOffset = height;
        }
    }

    UnitInfo findUnit(int id, Vector units) {
        // An empty slot's id of -1, like any id outside the list, gives null.
        if (id < 0 || id >= units.size()) {
            return null;
        }
        return (UnitInfo) units.elementAt(id);
    }

    byte classIndex(int classCode) {
        // An unknown class code falls back to index 0, the same as the first class. With {1, 2,
        // 3}, code 3 gives 2.
        for (byte c = 0; c < state.typeTable[0].length; c++) {
            if (state.typeTable[0][c] == classCode) {
                return c;
            }
        }
        return 0;
    }

    void drawUnitIcon(Graphics g, int x, int y, int id, int color, short[] clip) {
        UnitInfo unit = findUnit(id, state.units);
        if (unit != null) {
            GameCanvas.drawOutlinedText(unit.name, x, y, g, color, 0, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The modal key wait of screens 3 and 105. */
    void handleInput() {
        gameCanvas.runInputLoop(2, (byte) 100);
    }

    void drawHud(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        String messages = state.strings[4];
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (GameCanvas.screenState == 3) {
            GameCanvas.drawOutlinedText(gameCanvas.getLine(messages, 10), w / 2, h / 3, g, 14995073, 2626337, 1,
                    Graphics.TOP | Graphics.HCENTER);
            gameCanvas.drawToggle(g, w / 2, h / 2, gameCanvas.musicAllowed ? 0 : 1);
            g.setColor(0xffffff);
            g.drawString(gameCanvas.getLine(messages, 11), 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(gameCanvas.getLine(messages, 12), w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            MenuController.attach(state).drawLines(g, new String[]{state.bannerText, "", gameCanvas.getLine(messages, 17)},
                    w / 2, h / 3, true, true);
        }
    }

    /** Records the stage to continue from and the army; whether that stage exists. */
    boolean saveGame(int stage) {
        // The "stage" prefix has five letters, and resolveMenuChoice strips it with substring(5);
        // the two must change together.
        BattleScreen.saveSlots[2] = "stage" + stage;
        BattleScreen.saveSlots[3] = state.armyText();
        return stage < state.stageCount;
    }
}
