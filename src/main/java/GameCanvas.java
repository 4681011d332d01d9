/*
 * Runs a 128×128 tile-based platform game on a Nokia full-screen canvas. run() repaints once per
 * frameDelay milliseconds and queues itself again with callSerially, and paint() is a state
 * machine on gameState covering start-up, menus, loading, play, map switches and score screens.
 * The level is held in mapData as 26 rows × 64 columns × 3 layer bytes. During play, updatePlayer
 * mostly shifts cameraX and cameraY instead of the hero's screen position, and drawTileLayer both
 * draws tiles and moves animated and falling ones. Each level has a normal, an alternate and a
 * hard map, and saveGameState and loadLevelTiles carry collectable tiles and walker records
 * between them through SaveStore.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the Display can call run() serially on the event thread. instance points
 * at the canvas built last, so static code can reach it.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * gameState value for normal play. The other states paint handles are plain numbers, named by
     * their case comments: 0 pause, 1 splash, 2 loading, 4 level complete, 7 game over, 8 menu, 9
     * start-up, 11 map switch, 12 and 13 edge switches, 14 life lost, 15 win, 16 help.
     */
    public static final byte stateRun = 3;
    /**
     * mapRows × mapCols × 3 layers gives the 4992-byte size of mapData. Cell (row, col, layer)
     * sits at row*192 + col*3 + layer, so adding 192 reaches the same cell one row lower. For
     * example, row 2, column 5, layer 1 is byte 384 + 15 + 1 = 400.
     */
    public static final byte mapRows = 26;
    public static final byte mapCols = 64;
    /**
     * Count of normal-mode tile images (strip frames 0–23). loadTileRows subtracts it from
     * hard-mode tile values so they index the 7-image hard strip loaded from frames 24–30. For
     * example, stored value 25 becomes 1 and draws tileImages[0].
     */
    public static final byte maxBgIndex = 24;

    //flags
    private static boolean soundEnabled;
    /**
     * When off, vibrate() does nothing. Both this flag and soundEnabled are read from SaveStore in
     * start-up state 9, and the settings page toggles and saves them.
     */
    private static boolean vibrationEnabled;
    /**
     * True while the alternate map of the current level is loaded. loadLevelTiles picks its map
     * section and saved record by it, and saveGameState picks the record to write.
     */
    public static boolean alternateMap;
    public static boolean hardMode = false;
    /**
     * hardSaved, alternateSaved and normalSaved each mean saveGameState has stored records for
     * that map. While a flag is set, loadLevelMap leaves out collectable tile types and
     * loadLevelTiles restores them from the saved record, so picked-up items stay gone.
     */
    public static boolean hardSaved;
    public static boolean alternateSaved;
    public static boolean normalSaved;
    /**
     * showArrows draws the 2 and 8 key hints next to the aim cursor until an aim key is pressed.
     */
    private boolean showArrows;
    /**
     * While showOptions is set, paint calls handleAimInput each frame and skips updatePlayer
     * unless a message is up. Throwing, the action key on a hero without a weapon, or a move key
     * closes it again.
     */
    private boolean showOptions;
    /**
     * Cleared on every frame the hero idles in state 3 or throws in state 6. The first selector
     * opening after any other state resets aimOffset to 0, so the aim is kept between throws made
     * in a row.
     */
    private boolean firstFrame;
    /**
     * Set when a climb or a layer flip starts. updatePlayer clears it, together with scrollRight,
     * once the hero idles in state 3 above row 8.
     */
    boolean movedLeft;
    /**
     * Set by keyReleased and handled at the end of paint. pressedKeys is cleared only after a full
     * frame has processed it, so a quick tap still acts once.
     */
    private boolean keyWasReleased;
    /**
     * True from the end of loading until game over, win or leaving the demo. The main menu uses it
     * to decide whether its second entry resumes play and whether a new game must reset first.
     */
    private boolean levelStarted;
    /**
     * jumpAssist and landingSoon are chosen on the first tick of a jump (state 1) from the tiles
     * ahead. jumpAssist changes the descent so the jump ends one row higher. landingSoon drops the
     * extra horizontal steps so the jump covers one column instead of two.
     */
    private boolean jumpAssist;
    private boolean landingSoon;
    /**
     * Set by buying tile 112 with the star key. It blocks progress past a 112 tile while unset, is
     * needed to finish a hard-mode level, and makes a lost life restart 23 columns further right.
     */
    private boolean itemPurchased;
    /**
     * True while the thrown effect flies. moveThrownEffect runs every play frame until its tick
     * reaches 10 and clears the flag.
     */
    private boolean effectThrown;
    /**
     * Stays false on the first pass through the loading state, so that pass uses the images
     * already loaded. Later passes reload hero, tile and object images there, since leaving play
     * drops them.
     */
    private boolean assetsLoaded;
    /**
     * Polled by loading state 2 before play starts. It is package-visible, and paint only reads
     * it.
     */
    boolean loadingComplete;
    /**
     * Set once startLoading has scheduled the loading task. Nothing in this class clears it, so
     * later visits to state 2 skip the intro and loader graphics.
     */
    private boolean splashShown;
    /**
     * loadingLevel and levelReady coordinate states 12 and 13. The first frame runs resetLevel and
     * sets both, and the next frame sees levelReady, returns to play and clears both.
     */
    private boolean levelReady;
    private boolean loadingLevel;
    /**
     * Allows the level-1 hint shown under tile 86 and is cleared when that hint or the star-key
     * messages appear. resetGame and level completion set it again.
     */
    private boolean showHints;
    /**
     * True during the 40 frames of a hard-mode quake. While it is set, key 0 cannot change layer
     * and instead ends the level if the item was bought.
     */
    private boolean quakeActive;
    private boolean hasWeapon;
    /**
     * One flag per one-time hint: three level-1 hints in updatePlayer and one in the hard-mode
     * quake. Each flag is cleared when its hint has been considered.
     */
    private boolean[] hintShown;
    /**
     * Despite the names, scrollLeft follows horizontal facing (true when facing 4), and
     * scrollRight steers vertical recentering in updateScroll. When scrollRight is true the view
     * scrolls until heroY reaches homeY; when false it scrolls until heroY is within topLimit +
     * 16.
     */
    private boolean scrollLeft = true;
    private boolean scrollRight = true;
    /**
     * Set by updateScroll when it recentered anything this frame. updatePlayer then skips some
     * wall checks and layer changes and keeps an idle hero from falling.
     */
    private boolean isScrolling = false;
    /**
     * Set by updateScroll only for vertical recentering. Horizontal motion waits while it is set,
     * and falling uses a half step.
     */
    private boolean cameraMoved = false;
    /**
     * Set when the star or # key shifted the view vertically. The next frame without those keys
     * flips scrollRight back and clears it, so the shifted view lasts only while the key is held.
     */
    private boolean screenEdgeHit = false;
    /**
     * While true, paint draws messageLines in a box at the bottom of the screen and showMessage
     * ignores new messages. keyPressed clears it, so any key dismisses the text.
     */
    private boolean messageActive;

    //map
    public static byte[] mapData;
    /**
     * Frame list per heroState; filled in the constructor.
     */
    private byte[][] stateFrames;
    private final byte spriteCount;
    private final byte objectImageCount;
    private final byte hudSlotCount;

    //text
    private String[] uiTexts;
    /**
     * menuTexts is loaded lazily from /menu.cf and dropped when a level loads. uiTexts comes from
     * /pop40.cf in the loading state. Both are indexed by fixed positions throughout paint.
     */
    private String[] menuTexts;
    public String[] levelNames;
    /**
     * Highlighted row on menu pages 0, 1 and 5. On page 4 it holds a scroll offset of 0 or less
     * instead.
     */
    private int menuCursor;
    /**
     * Highest valid cursor value on the current page, set while the page is drawn. Up from 0 wraps
     * to it and down from it wraps to 0.
     */
    private int menuLastIndex;
    /**
     * Menu page: 0 main, 1 settings, 2 high scores, 3 about, 4 how to play, 5 level select.
     */
    private byte menuPage;
    /**
     * Highest level reached as read from SaveStore, at least 1. It sets how many rows the
     * level-select page lists and is raised by advanceLevel.
     */
    private byte savedLevelCount;

    //images
    private Image titleImage;
    /**
     * Hero frames 0–37 from /images_hero.cf, indexed through stateFrames.
     */
    Image[] heroImages;
    private Image[] bgImages;
    private Image[] tileImages;
    private Image[] powerImage;
    private Image selectorImage;
    private Image markerImage;
    private Image effectImage;
    private Image[] menuImages;
    private Image[] hudImages;
    private Image[] nextLevelImages;
    /**
     * Walkers and the HUD draw through these static arrays. numberImages[d] holds the digit d,
     * cropped from one strip by loadImages.
     */
    public static Image[] enemyImages;
    public static Image[] numberImages;
    public static Image[] objectImages;

    //sound
    private static Sound[] sounds;
    /**
     * Priority of the sound playing last; a request with a lower priority cannot interrupt it
     * while it plays.
     */
    public static int soundPriority;
    public static int currentSoundId;

    //timings
    private int frameDelay;
    /**
     * Frame counter of the current gameState. paint adds one at the top of each frame, and states
     * 4, 7, 15, 16 and the intro part of state 2 add a second, so they advance two per frame.
     * Transitions reset it to 0, and in play the quake timer reads it modulo 200.
     */
    private int stateTicks;
    /**
     * Target time of the next frame in milliseconds, kept by run().
     */
    private long frameStart;
    /**
     * levelStartTime is taken when play starts. bonusTimeLeft is computed when a level ends: the
     * level's time limit minus the elapsed seconds, floored at 0, plus 15.
     */
    private long levelStartTime;
    private long bonusTimeLeft;

    //hero attributes
    private static byte gameMode = 0;
    /**
     * Index into stateFrames, 0–16. Judging by where each value is set: 0 walk, 1 jump, 2 crouch,
     * 3 idle, 4 climb, 5 idle on a climbable tile, 6 throw, 7 attack, 8 and 9 layer down and up,
     * 10 ledge climb, 11 heal recovery, 12 falling, 13 pushing, 14 hard-mode layer step, 15 flip
     * back to layer 1, 16 stunned.
     */
    private byte heroState;
    private byte frameIndex;
    /**
     * 2 is set by the right-move keys and key 3, 4 by the left-move keys and key 1. Climbing sets
     * 8 or 16, and a jump turns those back into 2 or 4 using scrollLeft. Facing 4 draws the hero
     * mirrored.
     */
    private byte facing;
    /**
     * Tile cell of the hero, recomputed at the start of updatePlayer from the screen position and
     * the camera. Static so walkers can read it.
     */
    public static int heroCol;
    public static int heroRow;
    /**
     * Hero position on screen in pixels, drawn with bottom-left anchoring. homeX and homeY are the
     * resting spot that updateScroll recenters towards.
     */
    private int heroY;
    private int heroX;
    private int homeX;
    private int homeY;
    /**
     * topLimit and startX are package fields this class never assigns. startX is the hero's screen
     * x after resets, and updateScroll scrolls while heroX is beyond it. topLimit is the upper
     * bound of vertical recentering.
     */
    int topLimit;
    int startX;
    /**
     * Position within the current stateFrames row; advanced each drawn frame and wrapped to 0.
     */
    private int animTick;
    /**
     * Alternates 1, 0 while pushing, so a pushed tile moves only on every second frame.
     */
    private byte stepPhase;
    /**
     * sequenceTicks (throw), specialTicks (layer change and flip), recoveryTicks, airTicks,
     * landingTicks (jump), climbTicks (ledge), attackTicks and stunTicks count frames of running
     * actions. updatePlayer drops key input while any is nonzero.
     */
    private byte sequenceTicks;
    private byte bounceTick;
    private byte bounceDir;
    private byte specialTicks;
    private byte recoveryTicks;
    private byte airTicks;
    private byte landingTicks;
    private byte climbTicks;
    private byte attackTicks;
    private byte stunTicks;
    private byte animPhase;
    /**
     * Frames of damage blinking. The hero is hidden on odd values, and animation pauses then.
     */
    private byte blinkTicks;
    /**
     * Horizontal draw shift for the hero sprite: 8 when not facing right. During a left attack it
     * drops by 4 and then 10 more.
     */
    private byte drawOffsetX;
    /**
     * Screen position and per-tick horizontal step of the thrown effect.
     */
    private int bounceX;
    private int bounceY;
    /**
     * Vertical aim of the throw in steps of 4. Facing right it ranges from -40 to 28, facing left
     * from -28 to 40.
     */
    private int aimOffset;
    /**
     * Camera offsets in pixels, 0 or negative. Tile (row, col) draws at col*16 + cameraX, row*16 +
     * cameraY, so lowering cameraX moves the view right and raising cameraY lifts the hero a row
     * on screen.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Horizontal and vertical step of 8 pixels: half a tile per frame of walking, climbing or
     * falling.
     */
    private static int scrollStep;
    private static int moveStep;
    private static byte healthBar;

    //layers
    public static int currentLayer;
    /**
     * baseScrollY is the cameraY at which the hero stands on the current layer. The layer code
     * moves it by 32 (48 in hard mode), and key 0 only acts while cameraY equals it. startScrollY
     * (normal) and altStartScrollY (hard) are the values it resets to.
     */
    private static int baseScrollY;
    private static int startScrollY;
    private static int altStartScrollY;
    /**
     * Tiles 87, 94 and 125 fall in drawTileLayer only from rows above this one: 22 in normal maps,
     * 21 in hard maps.
     */
    private static int rowLimit;
    /**
     * Step of the demo input script, advanced every second frame while level 6 runs.
     */
    private int scriptIndex;

    //score,ammo,lives
    public static byte specialAmmo;
    /**
     * coinCount is spent on tile 112 and on healing, and is worth 50 points when a level is
     * finished (25 on the last level and on game over). livesLeft starts at 3.
     */
    public static byte coinCount;
    private static byte livesLeft;
    /**
     * One score per level, 0–4. Each entry is totalScore minus the earlier entries when that level
     * ended.
     */
    public static int[] levelScores;
    public static int totalScore;
    /**
     * Shown on the stats screen; reset by resetGame and at each level change.
     */
    public static int deathCount;
    /**
     * Seconds allowed per level for the time bonus.
     */
    public static int[] levelTimeLimits;
    /**
     * Coins held when the last level was finished; they feed the specialAmmo formula.
     */
    public static byte lastCoins;
    /**
     * Camera x for re-entering a normal map after a hard-map save: -576 is 36 columns in. Indexed
     * by levelNumber - 1.
     */
    public static int[] levelStartX;
    /**
     * levelRatings and levelCosts give the starting specialAmmo as (rating - cost + lastCoins) /
     * 2. For level 1 with no carried coins that is (5 - 3 + 0) / 2 = 1. levelCosts is also the
     * coin price of tile 112.
     */
    public static byte[] levelRatings;
    public static byte[] levelCosts;

    //drawing
    private int pendingTileIndex;
    /**
     * Frames of the running quake, 1–40; 0 when no quake runs.
     */
    private int quakeTicks;
    /**
     * Phase passed to drawScrollingGround, advanced on most quake frames.
     */
    private int shakeTick;
    /**
     * Walkers of the loaded map. Code here reads active, layer, x, y, tile cells, health and shot
     * fields, and calls onHit and draw.
     */
    public static Walker[] walkers;

    /**
     * Fonts are built once in the constructor. drawOutlinedText always centers with smallFont's
     * width, whatever font is set.
     */
    private Font titleFont;
    private Font smallFont;
    private Font headerFont;
    private Font messageFont;
    /**
     * Lines of the message on display; the array is held as passed to showMessage.
     */
    private String[] messageLines;
    private short messageCount;

    //midlet
    protected static Graphics g;
    /**
     * Captured from the Graphics of the first start-up paint. Methods without a Graphics parameter
     * draw through g, and mirrored or rotated images go through directGraphics.
     */
    protected static DirectGraphics directGraphics;
    private Display display;
    // made with the canvas, well before loading: the emulator's Timer can miss a task scheduled
    // while its thread is still starting
    private final Timer loadingTimer = new Timer();
    /**
     * Bit mask from keyCodeToMask of the key pressed last; keyPressed assigns it rather than
     * OR-ing. Handlers test it with combined masks such as (1 << 14) | (1 << 3) for up or key 2,
     * and most clear it after acting so a press fires once.
     */
    public static int pressedKeys;
    /**
     * Mostly records the state just left or a marker for what follows. The menu's resume entry
     * tests nextState == stateRun, and drawLevelTransition skips saving when it is 4.
     */
    public static byte nextState;
    public static byte gameState;
    public static GameCanvas instance;

    static {
        // Static defaults apply once per class load. resetGame and resetHeroState restore most of
        // them for later games.
        alternateMap = false;
        hardSaved = false;
        normalSaved = false;
        alternateSaved = false;
        // With heroY 96, startScrollY -272 puts the hero on row 96/16 + 272/16 - 1 = 22.
        // altStartScrollY -256 is one row less.
        startScrollY = -272;
        altStartScrollY = -256;
        rowLimit = 22;
        currentLayer = 1;
        scrollStep = 8;
        moveStep = 8;
        livesLeft = 3;
        coinCount = 0;
        healthBar = 10;
        totalScore = 0;
        // Five levels each for scores, start columns, time limits, prices and ratings. They are
        // indexed by levelNumber - 1, so the demo level 6 has no entry.
        levelScores = new int[]{0, 0, 0, 0, 0};
        deathCount = 0;
        sounds = null;
        soundPriority = 0;
        currentSoundId = 0;
        levelStartX = new int[]{-576, -576, -576, -576, -576};
        levelTimeLimits = new int[]{120, 150, 180, 210, 240};
        levelCosts = new byte[]{3, 3, 4, 4, 5};
        levelRatings = new byte[]{5, 5, 6, 6, 7};
        lastCoins = 0;
        specialAmmo = 0;
        heroCol = 0;
        heroRow = 0;
        enemyImages = null;
        objectImages = null;
        // The first paint lands in loading state 2.
        gameState = 2;
        nextState = 2;
        pressedKeys = 0;
        levelNumber = 1;
    }

    /**
     * Levels 1–5 are played; 6 is the self-playing demo started from the main menu.
     */
    public static byte levelNumber;

    /**
     * Sets per-canvas defaults, turns the display light to full, makes this canvas current and
     * queues the first run() with callSerially, which starts the frame loop. instance is set here
     * so static callers can reach the canvas.
     */
    public GameCanvas(Display display) {
        movedLeft = false;
        quakeActive = false;
        quakeTicks = 0;
        shakeTick = 0;
        jumpAssist = false;
        landingSoon = false;
        landingTicks = 0;
        climbTicks = 0;
        specialTicks = 0;
        attackTicks = 0;
        sequenceTicks = 0;
        hasWeapon = false;
        firstFrame = true;
        airTicks = 0;
        animPhase = 0;
        recoveryTicks = 0;
        stunTicks = 0;
        stepPhase = 0;
        effectThrown = false;
        bounceX = 0;
        bounceY = 0;
        bounceDir = 0;
        bounceTick = 0;
        showOptions = false;
        showArrows = false;
        aimOffset = 0;
        cameraX = 0;
        cameraY = baseScrollY;
        homeX = 96;
        homeY = 96;
        animTick = 0;
        drawOffsetX = 0;
        keyWasReleased = false;
        levelStarted = false;
        scriptIndex = 0;
        itemPurchased = false;
        pendingTileIndex = 0;
        showHints = true;
        hintShown = new boolean[]{true, true, true, true};
        blinkTicks = 0;
        menuPage = 0;
        savedLevelCount = 0;
        menuTexts = null;
        uiTexts = null;
        menuImages = null;
        effectImage = null;
        markerImage = null;
        selectorImage = null;
        menuCursor = 0;
        menuLastIndex = 7;
        loadingLevel = false;
        levelReady = false;
        levelNames = new String[]{"Meadow", "Hills", "Forest", "Canyon", "Summit"};
        // One row per heroState value 0–16, so heroState must stay in that range. A negative entry
        // -n draws frame n mirrored against the facing, which is why frame 0 can never be
        // mirrored; row 9 is row 8 mirrored.
        stateFrames = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9}, {10}, {11, 12}, {13, 14}, {15, 16, 17},
                {18, 19, 20, 21, 22, 23, 24, 25}, {26, 27}, {-26, -27}, {28, 29, 30, 31}, {32, 33}, {8}, {-1, -2},
                {26, 27}, {28, 29, 30, 31, 34, 35, 36}, {37}};
        heroState = 0;
        frameIndex = 0;
        facing = 2;
        heroY = homeY;
        heroX = homeX;
        messageActive = false;
        messageCount = 0;
        messageFont = Font.getFont(64, 0, 8);
        titleImage = null;
        heroImages = null;
        nextLevelImages = null;
        objectImageCount = 19;
        spriteCount = 40;
        hudSlotCount = 7;
        // run() aims at one frame per 100 ms. drawHud turns ticks into seconds with this value.
        frameDelay = 100;
        stateTicks = 0;
        frameStart = 0L;
        levelStartTime = 0L;
        bonusTimeLeft = 0L;
        splashShown = false;
        loadingComplete = false;
        assetsLoaded = false;
        // Font.getFont(face, style, size): face 32 is MONOSPACE and 64 PROPORTIONAL, style 1 is
        // BOLD, and size 8 is SMALL, 0 MEDIUM.
        titleFont = Font.getFont(32, 1, 0);
        smallFont = Font.getFont(32, 0, 8);
        headerFont = Font.getFont(32, 1, 8);
        this.display = display;
        instance = this;
        // Backlight 0 at level 100.
        DeviceControl.setLights(0, 100);
        this.display.setCurrent(this);
        // Queues run() on the event thread; each run queues the next, which keeps frames coming.
        this.display.callSerially(this);
    }

    // boomerang-like effect thrown by the hero
    private void moveThrownEffect() {
        // Tick 0 sets the start beside the hero and a step of 16 pixels towards the facing side.
        // The starting x for facing left is 8 pixels further right.
        if (bounceTick == 0) {
            bounceX = heroX + 8;
            bounceY = heroY - 48;
            if (facing == 4) {
                bounceX = heroX + 16;
                bounceDir = -16;
            } else {
                bounceDir = 16;
            }
        }

        // animPhase cycles 0–3, drawing the same image at 270°, 180°, 90° and 0° with small
        // offsets so it appears to spin.
        if (animPhase > 3) {
            animPhase = 0;
        }
        if (animPhase == 3) {
            g.drawImage(effectImage, bounceX, bounceY, 20);
        }
        if (animPhase == 2) {
            directGraphics.drawImage(effectImage, bounceX - 16, bounceY + 16, 20, DirectGraphics.ROTATE_90);
        }
        if (animPhase == 1) {
            directGraphics.drawImage(effectImage, bounceX, bounceY + 16, 20, DirectGraphics.ROTATE_180);
        }
        if (animPhase == 0) {
            directGraphics.drawImage(effectImage, bounceX, bounceY + 16, 20, DirectGraphics.ROTATE_270);
        }
        animPhase++;

        //parabola
        if (bounceTick < 5) {
            // Ticks 0–4 move outward by bounceDir and ticks 5–9 move back, so an unhindered throw
            // returns to its starting x.
            bounceX += bounceDir;
        } else {
            bounceX -= bounceDir;
        }
        bounceTick++;
        // Vertical drift follows aimOffset, skipping ticks that are multiples of it; aimOffset 0
        // means no drift. For example, facing right with aimOffset 8, every outward step moves
        // down 5 + 4 = 9 pixels and every return step up 5 + 2 = 7.
        if (aimOffset != 0 && bounceTick % aimOffset != 0) {
            if (bounceTick < 5) {
                if (aimOffset > 0) {
                    bounceY += 5;
                }
                if (facing == 2) {
                    bounceY += aimOffset / 2;
                }
                if (facing == 4) {
                    bounceY -= aimOffset / 2;
                }
            } else {
                if (aimOffset > 0) {
                    bounceY -= 5;
                }
                if (facing == 2) {
                    bounceY -= aimOffset / 3;
                }
                if (facing == 4) {
                    bounceY += aimOffset / 3;
                }
            }
        }
        // The cell is taken one row below the effect's screen row, on the current layer.
        int bounceNextCol = (bounceX - cameraX) / 16;
        byte bounceNextTile = tileAt((bounceY - cameraY) / 16 + 1, bounceNextCol);
        if ((bounceNextTile == 87 || bounceNextTile == 94 || bounceNextTile == 125) && bounceTick < 5) {
            // Meeting tile 87, 94 or 125 on the way out mirrors the tick, so the return takes as
            // many steps as the trip out. After three outward steps the tick is 3, becomes 7, and
            // steps 7, 8 and 9 bring the effect back before tick 10 ends it.
            bounceTick = (byte) (10 - bounceTick);
        }

        // A walker on the hero's layer is hit when it is 3–4 rows below the effect's row and in
        // the effect's column or the one to its left. onHit is called three times per contact, and
        // an outgoing effect turns back as with a wall.
        if (walkers != null) {
            for (byte i = 0; i < walkers.length; i++) {
                if (walkers[i].active) {
                    int yf = (walkers[i].y + 8) / 16 - (bounceY - cameraY) / 16 + 1;
                    int xf = (bounceX - cameraX) / 16 - walkers[i].x / 16;
                    if (walkers[i].layer == currentLayer && (yf > 2 && yf < 5 && xf > -1 && xf < 2)) {
                        walkers[i].onHit();
                        walkers[i].onHit();
                        walkers[i].onHit();
                        if (bounceTick < 5) {
                            bounceTick = (byte) (10 - bounceTick);
                        }
                    }
                }
            }
        }

        // Tick 10 ends the throw and resets the tick for the next one.
        if (bounceTick == 10) {
            bounceTick = 0;
            effectThrown = false;
        }
    }

    /**
     * Runs each frame while the aim selector is open. Up and down keys change aimOffset within its
     * range, the action key starts the throw, and the move keys close the selector. It then draws
     * the crosshair and button marks at a spot derived from aimOffset.
     */
    private final void handleAimInput(int keyMask) {
        // Without a weapon any input counts as the action key, so the selector closes at once and
        // the hero goes straight to state 6.
        if (!hasWeapon) {
            keyMask = (1 << 6);
        }

        // Up lowers aimOffset when facing right and raises it when facing left, 4 at a time. From
        // 0 facing right it stops at -40; the down range stops at 28.
        if ((keyMask & ((1 << 14) | (1 << 3))) != 0) {
            showArrows = false;
            if (facing == 2 && aimOffset > -40) {
                aimOffset -= 4;
            }
            if (facing == 4 && aimOffset < 40) {
                aimOffset += 4;
            }
        } else if ((keyMask & ((1 << 15) | (1 << 9))) != 0) {
            showArrows = false;
            if (facing == 2 && aimOffset < 25) {
                aimOffset += 4;
            }
            if (facing == 4 && aimOffset > -25) {
                aimOffset -= 4;
            }
        } else if ((keyMask & (1 << 6)) != 0) {
            // Starts the throw: state 6 with sequenceTicks already 1, so updatePlayer treats it as
            // a running action and counts it up to launch the effect.
            animTick = 0;
            heroState = 6;
            sequenceTicks++;
            showOptions = false;
        } else if ((keyMask & ((1 << 16) | (1 << 13) | (1 << 7) | (1 << 5) | (1 << 4) | (1 << 2))) != 0) {
            showOptions = false;
        }

        // When scrollRight is false the view has been shifted, so the crosshair is drawn 48 pixels
        // higher to stay beside the hero.
        int liftOffset = 0;
        if (!scrollRight) {
            liftOffset = -48;
        }
        int drawX;
        int drawY;
        // Beyond ±4 the offset is applied twice. For example, facing right with aimOffset -20
        // gives drawY 64 - 20 - 20 = 24, then 34 after the +10 below, at drawX 70.
        if (facing == 2) {
            drawY = 64 + aimOffset + liftOffset;
            drawX = 80;
            if (aimOffset > 4) {
                drawY += aimOffset;
            }
            if (aimOffset < -4) {
                drawY += aimOffset;
            }
        } else {
            drawY = 64 - aimOffset + liftOffset;
            drawX = 32;
            if (aimOffset > 4) {
                drawY -= aimOffset;
            }
            if (aimOffset < -4) {
                drawY -= aimOffset;
            }
        }

        // Draws a small black-outlined yellow cross with a dot, plus the selector image above and
        // below; with showArrows, the digit 8 below and 2 above.
        if (hasWeapon) {
            g.setColor(0);
            if (facing == 2) {
                drawX -= 10;
            } else {
                drawX += 10;
            }
            drawY += 10;

            //bg-black
            g.fillRect(drawX + 1, drawY + 4, 9, 4);
            g.fillRect(drawX + 4, drawY + 1, 4, 9);
            g.drawLine(drawX + 5, drawY, drawX + 6, drawY);
            g.drawLine(drawX, drawY + 5, drawX, drawY + 6);
            g.drawLine(drawX + 4, drawY + 10, drawX + 6, drawY + 10);
            g.drawLine(drawX + 5, drawY + 11, drawX + 6, drawY + 11);
            g.drawLine(drawX + 10, drawY + 5, drawX + 10, drawY + 7);
            g.drawLine(drawX + 11, drawY + 6, drawX + 11, drawY + 6);

            //yellow
            g.setColor(255, 255, 99);
            g.drawLine(drawX + 5, drawY + 1, drawX + 5, drawY + 9);//vertical
            g.drawLine(drawX + 1, drawY + 5, drawX + 9, drawY + 5);//horizontal

            g.setColor(0);
            g.drawLine(drawX + 5, drawY + 5, drawX + 5, drawY + 5);
            //button
            g.drawImage(selectorImage, drawX + 2, drawY + 12, 20);
            directGraphics.drawImage(selectorImage, drawX + 2, drawY - 5, 20, DirectGraphics.FLIP_VERTICAL);
            if (showArrows) {
                g.fillRect(drawX + 1, drawY + 17, 9, 10);
                g.drawImage(numberImages[8], drawX + 2, drawY + 17, 20);
                g.fillRect(drawX + 1, drawY - 15, 9, 10);
                g.drawImage(numberImages[2], drawX + 2, drawY - 15, 20);
            }
        }
    }

    /**
     * Looks one cell towards the facing side for tile 87, 94 or 125 or for an active walker on the
     * hero's layer, in the hero's row or the row above. With interact false it only probes and
     * returns true on the first find. With interact true it calls onHit on every matching walker
     * and returns whether one was hit. A solid tile returns true at once in both modes.
     */
    private boolean tryInteract(boolean interact) {
        boolean hit = false;

        if (facing == 2) {
            byte tile = tileRelativeToHero(0, 1);
            if (tile == 125 || tile == 94 || tile == 87) {
                return true;
            }

            if (walkers != null) {
                for (byte i = 0; i < walkers.length; i++) {
                    if (walkers[i].active && walkers[i].layer == currentLayer && heroCol == walkers[i].x / 16 && (heroRow == walkers[i].y / 16 - 1 || heroRow == walkers[i].y / 16)) {
                        if (!interact) {
                            return true;
                        }
                        walkers[i].onHit();
                        hit = true;
                    }
                }
            }
        } else {
            byte tile = tileRelativeToHero(0, -1);
            if (tile == 87 || tile == 125 || tile == 94) {
                return true;
            }

            if (walkers != null) {
                for (byte i = 0; i < walkers.length; i++) {
                    // Facing left, walkers in any of three columns count: heroCol - 2, heroCol - 1
                    // and heroCol itself.
                    if (walkers[i].active && walkers[i].layer == currentLayer && ((heroCol - 1 == walkers[i].x / 16 || heroCol - 2 == walkers[i].x / 16 || heroCol == walkers[i].x / 16) && (heroRow == walkers[i].y / 16 - 1 || heroRow == walkers[i].y / 16))) {
                        if (!interact) {
                            return true;
                        }
                        walkers[i].onHit();
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Checks the hero's cell and the one above it. Tile 88 adds a coin, 99 a life and 89 gives the
     * weapon with a two-line message; each is cleared to 0 so it is collected once. Both cells are
     * handled, so two items can be taken in one frame.
     */
    private void checkTileTriggers() {
        byte triggerTile1 = tileRelativeToHero(0, 0);
        byte triggerTile2 = tileRelativeToHero(-1, 0);

        if (triggerTile1 == 88) {
            playSound(7, 5);
            setTile(0, 0, 0);
            coinCount++;
        } else if (triggerTile1 == 99) {
            playSound(2, 9);
            setTile(0, 0, 0);
            livesLeft++;
        } else if (triggerTile1 == 89) {
            playSound(2, 9);
            setTile(0, 0, 0);
            hasWeapon = true;
            showMessage(new String[]{uiTexts[7], uiTexts[8]});
        }

        if (triggerTile2 == 88) {
            playSound(7, 5);
            setTile(-1, 0, 0);
            coinCount++;
        } else if (triggerTile2 == 99) {
            playSound(2, 9);
            setTile(-1, 0, 0);
            livesLeft++;
        } else if (triggerTile2 == 89) {
            playSound(2, 9);
            setTile(-1, 0, 0);
            hasWeapon = true;
            showMessage(new String[]{uiTexts[7], uiTexts[8]});
        }
    }

    /**
     * Raises levelNumber and stores it in SaveStore when it beats the saved best, which also
     * extends the level-select list. It then starts the map-switch transition with nextState 4,
     * which tells drawLevelTransition not to save the finished map.
     */
    private final void advanceLevel() {
        stateTicks = 0;
        levelNumber++;
        if (SaveStore.readLevelByte() < levelNumber) {
            SaveStore.saveLevel(levelNumber);
            savedLevelCount = levelNumber;
        }
        nextState = 4; //next level transition
        gameState = 11;
    }

    /**
     * reads the object records of one map section (sections end with row -2)
     * and places them into mapData.
     */
    public void loadLevelMap(String path, int objIndex) {
        // Records in the file are 4 bytes: tile value, layer, column, row. A row byte of -2 closes
        // a section and -1 ends the data; read() returning -1 at end of stream also yields row -1.
        // Only records of section objIndex are written.
        byte row = 0;
        int j = 0;
        try {
            InputStream is = GameMIDlet.instance.getClass().getResourceAsStream(path);
            // Sections are counted from 0 as their -2 markers pass; reading stops after the wanted
            // section or at the end marker.
            while (row != -1 && j <= objIndex) {
                byte tileType = (byte) is.read();
                byte layerNum = (byte) is.read();
                byte col = (byte) is.read();
                row = (byte) is.read();
                // Records for layer 0 or tile value 0 are never written.
                if (row != -2 && objIndex == j && row != -1) {
                    if ((!hardMode && normalSaved && !alternateMap) || (hardMode && hardSaved) || (!hardMode && alternateSaved && alternateMap)) {
                        // collectable objects come from the saved state instead
                        if (tileType != 99 && tileType != 88 && tileType != 94 && tileType != 87 && tileType != 125 && tileType != 112 && tileType != 113 && tileType != 89 && layerNum != 0 && tileType != 0) {
                            // The skipped types are exactly those saveGameState records, so
                            // loadLevelTiles can restore them as they were left.
                            mapData[row * mapCols * 3 + col * 3 + layerNum] = tileType;
                        }
                    } else if (layerNum != 0 && tileType != 0) {
                        mapData[row * mapCols * 3 + col * 3 + layerNum] = tileType;
                    }
                }
                if (row == -2) {
                    j++;
                }
            }
            is.close();
            // Any failure, such as a missing resource giving a null stream, ends in the catch.
            // mapData keeps what was written up to that point.
            Runtime.getRuntime().gc(); //call garbage collector
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recenters the hero by moving heroX and cameraX (or heroY and cameraY) together by 16 pixels.
     * The hero's tile cell does not change: heroX - 16 with cameraX - 16 gives the same heroCol.
     * Horizontal recentering follows the facing; vertical recentering follows scrollRight.
     */
    public void updateScroll() {
        isScrolling = false;
        cameraMoved = false;
        if (facing == 4) {
            scrollLeft = true;
        } else if (facing == 2) {
            scrollLeft = false;
        } else if (facing == 8) {
            scrollRight = true;
        } else if (facing == 16) {
            scrollRight = false;
        }
        // At or above the resting camera height, and with no star or # key shift active, vertical
        // recentering is forced back down towards homeY.
        if (cameraY <= baseScrollY && !screenEdgeHit) {
            scrollRight = true;
        }
        // Facing right, the view scrolls until heroX is back to startX. Facing left, it scrolls
        // until heroX is within homeX - 16.
        if (heroX > startX && !scrollLeft) {
            heroX -= scrollStep * 2;
            cameraX -= scrollStep * 2;
            isScrolling = true;
        } else if (heroX < homeX - 16 && scrollLeft) {
            heroX += scrollStep * 2;
            cameraX += scrollStep * 2;
            isScrolling = true;
        }
        // scrollRight false scrolls the hero up until within topLimit + 16, and true scrolls it
        // down to homeY. Either way cameraMoved tells walking and falling that the camera moved
        // this frame.
        if (heroY > topLimit + 16 && !scrollRight) {
            heroY -= moveStep * 2;//up-
            cameraY -= moveStep * 2;//up-
            isScrolling = true;
            cameraMoved = true;
        } else if (heroY < homeY && scrollRight) {
            heroY += moveStep * 2;//down-
            cameraY += moveStep * 2;//down-
            isScrolling = true;
            cameraMoved = true;
        }
    }

    // true when the target tile is free for a layer change
    private boolean isLayerTargetFree(int rowOffset, int colOffset) {
        // Called after currentLayer has been changed tentatively, so it reads the target layer.
        // The target cell must not be 87, 94 or 125, and neither of the two cells up and to the
        // left of it may hold 82.
        boolean free = true;
        byte tile = tileRelativeToHero(rowOffset, colOffset);
        if (tile == 125 || tile == 94 || tile == 87 || tileRelativeToHero(rowOffset - 1, colOffset - 1) == 82 || tileRelativeToHero(rowOffset - 1, colOffset - 2) == 82) {
            free = false;
        }
        return free;
    }

    /**
     * Decides whether the hero may fall. Tiles 87, 94, 125, 80 and 97 below count as ground,
     * checked only when cameraY is on a tile boundary. In falling state 12 it also moves the
     * camera down one step. It returns the adjusted flag.
     */
    private final boolean checkLedge(boolean canFall) {
        // Skipped within two rows of the map bottom, so tileRelativeToHero is never asked for a
        // row past the end.
        if (heroRow + 2 < mapRows) {
            byte st = tileRelativeToHero(1, 0);
            // Facing right and tile-aligned in both axes, the cell below and the one below-left
            // are both checked.
            if (facing == 2 && cameraY % 16 == 0) {
                if (st == 87 || st == 94 || st == 125 || st == 80 || st == 97) {
                    canFall = false;
                }
                if (cameraX % 16 == 0) {
                    st = tileRelativeToHero(1, -1);
                }
                if (st == 87 || st == 94 || st == 125 || st == 80 || st == 97) {
                    canFall = false;
                }
            } else if (cameraY % 16 == 0 && (st == 87 || st == 94 || st == 125 || st == 80 || st == 97)) {
                canFall = false;
            }
        }
        //drop down the rows
        if (heroState == 12 && canFall) {
            // Falls 8 pixels when mid-tile and the camera did not move this frame, 16 otherwise,
            // so the hero comes back onto tile boundaries.
            if (cameraY % 16 != 0 && !cameraMoved) {
                cameraY -= moveStep;
            } else {
                cameraY -= moveStep * 2;
            }
            // If the camera would pass the resting height, the hero sprite moves down 8 pixels
            // instead and the camera goes back 16, a net 8 pixels further down.
            if (cameraY < baseScrollY) {
                heroY += moveStep;
                cameraY += moveStep * 2;
            }
            airTicks++;
            // On the first airborne frame the fall drifts half a tile towards the facing side, but
            // only when the cells beside the hero down to the ledge are clear. Facing right, the
            // drift also happens when the camera is tile-aligned.
            if (airTicks == 1) {
                if (facing == 4) {
                    byte ledge = tileRelativeToHero(0, -1);
                    byte ledge2 = tileRelativeToHero(1, -1);
                    byte ledge3 = tileRelativeToHero(2, -1);
                    if (ledge != 125 && ledge != 94 && ledge != 87 && ledge2 != 125 && ledge2 != 94 && ledge2 != 87 && ledge3 != 125 && ledge3 != 94 && ledge3 != 87 && ledge3 != 80 && ledge3 != 80) {
                        cameraX += scrollStep;
                    }
                } else {
                    byte ledge = tileRelativeToHero(0, 1);
                    byte ledge2 = tileRelativeToHero(1, 1);
                    if (ledge != 87 && ledge != 125 && ledge != 94 && ledge != 80 && ledge2 != 87 && ledge2 != 125 && ledge2 != 94 && ledge2 != 80 || cameraX % 16 == 0) {
                        cameraX -= scrollStep;
                    }
                }
            }
        }
        return canFall;
    }

    /**
     * Black bars grow 6 pixels per tick from top and bottom; they meet at tick 11 (66 + 66 > 128).
     */
    public void drawBlackBars() {
        g.setColor(0);
        g.fillRect(0, 0, 128, stateTicks * 6);
        g.fillRect(0, 128 - stateTicks * 6, 128, stateTicks * 6);
    }

    /**
     * Walker shots travel 4 pixels per hitStage in hitDirection. A shot ends on a solid tile, or
     * on hitting the hero, which costs one health point, starts 10 frames of blinking and
     * vibrates.
     */
    private final void checkSpriteHits() {
        for (byte i = 0; i < walkers.length; i++) {
            if (walkers[i].hitting) {
                boolean inRow = false;
                // Column of the shot head. For example, a walker at x 64 firing right at stage 5
                // gives (64 + 20) / 16 = 5, plus 2 for rightward shots, so 7.
                int xf = (walkers[i].x + walkers[i].hitDirection * walkers[i].hitStage * 4) / 16;
                if (walkers[i].hitDirection == 1) {
                    xf += 2;
                }
                int yf = walkers[i].y / 16;
                // A shot in the hero's own row misses a crouching hero (state 2); the row below is
                // always hit.
                if (yf == heroRow && heroState != 2) {
                    inRow = true;
                } else if (yf == heroRow + 1) {
                    inRow = true;
                }

                // The shot's solid-tile check uses the cell up and to the left of its head.
                byte tile = tileAt(yf - 1, xf - 1);
                if (tile == 87 || tile == 94 || tile == 125) {
                    walkers[i].hitting = false;
                }

                if (inRow && (heroCol == xf || heroCol + 1 == xf)) {
                    blinkTicks = 10;
                    healthBar--;
                    walkers[i].hitting = false;
                    vibrate();
                    if (healthBar <= 0) {
                        loseLife();
                    }
                }
            }
        }
    }

    /**
     * Resource format: an int frame count, then for each frame an int length and that many image
     * bytes. Frames in [from, to) are decoded into slots f - from; the rest are read and thrown
     * away, so every frame is streamed. For example, (12, 13)[0] is frame 12. Slots stay null when
     * the file holds fewer frames, and the array is null if opening failed.
     */
    private final Image[] loadImageStrip(String path, int from, int to) {
        Image[] strips = null;
        try {
            try {
                InputStream is = path.getClass().getResourceAsStream(path);
                DataInputStream dis = new DataInputStream(is);
                int limit = dis.readInt();//total-frames
                strips = new Image[to - from];
                for (int f = 0; f < limit; f++) {
                    int len = dis.readInt();
                    byte[] data = new byte[len];
                    dis.readFully(data);
                    if (f >= from && f < to) {
                        strips[f - from] = Image.createImage(data, 0, data.length);
                    }
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("error in crearing Image " + path);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Runtime.getRuntime().gc(); //call garbage collector
        return strips;
    }

    /**
     * Builds mapData for levelNumber from scratch: tile rows from /tiles.cf (hard mode only),
     * objects from map section (level - 1) * 3 + variant in /allObjects.cf, then the saved
     * collectables of this map if they exist. Variant 0 is normal, 1 alternate and 2 hard, so
     * level 3 hard reads section 8.
     */
    final void loadLevelTiles() {
        mapData = null;
        mapData = new byte[4992];
        pendingTileIndex = 0;
        quakeTicks = 0;
        // Nineteen column ranges: three of columns 57–58, thirteen of 59–62, and three more of
        // 57–58. Their widths add to 6 + 52 + 6 = 64, one full map width.
        byte startX[] = new byte[]{57, 57, 57, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 57, 57, 57};
        byte widths[] = new byte[]{2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 2};

        // From level 3 on the hero starts with the weapon.
        if (levelNumber > 2) {
            hasWeapon = true;
        }
        switch (levelNumber) {
            case 1:
                if (!hardMode && !alternateMap) {
                    // With empty range arrays loadTileRows copies nothing, so normal and alternate
                    // maps get their cells only from the object records and saved data.
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 0);
                } else if (!hardMode && alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 1);
                } else {
                    loadTileRows(startX, widths);
                    loadLevelMap("/allObjects.cf", 2);
                }
                break;
            case 2:
                if (!hardMode && !alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 3);
                } else if (!hardMode && alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 4);
                } else {
                    loadTileRows(startX, widths);
                    loadLevelMap("/allObjects.cf", 5);
                }
                break;
            case 3:
                if (!hardMode && !alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 6);
                } else if (!hardMode && alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 7);
                } else {
                    loadTileRows(startX, widths);
                    loadLevelMap("/allObjects.cf", 8);
                }
                break;
            case 4:
                if (!hardMode && !alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 9);
                } else if (!hardMode && alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 10);
                } else {
                    loadTileRows(startX, widths);
                    loadLevelMap("/allObjects.cf", 11);
                }
                break;
            case 5:
                if (!hardMode && !alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 12);
                } else if (!hardMode && alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 13);
                } else {
                    loadTileRows(startX, widths);
                    loadLevelMap("/allObjects.cf", 14);
                }
                break;
            // The demo level has only a normal map, in section 15.
            case 6:
                if (!hardMode && !alternateMap) {
                    loadTileRows(new byte[]{}, new byte[]{});
                    loadLevelMap("/allObjects.cf", 15);
                }
                break;
            default:
                break;
        }

        // restore saved level map if exists
        if (!hardMode && normalSaved && !alternateMap) {
            // Saved records are 3 bytes: value, high and low byte of the mapData index. For
            // example, bytes 15, -96 give (15 << 8) + (0xFF & -96) = 3840 + 160 = 4000. The shift
            // binds before the mask, and the low byte is masked so negative bytes count as 160
            // rather than -96.
            byte[] saved = SaveStore.readNormalTilesRecord();
            if (saved != null) {
                for (int i = 0; i < saved.length; i += 3) {
                    int low = 0xFF & saved[i + 2];
                    int index = (0xFFFF & saved[i + 1] << 8) + low;
                    mapData[index] = saved[i];
                }
            }
        } else if (!hardMode && alternateSaved && alternateMap) {
            byte[] saved = SaveStore.readAlternateTilesRecord();
            if (saved != null) {
                for (int i = 0; i < saved.length; i += 3) {
                    int low = 0xFF & saved[i + 2];
                    int index = (0xFFFF & saved[i + 1] << 8) + low;
                    mapData[index] = saved[i];
                }
            }
        } else if (hardMode && hardSaved) {
            byte[] saved = SaveStore.readHardTilesRecord();
            if (saved != null) {
                for (int i = 0; i < saved.length; i += 3) {
                    int low = 0xFF & saved[i + 2];
                    int index = (0xFFFF & saved[i + 1] << 8) + low;
                    mapData[index] = saved[i];
                }
            }
        }
    }

    /**
     * Same stream format as loadImageStrip, but every entry becomes a tone Sound, in file order.
     * Sound ids in playSound index this array.
     */
    private final Sound[] loadSounds(String path) {
        Sound[] strips = null;
        try {
            try {
                InputStream is = path.getClass().getResourceAsStream(path);
                DataInputStream dis = new DataInputStream(is);
                int count = dis.readInt();//total-frames
                strips = new Sound[count];
                for (int f = 0; f < count; f++) {
                    int len = dis.readInt();
                    byte[] data = new byte[len];
                    dis.readFully(data);
                    strips[f] = new Sound(data, Sound.FORMAT_TONE);
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("error in creating sound " + path);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Runtime.getRuntime().gc(); //call garbage collector
        return strips;
    }

    /**
     * reads run-length packed rows into a temporary map, then copies the
     * given column ranges (startX, width) next to each other into mapData.
     */
    public void loadTileRows(byte[] startX, byte[] widths) {
        // Cells are written into a scratch map first. Only the column ranges passed in are copied
        // into mapData, packed side by side from column 0.
        byte[] temp = new byte[4992];
        try {
            InputStream is = GameMIDlet.instance.getClass().getResourceAsStream("/tiles.cf");
            // The header's row and column counts only limit which cells are stored; the loop still
            // reads until it has passed all mapRows rows of 64 cells.
            int numRows = is.read();
            int numCols = is.read();
            int row = 0;
            int col = 0;
            int j = 0;
            byte[] tempTile = new byte[16];
            while (row != mapRows) {
                boolean runEnd = false;
                byte c = (byte) is.read();
                // a negative byte closes the values of one cell
                if (c < 0) {
                    // A negative byte ends the cell. Adding -128 wraps back into 0–127, so -125
                    // (high bit set, low bits 3) gives value 3; the high bit is only the end flag.
                    c = (byte) (c - 128);
                    runEnd = true;
                }
                tempTile[j] = c;
                j++;

                if (runEnd) {
                    // Values are placed at consecutive layer bytes of the cell, starting at layer
                    // 0.
                    if (row >= 0 && row < numRows && col >= 0 && col < numCols) {
                        for (int i = 0; i < j; i++) {
                            // In hard mode nonzero values are shifted down by maxBgIndex to index
                            // the 7-image hard tile strip.
                            if (!hardMode) {
                                temp[row * mapCols * 3 + col * 3 + i] = tempTile[i];
                            } else if (tempTile[i] != 0) {
                                temp[row * mapCols * 3 + col * 3 + i] = (byte) (tempTile[i] - maxBgIndex);
                            }
                        }
                    }
                    col++;
                    j = 0;
                }

                if (col == mapCols) {
                    col = 0;
                    row++;
                }
            }
            is.close();
            // offset advances by width * 3 bytes per range, so ranges sit side by side. For
            // example, the first range 57–58 fills columns 0–1, and the next range 59–62 fills
            // columns 2–5.
            int offset = 0;
            for (int i = 0; i < widths.length; i++) {
                byte startCol = startX[i];
                byte width = widths[i];
                for (int y = 0; y < mapRows; y++) {
                    int destIndex = y * mapCols * 3 + offset;
                    for (int z = startCol * 3; z < width * 3 + startCol * 3; z++) {
                        mapData[destIndex] = temp[z + y * mapCols * 3];
                        destIndex++;
                    }
                }
                offset += width * 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a life. At zero it starts game over (state 7), credits coins at 25 points and records
     * this level's score. Otherwise it starts the life-lost fade (state 14), whose midpoint resets
     * the hero.
     */
    private final void loseLife() {
        livesLeft--;
        if (livesLeft <= 0) {
            levelStarted = false;
            menuCursor = 0;
            resetHeroState();
            nextState = stateRun;
            stateTicks = 0;
            gameState = 7;
            playSound(10, 1);//game-over sound
            // On level 1 the level score is the whole total; later levels subtract earlier ones
            // through levelScore.
            totalScore += coinCount * 25;
            if (levelNumber - 1 > 0) {
                levelScores[levelNumber - 1] = levelScore();
            } else {
                levelScores[levelNumber - 1] = totalScore;
            }
        } else {
            nextState = stateRun;
            stateTicks = 0;
            gameState = 14;
        }
    }

    // a level's score is the total less the scores of all earlier levels
    private static int levelScore() {
        // For example, with totalScore 300 on level 3 and levelScores 100 and 80, the result is
        // 120.
        int score = totalScore;
        for (int i = 0; i < levelNumber - 1; i++) {
            score -= levelScores[i];
        }
        return score;
    }

    /**
     * Normal-mode sky: a flat color, two copies of bgImages[0] at x 0 and 64, and bgImages[1]
     * repeated every 8 pixels at y 38 across the 128-pixel width.
     */
    private void drawSkyBackground() {
        g.setColor(0xB4CEE2);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(bgImages[0], 0, 0, 20);
        g.drawImage(bgImages[0], 64, 0, 20);
        for (int i = 0; i < 128; i += 8) {
            g.drawImage(bgImages[1], i, 38, 20);
        }
    }

    /**
     * Draws lives with the icon and one or two digits, coins if 1–99, the power image and one
     * health mark per point from x 40, 7 pixels apart. In hard-mode play it also draws a quake
     * countdown.
     */
    private final void drawHud(Graphics g) {
        byte hudX = 2;
        g.setFont(smallFont);

        if (livesLeft > 0) {
            g.drawImage(objectImages[18], hudX, 2, 20);
            hudX += 18;
            // With ten or more lives the tens digit is drawn first and the ones digit and the coin
            // block move 7 pixels right.
            if (livesLeft > 9) {
                g.drawImage(numberImages[livesLeft / 10], hudX - 7, 10, 20);
                hudX += 7;
            }
            g.drawImage(numberImages[livesLeft % 10], hudX - 7, 10, 20);
        }
        if (coinCount > 0 && coinCount < 100) {
            if (coinCount < 10) {
                g.drawImage(hudImages[0], hudX, 2, 20);
                g.drawImage(numberImages[coinCount], hudX + 11, 10, 20);
            } else {
                g.drawImage(hudImages[0], hudX, 2, 20);
                g.drawImage(numberImages[coinCount / 10], hudX + 11, 10, 20);
                g.drawImage(numberImages[coinCount % 10], hudX + 7 + 11, 10, 20);
            }
        }

        g.drawImage(powerImage[0], 3, 117, 20);
        byte f = 40;
        for (byte i = 0; i < healthBar; i++) {
            g.drawImage(hudImages[1], f, 125, 36);
            f += 7;
        }

        // countdown until the next quake
        if (hardMode && gameState == stateRun) {
            // Seconds until the next quake. Ticks within the 200-tick quake period are scaled by
            // frameDelay: at tick 150 with 100 ms frames this gives 20 - 15 = 5. It is drawn as 0,
            // a two-pixel colon and two digits. objectImages[39] exists only in the 40-image
            // hard-mode set.
            int del = 20 - stateTicks % 200 * frameDelay / 1000;
            g.drawImage(objectImages[39], 97, 0, 20);
            g.drawImage(numberImages[0], 100, 6, 20);
            g.setColor(0xFFC700);
            g.fillRect(108, 8, 1, 1);
            g.fillRect(108, 13, 1, 1);
            int d10 = del / 10;
            int d1 = del % 10;
            g.drawImage(numberImages[d10], 110, 6, 20);
            g.drawImage(numberImages[d1], 117, 6, 20);
        }
    }

    /**
     * Stats shown after a finished level: deaths, coins, time bonus and total score, each after
     * its label from uiTexts.
     */
    private void drawStats(Graphics g) {
        g.setFont(titleFont);
        drawOutlinedText(g, uiTexts[17], 32, 12, 0xFFC708, 0x000000, true, 20, true);
        g.setFont(smallFont);
        drawOutlinedText(g, uiTexts[18] + " " + deathCount, 64, 37, 0xFFFFFF, 0x000000, true, 18, true);
        drawOutlinedText(g, uiTexts[19] + " " + coinCount, 64, 52, 0xFFFFFF, 0x000000, true, 18, true);
        drawOutlinedText(g, uiTexts[20] + " " + bonusTimeLeft, 64, 67, 0xFFFFFF, 0x000000, true, 18, true);
        drawOutlinedText(g, uiTexts[21] + " " + totalScore, 64, 82, 0xFFFFFF, 0x000000, true, 18, true);
    }

    /**
     * Draws a win or loss header and one line per level up to levelNumber. While drawing,
     * totalScore is rebuilt as the sum of those levelScores, so it holds that sum after every
     * call.
     */
    private void drawScoreTable(Graphics g, boolean gameWon) {
        g.setFont(titleFont);

        // Header based on win or loss
        if (gameWon) {
            g.setFont(headerFont);
            drawOutlinedText(g, uiTexts[22], 64, 12, 0xFFC708, 0x000000, true, 18, true);
        } else {
            drawOutlinedText(g, uiTexts[23], 21, 8, 0xFFC708, 0x000000, true, 20, true);
        }
        g.setFont(smallFont);

        // Level scores
        totalScore = 0;
        for (int i = 0; i < levelNumber; i++) {
            drawOutlinedText(g, uiTexts[24] + " " + (i + 1) + ": " + levelScores[i],
                    64, 30 + i * 15, 0xFFFFFF, 0x000000, true, 18, true);
            totalScore += levelScores[i];
        }

        // Total score
        drawOutlinedText(g, uiTexts[25] + " " + totalScore,
                64, 30 + levelNumber * 15, 0xFFFFFF, 0x000000, true, 18, true);
    }

    /**
     * Help screen before a new game: eight lines from menuTexts 22–29 and a soft-key label from
     * entry 30.
     */
    private void drawHelpScreen(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        for (int i = 0; i < 8; i++) {
            drawOutlinedText(g, menuTexts[i + 22], 64, 7 + i * 13, 0xFFF300, 0x000000, false, 18, true);
        }
        g.setColor(0xFFF300);
        g.fillRoundRect(0, 115, 53, 128, 2, 2);
        drawOutlinedText(g, menuTexts[30], 6, 117, 0x000000, 0x000000, false, 20, true);
    }

    /**
     * Draws one layer over the 8×8 visible tiles plus a one-tile border, so partly visible edge
     * tiles also appear. Tile values up to the number of tile images draw from tileImages; values
     * above 80 are objects. Drawing also animates and drops tiles, so map changes happen only
     * where the camera looks.
     */
    public void drawTileLayer(Graphics graphics, int layer) {
        int firstRow = -cameraY / 16;
        int firstCol = -cameraX / 16;
        try {
            for (int col = firstCol - 1; col < firstCol + 8 + 1; col++) {
                for (int row = firstRow - 1; row < firstRow + 8 + 1; row++) {
                    if (row >= 0 && col >= 0 && row < mapRows && col < mapCols) {
                        int index = row * mapCols * 3 + col * 3 + layer;
                        // Value v draws tileImages[v - 1]; 0 is empty.
                        if (mapData[index] != 0 && mapData[index] <= tileImages.length) {
                            graphics.drawImage(tileImages[mapData[index] - 1], col * 16 + cameraX, row * 16 + cameraY, 20);
                        } else if (mapData[index] > 80) {
                            if (mapData[index] != 87 && mapData[index] != 125 && mapData[index] != 94) {
                                // animated tiles swap frames
                                if (mapData[index] == 92) {
                                    mapData[index] = 93;
                                } else if (mapData[index] == 93) {
                                    mapData[index] = 92;
                                }
                            } else if (row < rowLimit && mapData[index + 192] == 0) {
                                // blocks fall down one row
                                mapData[index + 192] = mapData[index];
                                mapData[index] = 0;
                            }
                            // 125 is drawn with objectImages[13] and the marker image, since 125 -
                            // 81 lies beyond the object images.
                            if (mapData[index] == 125) {
                                graphics.drawImage(objectImages[13], col * 16 + cameraX, row * 16 + cameraY, 20);
                                graphics.drawImage(markerImage, col * 16 + cameraX + 5, row * 16 + cameraY + 3, 20);
                            } else if (mapData[index] != 0) {
                                graphics.drawImage(objectImages[mapData[index] - 81], col * 16 + cameraX, row * 16 + cameraY, 20);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current menu page and handles its keys in the same call; pressedKeys is cleared at
     * the end so each press acts once. Menu images and texts load on first use.
     */
    private final void drawMenu(Graphics g) {
        if (menuImages == null) {
            menuImages = loadImageStrip("/images_menu.cf", 0, 10);
        }
        if (menuTexts == null) {
            menuTexts = loadTexts("/menu.cf");
        }

        // Reads the best saved level once; 0 (nothing saved) still shows one level to pick.
        if (savedLevelCount < 1) {
            try {
                savedLevelCount = SaveStore.readLevelByte();
                if (savedLevelCount == 0) {
                    savedLevelCount = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            g.setFont(smallFont);
            g.drawImage(menuImages[0], 0, 0, 20);
            // Background bars per page: eight on the main menu, two in settings, one per reachable
            // level on level select. menuLastIndex is set to match for cursor wrapping.
            if (menuPage == 0) {
                g.setColor(0xD6CFBD);
                for (int i = 0; i < 8; i++) {
                    g.fillRect(22, 5 + i * 14, 93, 12);
                }
                menuLastIndex = 7;
            } else if (menuPage == 1) {
                g.setColor(0xD6CFBD);
                for (int i = 0; i < 2; i++) {
                    g.fillRect(22, 5 + i * 14, 93, 12);
                }
                menuLastIndex = 1;
            } else if (menuPage == 5) {
                g.setColor(0xD6CFBD);
                for (int i = 0; i < savedLevelCount; i++) {
                    g.fillRect(22, 5 + i * 14, 93, 12);
                }
                menuLastIndex = savedLevelCount - 1;
            }

            //selection rectangle
            g.setColor(0xFFF300);
            // Highlight at y 5 + cursor * 14 on every page with rows; the main menu's form reduces
            // to the same value.
            if (menuPage == 0) {
                g.fillRect(20, -9 + menuCursor * 14 + 14, 95, 12);
            } else if (menuPage == 5 || menuPage == 1) {
                g.fillRect(20, 5 + menuCursor * 14, 95, 12);
            }

            switch (menuPage) {
                case 0:
                    //main menu
                    if ((pressedKeys & ((1 << 14) | (1 << 3))) != 0) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = menuLastIndex;
                        }
                    } else if ((pressedKeys & ((1 << 15) | (1 << 9))) != 0) {
                        if (menuCursor < menuLastIndex) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    } else if ((pressedKeys & (1 << 11)) != 0) {
                        // Main menu rows: 0 new game, 1 resume or demo, 2 level select, 3
                        // settings, 4 high scores, 5 how to play, 6 about, 7 exit. Pages opened
                        // from here return the cursor to their row on back.
                        switch (menuCursor) {
                            case 0:
                                // A new game over a started one first clears lives, hero and game
                                // state. Every new game passes through the help screen (state 16)
                                // into loading.
                                if (levelStarted) {
                                    levelNumber = 1;
                                    livesLeft = 0;
                                    resetHeroState();
                                    resetGame();
                                    stateTicks = 0;
                                }
                                gameState = 16;
                                pressedKeys = 0;
                                break;
                            case 1:
                                // Row 1 resumes through the loading state when play was left for
                                // the menu (nextState == stateRun); otherwise it behaves like a
                                // new game.
                                if (levelStarted) {
                                    if (nextState != stateRun) {
                                        gameState = 16;
                                        pressedKeys = 0;
                                        stateTicks = 0;
                                        levelNumber = 1;
                                        break;
                                    }
                                    gameState = 2;
                                    stateTicks = 0;
                                    nextState = 8;
                                    break;
                                }
                                // demo run
                                scriptIndex = 0;
                                // No game started: row 1 runs the demo, level 6, whose input comes
                                // from playScriptedInput.
                                levelNumber = 6;
                                resetGame();
                                gameState = 2;
                                stateTicks = 0;
                                nextState = 8;
                                break;
                            case 2:
                                //continue
                                menuPage = 5;
                                break;
                            case 3:
                                menuPage = 1;
                                break;
                            case 4:
                                menuPage = 2;
                                break;
                            case 5:
                                menuPage = 4;
                                break;
                            case 6:
                                menuPage = 3;
                                break;
                            case 7:
                                GameMIDlet.instance.destroyApp(true);
                                break;
                            default:
                                break;
                        }
                        // Runs after any confirmed row, so a page opened from here starts with its
                        // cursor at 0.
                        pressedKeys = 0;
                        menuCursor = 0;
                    }

                    g.drawImage(menuImages[1], 5, 6, 20);
                    for (byte i = 1; i < 8; i++) {
                        g.drawImage(menuImages[i], 5, -8 + 14 * (i + 1), 20);
                    }
                    drawOutlinedText(g, menuTexts[0], 28, 7, 0, 0, false, 20, true);
                    // Row 1's label depends on levelStarted; rows after it use menuTexts[i - 1],
                    // since entries 0 and then 1–6 label the rows in order.
                    for (int i = 1; i < 8; i++) {
                        if (levelStarted && i == 1) {
                            drawOutlinedText(g, menuTexts[16], 28, 7 + 14 * i, 0, 0, false, 20, true);
                        } else if (i == 1) {
                            drawOutlinedText(g, menuTexts[17], 28, 7 + 14 * i, 0, 0, false, 20, true);
                        } else {
                            drawOutlinedText(g, menuTexts[i - 1], 28, 7 + 14 * i, 0, 0, false, 20, true);
                        }
                    }

                    g.setColor(0xFFF000);
                    g.fillRoundRect(1, 115, 37, 13, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[15], 5, 118, 20);
                    g.drawRoundRect(1, 115, 37, 13, 2, 2);
                    break;
                case 1:
                    //settings
                    if ((pressedKeys & ((1 << 14) | (1 << 3))) != 0) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = menuLastIndex;
                        }
                    } else if ((pressedKeys & ((1 << 15) | (1 << 9))) != 0) {
                        if (menuCursor < menuLastIndex) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    } else if ((pressedKeys & (1 << 11)) != 0) {
                        // Toggles and stores the setting at once; the labels below reflect it on
                        // the next draw.
                        switch (menuCursor) {
                            case 0:
                                if (soundEnabled) {
                                    soundEnabled = false;
                                } else {
                                    soundEnabled = true;
                                }
                                SaveStore.saveSound(soundEnabled);
                                break;
                            case 1:
                                if (vibrationEnabled) {
                                    vibrationEnabled = false;
                                } else {
                                    vibrationEnabled = true;
                                }
                                SaveStore.saveVibrate(vibrationEnabled);
                                break;
                            default:
                                break;
                        }
                    } else if ((pressedKeys & (1 << 12)) != 0) {
                        menuPage = 0;
                        menuCursor = 3;
                    }

                    for (int i = 8; i < 10; i++) {
                        g.drawImage(menuImages[i], 5, -8 + 14 * (i - 7), 20);
                    }

                    drawOutlinedText(g, soundEnabled ? menuTexts[7] : menuTexts[8], 28, 7, 0, 0, false, 20, true);
                    drawOutlinedText(g, vibrationEnabled ? menuTexts[9] : menuTexts[10], 28, 21, 0, 0, false, 20, true);

                    g.setColor(0xFFF000);
                    g.fillRoundRect(1, 115, 37, 13, 2, 2);
                    g.fillRoundRect(89, 115, 37, 13, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[15], 5, 118, 20);
                    g.drawString(menuTexts[14], 96, 118, 20);
                    g.drawRoundRect(1, 115, 37, 13, 2, 2);
                    g.drawRoundRect(89, 115, 37, 13, 2, 2);
                    break;
                case 2:
                    // high scores
                    if ((pressedKeys & (1 << 11)) != 0) {//clear scores- soft left
                        // The left soft key clears the stored high scores, reloads the list and
                        // returns to the main menu.
                        SaveStore.resetHighScores();
                        SaveStore.highScores = SaveStore.readHighScores();
                        menuPage = 0;
                        menuCursor = 4;
                    } else if ((pressedKeys & (1 << 12)) != 0) {
                        menuPage = 0;
                        menuCursor = 4;
                    }

                    g.setFont(titleFont);
                    g.setColor(0);
                    g.drawString(menuTexts[3], 30, 2, 20);
                    g.setFont(smallFont);
                    for (byte i = 0; i < SaveStore.highScores.length; i++) {
                        g.setColor(0);
                        g.drawString("" + (i + 1) + ".", 5, 25 + i * 15, 20);
                        drawOutlinedText(g, "" + SaveStore.highScores[i], 22, 25 + i * 15, 0xFFF000, 0, false, 20, false);
                    }
                    g.setColor(0);
                    g.setFont(smallFont);
                    g.drawString(menuTexts[11], 48, 108, 20);

                    g.setColor(0xFFF000);
                    g.fillRoundRect(1, 116, 32, 14, 7, 7);//clear-skey
                    g.fillRoundRect(94, 116, 32, 14, 7, 7);//back-skey
                    g.setColor(0);
                    g.drawString(menuTexts[12], 9, 118, 20);
                    g.drawString(menuTexts[13], 105, 118, 20);
                    g.drawRoundRect(1, 116, 32, 14, 7, 7);//clear-skey
                    g.drawRoundRect(94, 116, 32, 14, 7, 7);//back-skey
                    break;
                case 3:
                    // about
                    if ((pressedKeys & (1 << 12)) != 0) {
                        menuPage = 0;
                        menuCursor = 6;
                    }
                    for (byte i = 18; i < 22; i++) {
                        drawOutlinedText(g, menuTexts[i], 64, 12 * (i - 16), 0, 0, false, 18, true);
                    }

                    g.setColor(0xFFF000);
                    g.fillRoundRect(89, 115, 37, 13, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[14], 96, 118, 20);
                    g.drawRoundRect(89, 115, 37, 13, 2, 2);
                    break;
                case 4:
                    //how to play, scrolled text
                    if ((pressedKeys & ((1 << 14) | (1 << 3))) != 0) {
                        if (menuCursor < 0) {
                            menuCursor++;
                        }
                    } else if ((pressedKeys & ((1 << 15) | (1 << 9))) != 0 && menuCursor > -(menuTexts.length - 39 - 3 - 9)) {
                        // Scrolls the text up one 12-pixel line at a time, down to
                        // -(menuTexts.length - 51) lines.
                        menuCursor--;
                    } else if ((pressedKeys & (1 << 12)) != 0) {
                        menuPage = 0;
                        menuCursor = 5;
                    }
                    drawOutlinedText(g, menuTexts[40], 64, 3, 0, 0, false, 18, true);

                    // Text is clipped to y 16–111, and the clip is restored to the full screen
                    // after drawing.
                    g.setClip(0, 16, 128, 96);
                    // Line i sits at -7 + 12 * (menuCursor + i - 40). With no scroll the first
                    // line, entry 42, is at y 17, just inside the clip.
                    for (byte i = 42; i < menuTexts.length; i++) {
                        drawOutlinedText(g, menuTexts[i], 1, -7 + (menuCursor * 12 + 12 * (i - 39 - 1)), 0, 0, false, 20, true);
                    }
                    g.setClip(0, 0, 128, 128);

                    g.setColor(0xFFF000);
                    g.fillRoundRect(94, 116, 32, 12, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[14], 99, 118, 20);
                    g.drawRoundRect(94, 116, 32, 12, 2, 2);
                    break;
                case 5:
                    //level select
                    if ((pressedKeys & ((1 << 14) | (1 << 3))) != 0) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = menuLastIndex;
                        }
                    } else if ((pressedKeys & ((1 << 15) | (1 << 9))) != 0) {
                        if (menuCursor < menuLastIndex) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    } else if ((pressedKeys & (1 << 12)) != 0) {
                        menuPage = 0;
                        menuCursor = 2;
                    } else if ((pressedKeys & (1 << 11)) != 0) {
                        // With nothing saved, level 1 starts whatever row is chosen.
                        if (SaveStore.readLevelByte() == 0) {
                            levelNumber = 1;
                        } else {
                            levelNumber = (byte) (menuCursor + 1);
                        }

                        resetGame();
                        // Coming from a running game, lives are cleared and the hero reset before
                        // lives are set back to 3 below.
                        if (nextState == stateRun) {
                            gameState = 2;
                            stateTicks = 0;
                            nextState = 8;
                            livesLeft = 0;
                            resetHeroState();
                        }
                        gameState = 2;
                        stateTicks = 0;
                        nextState = 8;
                        menuPage = 0;
                        livesLeft = 3;
                        menuCursor = 0;
                    }

                    for (byte i = 0; i < savedLevelCount; i++) {
                        g.drawImage(menuImages[2], 5, 6 + 14 * i, 20);
                    }

                    for (byte i = 0; i < savedLevelCount; i++) {
                        drawOutlinedText(g, levelNames[i], 28, 7 + 14 * i, 0, 0, false, 20, true);
                    }
                    g.setColor(0xFFF000);
                    g.fillRoundRect(1, 115, 37, 13, 2, 2);
                    g.fillRoundRect(89, 115, 37, 13, 2, 2);//back-key

                    g.setColor(0);
                    g.drawString(menuTexts[15], 5, 118, 20);
                    g.drawString(menuTexts[14], 96, 118, 20);
                    g.drawRoundRect(1, 115, 37, 13, 2, 2);
                    g.drawRoundRect(89, 115, 37, 13, 2, 2);//back
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pressedKeys = 0;
    }

    /**
     * Used while loading, and from tick 35 of level completion. Bars close for 14 ticks; after
     * that it loads four intro images (dropping hero, tile and background images to make room) and
     * draws the level list, highlighting the next level while bars reopen.
     */
    private final void drawLevelIntro(Graphics g) {
        int[] levelPositions = {8, 8, 8, 24, 8, 40, 8, 56, 8, 72};
        int halfTicks = 14;
        // Bars grow 6 pixels per tick through tick 14 (84 pixels each, fully closed).
        if (stateTicks * 6 <= 84) {
            g.setColor(0);
            g.fillRect(0, 0, 128, stateTicks * 6);
            g.fillRect(0, 128 - stateTicks * 6, 128, stateTicks * 6);
        } else {
            if (nextLevelImages == null) {
                try {
                    heroImages = null;
                    tileImages = null;
                    bgImages = null;
                    nextLevelImages = new Image[4];
                    nextLevelImages[0] = loadImageStrip("/images_menu.cf", 0, 1)[0];
                    nextLevelImages[1] = loadImageStrip("/images_menu.cf", 10, 11)[0];
                    nextLevelImages[2] = loadImageStrip("/images_menu.cf", 11, 12)[0];
                    nextLevelImages[3] = loadImageStrip("/images_menu.cf", 2, 3)[0];
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("error in loadinf next level e = " + e.toString());
                }
            }
            g.drawImage(nextLevelImages[0], 0, 0, 20);
            g.drawImage(nextLevelImages[1], 2, 0, 20);
            g.drawImage(nextLevelImages[2], 0, 88, 20);

            g.setFont(smallFont);
            int hasPrev = 0;
            // The demo (level 6) shows no list.
            if (levelNumber != 6) {
                // In hard mode the level is not yet advanced when this draws, so index levelNumber
                // is the next level. All levels up to the current one, hasPrev included, draw as
                // done.
                if (hardMode) {
                    hasPrev = 1;
                    int levelX = levelPositions[levelNumber * 2];
                    int levelY = levelPositions[levelNumber * 2 + 1];
                    g.drawImage(nextLevelImages[3], levelX, levelY, 20);
                    drawOutlinedText(g, levelNames[levelNumber], levelX + 20, levelY + 3, 0xFFF000, 0, true, 20, false);
                } else {
                    int levelX = levelPositions[(levelNumber - 1) * 2];
                    int levelY = levelPositions[(levelNumber - 1) * 2 + 1];
                    g.drawImage(nextLevelImages[3], levelX, levelY, 20);
                    drawOutlinedText(g, levelNames[levelNumber - 1], levelX + 20, levelY + 3, 0xFFF000, 0, true, 20, false);
                }

                // Earlier levels draw in a duller color below the highlighted one.
                for (int i = 0; i < levelNumber - 1 + hasPrev; i++) {
                    int levelX = levelPositions[i * 2];
                    int levelY = levelPositions[i * 2 + 1];
                    g.drawImage(nextLevelImages[3], levelX, levelY, 20);
                    drawOutlinedText(g, levelNames[i], levelX + 20, levelY + 3, 0xD4CDB9, 0, true, 20, false);
                }

                g.setColor(0);
                // The height is (28 - stateTicks) * 6. At tick 20 each bar is 48 pixels, and at 28
                // and after nothing is drawn, since fillRect draws nothing for a height of zero or
                // less.
                g.fillRect(0, 0, 128, (stateTicks - (stateTicks - halfTicks) * 2) * 6);
                g.fillRect(0, 128 - (stateTicks - (stateTicks - halfTicks) * 2) * 6, 128, (stateTicks - (stateTicks - halfTicks) * 2) * 6);
            }
        }
    }

    /**
     * Draws text in fg over copies shifted one pixel in bg. outlineTopRight adds up-left, up,
     * up-right, right and down-right copies; skipBottomLeft false adds left, down-left and down.
     * With both, all eight neighbors form a full outline. Anchor 18 centers using smallFont's
     * width; text is always drawn top-left anchored.
     */
    public final void drawOutlinedText(Graphics g, String text, int x, int y, int fg, int bg, boolean outlineTopRight, int anchor, boolean skipBottomLeft) {
        int anchorX = 0;
        if (anchor == 20) {
            anchorX = 0;
        } else if (anchor == 18) {
            anchorX = smallFont.stringWidth(text) / 2;
        }
        g.setColor(bg);
        if (outlineTopRight) {
            g.drawString(text, x - 1 - anchorX, y - 1, 20);
            g.drawString(text, x + 1 - anchorX, y - 1, 20);
            g.drawString(text, x + 1 - anchorX, y, 20);
            g.drawString(text, x + 1 - anchorX, y + 1, 20);
            g.drawString(text, x - anchorX, y - 1, 20);
        }

        if (!skipBottomLeft) {
            g.drawString(text, x - 1 - anchorX, y, 20);
            g.drawString(text, x - 1 - anchorX, y + 1, 20);
            g.drawString(text, x - anchorX, y + 1, 20);
        }

        g.setColor(fg);
        g.drawString(text, x - anchorX, y, 20);
    }

    // switches between the normal map and the hard (second) map
    private final void drawLevelTransition(Graphics g) {
        // Switches between the normal and hard map of the level. Bars close over 14 ticks (with a
        // message at 14), the switch happens at tick 15, and bars reopen until tick 28 returns to
        // play. Level completion also arrives here; it switches from hard back to normal.
        int halfTicks = 14;
        if (stateTicks * 6 <= 84) {
            g.setColor(0);
            g.fillRect(0, 0, 128, stateTicks * 6);
            g.fillRect(0, 128 - stateTicks * 6, 128, stateTicks * 6);

            // Shown for the single tick when the bars close fully, 14 × 6 = 84.
            if (stateTicks * 6 == 84) {
                if (gameMode == 0) {
                    drawOutlinedText(g, uiTexts[14], 13, 59, 0xFFF000, 0, false, 20, false);
                } else {
                    drawOutlinedText(g, uiTexts[15], 58, 40, 0xFFF000, 0, false, 18, false);
                    drawOutlinedText(g, uiTexts[16], 58, 70, 0xFFF000, 0, false, 18, false);
                }
            }
        } else {
            // The map being left is saved before gameMode flips, since saveGameState files it
            // under the current mode. After level completion (nextState 4) that save is skipped,
            // because the finished map is not revisited.
            if (stateTicks == halfTicks + 1) {
                if (nextState != 4) {
                    saveGameState();
                }
                gameMode = gameMode == 0 ? (byte) 1 : (byte) 0;

                try {
                    objectImages = null;
                    tileImages = null;
                    bgImages = null;
                    Runtime.getRuntime().gc();

                    // Hard map: the 40-image object set with entries 1–5 dropped, hard tiles from
                    // frames 24–30, a higher resting camera and rowLimit 21.
                    if (gameMode != 0) {
                        mapData = null;
                        bgImages = null;
                        heroX = startX;
                        cameraX = -144;
                        cameraY = baseScrollY = altStartScrollY;
                        rowLimit = 21;
                        hardMode = true;
                        quakeActive = false;
                        objectImages = loadImageStrip("/images_objects.cf", 0, 40);
                        // Keeps only entries 0 and 6 of the first seven to save memory.
                        for (int i = 0; i < 7; i++) {
                            if (i != 0 && i != 6) {
                                objectImages[i] = null;
                            }
                        }
                        Runtime.getRuntime().gc();   //call garbage collector
                        tileImages = loadImageStrip("/images_bg.cf", 24, 31);
                        SaveStore.loadLevel();
                        loadLevelTiles();
                    } else {
                        // Returning to a normal map that has a hard save starts at the level's
                        // levelStartX (36 columns in) rather than the usual -96.
                        if (hardSaved) {
                            cameraX = levelStartX[levelNumber - 1];
                        } else {
                            cameraX = -96;
                        }
                        cameraY = baseScrollY = startScrollY;
                        rowLimit = 22;
                        hardMode = false;
                        heroX = startX;
                        objectImages = loadImageStrip("/images_objects.cf", 0, 19);
                        bgImages = loadImageStrip("/images_bg.cf", 31, 33);
                        tileImages = loadImageStrip("/images_bg.cf", 0, 24);
                        SaveStore.loadLevel();
                        loadLevelTiles();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Tick 28 returns to play with nextState 11.
            if (stateTicks >= 2 * halfTicks) {
                gameState = stateRun;
                nextState = 11;
                stateTicks = 0;
            }

            g.setColor(124, 137, 147);//draw background
            g.fillRect(0, 0, 128, 128);
            drawTileLayer(g, 0);
            drawTileLayer(g, 1);
            drawTileLayer(g, 2);

            g.setColor(0);
            g.fillRect(0, 0, 128, (stateTicks - (stateTicks - halfTicks) * 2) * 6);
            g.fillRect(0, 128 - (stateTicks - (stateTicks - halfTicks) * 2) * 6, 128, (stateTicks - (stateTicks - halfTicks) * 2) * 6);
        }
    }

    /**
     * Ground bands for the quake effect, drawn relative to the resting camera height. Even and odd
     * phases draw different gap patterns so the bands appear to move, and every tenth phase adds a
     * gray vertical strip.
     */
    private final void drawScrollingGround(int phase) {
        int offset = cameraY - baseScrollY;
        g.setColor(112, 112, 112);
        g.drawLine(0, 60 + offset, 128, 60 + offset);
        g.setColor(25, 25, 25);
        g.fillRect(0, 60 + offset, 128, 15);
        g.fillRect(0, 100 + offset, 128, 50);
        if (phase % 2 == 0) {
            g.fillRect(18, 75 + offset, 30, 25);
            g.fillRect(83, 75 + offset, 30, 25);
        } else {
            g.fillRect(0, 75 + offset, 14, 25);
            g.fillRect(50, 75 + offset, 30, 25);
            g.fillRect(114, 75 + offset, 14, 25);
        }
        if (phase % 10 == 0) {
            g.setColor(112, 112, 112);
            g.fillRect(100, 62 + offset, 4, 64);
        }
    }

    /**
     * Credits from menuTexts 31–38. Any key jumps stateTicks to 240, which ends the win screen.
     */
    private void drawCredits(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        for (int i = 0; i < 8; i++) {
            drawOutlinedText(g, menuTexts[i + 31], 64, 11 + i * 14, 0xFFF300, 0, false, 18, true);
        }
        // stateTicks 240 meets the win screen's end test (240 or more) in the same frame.
        if (pressedKeys != 0) {
            stateTicks = 240;
        }
    }

    /**
     * Draws the intro once more through g, marks the splash as shown so the loader animation takes
     * over, and schedules the loading task on loadingTimer with no delay.
     */
    private final void startLoading() {
        drawLevelIntro(g);
        splashShown = true;
        loadingTimer.schedule(new GameCanvasTask(this), 0L);
    }

    /**
     * Cell on the current layer. Only the row is range-checked; rows outside 0–25 read as 0, so
     * the thrown effect and shots can look past the map's top and bottom.
     */
    private final byte tileAt(int row, int col) {
        if (row < mapRows && row >= 0) {
            return mapData[row * mapCols * 3 + col * 3 + currentLayer];
        }
        return 0;
    }

    /**
     * Cell on the current layer at an offset from the hero's cell, with no range check. Callers
     * that look below the hero test heroRow against mapRows first.
     */
    private final byte tileRelativeToHero(int rowOffset, int colOffset) {
        return mapData[(heroRow + rowOffset) * mapCols * 3 + (heroCol + colOffset) * 3 + currentLayer];
    }

    /**
     * One bit per key, so handlers test several keys with one OR-ed mask. The negative codes are
     * the Nokia FullCanvas keys: -1 to -4 up, down, left and right, -6 and -7 the left and right
     * soft keys. Digits 0–9 map to bits 1–10, * to 24 and # to 25.
     */
    private final int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return (1 << 12);
            case -6:
                return (1 << 11);
            case -4:
                return (1 << 16);
            case -3:
                return (1 << 13);
            case -2:
                return (1 << 15);
            case -1:
                return (1 << 14);
            case Canvas.KEY_POUND:
                return (1 << 25);
            case Canvas.KEY_STAR:
                return (1 << 24);
            case Canvas.KEY_NUM0:
                return (1 << 1);
            case Canvas.KEY_NUM1:
                return (1 << 2);
            case Canvas.KEY_NUM2:
                return (1 << 3);
            case Canvas.KEY_NUM3:
                return (1 << 4);
            case Canvas.KEY_NUM4:
                return (1 << 5);
            case Canvas.KEY_NUM5:
                return (1 << 6);
            case Canvas.KEY_NUM6:
                return (1 << 7);
            case Canvas.KEY_NUM7:
                return (1 << 8);
            case Canvas.KEY_NUM8:
                return (1 << 9);
            case Canvas.KEY_NUM9:
                return (1 << 10);
            default:
                return 0;
        }
    }

    /**
     * Stores only the latest key and dismisses any message.
     */
    public void keyPressed(int keyCode) {
        pressedKeys = keyCodeToMask(keyCode);
        // Clearing the flag hides the message at once and lets showMessage accept the next one.
        this.messageActive = false;

        //any key ends the demo
        if (levelNumber == 6 && gameState == stateRun) {
            // Any key during the demo returns to the main menu with a freshly reset level 1,
            // dropping the in-game images.
            levelNumber = 1;
            resetGame();
            levelStarted = false;
            gameState = 8;
            menuCursor = 0;
            nextState = stateRun;
            pressedKeys = 0;
            heroImages = null;
            tileImages = null;
            bgImages = null;
            objectImages = null;
            bgImages = null;
        }
    }

    /**
     * Clearing waits until the end of the next paint; see keyWasReleased.
     */
    public void keyReleased(int keyCode) {
        keyWasReleased = true;
    }

    /**
     * Switches between a level's normal and alternate maps when the hero walks off an edge (state
     * 12 to alternate, 13 back). The map being left is saved first, then the other is rebuilt. It
     * runs within one paint, and levelReady lets the next frame resume play.
     */
    private void resetLevel() {
        System.gc();
        Runtime.getRuntime().gc(); //call garbage collector
        loadingLevel = true;
        try {
            // saveGameState reads alternateMap, so it must run before the flag flips or the map
            // would be saved under the wrong record. cameraX -784 puts the view 49 columns in,
            // near the right edge where the normal map was left at column 56 and beyond.
            if (gameState == 12) {
                cameraX = -96;
                saveGameState();
                alternateMap = true;
            } else {
                cameraX = -784;
                saveGameState();
                alternateMap = false;
            }
            // SaveStore.loadLevel runs before the map rebuild, here and in the other places that
            // call loadLevelTiles.
            SaveStore.loadLevel();
            loadLevelTiles();
            levelReady = true;
            Runtime.getRuntime().gc(); //call garbage collector
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc(); //call garbage collector
        Runtime.getRuntime().gc(); //call garbage collector
    }

    /**
     * Creates a w×h image filled with ARGB 0, fully transparent, and draws the source shifted by
     * (-x, -y) so the wanted region lands at its origin. Returns null on failure.
     */
    private static Image cropImage(Image image, int x, int y, int w, int h) {
        Image cropped = null;
        try {
            cropped = DirectUtils.createImage(w, h, 0);
            cropped.getGraphics().drawImage(image, -x, -y, 20);
        } catch (Exception e) {
            System.err.println("loadImage Error " + e.toString());
        }
        return cropped;
    }

    /**
     * returns texts that are terminated by |
     */
    private static final String[] loadTexts(String path) {
        // Format: an int count, then bytes where '|' ends each text. Text after the last '|' is
        // dropped, and a failure returns the array as filled so far.
        String[] strips = null;
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            strips = new String[dis.readInt()];
            String buff = "";
            short num = 0;
            int c;
            while ((c = dis.read()) != -1) {
                // Bytes above 200 move up by 1280 into a higher character range, so byte 224
                // becomes char 1504.
                if (c > 200) {
                    c += 1280;
                }
                if (c != '|') {
                    buff += (char) c;
                    continue;
                }
                strips[num] = buff;
                num++;
                buff = ""; //make buffer empty for the next text
            }
            is.close();
            return strips;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error in loading texts e = " + e.toString());
        }
        return strips;
    }

    /**
     * One step of hero logic per play frame. It works out the hero's cell, filters input while
     * actions run, handles the move, jump, climb, crouch, attack, throw and layer keys against the
     * surrounding tiles, advances running action sequences, and applies falling and item pickup.
     * Movement is mostly done by changing cameraX and cameraY.
     */
    private final void updatePlayer(int keyMask) {
        int scrollRow = -cameraY / 16;
        int scrollCol = -cameraX / 16;
        // The hero's cell comes from its screen position plus the scrolled-off tiles. For example,
        // heroX 96 with cameraX -96 gives column 6 + 6 + 1 = 13, and heroY 96 with cameraY -272
        // gives row 6 + 17 - 1 = 22.
        heroCol = heroX / 16 + scrollCol + 1;
        heroRow = heroY / 16 + scrollRow - 1;
        boolean canFall = true;
        boolean climbing = false;
        boolean wallTouched = false;
        boolean stepsUp = false;
        // Non-right facing draws 8 pixels to the right, lining up the mirrored frames.
        if (facing != 2) {
            drawOffsetX = 8;
        } else {
            drawOffsetX = 0;
        }
        // While any action counter runs or an effect flies, keys are dropped and falling is held.
        // The only pass-through is a down key in idle state 3 while an effect flies. With nothing
        // running, a falling hero (state 12) still gets no input.
        if (sequenceTicks == 0 && landingTicks == 0 && climbTicks == 0 && attackTicks == 0 && specialTicks == 0 && !effectThrown && recoveryTicks == 0 && stunTicks == 0) {
            if (heroState == 12) {
                keyMask = 0;
            }
        } else if (!effectThrown || (keyMask & ((1 << 15) | (1 << 9))) == 0 || heroState != 3) {
            // an animation is running, ignore input
            canFall = false;
            keyMask = 0;
        }

        // Right keys (right arrow, 6): hints, map edges, ground and wall checks, walker contact
        // and transition tiles come first; the motion step further down does the actual move.
        if ((keyMask & ((1 << 16) | (1 << 7))) != 0) {//move right
            // Level-1 hints, each fired at most once by hintShown; the message shows only on the
            // layer noted.
            if (levelNumber == 1) {
                if (!hardMode) {
                    if (heroCol > 11 && hintShown[0]) {
                        hintShown[0] = false;
                        if (currentLayer == 1) {
                            showMessage(new String[]{uiTexts[13]});
                        }
                    } else if (heroCol > 21 && hintShown[1]) {
                        hintShown[1] = false;
                        if (currentLayer == 2) {
                            showMessage(new String[]{uiTexts[13]});
                        }
                    }
                } else if (heroCol > 17 && hintShown[2]) {
                    hintShown[2] = false;
                    if (currentLayer == 1) {
                        showMessage(new String[]{uiTexts[13]});
                    }
                }
            }
            // Column 56 or more on the normal map starts the switch to the alternate map (state
            // 12).
            if (heroCol >= 56 && !hardMode && !alternateMap) {
                gameState = 12;
                stateTicks = 0;
            }
            // Tile 97 ahead-below keeps the hero from falling; the up and down code treats 97 as
            // climbable.
            if (heroRow + 1 < mapRows && tileRelativeToHero(1, 1) == 97) {
                canFall = false;
            }
            if (heroRow + 2 < mapRows && cameraY % 16 == 0) {
                byte below = tileRelativeToHero(1, 1);
                if (below == 94 || below == 87 || below == 80 || below == 125 || below == 97) {
                    canFall = false;
                }
            }

            // Ahead checks run only mid-step or while scrolling. Tiles 87, 94 and 125 become
            // pushes, and 92, 93 and 80 stop the hero. A 92 or 93 at head height overrides a push.
            if (cameraX % 16 != 0 || isScrolling) {
                byte ahead = tileRelativeToHero(0, 1);
                byte aheadUp = tileRelativeToHero(-1, 1);
                if (ahead == 87 || ahead == 94 || ahead == 125) {
                    stepsUp = true;
                } else if (ahead == 93 || ahead == 92) {
                    wallTouched = true;
                } else if (ahead == 80) {
                    wallTouched = true;
                }

                if (aheadUp == 92 || aheadUp == 93) {
                    stepsUp = false;
                    wallTouched = true;
                }
                // A 112 at head height blocks the way until itemPurchased, showing the price from
                // levelCosts.
                if (aheadUp == 112) {
                    if (!itemPurchased) {
                        showMessage(new String[]{uiTexts[0], uiTexts[1] + " " + levelCosts[levelNumber - 1] + " " + uiTexts[2]});
                        wallTouched = true;
                    }
                } else if (tileRelativeToHero(-2, 0) == 86 && showHints && levelNumber == 1) {
                    // Hint under tile 86 on level 1, shown once.
                    showHints = false;
                    showMessage(new String[]{uiTexts[3], uiTexts[4], uiTexts[5]});
                }

                // Touching an active walker costs one health point and stuns for 2 frames (state
                // 16). Health 0 loses a life instead.
                if (walkers != null) {
                    for (byte i = 0; i < walkers.length; i++) {
                        if (walkers[i].active && ((heroRow == walkers[i].tileY || heroRow == walkers[i].tileY - 1) && walkers[i].tileX == heroCol)) {
                            healthBar--;
                            blinkTicks = 2;
                            vibrate();
                            wallTouched = true;
                            keyMask = 0;
                            stunTicks = 2;
                            if (healthBar <= 0) {
                                loseLife();
                            } else {
                                heroState = 16;
                            }
                        }
                    }
                }
            }

            // Tile 82 up-left or 103 overhead starts the normal/hard map switch (state 11).
            if (tileRelativeToHero(-1, -1) == 82) {
                stateTicks = 0;
                nextState = stateRun;
                gameState = 11;//level transition
            } else if (tileRelativeToHero(-1, 0) == 103) {
                stateTicks = 0;
                nextState = stateRun;
                gameState = 11;//level transition
            }
        } else if ((keyMask & ((1 << 13) | (1 << 5))) != 0) {//move left
            // Column 6 or less on the alternate map starts the switch back to the normal map
            // (state 13).
            if (heroCol <= 6 && !hardMode && alternateMap) {
                gameState = 13;
                stateTicks = 0;
            }
            if (heroRow + 1 < mapRows && tileRelativeToHero(1, -1) == 97) {
                canFall = false;
            }
            if (heroRow + 2 < mapRows && cameraY % 16 == 0) {
                byte below = tileRelativeToHero(1, -1);
                if (below == 94 || below == 87 || below == 125 || below == 80 || below == 97) {
                    canFall = false;
                }
            }

            // Unlike moving right, the left ahead checks run on every frame, aligned or not.
            byte ahead = tileRelativeToHero(0, -1);
            byte aheadUp = tileRelativeToHero(-1, -1);
            if (ahead == 87 || ahead == 94 || ahead == 125) {
                stepsUp = true;
            } else if (ahead == 92 || ahead == 93) {
                wallTouched = true;
            } else if (ahead == 80) {
                wallTouched = true;
            }

            if (aheadUp == 92 || aheadUp == 93) {
                stepsUp = false;
                wallTouched = true;
            }

            if (tileRelativeToHero(-2, -1) == 86 && showHints && levelNumber == 1) {
                showHints = false;
                showMessage(new String[]{uiTexts[3], uiTexts[4], uiTexts[5]});
            }

            if (walkers != null) {
                for (byte i = 0; i < walkers.length; i++) {
                    if (walkers[i].active && ((heroRow == walkers[i].tileY || heroRow == walkers[i].tileY - 1) && walkers[i].tileX == heroCol - 1)) {
                        healthBar--;
                        blinkTicks = 2;
                        vibrate();
                        wallTouched = true;
                        keyMask = 0;
                        stunTicks = 2;
                        if (healthBar <= 0) {
                            loseLife();
                        } else {
                            heroState = 16;
                        }
                    }
                }
            }
            // An 82 three columns left at head height stops leftward movement.
            if (tileRelativeToHero(-1, -3) == 82) {
                stepsUp = false;
                wallTouched = true;
            }
            // In hard mode a 103 two columns left at head height starts the switch back.
            if (hardMode && tileRelativeToHero(-1, -2) == 103) {
                stateTicks = 0;
                nextState = stateRun;
                gameState = 11;//level transition
            }
        } else if ((keyMask & ((1 << 14) | (1 << 4) | (1 << 3) | (1 << 2))) != 0) {//up or jump
            // Up on a climbable 97 column (or mid-tile next to one) starts a climb. A 97 up-left
            // pulls the view one column over so the hero lines up with it.
            if ((keyMask & ((1 << 14) | (1 << 3))) != 0) {
                if (tileRelativeToHero(-1, -1) == 97 && (tileRelativeToHero(-2, -1) == 97 || cameraY % 16 != 0)) {
                    cameraX += 16;
                    heroCol--;
                }
                if (tileRelativeToHero(-1, 0) == 97 && (tileRelativeToHero(-2, 0) == 97 || cameraY % 16 != 0)) {
                    if (cameraX % 16 == 0) {
                        cameraX -= 8;
                    }
                    climbing = true;
                    movedLeft = true;
                }
            }

            // Key 3 and key 1 jump towards a fixed side: 3 faces right, 1 faces left.
            if ((keyMask & (1 << 4)) != 0) {
                facing = 2;
            }
            if ((keyMask & (1 << 2)) != 0) {
                facing = 4;
            }

            //super flip.
            if (!climbing && hardMode && currentLayer > 1 && tileRelativeToHero(0, 0) == 97) {
                // Hard mode, layer 2, standing on 97: starts the flip back to layer 1 (state 15)
                // and moves the resting height to the hard value.
                heroState = 15;
                animTick = 0;
                baseScrollY = altStartScrollY;
                specialTicks++;
                climbing = true;
                movedLeft = true;
                keyMask = 0;
            }

            // For a plain jump the path must be clear. Solid tiles at head height ahead turn it
            // into a ledge climb (state 10) when the cell above them is free. Anything else that
            // blocks, such as 92, 93, 112 or 82 near the path, drops the keys so no jump starts.
            if (!climbing) {
                // Mid-tile without an up key the hero spans two rows, so checks use the lower one.
                if (cameraY % 16 != 0 && (keyMask & ((1 << 14) | (1 << 3))) == 0) {
                    heroRow++;
                }
                if (facing == 2) {
                    if (tileRelativeToHero(-1, 1) != 87 && tileRelativeToHero(-1, 1) != 94 && tileRelativeToHero(-1, 1) != 80 && tileRelativeToHero(-1, 1) != 125) {
                        if (tileRelativeToHero(-1, 1) != 112 && tileRelativeToHero(-1, 2) != 112 && tileRelativeToHero(-1, 0) != 82 && tileRelativeToHero(-1, -1) != 82) {
                            byte aheadUp = tileRelativeToHero(-1, 1);
                            byte aheadUp2 = tileRelativeToHero(-1, 2);
                            byte ahead = tileRelativeToHero(0, 1);
                            byte ahead2 = tileRelativeToHero(0, 2);
                            if ((tileRelativeToHero(-2, 1) == 87 || tileRelativeToHero(-2, 1) == 125 || tileRelativeToHero(-2, 1) == 94) && aheadUp == 0) {
                                keyMask = 0;
                            }
                            if (aheadUp == 92 || aheadUp == 93) {
                                keyMask = 0;
                            }
                            if (aheadUp2 == 92 || aheadUp2 == 93) {
                                keyMask = 0;
                            }
                            if (ahead == 92 || ahead2 == 92 || ahead == 93 || ahead2 == 93) {
                                keyMask = 0;
                            }
                        } else {
                            keyMask = 0;
                        }
                    } else if (tileRelativeToHero(-2, 1) != 87 && tileRelativeToHero(-2, 1) != 94 && tileRelativeToHero(-2, 1) != 125 && tileRelativeToHero(-2, 1) != 80) {
                        // Head-height block with space above: climb onto it.
                        heroState = 10;
                    } else {
                        keyMask = 0;
                    }
                }

                if (facing == 4) {
                    // Facing left, 82 and 103 a few columns away stop the jump before any other
                    // check.
                    if (tileRelativeToHero(-1, -3) != 82 && tileRelativeToHero(-1, -4) != 82 && tileRelativeToHero(-1, -2) != 103 && tileRelativeToHero(-1, -3) != 103) {
                        if (tileRelativeToHero(-1, -1) != 87 && tileRelativeToHero(-1, -1) != 125 && tileRelativeToHero(-1, -1) != 94 && tileRelativeToHero(-1, -1) != 80) {
                            byte aheadUp = tileRelativeToHero(-1, -1);
                            byte aheadUp2 = tileRelativeToHero(-1, -2);
                            byte ahead = tileRelativeToHero(0, -1);
                            byte ahead2 = tileRelativeToHero(0, -2);
                            if ((tileRelativeToHero(-2, -1) == 87 || tileRelativeToHero(-2, -1) == 125 || tileRelativeToHero(-2, -1) == 94) && aheadUp == 0) {
                                keyMask = 0;
                            }
                            if (aheadUp == 92 || aheadUp == 93) {
                                keyMask = 0;
                            }
                            if (aheadUp2 == 92 || aheadUp2 == 93) {
                                keyMask = 0;
                            }
                            if (ahead == 92 || ahead2 == 92 || ahead == 93 || ahead2 == 93) {
                                keyMask = 0;
                            }
                        } else if (tileRelativeToHero(-2, -1) != 125 && tileRelativeToHero(-2, -1) != 87 && tileRelativeToHero(-2, -1) != 94 && tileRelativeToHero(-2, -1) != 80) {
                            heroState = 10;
                        } else {
                            keyMask = 0;
                        }
                    } else {
                        keyMask = 0;
                    }
                }
            }
        } else if ((keyMask & ((1 << 15) | (1 << 9))) != 0) {//down
            // Down picks the cell to test for 97 by facing and vertical scroll. When facing right
            // and not tile-aligned, below stays 0 and only the hero's own column counts.
            byte below = 0;
            if (facing != 2) {
                if (heroY > topLimit + 16 && !scrollRight) {
                    below = tileRelativeToHero(1, 0);
                } else {
                    below = tileRelativeToHero(0, 0);
                }
            } else if (cameraX % 16 == 0) {
                if (heroY > topLimit + 16 && !scrollRight) {
                    below = tileRelativeToHero(1, -1);
                } else {
                    below = tileRelativeToHero(0, -1);
                }
            }
            // No 97 under the hero means a crouch (state 2). Otherwise the hero climbs down, and
            // an aligned camera is shifted half a tile towards the ladder.
            if (below != 97 && (heroY <= topLimit || tileRelativeToHero(1, 0) != 97) && (heroY > topLimit || tileRelativeToHero(0, 0) != 97)) {
                heroState = 2;
            } else {
                if (cameraX % 16 == 0 && facing == 4) {
                    cameraX -= 8;
                }
                if (cameraX % 16 == 0 && facing == 2) {
                    cameraX += 8;
                }
                climbing = true;
                movedLeft = true;
            }
        }

        //motion
        if ((keyMask & ((1 << 16) | (1 << 7))) != 0 && !cameraMoved) {
            // Pressing towards the other side only turns the hero that frame.
            if (facing == 4) {
                facing = 2;
                canFall = false;
            } else {
                facing = 2;
                heroState = 0;
                // Free path: the view scrolls half a tile right (cameraX down by 8).
                if (!wallTouched && !stepsUp) {
                    cameraX -= scrollStep;//set the player in motion
                } else if (stepsUp) {
                    // pushing a block
                    stepPhase++;
                    if (stepPhase == 2) {
                        stepPhase = 0;
                    }
                    heroState = 13;
                    // Push: on every second frame, if the cell beyond is empty and nothing 87, 94
                    // or 125 sits on the pushed tile, the tile moves one column and the hero
                    // follows half a tile.
                    byte beyond = tileRelativeToHero(0, 2);
                    byte aheadUp = tileRelativeToHero(-1, 1);
                    if (stepPhase == 0 && beyond == 0 && aheadUp != 125 && aheadUp != 94 && aheadUp != 87) {
                        setTile(0, 2, tileRelativeToHero(0, 1));
                        setTile(0, 1, 0);
                        cameraX -= scrollStep;
                    }
                }
            }
        } else if ((keyMask & ((1 << 13) | (1 << 5))) != 0 && !cameraMoved) {
            // Mirror of the right-move step.
            if (facing == 2) {
                facing = 4;
                canFall = false;
            } else {
                facing = 4;
                heroState = 0;
                if (!wallTouched && !stepsUp) {
                    cameraX += scrollStep;//set the player in motion
                } else if (stepsUp) {
                    stepPhase++;
                    if (stepPhase == 2) {
                        stepPhase = 0;
                    }
                    heroState = 13;
                    byte beyond = tileRelativeToHero(0, -2);
                    byte aheadUp = tileRelativeToHero(-1, -1);
                    if (stepPhase == 0 && beyond == 0 && aheadUp != 125 && aheadUp != 94 && aheadUp != 87) {
                        setTile(0, -2, tileRelativeToHero(0, -1));
                        setTile(0, -1, 0);
                        cameraX += scrollStep;
                    }
                } else if (stepsUp && stepPhase != 0) {
                    stepPhase++;
                    heroState = 13;
                    if (stepPhase == 2) {
                        stepPhase = 0;
                    }
                }
            }
        } else if ((keyMask & ((1 << 14) | (1 << 3))) != 0) {
            // Only a single up key climbs: cameraY rises 8 pixels per frame. Above row -3 of the
            // view the facing becomes 8.
            if (climbing && (keyMask == (1 << 3) || keyMask == (1 << 14))) {
                heroState = 4;
                cameraY += moveStep;
                if (cameraY / 16 < -3) {
                    facing = 8;
                }
            } else if (!isScrolling && heroState != 10 && heroState != 4 && heroState != 5) {
                // Otherwise up starts a jump, unless a climb or ledge move is already running.
                heroState = 1;
            }
        } else if (!isScrolling && (keyMask & ((1 << 4) | (1 << 2))) != 0) {
            // Keys 1 and 3 jump unless a ledge climb is running.
            if (heroState != 10) {
                heroState = 1;
            }
        } else if ((keyMask & ((1 << 15) | (1 << 9))) != 0) {
            // Climbing down lowers the camera 8 pixels per frame. Facing 16 is used on layer 1
            // above row 18 and 8 otherwise; a crouching hero does not move.
            if (heroState != 2) {
                if (currentLayer != 2 && heroRow < 18) {
                    facing = 16;
                } else {
                    facing = 8;
                }
                cameraY -= moveStep;
                heroState = 4;
            }
        } else if (keyMask == 0) {//no-press
            // With no keys, running sequences advance. Walking (0) and pushing (13) fall back to
            // idle (3).
            if (heroState != 0 && heroState != 13) {
                // States 4 and idle-on-97 take the first else branch below; every other state
                // advances its own sequence here.
                if (heroState != 4 && (heroState != 3 || tileRelativeToHero(0, 0) != 97)) {
                    if (heroState == 7) {
                        //attack
                        attackTicks++;
                        if (facing == 2) {
                            // Attack tick 6 turns a breakable 94 or 125 ahead into 95 and hits
                            // walkers, unless 92 or 93 is above it. pendingTileIndex records a 125
                            // so it can leave a coin.
                            if (attackTicks == 6) {
                                byte bt = tileRelativeToHero(0, 1);
                                byte bu = tileRelativeToHero(-1, 1);
                                if ((bt == 94 || bt == 125) && bu != 92 && bu != 93) {
                                    if (bt == 125) {
                                        pendingTileIndex = heroRow * mapCols * 3 + (heroCol + 1) * 3 + currentLayer;
                                    }
                                    setTile(0, 1, 95);
                                }
                                tryInteract(true);
                            }
                            // Tick 7 turns 95 into 96 with a sound.
                            if (attackTicks == 7 && tileRelativeToHero(0, 1) == 95) {
                                setTile(0, 1, 96);
                                playSound(4, 4);
                            }
                        } else {
                            // Facing left, the sprite shifts 4 and then 10 more pixels left on
                            // ticks 4 and 5 to line up with the swing.
                            if (attackTicks == 4) {
                                drawOffsetX -= 4;
                            }
                            if (attackTicks == 5) {
                                drawOffsetX -= 10;
                            }
                            if (attackTicks == 6) {
                                byte bt = tileRelativeToHero(0, -1);
                                byte bu = tileRelativeToHero(-1, -1);
                                if ((bt == 94 || bt == 125) && bu != 92 && bu != 93) {
                                    if (bt == 125) {
                                        pendingTileIndex = heroRow * mapCols * 3 + (heroCol - 1) * 3 + currentLayer;
                                    }
                                    setTile(0, -1, 95);
                                }
                                tryInteract(true);
                            }
                            if (attackTicks == 7 && tileRelativeToHero(0, -1) == 95) {
                                playSound(4, 4);
                                setTile(0, -1, 96);
                            }
                        }
                        // Tick 8 clears 96 to empty, or to coin tile 88 when a 125 was broken,
                        // then returns to idle.
                        if (attackTicks == 8) {
                            if (facing == 2) {
                                byte bt = tileRelativeToHero(0, 1);
                                if (bt == 96 && pendingTileIndex == 0) {
                                    setTile(0, 1, 0);
                                } else if (bt == 96 && pendingTileIndex != 0) {
                                    pendingTileIndex = 0;
                                    setTile(0, 1, 88);
                                }
                            }
                            if (facing == 4) {
                                byte bt = tileRelativeToHero(0, -1);
                                if (bt == 96 && pendingTileIndex == 0) {
                                    setTile(0, -1, 0);
                                } else if (bt == 96 && pendingTileIndex != 0) {
                                    pendingTileIndex = 0;
                                    setTile(0, -1, 88);
                                }
                            }
                            heroState = 3;
                            attackTicks = 0;
                        }
                    } else if (heroState == 6) {
                        //throw
                        sequenceTicks++;
                        // Throw: the effect leaves on tick 4 and the hero idles at tick 5.
                        if (sequenceTicks == 4) {
                            effectThrown = true;
                        }
                        if (sequenceTicks == 5) {
                            heroState = 3;
                            sequenceTicks = 0;
                        }
                    } else if (heroState == 11) {
                        // Heal recovery counts down from 6; stun from 2.
                        recoveryTicks--;
                        if (recoveryTicks == 0) {
                            heroState = 3;
                        }
                    } else if (heroState == 16) {
                        stunTicks--;
                        if (stunTicks == 0) {
                            heroState = 3;
                        }
                    }
                } else {
                    // Idle on a climbable tile: state 5, and the camera shifts towards the facing
                    // side, 8 or 16 pixels, to line up.
                    heroState = 5;
                    if (facing == 2) {
                        if (cameraX % 16 != 0) {
                            cameraX -= 8;
                        } else {
                            cameraX -= 16;
                        }
                    }
                    if (facing == 4 && cameraX % 16 == 0) {
                        cameraX -= 8;
                    }
                    movedLeft = true;
                }
            } else {
                heroState = 3;
            }

            // Layer and flip sequences count specialTicks from 1. The first counted frame is tick
            // 2, since the start and one increment share a frame.
            if (specialTicks != 0) {
                specialTicks++;
                if (heroState == 15) {
                    // super flip
                    if (specialTicks == 1) {
                        // Flip back to layer 1 (state 15): a scripted rise and sideways hop,
                        // snapping to baseScrollY at tick 8 and ending at 9.
                        cameraY += 12;
                    } else if (specialTicks == 2) {
                        cameraY += 4;
                    } else if (specialTicks == 3) {
                        cameraY += 6;
                    } else if (specialTicks == 4) {
                        cameraY += 7;
                    } else if (specialTicks == 7) {
                        if (facing == 2) {
                            cameraX += 11;
                        } else {
                            cameraX -= 11;
                        }
                    } else if (specialTicks == 8) {
                        cameraY = baseScrollY;
                        cameraX -= 5;
                    }
                } else if (heroState == 8) {
                    // Layer down in normal mode: +8 per frame over ticks 2–5 makes 32, the same as
                    // baseScrollY's change.
                    cameraY += moveStep;
                } else if (!hardMode) {
                    // Layer up in normal mode: -8 per frame over ticks 2–5 makes 32, matching
                    // baseScrollY -= 32.
                    cameraY -= moveStep;
                } else {
                    // Hard-mode layer up (state 14): small scripted offsets, with falling allowed
                    // when it ends.
                    heroState = 14;
                    if (specialTicks == 1) {
                        cameraY -= 4;
                        if (facing == 2) {
                            cameraX -= 8;
                        } else {
                            cameraX += 8;
                        }
                    } else if (specialTicks == 2) {
                        cameraY -= 4;
                        if (facing == 2) {
                            cameraX += 6;
                        } else {
                            cameraX -= 6;
                        }
                    } else if (specialTicks == 3) {
                        cameraY -= 4;
                        if (facing == 2) {
                            cameraX--;
                        } else {
                            cameraX++;
                        }
                    } else if (specialTicks == 4) {
                        if (facing == 2) {
                            cameraX -= 5;
                        } else {
                            cameraX += 5;
                        }
                    }
                }
                // Layer moves end at tick 5 and the flip at tick 9, which also drops the layer and
                // faces right.
                if (specialTicks == 5 && heroState != 15) {
                    if (heroState == 14) {
                        canFall = true;
                    }
                    heroState = 3;
                    specialTicks = 0;
                } else if (specialTicks == 9 && heroState == 15) {
                    facing = 2;
                    heroState = 3;
                    specialTicks = 0;
                    currentLayer--;
                }
            }
        } else if ((keyMask & (1 << 6)) != 0 && heroState == 3) {
            // The action key attacks when tryInteract's probe finds something adjacent. Otherwise
            // it opens the throw aim selector, which stops updatePlayer until the selector closes.
            if (attackTicks == 0 && tryInteract(false)) {
                animTick = 0;
                heroState = 7;
                attackTicks++;
            } else {
                // open the throw direction selector
                heroState = 3;
                canFall = false;
                showArrows = true;
                showOptions = true;
                // The aim resets only on the first opening after the hero left idle, keeping the
                // last aim for repeated throws.
                if (firstFrame) {
                    aimOffset = 0;
                }
                firstFrame = false;
                keyMask = 0;
                pressedKeys = 0;
            }
        } else if ((keyMask & (1 << 1)) != 0 && cameraY == baseScrollY) {
            //jumping between layers
            if (currentLayer < 2) {
                // Key 0 on layer 1 during a hard-mode quake with the item bought finishes the
                // level. Levels 1–4 go to the level-complete screen; level 5 ends the game as a
                // win.
                if (quakeActive && hardMode && itemPurchased) {
                    stateTicks = 0;
                    if (levelNumber < 5) {
                        playSound(8, 3);
                        gameState = 4;
                        // Coins count 50 points each here, and 25 on the last level and on game
                        // over.
                        totalScore += coinCount * 50;
                        lastCoins = coinCount;
                        bonusTimeLeft = System.currentTimeMillis() - levelStartTime;
                        // Time bonus: the level's limit minus elapsed seconds, at least 0, plus
                        // 15. For example, level 2 finished after 100 s gives 150 - 100 + 15 = 65
                        // points.
                        bonusTimeLeft = levelTimeLimits[levelNumber - 1] - bonusTimeLeft / 1000L;
                        itemPurchased = false;
                        if (bonusTimeLeft < 0L) {
                            bonusTimeLeft = 0L;
                        }
                        bonusTimeLeft += 15L;
                        totalScore += bonusTimeLeft;
                        if (levelNumber > 1) {
                            levelScores[levelNumber - 1] = levelScore();
                        } else {
                            levelScores[levelNumber - 1] = totalScore;
                        }
                    } else {
                        stateTicks = 0;
                        totalScore += coinCount * 25;
                        if (levelNumber - 1 > 0) {
                            levelScores[levelNumber - 1] = levelScore();
                        } else {
                            levelScores[levelNumber - 1] = totalScore;
                        }
                        gameState = 15;
                        playSound(9, 2);//win-game sound
                        menuCursor = 0;
                        levelStarted = false;
                    }
                } else if (!quakeActive || !hardMode) {
                    // currentLayer changes first so isLayerTargetFree and the tile checks read the
                    // target layer; it is put back when the move is refused.
                    currentLayer++;
                    boolean layerFree = isLayerTargetFree(2, 0);
                    // Tile-aligned, the column to the left must also be free.
                    if (cameraX % 16 == 0 && layerFree) {
                        layerFree = isLayerTargetFree(2, -1);
                    }
                    // In hard mode, tile 101 under the hero (or under its left column when
                    // aligned) forbids the move up.
                    if (hardMode && (tileRelativeToHero(0, 0) == 101 || tileRelativeToHero(0, -1) == 101 && cameraX % 16 == 0)) {
                        layerFree = false;
                    }
                    if (layerFree && !isScrolling) {
                        // The resting height moves 32 pixels (48 in hard mode) and the sequence
                        // below scrolls the camera to it.
                        if (currentLayer == 2 && !hardMode) {
                            baseScrollY -= 32;
                        }
                        if (currentLayer == 2 && hardMode) {
                            baseScrollY -= 48;
                        }
                        if (!hardMode) {
                            heroState = 9;
                        } else {
                            heroState = 14;
                        }
                        animTick = 0;
                        specialTicks++;
                    } else {
                        currentLayer--;
                    }
                }
            } else if (currentLayer > 1) {
                currentLayer--;
                boolean layerFree = isLayerTargetFree(-2, 0);
                if (cameraX % 16 == 0 && layerFree) {
                    layerFree = isLayerTargetFree(-2, -1);
                }
                if (layerFree && !isScrolling) {
                    // In hard mode the layer is restored at once, so layer 2 is left only through
                    // the flip sequence.
                    if (!hardMode) {
                        heroState = 8;
                        specialTicks++;
                    } else {
                        currentLayer++;
                    }
                    // Going back down to layer 1 in normal mode moves the resting height back 32
                    // pixels.
                    if (currentLayer == 1 && !hardMode) {
                        baseScrollY += 32;
                    }
                } else {
                    currentLayer++;
                }
            }
        } else {
            // Keys with no motion case also hold falling for this frame.
            canFall = false;
        }

        // The jump takes landingTicks 1–5. Vertically: +8 and +12, then -12 and -8 back to the
        // same row, or only -4 with jumpAssist, ending one row (16 pixels) higher. Horizontally:
        // 8, 16 and 8 pixels (two columns), or only the 16 with landingSoon.
        if (heroState == 1) {
            //jump
            if (landingTicks == 0) {
                canFall = false;
                animTick = 0;
                // A jump started while climbing takes its side from scrollLeft.
                if (facing == 8 || facing == 16) {
                    if (scrollLeft) {
                        facing = 4;
                    } else {
                        facing = 2;
                    }
                }
                if (facing == 2) {
                    // Reaching column 55 in a right jump also switches to the alternate map.
                    if (heroCol >= 55 && !hardMode && !alternateMap) {
                        gameState = 12;
                        stateTicks = 0;
                    }
                    if (heroRow + 1 < mapRows) {
                        byte aheadUp2 = tileRelativeToHero(-1, 2);
                        byte ahead2 = tileRelativeToHero(0, 2);
                        byte below3 = tileRelativeToHero(1, 3);
                        byte ahead = tileRelativeToHero(0, 1);
                        // On the first tick, obstacles and landing spots two or three columns out
                        // decide landingSoon and jumpAssist, and a half-tile camera shift may line
                        // up the start.
                        if (tileRelativeToHero(-1, 3) == 80 || ahead2 == 80 || tileRelativeToHero(-1, 1) == 80) {
                            if (cameraX % 16 != 0) {
                                cameraX += 8;
                            }
                            landingSoon = true;
                            if (ahead == 87 || ahead == 125 || ahead == 94) {
                                jumpAssist = true;
                            }
                        }

                        if (ahead == 80 || ahead2 == 80) {
                            jumpAssist = true;
                        }

                        if (aheadUp2 == 87 || aheadUp2 == 125 || aheadUp2 == 94) {
                            landingSoon = true;
                            if (ahead == 87 || ahead == 125 || ahead == 94) {
                                jumpAssist = true;
                            }
                        } else if (below3 == 87 || below3 == 125 || below3 == 94) {
                            byte next = tileRelativeToHero(0, 1);
                            landingSoon = true;
                            if (next == 87 || next == 125 || next == 94) {
                                jumpAssist = true;
                            }
                        } else if (ahead2 == 87 || ahead2 == 125 || ahead2 == 94) {
                            jumpAssist = true;
                        } else if (cameraX % 16 == 0 && (ahead == 125 || ahead == 87 || ahead == 94)) {
                            cameraX -= 8;
                            jumpAssist = true;
                        }
                    }
                }
                if (facing == 4) {
                    // The left jump switches back from the alternate map at column 7 or less.
                    if (heroCol <= 7 && !hardMode && alternateMap) {
                        gameState = 13;
                        stateTicks = 0;
                    }
                    if (heroRow + 1 < mapRows) {
                        byte aheadUp2 = tileRelativeToHero(-1, -2);
                        byte ahead2 = tileRelativeToHero(0, -2);
                        byte below3 = tileRelativeToHero(1, -3);
                        byte ahead = tileRelativeToHero(0, -1);
                        byte ahead3 = tileRelativeToHero(0, -3);

                        if (tileRelativeToHero(-1, -3) == 80 || aheadUp2 == 80 || tileRelativeToHero(-1, -1) == 80) {
                            if (cameraX % 16 == 0) {
                                cameraX -= 8;
                            }
                            landingSoon = true;
                            if (ahead == 87 || ahead == 125 || ahead == 94) {
                                jumpAssist = true;
                            }
                        }
                        if (ahead == 80 || ahead2 == 80) {
                            jumpAssist = true;
                        }

                        if (aheadUp2 == 80 || aheadUp2 == 87 || aheadUp2 == 125 || aheadUp2 == 94) {
                            landingSoon = true;
                            if (ahead == 87 || ahead == 125 || ahead == 94) {
                                jumpAssist = true;
                            }
                        } else if (below3 == 87 || below3 == 125 || below3 == 94) {
                            landingSoon = true;
                            if (ahead == 87 || ahead == 125 || ahead == 94) {
                                jumpAssist = true;
                            }
                        } else if (ahead2 == 87 || ahead2 == 125 || ahead2 == 94) {
                            jumpAssist = true;
                        }

                        // Facing left, a solid tile three columns out gives jumpAssist after a
                        // half-tile shift.
                        if (cameraX % 16 == 0 && (ahead3 == 125 || ahead3 == 94 || ahead3 == 87)) {
                            cameraX -= 8;
                            jumpAssist = true;
                        }
                    }
                }
            }
            // Ticks 3–5 add the horizontal steps; landingSoon removes those of ticks 3 and 5.
            landingTicks++;
            if (facing == 4) {
                if (!landingSoon && (landingTicks == 3 || landingTicks == 5)) {
                    cameraX += scrollStep;
                }
                if (landingTicks == 4) {
                    cameraX += scrollStep * 2;
                }
            }
            if (facing == 2) {
                if (!landingSoon && (landingTicks == 3 || landingTicks == 5)) {
                    cameraX -= scrollStep;
                }
                if (landingTicks == 4) {
                    cameraX -= scrollStep * 2;
                }
            }
            // Vertical profile of the jump; see the totals above.
            if (landingTicks == 2) {
                cameraY += 8;
            } else if (landingTicks == 3) {
                cameraY += 12;
            } else if (landingTicks == 4 && !jumpAssist) {
                cameraY -= 12;
            } else if (landingTicks == 5 && !jumpAssist) {
                cameraY -= 8;
            } else if (landingTicks == 4 && jumpAssist) {
                cameraY -= 4;
            }

            // Tick 5 ends the jump and clears its choices and the held key.
            if (landingTicks == 5) {
                heroState = 0;
                pressedKeys = 0;
                landingTicks = 0;
                jumpAssist = false;
                landingSoon = false;
            }
        } else if (heroState == 10) {
            //climbing onto a ledge
            if (climbTicks == 0) {
                animTick = 0;
            }
            // Ledge climb over ticks 4–7: up 12 + 11 + 9 = 32 pixels (two rows) and 12 + 1 + 3 =
            // 16 pixels (one column) towards the facing side. Tick 8 ends it.
            climbTicks++;
            if (climbTicks == 4) {
                cameraY += 12;
                if (facing == 4) {
                    cameraX += 12;
                } else {
                    cameraX -= 12;
                }
            } else if (climbTicks == 5) {
                if (facing == 4) {
                    cameraX++;
                } else {
                    cameraX--;
                }
            } else if (climbTicks == 6) {
                cameraY += 11;
            } else if (climbTicks == 7) {
                cameraY += 9;
                if (facing == 4) {
                    cameraX += 3;
                } else {
                    cameraX -= 3;
                }
            }
            if (climbTicks == 8) {
                heroState = 3;
                climbTicks = 0;
            }
        }

        // Star key. Under a 112 it buys for levelCosts coins, turning the tile into 113, or shows
        // the not-enough message. Away from a tile 86 overhead it shifts the view while the hero
        // idles. Under 86 it heals.
        if ((keyMask & (1 << 24)) != 0) {
            if (tileRelativeToHero(-1, 1) == 112) {
                if (!itemPurchased && coinCount >= levelCosts[levelNumber - 1]) {
                    pressedKeys = 0;
                    setTile(-1, 1, 113);
                    itemPurchased = true;
                    coinCount -= levelCosts[levelNumber - 1];
                    if (levelNumber == 1) {
                        showMessage(new String[]{uiTexts[10]});
                    }
                } else {
                    showMessage(new String[]{uiTexts[6]});
                }
            } else if (tileRelativeToHero(-2, 0) != 86 && tileRelativeToHero(-2, -1) != 86) {
                // Shifts the view 16 pixels while held, without moving the hero's cell;
                // screenEdgeHit undoes it on the next frame without the key.
                if (cameraY < 0 && heroState == 3) {
                    canFall = false;
                    screenEdgeHit = true;
                    heroY += moveStep * 2;
                    cameraY += moveStep * 2;
                    scrollRight = true;
                }
            } else if (specialAmmo > 0) {
                // Healing costs 2 coins and one specialAmmo. It adds 5 health, capped at 10, and
                // plays a 6-frame recovery (state 11).
                if (coinCount >= 2) {
                    playSound(3, 8);
                    specialAmmo--;
                    coinCount -= 2;
                    heroState = 11;
                    recoveryTicks = 6;
                    healthBar += 5;
                    if (healthBar > 10) {
                        healthBar = 10;
                    }
                } else {
                    showHints = false;
                    showMessage(new String[]{uiTexts[6]});
                }
            } else {
                showHints = false;
                showMessage(new String[]{uiTexts[9]});
            }
        } else if ((keyMask & (1 << 25)) != 0 && currentLayer == 1) {
            // # on layer 1 shifts the view the other way while held.
            canFall = false;
            if (cameraY >= baseScrollY && heroState == 3) {
                screenEdgeHit = true;
                heroY -= moveStep * 2;
                cameraY -= moveStep * 2;
                scrollRight = false;
            }
        } else if (screenEdgeHit) {
            // A view shift ends by flipping scrollRight back once the key is gone.
            scrollRight = !scrollRight;
            screenEdgeHit = false;
        } else if (heroRow > 19 && !isScrolling) {
            // Below row 19 the view recenters downward again. Above row 8 after a climb it stops
            // doing so.
            scrollRight = true;
        } else if (heroRow < 8 && heroState == 3 && movedLeft) {
            movedLeft = false;
            scrollRight = false;
        }

        // No falling while scrolling in idle; a walking hero (state 0) may always fall.
        if (isScrolling && heroState == 3) {
            canFall = false;
        }
        if (heroState == 0) {
            canFall = true;
        }

        // Falling starts or continues (state 12) only from idle, walking, pushing or falling, and
        // only while the camera, adjusted by the hero's screen offset from homeY, is above the
        // resting height.
        if (checkLedge(canFall) && (heroState == 3 || heroState == 0 || heroState == 13 || heroState == 12) && cameraY - (heroY - homeY) > baseScrollY) {
            heroState = 12;
        } else {
            // Landing after more than one airborne frame kills a walker under the hero: health is
            // set to 1 before onHit.
            if (airTicks > 1) {
                //landed on an enemy
                for (byte i = 0; i < walkers.length; i++) {
                    int rowOffset = 0;
                    int dirOffset = 0;
                    if (scrollRight) {
                        rowOffset = -1;
                    }
                    if (facing == 2) {
                        dirOffset = -1;
                    }
                    // The checked row and columns depend on scrollRight and on facing right.
                    if (walkers[i].active && (heroRow == walkers[i].tileY + rowOffset && (walkers[i].tileX == heroCol + dirOffset || walkers[i].tileX == heroCol - 1 + dirOffset))) {
                        walkers[i].health = 1;
                        walkers[i].onHit();
                    }
                }
            }

            // Landing returns to idle. More than 12 frames in the air cost one health point.
            if (heroState == 12) {
                heroState = 3;
                // long falls hurt
                if (airTicks > 12) {
                    blinkTicks = 10;
                    healthBar--;
                    vibrate();
                    if (healthBar <= 0) {
                        loseLife();
                    }
                }
                airTicks = 0;
            }
        }

        // Pickups check the hero's cell and the one above.
        if (heroRow > 1) {
            checkTileTriggers();
        }

        // Any state other than idle or throwing arms the aim reset for the next selector opening.
        if (heroState != 3 && heroState != 6) {
            firstFrame = true;
        }
    }

    // feeds recorded input while the demo runs
    private boolean playScriptedInput() {
        // Script codes map to keys: 6 is key 6 (right), 4 key 4 (left), 2 up, 5 key 5 (action), 10
        // key 0 (layer), 8 down, and 0 no key. scriptIndex advances every second frame. With 101
        // entries the demo lasts 100 steps, 200 frames, about 20 seconds at 100 ms per frame.
        boolean shouldReturn = false;
        byte[] scripted = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
                6, 6, 0, 5, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
                6, 6, 6, 0, 5, 0, 0, 0, 0, 0, 6, 6, 6, 2, 0, 0, 0, 6, 6, 6, 6, 2, 0, 0,
                0, 6, 6, 6, 6, 10, 0, 0, 0, 0, 6, 6, 6, 6, 10, 0, 0, 0, 0, 4, 4, 4, 4, 0,
                0, 0, 0, 0, 0};
        // At the end the demo returns to the menu, as a key press does in keyPressed. True tells
        // paint to stop this frame.
        if (scripted.length - 1 <= scriptIndex) {
            levelNumber = 1;
            resetGame();
            levelStarted = false;
            gameState = 8;
            menuCursor = 0;
            nextState = stateRun;
            pressedKeys = 0;
            heroImages = null;
            tileImages = null;
            bgImages = null;
            objectImages = null;
            bgImages = null;
            shouldReturn = true;
        } else if (scripted[scriptIndex] == 6) {
            pressedKeys = (1 << 7);
        } else if (scripted[scriptIndex] == 0) {
            pressedKeys = 0;
        } else if (scripted[scriptIndex] == 4) {
            pressedKeys = (1 << 5);
        } else if (scripted[scriptIndex] == 2) {
            pressedKeys = (1 << 14);
        } else if (scripted[scriptIndex] == 5) {
            pressedKeys = (1 << 6);
        } else if (scripted[scriptIndex] == 10) {
            pressedKeys = (1 << 1);
        } else if (scripted[scriptIndex] == 8) {
            pressedKeys = (1 << 15);
        }
        return shouldReturn;
    }

    /**
     * Reopening bars for ticks 15–28; each is (28 - stateTicks) × 6 pixels tall.
     */
    public void drawFadeBars() {
        int halfTicks = 14;
        g.setColor(0);
        g.fillRect(0, 0, 128, (stateTicks - (stateTicks - halfTicks) * 2) * 6);
        g.fillRect(0, 128 - (stateTicks - (stateTicks - halfTicks) * 2) * 6, 128, (stateTicks - (stateTicks - halfTicks) * 2) * 6);
    }

    /**
     * Runs one frame of the state in gameState and clears pressedKeys afterwards if a key was
     * released. States hand over by setting gameState, nextState and usually stateTicks = 0.
     */
    protected void paint(Graphics newGraphics) {
        stateTicks++;
        switch (gameState) {
            // Pause: left soft key resumes, right soft key goes to the menu with the in-game
            // images dropped.
            case 0://pause
                if ((pressedKeys & (1 << 11)) != 0) {
                    gameState = stateRun;
                    pressedKeys = 0;
                    nextState = 0;
                } else if ((pressedKeys & (1 << 12)) != 0) {
                    heroImages = null;
                    tileImages = null;
                    bgImages = null;
                    objectImages = null;
                    bgImages = null;
                    gameState = 8;
                    menuCursor = 1;
                    nextState = stateRun;
                    pressedKeys = 0;
                }
                newGraphics.setFont(titleFont);
                drawOutlinedText(newGraphics, uiTexts[12], 64, 54, 0xFFF000, 0x000000, true, 18, false);
                break;
            // Splash: shows the title image until a soft key, then opens the menu.
            case 1://splashscreen
                if (titleImage == null) {
                    try {
                        titleImage = loadImageStrip("/images_menu.cf", 12, 13)[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Anchor 3 (horizontal and vertical center) places the title at the screen center.
                newGraphics.drawImage(titleImage, 64, 64, 3);
                if ((pressedKeys & (1 << 11)) == 0 && (pressedKeys & (1 << 12)) == 0) {
                    break;
                }
                titleImage = null;
                stateTicks = 0;
                gameState = 8;
                nextState = 1;
                pressedKeys = 0;
                break;
            // Loading. First the intro runs until tick 30, then the loader animation shows until
            // loadingComplete, then images are reloaded where needed and play starts.
            case 2://loading level
                // uiTexts loads here; menu resources are dropped to free memory.
                if (!splashShown) {
                    menuImages = null;
                    menuTexts = null;
                    Runtime.getRuntime().gc();   //call garbage collector
                    if (uiTexts == null) {
                        uiTexts = loadTexts("/pop40.cf");
                    }
                    // With two increments per frame, tick 30 comes after 15 frames when entered at
                    // 0.
                    stateTicks++;
                    drawLevelIntro(newGraphics);
                    if (stateTicks == 30) {
                        startLoading();
                    }
                    break;
                }
                if (splashShown && !loadingComplete) {
                    // Four boxes, with the one at stateTicks % 4 highlighted, so the highlight
                    // runs along them.
                    for (byte i = 0; i < 4; i++) {//draws loaders
                        if (stateTicks % 4 == i) {
                            newGraphics.setColor(0x297C0B);
                            newGraphics.fillRect(5 + 10 * i, 116, 8, 8);
                            newGraphics.setColor(0);
                            newGraphics.fillRect(7 + 10 * i, 118, 4, 4);
                            newGraphics.setColor(0xFFFFFF);
                            newGraphics.fillRect(8 + 10 * i, 119, 2, 2);
                        } else {
                            newGraphics.setColor(0);
                            newGraphics.fillRect(5 + 10 * i, 116, 8, 8);
                            newGraphics.setColor(255, 255, 0);
                            newGraphics.fillRect(6 + 10 * i, 117, 6, 6);
                        }
                    }
                    newGraphics.setFont(smallFont);
                    drawOutlinedText(newGraphics, uiTexts[11], 50, 116, 0xFFFF00, 0, false, 20, false);
                    break;
                }
                if (loadingComplete) {
                    // On later passes the hero, object and tile images for the current mode are
                    // reloaded after the menu images are freed.
                    if (assetsLoaded) {
                        newGraphics.drawImage(menuImages[0], 0, 0, 20);
                        menuImages = null;
                        menuTexts = null;
                        titleImage = null;
                        nextLevelImages = null;
                        Runtime.getRuntime().gc();
                        heroImages = loadImageStrip("/images_hero.cf", 0, 38);
                        if (gameMode != 0) {
                            bgImages = null;
                            objectImages = loadImageStrip("/images_objects.cf", 0, 40);
                            for (int i = 0; i < 7; i++) {
                                if (i != 0 && i != 6) {
                                    objectImages[i] = null;
                                }
                            }
                            Runtime.getRuntime().gc();   //call garbage collector
                            tileImages = loadImageStrip("/images_bg.cf", 24, 31);
                        } else {
                            objectImages = loadImageStrip("/images_objects.cf", 0, 19);
                            tileImages = loadImageStrip("/images_bg.cf", 0, 24);
                            bgImages = loadImageStrip("/images_bg.cf", 31, 33);
                        }
                    }
                    // Play starts with the timer for the time bonus.
                    assetsLoaded = true;
                    stateTicks = 0;
                    gameState = stateRun;
                    levelStarted = true;
                    nextState = 2;
                    levelStartTime = System.currentTimeMillis();
                    if (levelNumber != 6) {
                        // Starting ammo from the level's rating, price and carried coins; see
                        // levelRatings.
                        specialAmmo = (byte) ((levelRatings[levelNumber - 1] - levelCosts[levelNumber - 1] + lastCoins) / 2);
                    }
                }
                break;
            // Play frame: demo input, soft keys, recentering, hero logic, then drawing in depth
            // order. After that come the thrown effect, walker shots, the aim selector, the HUD,
            // the hard-mode quake and any message.
            case stateRun://running
                if (levelNumber == 6 && stateTicks % 2 == 0) {
                    scriptIndex++;
                    if (playScriptedInput()) {
                        return;
                    }
                }

                // A crouch ends as soon as no key is held.
                if (heroState == 2 && pressedKeys == 0) {
                    heroState = 3;
                    pressedKeys = 0;
                    sequenceTicks = 0;
                }

                // The tick check keeps a right soft key press from the previous screen from
                // leaving play at once.
                if ((pressedKeys & (1 << 12)) != 0 && stateTicks > 5) {//RIGHT SOFT KEY
                    heroImages = null;
                    tileImages = null;
                    bgImages = null;
                    objectImages = null;
                    bgImages = null;
                    gameState = 8;
                    menuCursor = 1;
                    nextState = stateRun;
                    pressedKeys = 0;
                    break;
                }
                if ((pressedKeys & (1 << 11)) != 0) {//LEFT SOFT KEY
                    gameState = 0;
                    pressedKeys = 0;
                    nextState = stateRun;
                    break;
                }
                // Recentering runs before updatePlayer, which reads isScrolling and cameraMoved
                // from it.
                updateScroll();

                // While the aim selector is open the hero logic stops, unless a message shows.
                if (!showOptions || messageActive) {
                    updatePlayer(pressedKeys);
                }

                if (!hardMode) {
                    drawSkyBackground();
                }
                // Drawing order: layers 0 and 1, then walkers behind the hero when it is on layer
                // 2, layer 2 before the hero only when the hero is on layer 2, the hero, walkers
                // in front when the hero is on layer 1, and layer 2 last on top of everything.
                drawTileLayer(newGraphics, 0);
                drawTileLayer(newGraphics, 1);

                if (walkers != null && currentLayer != 1) {
                    for (byte i = 0; i < walkers.length; i++) {
                        if (walkers[i] != null) {
                            walkers[i].draw(cameraX, cameraY);
                        }
                    }
                }

                //fill the area below the map
                if (cameraY < -288) {
                    // Below the map bottom the screen is filled with a flat color: 288 pixels is
                    // 18 rows scrolled off.
                    int fillHeight = -288 - cameraY;
                    if (!hardMode) {
                        newGraphics.setColor(0x9C9A8C);
                    } else {
                        newGraphics.setColor(0x212021);
                    }
                    newGraphics.fillRect(0, 128 - fillHeight, 128, fillHeight);
                }

                if (currentLayer == 2) {
                    drawTileLayer(newGraphics, 2);
                }

                // The animation index wraps when the state changed to one with fewer frames.
                if (stateFrames[heroState].length <= animTick) {
                    animTick = 0;
                }
                frameIndex = stateFrames[heroState][animTick];

                // negative frame indexes are drawn mirrored
                if (blinkTicks % 2 == 0) {
                    // A negative frame is drawn unflipped when facing left and mirrored otherwise.
                    // Anchor 36 is bottom-left, so heroY is the hero's feet.
                    if (facing != 4) {
                        if (frameIndex >= 0) {
                            newGraphics.drawImage(heroImages[frameIndex], heroX + drawOffsetX, heroY, 36);
                        } else {
                            directGraphics.drawImage(heroImages[-frameIndex], heroX + drawOffsetX, heroY, 36, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    } else if (frameIndex >= 0) {
                        directGraphics.drawImage(heroImages[frameIndex], heroX + drawOffsetX, heroY, 36, DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        newGraphics.drawImage(heroImages[-frameIndex], heroX + drawOffsetX, heroY, 36);
                    }
                    // On odd blinkTicks the hero is neither drawn nor animated, which makes the
                    // blink.
                    animTick++;
                }

                if (blinkTicks > 0) {
                    blinkTicks--;
                }

                if (walkers != null && currentLayer == 1) {
                    for (byte i = 0; i < walkers.length; i++) {
                        if (walkers[i] != null) {
                            walkers[i].draw(cameraX, cameraY);
                        }
                    }
                }

                if (effectThrown) {
                    moveThrownEffect();
                }

                //enemy shots
                if (walkers != null) {
                    // Each frame every walker's hitStage grows; a shot ends at stage 20, 80 pixels
                    // out. Shots draw 32 pixels ahead when going right and 16 behind when going
                    // left.
                    for (byte i = 0; i < walkers.length; i++) {
                        int flashXDrawOffset;
                        if (walkers[i].hitDirection == 1) {
                            flashXDrawOffset = 32;
                        } else {
                            flashXDrawOffset = -16;
                        }
                        if (walkers[i].hitting) {
                            newGraphics.drawImage(objectImages[9], flashXDrawOffset + walkers[i].x + cameraX + walkers[i].hitDirection * walkers[i].hitStage * 4, walkers[i].y + cameraY - 20, 36);
                        }
                        walkers[i].hitStage++;
                        if (walkers[i].hitStage >= 20) {
                            walkers[i].hitting = false;
                        }
                    }
                    // The hero cannot be shot during layer moves 8 and 9.
                    if (heroState != 8 && heroState != 9) {
                        checkSpriteHits();
                    }
                }

                //draw second layer above walkers
                if (currentLayer == 1) {
                    drawTileLayer(newGraphics, 2);
                }

                if (showOptions) {
                    handleAimInput(pressedKeys);
                }

                drawHud(newGraphics);

                //quake in hard mode
                if (hardMode) {
                    // A quake lasts 40 frames. The ground shakes through drawScrollingGround, and
                    // shakeTick advances every frame except when quakeTicks is 10–14 or 25–29, the
                    // pattern's 1 slots.
                    if (quakeTicks > 0) {
                        byte[] shakePattern = {0, 0, 1, 0, 0, 1, 0, 0, 0};
                        // On level 1 a one-time hint appears at quake frame 5 once the item is
                        // bought.
                        if (quakeTicks == 5 && levelNumber == 1 && hintShown[3] && itemPurchased) {
                            hintShown[3] = false;
                            showMessage(new String[]{uiTexts[13]});
                        }
                        byte rate = shakePattern[quakeTicks / 5];
                        if (rate != 0 && stateTicks != 0) {
                            if (rate % stateTicks == 0 && rate != 1) {
                                shakeTick++;
                            }
                        } else {
                            shakeTick++;
                        }
                        drawScrollingGround(shakeTick);
                        quakeTicks++;
                        if (quakeTicks > 40) {
                            quakeTicks = 0;
                            quakeActive = false;
                        }
                    } else if (stateTicks % 170 == 0 && stateTicks != 0) {
                        // A tick sound plays at every 170th frame; a quake starts every 200th
                        // frame of play. The countdown in drawHud follows the same 200-frame
                        // cycle.
                        playSound(0, 11);//tick
                    } else if (stateTicks % 200 == 0 && stateTicks != 0) {
                        quakeTicks = 1;
                        quakeActive = true;
                        // A quake starting while the hero is on layer 2 costs a life, unless the
                        // flip to layer 1 is running.
                        if (currentLayer == 2 && heroState != 15) {
                            vibrate();
                            loseLife();
                        }
                    }
                }

                //show message
                if (messageActive) {
                    // The box height fits the line count: 11 pixels per line plus 1.
                    newGraphics.setColor(0);
                    newGraphics.fillRect(0, 128 - 11 * messageCount - 1, 128, 128);
                    newGraphics.setFont(messageFont);
                    for (short i = 0; i < messageCount; i++) {
                        drawOutlinedText(newGraphics, messageLines[i], 64, 128 - 10 * messageCount + 10 * i, 0xFFF000, 0, false, 18, true);
                    }
                }
                break;
            // Level complete: bars close, stats show for ticks 16–34, then the level list. At tick
            // 80 the next level is prepared and advanceLevel starts the transition.
            case 4://level complete
                drawBlackBars();
                stateTicks++;

                //show stats
                if (stateTicks < 35 && stateTicks > 15) {
                    drawStats(newGraphics);
                }
                if (stateTicks >= 35) {
                    drawLevelIntro(newGraphics);
                }

                if (stateTicks == 80) {
                    // levelNumber still names the finished level here; advanceLevel raises it
                    // below.
                    specialAmmo = (byte) ((levelRatings[levelNumber - 1] - levelCosts[levelNumber - 1] + lastCoins) / 2);
                    deathCount = 0;
                    quakeActive = false;
                    showHints = true;
                    hardSaved = false;
                    normalSaved = false;
                    alternateSaved = false;
                    alternateMap = false;
                    facing = 2;
                    heroY = homeY;
                    heroX = startX;
                    scrollLeft = false;
                    cameraY = baseScrollY = startScrollY;
                    cameraX = -96;
                    nextLevelImages = null;
                    // The hard tile strip and hero images are loaded before the transition; the
                    // transition then reloads images for the normal map it switches to.
                    tileImages = loadImageStrip("/images_bg.cf", 24, 31);
                    bgImages = null;
                    heroImages = loadImageStrip("/images_hero.cf", 0, 38);
                    Runtime.getRuntime().gc();   //call garbage collector
                    advanceLevel();
                }
                break;
            // Game over and win share this screen. Images are dropped on the first frame, the
            // score table shows after tick 15, and the win adds credits after tick 40.
            case 7://Game Over
            case 15://win screen
                if (stateTicks == 1) {
                    heroImages = null;
                    tileImages = null;
                    bgImages = null;
                    objectImages = null;
                    bgImages = null;
                    System.gc();
                }

                if (menuTexts == null) {
                    menuTexts = loadTexts("/menu.cf");
                }

                drawBlackBars();
                stateTicks++;

                if (stateTicks > 15) {
                    if (gameState == 15) {
                        drawScoreTable(newGraphics, true);
                    } else {
                        drawScoreTable(newGraphics, false);
                    }
                }

                if (stateTicks == 39) {
                    pressedKeys = 0;
                }

                if (stateTicks > 40 && gameState == 15) {
                    drawCredits(newGraphics);
                }

                // && binds before ||: game over ends at tick 40, and a win at 240 or more (or at
                // once after a key in the credits). The score table has already rebuilt totalScore
                // as the sum of level scores before it is stored.
                if (stateTicks == 40 && gameState == 7 || stateTicks >= 240 && gameState == 15) {
                    levelNumber = 1;
                    livesLeft = 0;
                    resetHeroState();
                    SaveStore.addHighScore(totalScore);
                    resetGame();
                    SaveStore.highScores = SaveStore.readHighScores();
                    nextState = 7;
                    gameState = 8;
                }
                break;
            // Menu: drawing and key handling both happen in drawMenu.
            case 8://menu
                drawMenu(newGraphics);
                break;
            // Start-up: loads settings, the title image and sounds, and captures the Graphics for
            // the static drawing fields. The title shows for 20 ticks before the splash.
            case 9://init stuff
                soundEnabled = SaveStore.readSoundOn();
                vibrationEnabled = SaveStore.readVibrateOn();
                if (titleImage == null) {
                    try {
                        titleImage = loadImageStrip("/images_menu.cf", 13, 14)[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (sounds == null) {
                    sounds = loadSounds("/sounds.cf");
                    playSound(11, 0);//tune
                }
                // Captured only once; later frames keep using this Graphics through g and
                // directGraphics.
                if (directGraphics == null) {
                    g = newGraphics;
                    directGraphics = DirectUtils.getDirectGraphics(newGraphics);
                }

                newGraphics.setColor(0xFFFFFF);
                newGraphics.fillRect(0, 0, 128, 128);
                newGraphics.drawImage(titleImage, 64, 64, 3);
                if (stateTicks >= 20) {
                    titleImage = null;
                    stateTicks = 0;
                    gameState = 1;
                    nextState = 9;
                }
                break;
            // Map switch between normal and hard; the sound plays on its first frame.
            case 11://map switch transition
                drawLevelTransition(newGraphics);
                if (stateTicks == 1) {
                    playSound(1, 10);
                }
                break;
            // States 12 and 13 rebuild the map in the first frame and return to play on the next,
            // showing the level name meanwhile.
            case 12://right edge, to alternate map
                if (!loadingLevel) {
                    loadingLevel = true;
                    resetLevel();
                } else if (loadingLevel && levelReady) {
                    nextState = 12;
                    gameState = stateRun;
                    loadingLevel = false;
                    levelReady = false;
                }
                drawOutlinedText(newGraphics, levelNames[levelNumber - 1] + "", 54, 64, 0xFFF000, 0, false, 18, true);
                break;
            case 13://left edge, back to normal map
                if (!loadingLevel) {
                    loadingLevel = true;
                    resetLevel();
                } else if (loadingLevel && levelReady) {
                    nextState = 13;
                    gameState = stateRun;
                    loadingLevel = false;
                    levelReady = false;
                }
                drawOutlinedText(newGraphics, levelNames[levelNumber - 1] + "", 54, 64, 0xFFF000, 0, false, 18, true);
                break;
            // Life lost: bars close through tick 14, the hero is reset at tick 15, and bars reopen
            // until tick 28 returns to play.
            case 14: {//lose-life
                int halfTicks = 14;
                if (stateTicks <= halfTicks) {
                    drawBlackBars();
                    break;
                }

                if (stateTicks == halfTicks + 1) {
                    // resetHeroState zeroes stateTicks, so the tick is kept across the call to let
                    // the fade continue.
                    int oldTicks = stateTicks;
                    resetHeroState();
                    stateTicks = oldTicks;
                    // Once the item is bought, respawn is 46 × 8 = 368 pixels (23 columns) further
                    // right.
                    if (itemPurchased) {
                        cameraX -= scrollStep * 46;
                    }
                }

                if (stateTicks >= 2 * halfTicks) {
                    nextState = 14;
                    gameState = stateRun;
                    stateTicks = 0;
                }

                newGraphics.setColor(124, 137, 147);
                newGraphics.fillRect(0, 0, 128, 128);
                drawTileLayer(newGraphics, 0);
                drawTileLayer(newGraphics, 1);
                drawTileLayer(newGraphics, 2);
                drawFadeBars();
                break;
            }
            // Help screen: ends after tick 80 or on any key, then goes to loading.
            case 16://help before a new game
                stateTicks++;
                drawHelpScreen(newGraphics);
                if (stateTicks != 80 && pressedKeys == 0) {
                    break;
                }
                stateTicks = 0;
                gameState = 2;
                nextState = 16;
                break;
            default:
                break;
        }

        // Clearing here, after the frame, gives each tap at least one frame of effect.
        if (keyWasReleased) {
            keyWasReleased = false;
            pressedKeys = 0;
        }
    }

    /**
     * Sound.getState() is 0 (SOUND_PLAYING) only while the last sound plays. In any other state
     * the requested sound starts at once at full gain. While one plays, only an equal or higher
     * priority stops it and takes over. Any exception, including sounds not yet loaded, resets
     * soundPriority so later requests are not blocked.
     */
    public static void playSound(int priority, int soundId) {
        if (soundEnabled) {
            try {
                if (sounds[currentSoundId].getState() != 0) {//if sound is not idle
                    sounds[soundId].setGain(255);
                    sounds[soundId].play(1);
                    soundPriority = priority;
                    currentSoundId = soundId;
                } else if (priority >= soundPriority) {
                    sounds[currentSoundId].stop();
                    sounds[soundId].play(1);
                    soundPriority = priority;
                    currentSoundId = soundId;
                }
            } catch (Exception e) {
                e.printStackTrace();
                soundPriority = 0;
            }
        }
    }

    /**
     * Puts the hero back to idle at the start position with full health on layer 1 and resets all
     * action counters. The camera moves to the mode's start or to a column-23 checkpoint.
     */
    private void resetHeroState() {
        // -368 is 23 columns. On a normal map, a hero who got further than that resumes there,
        // otherwise at -96. For example, cameraX -500 gives -368 and cameraX -200 gives -96.
        short[] startColumns = {-368, -368, -368, -368, -368, -368};
        heroState = 3;
        movedLeft = false;
        firstFrame = true;
        stateTicks = 0;
        currentLayer = 1;
        scrollRight = true;
        heroY = homeY;
        heroX = startX;
        scrollLeft = false;
        landingTicks = 0;
        climbTicks = 0;
        stunTicks = 0;
        specialTicks = 0;
        attackTicks = 0;
        sequenceTicks = 0;
        airTicks = 0;
        animPhase = 0;
        effectThrown = false;
        bounceX = 0;
        bounceY = 0;
        bounceDir = 0;
        bounceTick = 0;
        showOptions = false;
        aimOffset = 0;
        healthBar = 10;

        if (hardMode) {
            cameraY = baseScrollY = altStartScrollY;
            cameraX = -144;
        } else {
            if (!alternateMap && cameraX < startColumns[levelNumber - 1]) {
                cameraX = startColumns[levelNumber - 1];
            } else {
                cameraX = -96;
            }
            cameraY = baseScrollY = startScrollY;
        }
    }

    /**
     * Starts the current levelNumber from scratch. It clears scores up to it, coins, lives and all
     * map and save flags, drops images and rebuilds mapData. Because the save flags are cleared
     * first, loadLevelTiles restores nothing.
     */
    private void resetGame() {
        // The demo level keeps the stored level scores.
        if (levelNumber != 6) {
            for (int i = 0; i < levelNumber; i++) {
                levelScores[i] = 0;
            }
        }
        lastCoins = 0;
        deathCount = 0;
        totalScore = 0;
        heroImages = null;
        bgImages = null;
        tileImages = null;
        objectImages = null;
        hasWeapon = false;
        hardMode = false;
        hardSaved = false;
        normalSaved = false;
        alternateMap = false;
        alternateSaved = false;
        movedLeft = false;
        jumpAssist = false;
        landingTicks = 0;
        stunTicks = 0;
        climbTicks = 0;
        specialTicks = 0;
        attackTicks = 0;
        sequenceTicks = 0;
        airTicks = 0;
        animPhase = 0;
        effectThrown = false;
        aimOffset = 0;
        currentLayer = 1;
        animTick = 0;
        recoveryTicks = 0;
        drawOffsetX = 0;
        livesLeft = 3;
        coinCount = 0;
        itemPurchased = false;
        pendingTileIndex = 0;
        showHints = true;
        for (int i = 0; i < 4; i++) {
            hintShown[i] = true;
        }
        healthBar = 10;
        heroState = 0;
        frameIndex = 0;
        facing = 2;
        messageActive = false;
        baseScrollY = startScrollY;
        cameraX = -96;
        rowLimit = 22;
        cameraY = baseScrollY;
        gameMode = 0;
        SaveStore.loadLevel();
        loadLevelTiles();
    }

    /**
     * One frame: paint at once, queue the next run, then sleep until frameDelay has passed since
     * this frame began, but at least 5 ms.
     */
    public void run() {
        try {
            frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Queued before the sleep so the loop continues even if this frame ran long.
            display.callSerially(this);
            frameStart += frameDelay;
            Thread.sleep(Math.max(5L, frameStart - System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error in thread RUNNING e = " + e.toString());
        }
    }

    /**
     * Stores the current map's state under its mode: collectable tile records (the types
     * loadLevelMap leaves out when a save exists) and walker records. It then sets the matching
     * saved flag so later loads restore them.
     */
    private void saveGameState() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bas);

            // Save collectable tiles and their positions
            for (int k = 0; k < mapData.length; k++) {
                // Each record is value, high byte and low byte of the index, as loadLevelTiles
                // reads them back. For example, index 4000 is written as 15, 160.
                if (mapData[k] == 99 || mapData[k] == 88 || mapData[k] == 94 ||
                        mapData[k] == 87 || mapData[k] == 125 || mapData[k] == 89 ||
                        mapData[k] == 113 || mapData[k] == 112) {
                    ds.write(mapData[k]);	 // Tile value
                    ds.write(0xFF & (k >> 8));	 // Position high byte
                    ds.write((byte) (0xFF & k));	 // Position low byte
                }
            }
            byte[] data = bas.toByteArray();

            // Save sprite states
            ByteArrayOutputStream spriteBas = new ByteArrayOutputStream();
            DataOutputStream spriteDs = new DataOutputStream(spriteBas);
            // Walker records are 10 bytes: x (2), range (2), health, y (2), layer, kind and state.
            if (walkers != null) {
                for (byte i = 0; i < walkers.length; i++) {
                    int x = walkers[i].x;
                    spriteDs.write(0xFF & (x >> 8));
                    spriteDs.write(0xFF & x);

                    int range = walkers[i].range;
                    spriteDs.write(0xFF & (range >> 8));
                    spriteDs.write(0xFF & range);

                    spriteDs.write(walkers[i].health);

                    int y = walkers[i].y;
                    spriteDs.write(0xFF & (y >> 8));
                    spriteDs.write(0xFF & y);

                    spriteDs.write(0xFF & walkers[i].layer);
                    spriteDs.write(0xFF & walkers[i].kind);
                    spriteDs.write(0xFF & walkers[i].state);
                }
            }
            byte[] spriteData = spriteBas.toByteArray();

            // gameMode 0 means the normal or alternate map; anything else means the hard map.
            if (gameMode == 0) {
                if (alternateMap) {
                    SaveStore.saveAlternateTiles(data);
                    SaveStore.saveAlternateWalkers(spriteData);
                    alternateSaved = true;
                } else {
                    SaveStore.saveNormalTiles(data);
                    SaveStore.saveNormalWalkers(spriteData);
                    normalSaved = true;
                }
            } else {
                SaveStore.saveHardTiles(data);
                SaveStore.saveHardWalkers(spriteData);
                hardSaved = true;
            }

            ds.close();
            bas.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a cell on the current layer relative to the hero, with no range check.
     */
    private final void setTile(int rowOffset, int colOffset, int index) {
        mapData[(heroRow + rowOffset) * mapCols * 3 + (heroCol + colOffset) * 3 + currentLayer] = (byte) index;
    }

    /**
     * Shows text lines at the bottom of the play screen. While a message is up, new ones are
     * ignored, so the first message stays until a key is pressed.
     */
    public void showMessage(String[] text) {
        if (!messageActive) {
            try {
                messageActive = true;
                messageCount = (short) text.length;
                messageLines = new String[messageCount];
                this.messageLines = text;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the in-game images and sets the starting camera. Digits are cut from one strip at
     * widths 7, 6, 7, 7, 8, 7, 7, 7, 7 and 7, so each x is the sum of the widths before it: digit
     * 5 starts at 27 + 8 = 35.
     */
    final void loadImages() {
        try {
            menuImages = null;
            nextLevelImages = null;
            titleImage = null;
            baseScrollY = startScrollY;
            cameraY = baseScrollY;
            cameraX = -32;
            powerImage = new Image[2];
            powerImage[0] = Image.createImage("/res/power.png");
            powerImage[1] = Image.createImage("/res/go.png");
            Image numbers = Image.createImage("/res/numbers.png");
            numberImages = new Image[10];
            numberImages[0] = cropImage(numbers, 0, 0, 7, 10);
            numberImages[1] = cropImage(numbers, 7, 0, 6, 10);
            numberImages[2] = cropImage(numbers, 13, 0, 7, 10);
            numberImages[3] = cropImage(numbers, 20, 0, 7, 10);
            numberImages[4] = cropImage(numbers, 27, 0, 8, 10);
            numberImages[5] = cropImage(numbers, 35, 0, 7, 10);
            numberImages[6] = cropImage(numbers, 42, 0, 7, 10);
            numberImages[7] = cropImage(numbers, 49, 0, 7, 10);
            numberImages[8] = cropImage(numbers, 56, 0, 7, 10);
            numberImages[9] = cropImage(numbers, 63, 0, 7, 10);
            effectImage = loadImageStrip("/images_objects.cf", 17, 18)[0];
            markerImage = loadImageStrip("/images_menu.cf", 16, 17)[0];
            selectorImage = loadImageStrip("/images_menu.cf", 17, 18)[0];
            hudImages = loadImageStrip("/images_menu.cf", 14, 16);
            heroImages = loadImageStrip("/images_hero.cf", 0, 38);
            Runtime.getRuntime().gc();
            enemyImages = loadImageStrip("/images_enemy.cf", 0, 8);
            Runtime.getRuntime().gc();
            bgImages = loadImageStrip("/images_bg.cf", 31, 33);
            tileImages = loadImageStrip("/images_bg.cf", 0, 24);
            objectImages = loadImageStrip("/images_objects.cf", 0, 19);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any running vibration before starting a 300 ms one at level 50, so a hit restarts it;
     * does nothing when vibration is off.
     */
    private void vibrate() {
        if (vibrationEnabled) {
            DeviceControl.stopVibra();
            try {
                DeviceControl.startVibra(50, 300L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
