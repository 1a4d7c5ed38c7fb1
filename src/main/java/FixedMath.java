/*
 * Serves as the MIDlet entry point and the shared home of the game's global state, held in static
 * fields that the static initializer fills with screen size, lookup tables, palettes and empty
 * buffers when the class loads. The device runtime then constructs the object and calls startApp.
 * The first startApp creates the Clock canvas, derives vertical layout sizes from the loaded font
 * and tile heights, pushes a fixed run of values through pushHistory around queueStartup, begins
 * level 0 and shows and starts the canvas. Later startApp calls only re-show and resume that
 * canvas, while pauseApp and destroyApp forward to pause and stop.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all code sees one copy of the game state, and a second construction
 * would not reset any of it.
 */
public final class FixedMath extends MIDlet {
    /**
     * Assigned in the constructor, so it refers to the most recently constructed instance.
     */
    private static FixedMath instance;
    /**
     * Stays null until the first startApp; that null test is what tells a first start from a
     * resume, and it also guards pauseApp and destroyApp.
     */
    static Clock gameView;
    /**
     * Stays 0 from class loading until the first-start branch of startApp reaches its end, where
     * it becomes 1.
     */
    private static int state;
    /**
     * This initializer runs when the class loads, before the static block below, because static
     * initializers run in textual order; the size is 0x0A5, which is 165 entries.
     */
    private static int[] tileFlags2 = new int[0x0A5];
    /**
     * The static block allocates 55 slots and leaves every one null.
     */
    private static Image[] images;
    private static int[] counters2;
    /**
     * bitmapData and bitmapMasks each get three slots in the static block, index for index; their
     * inner arrays start out null.
     */
    private static final byte[][] bitmapData;
    private static final byte[][] bitmapMasks;
    private static String[] strings;
    /**
     * Holds 65 entries that rise from 0 to 65536, which is 1.0 with 16 fraction bits, so one step
     * is a 64th of a quarter turn. For example, entry 32 is 46340, about 65536 × √2/2 at 45
     * degrees. Entry 64 exists so that a lookup at exactly a quarter turn stays in bounds.
     */
    private static final int[] sineTable;
    private static final byte[] byteScratch;
    private static final Object[] handles;
    private static int counter;
    private static int[] cache64;
    /**
     * shortTables, intTables and tableSizes each have 16 slots, allocated together in the static
     * block; only tableSizes starts filled, with zeros.
     */
    private static short[][] shortTables;
    private static int[][] intTables;
    private static int[] tableSizes;
    /**
     * levelWidths and colDeltas both have ten entries, so one index reads both.
     */
    private static int[] levelWidths;
    private static int[] colDeltas;
    private static final int[] bigBuffer;
    private static int clockBase;
    private static final String[] modeNames;
    /**
     * Starts with zero length, so any indexed access throws until a larger array is assigned. The
     * history field starts the same way.
     */
    private static boolean[] flags;
    private static final int[] counts;
    /**
     * Starts at -1 rather than Java's default 0, and so do lastSelection and pendingCommand.
     */
    private static int selectedIndex;
    private static int pendingAction;
    /**
     * Seven entries; menuKeyCodes below has four.
     */
    private static final int[] keyCodes;
    private static final int[] menuKeyCodes;
    private static int currentLevel;
    private static int lastKey;
    private static int lastKey2;
    private static int keyIndex;
    private static int boxWidth;
    private static int boxHeight;
    private static int boardIndex;
    private static int cursorIndex;
    private static int comboTimer;
    private static byte[][] audioClips;
    private static int activeIndex;
    private static boolean paused;
    private static int dialogWidth;
    private static int gapY;
    private static int headerHeight;
    private static int baseRow;
    private static int baseCol;
    private static int menuBottom;
    private static int colOffset;
    /**
     * Each of the two rows has three colours, and startApp uses that row length of 3 as a spacing
     * term in its layout arithmetic. Adding or removing a colour therefore shifts the layout.
     * palette2 and accentPalette have the same two-by-three shape.
     */
    private static final int[][] brightColorPairs;
    private static final int[][] palette2;
    private static final int[][] accentPalette;
    private static int fadeLevel;
    private static int fadeLevel2;
    private static int lineHeight;
    private static int loadIndex;
    private static int cursorX2;
    private static String[] labels;
    private static int[] eventQueue;
    private static int bonusCount;
    private static int frameCounter;
    private static int frameLimit;
    private static int fontIndex;
    private static int lastTick;
    private static int combo;
    private static byte[] inputBuffer;
    private static byte[] musicData;
    /**
     * Created once when the class loads and shared by every caller.
     */
    private static Random random;
    /**
     * cellTimers and cellValues each hold nine entries, as do boardB and the first dimension of
     * boardA.
     */
    private static final int[] cellTimers;
    private static int[] cellValues;
    /**
     * firstFrames and frameIndexB run in parallel over four positions. frameIndexB holds -1 at
     * positions 0 and 3, where firstFrames does have a value. fadeSteps and fadeTargets follow the
     * same pattern.
     */
    private static int[] firstFrames;
    private static int[] frameIndexB;
    /**
     * Fifteen entries, with -1 at positions 0, 4, 6, 11 and 12.
     */
    private static int[] frameMap;
    private static int cursorRow;
    private static int cursorCol;
    private static int[] gridCells;
    private static boolean animating;
    private static int activeSlot;
    private static int[] dragCells;
    private static int dragOffset;
    private static int cursorX;
    private static int cursorY;
    private static int savedPiece;
    private static int moveCount;
    private static int prevY;
    private static int[] counters;
    private static int activeSlot2;
    /**
     * Eight colours, and the last two are equal.
     */
    private static int[] palette;
    private static int fillAlpha;
    private static int listPrevPos;
    private static int[] listValues;
    private static int[] listMarks;
    private static int pathLength;
    private static int scrollSpeed;
    private static int pendingX;
    private static String[] itemLabels;
    private static int[] animFrames;
    private static int[] animDelays;
    private static int animIndex;
    private static int animTime;
    private static int loopCount;
    private static int nextLevel;
    private static int panelCount;
    private static int[] directionOrder;
    private static String playerName;
    private static int hAnchor;
    private static int hPos;
    private static boolean gameOver;
    private static int frameCount;
    private static int leftSoftOffset;
    private static int drawCount;
    private static int[][] boardA;
    private static int[] boardB;
    private static String message;
    private static int messageKind;
    private static boolean closeOnSelect;
    /**
     * Sixteen entries, one for each value a 4-bit index can take.
     */
    private static final int[] buttonMap;
    private static int blinkTicks;
    private static int listMode;
    private static int[] iconIds;
    private static int iconX;
    private static int[] iconY;
    private static int hitCount;
    private static int missCount;
    private static int[] ballX;
    private static int ballY;
    private static String[] helpLines;
    private static String[] aboutLines;
    private static int chainLength;
    private static int chainStep;
    private static int chainMax;
    private static boolean chainActive;
    private static int bonusTimer;
    private static int[] fadeSteps;
    private static int[] fadeTargets;
    private static int menuOffset;
    private static int defaultState;
    private static boolean[] frozenFlags;
    private static int cursorRow2;
    private static int cellCol;
    private static boolean[] frozenMarks;
    private static int dropCount;
    private static int activeCol;
    private static boolean[] dropped;
    private static int carIndex;
    private static boolean isHumanTurn;
    private static boolean hasExtra;
    private static int cursorMode;
    private static int cursorLimit;
    private static int[] kindCodes;
    private static int[] kindFlags;
    private static int kindTotalA;
    private static int kindTotalB;
    private static int bonusId;
    private static int cursorSlot;
    private static int frameCounter2;
    private static int difficultyLevel;
    private static int fadeTimer;
    private static int kindTotalH;
    private static int kindTotalI;
    private static int kindTotalJ;
    private static int kindTotalK;
    private static int kindTotalL;
    private static int kindTotalM;
    private static int cameraY;
    private static int cameraX2;
    private static int kindTotalP;
    private static int kindTotalQ;
    /**
     * Public, so other classes can read and write these fields directly, along with bestScore,
     * cursorY2, choice and the other public statics.
     */
    public static int cameraX;
    public static int bestScore;
    public static int cursorY2;
    public static int choice;
    private static int dialogState;
    private static int dialogIndex;
    private static RaceCar currentScreen;
    private static int dialogResult;
    private static int effect;
    private static int fadeLength;
    private static int fadeX;
    private static int fadeY;
    private static int fadeMode;
    private static int fadeProgress;
    private static int pendingCommand;
    private static boolean inMenu;
    private static int hintTimer;
    private static int activeMode;
    private static int levelIndex;
    private static int pivotX;
    private static int borderColor;
    private static int flashColor;
    private static String message2;
    /**
     * A 64-slot int buffer, declared next to eventHead, eventTail and eventCount, which start at
     * 0.
     */
    private static int[] eventBuffer;
    private static int eventHead;
    private static int eventTail;
    private static int eventCount;
    private static int historyDepth;
    private static RaceCar[] activeSprites;
    private static RaceCar[] effects;
    private static RaceCar[] dynamicObjsTmp;
    private static int spriteCount;
    private static RaceCar[] dynamicObjs;
    private static RaceCar[] deadSprites;
    private static int dynamicCount;
    private static int bulletCount;
    private static RaceCar[] bulletSprites;
    private static int bulletCount2;
    private static byte[] bubbleStates;
    /**
     * bitmapRows, bitmapOffsets and bitmapWidths all have 16 slots, allocated together in the
     * static block.
     */
    private static final byte[] bitmapRows;
    private static final short[] bitmapOffsets;
    private static final short[] bitmapWidths;
    private static int bitmapCount;
    private static int bitmapHeight;
    /**
     * Forty-five entries. Only the values 7, 6, 5 and 3 appear.
     */
    private static byte[] kindFlags2;
    private static int[] tileCostTable;
    public static int difficulty;
    private static int currentPlayer;
    public static int difficulty2;
    private static boolean cheatActive;
    protected static int frameRate;
    private static int cameraX3;
    private static RaceCar[] effectSprites;
    private static int activeIndex2;
    private static int highlightIndex2;
    private static int lastTime;
    private static int[] itemOrder;
    public static int cameraY2;
    private static int selectionIndex;
    public static int actionCode;
    private static int frameNumber;
    private static int tickCount;
    private static int lastSelection;
    private static int startX;
    private static int startY;
    private static int[] hoverSlots;
    private static boolean dirty;
    /**
     * The trailing comments give the array position of each entry, which is how the rest of the
     * program refers to them. Inserting an entry anywhere but the end shifts every later index and
     * makes those comments wrong.
     */
    private static final String[] resourcePaths = {
        "/a:2", "/a:0", "/a:1",                     // 0-2
        "/b:11", "/b:17", "/c", "/b:18", 
        "/b:1", "/b:12", "/b:13", "/b:14", "/b:15", // 3-11
        "/d:9", "/d:10", "/d:11", "/d:0", "/d:1",   // 12-16
        "/d:2", "/d:3", "/d:4", "/d:5", "/d:6",     // 17-21
        "/d:7", "/d:8",                             // 22-23
        "/e", "/f", "/g", "/h", "/i",               // 24-28
        "/b:4", "/b:6", "/b:8", "/b:2", "/b:3", "/b:0", "/b:16", // 29-35
        "/j:0", "/j:1",                             // 36-37
        "/k",                                       // 38
        "/l:6", "/l:33", "/l:31", "/l:7", "/l:8",   // 39-43
        "/l:9", "/l:10", "/l:34", "/l:35", "/l:32", // 44-48
        "/l:5", "/l:0", "/l:1", "/l:2", "/l:3", "/l:4", "/l:15", // 49-55
        "/l:16", "/l:17", "/l:18", "/l:19", "/l:20", "/l:21",    // 56-61
        "/l:22", "/l:23", "/l:24", "/l:25", "/l:26", "/l:29",    // 62-67
        "/l:30", "/l:27", "/l:28", "/l:13", "/l:14", "/l:11",    // 68-73
        "/l:12", "",                                             // 74-75
        "", "",                                                  // 76-77
        
        "/m:3", "/m:4", "/m:5", "/m:6", "/m:7",         // 78-82
        "/m:8", "/m:9", "/m:10", "/m:11", "/m:12",      // 83-87
        "/m:13", "/m:14", "/m:15", "/m:16", "/m:17",    // 88-92
        "/m:18", "/m:19", "/m:20", "/m:21", "/m:22",    // 93-97
        "/m:23", "/m:24", "/m:25", "/m:26", "/m:27",    // 98-102
        "/m:28", "/m:29", "/m:30", "/m:31", "/m:32",    // 103-107
        "/m:33", "/m:34", "/m:35", "/m:36", "/m:37",    // 108-112
        "/m:38", "/m:39", "/m:40", "/m:41", "/m:42",    // 113-117
        "/m:43", "/m:44", "/m:45", "/m:46", "/m:47",    // 118-122
        
        "/n:0", "/n:1", "/n:2", "/n:3", "/n:4",         // 123-127
        "/n:5", "/n:6", "/n:7", "/n:8",                 // 128-131
        
        "/m:48", "/m:49", "/m:50", "/m:51", "/m:52",    // 132-136
        "/m:53", "/m:54", "/m:55", "/m:56",             // 137-140
        
        "/o", 
        "/p:0", "/p:1", "/p:2", 
        "/q", "/r", "/s", "/t", "/u",                   // 145-149
        "/b:5", "/b:7", "/b:9", "/b:10"                 // 150-153
    };
    /**
     * The octal escapes keep the source file ASCII while the strings themselves hold accented
     * characters.
     */
    private static String[] languageNames;
    private static int languageIndex;
    private static boolean soundOn;
    private static boolean highContrast;
    /**
     * bitTable and colorTable both have nine entries. Marking them final fixes only the array
     * reference, so any class can still overwrite the contents.
     */
    public static final byte[] bitTable;
    public static final int[] colorTable;
    /**
     * All six entries start out as the same value, 0xffffff.
     */
    private static int[] gradientColors;
    private static int mapWidth;
    private static int mapHeight;
    private static int dataPage;
    private static int dataPageAlt;
    private static int highlightIndex;
    private static int dataOffset;
    private static byte[] mapData;
    private static byte[] tileFlags;
    private static short[] sampleShorts;
    private static int sampleCount;
    private static int[] channelLevels;
    private static boolean[] channelMuted;
    private static int channelIndex;
    private static int[] channelOffsets;
    private static int channelTotal;
    private static int[][] channelMatrix;
    private static byte[] channelBytes;
    private static int[] channelTimers;
    private static int regionCount;
    private static int[] regionData;
    private static int[] hashKeys;
    private static int[] hashValues;
    protected static int[] altHashValues;
    protected static int[] altHashKeys;
    public static int entryCount;
    private static int frameCountTotal;
    private static short[] frameData;
    public static int boxData;
    private static byte[] polyData;
    private static int[] bestTimes2;
    private static boolean hardMode;
    private static short[][] cellShapes;
    private static int cellCols;
    private static int cellRows;
    private static final short[] frameSlots;
    private static final int[] frameTags;
    private static int frameTick;
    private static int frameTimer;
    private static int[] bonusPoints;
    private static int[] choiceValues;
    private static short[] cellKinds;
    /**
     * Eight values in strictly ascending order, from 5 to 102.
     */
    private static byte[] distanceThresholds;
    private static byte[] lookupBytes;
    private static byte[] lookupCodesB;
    private static int[] levelBonuses;
    private static int[][] lookupPairs;
    private static int activeSet;
    private static int[] bestScores;
    private static int[] bestTimes;
    private static boolean[] lookupFlagsA;
    private static boolean[] colFilled;
    private static int lookupSize;
    private static boolean[] blockFilled;
    private static int[] wins;
    private static int lookupPosX;
    private static int lookupPosY;
    private static int lookupWidth;
    private static int chapter;
    private static boolean autoSelect;
    private static boolean bonusReady;
    private static String[] lines;
    private static int lineCount;
    private static int[] bestMoves;
    private static int[][] bracket;
    private static int[] lastTimes;
    private static int[] lastMoves;
    private static RaceCar[] lookupScreens;
    private static boolean[] history;
    private static short[] cellKinds2;
    private static int viewX;
    private static int viewY;
    /**
     * These are set to 240 by 320 in the static block, but the layout in startApp uses the literal
     * 320, so changing screenHeight alone does not move that layout.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Five codes, increasing from 0 to 12.
     */
    private static final byte[] directionCodes;
    /**
     * boardCells, boardFlags and boardKinds each hold 92 entries, so one index addresses all
     * three.
     */
    private static final short[] boardCells;
    private static final short[] boardFlags;
    private static final byte[] boardKinds;
    public static int score;
    private static int bonusTimer2;
    private static int bonusFlash;
    private static int bonusRemainder;

    static {
        // Runs once when the class loads, before the runtime calls the constructor, so every table
        // here is ready before startApp.
        viewX = 0;
        viewY = 0;
        screenWidth = 240;
        screenHeight = 320;
        images = new Image[55];
        counters2 = new int[12];
        bitmapData = new byte[3][];
        bitmapMasks = new byte[3][];
        strings = null;
        sineTable = new int[] {
            0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557,
            22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736,
            39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665,
            52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144,
            61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358,
            65457, 65516, 65536
        };
        byteScratch = new byte[4];
        handles = new Object[4];
        cache64 = new int[0x40];
        shortTables = new short[0x10][];
        intTables = new int[0x10][];
        tableSizes = new int[0x10];
        // The two ten-entry arrays are parallel.
        levelWidths = new int[]{9, 9, 1, 1, 2, 1, 1, 8, 8, 9};
        colDeltas = new int[]{12, 12, 13, 6, 4, 4, 11, 10, 10, 9};
        bigBuffer = new int[60];
        // Three mode names, so a mode index stays in the range 0 to 2.
        modeNames = new String[]{"CROWBAR", "CHEETAH", "GIVEUP"};
        flags = new boolean[0];
        counts = new int[3];
        selectedIndex = -1;
        // keyCodes and menuKeyCodes are filled with fixed numbers here.
        keyCodes = new int[]{20, 21, 2, 3, 4, 230, 5};
        menuKeyCodes = new int[]{40, 43, 44, 45};
        // Twenty slots, all null until filled.
        audioClips = new byte[20][];
        paused = false;
        // The rows of each colour array are two triples.
        brightColorPairs = new int[][] { {16742212, 16755302, 10031360}, {7551269, 7621423, 2556166} };
        palette2 = new int[][] { {10031360, 16733457, 16742178}, {2556166, 7875085, 7943697} };
        accentPalette = new int[][] { {16742212, 16755302, 16742212}, {7551269, 7621423, 7551269} };
        random = new Random();
        // Nine timer and value cells, zero-filled.
        cellTimers = new int[9];
        cellValues = new int[9];
        firstFrames = new int[] { 150, 151, 153, 155 };
        frameIndexB = new int[] { -1, 152, 154, -1 };
        frameMap = new int[] {
            -1, 65, 66, 67, -1, 68, -1, 69, 70, 71, 72, -1, -1, 73, 74
        };
        palette = (new int[] {
            16742178, 16733457, 16448250, 15790318,
            12665879, 11150097, 4465169, 4465169
        });
        directionOrder = new int[] { 0, 1, 2, -1 };
        // Nine rows of two, allocated as a rectangular array.
        boardA = new int[0x09][2];
        boardB = new int[0x09];
        buttonMap = new int[] { 10, 10, 10, -1, 9, -1, -1, -1, 8, 8, 8, -1, 5, -1, -1, -1 };
        fadeSteps = (new int[] { 150, 160, 163, 165 });
        fadeTargets = (new int[] { -1, 161, 164, 166 });
        kindCodes = (new int[] {
            1, 2, 3, 4, 5, 6, 7, 8
        });
        pendingCommand = -1;
        hintTimer = 0;
        // Sixty-four zeroed slots.
        eventBuffer = new int[64];
        bitmapRows = new byte[16];
        bitmapOffsets = new short[16];
        bitmapWidths = new short[16];
        kindFlags2 = new byte[] {
            7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 6, 6, 3, 6, 6, 3, 6, 6, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
        };
        // Mixes large values with small ones, in the range 30 to 50, and with zeros.
        tileCostTable = new int[] {
            39920, 32610, 42240, 39500, 0, 34360, 41830, 36680, 0, 41660, 40420, 39500, 53950, 45560,
            0, 47640, 47800, 45730, 0, 50, 40, 50, 45, 50, 40, 50, 50, 50, 0, 50, 0, 50, 40, 50, 0, 50, 30560, 22320, 0,
            35460, 0, 37630, 0, 37550, 41190, 40380, 27980, 33980, 33440, 30210, 42440, 40190, 0, 40610, 61170, 61170,
            76190, 76190, 77850, 77850, 74450, 74450, 81000, 81000, 94700, 94700, 104330, 104330, 96520, 96520, 93220,
            93220, 59420, 59420, 78680, 78680, 76690, 76690, 70210, 70210, 80510, 80510, 96610, 96610, 98350, 98350,
            101590, 101590, 95690, 95690
        };
        lastSelection = -1;
        hoverSlots = new int[0x08];
        languageNames = (new String[] {
            "English", "Deutsch", "Fran\347ais", "Italiano", "Espa\361ol"
        });
        // Nine entries, matching colorTable on the next line.
        bitTable = new byte[] { 1, 2, 3, 4, 4, 3, 6, 5, 10 };
        colorTable = new int[] { 11175987, 5065020, 11167266, 4605440, 10061909, 8930304, 6052940, 3364181, 11162914 };
        gradientColors = (new int[] {
            0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff
        });
        // Three channel levels and three mute flags, zeroed or false.
        channelLevels = new int[0x3];
        channelMuted = new boolean[0x3];
        cellKinds = new short[] { 
            0, 28, 22, 36, 6, 0x5f, 29, 74, 296, 402, 
            0x43, 33, 43, 0x10c, 72, 24, 0x125, 16, 0x5e, 23, 
            75, 0x105, 300, 13, 0x181, 89, 0x129
        };
        // A 256-slot short table and a 64-slot int table, zeroed.
        frameSlots = new short[0x100];
        frameTags = new int[0x40];
        bonusPoints = (new int[] {
            6, 3, 1, 0
        });
        choiceValues = new int[] { 0, 1 };
        // Ascending thresholds.
        distanceThresholds = new byte[] { 5, 12, 21, 30, 42, 54, 78, 102 };
        lookupBytes = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6,
            1, 0, 0, 6, 6, 1, 0, 0, 6, 6, 1, 0, 0, 6, 6, 1, 0, 0, 6, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 6, 6, 1, 1, 0, 6, 6, 1, 1, 1, 6, 6, 1, 0, 0, 6, 6, 1, 1, 1, 6, 6, 1, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 6, 6, 1, 1, 0, 6, 6, 1, 1, 2,
            6, 6, 1, 0, 0, 6, 6, 1, 1, 1, 6, 6, 2, 1, 1, 6, 6, 1, 2, 1, 6, 6, 2, 1, 3, 6, 6, 1, 1, 1, 6, 6, 1, 2, 2, 6,
            6, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 7, 7, 2, 3, 1, 7, 7,
            2, 2, 4, 7, 7, 2, 1, 1, 7, 7, 1, 2, 3, 7, 7, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 7, 7, 2, 4,
            2, 7, 7, 2, 3, 5, 7, 7, 2, 2, 1, 7, 7, 2, 3, 4, 7, 7, 4, 2, 2, 7, 7, 2, 5, 2, 7, 7, 3, 3, 6, 7, 7, 3, 2, 1,
            7, 7, 2, 4, 4, 7, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 8, 8, 2, 6, 3, 8, 8, 3, 3, 7, 8, 8, 3, 3, 2, 8, 8, 2, 5, 5, 8, 8, 6,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 8, 8, 3, 7, 4, 8, 8, 4, 4,
            7, 8, 8, 4, 3, 3, 8, 8, 2, 5, 5, 8, 8, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 8, 8, 3, 7, 5, 8, 8, 5, 5, 7, 8, 8, 4, 4, 4, 8, 8,
            3, 5, 5, 8, 8, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 8, 8, 4, 7, 6, 8, 8, 6, 6, 7, 8, 8, 5, 5, 5, 8, 8, 3, 5, 5, 8, 8, 7
        };
        lookupCodesB = new byte[] { 3, 3, 8, 6, 3, 6, 3, 5, 5, 4, 4, 7, 5, 5, 3, 3, 2, 6, 8, 2, 5, 5, 5, 5, 6 };
        // Five zeroed bonus slots.
        levelBonuses = new int[0x5];
        // Two rows of five.
        lookupPairs = new int[][] { {3, 2, 2, 2, 2}, {6, 5, 5, 5, 3} };
        history = new boolean[0];
        directionCodes = new byte[] { 0, 1, 2, 4, 12 };
        // The three board arrays are all 92 long.
        boardCells = new short[92];
        boardFlags = new short[92];
        boardKinds = new byte[92];
    }

    /**
     * The device runtime creates the MIDlet, and this only records the reference; all other setup
     * waits for startApp.
     */
    public FixedMath() {
        instance = this;
    }

    /**
     * The runtime calls this at launch and again after every pause, so it has to work on each
     * call. gameView decides which path runs.
     */
    public final void startApp() {
        // Because gameView is assigned before the rest of setup, a throw partway through leaves it
        // non-null with state still 0. The next startApp then takes only the resume path.
        if(gameView == null) {
            // first start: create the canvas and lay out the screen areas
            gameView = new Clock();
            // Set to -1 before any other setup runs.
            activeIndex = -1;
            // The font loaded with argument 75 sets the row height used in all the arithmetic
            // below.
            int fontH = fontHeight(ensureFontLoaded(75));
            // The header is 12 pixels taller than the tile loaded with argument 32.
            headerHeight = 12 + getTileHeight(ensureTileLoaded(32));

            // Takes the height left over after the header, the fixed 26, 97 and 6 pixel bands and
            // a margin of 3 (the row length of brightColorPairs), and divides it by the font
            // height plus 3. Java integer division truncates the result. The quotient and 6 are
            // then passed to minOf. For example, with fontH 16 and headerHeight 32:
            // (320−32−26−97−6−3)/19 = 156/19 = 8.
            baseRow = minOf(baseRow = (320 - headerHeight - 26 - 97 - 6 - brightColorPairs[0].length) / (fontH + brightColorPairs[0].length), 6);
            // Splits the height that the rows leave over into thirds, and here the margin of 3 is
            // not subtracted. Continuing the example with baseRow 6: (159 − 96)/3 = 21.
            dialogWidth = (320 - headerHeight - 26 - 97 - 6 - baseRow * fontH) / 3;
            // Places a vertical offset below the 26-pixel band, one dialogWidth gap and the
            // 97-pixel block. With dialogWidth 21 it is 144.
            gapY = 26 + dialogWidth + 97;
            // One font row plus the margin on both sides. With fontH 16 it is 16 + 6 = 22.
            colOffset = fontH + 2 * brightColorPairs[0].length;
            new RaceCar();
            // These six values go in before queueStartup and the other three after it, so the two
            // groups keep that order relative to the startup queue.
            pushHistory(65541);
            pushHistory(65542);
            pushHistory(327755);
            pushHistory(327756);
            pushHistory(393248);
            pushHistory(393249);
            queueStartup();
            pushHistory(1);
            pushHistory(8);
            pushHistory(2);
            // The level is set up before the canvas is shown, so the first frame drawn already has
            // level state.
            beginLevel(0, 0);
            // The canvas becomes current before start is called on it.
            Display.getDisplay(this).setCurrent(gameView);
            gameView.start();
            // Set only after everything above has succeeded.
            state = 1;
            // Returning here keeps the first start from also running the resume calls below.
            return;
        }
        // The resume path re-shows the same canvas, since the platform may have shown something
        // else while the app was paused.
        Display.getDisplay(this).setCurrent(gameView);
        gameView.resume();
    }

    /**
     * The null guard covers a pause that arrives before the first startApp has created the canvas.
     */
    public final void pauseApp() {
        if(gameView != null)
            gameView.pause();
    }

    /**
     * The unconditional flag is ignored: the canvas is always stopped if it exists, and nothing is
     * done if startApp never ran.
     */
    public final void destroyApp(boolean unconditional) {
        if(gameView != null)
            gameView.stop();
    }
}
