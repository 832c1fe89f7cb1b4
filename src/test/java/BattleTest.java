/*
 * Drives the game end to end through a Phone helper: it reaches the main menu, starts or resumes a
 * battle, presses keys, and reads or writes fields of BattleScreen, GameCanvas and MenuController
 * by name. The expected numbers follow from the unit data. Generals 0-2 start at 120, 150 and 160
 * hp, and an enemy of type 3 has 50. General 0 hits for 24 against that enemy's defence of 6, and
 * the enemy hits for 18 against general 0's defence of 10. Each test stops the phone at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    /**
     * Field 0 of bits, the battle phase: 4 choosing an attacker, 5 a target, 6 the in-game menu.
     */
    int phase(Phone phone) throws Exception {
        return ((Number) phone.call(phone.state(), "accessBits", 0, 0, false)).intValue();
    }

    String bannerText(Phone phone) throws Exception {
        return (String) phone.battle("bannerText");
    }

    /** Starts from a save (stage to continue from, army) through 再战沙场. */
    Phone fromSave(String stage, String army) throws Exception {
        Phone phone = Phone.toMenu();
        // The save is placed once the menu is up; toBattle(1) takes the second menu entry, the
        // same index that choose(1) uses to continue elsewhere.
        phone.set(phone.type("BattleScreen"), "saveSlots", new String[]{"", "", stage, army});
        phone.toBattle(1);
        return phone;
    }

    @Test
    public void newGameStartsStageOne() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose(0);
        phone.waitFor("loading screen with a tip", () -> phone.num("loadProgress") > 0 && phone.num("helpLine") >= 275);
        phone.waitFor("battle", () -> phone.num("screenState") == 101 && phone.num("loadProgress") == -1);
        // Stage 0: generals 0-2, and two enemies of type 3 in slots 3 and 4.
        assertArrayEquals(new int[]{0, 1, 2, 3, 3, -1, -1, -1, -1, -1}, phone.unitIds());
        assertEquals(120, phone.hp(0));
        assertEquals(50, phone.hp(3));
        assertEquals("第1关", bannerText(phone));
        assertEquals(0, ((Number) phone.battle("cursor")).intValue());
        // 120 + 150 + 160.
        assertEquals(430, ((Number) phone.get(phone.type("BattleScreen"), "maxHp")).intValue());
        phone.stop();
    }

    @Test
    public void thePlayerChoosesAGeneralAndAnEnemyAndAttacks() throws Exception {
        Phone phone = Phone.toMenu();
        phone.toBattle(0);
        // FIRE on general 0 moves to phase 5 with the cursor on the first enemy, slot 3.
        phone.key(Phone.FIRE);
        assertEquals(5, phase(phone));
        assertEquals("刘备 is an archer", 2, ((Number) phone.battle("selectedType")).intValue());
        assertEquals("", bannerText(phone));
        assertEquals(3, ((Number) phone.battle("cursor")).intValue());
        // The assertions show this soft key taken as BACK: phase 4, with the cursor back on the
        // attacker.
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(4, phase(phone));
        assertEquals(0, ((Number) phone.battle("cursor")).intValue());
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT);
        assertEquals(4, ((Number) phone.battle("cursor")).intValue());
        // 24 attack against 6 defence: 18 damage, leaving 32.
        phone.key(Phone.FIRE);
        assertEquals(50 - (24 - 6), phone.hp(4));
        assertEquals("刘备攻击黄巾兵，伤害18", bannerText(phone));
        assertEquals(1, ((java.util.Vector<?>) phone.battle("windows")).size());
        assertFalse(((boolean[]) phone.battle("ready"))[0]);
        // On later frames the frame loop moves the cursor from slot 4 past the spent general 0 to
        // general 1.
        phone.waitFor("the cursor on the next ready general", () -> ((Number) phone.battle("cursor")).intValue() == 1);
        // Generals 1 and 2 each pick slot 4 with one RIGHT, and it falls.
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals("the fallen enemy left the field", -1, phone.unitIds()[4]);
        assertTrue(bannerText(phone), bannerText(phone).endsWith("，黄巾兵败退"));
        phone.stop();
    }

    @Test
    public void theEnemysTurnPlaysByItselfAgainstTheWeakestGeneral() throws Exception {
        Phone phone = Phone.toMenu();
        phone.toBattle(0);
        // Each of the three generals presses FIRE twice, picking itself and then the first enemy,
        // slot 3, which falls.
        for (int i = 0; i < 6; i++) {
            phone.key(Phone.FIRE);
        }
        phone.waitFor("the enemy's turn", () -> (Boolean) phone.battle("enemyTurn"));
        assertTrue((Boolean) phone.call(phone.state(), "shouldHideHud"));
        assertEquals(-1, phone.unitIds()[3]);
        phone.tap(Phone.SOFT_LEFT);
        phone.awaitPlayerTurn();
        // The remaining type 3 enemy deals 18 - 10 to general 0, the weakest at 120, while general
        // 1 keeps its 150.
        assertEquals("刘备 has the fewest troops", 120 - (18 - 10), phone.hp(0));
        assertEquals(150, phone.hp(1));
        assertEquals(4, phase(phone));
        // turn counts the player's turns, so the second one has begun.
        assertEquals(2, ((Number) phone.battle("turn")).intValue());
        phone.stop();
    }

    @Test
    public void winningAStageSavesAndStartsTheNext() throws Exception {
        Phone phone = Phone.toMenu();
        phone.toBattle(0);
        Class<?> canvas = phone.type("GameCanvas");
        // FIRE on each player turn until the stage index moves; every blow goes to the first
        // living enemy.
        while (((Number) phone.get(canvas, "stageIndex")).intValue() == 0) {
            phone.awaitPlayerTurn();
            phone.key(Phone.FIRE);
        }
        String[] saved = (String[]) phone.get(phone.type("BattleScreen"), "saveSlots");
        assertEquals("stage1", saved[2]);
        // General 0 carries 120 - 8 hp from the one enemy blow; the others are untouched.
        assertEquals("army,0:112,1:150,2:160", saved[3]);
        Object panel = phone.get(phone.type("MenuController"), "activePanel");
        assertEquals("进度已保存", ((String[]) phone.get(panel, "lines"))[0]);
        phone.waitFor("stage 2", () -> "第2关".equals(bannerText(phone)) && phone.num("loadProgress") == -1);
        // Stage 1 brings enemies of types 3, 4 and 3, and general 0 keeps the hp it carried.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 3, -1, -1, -1, -1}, phone.unitIds());
        assertEquals(112, phone.hp(0));
        assertEquals("第2关", bannerText(phone));

        // Clears the copy in memory and reads the record store back.
        phone.set(phone.type("BattleScreen"), "saveSlots", new String[]{"", "", "", ""});
        phone.call(phone.state(), "loadProgress");
        assertArrayEquals("the record store holds the same save", saved,
                (String[]) phone.get(phone.type("BattleScreen"), "saveSlots"));
        phone.stop();
    }

    @Test
    public void clearingTheLastStageShowsTheResultThenTheMenu() throws Exception {
        // Stage 2 brings enemies of types 4, 5, 4 and 3.
        Phone phone = fromSave("stage2", "army,0:100,1:100,2:100");
        assertArrayEquals(new int[]{0, 1, 2, 4, 5, 4, 3, -1, -1, -1}, phone.unitIds());
        // One hp each, so any blow is lethal.
        for (int slot = 3; slot < 7; slot++) {
            ((int[][]) phone.battle("statTable"))[slot][0] = 1;
        }
        while (java.util.Arrays.stream(phone.unitIds(), 3, 10).anyMatch(id -> id >= 0)) {
            phone.awaitPlayerTurn();
            phone.key(Phone.FIRE);
        }
        // Past the last stage startLevel fails, and finish shows the result page.
        phone.waitFor("result page", () -> phone.num("screenState") == 105);
        assertEquals("大获全胜，黄巾已平！", bannerText(phone));
        Object panel = phone.get(phone.type("MenuController"), "activePanel");
        assertEquals("已通过全部关卡", ((String[]) phone.get(panel, "lines"))[0]);
        // The saved stage is one past the last.
        assertEquals("stage3", ((String[]) phone.get(phone.type("BattleScreen"), "saveSlots"))[2]);
        phone.backToMenu(() -> {
            phone.key(Phone.FIRE);
            return true;
        });
        phone.stop();
    }

    @Test
    public void losingAllGeneralsShowsTheDefeatThenTheMenu() throws Exception {
        // Only general 0, at 1 hp; each "-1:0" leaves a slot empty.
        Phone phone = fromSave("stage0", "army,0:1,-1:0,-1:0");
        assertArrayEquals(new int[]{0, -1, -1, 3, 3, -1, -1, -1, -1, -1}, phone.unitIds());
        // General 0 attacks, and as the only ready unit it passes the turn; the first enemy blow,
        // at least 1, ends him.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.waitFor("result page", () -> phone.num("screenState") == 105);
        assertEquals("全军覆没，胜败乃兵家常事", bannerText(phone));
        phone.backToMenu(() -> {
            phone.key(Phone.FIRE);
            return true;
        });
        phone.stop();
    }

    /**
     * Opens the in-game menu, moves down choice times and confirms: 1 is unit info, 2 the classes,
     * 3 the main menu.
     */
    void menuEntry(Phone phone, int choice) throws Exception {
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor("in-game menu", () -> phone.get(phone.type("MenuController"), "activePanel") != null);
        for (int i = 0; i < choice; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
    }

    @Test
    public void backToTheMainMenuAndContinueResumesTheSameBattle() throws Exception {
        Phone phone = Phone.toMenu();
        phone.toBattle(0);
        // One attack by general 0 on slot 3, leaving it at 32.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        for (int round = 0; round < 2; round++) {
            phone.backToMenu(() -> {
                menuEntry(phone, 3);
                return true;
            });
            assertTrue("the menu's buttons are drawn", phone.bool("splashActive"));
            assertNotNull(phone.get("moreGameImage"));
            // Continue resumes the battle in memory, since stopped stays false: the same hp, with
            // general 0 still spent.
            phone.choose(1);
            phone.waitFor("the battle again", () -> phone.num("screenState") == 101);
            assertEquals(32, phone.hp(3));
            assertFalse(((boolean[]) phone.battle("ready"))[0]);
            phone.key(Phone.LEFT);
        }
        phone.stop();
    }

    @Test
    public void theInGameMenuContinuesShowsUnitInfoAndClasses() throws Exception {
        Phone phone = Phone.toMenu();
        phone.toBattle(0);
        Class<?> panels = phone.type("MenuController");
        phone.key(Phone.SOFT_LEFT);
        // The menu key sets phase 6 at once; the panel opens on a later frame.
        assertEquals(6, phase(phone));
        phone.waitFor("in-game menu", () -> phone.get(panels, "activePanel") != null);
        assertEquals(4, ((Number) phone.get(phone.get(panels, "activePanel"), "choiceCount")).intValue());
        // FIRE on choice 0 continues: the panel closes and phase 4 returns.
        phone.key(Phone.FIRE);
        assertNull(phone.get(panels, "activePanel"));
        assertEquals(4, phase(phone));

        menuEntry(phone, 1);
        // The cursor is on slot 0, a general, so viewMode is 1.
        assertEquals("a general's info", 1, ((Number) phone.battle("viewMode")).intValue());
        phone.key(Phone.RIGHT);
        assertEquals("any key closes the info", 0, ((Number) phone.battle("viewMode")).intValue());
        assertEquals(0, ((Number) phone.battle("cursor")).intValue());

        menuEntry(phone, 2);
        phone.waitFor("classes", () -> phone.num("screenState") == 6);
        // The class screen starts at class 0, and its description is the first to be shown.
        assertEquals(0, phone.num("selection"));
        assertTrue(String.join("", (String[]) phone.get("tipLines")).startsWith("步兵"));
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.num("selection"));
        phone.waitFor("cavalry", () -> String.join("", (String[]) phone.get("tipLines")).startsWith("骑兵"));
        phone.key(Phone.FIRE);
        assertEquals(101, phone.num("screenState"));
        assertEquals(4, phase(phone));
        phone.stop();
    }

    @Test
    public void battleRules() throws Exception {
        Phone phone = Phone.toMenu();
        Object state = phone.state();
        // Before any save or started battle, continue finds nothing.
        assertEquals("no save, no battle in memory", 0, ((Number) phone.call(state, "resolveMenuChoice", false)).intValue());
        Class<?> battle = phone.type("BattleScreen");
        // A save's round trip through the record store.
        phone.set(battle, "saveSlots", new String[]{"", "", "stage1", "army,0:100,-1:0,2:160"});
        phone.call(state, "saveProgress");
        phone.set(battle, "saveSlots", new String[]{"", "", "", ""});
        phone.call(state, "loadProgress");
        assertEquals("the save read back", "army,0:100,-1:0,2:160", ((String[]) phone.get(battle, "saveSlots"))[3]);
        // "stage1" gives stageIndex 1.
        assertEquals("a save", 2, ((Number) phone.call(state, "resolveMenuChoice", false)).intValue());
        assertEquals(1, ((Number) phone.get(phone.type("GameCanvas"), "stageIndex")).intValue());
        phone.toBattle(1);
        // "-1:0" leaves slot 1 empty; stage 1 brings enemies of types 3, 4 and 3.
        assertArrayEquals("the saved stage and army", new int[]{0, -1, 2, 3, 4, 3, -1, -1, -1, -1}, phone.unitIds());
        assertEquals(100, phone.hp(0));
        assertEquals(160, phone.hp(2));
        // Once the battle has started, it wins over the save.
        assertEquals("a battle in memory", 1, ((Number) phone.call(state, "resolveMenuChoice", false)).intValue());

        ((int[][]) phone.battle("statTable"))[3][2] = 100;
        // Defence 100 on slot 3, set just above, forces the minimum damage of 1. From general 0,
        // RIGHT skips the empty slot 1.
        phone.key(Phone.RIGHT);
        assertEquals("the fallen general is passed over", 2, ((Number) phone.battle("cursor")).intValue());
        phone.key(Phone.FIRE);
        // From slot 3, LEFT wraps to slot 5, the last living enemy.
        phone.key(Phone.LEFT);
        assertEquals("round the living enemies", 5, ((Number) phone.battle("cursor")).intValue());
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals("damage is at least 1", 50 - 1, phone.hp(3));
        assertFalse((Boolean) phone.battle("enemyTurn"));
        // After the attack the frame loop puts the cursor on general 0, the only ready one. RIGHT
        // then steps 0 to 2 and back to 0, because nextSlot looks at living slots, not ready ones.
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        assertEquals("moved by hand, the cursor stays with the player", 0, ((Number) phone.battle("cursor")).intValue());
        // General 0 picks itself and then slot 3, leaving no general ready.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertTrue("no ready general: the turn passes", (Boolean) phone.battle("enemyTurn"));
        phone.stop();
    }
}
