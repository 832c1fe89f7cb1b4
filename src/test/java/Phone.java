import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts CatMID in MicroEmulator's headless runner, with MicroEmulator's own MIDlet class loader
 * (as its window does; that loader also serves GameCanvas's resource reads), and sends keys as the phone does.
 * Each start has its own class loader, so the game's static fields start afresh; the game's members are
 * reached by name.
 */
class Phone {
    /**
     * Raw key codes as the emulator delivers them to the canvas.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    Object midlet, canvas;

    /** Starts the MIDlet; extra MicroEmulator arguments go before the class name. */
    static Phone start(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "CatMID";
        // Headless.main returns even when the start fails, so success means the current MIDlet
        // changed.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(all);
        Phone phone = new Phone();
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        if (phone.midlet == before) {
            throw new AssertionError("the MIDlet did not start");
        }
        // If the MIDlet ended while starting, canvas stays null.
        if (phone.running()) {
            phone.canvas = phone.get(phone.midlet, "canvas");
        }
        return phone;
    }

    /** Whether CatMID is the MIDlet MicroEmulator runs (after notifyDestroyed it shows its launcher). */
    boolean running() {
        // After notifyDestroyed the launcher becomes current, so the class name is checked too.
        return MIDletBridge.getCurrentMIDlet() == midlet && midlet.getClass().getName().equals("CatMID");
    }

    /** Starts the MIDlet and answers the sound question (F2: off), then waits for the title. */
    static Phone toTitle(String... args) throws Exception {
        Phone phone = start(args);
        phone.waitFor("sound question", () -> !phone.bool("logoWaiting") && phone.bool("soundPrompt"));
        phone.tap(SOFT_RIGHT);
        // loadProgress must also be back at -1, so the title has finished loading.
        phone.waitFor("title", () -> phone.num("screenState") == 100 && phone.num("loadProgress") == -1);
        return phone;
    }

    /** From the title to the main menu. */
    static Phone toMenu(String... args) throws Exception {
        Phone phone = toTitle(args);
        phone.waitFor("press any key", () -> phone.bool("introPending") && phone.num("renderMode") == 2);
        phone.key(FIRE);
        // fadeDone is awaited too, so keys are not sent during the fade.
        phone.waitFor("main menu", () -> phone.num("renderMode") == 7 && phone.bool("fadeDone"));
        return phone;
    }

    /** Picks 初出茅庐 (0) or 再战沙场 (1) and waits for the battle after the loading screen. */
    void toBattle(int entry) throws Exception {
        choose(entry);
        // The battle takes keys only once loading has ended and flashMode is back at -1.
        waitFor("battle", () -> num("screenState") == 101 && num("loadProgress") == -1 && num("flashMode") == -1);
    }

    /** Waits until it is the player's turn again. */
    void awaitPlayerTurn() throws Exception {
        waitFor("player's turn", () -> !(Boolean) battle("enemyTurn") && ((Number) battle("delayTicks")).intValue() == -1);
    }

    int[] unitIds() throws Exception {
        return (int[]) battle("unitIds");
    }

    int hp(int slot) throws Exception {
        return ((int[][]) battle("statTable"))[slot][0];
    }

    /** Does what leads back to the main menu, then waits until the menu takes keys. */
    void backToMenu(Check action) throws Exception {
        set(canvas, "menuLabels", null);
        action.holds();
        // menuLabels was cleared before the action, so a non-null value proves the menu was
        // rebuilt after it.
        waitFor("main menu", () -> num("screenState") == 100 && get("menuLabels") != null);
        int ticks = num("tickCount");
        // Two ticks past the first sight of the menu, so one full tick has run and the menu takes
        // keys.
        waitFor("main menu", () -> num("tickCount") > ticks + 1);
    }

    /** Steps the main menu to entry and picks it. */
    void choose(int entry) throws Exception {
        // Relies on RIGHT wrapping around the 7 entries.
        while (num("selection") != entry) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** Presses and releases a key. */
    void tap(int code) throws Exception {
        // Keys go through DisplayAccess, as they do from the emulator's keypad, so the canvas gets
        // keyPressed and keyReleased.
        DisplayAccess display = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(30);
    }

    /** Presses and releases a key, then waits until the game has taken it and a frame has passed. */
    void key(int code) throws Exception {
        tap(code);
        // pendingAction returns to 0 once the game has consumed the key; the sleep lets a frame
        // pass.
        waitFor("key " + code + " taken", () -> num("pendingAction") == 0);
        Thread.sleep(130);
    }

    Object get(String name) throws Exception {
        return get(canvas, name);
    }

    /** A field of the object, or a static field when the object is a class. */
    Object get(Object target, String name) throws Exception {
        Field field = field(target, name);
        // A null receiver reads a static field.
        return field.get(target instanceof Class ? null : target);
    }

    void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    boolean bool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    Object state() throws Exception {
        return get("state");
    }

    Object battle(String name) throws Exception {
        return get(state(), name);
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object call(Object target, String name, Object... args) throws Exception {
        // Walks up the superclasses and takes the first method matching the name and parameter
        // count, so overloads with the same count are not told apart.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Field field(Object target, String name) throws Exception {
        // getDeclaredField sees only one class, hence the walk up the superclasses.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        // Gives up after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Ends the game's loop so that the next start runs alone. */
    void stop() throws Exception {
        set(canvas, "quitRequested", true);
    }
}
