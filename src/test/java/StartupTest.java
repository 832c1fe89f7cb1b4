/*
 * Starts the game from nothing and checks the start-up path, the about page and a start that
 * fails. The first test answers the sound question with the left soft key, so music turns on, then
 * follows the logo, loading and title screens to the menu. The about test compares the page's
 * lines with aboutText. The last test places a three-byte file named channel on the class path and
 * expects the MIDlet not to stay current, with no error message logged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsThroughLogoSoundQuestionAndLoadingToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor("sound question", () -> !phone.bool("logoWaiting") && phone.bool("soundPrompt"));
        phone.tap(Phone.SOFT_LEFT);
        phone.waitFor("logo animation", () -> phone.num("logoFrame") > 0);
        assertTrue(phone.bool("musicAllowed"));
        phone.waitFor("loading", () -> phone.num("loadProgress") > 0);
        phone.waitFor("title", () -> phone.bool("introPending") && phone.num("renderMode") == 2);
        phone.key(Phone.FIRE);
        phone.waitFor("main menu", () -> phone.num("renderMode") == 7);
        assertEquals(0, phone.num("selection"));
        // Seven RIGHT presses walk entries 1 to 6 and then wrap to 0, which i % 7 checks; LEFT
        // from 0 then wraps back to 6.
        for (int i = 1; i <= 7; i++) {
            phone.key(Phone.RIGHT);
            assertEquals(i % 7, phone.num("selection"));
        }
        phone.key(Phone.LEFT);
        assertEquals(6, phone.num("selection"));
        phone.stop();
    }

    @Test
    public void theChannelsAboutTextReachesTheAboutPage() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose(5);
        phone.waitFor("about page", () -> phone.num("screenState") == 5);
        String about = String.join("", (String[]) phone.get("moreLines"));
        assertTrue(about, about.startsWith("三国战记版本 1.0"));
        // Spaces are removed from both texts and line breaks from aboutText, so only the way the
        // text is wrapped into moreLines may differ.
        assertEquals(about.replace(" ", ""), ((String) phone.get("aboutText")).replace("\n", "").replace(" ", ""));
        phone.key(Phone.FIRE);
        assertEquals(100, phone.num("screenState"));
        phone.stop();
    }

    @Test
    public void aBrokenChannelEndsTheMidlet() throws Exception {
        File dir = new File("target/broken-channel");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "channel"))) {
            out.write(new byte[]{1, 2, 3});
        }
        List<String> errors = new ArrayList<>();
        Message.addListener((level, title, text, thrown) -> errors.add(text));
        // The directory comes before target/classes on the class path, so its channel file is
        // found first.
        Headless.main(new String[]{"--appclasspath", dir.getPath() + File.pathSeparator + "target/classes", "CatMID"});
        Object current = MIDletBridge.getCurrentMIDlet();
        assertFalse(current != null && current.getClass().getName().equals("CatMID"));
        assertEquals("[]", errors.toString());
    }
}
