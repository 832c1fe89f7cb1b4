/*
 * Runs a full-screen MIDP game canvas whose own thread drives the screens: the constructor reads
 * packed lookup tables from a resource file and an XOR-masked channel configuration, then starts
 * the thread. run first plays a timed splash or an animated logo, then loads UI sprite packs
 * behind a percentage display, then enters a loop of roughly 60 ms steps that dispatches on the
 * static screenState. paint draws by the same screenState and layers loading, banner, flash and
 * exit overlays on top. keyPressed and keyReleased only buffer keys in pendingAction, and the
 * blocking menu and input loops pull them through consumePendingKey. Images are shared between
 * sprite packs through per-image reference counts kept by updateImageCache.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Acts as both the Canvas and the Runnable: the constructor passes this object to a new Thread, so
 * run executes on that thread while paint and the key callbacks arrive on the MIDP event thread,
 * and the two sides communicate only through plain fields such as pendingAction, screenState,
 * loadProgress and the splash flags.
 */
public class GameCanvas extends Canvas implements Runnable {
    static int[] scratchPixels;
    /**
     * Stays null until run creates it, so code reachable from the constructor must not call it;
     * loadFrameData only touches it when screenState is at least 1.
     */
    protected BattleManager renderer;
    /**
     * The constructor reads mainResPath, loadFrameData seeks into uiResPath and loadTextData seeks
     * into dataSetPath, each by a byte offset taken from resourceOffsets.
     */
    private String mainResPath = "/res.png",
            uiResPath = "/resUI.bin",
            dataSetPath = "/resDataSets.bin", filesPath = "/resFiles.bin", imgResPath = "/resimg.png";
    protected Vector pendingItems = new Vector();
    /**
     * Indexed by image id; sized from resourceOffsets[3] in the constructor and filled lazily from
     * "/<id>.png" by updateImageCache, with null meaning not loaded.
     */
    protected Image[] images;
    private boolean loading = true;
    protected static long startTime = 0,
            endTime = 0;
    protected static byte musicTick = 0;
    protected int fadeStep = 0,
            frameTicks = 0,
            keyHoldCount = 0;
    protected byte lastSoftKey = -1, lastKeyCode = -1;
    public boolean needsRepaint = false;
    public byte keyFlag = 0;
    public boolean sleeping = false;
    protected final int MAX_WAIT = 25000;
    protected final int POLL_DELAY = 1000;
    /**
     * showMainMenu resets it to 0, and handleAction sets 1 for a new game and 2 for a continued
     * one before asking the battle state to resolve the choice.
     */
    public byte stage = 0;
    /**
     * confirmStage passes this plus one to saveGame, so save slots are numbered from 1.
     */
    public static byte stageIndex = 0;
    /**
     * paint returns at once while this is false; run sets it only after creating state and
     * renderer, so paint never dereferences them while they are still null.
     */
    public static boolean started = false;
    public boolean musicEnabled = true;
    public boolean showProgress = true;
    protected boolean keyLocked = false;
    protected short[] spriteIndex;
    protected String statusText = "";
    protected byte[] imageLoaded;
    protected int[] frameOffsets;
    protected String[][] dataStrings;
    protected int[][] dataInts;
    protected short[][] frameSprites;
    public byte gameMode = 1;
    public byte subMode = 0;
    public boolean introPending = true;
    byte introIndex = 0;
    public byte focusIndex = 0;
    public byte lastMenu = 0;
    protected int modeIndex = 0;
    /**
     * One count per image id, raised and lowered by updateImageCache; an image stays loaded while
     * its count is positive and is dropped on the next purge pass once it reaches zero or below.
     */
    protected byte[] imageRefCounts;
    /**
     * Rows of offsets read from the main resource: row 3 sizes the image table, row 4 holds byte
     * offsets of UI packs, row 1 byte offsets of data sets, and the length of row 5 is handed to
     * BattleScreen.
     */
    protected int[][] resourceOffsets;
    protected int[] frameCountTable;
    protected int[] barColors = {11420959, 16762706, 3482890, 7626813, 16771673};
    protected int[] shortTable;
    /**
     * One packed int per sprite part for each frame id; drawSprite decodes image index and offsets
     * from each entry, and getFrameTag reads a tag from the last entry.
     */
    protected int[][] frameData;
    /**
     * Per resource, a list of frame-id groups read as short arrays; drawUnitStats picks group 0 of
     * a class's resource to animate a portrait.
     */
    protected short[][][] animationFrames;
    protected int[] resourceFlags;
    protected String[] strings;
    protected int[] layoutTable;
    /**
     * Start at 128, but the constructor sets 240 by 320 before loading anything; instance fields
     * initialised from them, such as slideWidth, see the old value.
     */
    static short screenWidth = 128, screenHeight = 128;
    static byte dirMode = 0;
    boolean sceneLocked = false;
    public byte menuMode;
    public byte[] keyBuffer = null;
    private Thread gameThread;
    protected int pendingAction = 0;
    protected byte actionDelay = 0;
    protected byte releaseDelay = 0;
    public int tapFlag = 0;
    public int tickCount = 0;
    public int selection;
    public int actionCode;
    private int menuX;
    private int menuY;
    /**
     * -1 means no loading screen; positive values are the percentage paint shows, and keyPressed
     * drops every key while this is above -1, so input stays dead during loading.
     */
    public byte loadProgress;
    public boolean useBackBuffer = false;
    public int helpLine;
    private byte menuCount;
    /**
     * A plain system font; every text measurement in this class uses it, including the line height
     * derived below.
     */
    protected static Font font = Font.getFont(0, 0, 8);
    /**
     * Line height is font height plus two, for example 18 for a 16-pixel font, and the menu and
     * scroll layouts divide by it.
     */
    protected static byte lineHeight = (byte) (font.getHeight() + 2);
    protected byte charWidth = (byte) font.charWidth('我');
    /**
     * buttonHeight is two lines plus 8, which is 44 for an 18-pixel line; drawPageFrame reserves
     * that much for its button strip.
     */
    protected byte buttonHeight = (byte) (lineHeight * 2 + 8), bottomMargin = 14, innerPad = 9, sidePad = 13;
    /**
     * Static screen id read by run and paint: 0 and 1 splash or loading, 3 music prompt, 4 help, 5
     * about, 6 tips, 100 main menu, 101 battle, 102 paused, 105 resume.
     */
    public static byte screenState;
    public byte prevState;
    public byte pendingState;
    public Vector spriteSheet = new Vector();
    public Vector menuSprites = new Vector();
    /**
     * Created in run together with renderer; most screens forward drawing and game logic to it, so
     * it must exist before screenState leaves the splash values.
     */
    public BattleScreen state;
    String[] helpLines, moreLines;
    protected boolean quitRequested = false;
    public boolean suspended = false;
    protected final byte STATE_NONE = 0;
    protected final byte STATE_ACTIVE = 1;
    public final byte STATE_RESUME = 105,
            STATE_BATTLE = 101,
            STATE_PAUSED = 102;
    public byte softKeyCode = -1;

    public final byte MODE_A = 0,
            MODE_B = 1,
            MODE_D = 3,
            MODE_E = 4,
            MODE_F = 5,
            MODE_C = 2,
            MODE_G = 6;
    public byte lastMode = MODE_A;

    protected boolean musicAllowed = true;
    protected byte volumeLevel = 0;
    private boolean allowBack = true;
    private byte exitMode = 0;

    protected String[] menuLabels = null;
    protected Vector extraItems = new Vector();
    protected boolean helpOpen = false;
    protected byte confirmMode = 0;
    protected Vector hudSprites = new Vector(),
            bannerSprites = new Vector(),
            iconSprites = new Vector(),
            buttonSprites = new Vector(),
            cursorSprites = new Vector(),
            logoSprites = new Vector(),
            dialogSprites = new Vector(),
            unitSprites = new Vector(),
            panelSprites = new Vector(),
            barSprites = new Vector(),
            optionSprites = new Vector(),
            portraitSprites = new Vector(),
            statusSprites = new Vector(),
            labelSprites = new Vector(),
            rowSprites = new Vector(),
            toggleOnSprites = new Vector(),
            toggleOffSprites = new Vector();
    /**
     * paint in state 6 indexes this by selection, so selection must be 0 to 2 on that screen.
     */
    protected Vector[] slotLists = new Vector[3];

    protected Vector wideSprites = new Vector(),
            narrowSprites = new Vector(),
            arrowSprites = new Vector(),
            titleSprites = new Vector(),
            marqueeSprites = new Vector(),
            detailSprites = new Vector(),
            statSprites = new Vector(),
            skillSprites = new Vector(),
            rangeSprites = new Vector(),
            effectSprites = new Vector(),
            damageSprites = new Vector();

    protected byte[][] slotIds = new byte[10][2];
    protected byte[][] bonusRanges = new byte[6][2];
    protected Vector extraSprites = new Vector();
    protected final byte TAB_A = 0,
            TAB_B = 1,
            TAB_C = 2,
            TAB_D = 3,
            TAB_E = 4;
    /**
     * runMenu uses these as a two-phase intro: while fadingIn it lowers fadeAlpha, then fadingOut
     * slides slideY towards 0, and fadeDone unlocks key handling in the menu.
     */
    boolean fadingOut = false, fadeDone = false, fadingIn = false;
    byte fadeAlpha = 0, fadeStage = 0;
    int slideSpeed;
    Player musicPlayer;
    /**
     * Remembered even when music is off or the player has been closed, so resumeFromPause can
     * restart the same track with the same loop count.
     */
    byte currentTrack = -1, loopCount = -1;
    protected byte[] defaultCodes = {1, 2, 1, 6, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0};
    protected byte[] cachedCodes = new byte[30];
    protected byte repeatFlag = 0;
    boolean firstFrame = true, progressDone = false;
    int slideY = 0,
            menuTop = 0;
    boolean introDone = false;
    int cursorX = 0;
    public static int gameId = 0;
    /**
     * Filled by loadChannelConfig in the exact order the configuration stream stores them;
     * storeUrl is opened by handleExitKeys and aboutText becomes the about page.
     */
    public static String channelName = "", channelKey = "",
            channelSecret = "", storeUrl = "", aboutText = "";
    public static byte splashFrames = 0, splashIndex = 0;
    public static Image[] splashImages = null;
    public static int[] splashColors = null;
    public static boolean hasMoreGame = false;
    public static String publisher = "", gameVersion = "";
    public static int channelType = 0;
    public static String separator = "";
    public static boolean hasSplashIntro = false;
    public static String[] urlParts = {"", ""};
    public static byte adsMode = 0, adsType = 0;
    public static String platformId = "";
    public static boolean hasExit = false;
    public static String authKey = "";
    public byte renderMode = 0;
    public boolean audioReady = false;

    public boolean skipIntro = false;
    public int logoTimer;

    public int logoDuration;
    /**
     * Thirty percent of the line height, for example 18 * 30 / 100 = 5; drawGradientText starts
     * its first colour band that far below the text top.
     */
    static int fontSpacing = lineHeight * 30 / 100;

    /**
     * drawGradientText makes GLOW_STEPS + 1 passes, seven with the value 6, interpolating from the
     * top colour to the bottom colour.
     */
    static int GLOW_STEPS = 6;

    /**
     * drawFrameEdge reads entries 0 to 3 of each palette, index 3 for the outermost rectangle and
     * index 0 for the innermost.
     */
    int[] borderColors = {5769216, 16306288, 3145728, 9996400, 11552824, 16316528, 11552824, 8947848};

    int[] bevelColors = {13144176, 7352352, 14196816, 7352352};

    /**
     * Time the previous main-loop step ended; run sleeps only the part of a 60 ms step not already
     * used.
     */
    long lastFrameStamp = 0;

    int pendingSlot = -1;

    int splashTicks = 0;
    boolean splashActive = false;

    private boolean pressAnyKey = false;
    String[] tipLines;
    /**
     * flashMode -1 means no flash overlay; paint advances flashStep for mode 2 and resets both
     * when a flash ends.
     */
    public byte flashMode = -1, flashStep = 0;
    int flashCount = 0, flashOffset = 0;
    boolean showFlash = true;
    /**
     * slideWidth is computed during field initialisation, before the constructor sets the
     * 240-pixel width, so it is 128 / 5 = 25 and flash mode 3 needs ten paints to pass 240.
     */
    int hudAlpha = 0,
            blinkCount = 0,
            slideWidth = screenWidth / 5,
            slideOffsetX = 0;
    /**
     * When true, arrow and direction-digit keys consumed during battle query the state's bits and
     * may clear its cursor.
     */
    boolean canAutoPick = true;

    public static Image lastImage;
    public static Image exitImage;
    /**
     * Static overlays drawn over every screen by paint and answered by handleExitKeys; exitConfirm
     * comes first and exitPrompt second.
     */
    public static boolean exitPrompt = false;
    public static boolean exitConfirm = false;
    public static Image moreGameImage;
    /**
     * True while the splash or logo sequence is active; paint then draws the splash on top and
     * keyPressed forwards keys to the splash handlers.
     */
    public static boolean running = true;

    public static String resourcePrefix = "";
    public static int splashType;
    // {image index, background color (-1: none), duration in ms}
    public static int[][] splashTimings = {{0, 0, 1500},
    {1, 0, 1500}, {2, 16777215, 1500}, {3, 16777215, 1500}};
    /**
     * Built once when the class loads, while resourcePrefix is still empty, so later prefix
     * changes do not affect these paths.
     */
    public static String[] splashPaths = new String[]{resourcePrefix + "/title.png",
        resourcePrefix + "/xjoys.png", resourcePrefix + "/sp.png", resourcePrefix + "/cp.png"};
    public Image[] splashImgs;
    public long splashStart, splashNow;
    public int splashStep;
    public boolean splashLoaded;
    public boolean swapKeys;

    public static boolean soundOn = false;
    /**
     * Phases of the logo sequence in order: logoWaiting shows the game logo, soundPrompt asks
     * about sound, logoRunning plays logoScript.
     */
    public static boolean logoRunning = true, logoWaiting = true, soundPrompt = true;
    int logoW, logoH;
    int canvasW, canvasH;
    Player logoPlayer;
    Image logoPart51 = null, logoPart52 = null;
    Image bgImage = null;
    Image[] logoParts;
    Image gameLogo = null, soundAsk = null;
    long lastLogoTime = 0;
    /**
     * Minimum frame time for the logo animation, also used as the delay of most logoScript rows.
     */
    public static int frameMs = 40;
    public static int logoFrame = 0;

    /**
     * logoXs are the x centres of the three logo columns; logoYs are y offsets added to 100 when a
     * part is drawn; for image 5, paintLogo compares the offset with logoDims entries to choose
     * which part image to draw.
     */
    int[] logoXs = {35, 88, 140},
            logoYs = {16, 14, 5, 1, -3, -2, 2},
            logoOffsets = {16, 12, 2, -8, -12},
            logoDims = {18, 15, -2, 0};
    int logoBase = 72;
    // per frame: three {image index (-1: none, 5: special part), y offset} pairs, then the frame delay in ms
    int[][] logoScript = {
        {2, logoYs[6], 0, logoYs[6], 1, logoYs[6], 500},

        {2, logoYs[2], 0, logoYs[2], 1, logoYs[2], frameMs},
        {2, logoYs[1], 0, logoYs[1], 1, logoYs[1], frameMs},
        {2, logoYs[0], 0, logoYs[0], 1, logoYs[0], frameMs, 2},
        {-1, logoDims[0], -1, logoDims[0], -1, logoDims[0], frameMs},
        {-1, logoDims[0], 5, logoDims[0], -1, logoDims[0], frameMs},
        {-1, logoDims[0], 5, logoDims[1], -1, logoDims[0], frameMs},
        {-1, logoDims[0], 5, logoDims[2], -1, logoDims[0], frameMs},
        {-1, logoDims[0], 5, logoDims[3], -1, logoDims[0], frameMs},
        {-1, logoDims[0], 5, logoDims[0], -1, logoDims[0], frameMs},

        {-1, logoDims[0], 5, logoDims[1], 5, logoDims[0], frameMs, 1},
        {-1, logoDims[0], 5, logoDims[2], 5, logoDims[1], frameMs},

        {5, logoDims[0], 5, logoDims[3], 5, logoDims[2], frameMs},
        {5, logoDims[1], 5, logoDims[0], 5, logoDims[3], frameMs},
        {5, logoDims[2], 5, logoDims[1], 5, logoDims[0], frameMs},
        {5, logoDims[3], 5, logoDims[2], 5, logoDims[1], frameMs},
        {5, logoDims[0], 5, logoDims[3], 5, logoDims[2], frameMs},
        {5, logoDims[1], 5, logoDims[0], 5, logoDims[3], frameMs},
        {5, logoDims[2], 2, logoYs[0], 5, logoDims[0], frameMs},
        {5, logoDims[3], 2, logoYs[1], 5, logoDims[1], frameMs},
        {5, logoDims[0], 2, logoYs[2], 5, logoDims[2], frameMs},
        {5, logoDims[1], 2, logoYs[3], 5, logoDims[3], frameMs},
        {5, logoDims[2], 2, logoYs[4], 5, logoDims[0], frameMs},
        {5, logoDims[3], 2, logoYs[5], 5, logoDims[1], frameMs},

        {3, logoYs[0], 2, logoYs[6], 5, logoDims[2], frameMs},
        {3, logoYs[1], 2, logoYs[6], 5, logoDims[3], frameMs},
        {3, logoYs[2], 2, logoYs[6], 5, logoDims[0], frameMs},
        {3, logoYs[3], 2, logoYs[6], 5, logoDims[1], frameMs},
        {3, logoYs[4], 2, logoYs[6], 5, logoDims[2], frameMs},
        {3, logoYs[5], 2, logoYs[6], 5, logoDims[3], frameMs},

        {4, logoYs[0], 2, logoYs[6], 3, logoYs[6], frameMs},
        {4, logoYs[1], 2, logoYs[6], 3, logoYs[6], frameMs},
        {4, logoYs[2], 2, logoYs[6], 3, logoYs[6], frameMs},
        {4, logoYs[6], 2, logoYs[6], 3, logoYs[6], 1000}
    };

    /**
     * Reads the main resource in a fixed order, so every read here must stay in step with the file
     * layout: header int, offset rows, a skipped string, string table, layout and frame-count
     * tables, a skipped short array, the short table, frame data, then per-resource flags and
     * frame groups.
     */
    public GameCanvas() {
        try {
            setFullScreenMode(true);
            InputStream is = getClass().getResourceAsStream(mainResPath);
            DataInputStream dis = new DataInputStream(is);
            int packedParams = dis.readInt();
            // The top byte of the header gives the number of offset rows read just below.
            int screenMode = (packedParams >> 23 & 1) != 0 ? 1 : 0;
            resourceOffsets = new int[packedParams >> 24][];
            for (int i = 0; i < resourceOffsets.length; i++) {
                // Each row is a short length followed by that many ints; a row stored with length
                // zero becomes null.
                resourceOffsets[i] = (int[]) readArray(dis, 0, 1);
            }
            // Requires row 3 to be present, because its length fixes how many image ids exist.
            images = new Image[resourceOffsets[3].length];
            imageRefCounts = new byte[images.length];
            for (int i = 0; i < imageRefCounts.length; i++) {
                imageRefCounts[i] = 0;
            }

            // The string and the short array read below are consumed only to advance the stream to
            // the next table.
            dis.readUTF();
            strings = (String[]) readArray(dis, 0, 0);
            layoutTable = (int[]) readArray(dis, 0, 1);
            frameCountTable = (int[]) readArray(dis, 0, 1);
            readArray(dis, 0, 2);
            // Here the length is explicit: the stored count is doubled, so a stored 5 reads 10
            // ints and readArray does not read its own length prefix.
            shortTable = (int[]) readArray(dis, dis.readShort() << 1, 1);
            short frameCount = dis.readShort();
            frameData = new int[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                frameData[i] = (int[]) readArray(dis, 0, 1);
            }

            // The count is stored as a signed byte, so non-positive values are lifted by 256: a
            // stored 0x80 reads as -128 and becomes 128, and a stored 0 becomes 256.
            int resourceCount = dis.readByte();
            if (resourceCount <= 0) {
                resourceCount += 256;
            }
            resourceFlags = new int[resourceCount];
            animationFrames = new short[resourceCount][][];
            for (int i = 0; i < resourceCount; i++) {
                resourceFlags[i] = dis.readInt();
                // Each resource stores one signed byte with its group count, then that many
                // length-prefixed short arrays of frame ids.
                short frameGroups = dis.readByte();
                animationFrames[i] = new short[frameGroups][];
                for (int j = 0; j < frameGroups; j++) {
                    animationFrames[i][j] = (short[]) readArray(dis, 0, 2);
                }
            }

            dis.close();

            // The size is fixed before any pack loads or BattleScreen is built, so all later
            // layout uses 240 by 320.
            screenWidth = 240;
            screenHeight = 320;
            // screenState is still 0, so loadFrameData skips its progress step, which would call
            // renderer before run has created it; these calls load their images immediately.
            loadFrameData(18, logoSprites, true);
            loadFrameData(19, dialogSprites, true);
            loadFrameData(MODE_B, menuSprites, true);
            // A configuration that cannot be read asks CatMID to quit the application.
            if (!loadChannelConfig()) {
                CatMID.quitApp();
            }
            // Started last, because run reads resourceOffsets and the loaded sprite packs as soon
            // as it begins.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the channel configuration resource after unmasking it, field by field in stream order;
     * any exception, including a missing resource, is printed and turns into false.
     */
    public static boolean loadChannelConfig() {
        try {
            byte[] encrypted = decryptResource("".getClass().getResourceAsStream("/channel"));
            ByteArrayInputStream in = new ByteArrayInputStream(encrypted);
            DataInputStream dis = new DataInputStream(in);
            gameId = dis.readShort();
            hasMoreGame = dis.readByte() == 1;
            channelName = dis.readUTF();
            // The key and secret strings are present in the stream only when the flag byte just
            // read is 1.
            if (hasMoreGame) {
                channelKey = dis.readUTF();
                channelSecret = dis.readUTF();
            }
            storeUrl = dis.readUTF();
            // The stored URL is still read so the stream stays aligned, then a fixed address
            // replaces it.
            storeUrl = "http://portal.example/gamecms/go/jpgd";
            aboutText = dis.readUTF();
            separator = dis.readUTF();
            // The same pattern applies here: the stored separator is consumed and a single space
            // is used, which run appends to the help text.
            separator = " ";
            hasSplashIntro = dis.readByte() == 1;
            urlParts[0] = dis.readUTF();
            urlParts[1] = dis.readUTF();
            // Splash images are stored as a background colour int, a byte length int and the
            // encoded image bytes; with a count of zero or less none are read and splashImages
            // stays null.
            byte imgCount = dis.readByte();
            splashFrames = dis.readByte();
            if (imgCount > 0) {
                splashImages = new Image[imgCount];
                splashColors = new int[imgCount];
                for (int i = 0; i < imgCount; i++) {
                    splashColors[i] = dis.readInt();
                    int size = dis.readInt();
                    byte[] data = new byte[size];
                    dis.read(data);
                    splashImages[i] = Image.createImage(data, 0, size);
                }
            }
            publisher = dis.readUTF();
            gameVersion = dis.readUTF();
            channelType = dis.readByte();
            authKey = dis.readUTF();
            adsType = dis.readByte();
            adsMode = dis.readByte();
            platformId = dis.readUTF();
            hasExit = dis.readByte() == 1;
            dis.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the whole stream into memory in 2 KB chunks, then XORs byte i with key byte i mod the
     * key length; since XOR is its own inverse, the same routine both masks and unmasks.
     */
    private static byte[] decryptResource(InputStream in) throws IOException {
        byte[] key = "placeholderkey01".getBytes();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int read;
        // The loop ends when read returns -1 at the end of the stream.
        while ((read = in.read(buf)) > 0) {
            bos.write(buf, 0, read);
        }
        byte[] data = bos.toByteArray();
        bos.close();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }

    void confirmStage(boolean saveProgress) {
        if (saveProgress) {
            if (!state.gameCanvas.renderer.saveGame(stageIndex + 1)) {
                state.saveProgress();
                MenuController.attach(state).show(getResString(4, 5), null, 2);
            } else {
                state.saveProgress();
                MenuController.attach(state).show(getLine(strings[4], 4), null, 2);
            }
        } else {
            state.gameCanvas.renderer.saveGame(stageIndex + 1);
            state.saveProgress();
        }
    }

    /**
     * Injects a key as if it had just been pressed: with actionDelay and tapFlag cleared, the next
     * consumePendingKey call returns it.
     */
    void setPendingKey(int keyCode) {
        actionDelay = 0;
        tapFlag = 0;
        this.pendingAction = keyCode;
    }

    /**
     * Reads one array in the shared binary format: if size is not positive a short length prefix
     * is read first, then type 0 reads UTF strings, 1 ints, 2 shorts and 3 raw bytes; a
     * non-positive length or unknown type yields null.
     */
    protected static Object readArray(DataInputStream dataInputStream, int size, int type) {
        try {
            if (size <= 0) {
                size = dataInputStream.readShort();
            }
            if (size <= 0) {
                return null;
            }
            switch (type) {
                case 0: {
                    String[] strs = new String[size];
                    for (int i = 0; i < size; i++) {
                        strs[i] = dataInputStream.readUTF();
                    }
                    return strs;
                }
                case 1: {
                    int[] ints = new int[size];
                    for (int i = 0; i < size; i++) {
                        ints[i] = dataInputStream.readInt();
                    }
                    return ints;
                }
                case 2: {
                    short[] shorts = new short[size];
                    for (int i = 0; i < size; i++) {
                        shorts[i] = dataInputStream.readShort();
                    }
                    return shorts;
                }
                case 3: {
                    byte[] bytes = new byte[size];
                    dataInputStream.read(bytes);
                    return bytes;
                }
            }
        } catch (Throwable ex) {
            // Checked IOExceptions leave as unchecked throwables through rethrow, so callers need
            // no throws clause.
            throw rethrow(ex);
        }
        return null;
    }

    /**
     * Writes the format readArray reads: a short length then the elements; null becomes length 0,
     * which readArray turns back into null.
     */
    protected static void writeArray(DataOutputStream dataOutputStream,
            Object object, int type) {
        try {
            if (object == null) {
                dataOutputStream.writeShort(0);
                return;
            }
            switch (type) {
                case 0: {
                    String[] strs = (String[]) object;
                    dataOutputStream.writeShort(strs.length);
                    for (int i = 0; i < strs.length; i++) {
                        dataOutputStream.writeUTF(strs[i]);
                    }
                    break;
                }
                case 1: {
                    int[] ints = (int[]) object;
                    dataOutputStream.writeShort(ints.length);
                    for (int i = 0; i < ints.length; i++) {
                        dataOutputStream.writeInt(ints[i]);
                    }
                    break;
                }
                case 2: {
                    short[] shorts = (short[]) object;
                    dataOutputStream.writeShort(shorts.length);
                    for (int i = 0; i < shorts.length; i++) {
                        dataOutputStream.writeShort(shorts[i]);
                    }
                    break;
                }
                case 3: {
                    byte[] bytes = (byte[]) object;
                    dataOutputStream.writeShort(bytes.length);
                    dataOutputStream.write(bytes);
                    break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Reads or writes one field of a row in a vector built by loadTextData: element 1 holds one
     * descriptor per field, and row r occupies elements 2r + 2 (strings) and 2r + 3 (ints).
     * Missing rows or fields return 0, as do writes and string reads.
     */
    static int accessPackedField(Vector dataVector, int rowIndex, int fieldId,
            int writeValue, String[] writeStrings, boolean isWriteMode) {
        int ofs = rowIndex * 2 + 2;
        if (ofs + 1 >= dataVector.size()) {
            return 0;
        }
        int[] toc = (int[]) dataVector.elementAt(1);
        if (fieldId >= toc.length) {
            return 0;
        }
        // Descriptor bytes from low to high: type (0 means string), array index, bit shift, bit
        // width; for example index 3, shift 4, width 3 selects bits 4 to 6 of ints[3].
        int packedDesc = toc[fieldId];
        int arrIdx = packedDesc >> 8 & 0xff;
        int bitShift = packedDesc >> 16 & 0xff;
        int bitMask = packedDesc >> 24 & 0xff; // bit width, 32 or more means a whole int
        // String fields pass their value through writeStrings[0] in both directions; nothing
        // happens when that array is null.
        if ((packedDesc & 0xff) == 0) {
            if (writeStrings != null) {
                if (isWriteMode) {
                    ((String[]) dataVector.elementAt(ofs))[arrIdx] = writeStrings[0];
                } else {
                    writeStrings[0] = ((String[]) dataVector
                            .elementAt(ofs))[arrIdx];
                }
            }
        } else {
            int[] storedValues = (int[]) dataVector.elementAt(ofs + 1);
            if (isWriteMode) {
                if (bitMask >= 32) {
                    storedValues[arrIdx] = writeValue;
                } else {
                    // Clears the field's bits and ORs in the low bits of the new value: stored 176
                    // with shift 4, width 3 and value 5 becomes 176 & ~112 = 128, then 128 | 80 =
                    // 208.
                    int maskWidth = (1 << bitMask) - 1;
                    int extractedBits = writeValue & maskWidth;
                    storedValues[arrIdx] &= ~(maskWidth << bitShift);
                    storedValues[arrIdx] |= extractedBits << bitShift;
                }
            } else {
                // The arithmetic shift is followed by the width mask: 208 >> 4 = 13, 13 & 7 = 5;
                // at width 32 or more the shifted word is returned unmasked.
                int results = storedValues[arrIdx] >> bitShift;
                if (bitMask < 32) {
                    results &= (1 << bitMask) - 1;
                }
                return results;
            }
        }
        return 0;
    }

    /**
     * mode & 1: increment reference counts, else decrement them;
     * mode & 2: drop unreferenced images and load the referenced ones that are missing
     */
    void updateImageCache(short[] imageIds, int mode) {
        // A null id list skips counting but still allows the purge and load pass.
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; i++) {
                short imgIdx = imageIds[i];
                // Ids outside the image table are ignored instead of failing.
                if (imgIdx < 0 || imgIdx >= images.length) {
                    continue;
                }
                if ((mode & 1) != 0) {
                    imageRefCounts[imgIdx]++;
                } else {
                    imageRefCounts[imgIdx]--;
                }
            }
        }
        // First pass drops every image whose count is not positive and counts the referenced ones
        // still missing, so memory is freed before new images load.
        if ((mode & 2) != 0) {
            int missingCount = 0;
            for (int i = 0; i < imageRefCounts.length; i++) {
                if (imageRefCounts[i] <= 0) {
                    images[i] = null;
                } else if (images[i] == null) {
                    missingCount++;
                }
            }
            System.gc();
            if (missingCount > 0) {
                int loadedCount = 0;
                // Maps the images loaded onto the remaining progress range: at 40 percent with
                // three missing images the bar goes 60, 80, 100; starting idle at -1 it first
                // jumps to 1 and then runs 1 + 99 * loaded / missing.
                int startProgress = 100 - loadProgress;
                try {
                    for (int idx = 0; idx < imageRefCounts.length; idx++) {
                        if (imageRefCounts[idx] > 0 && images[idx] == null) {
                            images[idx] = Image.createImage("/" + idx + ".png");
                            System.gc();
                            loadedCount++;
                            if (screenState >= 1 && showProgress) {
                                if (loadProgress == -1) {
                                    loadProgress = 1;
                                    renderer.fadeOut(0);
                                    startProgress = 100 - loadProgress;
                                }
                                loadProgress = (byte) (100 - startProgress + startProgress
                                        * loadedCount / missingCount);
                                repaintNow();
                            }
                        }
                    }
                    // Once loading ends, progress returns to the idle value -1 unless progressDone
                    // asks to keep the loading screen.
                    if (loadProgress >= 0 && showProgress && !progressDone) {
                        loadProgress = -1;
                        repaintNow();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        System.gc();
    }

    /**
     * Lowers (mode 0) or lowers and purges (mode 2) the counts of the image list held in element
     * 0, then empties the vector, so drawVectorSprite draws nothing from it until it is loaded
     * again.
     */
    void releaseImages(Vector resourceVector, int mode) {
        if (resourceVector.size() > 0) {
            updateImageCache((short[]) resourceVector.elementAt(0),
                    mode);
        }
        System.gc();
        resourceVector.removeAllElements();
    }

    /**
     * Seeks to pack packIndex in the UI resource, stores its image-id list as element 0 and
     * frame-id list as element 1, then raises the image counts. With isNormalMode the images load
     * at once (mode 3); otherwise only the counts rise and the images wait for the next mode-2
     * pass.
     */
    boolean loadFrameData(int packIndex, Vector resourceVector,
            boolean isNormalMode) {
        // Releasing first keeps counts balanced when a vector is refilled, since the same pack's
        // ids are counted again below.
        releaseImages(resourceVector, 0);
        InputStream is = getClass().getResourceAsStream(uiResPath);
        DataInputStream dis = new DataInputStream(is);
        short[] imgList = null;
        try {
            try {
                dis.skip(resourceOffsets[4][packIndex]); // 加载指定索引包的数据
                imgList = (short[]) readArray(dis, 0, 2);
                short[] frameList = (short[]) readArray(dis, 0, 2);
                resourceVector.addElement(imgList);
                resourceVector.addElement(frameList);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The +5 step only happens on a visible loading screen without a flash and only while
            // it stays below 100, so 94 becomes 99 but 95 is left alone.
            if (screenState >= 1 && showProgress && flashMode == -1
                    && loadProgress + 5 < 100) {
                if (loadProgress == -1) {
                    loadProgress = 1;
                    renderer.fadeOut(0);
                }
                loadProgress += 5;
                pause(10);
                repaintNow();
            }
            dis.close();
            // In run the packs loaded with false only raise counts, and the final call for pack 7
            // with true then loads every referenced image in a single pass.
            updateImageCache(imgList, isNormalMode ? 3 : 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Builds the vector layout accessPackedField expects: element 0 the field names, element 1 the
     * field descriptors, then a String array and an int array for each data row. The local strings
     * array hides the field of the same name, which stays untouched.
     */
    boolean loadTextData(int packIndex, Vector vector) {
        vector.removeAllElements();
        InputStream is = getClass().getResourceAsStream(dataSetPath);
        DataInputStream dis = new DataInputStream(is);
        String[] strings = null;
        int[] ints = null;
        try {
            try {
                dis.skip(resourceOffsets[1][packIndex]);
                short headerCount = dis.readShort(); // 表头数
                short dataCount = dis.readShort(); // 数据条数
                strings = (String[]) readArray(dis, headerCount, 0);
                ints = (int[]) readArray(dis, headerCount, 1);
                vector.addElement(strings);
                vector.addElement(ints);
                // Every row has the same number of string and int columns, read once here before
                // the rows.
                short strCount = dis.readShort(); // String列表数
                short intCount = dis.readShort(); // int列表数
                for (int i = 0; i < dataCount; i++) {
                    strings = new String[strCount];
                    for (int j = 0; j < strCount; j++) {
                        strings[j] = dis.readUTF();
                    }
                    vector.addElement(strings);
                    ints = new int[intCount];
                    for (int j = 0; j < intCount; j++) {
                        ints[j] = dis.readInt();
                    }
                    vector.addElement(ints);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Draws one frame of a frame-id list at a screen point; index wraps modulo the list length, so
     * with four frames and tickCount / 3 = 10 frame 2 is shown. A negative skipMask draws every
     * part, otherwise only the part with that number.
     */
    void drawSprite(Graphics g, short[] spriteIds, int screenX, int screenY,
            int index, int skipMask, short[] clipRect) {
        index %= spriteIds.length;
        int[] parts = frameData[spriteIds[index]];
        for (int i = 0; i < parts.length; i++) {
            if (skipMask < 0 || i == skipMask) {
                // Parts with the top bit set carry tags rather than images (see getFrameTag) and
                // are skipped.
                if (parts[i] >> 31 == 0) {
                    // Bits 20 to 30 select the image, bits 10 to 19 and 0 to 9 hold x and y
                    // offsets biased by 512, giving -512 to 511: 0x3801F6 decodes to image 3, dx
                    // 0, dy 502 - 512 = -10.
                    int imgIdx = parts[i] >> 20 & 0x7ff;
                    int dx = (parts[i] >> 10 & 0x3ff) - 512;
                    int dy = (parts[i] & 0x3ff) - 512;
                    renderer.drawSprite(g, imgIdx, screenX + dx, screenY + dy,
                            clipRect, 0, screenWidth, screenHeight);
                }
            }
        }
    }

    /**
     * Draws from the frame list stored at element 1 by loadFrameData; vectors with fewer than two
     * elements, such as ones emptied by releaseImages, draw nothing.
     */
    void drawVectorSprite(Graphics g, Vector vector, int x, int y, int frame,
            int maskPart, short[] clip) {
        if (vector.size() < 2) {
            return;
        }
        short[] sprites = (short[]) vector.elementAt(1);
        drawSprite(g, sprites, x, y, frame, maskPart, clip);
    }

    /**
     * Rectangles are {left, top, right, bottom}; b is overwritten with the overlap and false means
     * it is empty. For a {0,0,100,50} and b {80,40,200,90}, b becomes {80,40,100,50}; on an early
     * false b is only partly updated.
     */
    static boolean intersectRect(short[] a, short[] b) {
        b[0] = (short) Math.max(a[0], b[0]);
        b[2] = (short) Math.min(a[2], b[2]);
        if (b[2] <= b[0]) {
            return false;
        }
        b[1] = (short) Math.max(a[1], b[1]);
        b[3] = (short) Math.min(a[3], b[3]);
        if (b[3] <= b[1]) {
            return false;
        }
        return true;
    }

    /**
     * Replaces %0 to %9 with the matching parameter, dropping indexes past the array or null
     * entries: "%0 got %1" with {"A","5"} gives "A got 5"; only one digit is read, so %12 becomes
     * parameter 1 followed by 2.
     */
    String formatString(String fmt, String[] params) {
        String result = "";
        for (int i = 0; i < fmt.length(); i++) {
            char ch = fmt.charAt(i);
            if (ch == '%') {
                i++;
                ch = fmt.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    int paramIdx = ch - '0';
                    if (paramIdx < params.length && params[paramIdx] != null) {
                        result += params[paramIdx];
                    }
                } else {
                    fmt += ch;
                }
            } else {
                result += ch;
            }
        }
        return result;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each loop step is on screen
     * before the thread pauses.
     */
    void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Thread.sleep is static, so this pauses whichever thread calls it, which in practice is the
     * game thread.
     */
    void pause(int ms) {
        try {
            gameThread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative line index returns the whole entry of the string table; an out-of-range table
     * index returns null.
     */
    String getResString(int textType, int idx) {
        if (textType < 0 || textType >= strings.length) {
            return null;
        }
        if (idx < 0) {
            return strings[textType];
        }
        return getLine(strings[textType], idx);
    }

    /**
     * Returns the zero-based line of a newline-separated text, or an empty string past the end:
     * for "a\nb\nc", index 1 gives "b" and index 5 gives "".
     */
    String getLine(String text, int idx) {
        while (text.length() > 0) {
            int pos = text.indexOf('\n');
            String line;
            if (pos < 0) {
                line = text;
                text = "";
            } else {
                line = text.substring(0, pos);
                text = text.substring(pos + 1);
            }
            if (idx <= 0) {
                return line;
            }
            idx--;
        }
        return "";
    }

    /**
     * Markup characters take no width: '&', '*' and the character right after '&' are skipped, so
     * "a&rb" measures as "ab"; null measures 0.
     */
    int measureText(String txt) {
        if (txt == null) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < txt.length(); i++) {
            if (txt.charAt(i) == '&' || txt.charAt(i) == '*'
                    || (i > 0 && txt.charAt(i - 1) == '&')) {
                continue;
            }
            w += font.stringWidth("" + txt.charAt(i));
        }
        return w;
    }

    /**
     * Breaks text into lines no wider than maxWidth: '\n' and '$' force a break, and a character
     * that would reach maxWidth starts the next line. rowSpace is extra width charged to the first
     * line only, and with skipMarkup the widths of markup characters are taken back out.
     */
    String[] wrapText(String paragraph, int maxWidth, boolean skipMarkup,
            int rowSpace, boolean exactWidth) {
        Vector resultLines = new Vector();
        int paragraphLength = paragraph.length();
        String currentLine = "";
        int spacer = 0;
        int currentW = 0;
        for (int charIdx = 0; charIdx < paragraphLength; charIdx++) {
            char ch = paragraph.charAt(charIdx);
            // Consecutive break characters produce empty lines, because the current line is pushed
            // even when empty.
            if (ch == '\n' || ch == '$') {
                currentW = 0;
                spacer = 0;
                resultLines.addElement(currentLine);
                currentLine = "";
                continue;
            }
            if (skipMarkup) {
                if (ch == '&' || ch == '*'
                        || (charIdx > 0 && paragraph.charAt(charIdx - 1) == '&')) {
                    spacer += font.stringWidth(String.valueOf(ch));
                }
            }
            String testStr = currentLine + ch;
            // Exact mode measures the whole candidate string; the other mode sums widths, using
            // the font height for characters outside 1 to 0x7D so wide glyphs count as square.
            if (exactWidth) {
                if (font.stringWidth(testStr) - spacer + rowSpace >= maxWidth) {
                    rowSpace = 0;
                    spacer = 0;
                    resultLines.addElement(currentLine);
                    currentLine = "" + ch;
                } else {
                    currentLine = testStr;
                }
            } else {
                int charW = ch > 0x00 && ch < 0x7e ? font.charWidth(ch) : font.getHeight();
                currentW += charW;
                // With maxWidth 30 and 10-pixel characters, "abcd" runs 10, 20, 30, pushes "ab" at
                // 30 and restarts at 10 with "c", giving {"ab","cd"}.
                if (currentW - spacer + rowSpace >= maxWidth) {
                    rowSpace = 0;
                    currentW = charW;
                    spacer = 0;
                    resultLines.addElement(currentLine);
                    currentLine = "" + ch;
                } else {
                    currentLine = testStr;
                }
            }
        }
        if (currentLine.length() > 0) {
            resultLines.addElement(currentLine);
        }
        String[] wrappedArray = new String[resultLines.size()];
        for (int i = 0; i < resultLines.size(); i++) {
            wrappedArray[i] = (String) resultLines.elementAt(i);
        }
        resultLines.removeAllElements();
        return wrappedArray;
    }

    /**
     * Splits on a separator, but stops as soon as the separator is at position 0, so an empty
     * token ends the split and the rest stays one token: "a\n\nb" gives {"a", "\nb"}.
     */
    static String[] splitString(String text, char sep) {
        Vector tokens = new Vector();
        int pos;
        while (true) {
            pos = text.indexOf(sep);
            if (pos <= 0) {
                break;
            }
            tokens.addElement(text.substring(0, pos));
            text = text.substring(pos + 1);
        }
        tokens.addElement(text);
        String[] result = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            result[i] = (String) tokens.elementAt(i);
        }
        tokens.removeAllElements();
        return result;
    }

    /**
     * Style 0 casts one shadow down and right; any other style casts two, one pixel down and one
     * pixel right, before the main text, leaving the Graphics colour set to mainColor.
     */
    static void drawOutlinedText(String txt, int posX, int posY, Graphics g,
            int mainColor, int shadowColor, int style, int anchor) {
        if (style == 0) {
            g.setColor(shadowColor);
            g.drawString(txt, posX + 1, posY + 1, anchor);
            g.setColor(mainColor);
            g.drawString(txt, posX, posY, anchor);
        } else {
            g.setColor(shadowColor);
            g.drawString(txt, posX, posY + 1, anchor);
            g.drawString(txt, posX + 1, posY, anchor);
            g.setColor(mainColor);
            g.drawString(txt, posX, posY, anchor);
        }
    }

    /**
     * Draws text with a vertical colour gradient: it draws the whole string in the top colour,
     * then redraws it GLOW_STEPS + 1 times, each pass clipped to start one pixel lower with a
     * colour closer to the bottom one, so lower rows end in later colours.
     */
    void drawGradientText(String txt, int posX, int posY, Graphics g,
            int mainColor, int lightColor, int anchor, boolean border,
            int randMax) {
        int txtWidth = font.stringWidth(txt);
        int txtHeight = font.getHeight();
        int txtX = 0;
        int txtY = 0;
        // The offsets turn the anchor into a clip origin: 17 is HCENTER|TOP, 20 is LEFT|TOP and 33
        // is HCENTER|BOTTOM in the MIDP Graphics constants.
        if (anchor == 17) {
            txtX = -txtWidth / 2;
        } else if (anchor == 20) {
            ;
        } else if (anchor == 33) {
            txtY = -txtHeight;
        }
        if (border) {
            g.setColor(mainColor);
            g.drawString(txt, posX + 1, posY + 1, anchor);
            g.drawString(txt, posX - 1, posY - 1, anchor);
            g.drawString(txt, posX + 1, posY, anchor);
        }

        int topColor = 0, btmColor = 0;
        // Values of lightColor other than 1 to 3 leave both colours 0, giving black text.
        switch (lightColor) {
            case 1:
                topColor = 16248807;
                btmColor = 16273424;
                break;
            case 2:
                topColor = 16774961;
                btmColor = 16757289;
                break;
            case 3:
                topColor = 16774961;
                btmColor = 16757289;
                break;
        }
        int[] startColors = new int[6];
        int[] endColors = new int[3];
        startColors[0] = (topColor & 0xff0000) >> 16;
        startColors[1] = (topColor & 0x00ff00) >> 8;
        startColors[2] = topColor & 0x0000ff;
        startColors[3] = (btmColor & 0xff0000) >> 16;
        startColors[4] = (btmColor & 0x00ff00) >> 8;
        startColors[5] = btmColor & 0x0000ff;

        // A non-negative randMax scales all six channels by randMax / 10 after clamping to 10, so
        // 5 halves the brightness and -1 leaves the colours unchanged.
        if (randMax >= 0) {
            if (randMax > 10) {
                randMax = 10;
            }
            for (int i = 0; i < 6; i++) {
                startColors[i] = startColors[i] * (randMax % 11) / 10;
            }
        }
        g.setColor(startColors[0], startColors[1], startColors[2]);
        g.drawString(txt, posX, posY, anchor);
        for (int i = 0; i <= GLOW_STEPS; i++) {
            for (int j = 0; j < 3; j++) {
                endColors[j] = startColors[j] + (startColors[j + 3] - startColors[j]) * i / GLOW_STEPS;
            }
            g.setClip(posX + txtX, posY + txtY + fontSpacing + i, txtWidth, txtHeight - fontSpacing + i);
            g.setColor(endColors[0], endColors[1], endColors[2]);
            g.drawString(txt, posX, posY, anchor);
        }
        // The clip is reset to the whole screen, not to whatever clip the caller had set.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tiles a panel from sprite parts clipped to the panel: mode 9 draws part 7 of the bar pack
     * once; other modes draw part 30 + mode every 32 pixels across, for example 200 / 32 + 1 = 7
     * columns at width 200.
     */
    void drawPanel(Graphics g, int panelX, int panelY, int panelW, int panelH,
            int mode) {
        short[] clip = new short[]{
            (short) panelX, (short) panelY,
            (short) (panelX + panelW), (short) (panelY + panelH)};
        int w = panelW / 32 + 1;
        int h = 0;
        if (mode == 9) {
            drawVectorSprite(g, barSprites, panelX, panelY, 0, 7, clip);
        } else {
            // Only modes 0 and 1 extend below 70 pixels, adding rows of part 37 + mode; a
            // 130-pixel panel gets (130 - 70) / 30 + 1 = 3 rows.
            if (mode <= 1 && panelH > 70) {
                h = (panelH - 70) / 30 + 1;
            }
            for (int x = 0; x < w; x++) {
                drawVectorSprite(g, spriteSheet, panelX + x * 32, panelY, 0,
                        30 + mode, clip);
                for (int y = 0; y < h; y++) {
                    drawVectorSprite(g, spriteSheet, panelX + x * 30, panelY + 70 + y * 32, 0,
                            37 + mode, clip);
                }
            }
        }
    }

    /**
     * Resetting the counter lets drawBackdropOnce draw once more in the current frame.
     */
    void setBackdropMode(int v) {
        state.backdropMode = (byte) v;
        state.backdropCount = 0;
    }

    /**
     * The counter rises on every call and paint zeroes it each frame, so the dim overlay is drawn
     * at most once per frame however many frames are stacked, and not at all in mode 0.
     */
    void drawBackdropOnce(Graphics g, int alpha) {
        state.backdropCount++;
        if ((state.backdropCount > 1) || (state.backdropMode == 0)) {
            return;
        }
        drawColorRect(g, alpha, 0x000000, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The alpha goes into the top byte of an ARGB value, so 100 with black becomes 0x64000000;
     * values outside 0 to 255 draw nothing.
     */
    void drawColorRect(Graphics g, int alpha, int color, int x, int y, int w, int h) {
        if (alpha < 0 || alpha > 255) {
            return;
        }
        renderer.fillColorRect(g, x, y, w, h, alpha << 24 | color);
    }

    /**
     * Draws a page frame with a dimmed backdrop and a border style chosen by dialogType.
     *
     * @param g Graphics context for rendering
     * @param dialogType 0: no border, 1: framed body with button strip,
     * 2: double border, 3: framed body only
     * @param borderThickness vertical offset added to y
     * @param extraH further vertical offset added to y
     * @param x Left x position of dialog
     * @param y Top y position of dialog
     * @param w Width of dialog
     * @param h Height of dialog
     * @param structure unused
     * @param fillBg whether the body of type 1 is filled with the tiled panel
     */
    public void drawPageFrame(Graphics g, int dialogType,
            int borderThickness, int extraH, int x, int y, int w, int h, short[] structure,
            boolean fillBg) {
        // Dims the screen behind the page once per frame, then draws parts 24 to 27 of frame 4 of
        // the shared sprite sheet at the page origin.
        drawBackdropOnce(g, 100);

        for (int i = 24; i <= 27; i++) {
            drawVectorSprite(g, spriteSheet, x, y, 4, i, null);
        }

        if (dialogType != 0) {
            if (dialogType == 1) {
                // Type 1 insets the body 15 pixels on each side and shortens it by the button
                // strip plus 15; at width 200 the body is 170 wide starting at x + 15, with the
                // strip below it.
                int borderOffset = 30;
                int detailX = 15;
                drawFrameEdge(g, x + borderOffset / 2, (y + borderThickness) + extraH, w - borderOffset,
                        (h - buttonHeight) - detailX, 1, true);
                if (fillBg) {
                    drawPanel(g, x + sidePad, ((y + borderThickness) + extraH) + innerPad, w - sidePad * 2, h - buttonHeight - innerPad * 2, 0);
                } else {
                    g.setColor(15447671);
                    g.fillRect(x + borderOffset / 2 + 3, ((y + borderThickness) + extraH) + 3, w - borderOffset - 6, ((h - buttonHeight) - 6) - detailX);
                }
                int btnBorderOffset = 30;
                g.setColor(15447671);
                g.fillRect(x + btnBorderOffset / 2, (((y + borderThickness) + extraH) + h) - buttonHeight - detailX + 5, w - btnBorderOffset, buttonHeight);
                drawFrameEdge(g, x + btnBorderOffset / 2, (((y + borderThickness) + extraH) + h) - buttonHeight - detailX + 5, w - btnBorderOffset, buttonHeight, 1, true);
            } else if (dialogType == 2) {
                drawFrameEdge(g, x, y + borderThickness + extraH, w, h, 0, true);
            } else if (dialogType == 3) {
                int borderOffset = 30;
                int detailX = 15;
                drawFrameEdge(g, x + borderOffset / 2, (y + borderThickness) + extraH, w - borderOffset, (h - buttonHeight) - detailX, 1, true);
                g.setColor(15447671);
                g.fillRect(x + borderOffset / 2 + 3, ((y + borderThickness) + extraH) + 3, w - borderOffset - 6, ((h - buttonHeight) - 6) - detailX);
            }
        }
    }

    /**
     * bgType 0 or more tiles a panel, a negative value fills with bgColor; highlight 0 and 4 draw
     * corner-free frames, 1 a single one-pixel rectangle, 2 and 3 frames with corner pieces, and
     * other values no border.
     */
    public void drawButtonBox(Graphics g, int x, int y, int w, int h, int bgType, int bgColor, int highlight) {
        // Draw background based on mode
        if (bgType >= 0) {
            drawPanel(g, x, y, w, h, bgType); // Panel mode with a tile pattern
        } else {
            g.setColor(bgColor); // Fill with color
            g.fillRect(x, y, w, h);
        }
        // Draw outer border(s)
        if (highlight == 0) {
            drawFrameEdge(g, x, y, w, h, 1, false);
        } else if (highlight == 1) {
            g.setColor(16774054);
            g.drawRect(x - 1, y - 1, w, h);
        } else if (highlight == 2) {
            drawFrameEdge(g, x, y, w, h, 2, true);
        } else if (highlight == 3) {
            drawFrameEdge(g, x, y, w, h, 1, true);
        } else if (highlight == 4) {
            drawFrameEdge(g, x, y, w, h, 2, false);
        }
    }

    /**
     * Draws four nested one-pixel rectangles from one pixel outside the box inward, using
     * bevelColors for highlight 0 and 2 or borderColors for 1 and 3, plus corner sprites when
     * cutoutRect is set; other highlight values draw nothing.
     */
    void drawFrameEdge(Graphics g, int x, int y, int w, int h, int highlight, boolean cutoutRect) {
        // drawRect covers width + 1 pixels, so one is taken off to keep the frame inside w by h,
        // and the corner sprites land on the last pixel.
        w = w - 1;
        h = h - 1;
        if (highlight == 0 || highlight == 2) {
            g.setColor(bevelColors[3]);
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
            g.setColor(bevelColors[2]);
            g.drawRect(x, y, w, h);
            g.setColor(bevelColors[1]);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(bevelColors[0]);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
            if (cutoutRect) {
                drawVectorSprite(g, spriteSheet, x, y, 0, 8, null);
                drawVectorSprite(g, spriteSheet, x + w, y, 0, 9, null);
                drawVectorSprite(g, spriteSheet, x + w, y + h, 0, 10, null);
                drawVectorSprite(g, spriteSheet, x, y + h, 0, 11, null);
            }
        } else if (highlight == 1 || highlight == 3) {
            g.setColor(borderColors[3]);
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
            g.setColor(borderColors[2]);
            g.drawRect(x, y, w, h);
            g.setColor(borderColors[1]);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(borderColors[0]);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
            if (cutoutRect) {
                drawVectorSprite(g, spriteSheet, x, y, 0, 12, null);
                drawVectorSprite(g, spriteSheet, x + w, y, 0, 13, null);
                drawVectorSprite(g, spriteSheet, x + w, y + h, 0, 14, null);
                drawVectorSprite(g, spriteSheet, x, y + h, 0, 15, null);
            }
        }
    }

    /**
     * Builds a framed panel from sprite pieces: fill or pattern, one rectangle per depth colour
     * moving inward, optional side pieces, corner pieces and a bottom edge. Only the first two
     * entries of each bounds array, width and height, are used, and a disabled piece counts as 0
     * by 0.
     */
    void drawPanelBox(Graphics g, int x, int y, int w, int h, int baseColor,
            int[] depthColors, boolean drawHeader, boolean drawFooter, boolean drawLeft, boolean drawRight) {
        int depthCount = depthColors.length;
        short[] clip = null;
        short[] topFrameDims;
        if (drawLeft) {
            topFrameDims = renderer.getBounds(null, spriteSheet, screenWidth / 2, screenHeight / 2, 0, 45);
        } else {
            topFrameDims = new short[]{0, 0};
        }
        short[] botFrameDims;
        if (drawHeader) {
            botFrameDims = renderer.getBounds(null, spriteSheet, screenWidth / 2, screenHeight / 2, 0, 41);
        } else {
            botFrameDims = new short[]{0, 0};
        }
        short[] midFrameDims;
        if (drawRight) {
            midFrameDims = renderer.getBounds(null, spriteSheet, screenWidth / 2, screenHeight / 2, 0, 49);
        } else {
            midFrameDims = new short[]{0, 0};
        }

        int lineCount0 = 0, lineCount2 = 0;
        if (drawLeft) {
            clip = new short[]{
                (short) (x + 1), (short) (y + 1),
                (short) (w - 2 + (x + 1)), (short) (y + 1 + (h - 2))
            };
            // Side pieces fill the height left between the corners: height 120, corner height 20
            // and piece height 16 give 80 / 16 + 1 = 6 pieces.
            lineCount0 = (h - botFrameDims[1] * 2) / topFrameDims[1] + 1;
        }
        if (drawRight) {
            lineCount2 = (w - botFrameDims[0] * 2) / midFrameDims[0] + 1;
        }
        // 0x00FF00FF is a sentinel colour that selects the tiled pattern instead of a solid fill.
        if (baseColor != 0x00ff00ff) {
            g.setColor(baseColor);
            g.fillRect(x, y, w, h);
        } else {
            drawPattern(g, x, y, w, h, 0);
        }
        for (int i = 0; i < depthCount; i++) {
            g.setColor(depthColors[i]);
            g.drawRect(x + i, y + i, w - i * 2, h - i * 2);
        }
        if (drawLeft) {
            for (int x0 = 0; x0 < lineCount0; x0++) {
                drawVectorSprite(g, spriteSheet, x + topFrameDims[0] / 2,
                        y + botFrameDims[1] + botFrameDims[1] / 2 + x0 * topFrameDims[1], 0, 45, clip);
                drawVectorSprite(g, spriteSheet, x + w - topFrameDims[0] / 2,
                        y + botFrameDims[1] + botFrameDims[1] / 2 + x0 * topFrameDims[1], 0, 46, clip);
            }
        }
        if (drawRight) {
            for (int x0 = 0; x0 < lineCount2; x0++) {
                drawVectorSprite(g, spriteSheet, x + topFrameDims[0] / 2,
                        y + botFrameDims[1] + botFrameDims[1] / 2 + x0 * topFrameDims[1], 0, 49, null);
                drawVectorSprite(g, spriteSheet, x + w - topFrameDims[0] / 2,
                        y + botFrameDims[1] + botFrameDims[1] / 2 + x0 * topFrameDims[1], 0, 50, null);
            }
        }
        if (drawHeader) {
            drawVectorSprite(g, spriteSheet, x + botFrameDims[0] / 2, y + botFrameDims[1] / 2, 0, 41, null);
            drawVectorSprite(g, spriteSheet, x + w - botFrameDims[0] / 2, y + botFrameDims[1] / 2, 0, 42, null);
            drawVectorSprite(g, spriteSheet, x + w - botFrameDims[0] / 2, y + h - botFrameDims[1] / 2 + 1, 0, 43, null);
            drawVectorSprite(g, spriteSheet, x + botFrameDims[0] / 2, y + h - botFrameDims[1] / 2 + 1, 0, 44, null);
        }
        if (drawFooter) {
            // The bottom edge is raised by the number of depth rectangles so it sits inside them.
            drawPanelEdge(g, x, y, w, h, depthCount);
        }
    }

    /**
     * Tiles part mode + 39 over the rectangle, clipped one pixel inside it, with one extra row so
     * the bottom is covered: width 100 with 16-pixel tiles gives 92 / 16 + 1 = 6 columns.
     */
    void drawPattern(Graphics g, int x, int y, int w, int h, int mode) {
        short[] frameDims = renderer.getBounds(null, spriteSheet, screenWidth / 2, screenHeight / 2, 0, mode + 39);
        int xCount = (w - 8) / frameDims[0] + 1;
        int yCount = (h - 8) / frameDims[1] + 2;
        short[] clip = new short[]{
            (short) (x + 1), (short) (y + 1),
            (short) (w - 2 + (x + 1)), (short) (y + 1 + (h - 2))
        };
        for (int i = 0; i < xCount; i++) {
            for (int j = 0; j < yCount; j++) {
                drawVectorSprite(g, spriteSheet,
                        x + i * frameDims[0], y + j * frameDims[1], 0, mode + 39, clip);
            }
        }
    }

    /**
     * Draws parts 47 and 48 at the same spot, centred horizontally and bottom-aligned, lifted by
     * lift pixels.
     */
    void drawPanelEdge(Graphics g, int x, int y, int w, int h, int lift) {
        short[] frameDims = renderer.getBounds(null, spriteSheet, screenWidth / 2, screenHeight / 2, 0, 47);
        drawVectorSprite(g, spriteSheet, x + w / 2, y + h - frameDims[1] / 2 - lift, 0, 47, null);
        drawVectorSprite(g, spriteSheet, x + w / 2, y + h - frameDims[1] / 2 - lift, 0, 48, null);
    }

    /**
     * Lays a left cap, repeated middle pieces and a right cap of frame 2 of the bar pack along the
     * screen bottom; with width 240, 20-pixel caps and 30-pixel middles it draws 200 / 30 + 1 = 7
     * middles.
     */
    void drawBottomBar(Graphics g) {
        short[] frameDims0 = renderer.getBounds(null, barSprites, screenWidth / 2, screenHeight / 2, 2, 0);
        short[] frameDims1 = renderer.getBounds(null, barSprites, screenWidth / 2, screenHeight / 2, 2, 1);
        short[] frameDims2 = renderer.getBounds(null, barSprites, screenWidth / 2, screenHeight / 2, 2, 2);
        int xCount = (screenWidth - frameDims0[0] - frameDims2[0]) / frameDims1[0];
        drawVectorSprite(g, barSprites, frameDims0[0] / 2, screenHeight - frameDims0[1] / 2, 2, 0, null);
        for (int x = 0; x < xCount + 1; x++) {
            drawVectorSprite(g, barSprites, frameDims0[0] + x * frameDims1[0], screenHeight - frameDims1[1] / 2, 2, 1, null);
        }
        drawVectorSprite(g, barSprites, screenWidth - frameDims2[0] / 2, screenHeight - frameDims2[1] / 2, 2, 2, null);
    }

    void drawSlider(Graphics g, int trend, int from, int x, int y, int w,
            int h) {
        short[] frameDims = renderer.getBounds(null, spriteSheet, screenWidth / 2, screenHeight / 2, 4, 1);
        int textX, iconX;
        textX = x - 11;
        // Arrows whose from value equals gameMode are placed at the right edge, the others at the
        // left; with gameMode at its default of 1, paint's (1, 1) call lands on the right.
        if (from == gameMode) {
            textX = x + w - 11 - frameDims[0];
        }
        iconX = x + frameDims[0] / 2;
        if (from == gameMode) {
            iconX = x + w - frameDims[0] / 2;
        }
        drawVectorSprite(g, spriteSheet, textX, y + h - frameDims[1] + 5,
                4, 1, null);
        drawVectorSprite(g, spriteSheet, iconX, y + h - 5, 6, 10 + trend,
                null);
    }

    /**
     * Moves an index by key: rules bit 2 enables up and down (-1 or '2' back, -2 or '8' forward),
     * bit 1 left and right (-3 or '4' back, -4 or '6' forward), bit 4 wrapping. With rules 5,
     * length 7, index 6 and key -4 the result is 0; without wrapping it stays clamped.
     */
    static int navigateIndex(int index, int length, int key, int rules) {
        if (((key == -2 || key == '8') && ((rules & 2) != 0))
                || ((key == -4 || key == '6') && ((rules & 1) != 0))) {
            if (index + 1 < length) {
                index++;
            } else if ((rules & 4) != 0) {
                index = 0;
            }
        }
        if (((key == -1 || key == '2') && ((rules & 2) != 0))
                || ((key == -3 || key == '4') && ((rules & 1) != 0))) {
            if (index > 0) {
                index--;
            } else if ((rules & 4) != 0) {
                index = length - 1;
            }
        }
        return index;
    }

    /**
     * Runs a blocking menu on the game thread and returns the chosen index, or -1 when cancelling
     * is allowed and a cancel key is pressed. Labels and position are stored in fields for paint,
     * and each pass sleeps 50 ms.
     */
    int runMenu(String[] options, int maxOptions, int x, int y,
            boolean canCancel) {
        if (maxOptions > options.length) {
            maxOptions = options.length;
        }
        allowBack = canCancel;
        menuLabels = options;
        tickCount = 0;
        menuCount = (byte) maxOptions;
        menuX = x;
        menuY = y;
        state.dirtyMask = 127;

        int key = 0;
        boolean repeatKey = true;

        resetInput();

        // On first entry the start option is preselected when save slots 2 and 3 both hold three
        // characters or fewer, and the continue option otherwise.
        if (introPending) {
            if (BattleScreen.saveSlots[2].length() <= 3
                    && BattleScreen.saveSlots[3].length() <= 3) {
                modeIndex = 0;
            } else {
                modeIndex = 1;
            }
        }
        selection = modeIndex;
        while (repeatKey) {
            modeIndex = selection;
            tickCount++;
            if (fadingIn) {
                // fadeAlpha is a byte lowered by screenHeight / 10 per pass and clamped at 0,
                // after which the slide phase starts.
                fadeAlpha -= screenHeight / 10;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    fadingOut = true;
                    fadingIn = false;
                }
            }
            if (fadingOut) {
                // slideY rises by screenWidth / 6, 40 at width 240, so a start of -200 reaches 0
                // in five passes and sets fadeDone.
                slideY += screenWidth / 6;
                if (slideY >= 0) {
                    slideY = 0;
                    fadingOut = false;
                    fadeDone = true;
                    fadeStage = 0;
                }
            }
            key = consumePendingKey();
            // While the intro prompt shows, any key only dismisses it and unlocks the menu; the
            // key is not also used to choose.
            if (introPending) {
                renderMode = 2;
                if (key != 0) {
                    introPending = false;
                    fadeDone = true;
                    fadeStage = 0;
                    renderMode = 3;
                }
                resetInput();
                repaintNow();
                pause(50);
                continue;
            }
            // Until the intro transition is done, keys are thrown away so a press cannot pick an
            // option mid-slide.
            if (!fadeDone) {
                key = 0;
                resetInput();
            }

            renderMode = 7;
            if (key != 0) {
                int prevIndex = selection;

                // Only left and right move the selection, wrapping at both ends, across every
                // label, not just the first maxOptions.
                selection = navigateIndex(selection, menuLabels.length, key,
                        0x05);

                switch (key) {
                    case -8:
                    case -7:
                        if (allowBack) {
                            repeatKey = false;
                            selection = -1;
                        }
                        break;
                    case -6:
                    case -5:
                    case '5':
                        repeatKey = false;
                        break;
                    case -3:
                    case -4:
                    case '4':
                    case '6':
                        if (screenState == 100) {
                            fadeStage = 0x02;
                        }
                        break;
                }
                resetInput();
            }
            if (repeatKey) {
                repaintNow();
                pause(50);
            }
        }
        resetInput();
        state.dirtyMask = 127;
        if (screenState != 100) {
            repaintNow();
        }
        return selection; // -1表示cancel。
    }

    /**
     * Draws the menu background, then either the blinking start prompt or the bottom button bar
     * for the main menu; the label, position and count parameters are not read here.
     */
    protected void drawMenuOverlay(Graphics g, String[] items, int baseX, int baseY, int count, int frameIndex) {
        drawVectorSprite(g, menuSprites, screenWidth / 2, screenHeight / 2, 0, -1, null);
        if (introPending) {
            g.setColor(0xffffff);
            String msg = getLine(strings[4], 17);
            // The prompt is visible when tickCount % 10 is 5 to 9, so it blinks at a half duty
            // cycle.
            if (tickCount % 10 > 4) {
                drawOutlinedText(msg, screenWidth / 2, screenHeight - lineHeight - 2, g, 0xffffff, 0x000000, 1, 17);
            }
        } else {
            int btnH = 55;
            if (screenState == 100) {
                menuTop = screenHeight - btnH - 6;
                drawVectorSprite(g, menuSprites, screenWidth / 2, menuTop + btnH / 2, 3, -1, null);
                // Selection 2 shows the separately loaded image, selections 3 to 5 use button
                // frames 2 to 4, and the rest use the frame of the same number.
                if (selection == 2) {
                    g.drawImage(moreGameImage, screenWidth / 2, menuTop + btnH / 2, 3);
                } else if (selection >= 3 && selection <= 5) {
                    drawVectorSprite(g, buttonSprites, screenWidth / 2, menuTop + btnH / 2, selection - 1, -1, null);
                } else {
                    drawVectorSprite(g, buttonSprites, screenWidth / 2, menuTop + btnH / 2, selection, -1, null);
                }
                // The two arrows move outward and back by tickCount / 2 % 3, zero to two pixels.
                drawVectorSprite(g, menuSprites, screenWidth / 2 + tickCount / 2 % 3 - 43, menuTop + btnH / 2,
                        1, 0, null);
                drawVectorSprite(g, menuSprites, screenWidth / 2 - tickCount / 2 % 3 + 43, menuTop + btnH / 2,
                        1, 1, null);
            }
        }
    }

    /**
     * Any non-zero key ends the suspended state and returns to the screen saved by pauseGame.
     */
    void resumeOnAnyKey(int keyCode) {
        // after a suspend, any key returns to the previous screen
        if (keyCode != 0) {
            suspended = false;
            pressAnyKey = false;
            screenState = prevState;
        }
    }

    public void run() {
        // The state is sized from offset row 5, or 0 when that row is absent.
        state = new BattleScreen(this, resourceOffsets[5] == null ? 0 : resourceOffsets[5].length);
        renderer = new BattleManager(this, state);
        if (running) {
            setSplashMode(screenWidth, screenHeight, false, 2);
        }
        started = true;
        loading = false;
        splashActive = true;
        // The splash loop runs until the splash code clears running; while suspended it skips the
        // step without sleeping.
        while (running) {
            if (suspended) {
                continue;
            }
            runSplashStep();
            repaintNow();
        }

        // exitMode 1 makes paint skip the splash and menu drawing while the following packs load.
        screenState = 1;
        exitMode = 1;
        loading = true;
        loadFrameData(22, wideSprites, false);
        loadFrameData(23, narrowSprites, false);
        scratchPixels = new int[48 * 48];
        loadFrameData(4, spriteSheet, false);
        loadFrameData(11, portraitSprites, false);
        loadFrameData(6, rowSprites, false);
        loadFrameData(10, labelSprites, false);
        loadFrameData(24, toggleOnSprites, false);
        loadFrameData(25, toggleOffSprites, false);
        loadFrameData(MODE_B, menuSprites, false);
        loadFrameData(7, buttonSprites, true);
        try {
            moreGameImage = Image.createImage(resourcePrefix + "/MoreGame.png");
        } catch (Exception e) {
        }
        // Tops up the progress bar in steps of 10 until it reaches 100 or more, for example 63,
        // 73, 83, 93, 103; an idle value of -1 skips this.
        while (loadProgress < 100 && loadProgress != -1) {
            loadProgress += 10;
            repaintNow();
            pause(10);
        }
        loadProgress = -1;
        state.loadProgress();
        screenState = 100;
        state.initStrings();
        exitMode = 0;
        // Help and about texts are wrapped once here and again after a resume, since initStrings
        // may reload the strings they are built from.
        helpLines = wrapText(strings[3] + state.newlineChar + separator, BaseView.width - 20, false, 0, true);
        moreLines = wrapText(aboutText, BaseView.width - 20, false, 0, true);
        // Track 0 is "/1.mid", and a loop count of -1 tells the media player to loop without end.
        playMusic(0, -1);
        resetInput();
        try {
            lastFrameStamp = System.currentTimeMillis();
            while (!quitRequested) {
                if (suspended) {
                    pause(50);
                } else {
                    // Several cases block inside their own loops, showMainMenu until a choice and
                    // state 3 until a key, before control comes back here for frame pacing.
                    switch (screenState) {
                        case STATE_BATTLE:
                            handleBattleInput();
                            break;
                        case 100:
                            showMainMenu();
                            break;
                        case 3:
                            runInputLoop(2, (byte) 100);
                            break;
                        case STATE_RESUME:
                            renderer.handleInput();
                            state.initStrings();
                            exitMode = 0;
                            helpLines = wrapText(strings[3] + state.newlineChar + separator, BaseView.width - 20, false, 0, true);
                            moreLines = wrapText(aboutText, BaseView.width - 20, false, 0, true);
                            screenState = 100;
                            break;
                        case STATE_PAUSED:
                            renderMode = 46;
                            repaintNow();
                            break;
                        default:
                            break;
                    }
                }
                long now = System.currentTimeMillis();
                try {
                    // Sleeps only what is left of a 60 ms step: a step that took 22 ms sleeps 38
                    // more, and steps longer than 60 ms do not sleep.
                    if (now - lastFrameStamp < 60) {
                        gameThread.sleep(60 - (now - lastFrameStamp));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                lastFrameStamp = System.currentTimeMillis();
                tickCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One battle step: counts down the banner timer, takes the buffered key or, when the state is
     * replaying, its queued key, and advances the state; a finished battle returns to the main
     * menu and reloads the menu packs.
     */
    private void handleBattleInput() {
        // subMode is a frame countdown; paint shows the banner while it is between 1 and 15, so it
        // disappears as this reaches 0.
        if (flashMode == -1 && loadProgress == -1 && subMode > 0) {
            subMode--;
        }
        int key = consumePendingKey();

        if (state.delayTicks >= 0) {
            key = state.nextQueuedKey();
        }

        if (state.runFrame(key)) {
            screenState = 100;
            // The menu pack only regains its counts, and the button pack loaded with true then
            // loads both packs' images together.
            loadFrameData(1, menuSprites, false);
            loadFrameData(7, buttonSprites, true);
        } else {
            if (key != 0 && !state.shouldHideHud()) {
                switch (key) {
                    case -7:
                        resetInput();
                        break;
                    case -6:
                        // The left soft key acts only when the dialog offers no choices.
                        if (state.dialog.choiceCount == 0) {
                            state.accessBits(0, 6, true);
                            state.windows.removeAllElements();
                            pendingState = 4;
                        }
                        resetInput();
                        break;
                }
            }
        }
        keyFlag = 0;
    }

    /**
     * Shows the seven-entry main menu without cancel and passes the chosen index to handleAction,
     * whose cases follow the order of the labels.
     */
    private void showMainMenu() {
        lastMode = 100;
        stage = 0;
        handleAction(runMenu(splitString("初出茅庐\n再战沙场\n更多游戏\n音乐开关\n帮助信息\n关于我们\n卸甲归田", '\n'),
                3, -1, screenHeight - lineHeight * 3 - 10, false), 0);
        resetInput();
    }

    /**
     * Blocking loop for scrolling pages and the music prompt: selection is a scroll position from
     * 0 to total - 1 moved by up and down, confirm keys return to resultState, and the right soft
     * key returns with selection -1.
     */
    public void runInputLoop(int total, byte resultState) {
        actionCode = total;
        selection = 0;
        int key = 0;
        boolean waitInput = true;

        tickCount = 0;
        repaintNow();

        while (waitInput) {
            key = consumePendingKey();
            // The music prompt applies only when nothing is loading or flashing, and there any key
            // closes it.
            if (screenState == 3 && loadProgress == -1 && flashMode == -1) {
                renderMode = 1;
            }

            if (key != 0) {
                selection = navigateIndex(selection, total, key, 0x02);
                if (screenState == 3 && loadProgress == -1 && flashMode == -1) {
                    // music on/off screen
                    if (key == -8 || key == -6 || key == '5' || key == -5) {
                        musicAllowed = true;
                        playMusic(0, -1);
                    } else if (key == -7) {
                        playMusic(-1, -1);
                        musicAllowed = false;
                    }
                    resetInput();
                    if (resultState == 100) {
                        screenState = resultState;
                    }
                    return;
                }
                if (key == -8 || key == -6 || key == '5' || key == -5) {
                    screenState = resultState;
                    resetInput();
                    state.dirtyMask = 127;
                    return;
                }
                if (key == -7) {
                    if (screenState == 3 && loadProgress == -1 && flashMode == -1) {
                        continue;
                    }
                    selection = -1;
                    screenState = resultState;
                    resetInput();
                    state.dirtyMask = 127;
                    return;
                }
            }
            tickCount++;
            repaintNow();
            pause(50);
        }
    }

    /**
     * Carries out a main-menu choice by index, in the order of the case comments; every path
     * returns false. START and a CONTINUE resolved to 2 free the menu images before starting a
     * level, and reload them when the level cannot start.
     */
    public boolean handleAction(int option, int subStage) {
        switch (option) {
            case 0: // START
                stage = 1;
                state.inited = true;
                // inited is raised only around the state's resolution of the choice; a result of 0
                // aborts the start and leaves the menu in place.
                if (state.resolveMenuChoice(true) == 0) {
                    state.inited = false;
                    return false;
                }
                splashActive = false;
                state.inited = false;
                loadProgress = 1;
                renderer.fadeOut(0);
                // Picks a random tip string from 275 to 289 for the loading screen, shown by
                // drawHelpText until a flash ends.
                helpLine = state.randomInt(275, 289);
                // Mode 2 lowers the menu and button counts and purges them, so their images are
                // freed before the level loads its own.
                releaseImages(menuSprites, 2);
                releaseImages(buttonSprites, 2);
                moreGameImage = null;
                if (state.startLevel()) {
                    screenState = STATE_BATTLE;
                    break;
                }
                loadFrameData(1, menuSprites, false);
                loadFrameData(7, buttonSprites, true);
                try {
                    moreGameImage = Image.createImage(resourcePrefix + "/MoreGame.png");
                } catch (Exception e) {
                }
                MenuController.attach(state).show(getLine(strings[4], 3), null, 0);
                break;
            case 1: // CONTINUE
                repaintNow();
                stage = 2;
                state.inited = true;
                byte resultIndex = state.resolveMenuChoice(false);
                state.inited = false;
                // A result of 2 loads a level like START, 1 enters the battle directly without a
                // loading screen, and other values stay on the menu.
                if (resultIndex == 2) {
                    loadProgress = 1;
                    renderer.fadeOut(0);
                    helpLine = state.randomInt(275, 289);
                    releaseImages(menuSprites, 2);
                    releaseImages(buttonSprites, 2);
                    moreGameImage = null;
                    if (state.startLevel()) {
                        splashActive = false;
                        screenState = STATE_BATTLE;
                    } else {
                        loadFrameData(7, buttonSprites, false);
                        try {
                            moreGameImage = Image.createImage(resourcePrefix + "/MoreGame.png");
                        } catch (Exception e) {
                        }
                        loadFrameData(MODE_B, menuSprites, true);
                    }
                } else if (resultIndex == 1) {
                    splashActive = false;
                    screenState = STATE_BATTLE;
                }
                break;
            case 2: // MORE GAME
                byte lastSubState = screenState;
                // The helper thread gets 100 ms to run before the screen id is restored.
                new Thread(new MusicLoader(this)).start();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                screenState = lastSubState;
                resetInput();
                break;
            case 3: // MUSIC
                lastSubState = screenState;
                screenState = 3;
                renderer.handleInput();
                screenState = lastSubState;
                break;
            case 4: // HELP
                lastSubState = screenState;
                screenState = 4;
                // The scroll range is lines plus 5 minus the visible rows: 30 lines, a 260-pixel
                // view and 18-pixel lines give 30 + 5 - 14 = 21 steps; text that fits gives 0.
                int height = helpLines.length + 5 - BaseView.height / lineHeight;
                if (height < 0) {
                    height = 0;
                }
                runInputLoop(height, lastSubState);
                break;
            case 5: // ABOUT
                lastSubState = screenState;
                screenState = 5;
                height = moreLines.length + 5 - BaseView.height / lineHeight;
                if (height < 0) {
                    height = 0;
                }
                runInputLoop(height, lastSubState);
                break;
            case 6: // EXIT
                exitConfirm = true;
                break;
        }
        return false;
    }

    /**
     * Shows a loading screen while the state finishes its stage; on success it returns to the main
     * menu with its packs, image and music restored and returns true, otherwise it returns false
     * and stays put.
     */
    public boolean startGame() {
        BattleScreen.maxHp = 0;
        state.stopped = true;
        state.isReady = true;
        loadProgress = 1;
        renderer.fadeOut(0);
        repaintNow();
        if (state.finishStage()) {
            splashActive = true;
            state.selectedType = -1;
            loadFrameData(7, buttonSprites, false);
            loadFrameData(MODE_B, menuSprites, true);
            try {
                moreGameImage = Image.createImage(resourcePrefix + "/MoreGame.png");
            } catch (Exception e) {
            }
            playMusic(0, -1);
            screenState = 100;
            return true;
        }
        return false;
    }

    protected void saveProgress() {
        state.saveProgress();
    }

    /**
     * splashActive is cleared when a level starts, so the menu is not drawn under loading or
     * battle screens.
     */
    private void drawMenu(Graphics g) {
        if (!splashActive) {
            return;
        }
        drawMenuOverlay(g, menuLabels, menuX, menuY, menuCount, tickCount);
    }

    /**
     * Icon type 0 draws a unit frame with its icon, type 1 a framed slot with a second unit's icon
     * to the right; other types draw nothing.
     */
    void drawSlotIcon(Graphics g, int iconType, int id1, int id2, int x, int y) {
        if (iconType == 0) {
            drawVectorSprite(g, spriteSheet, x - 35, y + 6, 4, 0, null);
            drawVectorSprite(g, spriteSheet, x, y, 6, id1, null);
            renderer.drawUnitIcon(g, x, y, id1, 16545536, null);
        } else if (iconType == 1) {
            drawVectorSprite(g, spriteSheet, x + 5, y + 5, 4, 12, null);
            drawVectorSprite(g, spriteSheet, x + 5, y + 5, 4, 13, null);
            drawVectorSprite(g, spriteSheet, x + 5, y + 5, 4, id1, null);
            drawVectorSprite(g, spriteSheet, x + 5 + 15, y + 5 + 6, 4, 1, null);
            renderer.drawUnitIcon(g, x + 5 + 15 + 25 + 10, y + 5 + 1, id2, 14995073, null);
        }
    }

    protected void paint(Graphics g) {
        // When a pause happens during the splash, only a black screen with a centred prompt is
        // drawn until a key resumes.
        if (running && pressAnyKey) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x00ffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("按任意键继续", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        if (!started) {
            return;
        }
        // Zeroing the counter each frame lets exactly one dim overlay appear per frame.
        state.backdropCount = 0;
        g.setFont(font);
        switch (screenState) {
            case 0:
            case 1:
            case 100:
                // While loading, the body is skipped and the loading overlay below draws over the
                // screen.
                if (loadProgress > 0) {
                    break;
                }
                if (menuSprites.size() > 0) {
                    switch (exitMode) {
                        case 0:
                            if (screenState != 100) {
                                // Channel splash images are shown one at a time over their own
                                // background colours; once the last one has been shown tickCount
                                // is set to 1.
                                if (splashImages != null && splashIndex < splashImages.length) {
                                    g.setColor(splashColors[splashIndex]);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    g.drawImage(splashImages[splashIndex],
                                            screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                    if (splashTicks >= splashFrames) {
                                        splashIndex++;
                                        splashTicks = 0;
                                    }
                                    if (splashIndex >= splashImages.length) {
                                        tickCount = 1;
                                    }
                                }
                                break;
                            }
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            drawVectorSprite(g, menuSprites, screenWidth / 2, screenHeight / 2, 0, -1, null);
                            break;
                        default:
                            break;
                    }
                }
                // The main menu turns the dim backdrop off before drawing itself.
                if (screenState == 100) {
                    setBackdropMode(0);
                    drawMenu(g);
                }
                break;
            case 3:
                if (this.state == null) {
                    return;
                }
                this.renderMode = 18;
                renderer.drawHud(g);
                break;
            // Help and about pages draw the menu underneath, a dimmed page frame, a title from
            // button frame 3 or 4, the wrapped text and two arrows.
            case 4:
                setBackdropMode(1);
                this.renderMode = 3;
                drawMenu(g);
                drawPageFrame(g, 0, BaseView.TOP_H, 0, BaseView.x, BaseView.y, BaseView.width,
                        BaseView.height - BaseView.TOP_H - this.bottomMargin, null, false);
                drawVectorSprite(g, buttonSprites, screenWidth / 2, BaseView.y + 10, 3, -1, null);
                renderer.drawDialog(g, BaseView.x, BaseView.y + BaseView.TOP_H + BaseView.gap,
                        BaseView.width, BaseView.height - BaseView.TOP_H - this.bottomMargin - BaseView.gap, null, helpLines, false);
                drawSlider(g, 1, 1, BaseView.x, BaseView.y, BaseView.width, BaseView.height);
                drawSlider(g, 0, 0, BaseView.x, BaseView.y, BaseView.width, BaseView.height);
                break;
            case 5:
                setBackdropMode(1);
                this.renderMode = 3;
                drawMenu(g);
                drawPageFrame(g, 0, BaseView.TOP_H, 0, BaseView.x, BaseView.y, BaseView.width,
                        BaseView.height - BaseView.TOP_H - this.bottomMargin, null, false);
                drawVectorSprite(g, buttonSprites, screenWidth / 2, BaseView.y + 10, 4, -1, null);
                renderer.drawDialog(g, BaseView.x, BaseView.y + BaseView.TOP_H + BaseView.gap,
                        BaseView.width, BaseView.height - BaseView.TOP_H - this.bottomMargin - BaseView.gap, null, moreLines, false);
                drawSlider(g, 1, 1, BaseView.x, BaseView.y, BaseView.width, BaseView.height);
                drawSlider(g, 0, 0, BaseView.x, BaseView.y, BaseView.width, BaseView.height);
                break;
            case 6: {
                renderMode = 25;
                drawPageFrame(g, 0, 0, 0, 0, 0, screenWidth, screenHeight, null, false);
                // The tip list takes the screen height minus 180, 140 pixels at height 320, and is
                // clipped to that area while it scrolls.
                int listH = screenHeight - 20 - 150 - 10;
                drawVectorSprite(g, slotLists[selection], screenWidth / 2, 10, tickCount / 2, -1, null);
                g.setClip(10, screenHeight - 20 - listH + 10, screenWidth - 20, listH);
                int rows = listH / lineHeight;
                renderer.updateScroll(tipLines.length, rows, listH);
                MenuController.attach(this.state).drawLines(g, tipLines, 10,
                        screenHeight - 20 - listH + renderer.scrollOffset + 10, false, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Side arrows bob outward by tickCount / 3 % 3 pixels.
                drawVectorSprite(g, spriteSheet, 12 - tickCount / 3 % 3, screenHeight / 2 - 2, 3, 28, null);
                drawVectorSprite(g, spriteSheet, screenWidth - 12 + tickCount / 3 % 3, screenHeight / 2 - 2, 3, 29, null);
                drawSlider(g, 1, 1, 0, 0, screenWidth, screenHeight);
                drawSlider(g, 0, 0, 0, 0, screenWidth, screenHeight);
                break;
            }
            case STATE_BATTLE:
                state.paint(g);
                break;
            // The pause screen returns early, so flash and exit overlays are not drawn over it.
            case STATE_PAUSED: {
                renderMode = 46;
                int boxH = lineHeight * 2 + 18;
                int boxW = font.stringWidth(state.strings[54]) + 30;
                int boxX = screenWidth / 2 - boxW / 2, boxY = screenHeight / 2 - boxH / 2;

                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(6438186);
                g.drawString(state.strings[53], boxX + boxW / 2, boxY + 6, 17);
                g.drawString(state.strings[54], boxX + boxW / 2, boxY + 6 + lineHeight, 17);
                return;
            }
            case STATE_RESUME:
                if (this.state == null) {
                    return;
                }
                this.renderMode = 1;
                renderer.drawHud(g);
                break;
        }

        // During the splash sequence the splash is drawn last and nothing else follows.
        if (running) {
            paintSplash(g);
            return;
        }
        if (loadProgress > 0 && loading && flashMode == -1) {
            if (useBackBuffer) {
                int fade = renderer.fadeAlpha << 24 | renderer.fadeTarget;
                renderer.fillColorRect(g, 0, 0, screenWidth, screenHeight, fade);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }

            tickCount++;

            // The glow sweep appears only in the first 19 percent.
            if (loadProgress < 20 && loadProgress != 0) {
                drawGlowPulse(g, screenWidth / 2 + 83, -30, 20, screenHeight + 80);
            }

            // Below 36 percent the logo frame is progress / 3, 10 at 30 percent; from 36 it cycles
            // through frames 6 to 14 as 6 + progress % 9, 11 at 50 percent.
            if (loadProgress < 36 && loadProgress != 0) {
                drawVectorSprite(g, logoSprites, screenWidth / 2, screenHeight / 2, loadProgress / 3, -1, null);
            } else {
                drawVectorSprite(g, logoSprites, screenWidth / 2, screenHeight / 2, 6 + loadProgress % 9, -1, null);
            }

            g.setColor(0xffffff);
            g.drawString("" + loadProgress + "%", screenWidth - font.stringWidth(loadProgress + "%"), screenHeight - 18, 17);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawHelpText(g, screenWidth / 2, screenHeight - 2 * lineHeight - 10);
        } else if (MenuController.activePanel != null) {
            MenuController.attach(state).draw(g);
        }

        // The banner text is line selectedType of string table 7 unless the state sets its own
        // text; it is framed 36 pixels wider than the text.
        if (flashMode == -1 && loadProgress == -1 && subMode > 0) {
            String s = getLine(strings[7], state.selectedType);
            if (!state.bannerText.equals("")) {
                s = state.bannerText;
            }
            int bw = font.stringWidth(s) + 36;

            if (subMode < 16 && !state.pendingConfirm && !s.equals("")) {
                drawButtonBox(g, screenWidth / 2 - bw / 2, screenHeight / 4,
                        bw, lineHeight + 9, 5, 0, 3);
                int textX = screenWidth / 2, textY = screenHeight / 4 + 5;
                drawOutlinedText(s, textX, textY, g, 14995073, 2626337, 1, 17);
            }
        }

        // Every flash frame marks the first dirty bit so the state redraws under the overlay.
        if (flashMode >= 0) {
            state.dirtyMask |= 1;
            boolean end = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            switch (flashMode) {
                case STATE_ACTIVE:
                case STATE_NONE:
                    g.setColor(0xffffff);
                    if (flashStep == 1) {
                        g.fillTriangle(screenWidth / 3 - 11, 0, screenWidth / 3 + 10, 0, screenWidth / 3 + 13, screenHeight / 2 - 27);
                        break;
                    }
                    if (flashStep <= 3) {
                        g.fillTriangle(screenWidth / 2 + 10, 0, screenWidth / 2 + 10, screenHeight * 3 / 4 - 6, -screenWidth / 4 + 10, 0);
                        break;
                    }
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 2: {
                    g.setColor(0xffffff);
                    // Mode 2 lasts 15 paints: steps 0 to 10 fill white, 11 and 12 draw the large
                    // triangle, 13 and 14 the small one, then it ends.
                    if (flashStep <= 10) {
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    } else if (flashStep <= 12) {
                        g.fillTriangle(screenWidth / 2 + 10, 0, screenWidth / 2 + 10, screenHeight * 3 / 4 - 6, -screenWidth / 4 + 10, 0);
                    } else {
                        g.fillTriangle(screenWidth / 3 - 11, 0, screenWidth / 3 + 10, 0, screenWidth / 3 + 13, screenHeight / 2 - 27);
                    }
                    flashStep++;
                    if (flashStep > 14) {
                        flashStep = 0;
                        end = true;
                    }
                    break;
                }
                case 3:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0x000000);
                    // A black curtain moves right by slideWidth per paint with two thin bars
                    // trailing it, revealing the screen from the left, and ends once it passes the
                    // right edge.
                    slideOffsetX += slideWidth;
                    g.fillRect(slideOffsetX, 0, screenWidth, screenHeight);
                    g.fillRect(slideOffsetX - 12, 0, 5, screenHeight);
                    g.fillRect(slideOffsetX - 18, 0, 3, screenHeight);
                    if (slideOffsetX > screenWidth) {
                        end = true;
                    }
                    break;
                // Unknown modes end on their first paint.
                default:
                    flashStep = 0;
                    end = true;
                    break;
            }
            // Ending a flash also clears the loading tip and the curtain offset.
            if (end) {
                helpLine = 0;
                slideOffsetX = 0;
                flashMode = -1;
                if (state.selectedType == 0) {
                    state.waveDirty = true;
                }
            }
        }
        // Both exit images load on first use and are anchored bottom-left (LEFT|BOTTOM, 36); when
        // both flags are set the second image covers the first.
        if (exitConfirm) {
            renderMode = 51;
            if (exitImage == null) {
                try {
                    exitImage = Image.createImage(resourcePrefix + "/exit.png");
                } catch (Exception e) {
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(exitImage, 0, screenHeight, 36);
        }
        if (exitPrompt) {
            renderMode = 51;
            if (lastImage == null) {
                try {
                    lastImage = Image.createImage(resourcePrefix + "/last.png");
                } catch (Exception e) {
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(lastImage, 0, screenHeight, 36);
        }
    }

    /**
     * Builds a slanted glow from eleven bands, thin outer bands stepping inward to a core of width
     * size, then mirrored bands on the far side.
     */
    void drawGlowPulse(Graphics g, int x, int y, int size, int length) {
        int[] colors = {16316632, 16314568, 16310416, 16300104, 16291880, 14708752};
        drawSlantBand(g, x - 10, y - 10, 1, length, colors[5]);
        drawSlantBand(g, x - 9, y - 9, 1, length, colors[4]);
        drawSlantBand(g, x - 8, y - 8, 2, length, colors[3]);
        drawSlantBand(g, x - 6, y - 6, 3, length, colors[2]);
        drawSlantBand(g, x - 3, y - 3, 3, length, colors[1]);
        drawSlantBand(g, x, y, size, length, colors[0]);
        drawSlantBand(g, x + size - 3, y + 10 + size - 3, 3, length, colors[1]);
        drawSlantBand(g, x + 3 + size - 1, y + 3 + size - 1, 3, length, colors[2]);
        drawSlantBand(g, x + 5 + size, y + 5 + size, 2, length, colors[3]);
        drawSlantBand(g, x + 6 + size, y + 6 + size, 1, length, colors[4]);
        drawSlantBand(g, x + 7 + size, y + 7 + size, 1, length, colors[5]);
    }

    /**
     * Draws a parallelogram from two triangles: a 45-degree top edge width pixels long, swept down
     * by length and left by length / 3, so length 400 leans 133 pixels.
     */
    void drawSlantBand(Graphics g, int x, int y, int width, int length, int color) {
        g.setColor(color);
        int slant = length / 3;
        int height = length;
        g.fillTriangle(x, y, x - slant, y + height, x + width, y + width);
        g.fillTriangle(x + width, y + width, x - slant, y + height, x - slant + width, y + height + width);
    }

    /**
     * Fills a w by h rectangle as two triangles split along the diagonal.
     */
    void drawQuad(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillTriangle(x, y, x, y + h, x + w, y + h);
        g.fillTriangle(x, y, x + w, y, x + w, y + h);
    }

    /**
     * Stacks horizontal bands 1, 1, 2, 3 and 3 pixels tall above a core of height h and mirrors
     * them below, for a total of h + 20 pixels.
     */
    void drawGlowBar(Graphics g, int x, int y, int w, int h) {
        int[] colors = {16316632, 16314568, 16310416, 16300104, 16291880, 14708752};
        drawQuad(g, x, y, w, 1, colors[5]);
        drawQuad(g, x, y + 1, w, 1, colors[4]);
        drawQuad(g, x, y + 2, w, 2, colors[3]);
        drawQuad(g, x, y + 4, w, 3, colors[2]);
        drawQuad(g, x, y + 7, w, 3, colors[1]);
        drawQuad(g, x, y + 10, w, h, colors[0]);
        drawQuad(g, x, y + 10 + h, w, 3, colors[1]);
        drawQuad(g, x, y + 10 + h + 3, w, 3, colors[2]);
        drawQuad(g, x, y + 10 + h + 6, w, 2, colors[3]);
        drawQuad(g, x, y + 10 + h + 8, w, 1, colors[4]);
        drawQuad(g, x, y + 10 + h + 9, w, 1, colors[5]);
    }

    /**
     * Wraps the chosen tip to 80 percent of the width, skipping markup, and draws it one character
     * at a time with one extra pixel of spacing, centred by starting at (screen width - text width
     * - character count) / 2.
     */
    private void drawHelpText(Graphics g, int x, int y) {
        if (helpLine > 0) {
            String[] lines = wrapText(state.strings[helpLine], screenWidth * 8 / 10, true, 0, true);
            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            for (int i = 0; i < lines.length; i++) {
                int offset = 0;
                for (int j = 0; j < lines[i].length(); j++) {
                    drawGradientText(String.valueOf(lines[i].charAt(j)),
                            (screenWidth - font.stringWidth(lines[i]) - lines[i].length()) / 2 + offset,
                            y + i * lineHeight, g, 0, 3, 20, false, -1);
                    offset += font.charWidth(lines[i].charAt(j)) + 1;
                }
            }
        }
    }

    /**
     * Channels are taken blue, green, red from the low byte up, shifted by delta and clamped:
     * 0x806040 with delta 50 becomes red 178, green 146, blue 114.
     */
    void setAdjustedColor(Graphics g, int color, int delta) {
        int[] rgb = {0, 0, 0};
        for (int i = 0; i < 3; i++) {
            rgb[i] = color >> i * 8 & 0xff;
            rgb[i] += delta;
            rgb[i] = Math.min(255, Math.max(0, rgb[i]));
        }
        g.setColor(rgb[2], rgb[1], rgb[0]);
    }

    /**
     * Drops any buffered key together with its timers, so a press made before a screen change does
     * not carry into the next loop.
     */
    protected void resetInput() {
        tapFlag = 0;
        pendingAction = 0;
        actionDelay = 0;
        releaseDelay = 0;
    }

    /**
     * Called once per loop step: a held key is returned on every call until released; after a
     * release the key is returned once more and then cleared, so even a short tap is seen by a
     * loop that polls slowly.
     */
    protected int consumePendingKey() {
        int key = 0;
        if (releaseDelay > 0) {
            releaseDelay--;
        }
        if (actionDelay > 0) {
            actionDelay--;
            key = 0;
        } else if (pendingAction != 0) {
            key = pendingAction;
            // In battle, arrow and direction-digit keys query the state's bits first, and a result
            // of 4 switches its cursor off.
            if ((key == -4 || key == -3 || key == -1 || key == -2 || key == 50 || key == 52 || key == 54 || key == 56)
                    && screenState == STATE_BATTLE && canAutoPick) {
                int result = this.state.accessBits(0, 0, false);
                if (result == 4) {
                    this.state.cursorActive = false;
                }
            }
            // keyPressed marks a fresh press with -1, which is clamped back to 0 here.
            if (actionDelay < 0) {
                actionDelay = 0;
            }
        }
        // The release is handled only after the key has been returned this call, and the release
        // timer starts at 16 steps.
        if (tapFlag != 0) {
            tapFlag = 0;
            pendingAction = 0;
            actionDelay = 0;
            releaseDelay = 16;
        }
        return key;
    }

    /**
     * A release only counts while a key is buffered; it sets the release marker and starts an
     * 8-step timer if none is running.
     */
    protected void keyReleased(int keyCode) {
        if (pendingAction != 0) {
            tapFlag = -1;
            if (releaseDelay <= 0) {
                releaseDelay = 8;
            }
        }
    }

    /**
     * Buffers a mapped key for the game thread instead of acting on it, except for the exit
     * prompts, the pause screen and the splash handlers, which react here directly.
     */
    protected void keyPressed(int keyCode) {
        if (running && pressAnyKey) {
            resumeOnAnyKey(keyCode);
            if (keyCode != 0) {
                return;
            }
        }
        // Keys are ignored while a loading screen is up.
        if (loadProgress > -1) {
            return;
        }
        int key = mapKeyCode(keyCode);
        handleExitKeys(key);
        if (!exitConfirm && !exitPrompt) {
            // On splash state 0, a key forces tickCount to 1 instead of being buffered.
            if (screenState == 0 && tickCount > 1) {
                tickCount = 1;
            } else if (pendingAction != key) {
                if (pendingAction == 0 && releaseDelay <= 0) {
                    actionDelay = -1;
                } else {
                    actionDelay = 0;
                }
                tapFlag = 0;
                pendingAction = key;
            }
            if (screenState == STATE_PAUSED) {
                resumeFromPause(pendingAction);
            }
            if (running) {
                splashKeyPressed(keyCode, -6, -7);
                return;
            }
            return;
        }
    }

    /**
     * Two-step exit: on the first prompt the left soft key moves to the second and the right soft
     * key returns to the main menu; on the second, left opens the store address then saves and
     * quits, right just saves and quits. The returns keep one press from answering both prompts.
     */
    private void handleExitKeys(int key) {
        if (exitConfirm) {
            if (key == -6) {
                exitPrompt = true;
                exitConfirm = false;
                return;
            }
            if (key == -7) {
                screenState = 100;
                exitImage = null;
                exitConfirm = false;
                return;
            }
        }
        if (exitPrompt) {
            if (key == -6) {
                try {
                    try {
                        CatMID.instance.platformRequest(storeUrl);
                        saveProgress();
                        quitRequested = true;
                        CatMID.quitApp();
                    } catch (Exception e) {
                    }
                    CatMID.instance.notifyDestroyed();
                } catch (Exception e) {
                }
                return;
            }
            if (key == -7) {
                try {
                    saveProgress();
                    quitRequested = true;
                    CatMID.quitApp();
                } catch (Exception e) {
                }
                return;
            }
        }
    }

    /**
     * Of the listed codes only fire changes, becoming 53, the '5' key code; the others map to
     * themselves, so later code tests for 53 or '5' instead of -5.
     */
    public int mapKeyCode(int keyCode) {
        int leftSoft = -6;
        int rightSoft = -7;
        int up = -1;
        int down = -2;
        int left = -3;
        int right = -4;
        int fire = -5;
        if (keyCode == leftSoft) {
            keyCode = -6;
        } else if (keyCode == rightSoft) {
            keyCode = -7;
        } else if (keyCode == up) {
            keyCode = -1;
        } else if (keyCode == down) {
            keyCode = -2;
        } else if (keyCode == left) {
            keyCode = -3;
        } else if (keyCode == right) {
            keyCode = -4;
        } else if (keyCode == fire) {
            keyCode = 53;
        }
        return keyCode;
    }

    /**
     * Remembers the current screen, stops and closes the music player, and marks the game
     * suspended so the main loop idles; calling it again while paused does nothing.
     */
    protected void pauseGame() {
        if (running) {
            pressAnyKey = true;
        }
        if (screenState == STATE_PAUSED) {
            return;
        }
        playMusic(-1, 0);
        if (screenState != STATE_PAUSED) {
            prevState = screenState;
        }
        screenState = STATE_PAUSED;
        state.dirtyMask = 127;
        suspended = true;
    }

    /**
     * Called by the platform when the canvas is hidden.
     */
    protected void hideNotify() {
        pauseGame();
    }

    /**
     * Only clears the suspended flag; the screen stays on the pause view until resumeFromPause
     * sees a confirm key.
     */
    protected void showNotify() {
        resumeGame();
    }

    protected void resumeGame() {
        suspended = false;
        if (state != null) {
            state.dirtyMask = 127;
        }
    }

    /**
     * A frame's last entry is a tag when its top two bits are 10: 0x80000005 >> 30 is -2, so the
     * whole int is returned; other frames give -1. Such entries have bit 31 set, so drawSprite
     * skips them.
     */
    public int getFrameTag(int frame) {
        int last = frameData[frame][frameData[frame].length - 1];
        if (last >> 30 == -2) {
            return last;
        }
        return -1;
    }

    /**
     * Out-of-range indexes give 0 instead of failing.
     */
    public int getFrameCount(int index) {
        if (index >= 0 && index < frameCountTable.length) {
            return frameCountTable[index];
        }
        return 0;
    }

    /**
     * Track n plays "/(n+1).mid", so track 0 is "/1.mid"; nothing loads while music is disallowed,
     * and a failure leaves the player null.
     */
    void loadMusic(int track) {
        if (!musicAllowed) {
            return;
        }
        try {
            musicPlayer = Manager.createPlayer(getClass()
                    .getResourceAsStream("/" + (track + 1) + ".mid"), "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The volume is volumeLevel * 30 on the 0 to 100 scale of VolumeControl; the logo prompt sets
     * level 0 or 1, giving 0 or 30.
     */
    void applyVolume() {
        if (musicPlayer != null) {
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel * 30);
        }
    }

    /**
     * Track -1 stops and closes the player. Another track closes the old player and loads the new
     * one, and an already started player of the same track is left running. With music disallowed
     * only the track and loop count are remembered; any exception, including a player that failed
     * to load, is printed and ignored.
     */
    void playMusic(int track, int loops) {
        if (musicAllowed) {
            try {
                if (track != -1) {
                    if (musicPlayer == null) {
                        loadMusic(track);
                    } else if (currentTrack != track) {
                        musicPlayer.stop();
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                        loadMusic(track);
                    }
                    if (musicPlayer.getState() == Player.STARTED) {
                        return;
                    }
                    currentTrack = (byte) track;
                    loopCount = (byte) loops;
                    musicPlayer.realize();
                    musicPlayer.setLoopCount(loops);
                    ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel * 30);
                    musicPlayer.prefetch();
                    musicPlayer.start();
                    pause(20);
                    return;
                }
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (track != -1) {
            currentTrack = (byte) track;
            loopCount = (byte) loops;
        }
    }

    /**
     * Confirm keys 53, -5 and -6 restart the remembered track and return to the saved screen;
     * other keys leave the pause in place.
     */
    void resumeFromPause(int key) {
        if (key == 53 || key == -5 || key == -6) {
            resetInput();
            System.gc();
            playMusic(currentTrack, loopCount);
            screenState = prevState;
            suspended = false;
        }
    }

    /**
     * The toggle animates at one frame per three ticks, with separate packs for the on and off
     * states.
     */
    public void drawToggle(Graphics g, int x, int y, int off) {
        if (off == 0) {
            drawVectorSprite(g, toggleOnSprites, x, y, tickCount / 3, -1, null);
        } else {
            drawVectorSprite(g, toggleOffSprites, x, y, tickCount / 3, -1, null);
        }
    }

    /**
     * Draws the info page for the unit in a slot, and nothing when the unit id is not found.
     */
    public void drawUnitInfo(Graphics g, int slot) {
        UnitInfo unit = renderer.findUnit(this.state.unitIds[slot], this.state.units);
        if (unit == null) {
            return;
        }
        renderMode = 2;
        drawPageFrame(g, 0, BaseView.TOP_H, 0, BaseView.x, BaseView.y, BaseView.width,
                BaseView.height - BaseView.TOP_H - bottomMargin, null, false);
        int titleOffset = 15;
        drawVectorSprite(g, spriteSheet, screenWidth / 2 - 38, BaseView.y + 4 + titleOffset, 4, 0, null);
        String name = unit.name;
        int textX = screenWidth / 2;
        int textY = BaseView.y + titleOffset - 4;
        drawOutlinedText(name, textX, textY, g, 14995073, 2626337, 1, 17);
        drawUnitStats(g, BaseView.x + 5, BaseView.y + BaseView.TOP_H + innerPad, BaseView.width - 10,
                BaseView.height - BaseView.TOP_H - bottomMargin - innerPad * 2, slot, 0, unit);
    }

    /**
     * Lays out stat labels and values in a 5 by 2 grid, skipping the right cell of the first two
     * rows for 8 stats, labelled from strings 143 onward; negative values are not drawn. With
     * width 210 the margin is (210 - 140) / 3 = 23 and the portrait is centred at x + 151.
     */
    private void drawUnitStats(Graphics g, int x, int y, int w, int h, int slot, int unused, UnitInfo unit) {
        int top = 25;
        int rowGap = 8;
        int statIdx = 0;
        int colW = 70;
        int rowH = 22;
        int margin = (w - 2 * colW) / 3;
        int portraitX = x + margin + colW + (w - margin - colW) / 2;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 2; col++) {
                if (row >= 2 || col != 1) {
                    drawVectorSprite(g, spriteSheet, x + margin + (margin + colW) * col, y + top + row * (rowH + rowGap) + 10, 4, 2, null);
                    String s = this.state.strings[143 + statIdx];
                    int textY = y + top + row * (rowH + rowGap) + 18 - lineHeight;
                    drawOutlinedText(s, x + margin + (margin + colW) * col, textY, g, 14995073, 2626337, 1, 20);
                    if (this.state.statTable[slot][statIdx] >= 0) {
                        renderer.drawNumber(g, spriteSheet, 0, 6, this.state.statTable[slot][statIdx],
                                x + margin + (margin + colW) * col + 3 + font.stringWidth(this.state.strings[143 + statIdx]) + 3 + 18,
                                y + top + row * (rowH + rowGap) + 3, 3, 1, 0, null);
                    }
                    drawVectorSprite(g, spriteSheet, x + margin + (margin + colW) * col + 60, y + top + row * (rowH + rowGap) - 8, 4, 44, null);
                    statIdx++;
                }
            }
        }
        // Raising tickCount here advances the portrait animation on every paint of this page.
        tickCount++;
        // View mode 2 animates the unit's own frames; otherwise the portrait comes from the frame
        // groups of the unit's class resource.
        if (this.state.viewMode == 2) {
            this.state.gameCanvas.drawSprite(g, unit.animFrames[0], portraitX, y + top + rowH, tickCount / 3, -1, null);
        } else {
            byte classIdx = renderer.classIndex(unit.stats[20]);
            this.state.gameCanvas.drawSprite(g, animationFrames[this.state.typeTable[1][classIdx]][0], portraitX, y + top + rowH, tickCount / 3, -1, null);
        }
        renderer.drawNumber(g, spriteSheet, 0, 6, unit.stats[5], portraitX, y + top + rowH + 2 + 4, 3, 1, 0, null);
        String s = this.state.strings[100];
        drawOutlinedText(s, portraitX + 2, y + top + rowH + 2, g, 14995073, 2626337, 1, 20);
    }

    /**
     * Mode 1 selects the timed image slideshow and mode 2 the animated logo; the other dispatchers
     * below switch on the same mode.
     */
    public void setSplashMode(int width, int height, boolean swap, int mode) {
        splashType = mode;
        switch (splashType) {
            case 1:
                initTimedSplash(width, height, swap);
                break;
            case 2:
                resourcePrefix = "";
                initLogo(width, height, swap);
                break;
            default:
                break;
        }
    }

    public void runSplashStep() {
        switch (splashType) {
            case 1:
                updateSplash();
                break;
            case 2:
                runLogo();
                break;
            default:
                break;
        }
    }

    public void splashKeyPressed(int keyCode, int yesKey, int noKey) {
        switch (splashType) {
            case 1:
                timedSplashKeyPressed(keyCode, yesKey, noKey);
                break;
            case 2:
                logoKeyPressed(keyCode, yesKey, noKey);
                break;
            default:
                break;
        }
    }

    public void paintSplash(Graphics g) {
        switch (splashType) {
            case 1:
                paintTimedSplash(g, splashStep);
                break;
            case 2:
                paintLogo(g);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the logo images and the logo sound, realized at volume 60, and centres a 176 by 208
     * logo area in the canvas; a failed load prints a message and leaves the remaining images
     * null.
     */
    public void initLogo(int width, int height, boolean swap) {
        canvasW = width;
        canvasH = height;
        logoW = 176;
        logoH = 208;
        swapKeys = swap;
        try {
            gameLogo = Image.createImage(resourcePrefix + "/gameLogo.png");
            soundAsk = Image.createImage(resourcePrefix + "/soundAsk.png");
            bgImage = Image.createImage(resourcePrefix + "/bg.png");
            logoParts = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoParts[i] = Image.createImage(resourcePrefix + "/logo" + i + ".png");
            }
            logoPart51 = Image.createImage(resourcePrefix + "/logo51.png");
            logoPart52 = Image.createImage(resourcePrefix + "/logo52.png");
            logoPlayer = Manager.createPlayer(getClass()
                    .getResourceAsStream(resourcePrefix + "/sound1.mid"), "audio/midi");
            logoPlayer.realize();
            VolumeControl control = (VolumeControl) logoPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(60);
            }
        } catch (Exception e) {
            System.out.println("there is a error when initSlots");
        }
    }

    /**
     * Plays the logo in three phases: the game logo for 11 passes of 200 ms, about 2.2 s; the
     * sound prompt until a key answers it; then each logoScript row. The finally block releases
     * the logo and clears running, which ends run's splash loop.
     */
    public void runLogo() {
        try {
            if (logoWaiting) {
                int count = 0;
                while (logoWaiting) {
                    if (++count > 10) {
                        logoWaiting = false;
                    }
                    repaint();
                    serviceRepaints();
                    Thread.sleep(200);
                }
            }
            while (soundPrompt) {
                repaint();
                serviceRepaints();
                Thread.sleep(200);
            }
            while (logoRunning) {
                if (gameLogo != null) {
                    gameLogo = null;
                    System.out.println("gamelogo == null");
                }
                if (soundAsk != null) {
                    soundAsk = null;
                    System.out.println("soundask == null");
                }
                // On the first animation frame the sound starts if the player chose sound, and is
                // discarded otherwise.
                if (logoFrame == 0) {
                    try {
                        if (soundOn) {
                            if (logoPlayer != null) {
                                logoPlayer.start();
                            }
                        } else {
                            logoPlayer.close();
                            logoPlayer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                repaint();
                serviceRepaints();
                // Column 6 of each row is its delay; the elapsed time below includes it, so the
                // extra wait applies only to delays shorter than frameMs. The 34 rows total 500 +
                // 32 * 40 + 1000 = 2780 ms, plus a final 500 ms.
                Thread.sleep(logoScript[logoFrame][6]);
                logoFrame++;
                if (lastLogoTime == 0) {
                    lastLogoTime = System.currentTimeMillis();
                } else {
                    long elapsed = System.currentTimeMillis() - lastLogoTime;
                    if (elapsed < frameMs) {
                        Thread.sleep(frameMs - elapsed);
                    }
                    lastLogoTime = System.currentTimeMillis();
                }
                if (logoFrame >= logoScript.length) {
                    logoRunning = false;
                    Thread.sleep(500);
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            releaseLogo();
            running = false;
        }
    }

    /**
     * Answers the sound prompt only; swapKeys swaps which soft key means yes, and either answer
     * starts the logo animation.
     */
    public void logoKeyPressed(int keyCode, int yesKey, int noKey) {
        int onKey = yesKey;
        int offKey = noKey;
        if (swapKeys) {
            int tmp = onKey;
            onKey = offKey;
            offKey = tmp;
        }
        if (soundPrompt) {
            if (keyCode == onKey) {
                musicAllowed = true;
                volumeLevel = 1;
                soundOn = true;
                logoRunning = true;
                soundPrompt = false;
            } else if (keyCode == offKey) {
                musicAllowed = false;
                volumeLevel = 0;
                soundOn = false;
                logoRunning = true;
                soundPrompt = false;
            }
        }
    }

    /**
     * Draws the logo phase set by runLogo: the game logo, the logo with the sound question, the
     * current script frame, or black once the animation is over.
     */
    public void paintLogo(Graphics g) {
        if (logoWaiting) {
            g.setColor(0);
            g.fillRect(0, 0, canvasW, canvasH);
            g.drawImage(gameLogo, canvasW / 2, canvasH / 2, 3);
            return;
        }
        if (soundPrompt) {
            renderMode = 50;
            g.setColor(0);
            g.fillRect(0, 0, canvasW, canvasH);
            g.drawImage(gameLogo, canvasW / 2, canvasH / 2, 3);
            g.drawImage(soundAsk, 0, canvasH, 36);
            return;
        }
        if (logoRunning) {
            g.setClip(0, 0, canvasW, canvasH);
            g.setColor(0);
            g.fillRect(0, 0, canvasW, canvasH);
            // Drawing happens in logo coordinates, offset by the centring amount, 32 by 56 pixels
            // on a 240 by 320 canvas.
            g.translate((canvasW - logoW) / 2, (canvasH - logoH) / 2);
            g.setClip(0, 0, logoW, logoH);
            g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
            g.setColor(16777215);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            g.drawImage(bgImage, 0, 0, 0);
            for (int i = 0; i < 3; i++) {
                if (logoScript[logoFrame][i * 2] != -1) {
                    int px = logoXs[i];
                    // Images 3 and 4 are drawn at the x of columns 0 and 2 instead of their own
                    // column.
                    if (logoScript[logoFrame][i * 2] == 3) {
                        px = logoXs[0];
                    } else if (logoScript[logoFrame][i * 2] == 4) {
                        px = logoXs[2];
                    }
                    // Image 5 is chosen by the row's offset value: logoDims[0] draws one part
                    // image, logoDims[1] image 5 itself, logoDims[2] the other part image, and
                    // logoDims[3] nothing; the part images shift one pixel left in columns 1 and
                    // 2.
                    if (logoScript[logoFrame][i * 2] == 5) {
                        int[] shift = {0, -1, -1};
                        if (logoScript[logoFrame][i * 2 + 1] == logoDims[0]) {
                            g.drawImage(logoPart51, px + shift[i], 73, 17);
                        } else if (logoScript[logoFrame][i * 2 + 1] == logoDims[1]) {
                            g.drawImage(logoParts[logoScript[logoFrame][i * 2]], px, 100, 3);
                        } else if (logoScript[logoFrame][i * 2 + 1] == logoDims[2]) {
                            g.drawImage(logoPart52, px + shift[i], 72, 17);
                        }
                    } else {
                        g.drawImage(logoParts[logoScript[logoFrame][i * 2]], px, logoScript[logoFrame][i * 2 + 1] + 100, 3);
                    }
                }
            }
            // Undoes the translation exactly, since Java division truncates toward zero and (a -
            // b) / 2 equals -((b - a) / 2).
            g.translate((logoW - canvasW) / 2, (logoH - canvasH) / 2);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Drops the logo images and closes the logo player so they can be collected after the
     * sequence.
     */
    public void releaseLogo() {
        bgImage = null;
        logoParts = null;
        logoPart51 = null;
        logoPart52 = null;
        try {
            if (logoPlayer != null) {
                logoPlayer.close();
                logoPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the first slideshow image and starts timing step 0; splashLoaded true means the step
     * is timed instead of waiting for a key.
     */
    public void initTimedSplash(int width, int height, boolean swap) {
        canvasW = width;
        canvasH = height;
        splashImgs = new Image[splashPaths.length];
        try {
            splashImgs[0] = Image.createImage(splashPaths[splashTimings[0][0]]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        splashStart = System.currentTimeMillis();
        splashNow = System.currentTimeMillis();
        splashStep = 0;
        splashLoaded = true;
        swapKeys = swap;
    }

    /**
     * Acts only while a step waits for an answer; either soft key moves to the next step, sets
     * soundOn from which key was pressed, and loads that step's image.
     */
    public void timedSplashKeyPressed(int keyCode, int yesKey, int noKey) {
        int onKey = yesKey;
        int offKey = noKey;
        if (swapKeys) {
            int tmp = onKey;
            onKey = offKey;
            offKey = tmp;
        }
        if (!splashLoaded) {
            if (keyCode == onKey) {
                splashLoaded = true;
                splashStart = System.currentTimeMillis();
                splashStep++;
                soundOn = !swapKeys;
                try {
                    splashImgs[splashStep] = Image.createImage(splashPaths[splashTimings[splashStep][0]]);
                } catch (IOException e) {
                }
            } else if (keyCode == offKey) {
                splashLoaded = true;
                splashStart = System.currentTimeMillis();
                splashStep++;
                soundOn = swapKeys;
                try {
                    splashImgs[splashStep] = Image.createImage(splashPaths[splashTimings[splashStep][0]]);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Advances the slideshow by time: a duration of -1 stops timing until a key, and a step whose
     * colour is not -1 frees its image and earlier ones when it ends. With four 1500 ms steps, the
     * fourth timeout indexes past the image array, and the caught exception clears running after
     * about 6 s.
     */
    public void updateSplash() {
        splashNow = System.currentTimeMillis();
        if (splashStep < splashTimings.length) {
            if (splashTimings[splashStep][2] == -1) {
                splashLoaded = false;
                return;
            }
            if (splashNow - splashStart > splashTimings[splashStep][2]) {
                if (splashTimings[splashStep][1] != -1) {
                    for (int i = 0; i <= splashStep; i++) {
                        splashImgs[i] = null;
                    }
                }
                splashStep++;
                try {
                    splashImgs[splashStep] = Image.createImage(splashPaths[splashTimings[splashStep][0]]);
                } catch (Exception e) {
                    running = false;
                }
                splashStart = System.currentTimeMillis();
            }
        } else {
            running = false;
        }
        repaint();
    }

    /**
     * Fills the step's background unless its colour is -1, then draws step 0 centred, step 1 at
     * the bottom centre (HCENTER|BOTTOM, 33), and later steps centred using their image height; a
     * missing image draws nothing.
     */
    public void paintTimedSplash(Graphics g, int step) {
        try {
            if (splashTimings[step][1] != -1) {
                g.setColor(splashTimings[step][1]);
                g.fillRect(0, 0, canvasW, canvasH);
            }
            switch (step) {
                case 0:
                    g.drawImage(splashImgs[step], canvasW >> 1, canvasH >> 1, 3);
                    return;
                case 1:
                    g.drawImage(splashImgs[step], canvasW >> 1, canvasH, 33);
                    return;
                default:
                    if (splashImgs[step] == null) {
                        break;
                    }
                    g.drawImage(splashImgs[step], canvasW >> 1, (canvasH - splashImgs[step].getHeight()) >> 1, 17);
                    return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Because T is erased, the unchecked cast does not check anything and the original throwable
     * is thrown as it is; the declared return type lets callers write throw rethrow(ex) so the
     * compiler sees that control ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
