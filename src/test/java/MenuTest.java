/*
 * Drives the game's main menu through the Phone helper, starting a fresh MIDlet for each test and
 * reading the canvas's fields by name after simulated key presses. A static listener on
 * MicroEmulator's Message log copies every message text into one list shared by all tests. The
 * store checks search that list for the platform's request to open STORE, so tests clear it just
 * before the action under test and older messages cannot satisfy the wait. Most tests end with
 * stop, so the game's loop ends before the next start; the two exit tests instead wait for the
 * MIDlet itself to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
    /**
     * Copy-on-write, so storeRequested can stream over the list while new messages arrive; only
     * the explicit clear calls ever empty it.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        // Registered once, when the class loads; only the text is kept, and level, title and any
        // exception are dropped.
        Message.addListener((level, title, text, thrown) -> messages.add(text));
    }

    static final String STORE = "http://portal.example/gamecms/go/jpgd";

    boolean storeRequested() {
        // Both parts must appear in one message, so an unrelated message or a request for another
        // address does not count.
        return messages.stream().anyMatch(m -> m.contains("handle the following URL") && m.contains(STORE));
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheStore() throws Exception {
        Phone phone = Phone.toMenu();
        messages.clear();
        // Entry 2 asks for the store but leaves the menu in state 100; a RIGHT press then moving
        // selection from 2 to 3 shows the menu still takes keys.
        phone.choose(2);
        phone.waitFor("the store request", this::storeRequested);
        assertEquals(100, phone.num("screenState"));
        phone.key(Phone.RIGHT);
        assertEquals(3, phone.num("selection"));
        phone.stop();
    }

    @Test
    public void musicOnOffAsksAndSwitches() throws Exception {
        Phone phone = Phone.toMenu();
        // On the way to the menu the helper answered the sound question with the right soft key,
        // so music starts off.
        assertFalse(phone.bool("musicAllowed"));
        phone.choose(3);
        phone.waitFor("music question", () -> phone.num("screenState") == 3 && phone.num("renderMode") == 18);
        // The left soft key answers yes: music turns on and the question closes back to state 100.
        phone.key(Phone.SOFT_LEFT);
        assertTrue(phone.bool("musicAllowed"));
        assertEquals(100, phone.num("screenState"));
        // Selection is still 3, so FIRE reopens the question, and this time the right soft key
        // answers no.
        phone.key(Phone.FIRE);
        phone.waitFor("music question", () -> phone.num("screenState") == 3);
        phone.key(Phone.SOFT_RIGHT);
        assertFalse(phone.bool("musicAllowed"));
        assertEquals(100, phone.num("screenState"));
        phone.stop();
    }

    @Test
    public void helpScrollsWithinItsBoundsAndReturns() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose(4);
        phone.waitFor("help page", () -> phone.num("screenState") == 4);
        // The help page's actionCode is taken as the number of scroll positions, so with
        // actionCode 5 the positions are 0 to 4 and last is 4.
        int last = phone.num("actionCode") - 1;
        assertTrue("the help text is longer than the page", last > 0);
        // UP at the top must leave selection at 0 and not go below it.
        phone.key(Phone.UP);
        assertEquals(0, phone.num("selection"));
        // last + 1 DOWN presses is one more than needed, which checks that selection stops at
        // last.
        for (int i = 0; i <= last; i++) {
            phone.key(Phone.DOWN);
        }
        assertEquals(last, phone.num("selection"));
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(100, phone.num("screenState"));
        phone.stop();
    }

    @Test
    public void exitPageGoesBackOrOpensTheStoreAndQuits() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose(6);
        // The exit page opens as soon as entry 6 is picked, so exitConfirm is already set when
        // choose returns.
        assertTrue((Boolean) phone.get("exitConfirm"));
        phone.key(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get("exitConfirm"));
        assertEquals(100, phone.num("screenState"));
        phone.key(Phone.FIRE);
        // tap does not wait for pendingAction to clear, so the test waits for exitPrompt directly.
        phone.tap(Phone.SOFT_LEFT);
        phone.waitFor("second exit page", () -> (Boolean) phone.get("exitPrompt"));
        messages.clear();
        // Left soft key on the second page asks for the store and then ends the MIDlet;
        // quitRequested is still readable because Phone keeps the canvas object.
        phone.tap(Phone.SOFT_LEFT);
        phone.waitFor("the store request", this::storeRequested);
        phone.waitFor("the MIDlet ends", () -> !phone.running());
        assertTrue(phone.bool("quitRequested"));
    }

    @Test
    public void exitSecondPageRightSoftKeySavesAndQuits() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose(6);
        phone.tap(Phone.SOFT_LEFT);
        phone.waitFor("second exit page", () -> (Boolean) phone.get("exitPrompt"));
        messages.clear();
        // The right soft key ends the MIDlet with no store request, so the cleared list must stay
        // free of one.
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor("the MIDlet ends", () -> !phone.running());
        assertFalse(storeRequested());
    }

    @Test
    public void hidingTheGamePausesUntilFire() throws Exception {
        Phone phone = Phone.toMenu();
        Display display = Display.getDisplay((MIDlet) phone.midlet);
        // Showing another Displayable hides the canvas; the game should then pause in state 102
        // and keep menu state 100 in prevState.
        display.setCurrent(new Form("call"));
        phone.waitFor("pause page", () -> phone.num("screenState") == 102 && phone.bool("suspended"));
        assertEquals(100, phone.num("prevState"));
        display.setCurrent((Displayable) phone.canvas);
        phone.waitFor("shown again", () -> !phone.bool("suspended"));
        assertEquals(102, phone.num("screenState"));
        // While paused, RIGHT leaves the state unchanged, and only FIRE returns to prevState.
        phone.key(Phone.RIGHT);
        assertEquals(102, phone.num("screenState"));
        phone.key(Phone.FIRE);
        assertEquals(100, phone.num("screenState"));
        phone.stop();
    }

    @Test
    public void aMessagePanelShowsAndClosesByItself() throws Exception {
        Phone phone = Phone.toMenu();
        // activePanel is static, so it is read from the game's own copy of MenuController, loaded
        // through the MIDlet's class loader.
        Class<?> panels = phone.type("MenuController");
        phone.choose(1);
        Object panel = phone.get(panels, "activePanel");
        assertNotNull("continue without a save shows a message", panel);
        assertEquals(0, ((Number) phone.get(panel, "choiceCount")).intValue());
        assertEquals("没有存档", ((String[]) phone.get(panel, "lines"))[0]);
        // The panel clears activePanel by itself, with no key pressed; afterwards the menu must
        // still be in state 100.
        phone.waitFor("the message closes", () -> phone.get(panels, "activePanel") == null);
        assertEquals(100, phone.num("screenState"));
        assertTrue("the menu's buttons are still drawn", phone.bool("splashActive"));
        phone.stop();
    }

    @Test
    public void drawingRulesFillClipAndSave() throws Exception {
        Phone phone = Phone.toMenu();
        Object renderer = phone.get("renderer");
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 60, 60);
        // 0x80000000 is black with alpha 0x80, about half opacity, so over white the blue channel
        // lands near 0x80; the check accepts 0x61 to 0x9f.
        phone.call(renderer, "fillColorRect", g, 10, 10, 20, 20, 0x80000000);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 15, 15, 1, 1);
        int grey = pixel[0] & 0xff;
        assertTrue("half-translucent black on white is grey: " + Integer.toHexString(pixel[0]), grey > 0x60 && grey < 0xa0);
        image.getRGB(pixel, 0, 1, 35, 35, 1, 1);
        assertEquals("outside the fill", 0xffffff, pixel[0] & 0xffffff);

        // the 240×320 menu background (image of pack 1, frame 0) drawn at (0, 0), clipped to {5, 5, 20, 20}
        short[] frames = (short[]) ((Vector<?>) phone.get("menuSprites")).elementAt(1);
        // The first value of each frameData row holds the image index in bits 20 to 30: shifting
        // right by 20 and masking with 0x7ff turns 0x00300000 into image 3.
        int imgIdx = ((int[][]) phone.get("frameData"))[frames[0]][0] >> 20 & 0x7ff;
        assertNotNull("the menu's images are loaded", ((Image[]) phone.get("images"))[imgIdx]);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 60, 60);
        phone.call(renderer, "drawSprite", g, imgIdx, 0, 0, new short[]{5, 5, 20, 20}, 0, 240, 320);
        // Pixel (10, 10) lies within the clip {5, 5, 20, 20}, while (25, 10) and (2, 2) lie beyond
        // it, so only the first may change from white.
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        int inside = pixel[0] & 0xffffff;
        assertTrue("drawn inside the clip", inside != 0xffffff);
        image.getRGB(pixel, 0, 1, 25, 10, 1, 1);
        assertEquals("not drawn outside the clip", 0xffffff, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertEquals("not drawn outside the clip", 0xffffff, pixel[0] & 0xffffff);

        Class<?> battle = phone.type("BattleScreen");
        int stages = ((Number) phone.get(phone.state(), "stageCount")).intValue();
        assertEquals(3, stages);
        // Saving at index stages - 1 succeeds and writes stage2 to save slot 2; at index stages
        // the call returns false yet still writes stage3 to that slot.
        assertTrue((Boolean) phone.call(renderer, "saveGame", stages - 1));
        assertEquals("stage2", ((String[]) phone.get(battle, "saveSlots"))[2]);
        assertFalse("after the last stage there is none to continue", (Boolean) phone.call(renderer, "saveGame", stages));
        assertEquals("stage3", ((String[]) phone.get(battle, "saveSlots"))[2]);
        phone.stop();
    }
}
