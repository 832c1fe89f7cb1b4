/*
 * Checks that a save kept in MicroEmulator's file record store outlives a restart of the MIDlet.
 * freshHome empties target/rms-home and points user.home at it before any MIDlet starts, so the
 * second run can find only what the first run saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** MicroEmulator's file record store, in a fresh home of this test's own (this class runs in a JVM of its own). */
public class SaveRestartTest {
    @BeforeClass
    public static void freshHome() throws Exception {
        Path home = new File("target/rms-home").toPath().toAbsolutePath();
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                // Sorting in reverse order lists each file before its folder, so every folder is
                // already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        System.setProperty("user.home", home.toString());
    }

    @Test
    public void theSaveOutlivesARestartAndContinueStartsTheSavedStage() throws Exception {
        Phone phone = Phone.toMenu("--rms", "file");
        phone.toBattle(0);
        Class<?> canvas = phone.type("GameCanvas");
        // FIRE is pressed at each player turn until the static stageIndex leaves 0.
        while (((Number) phone.get(canvas, "stageIndex")).intValue() == 0) {
            phone.awaitPlayerTurn();
            phone.key(Phone.FIRE);
        }
        phone.stop();

        Phone again = Phone.toMenu("--rms", "file");
        // After the restart the menu opens on entry 1, which continues at stage 1 with the saved
        // units and 112 hit points for the first unit.
        assertEquals("the menu opens on 再战沙场", 1, again.num("selection"));
        again.toBattle(1);
        assertEquals(1, ((Number) again.get(again.type("GameCanvas"), "stageIndex")).intValue());
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 3, -1, -1, -1, -1}, again.unitIds());
        assertEquals(112, again.hp(0));
        again.stop();
    }
}
