/*
 * Shows one centred pop-up at a time. attach gives a battle screen its single reused panel. show
 * wraps the text and marks the panel active. draw paints it on each frame, and it closes a message
 * with no choices by itself after enough draws.
 */
import javax.microedition.lcdui.Graphics;

/** The pop-up panel: a message that closes by itself, or a list of choices that the battle closes. */
public class MenuController {
    /**
     * Only one panel is active at a time, because show and close both replace this shared static.
     */
    static MenuController activePanel;
    BattleScreen screen;
    String[] lines;
    String[] choices;
    int mode, choiceCount, choice, ticks;

    MenuController(BattleScreen screen) {
        this.screen = screen;
    }

    static MenuController attach(BattleScreen s) {
        if (s.dialog == null) {
            s.dialog = new MenuController(s);
        }
        return s.dialog;
    }

    void show(String text, String[] choices, int mode) {
        // Wraps the text to 180 pixels (220 - 40), the same inset used by the highlight bar of the
        // selected choice.
        lines = screen.gameCanvas.wrapText(text, BaseView.width - 40, false, 0, true);
        this.choices = choices;
        // A null choice array makes this a plain message, which closes itself in draw.
        choiceCount = choices == null ? 0 : choices.length;
        this.mode = mode;
        choice = 0;
        ticks = 0;
        activePanel = this;
    }

    void close() {
        activePanel = null;
        choiceCount = 0;
    }

    void draw(Graphics g) {
        // The height fits the text rows, the choice rows and 30 pixels of padding. For example, 2
        // lines and 3 choices give 5 * lineHeight + 30, and the next line centres that height
        // vertically.
        int h = (lines.length + choiceCount) * GameCanvas.lineHeight + 30;
        int y = (GameCanvas.screenHeight - h) / 2;
        g.setColor(0x3a2410);
        g.fillRect(BaseView.x, y, BaseView.width, h);
        screen.gameCanvas.drawPageFrame(g, mode, 0, 0, BaseView.x, y, BaseView.width, h, null, false);
        drawLines(g, lines, GameCanvas.screenWidth / 2, y + 15, true, true);
        for (int i = 0; i < choiceCount; i++) {
            // Choice rows come straight after the text rows, below the same 15-pixel top padding.
            int rowY = y + 15 + (lines.length + i) * GameCanvas.lineHeight;
            if (i == choice) {
                g.setColor(0x8c5a28);
                g.fillRect(BaseView.x + 20, rowY, BaseView.width - 40, GameCanvas.lineHeight);
            }
            drawLines(g, new String[]{choices[i]}, GameCanvas.screenWidth / 2, rowY, true, i == choice);
        }
        // Because of the &&, ticks counts only for messages, and the panel closes on its 34th
        // draw.
        if (choiceCount == 0 && ++ticks > 33) {
            close();
        }
    }

    /**
     * Outlined rows use drawOutlinedText with fixed colours, and other rows are plain white text.
     */
    void drawLines(Graphics g, String[] lines, int x, int y, boolean centered, boolean outlined) {
        int anchor = centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        for (int i = 0; i < lines.length; i++) {
            if (outlined) {
                GameCanvas.drawOutlinedText(lines[i], x, y + i * GameCanvas.lineHeight, g, 14995073, 2626337, 1, anchor);
            } else {
                g.setColor(0xffffff);
                g.drawString(lines[i], x, y + i * GameCanvas.lineHeight, anchor);
            }
        }
    }
}
