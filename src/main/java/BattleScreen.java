/*
 * Runs the turn-based battle and keeps the progress save. startLevel fills unitIds and statTable
 * from data set 0 and the stage's enemy list, and startTurn marks the acting side ready. runFrame
 * then takes one key a frame and moves through the phase kept in field 0 of bits: 4 picks a ready
 * unit, 5 picks a target on the other side, and 6 runs the in-game menu. attack applies the damage
 * and passes the turn once no unit is left ready; its waveDirty flag makes the next runFrame check
 * for a cleared side, which starts the next stage or ends the battle. The enemy side plays itself
 * by queueing the keys a player would press, and nextQueuedKey hands them out. saveSlots goes to
 * and from a record store through saveProgress and loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The battle (screen 101) and the save. Slots 0-2 hold the player's generals, 3-9 the enemies;
 * the sides take turns, the player first, and every living unit of a side acts once a turn.
 */
public class BattleScreen {
    // keys as GameCanvas hands them on: its mapKeyCode turns the fire key (-5) into 53, like key 5
    static final int FIRE = 53, RIGHT = -4, LEFT = -3, BACK = -7;
    // the progress: [2] the stage to continue from, [3] the army; "" where there is none
    static String[] saveSlots = {"", "", "", ""};
    /**
     * Sum of the generals' hp at the start of the stage, the last figure of the status line;
     * static, so it is shared by every instance.
     */
    static int maxHp;
    GameCanvas gameCanvas;
    int stageCount;
    String[] strings;
    String newlineChar = "\n";
    byte backdropMode;
    /**
     * delayTicks is -1 while no enemy key queue is playing; selectedType is -1 until an attacker's
     * class is chosen.
     */
    int backdropCount, dirtyMask, delayTicks = -1, selectedType = -1, viewMode;
    /**
     * stopped stays true until startLevel runs, which lets resolveMenuChoice tell a battle in
     * memory from none.
     */
    boolean inited, stopped = true, isReady, pendingConfirm, waveDirty, cursorActive;
    String bannerText = "";
    MenuController dialog;
    Vector windows = new Vector();
    Vector units = new Vector();
    /**
     * unitIds holds a unit type per slot, -1 for an empty or fallen slot; statTable holds that
     * slot's current stats, [0] the hp, [1] the attack and [2] the defence as damage reads them.
     */
    int[] unitIds = new int[10];
    int[][] statTable = new int[10][8];
    // [0] class codes, [1] the animation of each class
    int[][] typeTable = {{1, 2, 3}, {0, 1, 2}};
    Vector battleSprites = new Vector();
    /**
     * cursor and attacker are slot numbers 0-9; bits packs 4-bit fields, see accessBits.
     */
    int bits, cursor, attacker, turn;
    boolean enemyTurn;
    /**
     * True for the units of the acting side that have not attacked yet this turn.
     */
    boolean[] ready = new boolean[10];
    /**
     * Integer key codes the enemy turn replays, oldest first.
     */
    Vector queue = new Vector();
    Random random = new Random();

    BattleScreen(GameCanvas gameCanvas, int stageCount) {
        this.gameCanvas = gameCanvas;
        this.stageCount = stageCount;
        Vector rows = new Vector();
        gameCanvas.loadTextData(0, rows);
        // Rows from data set 0 come in pairs from index 2 on: a String[] whose first entry is the
        // name, then an int[] of stats whose [8] picks the animation. The bound i + 1 < size drops
        // an unpaired last row, and a unit's list index is the id used in unitIds.
        for (int i = 2; i + 1 < rows.size(); i += 2) {
            int[] stats = (int[]) rows.elementAt(i + 1);
            units.addElement(new UnitInfo(((String[]) rows.elementAt(i))[0], stats, gameCanvas.animationFrames[stats[8]]));
        }
        // One frame list per class, filled by loadFrameData in startLevel.
        for (int c = 0; c < 3; c++) {
            gameCanvas.slotLists[c] = new Vector();
        }
        initStrings();
    }

    void initStrings() {
        strings = gameCanvas.strings;
    }

    /**
     * Both bounds are inclusive: randomInt(1, 6) is 1 + nextInt(6), so 1 to 6.
     */
    int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** Reads (and with write, first sets) the 4-bit field; field 0 is the phase. */
    int accessBits(int field, int value, boolean write) {
        // Clears the field's 4 bits and ors in the low 4 bits of value. For example, field 1 with
        // value 5 masks with ~0xf0 and sets 0x50; values above 15 lose their high bits.
        if (write) {
            bits = bits & ~(0xf << field * 4) | (value & 0xf) << field * 4;
        }
        return bits >> field * 4 & 0xf;
    }

    UnitInfo findUnit(int id) {
        return gameCanvas.renderer.findUnit(id, units);
    }

    String message(int line, String[] params) {
        return gameCanvas.formatString(gameCanvas.getLine(strings[4], line), params);
    }

    /** 1: start (a fresh army at stage 0, or the battle in memory), 2: the save restored, 0: nothing to continue. */
    byte resolveMenuChoice(boolean fresh) {
        // A new game: stage 0 and generals 0-2, each at the full hp of its type.
        if (fresh) {
            GameCanvas.stageIndex = 0;
            for (int i = 0; i < 3; i++) {
                unitIds[i] = i;
                statTable[i][0] = findUnit(i).stats[0];
            }
            return 1;
        }
        // stopped is false once startLevel has run, so a battle in memory wins over the save.
        if (!stopped) {
            return 1;
        }
        // saveSlots[2] has the form "stage" + number, as BattleManager.saveGame writes it;
        // substring(5) skips the five letters, so "stage2" gives stage 2.
        if (saveSlots[2].length() > 3) {
            GameCanvas.stageIndex = (byte) Integer.parseInt(saveSlots[2].substring(5));
            readArmy(saveSlots[3]);
            return 2;
        }
        MenuController.attach(this).show(gameCanvas.getLine(strings[4], 0), null, 2);
        return 0;
    }

    /**
     * For example "army,0:112,1:150,2:160": the type id and hp of each general slot; a fallen slot
     * is written -1:0.
     */
    String armyText() {
        String text = "army";
        for (int i = 0; i < 3; i++) {
            text += "," + unitIds[i] + ":" + statTable[i][0];
        }
        return text;
    }

    /**
     * The inverse of armyText. parts[0] is the word "army", so the entries start at index 1; a
     * text with fewer entries throws.
     */
    void readArmy(String text) {
        String[] parts = GameCanvas.splitString(text, ',');
        for (int i = 0; i < 3; i++) {
            String[] unit = GameCanvas.splitString(parts[i + 1], ':');
            unitIds[i] = Integer.parseInt(unit[0]);
            statTable[i][0] = Integer.parseInt(unit[1]);
        }
    }

    void saveProgress() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GameCanvas.writeArray(new DataOutputStream(bos), saveSlots, 0);
            byte[] data = bos.toByteArray();
            // Opens the "save" store, creating it if needed. In RMS the first added record gets id
            // 1, so every later save overwrites that record. A failure is printed, not thrown.
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // With no record, saveSlots keeps its current content.
            if (rs.getNumRecords() > 0) {
                saveSlots = (String[]) GameCanvas.readArray(
                        new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))), 0, 0);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Loads the battle's packs and places the army and the enemies of GameCanvas.stageIndex; false when no such stage. */
    boolean startLevel() {
        int stage = GameCanvas.stageIndex;
        if (stage >= stageCount) {
            return false;
        }
        // Class packs 27-29 go into slotLists 0-2, and pack 26 goes into battleSprites, whose
        // frame 0 paint centres on the screen and frame 1 marks the cursor.
        for (int c = 0; c < 3; c++) {
            gameCanvas.loadFrameData(27 + c, gameCanvas.slotLists[c], false);
        }
        gameCanvas.loadFrameData(26, battleSprites, true);
        maxHp = 0;
        for (int s = 0; s < 10; s++) {
            if (s >= 3) {
                // Enemy slots 3-6 each take one byte of the stage's entry in resourceOffsets[5],
                // slot 3 the lowest; slots 7-9 always stay empty. A byte of 0 means no enemy, so a
                // value of 0x0304 puts type 4 in slot 3 and type 3 in slot 4, and leaves slots 5-6
                // empty.
                int id = s < 7 ? gameCanvas.resourceOffsets[5][stage] >> (s - 3) * 8 & 0xff : 0;
                unitIds[s] = id == 0 ? -1 : id;
            }
            if (unitIds[s] >= 0) {
                // Generals keep the hp carried in statTable[s][0], from the save or the last
                // stage; enemies start at their type's full hp. The copy below overwrites [0], so
                // the hp is taken first and put back after.
                int hp = s < 3 ? statTable[s][0] : findUnit(unitIds[s]).stats[0];
                System.arraycopy(findUnit(unitIds[s]).stats, 0, statTable[s], 0, 8);
                statTable[s][0] = hp;
                if (s < 3) {
                    // The generals' hp at this stage's start, not their full hp: 120, 150 and 160
                    // give 430.
                    maxHp += hp;
                }
            }
        }
        // startTurn(false) increments turn, so the first turn is 1.
        turn = 0;
        startTurn(false);
        windows.removeAllElements();
        viewMode = 0;
        pendingConfirm = false;
        waveDirty = false;
        selectedType = -1;
        gameCanvas.flashMode = 3;
        // The banner shows the stage number counted from 1.
        bannerText = message(6, new String[]{"" + (stage + 1)});
        gameCanvas.subMode = 20;
        stopped = false;
        gameCanvas.loadProgress = -1;
        return true;
    }

    /** Releases the battle's images. */
    boolean finishStage() {
        for (int c = 0; c < 3; c++) {
            gameCanvas.releaseImages(gameCanvas.slotLists[c], 0);
        }
        gameCanvas.releaseImages(battleSprites, 2);
        return true;
    }

    void startTurn(boolean enemies) {
        enemyTurn = enemies;
        if (!enemies) {
            turn++;
        }
        for (int s = 0; s < 10; s++) {
            // Only living units of the acting side become ready: s >= 3 == enemies holds for slots
            // 3-9 on the enemies' turn and for 0-2 on the player's.
            ready[s] = unitIds[s] >= 0 && s >= 3 == enemies;
        }
        cursorActive = true;
        accessBits(0, 4, true);
        queue.removeAllElements();
        // Drops any key queue left from the last enemy turn; queueEnemyTurn then refills it and
        // sets delayTicks to 0.
        delayTicks = -1;
        if (enemies) {
            queueEnemyTurn();
        }
    }

    /** Each living enemy in turn: fire, right up to the weakest general (as the earlier blows leave them), fire. */
    void queueEnemyTurn() {
        // Works on a copy of the generals' hp, so each planned blow counts in the next enemy's
        // choice; statTable itself only changes when the keys play.
        int[] hp = new int[3];
        for (int i = 0; i < 3; i++) {
            hp[i] = unitIds[i] < 0 ? 0 : statTable[i][0];
        }
        for (int s = 3; s < 10; s++) {
            int weakest = -1, presses = 0, living = 0;
            // Among living generals, the strict < keeps the earliest slot on a tie. presses counts
            // the living generals before the weakest, because the target cursor starts on the
            // first living general and each RIGHT steps to the next living one. With hp {0, 150,
            // 100}, slot 2 is the weakest with one living general before it: FIRE, RIGHT, FIRE.
            for (int i = 0; i < 3 && unitIds[s] >= 0; i++) {
                if (hp[i] > 0) {
                    if (weakest < 0 || hp[i] < hp[weakest]) {
                        weakest = i;
                        presses = living;
                    }
                    living++;
                }
            }
            // Skips an empty enemy slot, where the inner loop does not run, and every enemy once
            // all generals are counted dead.
            if (weakest < 0) {
                continue;
            }
            // Boxed by hand, since a Vector holds only objects.
            queue.addElement(new Integer(FIRE));
            for (int i = 0; i < presses; i++) {
                queue.addElement(new Integer(RIGHT));
            }
            queue.addElement(new Integer(FIRE));
            hp[weakest] -= damage(s, weakest);
        }
        delayTicks = 0;
    }

    /** The next key of the enemy's turn every few frames, 0 between; delayTicks = -1 once the queue is played. */
    int nextQueuedKey() {
        // Hands out a key every fifth call: after delayTicks is set to 0, calls 1-4 return 0 and
        // call 5 returns the head of the queue.
        if (++delayTicks < 5) {
            return 0;
        }
        delayTicks = 0;
        if (queue.size() == 0) {
            delayTicks = -1;
            return 0;
        }
        int key = ((Integer) queue.elementAt(0)).intValue();
        queue.removeElementAt(0);
        return key;
    }

    boolean shouldHideHud() {
        return enemyTurn || viewMode != 0;
    }

    int damage(int from, int to) {
        // Attack minus defence, never below 1: 24 against 6 deals 18, and against 100 it deals 1.
        return Math.max(1, statTable[from][1] - statTable[to][2]);
    }

    /** The next living unit of a side (generals or enemies) from slot from, dir 1 or -1, round the side. */
    int nextSlot(int from, int dir, boolean enemies) {
        // Steps through the side's n slots from lo, wrapping both ways; adding n turns Java's
        // negative remainder into an index, so for generals from 0 with dir -1, ((0 - 1) % 3 + 3)
        // % 3 = 2. from may lie outside the side: from -1 on the generals gives slot 0 first, and
        // from 2 on the enemies gives slot 3. With no living unit, from comes back unchanged.
        int lo = enemies ? 3 : 0, n = enemies ? 7 : 3;
        for (int i = 1; i <= n; i++) {
            int s = lo + ((from - lo + dir * i) % n + n) % n;
            if (unitIds[s] >= 0) {
                return s;
            }
        }
        return from;
    }

    int living(boolean enemies) {
        int count = 0;
        for (int s = enemies ? 3 : 0; s < (enemies ? 10 : 3); s++) {
            if (unitIds[s] >= 0) {
                count++;
            }
        }
        return count;
    }

    /** One frame of the battle with the key pressed (0: none); true to go back to the main menu. */
    boolean runFrame(int key) {
        MenuController menu = MenuController.attach(this);
        gameCanvas.repaintNow();
        if (waveDirty) {
            waveDirty = false;
            if (living(true) == 0) {
                gameCanvas.confirmStage(true);
                GameCanvas.stageIndex++;
                if (!startLevel()) {
                    finish(1);
                }
                return false;
            }
            if (living(false) == 0) {
                finish(2);
                return false;
            }
        }
        // The unit info view takes the whole frame: any key closes it and is used for nothing
        // else.
        if (viewMode != 0) {
            if (key != 0) {
                viewMode = 0;
                gameCanvas.resetInput();
            }
            return false;
        }
        int phase = accessBits(0, 0, false);
        if (phase == 6) {
            return runMenu(menu, key);
        }
        // On the enemy turn the cursor always follows the ready units, so a queued FIRE lands on
        // an enemy still to act.
        if (enemyTurn) {
            cursorActive = true;
        }
        // In phase 4 the cursor moves forward, at most once round the 10 slots, to the next ready
        // unit; after an attack it lands on the next unit still to act.
        for (int i = 0; phase == 4 && cursorActive && !ready[cursor] && i < 10; i++) {
            cursor = (cursor + 1) % 10;
        }
        if (key == 0) {
            return false;
        }
        gameCanvas.resetInput();
        // The arrow keys or the digit keys 6 and 4 give the step; any other key gives dir 0.
        int dir = key == RIGHT || key == '6' ? 1 : key == LEFT || key == '4' ? -1 : 0;
        if (phase == 4) {
            if (dir != 0) {
                cursor = nextSlot(cursor, dir, enemyTurn);
            } else if (key == FIRE && ready[cursor]) {
                attacker = cursor;
                // stats[20] is the class code; classIndex turns it into a column of typeTable, or
                // 0 for an unknown code.
                selectedType = gameCanvas.renderer.classIndex(findUnit(unitIds[cursor]).stats[20]);
                bannerText = "";
                gameCanvas.subMode = 20;
                // The target cursor starts on the other side's first living slot: slot 3 or later
                // for the player, slot 0 or later for the enemies.
                cursor = nextSlot(enemyTurn ? -1 : 2, 1, !enemyTurn);
                accessBits(0, 5, true);
            }
        } else if (phase == 5) {
            if (dir != 0) {
                cursor = nextSlot(cursor, dir, !enemyTurn);
            } else if (key == BACK) {
                // BACK drops the choice and returns to phase 4 with the attacker under the cursor.
                cursor = attacker;
                accessBits(0, 4, true);
            } else if (key == FIRE) {
                attack(attacker, cursor);
            }
        }
        return false;
    }

    void attack(int from, int to) {
        int dmg = damage(from, to);
        String[] params = {findUnit(unitIds[from]).name, findUnit(unitIds[to]).name, "" + dmg};
        bannerText = message(7, params);
        statTable[to][0] -= dmg;
        // A lethal blow clamps hp to 0, frees the slot and sets waveDirty, so the next runFrame
        // checks whether a side is cleared.
        if (statTable[to][0] <= 0) {
            statTable[to][0] = 0;
            unitIds[to] = -1;
            waveDirty = true;
            bannerText += message(8, params);
        }
        // A damage popup {target slot, damage, age}, aged and dropped in paint.
        windows.addElement(new int[]{to, dmg, 0});
        gameCanvas.subMode = 20;
        gameCanvas.flashMode = 2;
        ready[from] = false;
        accessBits(0, 4, true);
        // ready is only ever true on the acting side, so the turn passes once none of its units is
        // left to act.
        boolean passes = true;
        for (int s = 0; s < 10; s++) {
            passes &= !ready[s];
        }
        if (passes) {
            startTurn(!enemyTurn);
        }
    }

    /** Phase 6, the in-game menu: continue, unit info, classes, back to the main menu. */
    boolean runMenu(MenuController menu, int key) {
        // The first call only opens the menu; keys are read from the next frame on.
        if (!pendingConfirm) {
            menu.show(gameCanvas.getLine(strings[4], 16), GameCanvas.splitString(strings[11], '\n'), 2);
            pendingConfirm = true;
            return false;
        }
        if (key == 0) {
            return false;
        }
        gameCanvas.resetInput();
        // BACK picks choice 0, continue; keys other than BACK and FIRE only move the choice.
        menu.choice = GameCanvas.navigateIndex(menu.choice, menu.choiceCount, key, 0x06);
        if (key == BACK) {
            menu.choice = 0;
        } else if (key != FIRE) {
            return false;
        }
        int choice = menu.choice;
        menu.close();
        pendingConfirm = false;
        // The phase is set from gameCanvas.pendingState before the choice is acted on.
        accessBits(0, gameCanvas.pendingState, true);
        if (choice == 1) {
            // Info on the slot under the cursor: 1 for a general, 2 for an enemy.
            viewMode = cursor < 3 ? 1 : 2;
        } else if (choice == 2) {
            showClasses();
        } else if (choice == 3) {
            // back to the main menu, which loads its packs anew: none of their images may still be held
            gameCanvas.releaseImages(gameCanvas.menuSprites, 2);
            gameCanvas.releaseImages(gameCanvas.buttonSprites, 2);
            gameCanvas.splashActive = true;
            try {
                GameCanvas.moreGameImage = Image.createImage(GameCanvas.resourcePrefix + "/MoreGame.png");
            } catch (Exception e) {
            }
        }
        // Only choice 3 leaves the battle; stopped stays false, so resolveMenuChoice can resume
        // it.
        return choice == 3;
    }

    /** Screen 6: each class's animation and description, left/right through the classes; fire or a soft key returns. */
    void showClasses() {
        // Runs its own loop of about 50 ms frames, drawing screen 6 each frame, until FIRE, -6 or
        // BACK, then restores the screen state it found.
        byte back = GameCanvas.screenState;
        gameCanvas.setBackdropMode(1);
        gameCanvas.selection = 0;
        int key = 0;
        while (key != FIRE && key != -6 && key != BACK) {
            gameCanvas.selection = GameCanvas.navigateIndex(gameCanvas.selection, 3, key, 0x05);
            // The selected class's description from strings 8-10, wrapped to the screen width less
            // 20.
            gameCanvas.tipLines = gameCanvas.wrapText(strings[8 + gameCanvas.selection],
                    GameCanvas.screenWidth - 20, false, 0, true);
            GameCanvas.screenState = 6;
            gameCanvas.tickCount++;
            gameCanvas.repaintNow();
            gameCanvas.pause(50);
            key = gameCanvas.consumePendingKey();
            if (key != 0) {
                gameCanvas.resetInput();
            }
        }
        GameCanvas.screenState = back;
    }

    /** The battle is over: the result line, the menu's images back, then the result page (105). */
    void finish(int line) {
        bannerText = gameCanvas.getLine(strings[4], line);
        gameCanvas.startGame();
        gameCanvas.loadProgress = -1;
        // STATE_RESUME is the result page, which the tests reach as screen 105.
        GameCanvas.screenState = gameCanvas.STATE_RESUME;
    }

    /**
     * Generals stand on a row at y 200 (x 40, 120, 200); enemy slots 3-6 at y 50 (x 30 to 210, 60
     * apart); slots 7-9 at y 130 (x 60, 120, 180).
     */
    int slotX(int s) {
        return s < 3 ? 40 + s * 80 : s < 7 ? 30 + (s - 3) * 60 : 60 + (s - 7) * 60;
    }

    int slotY(int s) {
        return s < 3 ? 200 : s < 7 ? 50 : 130;
    }

    void paint(Graphics g) {
        int w = GameCanvas.screenWidth, lh = GameCanvas.lineHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, GameCanvas.screenHeight);
        gameCanvas.drawVectorSprite(g, battleSprites, w / 2, GameCanvas.screenHeight / 2, 0, -1, null);
        int hp = 0;
        for (int s = 0; s < 10; s++) {
            if (unitIds[s] < 0) {
                continue;
            }
            UnitInfo unit = findUnit(unitIds[s]);
            int x = slotX(s), y = slotY(s);
            // The animation frame advances every third tick.
            gameCanvas.drawSprite(g, unit.animFrames[0], x, y, gameCanvas.tickCount / 3, -1, null);
            // Units still to act this turn are white, the rest grey.
            int color = ready[s] ? 0xffffff : 0xa0a0a0;
            GameCanvas.drawOutlinedText(unit.name, x, y + 50, g, color, 0, 1, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawOutlinedText("" + statTable[s][0], x, y + 50 + lh, g, color, 0, 1, Graphics.TOP | Graphics.HCENTER);
            if (s == cursor) {
                gameCanvas.drawVectorSprite(g, battleSprites, x, y - 6, 1, -1, null);
            }
            if (s < 3) {
                hp += statTable[s][0];
            }
        }
        // The stage counted from 1, the turn, the generals' current hp sum and maxHp; a second
        // line appears on the enemies' turn.
        String[] status = {message(13, new String[]{"" + (GameCanvas.stageIndex + 1), "" + turn, "" + hp, "" + maxHp}),
            enemyTurn ? gameCanvas.getLine(strings[4], 14) : ""};
        MenuController.attach(this).drawLines(g, status, w / 2, 4, true, true);
        // Walks backward, so removing a popup does not skip the next one. Each popup rises 2
        // pixels per age step, ages only while flashMode is -1, and is gone after 16 steps.
        for (int i = windows.size() - 1; i >= 0; i--) {
            int[] pop = (int[]) windows.elementAt(i);
            GameCanvas.drawOutlinedText("-" + pop[1], slotX(pop[0]), slotY(pop[0]) - 10 - pop[2] * 2, g, 0xff4040, 0, 1,
                    Graphics.BOTTOM | Graphics.HCENTER);
            if (gameCanvas.flashMode == -1 && ++pop[2] > 15) {
                windows.removeElementAt(i);
            }
        }
        // The info view covers the whole battle picture.
        if (viewMode != 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, GameCanvas.screenHeight);
            gameCanvas.drawUnitInfo(g, cursor);
        }
    }
}
