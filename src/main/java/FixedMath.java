/*
 * Serves as the MIDlet entry point and the shared home of the game's global state, held in static
 * fields that the static initializer fills with screen size, lookup tables, palettes and empty
 * buffers when the class loads. The device runtime then constructs the object and calls startApp.
 * The first startApp creates the GameScreen canvas, derives vertical layout sizes from the loaded font
 * and tile heights, pushes a fixed run of values through pushCommand around queueStartup, begins
 * level 0 and shows and starts the canvas. Later startApp calls only re-show and resume that
 * canvas, while pauseApp and destroyApp forward to pause and stop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    static GameScreen gameView;
    /**
     * Stays 0 from class loading until the first-start branch of startApp reaches its end, where
     * it becomes 1.
     */
    private static int state;
    /**
     * This initializer runs when the class loads, before the static block below, because static
     * initializers run in textual order; the size is 0x0A5, which is 165 entries.
     */
    private static int[] imageInfo = new int[0x0A5];
    /**
     * The static block allocates 55 slots and leaves every one null.
     */
    private static Image[] images;
    // per font slot: status at +0, spacing at +3, baseline at +6, tile slot at +9
    private static int[] fontInfo;
    /**
     * glyphWidths and charMaps each get three slots in the static block, index for index; their
     * inner arrays start out null.
     */
    private static final byte[][] glyphWidths;
    /**
     * Per font slot, a map from (char minus space) to an unsigned glyph index; null means the
     * glyph index is the char minus space directly.
     */
    private static final byte[][] charMaps;
    /**
     * getLabel and paint index into this array, so it must be filled before either runs.
     */
    private static String[] strings;
    /**
     * Holds 65 entries that rise from 0 to 65536, which is 1.0 with 16 fraction bits, so one step
     * is a 64th of a quarter turn. For example, entry 32 is 46340, about 65536 × √2/2 at 45
     * degrees. Entry 64 exists so that a lookup at exactly a quarter turn stays in bounds.
     */
    private static final int[] sineTable;
    /**
     * Per sound slot, the format code found by loadSound (1, 4 or 6), or 0 while the slot is not
     * yet loaded or its format is unknown.
     */
    private static final byte[] soundFormats;
    /**
     * Player objects per sound slot, filled by createPlayer.
     */
    private static final Object[] soundPlayers;
    /**
     * Slot of the player most recently started by playSound, or -1 once it has been stopped.
     */
    private static int currentSound;
    /**
     * Four ints per sprite slot: +0 header value, +1 frame width, +2 frame height, +3 frames per
     * group used as a stride in drawFrameAt; 64 ints give 16 slots until loadImage doubles it.
     */
    private static int[] spriteInfo;
    /**
     * shortTables, spriteTransforms and spriteImages each have 16 slots, allocated together in the static
     * block; only spriteImages starts filled, with zeros.
     */
    private static short[][] shortTables;
    private static int[][] spriteTransforms;
    /**
     * Per slot, the image handle returned by allocImageSlot or loadImageWithPalette, passed to
     * drawRegion and getImageWidth.
     */
    private static int[] spriteImages;
    /**
     * tileSetRows and tileSetColumns both have ten entries, so one index reads both.
     */
    private static int[] tileSetRows;
    /**
     * Per tile set, the number of tiles across the image; stored at tileSetInfo offset +1 and used
     * both to divide the width and as the row length in drawTile.
     */
    private static int[] tileSetColumns;
    /**
     * Six ints per tile set for the ten sets: header, tiles across, tiles down, tile width, tile
     * height, image id.
     */
    private static final int[] tileSetInfo;
    /**
     * Font slot in use for text; set by drawText and changed by setTextColor when a colour tag is
     * met, so it still holds the last tag's font after a draw.
     */
    private static int currentFont;
    /**
     * Letter sequences typed on the keypad and matched one key at a time in handleKey; sequence 0
     * sets every racePlaces entry to 1, and sequences 1 and 2 change the current car.
     */
    private static final String[] cheatCodes;
    /**
     * Starts with zero length, so any indexed access throws until a larger array is assigned. The
     * winHistory field starts the same way.
     */
    private static boolean[] cheatToggles;
    /**
     * For each entry of cheatCodes, the position of the next letter expected.
     */
    private static final int[] cheatProgress;
    /**
     * Starts at -1 rather than Java's default 0, and so do lastSelection and musicTrack.
     */
    private static int lastCheat;
    /**
     * Set to 1000 when a sequence fires; update subtracts the elapsed time while hasPending()
     * holds.
     */
    private static int cheatMessageTimer;
    /**
     * Seven entries; settingsMenuOptionIds below has four.
     */
    private static final int[] mainMenuOptionIds;
    /**
     * Action ids paired by position with the four labels in fillSettingsList; ids 44 and 45 are
     * dropped in mode 1.
     */
    private static final int[] settingsMenuOptionIds;
    private static int mainMenuList;
    private static int mainMenuSelection;
    private static int pauseMenuList;
    private static int pauseMenuSelection;
    private static int settingsMenuList;
    private static int settingsMenuSelection;
    private static int quickRacePanel;
    private static int championshipPanel;
    /**
     * Adds up elapsed time while the active panel's menu id is 9, and handleAction(9, 14)
     * fires once it passes 5000.
     */
    private static int goodbyeTimer;
    /**
     * Palette patches, indexed by resource id minus 55, so resource 60 uses slot 5; a null slot
     * means the patch was never loaded or has been released.
     */
    private static byte[][] palettePatches;
    /**
     * -1 means no screen; otherwise it indexes panelMenuIds and is the screen number passed to
     * drawScreen, onKey, onSoftKey and updateSlot.
     */
    private static int activePanel;
    private static boolean paused;
    private static int layoutGap;
    private static int belowLogoY;
    private static int softKeyBarHeight;
    private static int maxMenuRows;
    /**
     * Vertical centre of the menu's selection box; the effect 2 transition grows the box around
     * this row, and the opening spreads from it.
     */
    private static int selectionCenterY;
    private static int selectionWidth;
    private static int selectionHeight;
    /**
     * Each of the two rows has three colours, and startApp uses that row length of 3 as a spacing
     * term in its layout arithmetic. Adding or removing a colour therefore shifts the layout.
     * palette2 and accentPalette have the same two-by-three shape.
     */
    private static final int[][] borderColors;
    private static final int[][] palette2;
    private static final int[][] accentPalette;
    /**
     * Grows by the elapsed time on each update while isEffectVisible(1) is false.
     */
    private static int titleTextTime;
    private static int fadeLevel2;
    private static int textBlockWidth;
    private static int textAlign;
    private static int textBlockHeight;
    private static String[] textLines;
    private static int[] lineFonts;
    private static int bonusCount;
    private static int textScroll;
    private static int textContentHeight;
    private static int mapTileSet;
    private static int mapCols;
    private static int mapRows;
    private static byte[] mapCells;
    private static byte[] mapTileFrames;
    /**
     * Created once when the class loads and shared by every caller.
     */
    private static Random random;
    /**
     * panelKinds and panelMenuIds each hold nine entries, as do panelChildren and the first dimension of
     * panelSoftKeys.
     */
    private static final int[] panelKinds;
    /**
     * A value of 9 for the active screen starts the 5-second goodbyeTimer in update.
     */
    private static int[] panelMenuIds;
    /**
     * carRowIds and carRowLinks run in parallel over four positions. carRowLinks holds -1 at
     * positions 0 and 3, where carRowIds does have a value. quickRowIds and quickRowLinks follow the
     * same pattern.
     */
    private static int[] carRowIds;
    private static int[] carRowLinks;
    /**
     * Fifteen entries, with -1 at positions 0, 4, 6, 11 and 12.
     */
    private static int[] carPatches;
    private static int carModel;
    private static int carColor;
    private static int[] carModels;
    private static boolean animating;
    private static int carPoints;
    private static int[] carUpgrades;
    private static int dragOffset;
    private static int carList;
    private static int carParentMenu;
    private static int savedMenuId;
    private static int savedLeftOption;
    private static int savedRightOption;
    private static int[] carImages;
    private static int carImageIndex;
    /**
     * Eight colours, and the last two are equal.
     */
    private static int[] palette;
    private static int listSelection;
    private static int listPrevPos;
    private static int[] listRaceIds;
    private static int[] listPlaces;
    private static int pathLength;
    private static int scrollSpeed;
    private static int loadingStyle;
    private static String[] menuRows;
    private static int[] menuOptionIds;
    private static int[] menuLinks;
    private static int menuSelection;
    private static int menuTop;
    private static int menuScroll;
    private static int menuTextTime;
    private static int panelCount;
    private static int[] instructionImages;
    private static String instructionText;
    private static int hAnchor;
    private static int instructionScroll;
    private static boolean instructionOverflows;
    private static int instructionPage;
    private static int leftArrowSlide;
    private static int rightArrowSlide;
    /**
     * Left and right soft-key option ids for each panel. A value of -1 hides that key.
     */
    private static int[][] panelSoftKeys;
    /**
     * The child panel of each panel, drawn over a titled panel and given its keys first, or -1
     * for none.
     */
    private static int[] panelChildren;
    private static String panelTitle;
    private static int titleStyle;
    private static boolean showLogo;
    /**
     * Two icon frames of tile set 35 per results row for four rows, -1 for none; the player's row
     * draws the frames eight entries further on.
     */
    private static final int[] resultIcons;
    private static int blinkTicks;
    private static int resultStyle;
    private static int[] resultRaceIds;
    private static int resultRace;
    private static int[] resultPlaces;
    private static int resultMode;
    private static int resultTrack;
    /**
     * In lap races the lap count sits from bit 8 up and the number of lit bars, 0 to 3, sits in the
     * low byte; otherwise each entry is a time.
     */
    private static int[] resultValues;
    private static int resultPlayerRow;
    private static String[] pageTitles;
    private static String[] pageTexts;
    private static int currentPage;
    private static int pageScroll;
    private static int pageTextScroll;
    private static boolean pageOverflows;
    private static int pageAlign;
    private static int[] quickRowIds;
    private static int[] quickRowLinks;
    private static int quickList;
    private static int quickParentMenu;
    private static boolean[] quickTracksOpen;
    private static int previousTrack;
    private static int quickTrack;
    private static boolean[] quickModesOpen;
    private static int previousMode;
    private static int quickMode;
    private static boolean[] quickWeathersOpen;
    private static int quickWeather;
    private static boolean lockedSelectable;
    private static boolean showRecord;
    /**
     * 16.16 slide progress of the track picture on the records screen; a track change sets it to
     * 65536 or -65536, and updateSlot brings it back to 0.
     */
    private static int trackSlide;
    private static int modeSlide;
    /**
     * Cost of each upgrade level by level index; a slot at level n has cost upgradeCosts[0] through
     * upgradeCosts[n - 1], which option 211 subtracts from the budget.
     */
    private static int[] upgradeCosts;
    private static int[] upgradeLevels;
    private static int upgradeCarModel;
    private static int upgradeCoins;
    private static int upgradeCarImage;
    private static int selectedStat;
    private static int upgradeBlinkTime;
    private static int bannerShape;
    private static int bannerTimer;
    private static int bannerWidth;
    private static int kindTotalI;
    private static int kindTotalJ;
    private static int bannerHeight;
    private static int bannerLeft;
    private static int bannerTop;
    private static int cameraTargetY;
    /**
     * Camera centre in 16.16 map units, as passed to setCameraPosition before clamping.
     */
    private static int cameraTargetX;
    private static int lookAheadX;
    /**
     * Look-ahead camera target that updateCamera computes, kept even when the camera is not moved
     * at once.
     */
    private static int lookAheadY;
    /**
     * Left pixel column of the view, which setCameraPosition keeps inside the map; RaceCar reads
     * it, as it does cameraTop, cameraCenterX and cameraCenterY.
     */
    public static int cameraLeft;
    /**
     * Subtracted from pixel y values in toScreenY and used as the top of the sprite area in
     * placeRainStreak.
     */
    public static int cameraTop;
    public static int cameraCenterX;
    public static int cameraCenterY;
    private static int viewMinX;
    private static int viewMinY;
    private static RaceCar followedCar;
    private static int dialogResult;
    /**
     * Picks which transition paint draws over the screen while a fade is active: 1 or 2.
     */
    private static int fadeEffect;
    private static int fadeLength;
    /**
     * fadeMenu and fadeOption are the menu and option that update passes to handleAction when a mode-2
     * fade finishes.
     */
    private static int fadeMenu;
    private static int fadeOption;
    /**
     * 0 means no fade; 2 runs handleAction(fadeMenu, fadeOption) when the fade finishes; any other
     * nonzero value just ends.
     */
    private static int fadeMode;
    /**
     * Stepped down by update toward 0, and the fade ends when it reaches 0.
     */
    private static int fadeTimeLeft;
    /**
     * Id of the selected music track, or -1 for none; selectMusic changes it and updateMusic
     * plays or stops it according to musicEnabled.
     */
    private static int musicTrack;
    /**
     * Copied from soundEnabled by restartMusic; while false, a selected track is stopped instead
     * of played.
     */
    private static boolean musicEnabled;
    /**
     * Counted down by the elapsed time while it is positive.
     */
    private static int vibrateCooldown;
    private static int playMode;
    private static int levelIndex;
    private static int badgeFlashTime;
    private static int badgeColor;
    private static int messageTime;
    private static String messageText;
    /**
     * A 64-slot int buffer, declared next to eventHead, eventTail and eventsDone, which start at
     * 0.
     */
    private static int[] eventBuffer;
    private static int eventHead;
    /**
     * Write index of the circular eventBuffer; eventHead is the read side.
     */
    private static int eventTail;
    private static int eventsDone;
    private static int eventsTotal;
    private static RaceCar[] carBodies;
    private static RaceCar[] barriers;
    /**
     * Live entries occupy indices 0 to spriteCount-1 in no fixed order, because removal moves the
     * last entry into the gap.
     */
    private static RaceCar[] levelSprites;
    private static int spriteCount;
    private static RaceCar[] upperSprites;
    private static RaceCar[] lowerSprites;
    private static int upperCount;
    private static int lowerCount;
    private static RaceCar[] knockableSprites;
    private static int knockableCount;
    /**
     * Holds one type per spark slot, for 16 slots. Type 0 marks a free slot; otherwise it picks a
     * group of three frames on sheet 41.
     */
    private static byte[] sprayTypes;
    /**
     * sprayFrames, sprayX and sprayY all have 16 slots, allocated together in the
     * static block.
     */
    private static final byte[] sprayFrames;
    private static final short[] sprayX;
    private static final short[] sprayY;
    private static int bitmapCount;
    private static int nextSpraySlot;
    /**
     * Forty-five entries. Only the values 7, 6, 5 and 3 appear.
     */
    private static byte[] trackModes;
    private static int[] raceBaseStats;
    /**
     * Race mode 0 to 4, set by startRace; mode 1 runs on a draining clock with laps only counted,
     * and mode 4 retires the racers left a lap behind.
     */
    public static int raceMode;
    private static int raceTrack;
    public static int lapCount;
    private static boolean cheatActive;
    /**
     * Race id, mode * 9 + track, set by startRace and passed to trackStat and loadLevel.
     */
    protected static int raceId;
    private static int resultMenu;
    private static RaceCar[] racers;
    private static int playerIndex;
    private static int raceWeather;
    private static int lastTime;
    /**
     * Permutation of racer indices; after sortRacers, raceOrder[0] is the leading racer.
     */
    private static int[] raceOrder;
    public static int gameState;
    private static int stateTime;
    public static int raceTime;
    private static int frameNumber;
    private static int tickCount;
    private static int lastSelection;
    private static int startX;
    private static int startY;
    private static int[] hoverSlots;
    /**
     * Set while a phase change is pending, so requestPause does nothing again until
     * resumePhase or command 9 clears it.
     */
    private static boolean racePaused;
    /**
     * Set by a fire press during a race and handed to the player's car once by the next race
     * tick, so each press toggles boost once.
     */
    private static boolean boostPressed;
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
        
        "/m:0", "/m:1", "/m:2",                         // 141-143
        "/o", 
        "/p:0", "/p:1", "/p:2",                         // 144-147
        "/q", "/r", "/s", "/t", "/u",                   // 148-152
        "/b:5", "/b:7", "/b:9", "/b:10"                 // 153-156
    };
    /**
     * The octal escapes keep the source file ASCII while the strings themselves hold accented
     * characters.
     */
    private static String[] languageNames;
    private static int languageIndex;
    private static boolean vibrationEnabled;
    private static boolean soundEnabled;
    /**
     * surfaceEffects and skidColors both have nine entries. Marking them final fixes only the array
     * reference, so any class can still overwrite the contents.
     */
    public static final byte[] surfaceEffects;
    public static final int[] skidColors;
    /**
     * All six entries start out as the same value, 0xffffff.
     */
    private static int[] roadLineColors;
    private static int mapWidth;
    private static int mapHeight;
    private static int levelNumber;
    private static int mapNumber;
    private static int tilesetId;
    private static int tileTypesAssetId;
    /**
     * One unsigned byte per tile, row-major with mapWidth bytes per row; each byte indexes
     * tileProperties.
     */
    private static byte[] mapData;
    private static byte[] tileFrames;
    /**
     * Per-tile-type flag words, read by readTileTypes; the wall getters mask out 4-bit fields of
     * these.
     */
    private static short[] tileProperties;
    private static int tileTypeCount;
    /**
     * Heights of three horizontal bands in 16.16; readSprites finds a sprite's band by summing
     * them.
     */
    private static int[] layerHeights;
    /**
     * Per-band flags from the stage-0 flag byte; readSprites spawns a sprite only when its band's
     * flag is set.
     */
    private static boolean[] layerEnabled;
    private static int gridPositionCount;
    private static int[] gridPositions;
    private static int waypointCount;
    /**
     * Seven ints per waypoint: four rectangle edges, a point between two corners, and a signed
     * item index.
     */
    private static int[][] waypoints;
    private static byte[] nextWaypoints;
    /**
     * Five ints per piece; findRamp tests the first four against a point and returns their
     * direction and the fifth.
     */
    private static int[] ramps;
    private static int regionCount;
    /**
     * Seven ints per region; entries 5 and 6 are the percentages used by regionStat.
     */
    private static int[] regionData;
    private static byte[] timeBonusCheckpoints;
    private static int[] timeBonuses;
    protected static int[] quickRaceTimeBonuses;
    public static int timeAllowance;
    public static int lastCheckpoint;
    private static int roadLineCount;
    /**
     * Each road line takes five consecutive shorts: a colour index into roadLineColors, then x1,
     * y1, x2 and y2 in map pixels.
     */
    private static short[] roadLines;
    protected static int[] occluderRects;
    /**
     * Five ints per record: two segment endpoints, then the value surfaceLevelAt returns.
     */
    private static int[] levelLines;
    protected static int[] wallEdges;
    private static boolean hardMode;
    /**
     * For each grid cell, the indices of the edge records in wallEdges that touch that cell's
     * window.
     */
    private static short[][] cellWalls;
    private static int cellCols;
    private static int cellRows;
    /**
     * Holds four shorts (x1, y1, x2, y2) for each of the 64 ring entries; skidMarkColors holds each
     * entry's colour.
     */
    private static final short[] skidMarks;
    private static final int[] skidMarkColors;
    /**
     * Slot of the oldest queue entry; it only moves once skidMarkCount has reached 64.
     */
    private static int skidMarkStart;
    private static int skidMarkCount;
    /**
     * Points for finishing places 1 to 4, read as placePoints[place - 1], so a second place is
     * worth 3.
     */
    private static int[] placePoints;
    private static int[] resultsListModes;
    /**
     * Each value packs a grid position in its low 6 bits (row = v / 9, col = v % 9) and a group in
     * bits 6 and 7.
     */
    private static short[] championshipRaces;
    /**
     * Eight values in strictly ascending order, from 5 to 102.
     */
    private static byte[] unlockThresholds;
    private static byte[] championshipUpgrades;
    /**
     * Upgrade levels for race mode 1 opponents, five per model, read at model * 5 + slot for
     * models 0 to 4.
     */
    private static byte[] quickRaceUpgrades;
    private static int[] statRanges;
    private static int[][] startUpgrades;
    private static int gameMode;
    /**
     * One entry per game set; setGameMode reads it as the race to restore and setSelectedRace
     * writes it.
     */
    private static int[] raceSelections;
    /**
     * Sequence 0 sets every entry to 1.
     */
    private static int[] racePlaces;
    private static boolean[] unlockedTracks;
    private static boolean[] unlockedWeathers;
    private static int savedQuickWeather;
    private static boolean[] unlockedModes;
    /**
     * Indexed by mode * 9 + track, matching the layout drawRaceSetup uses.
     */
    private static int[] trackRecords;
    private static int savedQuickTrack;
    private static int savedQuickMode;
    private static int nextStep;
    private static int selectedRace;
    private static boolean firstFinish;
    private static boolean championshipComplete;
    private static String[] unlockMessages;
    private static int unlockCount;
    private static int[] upgradePoints;
    private static int[][] playerUpgrades;
    private static int[] playerModels;
    private static int[] playerColors;
    /**
     * Race cars in grid order; entry 0 is the player's car, and each automatic car after it is
     * configured from the car before it.
     */
    private static RaceCar[] raceCars;
    /**
     * Grows by one entry after each finished race and records whether the player's rank was 0.
     */
    private static boolean[] winHistory;
    private static short[] raceList;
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
    private static final byte[] rainSpeeds;
    /**
     * rainX, rainY and rainSpeedIndex each hold 92 entries, so one index addresses all
     * three.
     */
    private static final short[] rainX;
    private static final short[] rainY;
    private static final byte[] rainSpeedIndex;
    public static int weather;
    private static int lightningTimer;
    private static int bonusFlash;
    private static int lightningFrames;

    static {
        // Runs once when the class loads, before the runtime calls the constructor, so every table
        // here is ready before startApp.
        viewX = 0;
        viewY = 0;
        screenWidth = 240;
        screenHeight = 320;
        images = new Image[55];
        fontInfo = new int[12];
        glyphWidths = new byte[3][];
        charMaps = new byte[3][];
        strings = null;
        sineTable = new int[] {
            0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557,
            22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736,
            39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665,
            52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144,
            61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358,
            65457, 65516, 65536
        };
        soundFormats = new byte[4];
        soundPlayers = new Object[4];
        spriteInfo = new int[0x40];
        shortTables = new short[0x10][];
        spriteTransforms = new int[0x10][];
        spriteImages = new int[0x10];
        // The two ten-entry arrays are parallel.
        tileSetRows = new int[]{9, 9, 1, 1, 2, 1, 1, 8, 8, 9};
        tileSetColumns = new int[]{12, 12, 13, 6, 4, 4, 11, 10, 10, 9};
        tileSetInfo = new int[60];
        // Three cheat words, which handleKey matches as keypad digits.
        cheatCodes = new String[]{"CROWBAR", "CHEETAH", "GIVEUP"};
        cheatToggles = new boolean[0];
        cheatProgress = new int[3];
        lastCheat = -1;
        // mainMenuOptionIds and settingsMenuOptionIds are filled with fixed numbers here.
        mainMenuOptionIds = new int[]{20, 21, 2, 3, 4, 230, 5};
        settingsMenuOptionIds = new int[]{40, 43, 44, 45};
        // Twenty slots, all null until filled.
        palettePatches = new byte[20][];
        paused = false;
        // The rows of each colour array are two triples.
        borderColors = new int[][] { {16742212, 16755302, 10031360}, {7551269, 7621423, 2556166} };
        palette2 = new int[][] { {10031360, 16733457, 16742178}, {2556166, 7875085, 7943697} };
        accentPalette = new int[][] { {16742212, 16755302, 16742212}, {7551269, 7621423, 7551269} };
        random = new Random();
        // Nine timer and value cells, zero-filled.
        panelKinds = new int[9];
        panelMenuIds = new int[9];
        carRowIds = new int[] { 150, 151, 153, 155 };
        carRowLinks = new int[] { -1, 152, 154, -1 };
        carPatches = new int[] {
            -1, 65, 66, 67, -1, 68, -1, 69, 70, 71, 72, -1, -1, 73, 74
        };
        palette = (new int[] {
            16742178, 16733457, 16448250, 15790318,
            12665879, 11150097, 4465169, 4465169
        });
        instructionImages = new int[] { 0, 1, 2, -1 };
        // Nine rows of two, allocated as a rectangular array.
        panelSoftKeys = new int[0x09][2];
        panelChildren = new int[0x09];
        resultIcons = new int[] { 10, 10, 10, -1, 9, -1, -1, -1, 8, 8, 8, -1, 5, -1, -1, -1 };
        quickRowIds = (new int[] { 150, 160, 163, 165 });
        quickRowLinks = (new int[] { -1, 161, 164, 166 });
        upgradeCosts = (new int[] {
            1, 2, 3, 4, 5, 6, 7, 8
        });
        musicTrack = -1;
        vibrateCooldown = 0;
        // Sixty-four zeroed slots.
        eventBuffer = new int[64];
        sprayFrames = new byte[16];
        sprayX = new short[16];
        sprayY = new short[16];
        trackModes = new byte[] {
            7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 6, 6, 3, 6, 6, 3, 6, 6, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
        };
        // Mixes large values with small ones, in the range 40 to 50, and with zeros.
        raceBaseStats = new int[] {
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
        // Nine entries, matching skidColors on the next line.
        surfaceEffects = new byte[] { 1, 2, 3, 4, 4, 3, 6, 5, 10 };
        skidColors = new int[] { 11175987, 5065020, 11167266, 4605440, 10061909, 8930304, 6052940, 3364181, 11162914 };
        roadLineColors = (new int[] {
            0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff
        });
        // Three channel levels and three mute flags, zeroed or false.
        layerHeights = new int[0x3];
        layerEnabled = new boolean[0x3];
        championshipRaces = new short[] { 
            0, 28, 22, 36, 6, 0x5f, 29, 74, 296, 402, 
            0x43, 33, 43, 0x10c, 72, 24, 0x125, 16, 0x5e, 23, 
            75, 0x105, 300, 13, 0x181, 89, 0x129
        };
        // A 256-slot short table and a 64-slot int table, zeroed.
        skidMarks = new short[0x100];
        skidMarkColors = new int[0x40];
        placePoints = (new int[] {
            6, 3, 1, 0
        });
        resultsListModes = new int[] { 0, 1 };
        // Ascending thresholds.
        unlockThresholds = new byte[] { 5, 12, 21, 30, 42, 54, 78, 102 };
        championshipUpgrades = new byte[] {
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
        quickRaceUpgrades = new byte[] { 3, 3, 8, 6, 3, 6, 3, 5, 5, 4, 4, 7, 5, 5, 3, 3, 2, 6, 8, 2, 5, 5, 5, 5, 6 };
        // Five zeroed bonus slots.
        statRanges = new int[0x5];
        // Two rows of five.
        startUpgrades = new int[][] { {3, 2, 2, 2, 2}, {6, 5, 5, 5, 3} };
        winHistory = new boolean[0];
        rainSpeeds = new byte[] { 0, 1, 2, 4, 12 };
        // The three board arrays are all 92 long.
        rainX = new short[92];
        rainY = new short[92];
        rainSpeedIndex = new byte[92];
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
            gameView = new GameScreen();
            // Set to -1 before any other setup runs.
            activePanel = -1;
            // The font loaded with argument 75 sets the row height used in all the arithmetic
            // below.
            int fontH = fontTileWidth(ensureFontLoaded(75));
            // The soft-key bar is 12 pixels taller than the soft-key tile loaded with argument 32.
            softKeyBarHeight = 12 + getTileHeight(ensureTileLoaded(32));

            // Takes the height left over after the soft-key bar, the fixed 26, 97 and 6 pixel bands and
            // a margin of 3 (the row length of borderColors), and divides it by the font
            // height plus 3. Java integer division truncates the result. The quotient and 6 are
            // then passed to min. For example, with fontH 16 and softKeyBarHeight 32:
            // (320−32−26−97−6−3)/19 = 156/19 = 8.
            maxMenuRows = min((screenHeight - softKeyBarHeight - 26 - 97 - 6 - borderColors[0].length) / (fontH + borderColors[0].length), 6);
            // Splits the height that the rows leave over into thirds, and here the margin of 3 is
            // not subtracted. Continuing the example with maxMenuRows 6: (159 − 96)/3 = 21.
            layoutGap = (screenHeight - softKeyBarHeight - 26 - 97 - 6 - maxMenuRows * fontH) / 3;
            // Places a vertical offset below the 26-pixel band, one layoutGap gap and the
            // 97-pixel block. With layoutGap 21 it is 144.
            belowLogoY = 26 + layoutGap + 97;
            // One font row plus the margin on both sides. With fontH 16 it is 16 + 6 = 22.
            selectionHeight = fontH + 2 * borderColors[0].length;
            new RaceCar();
            // These six values go in before queueStartup and the other three after it, so the two
            // groups keep that order relative to the startup queue.
            pushCommand(65541);
            pushCommand(65542);
            pushCommand(327755);
            pushCommand(327756);
            pushCommand(393248);
            pushCommand(393249);
            queueStartup();
            pushCommand(1);
            pushCommand(8);
            pushCommand(2);
            // The level is set up before the canvas is shown, so the first frame drawn already has
            // level state.
            showLoadingScreen(0, 0);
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

    /*
     * A MIDlet that keeps all its state in static fields: screen and transition state, keypad cheat
     * sequences, a growable table of image slots, bitmap fonts, sound players and 16.16 fixed-point
     * math. paint, update, handleKey and handleSoftKey do their work only while state is 1, and each
     * forwards to the screen numbered activePanel. Each image slot has an Image in images and three
     * ints in imageInfo (header word, width, height), and a header of 0 marks the slot free. Font ids
     * 75 to 77 use slots 0 to 2, which index fontInfo at offsets 0, 3, 6 and 9 and also glyphWidths and
     * charMaps. Sound assets 144 to 147 use player slots 0 to 3 in soundPlayers.
     */

    /**
     * Draws in layers: first the active screen, then the effect 1 or 2 transition while a fade is
     * active, then, while a message is pending, a black full-screen panel with the text centred.
     * After each partial background draw the clip goes back to 240×320 so that later drawing is
     * not cut off.
     */
    public static final void paint(Graphics g) {
        if (state == 1) {
            if (activePanel != -1) {
                drawScreen(activePanel, g);
            }

            if (isFadeActive()) {
                int progress = fadeProgress();
                if (fadeEffect == 1) {
                    // Effect 1 opens a band from the centre: its width runs from 0 to 240 and
                    // its halfHeight from 0 to 160 through lerpFixed, where lerpFixed(0, 240,
                    // 32768) is 120; the band covers rows 160-halfHeight to 160+halfHeight and is
                    // centred horizontally, starting at left.
                    int width = lerpFixed(0, screenWidth, 10 * min(fadeProgress(), 26214) / 4);
                    int halfHeight = lerpFixed(0, screenHeight / 2, 10 * max(0, fadeProgress() - 26214) / 6);
                    int top = screenHeight / 2 - halfHeight;
                    int left = (screenWidth - width) / 2;
                    // Only the band is cleared to background, and the gradient band and frame then
                    // edge it at its top row and bottom row top+2*halfHeight.
                    g.setClip(0, top, screenWidth, halfHeight << 1);
                    drawBackground(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawGradientBand(g, left, top, width, 0);
                    drawBandBottom(g, left, top + (halfHeight << 1), width, 0);
                } else if (fadeEffect == 2) {
                    // Effect 2 runs in two phases that split at 13107: first a box's height
                    // grows from selectionHeight to 12 around row selectionCenterY, and then the area between
                    // rows top and bottom opens toward 0 and 320.
                    if (progress < 13107) {
                        int height = lerpFixed(selectionHeight, 4 * borderColors[0].length, progress * 10 / 2);
                        drawPlainBox(g, (screenWidth - selectionWidth) / 2, selectionCenterY - height / 2, selectionWidth, height);
                    } else {
                        int opening = 10 * max(0, progress - 13107) / 8;
                        // Small values snap to 0, so top equals bottom and the clip height is 0 for a
                        // short time before the opening starts.
                        if (opening < 6553) {
                            opening = 0;
                        }
                        // Example: with selectionCenterY 160 and opening 32768, top is 160 + (-160×32768 >> 16) =
                        // 80 and bottom is 160 + 80 = 240.
                        int top = lerpFixed(selectionCenterY, 0, opening);
                        int bottom = lerpFixed(selectionCenterY, screenHeight, opening);
                        g.setClip(0, top, screenWidth, bottom - top);
                        drawBackground(g);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawGradientBand(g, 0, top, screenWidth, 0);
                        drawBandBottom(g, 0, bottom, screenWidth, 0);
                    }
                }

            }

            if (hasPending()) {
                fillRectColor(g, 0, 0, screenWidth, screenHeight, 0);
                StringBuffer text = new StringBuffer(
                        (new String[]{strings[14], strings[15], strings[16]})[lastCheat]);
                if (lastCheat < 0) {
                    text.append(' ').append(cheatToggles[lastCheat] ? strings[17] : strings[18]);
                }
                // Anchor 65 is 0x40|0x1, so drawString centres the text on x 120 and shifts it up
                // by the baseline offset stored for font 75.
                drawString(ensureFontLoaded(75), g, text.toString(), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
            }
        }

    }

    /**
     * Passes each key to all three sequence matchers and then, unless a fade is running, to the
     * active screen's onKey, so a key that is part of a sequence still reaches the screen.
     */
    public static final void handleKey(int keyCode) {
        if (state == 1) {
            int i = cheatCodes.length;
            while (--i >= 0) {
                // cheatProgress[i] indexes the next expected letter, which the next line turns into a key
                // code: 'C' gives 50 + 2/3 = 50, 'R' gives 55 + 2/4 = 55, and 'W' to 'Z' all give
                // 57.
                char letter = cheatCodes[i].charAt(cheatProgress[i]);
                // key code of the phone keypad digit that carries this letter
                int digitKey = letter >= 'W' ? Canvas.KEY_NUM9 : letter >= 'P' ? Canvas.KEY_NUM7 + (letter - 'P') / 4 : Canvas.KEY_NUM2 + (letter - 'A') / 3;
                // A match moves the sequence forward; a mismatch falls through to the reset below,
                // and the key is not tried again as that sequence's first letter.
                if (digitKey == keyCode) {
                    // A sequence that completes is reset to 0 so it can be typed again.
                    if (++cheatProgress[i] == cheatCodes[i].length()) {
                        cheatProgress[i] = 0;
                        if (i < 0) {
                            cheatToggles[i] = !cheatToggles[i];
                        } else {
                            boolean applied;
                            // Sequences 1 and 2 act only when playMode is 1, cheatActive is set
                            // and gameState is 5; otherwise applied stays false, and no message is
                            // shown.
                            if (i != 0 && playMode == 1 && cheatActive && gameState == 5) {
                                if (i == 1 || i == 2) {
                                    // playerWins is true for sequence 1, which sets the current
                                    // car's lapsDone to lapCount; sequence 2 sets it to 0.
                                    boolean playerWins = i == 1;
                                    RaceCar player;
                                    (player = playerCar()).owner.stop();
                                    if (playerWins) {
                                        player.lapsDone = lapCount;
                                        player.checkpoint = 0;
                                        // With raceMode 1 only the current car's lapsDone and
                                        // lapQuarters change, and no times are set.
                                        if (raceMode == 1) {
                                            player.lapsDone = 9;
                                            player.lapQuarters = 3;
                                        } else {
                                            // With raceMode 3 or more, each type-1 racer
                                            // entry's car is stopped, given lapsDone lapCount,
                                            // and given times trackStat(raceId, 0), then 1, 2 and
                                            // so on, taken in order of falling array index.
                                            if (raceMode >= 3) {
                                                int place = 0;
                                                int m;
                                                for (m = racers.length; --m >= 0; ) {
                                                    if (racers[m].type == 1) {
                                                        RaceCar car;
                                                        (car = racers[m].body).owner.stop();
                                                        car.lapsDone = lapCount;
                                                        car.finishTime = car.checkpointTime = trackStat(raceId, place++);
                                                        car.checkpoint = 0;
                                                    }
                                                }
                                                // Example: with 4 sprites, index 0 gets lapsDone 3 and
                                                // index 3 gets 0; sequence 2 assigns lapsDone = n
                                                // instead, which reverses the order.
                                                if (raceMode == 4) {
                                                    int n;
                                                    for (n = racers.length; --n >= 0; ) {
                                                        racers[n].body.lapsDone = racers.length - n - 1;
                                                    }
                                                }
                                            }
                                            player.owner.stop();
                                            // Sequence 1 sets the current car's time to trackStat
                                            // index 0 minus randomInt(1, 20) times 100, while
                                            // sequence 2 below uses index 2 plus that amount.
                                            player.finishTime = player.checkpointTime = trackStat(raceId, 0) - randomInt(1, 20) * 100;
                                        }
                                    } else {
                                        player.checkpoint = 0;
                                        player.lapsDone = 0;
                                        if (raceMode == 1) {
                                            player.lapQuarters = 0;
                                        } else {
                                            if (raceMode >= 3) {
                                                int place = 0;
                                                int m;
                                                for (m = racers.length; --m >= 0; ) {
                                                    if (racers[m].type == 1) {
                                                        RaceCar car;
                                                        (car = racers[m].body).owner.stop();
                                                        car.lapsDone = lapCount;
                                                        car.finishTime = car.checkpointTime = trackStat(raceId, place++);
                                                        car.checkpoint = 0;
                                                    }
                                                }
                                                if (raceMode == 4) {
                                                    int n;
                                                    for (n = racers.length; --n >= 0; ) {
                                                        racers[n].body.lapsDone = n;
                                                    }
                                                }
                                            }
                                            player.finishTime = player.checkpointTime = trackStat(raceId, 2) + randomInt(1, 20) * 100;
                                        }
                                    }
                                    // sortRacers runs only after a change made by sequence 1 or 2.
                                    sortRacers();
                                    applied = true;
                                } else {
                                    applied = false;
                                }
                            } else if (i == 0) {
                                // Sequence 0 works in any mode: it sets every best time to 1 and
                                // clears the menus.
                                for (int i1 = racePlaces.length; --i1 >= 0; ) {
                                    racePlaces[i1] = 1;
                                }

                                markUnlocked();
                                applied = true;
                            } else {
                                applied = false;
                            }
                            // A sequence that was not applied skips the message, so lastCheat
                            // and cheatMessageTimer stay unchanged.
                            if (!applied) {
                                continue;
                            }
                        }
                        // The message display starts with 1000, which update counts down by the
                        // elapsed time.
                        lastCheat = i;
                        cheatMessageTimer = 1000;
                    }
                    continue;
                }
                cheatProgress[i] = 0;
            }

            if ((!isFadeActive()) && (activePanel != -1)) {
                onKey(activePanel, keyCode);
            }
        }
    }

    /**
     * Advances every timer by GameScreen.elapsed(): the pending message (even when state is not 1), the
     * fade, titleTextTime, the active screen's 5-second auto command and vibrateCooldown, and then updates
     * the active screen.
     */
    public static final void update() {
        if (hasPending()) {
            cheatMessageTimer -= GameScreen.elapsed();
        }
        if (state == 1) {
            if (fadeMode != 0) {
                // The fade finishes only when max yields exactly 0 here.
                fadeTimeLeft = max(fadeTimeLeft - GameScreen.elapsed(), 0);
                if (fadeTimeLeft == 0) {
                    // fadeMode is cleared before handleAction runs, so a fade that the command
                    // starts is not wiped out afterward.
                    if (fadeMode == 2) {
                        fadeMode = 0;
                        handleAction(fadeMenu, fadeOption);
                    } else {
                        fadeMode = 0;
                    }
                }
            }
            if (!isEffectVisible(1)) {
                titleTextTime += GameScreen.elapsed();
            }
            if (activePanel != -1) {
                // The && short-circuit makes goodbyeTimer grow only while the menu id is 9; at 50
                // ms per frame it passes 5000 on the 101st frame.
                if ((panelMenuIds[activePanel] == 9)
                        && ((goodbyeTimer += GameScreen.elapsed()) > 5000)) {
                    handleAction(9, 14);
                }

                updateSlot(activePanel);
            }
            if (vibrateCooldown > 0) {
                vibrateCooldown -= GameScreen.elapsed();
            }
        }
    }

    /**
     * Forwards a key to the active screen's onSoftKey under the same rule as handleKey: state 1, no
     * fade, and a screen present.
     */
    public static final void handleSoftKey(int keyCode) {
        if (state == 1) {
            if ((!isFadeActive()) && (activePanel != -1)) {
                onSoftKey(activePanel, keyCode);
            }
        }
    }

    /**
     * Writes the length and then the elements from last to first, with null written as length -1;
     * for example {5, 7} writes 2, 7, 5, and readIntArray fills from the end as well, so the order
     * survives a round trip.
     */
    private static void writeIntArray(DataOutputStream out, int[] values)
            throws IOException {
        if (values == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(values.length);
            int i = values.length;
            while (--i >= 0) {
                out.writeInt(values[i]);
            }
        }
    }

    /**
     * Same layout one level up: the outer count (or -1 for null), then each inner array from last
     * to first.
     */
    private static void writeIntArrays(DataOutputStream out, int[][] arrays)
            throws IOException {
        if (arrays == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(arrays.length);
            int i = arrays.length;
            while (--i >= 0) {
                writeIntArray(out, arrays[i]);
            }
        }
    }

    /**
     * Mirrors writeIntArray: a negative count gives null, and otherwise it fills the array from
     * its last index down.
     */
    private static int[] readIntArray(DataInputStream in)
            throws IOException {
        int count;
        if ((count = in.readInt()) < 0) {
            return null;
        }
        int[] values = new int[count];
        int j = count;
        while (--j >= 0) {
            values[j] = in.readInt();
        }
        return values;
    }

    /**
     * Mirrors writeIntArrays, and each inner entry may itself come back null.
     */
    private static int[][] readIntArrays(DataInputStream in)
            throws IOException {
        int count;
        if ((count = in.readInt()) < 0) {
            return null;
        }
        int[][] arrays = new int[count][];
        int j = count;
        while (--j >= 0) {
            arrays[j] = readIntArray(in);
        }
        return arrays;
    }

    /**
     * Copies the common prefix into a new array, so shrinking cuts off the tail and growing pads
     * it with zeros.
     */
    private static int[] resizeIntArray(int[] array, int size) {
        int[] resized = new int[size];
        System.arraycopy(array, 0, resized, 0, Math.min(array.length, size));
        return resized;
    }

    private static int[][] resizeIntArrays(int[][] arrays, int size) {
        int[][] resized = new int[size][];
        System.arraycopy(arrays, 0, resized, 0, Math.min(arrays.length, size));
        return resized;
    }

    private static int countTrue(boolean[] values) {
        int count = 0;
        int j = values.length;
        while (--j >= 0) {
            if (values[j]) {
                count++;
            }
        }
        return count;
    }

    private static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Graphics.drawRect outlines an area one pixel wider and taller than w by h.
     */
    private static void drawRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws a line from (x, y) to the point (x2, y2) in the given colour.
     */
    private static void drawLineColor(Graphics g, int x, int y, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x, y, x2, y2);
    }

    /**
     * Decodes the first size bytes of the array, records the decoded width and height, and
     * sets the header to -1, replacing any header stored before the call.
     */
    private static final void loadImageFromBytes(int slot, byte[] data, int offset,
                                                 int size) {
        int base = slot * 3;
        images[slot] = Image.createImage(data, 0, size);
        imageInfo[(base + 1)] = images[slot].getWidth();
        imageInfo[(base + 2)] = images[slot].getHeight();
        imageInfo[base + 0] = -1;
    }

    /**
     * Reads a 4-byte big-endian header into the slot, then collects the rest of the stream in
     * 256-byte chunks until read returns 0 or -1, and decodes the header and data as one array.
     */
    private static final void loadImageFromStream(int slot, InputStream stream)
            throws IOException {
        int i;
        imageInfo[0 + slot * 3] = (i = readInt32(stream));
        // the header word was consumed above, so it is written back in front of the data
        byte[] header = new byte[]{
                (byte) (i >> 24), (byte) (i >> 16 & 0xFF),
                (byte) (i >> 8 & 0xFF), (byte) (i & 0xFF)};

        // The header bytes go into the buffer first so that the decoder sees the complete original
        // data.
        ByteArrayOutputStream buffer;
        (buffer = new ByteArrayOutputStream()).write(header);

        byte[] bytes = new byte[256];
        while ((i = stream.read(bytes, 0, 256)) > 0) {
            buffer.write(bytes, 0, i);
        }
        bytes = buffer.toByteArray();
        loadImageFromBytes(slot, bytes, 0, bytes.length);
    }

    /**
     * Returns the slot it filled, or -1 if anything throws; the slot comes from findFreeImageSlot,
     * which may grow the tables even when decoding then fails.
     */
    private static int loadImageWithPalette(byte[] imageData, byte[] paletteData) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(
                    imageData);
            int slot = findFreeImageSlot();

            readImageWithPalette(slot, stream, paletteData);

            return slot;
        } catch (Exception ignore) {
        }
        return -1;
    }

    /**
     * Returns the slot even when loading fails, and in that case the slot's header stays 0, so the
     * slot still counts as free.
     */
    private static int loadBundledImage(int assetId, byte[] paletteData) {
        int slot = findFreeImageSlot();

        try {
            InputStream stream = openAsset(assetId);
            readImageWithPalette(slot, stream, paletteData);

            stream.close();
        } catch (Exception ignore) {
        }
        return slot;
    }

    // overwrites the PNG palette bytes from offset 41 on with the given patch before decoding
    private static final void readImageWithPalette(int slot, InputStream stream,
                                                  byte[] paletteData)
            throws IOException {
        byte[] data = readAllBytes(stream);
        // The patch is copied backwards from index 41 + length - 1, so it lands at data[41]
        // onward; a 4-byte patch fills data[41] to data[44].
        int pos = 41 + paletteData.length;
        int j = paletteData.length;
        while (--j >= 0) {
            data[(--pos)] = paletteData[j];
        }
        loadImageFromBytes(slot, data, 0, data.length);
    }

    /**
     * Loads asset assetId into the given slot, and any exception is ignored.
     */
    private static final void loadImageById(int slot, int assetId) {
        InputStream stream;
        try {
            stream = openAsset(assetId);

            loadImageFromStream(slot, stream);

            stream.close();
            return;
        } catch (Exception ignore) {
        }
    }

    private static final int findFreeImageSlot() {
        int slotCount;
        // The search starts at slot 55 (26 + 15 + 14) and moves up to the first header of 0; slots
        // below 55 are never handed out here.
        int slot = 26 + 15 + 14;
        for (slotCount = imageInfo.length / 3; (slotCount != slot) && (slot < slotCount)
                && (imageInfo[0 + slot * 3] != 0); slot++) {
        }
        if (slot < slotCount) {
            return slot;
        }
        // no free slot left: double both tables
        imageInfo = resizeIntArray(imageInfo, imageInfo.length << 1);
        Image[] grown = new Image[images.length << 1];
        System.arraycopy(images, 0, grown, 0, Math.min(images.length, grown.length));
        images = grown;
        return slotCount;
    }

    /**
     * Searches down from slot 54 for a header of 0, so these slots come from below the range that
     * findFreeImageSlot uses; returns -1 if loading throws.
     */
    private static int allocImageSlot(byte[] imageData) {
        try {
            int slot = 26 + 15 + 13;
            while (imageInfo[0 + slot * 3] != 0) {
                slot--;
            }
            loadImageFromStream(slot, new ByteArrayInputStream(imageData));
            return slot;
        } catch (Exception ignore) {
        }
        return -1;
    }

    /**
     * -1 is ignored, and a header of 0 marks the slot free again.
     */
    private static void clearImage(int slot) {
        if (slot != -1) {
            imageInfo[0 + slot * 3] = 0;
            images[slot] = null;
        }
    }

    /**
     * Slots below 55 go through clearImage and all others through releaseImageSlot, and both reset
     * the header and drop the Image.
     */
    private static void releaseImage(int slot) {
        if (slot < 26 + 15 + 14) {
            clearImage(slot);
        } else {
            releaseImageSlot(slot);
        }
    }

    private static void releaseImageSlot(int slot) {
        if (slot != -1) {
            imageInfo[0 + slot * 3] = 0;
            images[slot] = null;
        }
    }

    /**
     * Reads the width recorded at load time rather than asking the Image.
     */
    private static int getImageWidth(int slot) {
        return imageInfo[1 + slot * 3];
    }

    private static int getImageHeight(int slot) {
        return imageInfo[2 + slot * 3];
    }

    /**
     * A header equal to one of the three listed values draws the Image directly; any other header
     * draws its full recorded area through drawRegion with transform 0, and images loaded through
     * loadImageFromBytes always take the direct path.
     */
    private static void drawImage(int slot, Graphics g, int x, int y, int anchor) {
        int i = slot * 3;
        if ((imageInfo[i + 0] != -1991225785) && (imageInfo[i + 0] != -2555936) && (imageInfo[i + 0] != -1)) {
            drawImageRegion(slot, g, 0, 0, imageInfo[(i + 1)], imageInfo[(i + 2)], x, y, anchor);
        } else {
            g.drawImage(images[slot], x, y, anchor);
        }
    }

    private static void drawImageRegion(int slot, Graphics g, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor) {
        drawRegion(slot, g, x_src, y_src, width, height, 0, x_dest, y_dest, anchor);
    }

    private static void drawRegion(int slot, Graphics g, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(images[slot], x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    /**
     * The slot number doubles as the asset id; the image is loaded only while the header is 0, and
     * the slot comes back whether or not loading worked.
     */
    private static int ensureImageLoaded(int slot) {
        if (imageInfo[(0 + slot * 3)] == 0) {
            loadImageById(slot, slot);
        }
        return slot;
    }

    /**
     * Stores the spacing at +3, a baseline offset of 0 at +6, the glyph tables, and the tile at
     * +9, and sets status -2 last to mark the font usable; for example, font 75 passes 29 and gets
     * tile 0, and font 77 gets tile 2.
     */
    private static void defineFont(int slot, int tileId, int spacing, int baseline, byte[] widths, byte[] charMap) {
        fontInfo[(slot + 3)] = spacing;
        fontInfo[(slot + 6)] = 0;
        glyphWidths[slot] = widths;
        charMaps[slot] = charMap;

        int tile = tileId - 29;
        loadTileInfo(tile, tileId);
        fontInfo[(slot + 9)] = tile;

        fontInfo[(slot + 0)] = -2;
    }

    /**
     * Gives the tile width, which fixed-width fonts use as their advance, or 0 for a font whose
     * status is not -2.
     */
    private static final int fontTileWidth(int font) {
        if (fontInfo[(font + 0)] == -2) {
            return getTileWidth(fontInfo[(font + 9)]);
        }
        return 0;
    }

    /**
     * Adds every glyph width plus one spacing between each adjacent pair: "AB" with widths 5 and 6
     * and spacing -1 gives -1 + 5 + 6 = 10, and an empty string gives minus the spacing.
     */
    private static int getTextWidth(int font, String text) {
        if (glyphWidths[font] == null) {
            return text.length() * fontTileWidth(font);
        }
        int width = (text.length() - 1) * fontInfo[(font + 3)];
        int j = text.length();
        while (--j >= 0) {
            width += charWidth(font, text.charAt(j));
        }

        return width;
    }

    /**
     * A character with no glyph has width 0.
     */
    private static int charWidth(int font, char c) {
        if (glyphWidths[font] == null) {
            return fontTileWidth(font);
        }
        int glyph;
        if ((glyph = charIndex(font, c)) != -1) {
            return glyphWidths[font][glyph];
        }
        return 0;
    }

    /**
     * Gives the tile height, or 0 for a font whose status is not -2.
     */
    private static int fontLineHeight(int font) {
        if (fontInfo[(font + 0)] == -2) {
            return getTileHeight(fontInfo[(font + 9)]);
        }
        return 0;
    }

    /**
     * With a map, char minus 32 must fall inside the map, and the stored byte is read unsigned (0
     * to 255); without a map, any char from space up gives char minus 32, so 'A' (65) gives 33.
     */
    private static final int charIndex(int font, char c) {
        int index;
        if (charMaps[font] != null) {
            index = c - ' ';
            if ((index < 0) || (index >= charMaps[font].length)) {
                return -1;
            }

            return charMaps[font][index] & 0xFF;
        }
        if ((index = c - ' ') >= 0) {
            return index;
        }
        return -1;
    }

    /**
     * Anchor bits follow the MIDP Graphics constants: 0x8 right and 0x1 centre horizontally, and
     * 0x20 bottom, 0x40 baseline and 0x2 centre vertically. For example, text 100 wide at x 120
     * with bit 0x1 starts at 70. Characters without a glyph are skipped without moving x, and
     * nothing is drawn unless the font's status is -2.
     */
    public static final void drawString(int font, Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & 0x8) != 0) {
            x -= getTextWidth(font, text);
        } else if ((anchor & 0x1) != 0) {
            x -= getTextWidth(font, text) >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= fontLineHeight(font);
        } else if ((anchor & 0x40) != 0) {
            y -= fontInfo[(font + 6)];
        } else if ((anchor & 0x2) != 0) {
            y -= fontLineHeight(font) >> 1;
        }
        int usable = fontInfo[(font + 0)] == -2 ? 1 : 0;
        int tileSet = fontInfo[(font + 9)];
        int spacing = fontInfo[(font + 3)];
        int charCount = text.length();
        for (int n = 0; n < charCount; n++) {
            char c = text.charAt(n);
            int glyph;
            if ((glyph = charIndex(font, c)) != -1 && usable != 0) {
                drawTile(tileSet, g, glyph, x, y);
                if (glyphWidths[font] == null) {
                    x += fontTileWidth(font) + spacing;
                } else {
                    x += glyphWidths[font][glyph] + spacing;
                }
            }
        }
    }

    /**
     * Maps font ids 75 to 77 to slots 0 to 2 and returns the slot; fonts 75 and 76 get spacing -1
     * with tables from assets 154 and 153, and font 77 gets spacing 1 with tables from assets 156
     * and 155. Exceptions are swallowed, so the status stays 0.
     */
    public static final int ensureFontLoaded(int fontId) {
        int slot = fontId - 75;
        if (fontInfo[(slot + 0)] == 0) {
            try {
                InputStream stream;
                if ((stream = openAsset(fontId))
                        != null) {
                    stream.close();
                } else {
                    if (fontId == 75) {
                        defineFont(slot, 75 - 46, -1, 0, loadAssetBytes(154), loadAssetBytes(153));
                    } else if (fontId == 76) {
                        defineFont(slot, 76 - 46, -1, 0, loadAssetBytes(154), loadAssetBytes(153));
                    } else if (fontId == 77) {
                        defineFont(slot, 77 - 46, 1, 0, loadAssetBytes(156), loadAssetBytes(155));
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return slot;
    }

    /**
     * Reads big-endian, and a read past the end returns -1, which masks to 0xFF, so a short stream
     * yields 0xFF bytes.
     */
    private static int readInt32(InputStream in) throws IOException {
        return (in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8 | (in
                .read() & 0xFF);
    }

    public static final String getLabel(int id) {
        return strings[id];
    }

    // 16.16 fixed-point helpers
    private static int toFixed10(int tenths) {
        // Converts a count of tenths to 16.16: 5 gives 5 × 65536 / 10 = 32768, one half.
        return (int) (((long) tenths << 16) / 10L);
    }

    /**
     * Uses a 64-bit product so it does not overflow before the shift; 2.0 × 1.5 is 131072 × 98304
     * >> 16 = 196608, which is 3.0.
     */
    public static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static final int squareFixed(int a) {
        return (int) ((long) a * a >> 16);
    }

    /**
     * A divisor of 0 throws ArithmeticException; 1.0 / 2 as a 16.16 value is 65536 × 65536 /
     * 131072 = 32768.
     */
    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * t of 0 gives a and t of 65536 gives b; t is not clamped, so values outside that range
     * extrapolate.
     */
    public static final int lerpFixed(int a, int b, int t) {
        return a + (int) ((long) (b - a) * t >> 16);
    }

    // Newton iteration, stops once a step is within 1/16
    public static final int sqrtFixed(int value) {
        // The first guess is the input itself, and each step averages guess with value·65536/guess; for 4.0
        // (262144) the guesses are 163840, 134348 and then about 131112, where the step is under
        // 4096 and it stops. An input of 0 divides by zero.
        int guess = value;
        int j = 32;
        while (--j >= 0) {
            int prev = guess;
            guess = (int) (guess + ((long) value << 16) / guess >> 1);
            if ((guess - prev <= 4096) && (guess - prev >= -4096)) {
                break;
            }
        }
        return guess;
    }

    public static final boolean nearlyEqual(int a, int b) {
        // True when the two values differ by at most 4096 in either direction.
        if ((a - b >= -4096) && (a - b <= 4096)) {
            return true;
        }
        return false;
    }

    // angle in fixed-point degrees (5898240 is 90 degrees), looked up in a quarter-wave table
    public static final int sinFixed(int angle) {
        int step;
        // 5898240 is 90 << 16, so the angle is scaled to 64 table steps per 90 degrees and wrapped
        // by wrapValue with bounds 0 and 256; the four branches mirror and negate the quarter
        // table, and 180 degrees gives step = 128, which returns sineTable[0].
        if ((step = wrapValue(angle * 64 / 5898240, 0, 256)) <= 64) {
            return sineTable[step];
        }
        if (step <= 128) {
            return sineTable[(128 - step)];
        }
        if (step <= 192) {
            return -sineTable[(step - 128)];
        }
        return -sineTable[(256 - step)];
    }

    public static final int cosFixed(int angle) {
        // Shifts the angle by 90 degrees.
        return sinFixed(angle + 5898240);
    }

    /**
     * Clamps the input to ±1.0 and finds the first sineTable entry not below its size, then turns that
     * index back into an angle: 64 - j steps for positive values and 64 + j for negative ones, so
     * j = 64 gives 0 or 180 degrees.
     */
    private static int acosFixed(int value) {
        int negative = value < 0 ? 1 : 0;
        value = Math.abs(clampValue(value, -65536, 65536));
        int j = 0;
        while (sineTable[j] < value) {
            j++;
        }
        if (negative != 0) {
            return (j + 64) * 5898240 / 64;
        }
        return (64 - j) * 5898240 / 64;
    }

    /**
     * A failure leaves the earlier handle in that slot unchanged.
     */
    private static final void createPlayer(int slot, int assetId, String contentType) {
        try {
            soundPlayers[slot] = Manager.createPlayer(openAsset(assetId), contentType);
            return;
        } catch (Exception ignore) {
        }
    }

    /**
     * setLoopCount is not allowed on a started player, so stop is called first; both calls are
     * wrapped on their own so that a failure in either does not stop start, and -1 loops the sound
     * without end.
     */
    private static void playSound(int slot, int loops) {
        try {
            if ((currentSound >= 0) && (soundPlayers[currentSound] != null)
                    && (slot != currentSound)) {
                stopSound(currentSound);
            }
            try {
                ((Player) soundPlayers[slot]).stop();
            } catch (Exception ignore) {
            }
            try {
                ((Player) soundPlayers[slot]).setLoopCount(-1);
            } catch (Exception ignore) {
            }
            ((Player) soundPlayers[slot]).start();
            currentSound = slot;
            return;
        } catch (Exception ignore) {
        }
    }

    private static void stopSound(int slot) {
        if (soundPlayers[slot] != null) {
            try {
                ((Player) soundPlayers[slot]).stop();
            } catch (Exception ignore) {
            }
        }

        if (currentSound == slot) {
            currentSound = -1;
        }
    }

    /**
     * Covers all four sound slots, and stopSound resets currentSound when it matches.
     */
    public static final void stopAllSounds() {
        int i = 4;
        while (--i >= 0) {
            stopSound(i);
        }
    }

    /**
     * Asset ids 144 to 147 map to slots 0 to 3, and a slot is read only while its code is 0; an
     * unknown header or an exception leaves 0, so a later call tries again. createPlayer opens the
     * asset again, so the player reads from the start, header included.
     */
    private static int loadSound(int assetId) {
        int slot = assetId - 144;
        if (soundFormats[slot] == 0) {
            try {
                DataInputStream in = new DataInputStream(
                        openAsset(assetId));
                int magic = in.readInt();
                in.close();

                // "MThd" is MIDI, "RIFF" is WAV, "#!AM" is AMR
                int format = magic == 1297377380 ? 1 : magic == 1380533830 ? 4
                        : magic == 589381965 ? 6 : 0;

                if (format == 1) {
                    FixedMath.createPlayer(slot, assetId, "audio/midi");
                } else if (format == 4) {
                    FixedMath.createPlayer(slot, assetId, "audio/x-wav");
                } else if (format == 6) {
                    FixedMath.createPlayer(slot, assetId, "audio/amr");
                }
                soundFormats[slot] = ((byte) format);
            } catch (Exception ignore) {
            }
        }
        return slot;
    }

    /*
     * Loads packed sprite sheets and tile sets from assets, draws frames, tiles and multi-colour
     * tagged text, and builds the game's menus from the shared string table. Sprite metadata sits in
     * spriteInfo at four ints per slot, and shortTables, spriteTransforms and spriteImages are indexed by the same
     * slot number; tile sets use six ints each in tileSetInfo. Loading must come first, because
     * drawFrameAt and drawTile only read what loadImageEntry and loadTileInfo stored. Text drawing
     * keeps the current font in currentFont, and each colour tag switches it partway through a string.
     * Menu builders keep list handles and selection state in static fields such as showLogo,
     * pauseMenuList and mainMenuList.
     */

    /**
     * Reads one sprite record after its header: an unsigned-short count stored at slot +3 and used
     * to size shortTables, a skipped int, a counted list of ints into spriteTransforms, another skipped
     * int, the frame width and height, then a length-prefixed image blob. The fields must be read
     * in exactly this order, because DataInputStream has no markers and one missed read shifts
     * every later value.
     */
    private static final void loadImageEntry(int index, InputStream stream, byte[] paletteData) throws IOException
    {
        DataInputStream dataStream = new DataInputStream(stream);
        
        int tableCount = dataStream.readUnsignedShort();
        spriteInfo[3 + (index << 2)] = tableCount;
        
        shortTables[index] = new short[tableCount];                        
        dataStream.readInt();
        
        spriteTransforms[index] = new int[dataStream.readUnsignedShort()];
        for (int i = 0; i < spriteTransforms[index].length; i++)
        {
            spriteTransforms[index][i] = dataStream.readInt();
        }        
        
        dataStream.readInt();
        
        spriteInfo[1 + (index << 2)] = dataStream.readUnsignedShort();
        spriteInfo[2 + (index << 2)] = dataStream.readUnsignedShort();
        
        byte[] imageData = new byte[dataStream.readInt()];
        dataStream.readFully(imageData);
        
        // With no palette the blob becomes a plain image; otherwise loadImageWithPalette combines both,
        // and either handle goes into spriteImages for drawing.
        if (paletteData == null)
        {
            spriteImages[index] = allocImageSlot(imageData);
        }
        else
        {            
            spriteImages[index] = loadImageWithPalette(imageData, paletteData);
        }
    }

    /**
     * Scans spriteTransforms for the slot from the end and returns the position of the matching entry, or
     * 0 when none matches, so a missing value acts like position 0.
     */
    private static final int indexOfFrame(int index, int frame)
    {
        int i = spriteTransforms[index].length;
        while (--i >= 0)
        {
            if (spriteTransforms[index][i] == frame)
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns the slot number even when the asset cannot be read; in that case the header is not
     * the expected value and drawFrameAt draws nothing for it.
     */
    public static final int loadImage(int assetId, byte[] paletteData)
    {
        // find the first free slot from 16 up; grow all tables when none is free
        int imageIndex = 0;
        // Slots below 16 are left for ensureSheetLoaded; a slot counts as taken once its header
        // int is nonzero.
        for (imageIndex = 16; imageIndex < (spriteInfo.length / 4) && spriteInfo[0 + (imageIndex << 2)] != 0; imageIndex++)
        {            
            ;
        }

        // With the initial 64-int cache the search stops at 16, so the first call doubles all four
        // tables to 32 slots and takes slot 16.
        if (imageIndex >= (spriteInfo.length / 4))
        {
            spriteInfo = resizeIntArray(spriteInfo, spriteInfo.length << 1);
            short[][] grown = new short[shortTables.length << 1][];
            System.arraycopy(shortTables, 0, grown, 0, Math.min(shortTables.length, grown.length));
            shortTables = grown;
            spriteTransforms = resizeIntArrays(spriteTransforms, spriteTransforms.length << 1);
            spriteImages = resizeIntArray(spriteImages, spriteImages.length << 1);
        }

        try
        {
            InputStream stream = openAsset(assetId);            
            
            // Writing the header marks the slot as used before the body is parsed; any other value
            // than 1414746194 leaves the slot claimed but without frame data.
            spriteInfo[0 + (imageIndex << 2)] = readInt32(stream);            
            
            if (spriteInfo[0 + (imageIndex << 2)] == 1414746194)
            {
                loadImageEntry(imageIndex, stream, paletteData);
            }
            
            // Exceptions from opening, reading or closing are swallowed, so a failed load still
            // returns the slot index.
            stream.close();
        }
        catch (Exception e)
        {
            
        }
                
        return imageIndex;
    }

    public static final void drawFrame(int index, Graphics g, int frame, int x, int y)
    {
        drawFrameAt(index, g, frame, x, y, 0);
    }

    /**
     * Frames are laid out row by row across the sheet; the value found for transform in spriteTransforms
     * picks a group of frames, skipping framesPerGroup frames per group step. Example: frame width
     * 16, sheet width 64 gives 4 tiles per row; frame 5 with transform at position 1 and stride 6
     * gives tile 11, so the source is x 48, y 32.
     */
    public static final void drawFrameAt(int index, Graphics g, int frame, int x, int y, int transform)
    {
        if (spriteInfo[0 + (index << 2)] != 1414746194)
        {
            return;
        }

        int widthPerTile = spriteInfo[1 + (index << 2)];
        int heightPerTile = spriteInfo[2 + (index << 2)];
        int framesPerGroup = spriteInfo[3 + (index << 2)];
        int group = indexOfFrame(index, transform);
        int offset = indexOfFrame(index, transform);
        
        int skip = framesPerGroup * offset;
        int tile = frame + skip;        
        
        int tilesPerRow = getImageWidth(spriteImages[index]) / widthPerTile;
                
        // The transform is passed on to drawRegion only when its lookup gives position 0,
        // and the final anchor is Graphics.TOP | LEFT, so x and y are the frame's top-left corner.
        drawRegion(spriteImages[index],
                g,
                widthPerTile * (tile % tilesPerRow),
                heightPerTile * (tile / tilesPerRow),                
                widthPerTile,
                heightPerTile,
                (group == 0) ? transform : 0,
                x, y, Graphics.TOP | Graphics.LEFT);                
    }

    public static final int getFrameWidth(int tileIndex)
    {
        return spriteInfo[1 + (tileIndex << 2)];
    }

    /**
     * For transforms 4 to 7 the height is returned in place of the width, so callers get the
     * horizontal extent after a transform that swaps the axes.
     */
    public static final int getTransformedWidth(int tileIndex, int transform)
    {
        switch (transform)
        {
            case 4:
            case 5:
            case 6:
            case 7:
                return spriteInfo[2 + (tileIndex << 2)];
                
            default:
                return spriteInfo[1 + (tileIndex << 2)];
        }
    }   
    
    public static final int getFrameHeight(int tileIndex)
    {
        return spriteInfo[2 + (tileIndex << 2)];
    }

    /**
     * Mirror of getTransformedWidth: for transforms 4 to 7 it returns the width, otherwise the height.
     */
    public static final int getTransformedHeight(int tileIndex, int transform)
    {
        switch (transform)
        {
            case 4:
            case 5:
            case 6:
            case 7:
                return spriteInfo[1 + (tileIndex << 2)];
                
            default:
                return spriteInfo[2 + (tileIndex << 2)];
        }
    }        

    /**
     * Asset ids from 39 map directly onto slots from 0, so id 39 is slot 0 and id 40 is slot 1;
     * the asset is read only while the slot header is still 0, and later calls just return the
     * slot.
     */
    public final static int ensureSheetLoaded(int imageId)
    {
        int imageIndex = imageId - 39;
        if (spriteInfo[0 + (imageIndex << 2)] == 0)
        {
            try
            {
                InputStream stream = openAsset(imageId);                
                
                spriteInfo[0 + (imageIndex << 2)] = readInt32(stream);            
                if (spriteInfo[0 + (imageIndex << 2)] == 1414746194)
                {
                    loadImageEntry(imageIndex, stream, null);
                }
                
                stream.close();
            }
            catch (Exception e)
            {
                
            }
        }
        
        return imageIndex;
    }

    // always splits on '\n'; the delimiter argument is not used
    private static String[] splitLines(String line, char delimiter)
    {   
        // One more piece than there are newlines; for example "a\nb" gives two pieces, "a" and
        // "b".
        int splitCount = 1;
        int length = line.length();
        while (--length >= 0)
        {
            if (line.charAt(length) == '\n')
            {
                splitCount++;
            }
        }
                        
        String[] splitLines = new String[splitCount];
        int startIndex = 0;
        int indexCount = 0;
        
        while (startIndex < line.length())
        {
            int index = 0;                       
            
            if ((index = line.indexOf('\n', startIndex)) == -1)
            {
                splitLines[indexCount] = line.substring(startIndex);
                break;
            }
            
            splitLines[indexCount] = line.substring(startIndex, index);
            startIndex = index + 1;
            indexCount++;
        }

        return splitLines;
    }    
    
    /**
     * Returns the smallest position at or after startIndex where any of searchChars occurs, or -1
     * when none is found; it works by taking the minimum of one indexOf per character.
     */
    private static int indexOfAny(String text, String searchChars, int startIndex)
    {
        int closestIndex = text.length();
        int i = searchChars.length();
        while (--i >= 0)
        {
            int index = 0;
            if ((index = text.indexOf(searchChars.charAt(i), startIndex)) > 0)
            {
                closestIndex = Math.min(index, closestIndex);
            }                        
        }

        if (closestIndex < text.length())
        {
            return closestIndex;
        }
        
        return -1;
    }

    /**
     * Text inserted for a match is never searched again, because the recursion only continues on
     * the part after the match; for example replacing "%1" with "x%1" in "a%1b" gives "ax%1b".
     */
    private static String replaceAllText(String text, String find, String replace)
    {
        int index = 0;
        
        if ((index = text.indexOf(find)) < 0)
        {
            return text;
        }
        else
        {
            return new StringBuffer()
                .append(text.substring(0, index))
                .append(replace)
                .append(replaceAllText(text.substring(index + find.length()), find, replace))
                .toString();
        }        
    }

    // pads with '0' whatever the pad argument is
    private static String padLeft(String text, int amount, char pad)
    {
        StringBuffer buffer = new StringBuffer(amount);        
        // Pads up to the target width; text already that long or longer comes back unchanged, so
        // "7" with amount 3 becomes "007" and "1234" stays "1234".
        int padCount = amount - text.length();
        
        while (--padCount >= 0)
        {
            buffer.append('0');
        }
        
        buffer.append(text);

        return buffer.toString();        
    }    

    /**
     * "%%" is collapsed before "%1" is substituted, so the value inserted for %1 is not touched by
     * the first replacement.
     */
    private static String formatText(String text, String value)
    {
        text = replaceAllText(text, "%%", "%");
        text = replaceAllText(text, "%1", value);
        return text; 
    }    

    /**
     * Only the header int is taken from the asset stream; the image itself is loaded by
     * loadImageById, and the tile size comes from dividing its dimensions by the per-set counts.
     * Example: set 0 has 12 tiles across and 9 down, so a 240-pixel-wide image gives tiles 20
     * pixels wide.
     */
    private static final void loadTileInfo(int index, int imageId)
    {
        try
        {
            InputStream stream = openAsset(imageId);
            
            tileSetInfo[0 + (index * 6)] = readInt32(stream);
            stream.close();
            
            loadImageById(imageId, imageId);
            int tilesAcross = tileSetColumns[index];
            int tilesDown = tileSetRows[index];
            
            tileSetInfo[(index * 6) + 5] = imageId;
            tileSetInfo[(index * 6) + 1] = tilesAcross;
            tileSetInfo[(index * 6) + 2] = tilesDown;
            
            tileSetInfo[(index * 6) + 3] = getImageWidth(imageId) / tilesAcross;
            tileSetInfo[(index * 6) + 4] = getImageHeight(imageId) / tilesDown;
        }
        catch (Exception e)
        {
            
        }
    }

    private static int getTileWidth(int index)
    {
        return tileSetInfo[3 + (index * 6)];
    }

    private static int getTileHeight(int index)
    {
        return tileSetInfo[4 + (index * 6)];
    }

    /**
     * Tiles are numbered row by row using the across count from offset +1; with 12 across, tile 14
     * is column 2, row 1. Anchor 20 draws at the top-left corner.
     */
    private static void drawTile(int index, Graphics g, int tile, int x, int y)
    {
        int tilesAcross = tileSetInfo[(index * 6) + 1];
        
        int col = tile % tilesAcross;
        int row = tile / tilesAcross;
        
        int textureWidth = tileSetInfo[(index * 6) + 3];
        int textureHeight = tileSetInfo[(index * 6) + 4];
        
        int textureCol = col * textureWidth;
        int textureRow = row * textureHeight;
        
        drawImageRegion(tileSetInfo[(index * 6) + 5],
                g,
                textureCol,
                textureRow,
                textureWidth,
                textureHeight,
                x, y, Graphics.TOP | Graphics.LEFT);                
    }

    /**
     * Tile ids 29 to 38 map onto sets 0 to 9 of tileSetInfo; a zero header means the set is not
     * loaded yet, so loading happens on first use only.
     */
    private static int ensureTileLoaded(int tileId)
    {
        int tileIndex = tileId - 29;
        if (tileSetInfo[(tileIndex * 6) + 0] == 0)
        {
            loadTileInfo(tileIndex, tileId);
        }
        
        return tileIndex;
    }

    private static void vibrate(int duration)
    {
        Display.getDisplay(instance).vibrate(duration);
    }

    /**
     * Greedy word wrap: whitespace is skipped, the next word is measured, and a newline is placed
     * before any word that would push the line past width. The gap added before a word is one
     * space plus twice the font's spacing value, matching how the words are later drawn.
     */
    private static final String wrapText(String line, int fontId, int width)
    {
        StringBuffer buffer = new StringBuffer(line.length());        
        
        int wordIndex = 0;
        int currentWidth = 0;
        
        int tokenEnd = 0;
        int tokenWidth = 0;
        
        String word;
                
        int spacing = fontInfo[fontId + 3];
        
        while (wordIndex < line.length())
        {            
            while ((wordIndex < line.length()) && (" \t\n\r".indexOf(line.charAt(wordIndex)) != -1))
            {
                wordIndex++;
            }                                    
                        
            tokenEnd = indexOfAny(line, " \t\n\r", wordIndex);            
            if (tokenEnd == -1)
            {
                tokenEnd = line.length();
            }
                                    
            // shorten the word until it fits on one line
            do
            {
                // Each pass cuts one character from the end, so a word wider than the line is cut
                // and the remainder becomes the next token.
                tokenWidth = measureText(fontId, word = line.substring(wordIndex, tokenEnd));
                tokenEnd--;
            }
            while (tokenWidth > width);
            
            int tokenOffset = (currentWidth > 0) ? (charWidth(fontId, ' ') + (spacing << 1)) : 0;
            
            if ((currentWidth + tokenOffset + tokenWidth) > width)
            {
                buffer.append('\n');
                currentWidth = 0;
            }
            
            if (currentWidth > 0)
            {
                buffer.append(' ');
                currentWidth += tokenOffset;
            }
            
            buffer.append(word);
            currentWidth += tokenWidth;
            
            // The loop left tokenEnd one before the end of the kept text, so adding 1 resumes
            // right after the last character placed.
            wordIndex = tokenEnd + 1;
        }
                        
        return buffer.toString();
    }    

    /**
     * Records for each line the font active at its start, then applies every "<cN>" tag in it, so
     * a colour set on one line carries on into the next. Entries for null lines stay 0, and the
     * scan begins from the font for digit 0.
     */
    private static int[] parseColorCodes(String[] text)
    {
        setTextColor(0);
        int i = 0;
        int[] lineFonts = new int[text.length];
        while (i < text.length)
        {
            if (text[i] != null)
            {
                lineFonts[i] = currentFont;
                int tagStart = 0;
                
                for (tagStart = text[i].indexOf("<c"); tagStart != -1; tagStart = text[i].indexOf("<c", tagStart + 1))
                {
                    // The digit after "<c" picks the colour, for example "<c2>" selects digit 2.
                    setTextColor(text[i].charAt(tagStart + 2) - '0');
                }                                
            }
            i++;
        }
        
        return lineFonts;
    }

    // width of the text with all "<cN>" colour tags removed
    private static int measureText(int fontId, String text)
    {        
        int firstTagIndex = 0;
        // Each tag counts as exactly four characters, "<c" plus a digit plus a closing character,
        // which are cut out before measuring.
        int endTagIndex = (firstTagIndex = text.indexOf("<c")) + 4;
        
        String rawText = text;        
        while (firstTagIndex != -1)
        {
            String firstPart = rawText.substring(0, firstTagIndex);
            
            String secondPart = "";
                                    
            if (endTagIndex < rawText.length())
            {
                secondPart = rawText.substring(endTagIndex, rawText.length());
            }
            
            rawText = firstPart + secondPart;            
            endTagIndex = (firstTagIndex = rawText.indexOf("<c")) + 4;            
        }

        return getTextWidth(fontId, rawText);
    }

    private static final void setTextColor(int digit)
    {        
        // The digit is turned into a font id counting down from 76, so digit 0 selects font 76 and
        // digit 3 selects font 73.
        currentFont = ensureFontLoaded(76 + -digit);
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchorAndFlags, int fontId)
    {                        
        currentFont = fontId;
        
        int startIndex = 0;
        int endIndex = 0;
        int totalWidth = 0;        
        String currentText = "";
        
        // Bit 8 (right) and bit 1 (centre) are handled here: x is moved left by the full or half
        // tagged-text width, and the flag is swapped for 4 (left), because the string is drawn
        // piece by piece from the left.
        if ((anchorAndFlags & 8) != 0)
        {
            totalWidth = measureText(currentFont, text);

            x -= totalWidth;            
            anchorAndFlags = (anchorAndFlags & -9) | 4;
        }
        else if ((anchorAndFlags & 1) != 0)
        {
            totalWidth = measureText(currentFont, text) >> 1;

            x -= totalWidth;            
            anchorAndFlags = (anchorAndFlags & -2) | 4;
        }
        
        // Each piece before a tag is drawn in the current font, x is advanced by its width plus
        // the font's spacing, and then the tag's font becomes current; 4 characters are skipped to
        // resume after the tag.
        while ((endIndex = text.indexOf("<c", startIndex)) != -1)
        {
            currentText = text.substring(startIndex, endIndex);            
            drawString(currentFont, g, currentText, x, y, anchorAndFlags);

            x += getTextWidth(currentFont, currentText) + fontInfo[currentFont + 3];
            setTextColor(text.charAt(endIndex + 2) - '0');
            startIndex = endIndex + 4;
        }
        
        currentText = text.substring(startIndex, text.length());        
        drawString(currentFont, g, currentText, x, y, anchorAndFlags);
    }

    private static boolean hasPending()
    {
        return (cheatMessageTimer > 0);
    }    

    private static void showRaceView(int mode, int delay)
    {
        int menuId = allocPanel(1);
        panelMenuIds[menuId] = 20;
        setMenuState(menuId, 1, 333);
    }

    private static void showLanguageChoice(boolean fromSettings, int mode)
    {
        // The same flag picks both the menu and its list slot; only the form opened from the
        // settings gets the extra option with id 11.
        int menuId = allocMenu(fromSettings ? 1 : 0);
        int listId = allocMenuSlot(fromSettings ? 1 : 0);
                
        // Language entries get ids 50 to 54 in the order of languageNames, for example 50 for the
        // first entry, and the list opens at the current languageIndex.
        int[] languageIds = new int[5];
        for (int i = 0; i < 5; i++)
        {
            languageIds[i] = 50 + i;
        }
        
        setItems(languageNames, languageIds);
        scrollTo(listId, languageIndex);
        
        if (fromSettings)
        {
            setSoftKey(menuId, 1, 11);
        }

        setChildPanel(menuId, listId);        
        setMenuState(menuId, 1, 333);
    }
    
    private static void showPauseMenu(int mode, int delay)
    {                
        String[] pauseMenuOptions = {
            strings[20],
            strings[21],
            strings[22],
            strings[23],
            strings[24],
        };
        
        int[] pauseMenuOptionIds = new int[]{
            16, 1, 2, 3, 10
        };
        
        // The list handle is kept in pauseMenuList and the list opens at pauseMenuSelection; the five labels pair
        // by position with ids 16, 1, 2, 3 and 10.
        int menuId = allocMenu(13);
        showLogo = false;
        
        pauseMenuList = allocMenuSlot(13);        
        setItems(pauseMenuOptions, pauseMenuOptionIds);
        scrollTo(pauseMenuList, pauseMenuSelection);

        setChildPanel(menuId, pauseMenuList);
        setSoftKey(menuId, 1, 11);
        setMenuState(menuId, mode, delay);
    }    

    private static void showMainMenu(int mode, int delay)
    {                
        String[] menuOptions = {
            strings[25],
            strings[26],
            strings[22],
            strings[23],
            strings[27],
            strings[28],
            strings[29],
        };
        
        int menuId = allocMenu(3);
        // The list handle goes into mainMenuList and the list opens at mainMenuSelection; the seven labels
        // pair by position with mainMenuOptionIds.
        mainMenuList = allocMenuSlot(3);
        setItems(menuOptions, mainMenuOptionIds);
        scrollTo(mainMenuList, mainMenuSelection);

        setChildPanel(menuId, mainMenuList);        
        setSoftKey(menuId, 1, 6);
        setMenuState(menuId, mode, 333);
    }

    private static final void fillSettingsList()
    {                
        // Two on/off labels take string 34 or 35 depending on their flag, and the language label
        // shows the current language name.
        String[] settingsOptions = {
            formatText(strings[33], (soundEnabled) ? strings[34] : strings[35]),
            formatText(strings[36], (vibrationEnabled) ? strings[34] : strings[35]),
            formatText(strings[37], languageNames[languageIndex]),
            strings[38],
        };
        
        int totalOptions = settingsOptions.length;                
        
        int inGame = 0;
        
        if (playMode == 1)
        {
            inGame = 1;
        }
        
        // in mode 1 the entries with ids 44 and 45 are left out
        if (inGame != 0)
        {
            totalOptions -= 2;
        }
        
        String[] options = new String[totalOptions];
        int[] actionIds = new int[totalOptions];
        
        int i;
        // Fills from the back so the kept entries stay in order; in mode 1, with 4 labels and ids
        // 40, 43, 44, 45, the last two are skipped, which leaves two labels with ids 40 and 43.
        for (i = settingsOptions.length; --i >= 0; )
        {
            if (!((inGame != 0) && ((settingsMenuOptionIds[i] == 45) || (settingsMenuOptionIds[i] == 44))))
            {
                options[--totalOptions] = settingsOptions[i];
                actionIds[totalOptions] = settingsMenuOptionIds[i];
            }
        }
            
        setItems(options, actionIds);
    }

    private static void showQuestion(int menuType, String text, int mode, int delay)
    {
        showQuestionDialog(menuType, null, text, false, 1, 333);
    }
    
    private static void showQuestionWithLogo(int menuType, String title, String text, int mode, int delay)
    {
        showQuestionDialog(menuType, null, text, true, 1, 333);
    }

    /**
     * Finds the item through allocTitledMenu, records withLogo in showLogo, sizes it from
     * text's width in font 1, and maps options 0 and 1 to actions 16 and 17 before setting its
     * state.
     */
    private static final void showQuestionDialog(int menuType, String title, String text, boolean withLogo, int mode, int delay)
    {
        int itemId = allocTitledMenu(menuType, title);
        showLogo = withLogo;
        
        setChildPanel(itemId, createTextPanelCentered(text, 1));
        setSoftKey(itemId, 0, 16);
        setSoftKey(itemId, 1, 17);
        
        setMenuState(itemId, mode, delay);
    }
    
    private static void showHelpMenu(int menuType, int mode, int delay)
    {                                
        int menuId = allocMenu(menuType);        
        showLogo = false;
        
        // Three titles, strings 39 to 41, pair by position with bodies from strings 42 to 44, each
        // passed through formatText.
        setChildPanel(menuId, createTextPanel(new String[]{
                    strings[39],
                    strings[40],
                    strings[41]
                }, new String[]{
                    formatText(strings[42]),
                    formatText(strings[43]),
                    formatText(strings[44])
                }, 4));        
        
        setSoftKey(menuId, 1, 11);
        setMenuState(menuId, 1, 333);
    }
        
    private static void showRaceResults()
    {        
        int menuId = allocTitledMenu(17, strings[45]);
        showLogo = false;
        
        int[] results = new int[racers.length];
        sortRacers();
        
        // When raceMode is 1 each car's lapsDone and lapQuarters are packed into one int, lapsDone in the
        // upper bits; for example lapsDone 2 and lapQuarters 5 give 2 * 256 + 5 = 517. Otherwise only the
        // hit count is kept.
        if (raceMode == 1)
        {
            int count = racers.length;            
            while (--count >= 0)
            {
                // Cars are read through raceOrder, so the result array follows that ordering, not
                // the order of racers.
                RaceCar car = racers[raceOrder[count]].body;                
                results[count] = car.lapsDone << 8 | car.lapQuarters;
            }            
        }
        else
        {
            int count = racers.length;
            while (--count >= 0)
            {
                results[count] = racers[raceOrder[count]].body.finishTime;
            }
        }
        
        resultMode = raceMode;
        resultTrack = raceTrack;
        resultStyle = resultsListModes[gameMode];        
        resultValues = results;
        resultPlayerRow = playerCar().raceRank;
        
        // The icon fields are cleared first and filled only when gameMode is 0, so other sets
        // leave them null and 0.
        blinkTicks = 0;        
        resultRaceIds = null;

        resultRace = 0;
        resultPlaces = null;
                                
        setChildPanel(menuId, allocPanel(8));                        
                
        if (gameMode == 0)
        {
            resultRaceIds = buildRaceIds();
            resultPlaces = racePlaces;
            resultRace = selectedRace;
        }
        
        setSoftKey(menuId, 0, 14);        
        setMenuState(menuId, 1, 333);
    }

    /*
     * Drives a MIDlet's menu and race-setup flow. handleAction dispatches on a menu id and an option
     * code, and updates shared static state such as cursors, settings flags, car setup and per-track
     * records. It then either acts at once or passes a follow-up code to startTransition. The codes
     * passed with 22 are the same option codes handled in the menu 22 branch, so most screens are
     * reached in two steps: a choice schedules a code, and the menu 22 dispatch builds the next
     * screen. Car palettes are loaded lazily into a fixed array and released by nulling their slot.
     * setMenuState closes the menu recorded in activePanel before opening and recording a new one.
     */

    // Handles the option chosen in the given menu.
    private static void handleAction(int menu, int option) {
        // Menu ids are checked one after another, and within a menu only the listed option codes
        // have an effect; any unlisted option in most menus does nothing.
        if (menu == 7) {
            if (option == 16) {
                startTransition(22, 221, 1);
                return;
            }
            if (option == 17) {
                startTransition(22, 203, 1);
            }
        } else if (menu == 0) {
            // Menu 0 option codes start at 50, so option 52 applies choice 2; the settings are
            // saved before moving on to code 200.
            loadStrings(option - 50);
            saveSettings();
            startTransition(22, 200, 1);
        } else if (menu == 1) {
            // Option 11 leaves without applying a choice, while any other option is offset by 50
            // as in menu 0.
            if (option != 11) {
                loadStrings(option - 50);
            }
            startTransition(22, 206, 1);
        } else if (menu == 2) {
            // Option 16 turns the flag on and plays sound 144; every other option turns it off,
            // and restartMusic runs in both cases.
            if (option == 16) {
                soundEnabled = true;
                selectMusic(144);
            } else {
                soundEnabled = false;
            }
            restartMusic();
            startTransition(22, 203, 1);
        } else if (menu == 15) {
            if (option == 16) {
                pauseMenuSelection = 0;
                beginRace();
                startTransition(22, 31, 1);
                return;
            }
            startTransition(22, 214, 1);
        } else if (menu == 9) {
            // Everything is saved before the MIDlet reports itself destroyed, since no later step
            // in this method runs after that.
            saveAll();
            instance.destroyApp(false);
            instance.notifyDestroyed();
        } else if (menu == 16) {
            if (option == 16) {
                pauseMenuSelection = 0;
                startTransition(22, 219, 1);
                return;
            }
            startTransition(22, 214, 1);
        } else if (menu == 8) {
            if (option == 16) {
                initGameState();
                saveTournament();
            }
            startTransition(22, 206, 1);
        } else if (menu == 3) {
            // The highlighted entry is stored first; option codes 20 and 21 start race modes 0 and
            // 1, and any unlisted code falls through to 205.
            mainMenuSelection = currentSelection();
            if (option == 20) {
                setGameMode(0);
            } else if (option == 21) {
                setGameMode(1);
            } else if (option == 2) {
                startTransition(22, 206, 2);
            } else if (option == 3) {
                startTransition(22, 201, 2);
            } else if (option == 4) {
                startTransition(22, 202, 2);
            } else if (option == 230) {
                startTransition(22, 233, 2);
            } else {
                startTransition(22, 205, 2);
            }
        } else if (menu == 4) {
            // Option 40 toggles soundEnabled and calls restartMusic on both sides of
            // fillSettingsList, and option 43 toggles vibrationEnabled and vibrates for 100.
            settingsMenuSelection = currentSelection();
            if (option == 45) {
                startTransition(22, 207, 1);
            } else if (option == 44) {
                startTransition(22, 251, 1);
            } else if (option == 40) {
                soundEnabled = !soundEnabled;
                restartMusic();
                fillSettingsList();
                restartMusic();
            } else if (option == 43) {
                vibrationEnabled = !vibrationEnabled;
                fillSettingsList();
                vibrate(100);
            } else if (option == 11) {
                saveSettings();
                settingsMenuSelection = 0;
                // Leaving the settings returns to code 203 when playMode is 0 and to the pause
                // screen code 214 otherwise.
                if (playMode == 0) {
                    startTransition(22, 203, 1);
                    return;
                }
                startTransition(22, 214, 1);
            }
        } else if (menu == 21) {
            startTransition(22, 231, 1);
        } else if (menu == 5) {
            startTransition(22, 204, 1);
        } else if (menu == 14) {
            startTransition(22, 214, 1);
        } else if (menu == 6) {
            startTransition(22, 204, 1);
        } else if (menu == 17) {
            if (option == 14) {
                // When unlock messages are pending, nextStep is set to 9 and code 213 shows them;
                // with none, endRound runs directly.
                if (unlockCount > 0) {
                    nextStep = 9;
                    startTransition(22, 213, 1);
                    return;
                }
                endRound();
            }
        } else if (menu == 18) {
            endRound();
        } else if (menu == 19) {
            startTransition(22, 204, 1);
        } else if (menu == 13) {
            pauseMenuSelection = currentSelection();
            if (option == 1) {
                startTransition(22, 217, 2);
            } else if (option == 2) {
                startTransition(22, 206, 2);
            } else if (option == 3) {
                startTransition(22, 216, 2);
            } else if (option == 10 || option == 5) {
                startTransition(22, 218, 2);
            } else if (option == 11 || option == 16) {
                pauseMenuSelection = 0;
                startTransition(22, 215, 2);
            }
        } else if (menu == 10) {
            setSelectedRace(listSelection);
            if (option == 14) {
                createRacers();
                return;
            }
            saveTournament();
            startTransition(22, 204, 1);
        } else if (menu == 11) {
            // The chosen track index is row * 9 + column, so row 2 column 4 selects track 22;
            // option 150 starts the race, and option 11 saves and returns to 204.
            savedQuickWeather = quickWeather;
            savedQuickTrack = quickTrack;
            savedQuickMode = quickMode;
            setSelectedRace(savedQuickMode * 9 + savedQuickTrack);
            if (option == 150) {
                createRacers();
            } else if (option == 11) {
                saveTournament();
                startTransition(22, 204, 1);
            }
        } else if (menu == 12) {
            // The player's model and colour are stored for the current race mode whatever the
            // option, so they are kept even when going back with option 11.
            playerModels[gameMode] = carModel;
            playerColors[gameMode] = carColor;
            if (option == 150) {
                int[] upgrades = carUpgrades;
                playerUpgrades[gameMode] = upgrades;
                equipRacer(raceCars[0], carModel, carColor, upgrades);
                for (int index = 1; index < raceCars.length; index++) {
                    RaceCar car = raceCars[index];
                    if (car.isAi()) {
                        // Each automatic car takes the model after the previous car's, passed
                        // through wrapValue with bounds 0 and 5, and a colour from randomInt(0,
                        // 3).
                        int model = wrapValue(raceCars[index - 1].body.type + 1, 0, 5);
                        int color = randomInt(0, 3);
                        int[] levels = new int[5];
                        // Mode 1 reads five levels per model from quickRaceUpgrades, and other modes
                        // read championshipUpgrades at 25 entries per track, so track 2 model 3 starts
                        // at 50 + 15 = 65; the countdown fills slots 4 down to 0.
                        if (gameMode == 1) {
                            int offset = model * 5;
                            int slot = 5;
                            while (--slot >= 0) {
                                levels[slot] = quickRaceUpgrades[offset + slot];
                            }
                        } else {
                            int offset = 25 * selectedRace + model * 5;
                            int slot = 5;
                            while (--slot >= 0) {
                                levels[slot] = championshipUpgrades[offset + slot];
                            }
                        }
                        equipRacer(car, model, color, levels);
                    }
                }
                beginRace();
                startTransition(22, 30, 1);
            } else if (option == 11) {
                startTransition(22, 208, 1);
            }
        } else if (menu == 23) {
            if (option == 155) {
                startTransition(23, 211, 1);
            } else if (option == 156) {
                startTransition(23, 210, 1);
            } else if (option == 211) {
                // The open menu and the player's car state are copied into the kind fields before
                // the upgrade panel is built, and upgradeCoins starts from carPoints as the budget.
                int current = activePanel;
                selectedStat = 0;
                upgradeCarModel = carModel;
                upgradeCarImage = carImages[carImageIndex];
                upgradeLevels = carUpgrades;
                upgradeCoins = carPoints;
                // Subtract the cost of every upgrade level already bought
                int slot = 5;
                while (--slot >= 0) {
                    // A slot at level 3 subtracts upgradeCosts[2], upgradeCosts[1] and upgradeCosts[0],
                    // which is 3 + 2 + 1 = 6.
                    int level = upgradeLevels[slot];
                    while (--level >= 0) {
                        upgradeCoins -= upgradeCosts[level];
                    }
                }
                int panel = allocPanel(7);
                panelMenuIds[panel] = 23;
                selectStat(0);
                setChildPanel(current, panel);
                // The current menu's soft key pair and menu id are saved here, so option 210
                // can restore them with setSoftKey and panelMenuIds.
                savedLeftOption = panelSoftKeys[current][0];
                savedRightOption = panelSoftKeys[current][1];
                savedMenuId = panelMenuIds[current];
                panelMenuIds[current] = 23;
                setSoftKey(current, 0, -1);
                setSoftKey(current, 1, 156);
                startFade(1, 333);
            } else if (option == 210) {
                int current = activePanel;
                int panel = allocPanel(4);
                panelMenuIds[panel] = 23;
                carList = allocMenuSlot(23);
                rebuildList();
                // Searches menuOptionIds from the end for code 155 and puts the list cursor there; if
                // no entry matches, scrollTo is not called.
                int index = menuOptionIds.length;
                while (--index >= 0) {
                    if (menuOptionIds[index] == 155) {
                        scrollTo(carList, index);
                        break;
                    }
                }
                setChildPanel(current, panel);
                panelMenuIds[current] = savedMenuId;
                setSoftKey(current, 0, savedLeftOption);
                setSoftKey(current, 1, savedRightOption);
                startFade(1, 333);
            } else if (option == 151) {
                int index;
                // carModel must be present in carModels for this search to stop; the next model is
                // then taken with wraparound through wrapValue.
                for (index = 0; carModels[index] != carModel; index++) {}
                carModel = carModels[wrapValue(index + 1, 0, carModels.length)];
                refreshCar();
            } else if (option == 152) {
                int index;
                for (index = 0; carModels[index] != carModel; index++) {}
                carModel = carModels[wrapValue(index - 1, 0, carModels.length)];
                refreshCar();
            } else if (option == 153) {
                carColor = wrapValue(carColor + 1, 0, 3);
                refreshCar();
            } else if (option == 154) {
                carColor = wrapValue(carColor - 1, 0, 3);
                refreshCar();
            } else {
                // Any other option is dispatched again as if it had been chosen in the menu id
                // stored in carParentMenu.
                handleAction(carParentMenu, option);
            }
        } else if (menu == 24) {
            // Input is handled only while modeSlide is zero or below, and options 160 and 165
            // set it to -65536 again.
            if (modeSlide <= 0) {
                if (option == 160) {
                    previousTrack = quickTrack;
                    previousMode = quickMode;
                    trackSlide = -65536;
                    modeSlide = -65536;
                    // Steps quickTrack with wraparound until quickTracksOpen marks the column, or takes
                    // exactly one step when lockedSelectable is true; with lockedSelectable false, at least
                    // one flag must be true or the loop never ends.
                    do {
                        quickTrack = wrapValue(quickTrack + 1, 0, 9);
                    } while (!quickTracksOpen[quickTrack] && !lockedSelectable);
                } else if (option == 161) {
                    selectPrevTrack(lockedSelectable);
                } else if (option == 163) {
                    do {
                        // Same stepping as for columns, but over three variants checked against
                        // quickWeathersOpen.
                        quickWeather = wrapValue(quickWeather + 1, 0, 3);
                    } while (!quickWeathersOpen[quickWeather] && !lockedSelectable);
                } else if (option == 164) {
                    selectPrevWeather(lockedSelectable);
                } else if (option == 165) {
                    previousMode = quickMode;
                    previousTrack = quickTrack;
                    modeSlide = -65536;
                    do {
                        // Rows wrap over five values and stop on an entry marked in quickModesOpen
                        // unless lockedSelectable allows any row.
                        quickMode = wrapValue(quickMode + 1, 0, 5);
                    } while (!quickModesOpen[quickMode] && !lockedSelectable);
                } else if (option == 166) {
                    selectPrevMode(lockedSelectable);
                } else {
                    // Options that are not selector moves go to the menu stored in quickParentMenu,
                    // and buildOptionsMenu then runs for every option handled in this branch.
                    handleAction(quickParentMenu, option);
                }
                buildOptionsMenu();
            }
        } else if (menu == 20) {
            if (option == 140) {
                // Places, points, best times and awards are updated only in race mode 0; other
                // modes go straight to saving and the win history, with no unlocks to show.
                unlockCount = 0;
                championshipComplete = false;
                if (gameMode < 2 && gameMode == 0) {
                    int slot = getCellValue(selectedRace);
                    int previousPlace = racePlaces[selectedRace];
                    // racePlaces holds -1 for a locked track, 0 for an unlocked track not yet
                    // placed, and otherwise the best place.
                    firstFinish = previousPlace == 0;
                    int place = raceCars[0].body.raceRank + 1;
                    // A place is stored only on a first finish or an improvement, and only the
                    // difference in points is added: going from 3rd to 1st adds 6 - 1 = 5.
                    if (previousPlace < 1 || place < previousPlace) {
                        racePlaces[selectedRace] = place;
                        int gained = placePoints[place - 1];
                        if (previousPlace > 0) {
                            gained -= placePoints[previousPlace - 1];
                        }
                        upgradePoints[gameMode] += gained;
                    }
                    int best = trackRecords[slot];
                    // The best time for the track's slot is replaced only by a strictly lower race
                    // time.
                    if (raceCars[0].body.finishTime < best) {
                        trackRecords[slot] = raceCars[0].body.finishTime;
                    }
                    // unlockMessages has room for four entries, and unlockCount counts the filled
                    // ones.
                    unlockMessages = new String[4];
                    unlockCount = 0;
                    boolean allRaced = true;
                    int index = raceList.length;
                    // Any track with a place of 0 or below means not every track has been raced.
                    while (--index >= 0) {
                        if (racePlaces[index] <= 0) {
                            allRaced = false;
                            break;
                        }
                    }
                    // Set only when this finish completes the last track, not when every track was
                    // already placed before.
                    championshipComplete = allRaced && firstFinish;
                    // Slots are laid out nine per row, so slot 22 gives column 4 and row 2; each
                    // column, row and group award is granted once and adds one message.
                    int column = getCellValue(selectedRace) % 9;
                    if (!unlockedTracks[column]) {
                        unlockedTracks[column] = true;
                        unlockMessages[unlockCount++] = formatText(strings[71], trackName(column));
                    }
                    int row = getCellValue(selectedRace) / 9;
                    if (!unlockedModes[row]) {
                        unlockedModes[row] = true;
                        unlockMessages[unlockCount++] = formatText(strings[70], modeName(row));
                    }
                    int group = getCellGroup(selectedRace);
                    if (!unlockedWeathers[group]) {
                        unlockedWeathers[group] = true;
                        unlockMessages[unlockCount++] = formatText(strings[72], weatherName(group));
                    }
                    // Unlock each locked group of three tracks whose score threshold is reached
                    for (int first = raceList.length - 3; first > 0; first -= 3) {
                        // Scans groups from the last one down to the group starting at track 3, so
                        // the group at track 0 is never checked; a group counts as locked while
                        // its first track's place is -1.
                        if (racePlaces[first] == -1 && sumBonusAt(first) >= unlockThresholds[first / 3 - 1]) {
                            racePlaces[first] = 0;
                            racePlaces[first + 1] = 0;
                            racePlaces[first + 2] = 0;
                            unlockMessages[unlockCount++] = strings[69];
                        }
                    }
                }
                saveTournament();
                boolean won = playerCar().raceRank == 0;
                // The winHistory array is replaced by a copy one entry longer, and the new last entry
                // records whether the player finished with rank 0.
                int size = winHistory.length + 1;
                boolean[] grown = new boolean[size];
                System.arraycopy(winHistory, 0, grown, 0, Math.min(winHistory.length, size));
                winHistory = grown;
                grown[winHistory.length - 1] = won;
                // Setting nextStep to 8 lets a later code 220 route to showRaceResults.
                nextStep = 8;
                startTransition(22, 212, 1);
            }
        } else if (menu == 22) {
            if (option == 30) {
                loadLevel(raceId, 0);
            } else if (option == 31) {
                loadLevel(raceId, 1);
            } else if (option == 233) {
                // The screens are queued in order with pushCommand and pushBlanks, and showLoadingScreen
                // then starts them.
                pushCommand(65536);
                pushCommand(65537);
                pushCommand(65538);
                pushCommand(8);
                pushBlanks(12);
                pushCommand(10);
                showLoadingScreen(1, 1);
            } else if (option == 232) {
                // Menu 21 gets a panel of kind 11, and its scroll and frame counters are reset to
                // 0 before it is shown with a name from strings[91].
                int id = allocMenu(21);
                showLogo = false;
                int panel = allocPanel(11);
                panelMenuIds[panel] = 21;
                instructionScroll = 0;
                hAnchor = 0;
                instructionPage = 0;
                rightArrowSlide = 0;
                leftArrowSlide = 0;
                instructionText = strings[91];
                textLines = null;
                setChildPanel(id, panel);
                setSoftKey(id, 1, 11);
                showMenu(id, 1);
            } else if (option == 231) {
                pushCommand(1048576);
                pushCommand(1048577);
                pushCommand(1048578);
                pushCommand(8);
                pushBlanks(12);
                pushCommand(4);
                showLoadingScreen(1, 1);
            } else if (option == 200) {
                showQuestionWithLogo(2, null, strings[52], 1, 333);
            } else if (option == 201) {
                showHelpMenu(5, 1, 333);
            } else if (option == 202) {
                int id = allocMenu(6);
                showLogo = false;
                setChildPanel(id, createTextPanel(new String[]{strings[48], strings[49]},
                        new String[]{strings[50], strings[51]}, 4));
                setSoftKey(id, 1, 11);
                setMenuState(id, 1, 333);
            } else if (option == 203) {
                showMainMenu(2, 333);
            } else if (option == 204) {
                showMainMenu(1, 333);
            } else if (option == 205) {
                showQuestionWithLogo(7, null, strings[53], 1, 333);
            } else if (option == 206) {
                int id = allocMenu(4);
                if (playMode == 1) {
                    showLogo = false;
                }
                // The list is rebuilt from the current settings and reopened on settingsMenuSelection,
                // which the menu 4 branch stores on each choice.
                settingsMenuList = allocMenuSlot(4);
                fillSettingsList();
                scrollTo(settingsMenuList, settingsMenuSelection);
                setChildPanel(id, settingsMenuList);
                setSoftKey(id, 1, 11);
                setMenuState(id, 2, 333);
            } else if (option == 207) {
                showQuestionWithLogo(8, null, strings[54], 1, 333);
            } else if (option == 208) {
                enterPlayScreen();
            } else if (option == 209) {
                showCarScreen();
            } else if (option == 222) {
                queueRestart(11);
                pushCommand(8);
                queueStartup();
                pushCommand(8);
                pushCommand(7);
                showLoadingScreen(1, 1);
            } else if (option == 213) {
                int id = allocMenu(18);
                showLogo = false;
                StringBuffer buffer = new StringBuffer(strings[46]);
                // The countdown appends the messages after the header in reverse order, so the
                // most recent unlock is listed first.
                int index = unlockCount;
                while (--index >= 0) {
                    buffer.append('\n').append(unlockMessages[index]);
                }
                setChildPanel(id, createTextPanelLeft(buffer.toString()));
                setSoftKey(id, 0, 14);
                setMenuState(id, 1, 333);
            } else if (option == 214) {
                showPauseMenu(2, 333);
            } else if (option == 215) {
                resumePhase();
                showRaceView(1, 333);
            } else if (option == 216) {
                showHelpMenu(14, 1, 333);
            } else if (option == 217) {
                showQuestion(15, strings[55], 1, 333);
            } else if (option == 218) {
                showQuestion(16, strings[56], 1, 333);
            } else if (option == 219) {
                queueRestart(11);
                pushCommand(8);
                queueStartup();
                pushCommand(8);
                pushCommand(4);
                showLoadingScreen(1, 1);
            } else if (option == 221) {
                int id = allocMenu(9);
                showLogo = false;
                String first = strings[30];
                String second = strings[31];
                String third = strings[32];
                String text = new StringBuffer().append(first).append(second).append(third).toString();
                // Put each part on its own line when the joined text is too wide
                if (getTextWidth(ensureFontLoaded(75), text) > 202) {
                    text = new StringBuffer().append(first).append("\n").append(second).append("\n")
                            .append(third).toString();
                }
                setChildPanel(id, createTextPanelCentered(text, 1));
                setSoftKey(id, 0, 14);
                showMenu(id, 1);
            } else if (option == 212) {
                showRaceResults();
            } else if (option == 220) {
                // nextStep chooses where code 220 continues; values other than 2, 4, 7 and 8 do
                // nothing.
                if (nextStep == 2) {
                    enterPlayScreen();
                } else if (nextStep == 4) {
                    showCarScreen();
                } else if (nextStep == 7) {
                    resumePhase();
                    showRaceView(1, 333);
                } else if (nextStep == 8) {
                    showRaceResults();
                }
            } else if (option == 250) {
                showLanguageChoice(false, 1);
            } else if (option == 251) {
                showLanguageChoice(true, 1);
            }
        }
    }

    /**
     * Takes a slot index, such as the one loadPalette returns, and gives null when that slot is
     * not loaded.
     */
    public static final byte[] getPalette(int index) {
        return palettePatches[index];
    }

    // Loads the resource once; its first byte gives the entry count of the data that follows.
    public static final int loadPalette(int resource) {
        // Slot index is the resource id minus 55; an already filled slot is returned at once
        // without reading the resource again.
        int index = resource - 55;
        if (palettePatches[index] == null) {
            try {
                DataInputStream stream = new DataInputStream(openAsset(resource));
                try {
                    // The count byte is not stored; a count of 9 gives (9 + 1) * 3 + 4 = 34 bytes
                    // read into the slot.
                    int size = ((stream.readUnsignedByte() & 0xff) + 1) * 3 + 4;
                    // The array is placed in the slot before readFully, so a stream that ends
                    // early leaves a partly filled array there and the error is swallowed.
                    stream.readFully(palettePatches[index] = new byte[size]);
                } catch (Exception e) {}
                stream.close();
            } catch (Exception e) {}
        }
        // The slot index is returned whether or not loading worked, so callers must check
        // getPalette for null.
        return index;
    }

    /**
     * Takes a resource id like loadPalette, not a slot index like getPalette, and frees the
     * slot for a later reload.
     */
    private static void releasePalette(int id) {
        palettePatches[id - 55] = null;
    }

    /**
     * Any menu recorded in activePanel is closed before the new one is opened and recorded, so the
     * transition always starts from the new menu.
     */
    private static void setMenuState(int menu, int mode, int delay) {
        if (activePanel != -1) {
            releasePanel(activePanel);
        }
        activePanel = menu;
        openMenu(menu);
        startFade(mode, delay);
    }

    /**
     * Uses a delay of 333 for any non-zero mode and no delay for mode 0.
     */
    private static void showMenu(int menu, int mode) {
        setMenuState(menu, mode, mode != 0 ? 333 : 0);
    }

    /**
     * Draws a box through drawBox with the final argument fixed at 0.
     */
    private static void drawPlainBox(Graphics graphics, int x, int y, int w, int h) {
        drawBox(graphics, x, y, w, h, 0);
    }

    /*
     * Draws every screen of a MIDlet game from static fields that are filled in elsewhere. drawScreen
     * looks up a screen kind for the given state in panelKinds and runs one switch branch for that
     * kind: the race view with its heads-up display, a titled screen with soft keys, scrolling text,
     * an icon menu, stats, a score board, a loading bar or a paged view. The race view paints its
     * layers back to front, so anything drawn later covers what came before. A titled screen can draw
     * another state's screen over itself by calling drawScreen again through panelChildren.
     */

    /**
     * Draws one frame for the given state. The method only reads the shared fields, apart from the
     * per-frame changes to the spark slots, the streak positions and the fill/scroll fields noted
     * below.
     */
    private static void drawScreen(int state, Graphics g)
    {
        switch(panelKinds[state])
        {
        case 1:
        {
            // visible part of the tile map
            int viewX = cameraLeft;
            int viewY = cameraTop;
            int viewW = screenWidth;
            int viewH = screenHeight;
            // The visible column and row span is clamped to the map. For example, cameraLeft 100,
            // tileW 16 and width 240 give columns 6 to 21, with the first column drawn at x = 96 -
            // 100 = -4.
            int tileW = getTileWidth(mapTileSet);
            int tileH = getTileHeight(mapTileSet);
            int firstCol = max(viewX / tileW, 0);
            int lastCol = min((viewX + viewW - 1) / tileW, mapCols - 1);
            int firstRow = max(viewY / tileH, 0);
            int lastRow = min((viewY + viewH - 1) / tileH, mapRows - 1);
            int drawY = firstRow * tileH - viewY;
            for(int row = firstRow; row <= lastRow; row++)
            {
                int drawX = firstCol * tileW - viewX;
                int index = row * mapCols + firstCol;
                for(int col = firstCol; col <= lastCol; col++)
                {
                    // The map byte is read unsigned and looked up in mapTileFrames. A result of 0 means
                    // an empty cell; otherwise tile - 1 is the frame that gets drawn.
                    byte tile = mapTileFrames[mapCells[index] & 0xff];
                    if(tile > 0)
                    {
                        drawTile(mapTileSet, g, tile - 1, drawX, drawY);
                    }
                    index++;
                    drawX += tileW;
                }
                drawY += tileH;
            }

            // thick road lines
            int currentPos = 0;
            // Each level owns two colours. Level 37 starts at entry 2, so with colour indices 0 or
            // 1, only levels 36 to 38 stay inside the six-entry roadLineColors table.
            int rowOffset = 2 * (tilesetId - 36);
            int lineCount = roadLineCount;
            while(--lineCount >= 0)
            {
                g.setColor(roadLineColors[rowOffset + roadLines[currentPos++]]);
                int x1 = roadLines[currentPos++] - cameraLeft;
                int y1 = roadLines[currentPos++] - cameraTop;
                int x2 = roadLines[currentPos++] - cameraLeft;
                int y2 = roadLines[currentPos++] - cameraTop;
                int areaW = screenWidth + 48;
                int areaH = screenHeight + 48;
                int dy = y2 - y1;
                int dx = x2 - x1;
                // The line is skipped unless its x span and its y span both reach an area that
                // extends 24 pixels past every screen edge.
                if(!rangesOverlap(-24, areaW, x1, dx) || !rangesOverlap(-24, areaH, y1, dy))
                {
                    continue;
                }
                // Lines whose ends rise together, or fall together, are thickened along (+i, -i).
                // All others, including horizontal and vertical lines, are thickened along (+i,
                // +i). i runs from 2 to -2, and each pass also draws a copy one pixel to the
                // right, so each segment takes ten drawLine calls.
                if(x1 < x2 && y1 < y2 || x1 > x2 && y1 > y2)
                {
                    for(int i = 2; i > -3; i--)
                    {
                        g.drawLine(x1 + i, y1 - i, x2 + i, y2 - i);
                        g.drawLine(x1 + i + 1, y1 - i, x2 + i + 1, y2 - i);
                    }

                } else
                {
                    for(int i = 2; i > -3; i--)
                    {
                        g.drawLine(x1 + i, y1 + i, x2 + i, y2 + i);
                        g.drawLine(x1 + i + 1, y1 + i, x2 + i + 1, y2 + i);
                    }

                }
            }

            // ring buffer of thin lines
            int currentPos2 = skidMarkStart;
            int elementCount = skidMarkCount;
            while(--elementCount >= 0)
            {
                g.setColor(skidMarkColors[currentPos2]);
                // Each entry takes four shorts, so the entry number times 4 is the offset of its
                // x1.
                int index = currentPos2 << 2;
                g.drawLine(skidMarks[index] - cameraLeft, skidMarks[++index] - cameraTop, skidMarks[++index] - cameraLeft, skidMarks[++index] - cameraTop);
                currentPos2 = (currentPos2 + 1) % 64;
            }

            int sheet = ensureSheetLoaded(41);
            for(int i = 16; --i >= 0;)
            {
                byte type = sprayTypes[i];
                if(type != 0)
                {
                    byte frame = sprayFrames[i];
                    if(frame < 3)
                    {
                        // Each type has three frames on the sheet. For example, type 2 at frame 1
                        // draws frame 4.
                        drawFrame(sheet, g, (type - 1) * 3 + frame, sprayX[i] - cameraLeft, sprayY[i] - cameraTop);
                    } else
                    {
                        // A spark whose frame has reached 3 is freed here, during drawing, so its
                        // slot can be reused. Nothing in this method advances the frame.
                        sprayTypes[i] = 0;
                    }
                }
            }

            // Only the first lowerCount slots are painted, and empty slots are skipped.
            for(int i = lowerCount; --i >= 0;)
            {
                if(lowerSprites[i] != null)
                {
                    lowerSprites[i].drawItem(g);
                }
            }

            for(int i = barriers.length; --i >= 0;)
            {
                if(isOnScreen(barriers[i]))
                {
                    barriers[i].drawFrames(g);
                }
            }

            // sort by depth, then draw from the deepest
            int len = carBodies.length;
            int sortIndex[] = new int[len];
            int depths[] = new int[len];
            int h = len;
            while(--h >= 0)
            {
                sortIndex[h] = h;
                depths[h] = carBodies[h].level;
            }
            h = sortIndex.length;
            while(--h >= 0)
            {
                // Each pass over h moves the smallest remaining depth into slot h, so sortIndex
                // ends up in ascending depth order. Equal depths are never swapped. For example,
                // depths {5, 2, 9} give the order {1, 0, 2}.
                for(int j = sortIndex.length; --j > h;)
                {
                    if(depths[sortIndex[h]] > depths[sortIndex[j]])
                    {
                        int temp = sortIndex[h];
                        sortIndex[h] = sortIndex[j];
                        sortIndex[j] = temp;
                    }
                }

            }
            // The loop walks the ascending order backwards, so the largest depth is drawn first
            // and the smallest ends up on top. For {5, 2, 9} the draw order is 2, 0, 1.
            for(int i = len; --i >= 0;)
            {
                if(isOnScreen(carBodies[sortIndex[i]]))
                {
                    carBodies[sortIndex[i]].draw(g);
                }
            }

            for(int i = upperCount; --i >= 0;)
            {
                if(upperSprites[i] != null)
                {
                    upperSprites[i].drawItem(g);
                }
            }

            if(weather != 0)
            {
                g.setColor(4491468);
                for(int i = 92; --i >= 0;)
                {
                    // Java evaluates the arguments left to right, so each streak is drawn from its
                    // old point to its moved point. For example, rainSpeedIndex 3 selects step 4, which
                    // moves x by -2 and y by +4 per frame. rainSpeedIndex must stay in 0 to 4, the
                    // indices of rainSpeeds.
                    g.drawLine(rainX[i] - cameraLeft, rainY[i] - cameraTop, (rainX[i] -= rainSpeeds[rainSpeedIndex[i]] / 2) - cameraLeft, (rainY[i] += rainSpeeds[rainSpeedIndex[i]]) - cameraTop);
                }

                // When weather is 2, the whole screen is filled on every even positive
                // lightningFrames value. lightningFrames is not changed here.
                if(weather == 2 && lightningFrames > 0 && lightningFrames % 2 == 0)
                {
                    fillRectColor(g, 0, 0, screenWidth, screenHeight, 16777215);
                }
            }
            if(bannerTimer > 0)
            {
                // sizes are 16.16 fixed point
                int fullSize = (min(screenWidth, screenHeight) << 16) / 3;
                // 11796480 equals 180 << 16, so bannerTimer 1000 passes 180 << 16 to sinFixed and
                // 500 passes 90 << 16. The sine result then scales the one-third size.
                int size = mulFixed(sinFixed((int)((11796480L * bannerTimer) / 1000L)), fullSize);
                bannerHeight = size;
                bannerWidth = size;
                if(bannerShape >= 4)
                {
                    // From bannerShape 4 on, the box is 8/3 as wide and 6/10 as tall. For example,
                    // size = 80 << 16 gives a width of about 213 pixels and a height of 48 pixels,
                    // both in 16.16.
                    bannerWidth = (size << 3) / 3;
                    bannerHeight = size * 6 / 10;
                }
                kindTotalJ = 0;
                kindTotalI = 0;
                // bannerLeft and bannerTop are the left and top offsets that centre the box. For a width
                // of about 213 pixels on a 240-pixel screen, bannerLeft is about 13 pixels in 16.16.
                bannerLeft = ((screenWidth << 16) - bannerWidth) / 2;
                bannerTop = ((screenHeight << 16) - bannerHeight) / 2;
                // bannerShape picks the set of rectangles to draw. Their coordinates lie between 0
                // and 65536, which is 0 to 1.0 in 16.16, and a bannerShape above 6 draws none.
                int shape = bannerShape;
                if(shape == 0)
                {
                    fillBannerRect(g, 0, 0, 65536, 13107);
                    fillBannerRect(g, 10922, 26214, 54613, 13107);
                    fillBannerRect(g, 0, 52428, 65536, 13107);
                    fillBannerRect(g, 49152, 0, 16384, 65536);
                } else
                if(shape == 1)
                {
                    fillBannerRect(g, 0, 0, 65536, 13107);
                    fillBannerRect(g, 0, 26214, 65536, 13107);
                    fillBannerRect(g, 0, 52428, 65536, 13107);
                    fillBannerRect(g, 49152, 0, 16384, 32768);
                    fillBannerRect(g, 0, 32768, 16384, 32768);
                } else
                if(shape == 2)
                {
                    fillBannerRect(g, 24576, 0, 16384, 65536);
                    fillBannerRect(g, 16384, 0, 16384, 13107);
                } else
                if(shape == 3)
                {
                    fillBannerRect(g, 16384, 0, 32768, 49152);
                    fillBannerRect(g, 16384, 57344, 32768, 8192);
                } else
                if(shape == 4)
                {
                    fillBannerRect(g, 0, 0, 3276, 65536);
                    fillBannerRect(g, 0, 52428, 13107, 13107);
                    fillBannerRect(g, 14563, 0, 3276, 65536);
                    fillBannerRect(g, 24393, 0, 3276, 65536);
                    fillBannerRect(g, 14563, 0, 13107, 13107);
                    fillBannerRect(g, 14563, 26214, 13107, 13107);
                    fillBannerRect(g, 29127, 0, 3276, 65536);
                    fillBannerRect(g, 29127 + 9830, 0, 3276, 39321);
                    fillBannerRect(g, 29127, 0, 13107, 10922);
                    fillBannerRect(g, 29127, 26214, 13107, 13107);
                    fillBannerRect(g, 50972, 0, 13107, 13107);
                    fillBannerRect(g, 50972 + 2184, 26214, 10922, 13107);
                    fillBannerRect(g, 50972, 52428, 13107, 13107);
                    fillBannerRect(g, 50972 + 9830, 0, 3276, 65536);
                } else
                if(shape == 5)
                {
                    fillBannerRect(g, 0, 0, 3276, 65536);
                    fillBannerRect(g, 0, 52428, 13107, 13107);
                    fillBannerRect(g, 14563, 0, 3276, 65536);
                    fillBannerRect(g, 24393, 0, 3276, 65536);
                    fillBannerRect(g, 14563, 0, 13107, 13107);
                    fillBannerRect(g, 14563, 26214, 13107, 13107);
                    fillBannerRect(g, 29127, 0, 3276, 65536);
                    fillBannerRect(g, 29127 + 9830, 0, 3276, 39321);
                    fillBannerRect(g, 29127, 0, 13107, 10922);
                    fillBannerRect(g, 29127, 26214, 13107, 13107);
                    fillBannerRect(g, 50972, 0, 13107, 13107);
                    fillBannerRect(g, 50972, 26214, 13107, 13107);
                    fillBannerRect(g, 50972, 52428, 13107, 13107);
                    fillBannerRect(g, 50972 + 9830, 0, 3276, 32768);
                    fillBannerRect(g, 50972, 32768, 3276, 32768);
                } else
                if(shape == 6)
                {
                    fillBannerRect(g, 0, 0, 3276, 65536);
                    fillBannerRect(g, 0, 52428, 13107, 13107);
                    fillBannerRect(g, 14563, 0, 3276, 65536);
                    fillBannerRect(g, 24393, 0, 3276, 65536);
                    fillBannerRect(g, 14563, 0, 13107, 13107);
                    fillBannerRect(g, 14563, 26214, 13107, 13107);
                    fillBannerRect(g, 29127, 0, 3276, 65536);
                    fillBannerRect(g, 29127 + 9830, 0, 3276, 39321);
                    fillBannerRect(g, 29127, 0, 13107, 10922);
                    fillBannerRect(g, 29127, 26214, 13107, 13107);
                    fillBannerRect(g, 50972 + 4915, 0, 3276, 65536);
                    fillBannerRect(g, 50972 + 3276, 0, 3276, 13107);
                }
            }
            RaceCar player = playerCar();
            int font = ensureFontLoaded(77);
            drawImage(ensureImageLoaded(10), g, 0, 1, Graphics.TOP | Graphics.LEFT);
            // Shows player.raceRank + 1 padded to two digits.
            drawString(font, g, padLeft(Integer.toString(player.raceRank + 1), 2, '0'), 4, 10, Graphics.TOP | Graphics.LEFT);
            if(lapCount > 1)
            {
                // The lap image holds two halves side by side. raceMode 1 shows the right half,
                // and every other mode shows the left half.
                int lapImage = ensureImageLoaded(8);
                int lapW = getImageWidth(lapImage) / 2;
                int sx = screenWidth - lapW;
                drawImageRegion(lapImage, g, raceMode == 1 ? lapW : 0, 0, lapW, getImageHeight(lapImage), sx, 1, Graphics.TOP | Graphics.LEFT);
                if(raceMode == 1)
                {
                    // In raceMode 1 the number shown is player.lapsDone, followed by three small bars.
                    // The first player.lapQuarters bars use the first colour.
                    int lap = min(player.lapsDone + 1, lapCount);
                    if(raceMode == 1)
                    {
                        lap = player.lapsDone;
                    }
                    drawString(font, g, Integer.toString(lap), sx + 36, 10, Graphics.TOP | Graphics.RIGHT);
                    sx += 2;
                    for(int i = 0; i < 3; i++)
                    {
                        fillRectColor(g, sx, 23, 12, 3, i < player.lapQuarters ? 16377897 : 4866605);
                        sx += 13;
                    }

                } else
                {
                    // Shows the current count, capped at lapCount, next to the total. For example,
                    // player.lapsDone 3 with lapCount 3 still shows 3.
                    drawString(font, g, Integer.toString(min(player.lapsDone + 1, lapCount)), sx + 7, 10, Graphics.TOP | Graphics.LEFT);
                    drawString(font, g, Integer.toString(lapCount), sx + 25, 10, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Shows player.timeLeft in raceMode 1. Otherwise it shows the lap time, or raceTime while
            // the lap time is still 0.
            String timeText = formatTime(raceMode == 1 ? player.timeLeft : player.finishTime != 0 ? player.finishTime : raceTime);
            int textW = getTextWidth(font, timeText);
            int badgeH = fontLineHeight(font) + 6;
            // prefixW is the width of the '*' prefix plus a per-font extra taken from fontInfo. The badge
            // is centred on a 240-pixel width and spans the text, the prefix and 8 pixels of
            // padding.
            int prefixW = charWidth(font, '*') + fontInfo[font + 3];
            int sx = (screenWidth - textW) / 2 - prefixW - 4;
            int badgeW = textW + (prefixW + 8);
            drawRectColor(g, sx + 1, 7, badgeW - 3, badgeH - 1, badgeColor);
            fillRectColor(g, sx, 8, badgeW, badgeH - 2, badgeColor);
            drawString(font, g, (new StringBuffer()).append('*').append(timeText).toString(), sx + 4, 10, Graphics.TOP | Graphics.LEFT);
            int speed = getSpeed(player.speed);
            int speedImage = ensureImageLoaded(11);
            int speedW = getImageWidth(speedImage) / 2;
            int speedH = getImageHeight(speedImage);
            int speedY = screenHeight - speedH - 1;
            drawImageRegion(speedImage, g, player.boosting ? speedW : 0, 0, speedW, speedH, screenWidth - speedW, speedY, Graphics.TOP | Graphics.LEFT);
            // speed * 300 is treated as 16.16, and its integer part is shown. The sign is written
            // separately because the division works on the absolute value. For example, speed
            // 32768 shows 150 and speed -32768 shows -150.
            int kilometerPerHour = speed * 300;
            StringBuffer s = new StringBuffer();
            if(kilometerPerHour < 0)
            {
                s.append('-');
            }
            s.append(Math.abs(kilometerPerHour) / 65536);
            drawString(font, g, padLeft(s.toString(), 3, '0'), 236, speedY + 3, Graphics.TOP | Graphics.RIGHT);
            int hpImage = ensureImageLoaded(9);
            int hpW = getImageWidth(hpImage);
            int hpRowH = getImageHeight(hpImage) / 2;
            // The fill width runs from 2 to 42 pixels in proportion to player.boostFuel. For example, 50 of
            // 100 gives 22. The max(1, ...) keeps a player.maxBoostFuel of 0 from dividing by zero.
            int hpFillWidth = 2 + (40 * player.boostFuel) / max(1, player.maxBoostFuel);
            if(hpFillWidth > 0)
            {
                int hpX = screenWidth - hpW;
                // The health image stacks a frame row above a fill row. Both rows are drawn at the
                // same spot, just above the speed image, and the fill row is cropped to
                // hpFillWidth.
                int hpY = speedY - (hpRowH + 1);
                drawImageRegion(hpImage, g, 0, 0, hpW, hpRowH, hpX, hpY, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(hpImage, g, 0, hpRowH, hpFillWidth, hpRowH, hpX, hpY, Graphics.TOP | Graphics.LEFT);
            }
            if(messageTime > 0)
            {
                drawString(ensureFontLoaded(75), g, messageText, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        }

        case 2:
        {
            drawBackground(g);
            if(showLogo)
            {
                drawImage(ensureImageLoaded(4), g, screenWidth / 2, 26, Graphics.TOP | Graphics.HCENTER);
            }
            if(panelTitle != null)
            {
                int font = ensureFontLoaded(75);
                int arrowTile = ensureTileLoaded(34);
                // With titleStyle 0 there is an 8-pixel margin on each side. With titleStyle 1 the
                // margin also leaves room for an arrow tile, and the arrows are drawn beside the
                // panel.
                int sx = 8 + (titleStyle == 0 ? 0 : getTileWidth(arrowTile));
                int available = screenWidth - (sx << 1);
                // The panel is as wide as the title plus six spaces, but no wider than the space
                // left. For example, sx 8 leaves 224 pixels.
                int cellW = min(available, getTextWidth(font, (new StringBuffer()).append(panelTitle).append("      ").toString()));
                drawPlainBox(g, sx + (available - cellW) / 2, 4, cellW, getTitleHeight());
                drawCenteredText(g, font, panelTitle, 7, cellW - getTextWidth(font, "  "), titleTextTime);
                if(titleStyle == 1)
                {
                    int ty = 4 + getTitleHeight() / 2;
                    int cx = (screenWidth - cellW) / 2;
                    drawArrow(0, g, cx, ty, Graphics.RIGHT | Graphics.VCENTER);
                    drawArrow(1, g, cx + cellW, ty, Graphics.LEFT | Graphics.VCENTER);
                }
            }
            // The overlay is drawn before the soft keys, so the keys stay on top of it.
            if(panelChildren[state] != -1)
            {
                drawScreen(panelChildren[state], g);
            }
            if(panelSoftKeys[state][0] != -1)
            {
                drawSoftKey(g, panelSoftKeys[state][0], Graphics.LEFT);
            }
            if(panelSoftKeys[state][1] != -1)
            {
                drawSoftKey(g, panelSoftKeys[state][1], Graphics.RIGHT);
            }
            break;
        }

        case 3:
        {
            boolean hasPages = pageTitles != null && pageTitles.length > 1;
            int barH = textBlockHeight + 6;
            // Centres a bar textBlockHeight + 6 pixels high inside the area between the top inset and
            // the bottom limit.
            int ty = getTopInset() + (getContentHeight() - barH) / 2 + 3;
            // textScroll is a field shared with the paged view, so it is set just before each
            // drawTextBlock call.
            textScroll = pageTextScroll;
            drawTextBlock(g, 14, ty);
            if(pageOverflows)
            {
                // The thumb position and size are proportional to the scroll position and the
                // visible fraction. For example, content 300, visible 100, offset 50 and spacing
                // 60 give top 10 and bottom 30. max(1, ...) keeps the thumb at least one pixel
                // tall.
                int thumbTop = pageScroll * textBlockHeight / getContentLength();
                int thumbBottom = (pageScroll + getVisibleLength()) * textBlockHeight / getContentLength();
                int barX = 14 + textBlockWidth + 6;
                int height = textBlockHeight;
                int thumbH = max(1, thumbBottom - thumbTop);
                drawRectColor(g, barX, ty, 3, height - 1, 16274968);
                fillRectColor(g, barX + 1, ty - 1, 2, height + 2, 16609572);
                fillRectColor(g, barX + 1, ty + thumbTop, 2, thumbH, 16777215);
            }
            // The page soft key (label 14) appears only when more than one page exists and isBusy
            // reports false.
            if(!isBusy() && hasPages)
            {
                drawSoftKey(g, 14, Graphics.LEFT);
            }
            break;
        }

        case 4:
        {
            int menuFont = ensureFontLoaded(75);
            int iconID = carImages[carImageIndex];
            int iconH = 86;
            // Splits the space left after the 86-pixel icon area and the option rows into three
            // equal gaps. Each option row takes the font height plus borderColors[0].length pixels.
            int spacing = (getContentHeight() - iconH - getVisibleRows() * (fontLineHeight(menuFont) + borderColors[0].length)) / 3;
            int iconTop = getTopInset() + spacing;
            drawImage(iconID, g, screenWidth / 2, iconTop + (iconH - getImageHeight(iconID)) / 2, Graphics.TOP | Graphics.HCENTER);
            drawListMenu(carList, g, iconTop + (spacing + iconH - 6));
            break;
        }

        case 5:
        {
            drawRaceSetup(g);
            break;
        }

        case 6:
        {
            drawListMenu(state, g, -1);
            break;
        }

        case 7:
        {
            drawUpgradeBoard(g);
            break;
        }

        case 8:
        {
            drawRaceResults(g);
            break;
        }

        case 9:
        {
            // The progress fill runs from 0 to 210 pixels while eventsDone stays within
            // eventsTotal. For example, 30 of 60 gives 105, and a eventsTotal of 0 gives no
            // fill.
            int fillWidth = eventsTotal > 0 ? (eventsDone * 210) / eventsTotal : 0;
            if(loadingStyle == 1)
            {
                drawBackground(g);
                int fontH = fontLineHeight(ensureFontLoaded(75));
                // Rounds the font height up to an even number and adds 4. For example, a font
                // height of 15 gives a bar 20 high with 16 inner rows, split into two halves of 7
                // rows.
                int barH = fontH + fontH % 2 + 4;
                int baseY = screenHeight - softKeyBarHeight - barH;
                int innerHeight = barH - 4;
                fillRectColor(g, 10, baseY, 222, 2, 3355443);
                fillRectColor(g, 10, baseY + 2 + innerHeight, 222, 2, 3355443);
                fillRectColor(g, 9, baseY + 1, 2, barH - 2, 3355443);
                drawLineColor(g, 8, baseY + 2, 8, baseY + innerHeight + 1, 3355443);
                fillRectColor(g, 231, baseY + 1, 2, barH - 2, 3355443);
                drawLineColor(g, 233, baseY + 2, 233, baseY + innerHeight + 1, 3355443);
                if(fillWidth != 0)
                {
                    drawLineColor(g, 11, baseY + 2, fillWidth + 8 + 2, baseY + 2, 13386803);
                    drawLineColor(g, 11, baseY + innerHeight + 1, fillWidth + 8 + 2, baseY + innerHeight + 1, 16755302);
                    fillRectColor(g, 11, baseY + 3, fillWidth, innerHeight / 2 - 1, 16742178);
                    fillRectColor(g, 11, baseY + 2 + innerHeight / 2, fillWidth, innerHeight / 2 - 1, 16733457);
                    return;
                }
            } else
            if(loadingStyle == 0)
            {
                fillRectColor(g, 0, 0, screenWidth, screenHeight, 16777215);
                int img = ensureImageLoaded(3);
                int imgY = (screenHeight - getImageHeight(img)) / 2;
                drawImage(img, g, (screenWidth - getImageWidth(img)) / 2, imgY, Graphics.TOP | Graphics.LEFT);
                g.setColor(491968);
                g.drawLine(14, 297, 226, 297);
                g.drawLine(14, 306, 226, 306);
                g.drawLine(13, 298, 13, 305);
                g.drawLine(227, 298, 227, 305);
                g.drawLine(14, 298, 226, 298);
                g.drawLine(14, 298, 14, 305);
                g.setColor(7785976);
                g.drawLine(15, 305, 225, 305);
                g.drawLine(226, 299, 226, 305);
                g.setColor(173033);
                // The filled part starts at x 15 and is fillWidth + 1 wide, and the rest is filled
                // up to x 225. Together they always cover the 211-pixel inner track.
                g.fillRect(15, 299, fillWidth + 1, 6);
                g.setColor(16777215);
                g.fillRect(fillWidth + 15 + 1, 299, 210 - fillWidth, 6);
            }
            break;
        }

        case 10:
        {
            paintMenu(g);
            break;
        }

        case 11:
        {
            int contentH = getContentHeight();
            int centerY = getTopInset() + contentH / 2;
            int tileID = ensureTileLoaded(34);
            int arrowTileW = getTileWidth(tileID);
            int arrowY = centerY - getTileHeight(tileID) / 2;
            // The arrow tiles slide outward by up to 8 pixels, as leftArrowSlide and
            // rightArrowSlide run through lerpFixed.
            drawTile(tileID, g, 0, lerpFixed(0, -8, leftArrowSlide) + 16, arrowY);
            drawTile(tileID, g, 1, lerpFixed(0, 8, rightArrowSlide) + screenWidth - 16 - arrowTileW, arrowY);
            // Pages 0 to 2 show an image and return early. Only a page whose instructionImages entry is
            // -1 reaches the text below.
            if(instructionImages[instructionPage] != -1)
            {
                drawImage(ensureImageLoaded(instructionImages[instructionPage]), g, screenWidth / 2, centerY, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if(textLines == null)
            {
                int wrapHeight = getContentHeight() - 6;
                int arrowW = getTileWidth(ensureTileLoaded(34));
                // The text is wrapped once. If the wrapped content is longer than what fits,
                // instructionOverflows is set and the text is wrapped again 4 pixels narrower with format 4.
                setWrappedText(instructionText, 212 - (arrowW << 1) - 12, wrapHeight, 1);
                if(instructionOverflows = getVisibleLength() < getContentLength())
                {
                    setWrappedText(instructionText, 212 - (arrowW << 1) - 16, wrapHeight, 4);
                }
            }
            // The text block is at most contentH - 6 pixels tall, and textContentHeight can make it shorter.
            // It is centred vertically below the top inset.
            int blockH = min(contentH - 6, textContentHeight);
            int blockY = getTopInset() + (contentH - blockH) / 2;
            textScroll = instructionScroll;
            drawTextBlock(g, borderColors[0].length + 12 + arrowTileW, blockY);
            break;
        }

        default:
            break;
        }
    }

    /*
     * Draws and runs the game's menu screens: a scrolling list menu, a race results table, a track,
     * car and mode selection panel with sliding previews, and a stat upgrade board. All state is
     * static, so every screen reads and writes the same selection, scroll, panel and unlock fields.
     * List scrolling keeps a 16.16 fixed-point position, menuScroll. updateScroll eases it each frame
     * toward menuSelection << 16. The draw and key methods read the remaining gap through scrollDirection
     * to blend the highlight and to hold back confirm keys until the scroll settles.
     */

	private static void drawListMenu( int mode, Graphics g, int top )
	{
		// blend factor between the previous and the current selection while scrolling
		int offset;
		int blend;
		if ( ( offset = menuScroll - ( menuSelection << 16 ) ) < 0 )
		{
			blend = offset + 65536;
		}
		else
		{
			blend = 65536 - offset;
		}
		// Settled, previous equals current; while scrolling it is the neighbour being left, e.g.
		// menuSelection 3 scrolling down gives previous 2.
		int previous = wrapValue( menuSelection - scrollDirection(), 0, menuOptionIds.length );
		int first = menuTop;
		int rows = getVisibleRows();
		int current = wrapValue( menuSelection, 0, menuOptionIds.length );
		int[] links = menuLinks;
		int hasIcon = menuOptionIds[previous] != -1 ? 1 : 0;

		int activeFont;
		int rowHeight = fontLineHeight( activeFont = ensureFontLoaded( 75 ) );
		int font = ensureFontLoaded( 76 );
		// Each visible row takes rowHeight plus 6 pixels, the frame offset above and below it.
		int totalHeight = rows * rowHeight + rows * 6;
		int arrows = ensureTileLoaded( 34 );
		int arrowTextWidth = 212 - 2 * getTileWidth( arrows );
		int[] widths;
		int n = ( widths = new int[menuRows.length] ).length;
		while ( --n >= 0 )
		{
			// Rows with a side link leave room for the two arrow tiles, so their text is clipped
			// to the narrower width.
			widths[n] = min( links != null && links[n] != -1 ? arrowTextWidth : 212, getTextWidth( activeFont, menuRows[n] ) );
		}
		if ( top == -1 )
		{
			// Passing -1 as top centres the whole list vertically between the top inset and the
			// bottom limit.
			top = getTopInset() + ( getContentHeight() - totalHeight ) / 2 + borderColors[0].length;
		}
		int previousY = top;
		// Starts below the last row, so a current row outside the visible window places the box
		// off the list.
		int currentY = top + borderColors[0].length + rows * ( rowHeight + borderColors[0].length );
		for ( int row = first; row < first + rows; row++ )
		{
			int index = wrapValue( row, 0, menuRows.length );
			int rowFont = font;
			if ( index == previous )
			{
				// The previous row gets the active font only when the selection has an icon and no
				// fade is running.
				if ( !isFadeActive() && hasIcon != 0 )
				{
					rowFont = activeFont;
				}
				previousY = top;
			}
			if ( index == current )
			{
				currentY = top;
			}
			int textY = top + borderColors[0].length;
			// Only the previous row gets menuTextTime, so only it animates its text; the others
			// pass -1.
			drawCenteredText( g, rowFont, menuRows[index], textY, widths[index], index == previous ? menuTextTime : -1 );
			top = textY + rowHeight;
		}
		// Example: scroll 1.5 rows toward selection 2 gives offset -32768 and blend 32768, half
		// way between the two rows' y.
		int boxY = lerpFixed( previousY, currentY, blend );
		if ( rows == 1 )
		{
			// With one visible row both rows share the same top, so the lower of the two y values
			// is used instead of blending.
			boxY = min( previousY, currentY );
		}
		int boxW = lerpFixed( widths[previous] + 12, widths[current] + 12, blend );
		selectionCenterY = boxY + selectionHeight / 2;
		selectionWidth = boxW;
		if ( !isFadeActive() )
		{
			// The box is centred on x 120 and is as wide as the blended text width plus 12.
			drawPlainBox( g, screenWidth / 2 - boxW / 2, boxY, boxW, rowHeight + 2 * borderColors[0].length );
			if ( links != null && links[current] != -1 )
			{
				int arrowY = boxY + ( rowHeight + 2 * borderColors[0].length - getTileHeight( arrows ) ) / 2;
				drawTile( arrows, g, 0, screenWidth / 2 - boxW / 2 - getTileWidth( arrows ), arrowY );
				drawTile( arrows, g, 1, screenWidth / 2 + boxW / 2, arrowY );
			}
		}
		int iconId;
		if ( ( iconId = menuOptionIds[wrapValue( menuSelection, 0, menuOptionIds.length )] ) != -1 )
		{
			drawSoftKey( g, iconId, Graphics.LEFT );
		}
	}

	private static void handleListKey( int mode, int eventType )
	{
		// Confirm and link actions are taken only once the scroll has settled; up and down moves
		// are taken at any time.
		int eventAction = GameScreen.toKeyMask( eventType );

		if ( scrollDirection() == 0 )
		{
			if ( eventAction == 16 )
			{
				// Action 16 confirms the current row; action 8 confirms only if the row has a
				// link, and action 4 applies the link id.
				confirmSelection( mode, 0 );
			}
			else if ( menuLinks != null )
			{
				int id = menuLinks[wrapValue( menuSelection, 0, menuOptionIds.length )];

				if ( eventAction == 8 && id != -1 )
				{
					confirmSelection( mode, 0 );
				}
				else if ( eventAction == 4 )
				{
					applyOption( mode, id );
				}
			}
		}

		if ( eventAction == 1 )
		{
			// Action 1 moves up one row and returns at once, so a single call never moves both
			// ways.
			setSelection( menuSelection - 1 );
			return;
		}
		if ( eventAction == 2 )
		{
			setSelection( menuSelection + 1 );
		}
	}

	private static boolean confirmSelection( int mode, int type )
	{
		if ( type == 0 )
		{
			// The current row's menuOptionIds entry serves as the option id; any type other than 0
			// applies nothing and returns false.
			applyOption( mode, menuOptionIds[wrapValue( menuSelection, 0, menuOptionIds.length )] );
			return true;
		}

		return false;
	}

	// 1 while scrolling down towards the selection, -1 while scrolling up, 0 when settled
	private static int scrollDirection()
	{
		int scrollState;
		if ( ( scrollState = menuScroll - ( menuSelection << 16 ) ) < 0 )
		{
			return 1;
		}
		if ( scrollState > 0 )
		{
			return -1;
		}
		return 0;
	}

	private static void updateScroll( int mode )
	{
		// Speed is 262144 per second, four rows a second in 16.16; with a 50 ms delta each step is
		// 13107, about a fifth of a row.
		if ( scrollDirection() != 0 )
		{
			if ( scrollDirection() == 1 )
			{
				// If the advanced position falls between the target and one step past it, it snaps
				// to the target so it cannot overshoot.
				if ( isBetweenUnordered( menuScroll += 262144 * GameScreen.elapsed() / 1000, menuSelection << 16, ( menuSelection << 16 ) + 262144 * GameScreen.elapsed() / 1000 ) )
				{
					menuScroll = menuSelection << 16;
				}

				if ( getVisibleRows() == 1 )
				{
					menuTop = menuScroll >> 16;
				}
				else
				{
					// Keeps the scrolling row at most rows - 2 below menuTop, leaving one row of
					// look-ahead at the bottom.
					while ( menuScroll > ( menuTop + getVisibleRows() - 2 ) << 16 )
					{
						menuTop++;
					}
				}
			}
			else if ( scrollDirection() == -1 )
			{
				if ( isBetweenUnordered( menuScroll -= 262144 * GameScreen.elapsed() / 1000, ( menuSelection << 16 ) - 262144 * GameScreen.elapsed() / 1000, menuSelection << 16 ) )
				{
					menuScroll = menuSelection << 16;
				}

				if ( getVisibleRows() == 1 )
				{
					menuTop = menuScroll >> 16;
				}
				else
				{
					// Keeps the scrolling row at least one below menuTop, leaving one row of
					// look-ahead at the top.
					while ( menuScroll >> 16 < menuTop + 1 )
					{
						menuTop--;
					}
				}
			}
		}

		if ( !isEffectVisible( 1 ) )
		{
			// Text animation time pauses while effect 1 is visible.
			menuTextTime += GameScreen.elapsed();
		}
	}

	private static int allocTitledMenu( int menuId, String title )
	{
		// Clears the new panel, then sets the message with kind 0.
		int id = allocMenu( menuId );
		setMessage( title, 0 );
		return id;
	}

	private static int allocMenu( int menuId )
	{
		// allocMenu resets both links, the child panel and the message, so the caller has to add
		// options after it.
		int panelNo = allocPanel( 2 );
		panelSoftKeys[panelNo][1] = -1;
		panelSoftKeys[panelNo][0] = -1;
		panelChildren[panelNo] = -1;
		panelTitle = null;
		showLogo = true;
		// The panel number doubles as an index into panelMenuIds, so it must stay below 9.
		panelMenuIds[panelNo] = menuId;
		return panelNo;
	}

	private static void setMessage( String text, int kind )
	{
		panelTitle = text;
		titleStyle = kind;
	}

	private static boolean titledPanelKey( int panel, int key )
	{
		// Keys are dropped during a fade, but the method still returns true, so callers always see
		// the key as taken.
		if ( !isFadeActive() )
		{
			// The child panel gets the key first; only if it does not take it does the panel
			// follow its own link for that key.
			if ( panelChildren[panel] != -1 && onSoftKey( panelChildren[panel], key ) )
			{
				return true;
			}
			if ( panelSoftKeys[panel][key] != -1 )
			{
				applyOption( panel, panelSoftKeys[panel][key] );
			}
		}

		return true;
	}

	private static void setSoftKey( int panel, int key, int id )
	{
		panelSoftKeys[panel][key] = id;
	}

	private static void setChildPanel( int panel, int child )
	{
		if ( panelChildren[panel] != -1 )
		{
			// A previous child is released before it is replaced; passing -1 just detaches and
			// releases the old one.
			releasePanel( panelChildren[panel] );
			panelChildren[panel] = -1;
		}
		panelChildren[panel] = child;
	}

	private static void drawRaceResults( Graphics g )
	{
		int fontSmall = ensureFontLoaded( 75 );
		int fontSmallActive = ensureFontLoaded( 76 );
		int textHeight = fontLineHeight( fontSmall );
		int tileId;
		int iconW = getTileWidth( tileId = ensureTileLoaded( 35 ) );
		int track = resultTrack;
		// Selects the preview for this race, e.g. resultMode 1 on track 4 gives 13.
		int race = resultMode * 9 + track;
		int y = getTopInset() + 3;

		if ( resultStyle == 0 )
		{
			drawOptionBar( g, y, resultRaceIds, resultPlaces, resultRace );
		}

		// Height of the results block: one text row per racer, 6 pixels padding and the frame
		// offset top and bottom.
		int blockH = racers.length * textHeight + 6 + 2 * borderColors[0].length;
		int imgID;
		int imgHeight = getImageHeight( imgID = ensureImageLoaded( 12 + resultTrack / 3 ) );
		int spare;

		// With room for the full track picture it sits a third of the way into the spare space;
		// otherwise a 78-pixel strip is drawn if that fits.
		if ( ( spare = getContentHeight() + getTopInset() - blockH - y - imgHeight - 2 * borderColors[0].length ) > 0 )
		{
			int imageY = drawGradientBand( g, 0, y + spare / 3, screenWidth, 0 );
			drawImage( imgID, g, 0, imageY, Graphics.TOP | Graphics.LEFT );
			drawTileRow( g, false, race, imageY, imgHeight, 0, false );
			y = drawBandBottom( g, 0, imageY + imgHeight, screenWidth, 0 );
		}
		else
		{
			int space;
			if ( ( space = getContentHeight() + getTopInset() - blockH - y - 78 ) > 0 )
			{
				y += space / 3;
				drawTileRow( g, false, race, y, 78, 0, true );
				y += 78;
			}
		}

		// Centres the results block in the space left below the picture.
		int rowY = drawGradientBand( g, 0, y + ( getTopInset() + getContentHeight() - y - blockH ) / 2, screenWidth, 0 );
		fillRectColor( g, 0, rowY, screenWidth, blockH - 2 * borderColors[0].length, 0 );

		int w = getTextWidth( fontSmall, "0. 00:00:00" );

		if ( resultMode == 1 )
		{
			w = getTextWidth( fontSmall, "0. LAP 0 " ) + 39;
		}

		int textWidth = w;
		if ( resultStyle == 0 )
		{
			// While resultStyle is 0 each row also reserves room for two icon tiles to the right
			// of the text.
			w = textWidth + ( iconW << 1 );
		}
		rowY += 3;
		int iconSlot = -1;

		for ( int i = 0; i < racers.length; i++ )
		{
			int x = ( screenWidth - w ) / 2;
			int font = fontSmallActive;
			int iconShift = 0;

			if ( i == resultPlayerRow )
			{
				if ( resultStyle != 2 )
				{
					font = fontSmall;
					// The player's row gets the other font and, unless resultStyle is 2, takes
					// its icons eight entries further into resultIcons.
					iconShift = resultIcons.length / 2;
				}
				else
				{
					font = fontSmall;
				}
			}

			int textX = x + getTextWidth( fontSmall, "0. " );
			drawString( font, g, ( i + 1 ) + ". ", textX, rowY, Graphics.TOP | Graphics.RIGHT );

			if ( resultMode == 1 )
			{
				drawString( font, g, "LAP " + ( resultValues[i] >> 8 ), textX, rowY, Graphics.TOP | Graphics.LEFT );
				int barX = x + textWidth + 1;
				int bar = 3;
				// Three 12-pixel bars are drawn right to left, 13 pixels apart; bar n is lit when
				// n is below the low byte, so 0x0502 shows LAP 5 with the two left bars lit.
				while ( --bar >= 0 )
				{
					barX -= 13;
					fillRectColor( g, barX, rowY + ( textHeight - 3 ) / 2, 12, 3, bar < ( resultValues[i] & 0xff ) ? 16377897 : 4866605 );
				}
			}
			else if ( resultMode == 4 )
			{
				// In race type 4 only the winner's row shows a time; every other row shows
				// strings[92].
				drawString( font, g, i == 0 ? formatTime( resultValues[i] ) : strings[92], textX, rowY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				// A zero or negative result shows dashes in place of a time.
				drawString( font, g, resultValues[i] > 0 ? formatTime( resultValues[i] ) : "--:--:--", textX, rowY, Graphics.TOP | Graphics.LEFT );
			}

			int iconLeft = x + ( textWidth + 6 );

			if ( resultStyle == 0 )
			{
				// iconSlot advances by two per racer, so racer i tests entries 2i and 2i+1 but draws
				// them with the player's shift added.
				if ( resultIcons[++iconSlot] != -1 )
				{
					drawTile( tileId, g, resultIcons[iconSlot + iconShift], iconLeft, rowY - ( getTileHeight( tileId ) - textHeight ) / 2 );
				}

				int nextX = iconLeft + iconW;

				if ( resultIcons[++iconSlot] != -1 )
				{
					drawTile( tileId, g, resultIcons[iconSlot + iconShift], nextX, rowY - ( getTileHeight( tileId ) - textHeight ) / 2 );
				}
			}

			rowY += textHeight;
		}

		rowY += 3;
		drawBandBottom( g, 0, rowY, screenWidth, 0 );
	}

	private static int createTextPanelLeft( String text )
	{
		// Opens a one-page text panel with format 4 and returns its panel number.
		return createTextPanel( null, new String[] { text }, 4 );
	}

	private static int createTextPanelCentered( String text, int kind )
	{
		// Same as createTextPanelLeft with format 1; kind is not used.
		return createTextPanel( null, new String[] { text }, 1 );
	}

	private static int createTextPanel( String[] titles, String[] texts, int format )
	{
		// Titles, texts and format live in shared static fields, so a newer text panel replaces
		// the content of an older one.
		int panelNo = allocPanel( 3 );
		pageTitles = titles;
		pageTexts = texts;
		pageAlign = format;
		return panelNo;
	}

	private static final int wrapWidth( boolean wide )
	{
		if ( wide )
		{
			// Ten pixels narrower than the normal width of 212.
			return 202;
		}
		return 212;
	}

	private static void showPage( int page )
	{
		currentPage = page;

		if ( pageTitles != null && pageTitles.length > 1 )
		{
			// Multi-page text shows the page title with its position, e.g. "Title 2/5" on the
			// second of five pages.
			setMessage( pageTitles[currentPage] + " " + ( currentPage + 1 ) + "/" + pageTitles.length, 1 );
		}

		pageTextScroll = 0;
		pageScroll = 0;
		int lineH = fontLineHeight( ensureFontLoaded( 75 ) );
		int space = getContentHeight() - 6;
		// Rounds the space down to whole rows: a 300-pixel space with 14-pixel rows gives 294.
		int pageHeight = space - space % lineH;
		String text;
		setWrappedText( text = pageTexts[page], wrapWidth( false ), pageHeight, pageAlign );

		// text too long for one page: wrap narrower to leave room for the scroll bar
		if ( pageOverflows = getVisibleLength() < getContentLength() )
		{
			setWrappedText( text, wrapWidth( true ), pageHeight, pageAlign );
		}
	}

	private static void checkUnlocks()
	{
		// Each locked selection steps back to the nearest unlocked entry, so at least one entry of
		// each kind must be unlocked or the search never ends.
		if ( !quickTracksOpen[quickTrack] )
		{
			selectPrevTrack( false );
		}

		if ( !quickWeathersOpen[quickWeather] )
		{
			selectPrevWeather( false );
		}

		if ( !quickModesOpen[quickMode] )
		{
			selectPrevMode( false );
		}
	}

	private static void buildOptionsMenu()
	{
		// The header shows the current mode and track; locked items show lockedName in place
		// of their names.
		setMessage( modeName( quickMode ) + ": " + trackName( quickTrack ), 0 );
		String[] rows = {
			strings[93],
			formatText( strings[94], quickTracksOpen[quickTrack] ? trackName( quickTrack ) : lockedName( quickTrack ) ),
			formatText( strings[95], quickWeathersOpen[quickWeather] ? weatherName( quickWeather ) : lockedName( quickWeather ) ),
			formatText( strings[96], quickModesOpen[quickMode] ? modeName( quickMode ) : lockedName( quickMode ) )
		};
		int[] ids = resizeIntArray( quickRowIds, quickRowIds.length );
		int[] links = resizeIntArray( quickRowLinks, quickRowLinks.length );
		// With a single car unlocked the car row gets no forward or back link, so it cannot be
		// cycled.
		if ( !lockedSelectable && countTrue( quickWeathersOpen ) == 1 )
		{
			ids[2] = -1;
			links[2] = -1;
		}
		setItems( rows, ids, links );
		if ( !lockedSelectable )
		{
			if ( countTrue( quickTracksOpen ) == 1 )
			{
				// The track row (160) and mode row (165) are removed entirely when only one of
				// each is unlocked.
				removeItem( 160 );
			}
			if ( countTrue( quickModesOpen ) == 1 )
			{
				removeItem( 165 );
			}
		}
	}

	private static void drawRaceSetup( Graphics g )
	{
		int iconTiles;
		int iconH = getTileHeight( iconTiles = ensureTileLoaded( 35 ) );
		int iconW = getTileWidth( iconTiles );
		int fontSmall = ensureFontLoaded( 75 );
		int track = quickTrack;
		// Combined index mode * 9 + track, used for the tile row and for trackRecords.
		int race = quickMode * 9 + track;
		int prevTrack = previousTrack;
		int prevRace = previousMode * 9 + prevTrack;
		int y = drawGradientBand( g, 0, getTopInset(), screenWidth, 0 );
		int picture;
		int h = getImageHeight( picture = ensureImageLoaded( 12 + quickTrack / 3 ) );
		int pictureW = max( screenWidth, getImageWidth( picture ) );
		boolean currentLocked = !quickTracksOpen[quickTrack];
		boolean previousLocked = !quickTracksOpen[previousTrack];
		int pictureX = 0;
		// Tracks share a picture per group of three, so the picture slides only when the group
		// changes or either track is locked: track 2 to 4 slides, 3 to 5 does not.
		if ( currentLocked || previousLocked || race % 9 / 3 != prevRace % 9 / 3 )
		{
			pictureX = lerpFixed( 0, -pictureW, trackSlide );
		}
		int rowX = lerpFixed( 0, -pictureW, modeSlide );
		drawTrackPicture( g, currentLocked ? 0 : -1, race, y, h, pictureX );
		// The outgoing view is drawn one width plus 2 pixels beside the incoming one, with the
		// 2-pixel black strips between them.
		drawTrackPicture( g, previousLocked ? 0 : -1, prevRace, y, h, pictureX + ( pictureX < 0 ? pictureW + 2 : -pictureW - 2 ) );
		fillRectColor( g, pictureX - 2, y, 2, h, 0 );
		fillRectColor( g, pictureX + pictureW, y, 2, h, 0 );
		drawTileRow( g, currentLocked, race, y, h, rowX, false );
		drawTileRow( g, previousLocked, prevRace, y, h, rowX + ( rowX < 0 ? pictureW + 2 : -pictureW - 2 ), false );
		int textY = drawBandBottom( g, 0, y + h, screenWidth, 0 );
		textY += 3;

		if ( showRecord )
		{
			int recordH = max( fontLineHeight( fontSmall ), iconH );
			if ( !currentLocked )
			{
				int best = trackRecords[race];
				// In mode 1 the record packs laps as value / 4 and lit bars as value % 4, e.g. 14
				// shows LAP 3 with two bars lit.
				if ( race / 9 == 1 )
				{
					int recordW = getTextWidth( fontSmall, "LAP 0 " ) + 39;
					int recordX = ( screenWidth - recordW ) / 2;
					drawString( fontSmall, g, "LAP " + ( best / 4 ), recordX, textY + recordH / 2, Graphics.LEFT | Graphics.VCENTER );
					int barX = recordX + ( recordW + 1 );
					int bar = 3;
					while ( --bar >= 0 )
					{
						barX -= 13;
						fillRectColor( g, barX, textY + ( recordH - 3 ) / 2, 12, 3, bar < best % 4 ? 16377897 : 4866605 );
					}
				}
				else
				{
					// Centres the tile and a time string of the same width as formatTime(0).
					int tileX = ( screenWidth - iconW - 6 - getTextWidth( fontSmall, formatTime( 0 ) ) ) / 2;
					drawTile( iconTiles, g, 7, tileX, textY + ( recordH - iconH ) / 2 );
					drawString( fontSmall, g, formatTime( best ), tileX + iconW + 6, textY + recordH / 2, Graphics.LEFT | Graphics.VCENTER );
				}
			}
			textY += recordH + 3;
		}

		int listTop;
		// Centres the list in the space below the record line.
		int listY = ( listTop = textY + borderColors[0].length ) + ( getContentHeight() - ( listTop - getTopInset() ) - getVisibleRows() * ( fontLineHeight( fontSmall ) + borderColors[0].length ) ) / 2;
		drawListMenu( quickList, g, listY );
	}

	private static final void selectPrevTrack( boolean ignoreLock )
	{
		previousTrack = quickTrack;
		previousMode = quickMode;

		// Both slides restart at 65536 and previousTrack and previousMode are kept so
		// drawRaceSetup can slide from the old view.
		trackSlide = 65536;
		modeSlide = 65536;

		do
		{
			// Wraps over 9 tracks, e.g. 0 steps to 8; ignoreLock true stops after one step.
			quickTrack = wrapValue( quickTrack - 1, 0, 9 );
		}
		while ( !quickTracksOpen[quickTrack] && !ignoreLock );
	}

	private static final void selectPrevWeather( boolean ignoreLock )
	{
		do
		{
			// Wraps over 3 cars; no slide is started.
			quickWeather = wrapValue( quickWeather - 1, 0, 3 );
		}
		while ( !quickWeathersOpen[quickWeather] && !ignoreLock );
	}

	private static final void selectPrevMode( boolean ignoreLock )
	{
		previousMode = quickMode;
		previousTrack = quickTrack;

		// Only the mode slide restarts, so the track picture stays put while the tile row slides.
		modeSlide = 65536;

		do
		{
			// Wraps over 5 modes.
			quickMode = wrapValue( quickMode - 1, 0, 5 );
		}
		while ( !quickModesOpen[quickMode] && !ignoreLock );
	}

	private static void selectStat( int stat )
	{
		// Limits the selection to the five stat bars, e.g. -1 gives 0 and 7 gives 4.
		selectedStat = clampValue( stat, 0, 4 );
	}

	private static void drawUpgradeBoard( Graphics g )
	{
		int fontSmall;
		int fontHeight = fontLineHeight( fontSmall = ensureFontLoaded( 75 ) );
		int tileId;
		int tileHeight = getTileHeight( tileId = ensureTileLoaded( 35 ) );
		int tileW = getTileWidth( tileId );
		int barImage;
		int barW = getImageWidth( barImage = ensureImageLoaded( 7 ) );
		int arrowTiles;
		int arrowW = getTileWidth( arrowTiles = ensureTileLoaded( 34 ) );
		int arrowH = getTileHeight( arrowTiles );
		int showCar = 1;
		int labelH = min( fontHeight, tileHeight );
		int car = upgradeCarImage;
		int desiredH;

		// without room for the car picture the board is drawn without it
		if ( ( desiredH = 3 + ( tileHeight << 1 ) + 89 + 24 + 6 + labelH + ( arrowH << 1 ) ) >= getContentHeight() )
		{
			desiredH -= 89;
			showCar = 0;
		}

		// Spare height goes to the bars and is rounded down to a multiple of 3, the height of one
		// bar segment.
		int ySpace = max( 0, ( getContentHeight() - desiredH ) / 3 * 3 );
		int rowY = getTopInset() + ( getContentHeight() - ( desiredH + ySpace ) ) / 2 + 3;

		int coinBoxW = tileW + 18 + getTextWidth( fontSmall, "000" );
		int coinBoxX = 232 - coinBoxW;
		drawTile( tileId, g, 8, coinBoxX + 6, rowY );
		// Coin count is right-aligned in a box at the top right whose width fits a tile and three
		// digits.
		drawString( fontSmall, g, Integer.toString( upgradeCoins ), coinBoxX + coinBoxW - 6, rowY + tileHeight / 2, Graphics.RIGHT | Graphics.VCENTER );
		drawBox( g, coinBoxX, rowY, coinBoxW, tileHeight, 1 );

		if ( showCar != 0 )
		{
			rowY += tileHeight;
			drawImage( car, g, screenWidth / 2, rowY + ( 89 - getImageHeight( car ) ) / 2, Graphics.TOP | Graphics.HCENTER );
			rowY += 89;
		}

		int barTop = rowY + ( labelH + arrowH );
		int gap;
		// Five columns with equal gaps of (240 - 5 tile widths) / 7; the first starts 8 pixels
		// past one gap.
		int columnX = ( gap = ( screenWidth - tileW * 5 ) / 7 ) + 8;

		for ( int i = 0; i < 5; i++ )
		{
			// Base bar height scales the car's stat over its range, e.g. ySpace 60, stat 5 above
			// minimum, range 10 gives 30 pixels, 10 segments.
			int statH = ySpace * ( RaceCar.typeStats[upgradeCarModel][i] - RaceCar.defaultStats[i] ) / statRanges[i];
			int baseH = statH - statH % 3;
			int barX = columnX + ( tileW - barW ) / 2;
			int barHeight = baseH + 24 + 6;
			int y = barTop + ySpace + 24 + 6 - barHeight;
			int filled = upgradeLevels[i];

			// the next affordable upgrade blinks on the selected bar
			if ( i == selectedStat && filled < 8 && upgradeCoins >= upgradeCosts[filled] && upgradeBlinkTime % 500 < 250 )
			{
				// The added segment shows for 250 ms of every 500 ms, only when the next level is
				// affordable.
				filled++;
			}

			// Segments fill from the top: 8 - filled empty ones, then filled ones, then the base
			// ones, 24 + baseH pixels in all inside the 5-pixel caps.
			int segmentY = y + 3;
			int q = 8 - filled;
			while ( --q >= 0 )
			{
				drawImageRegion( barImage, g, 0, 13, barW, 3, barX, segmentY, Graphics.TOP | Graphics.LEFT );
				segmentY += 3;
			}
			q = filled;
			while ( --q >= 0 )
			{
				drawImageRegion( barImage, g, 0, 10, barW, 3, barX, segmentY, Graphics.TOP | Graphics.LEFT );
				segmentY += 3;
			}
			q = baseH / 3;
			while ( --q >= 0 )
			{
				drawImageRegion( barImage, g, 0, 16, barW, 3, barX, segmentY, Graphics.TOP | Graphics.LEFT );
				segmentY += 3;
			}

			int top = y;
			drawImageRegion( barImage, g, 0, 0, barW, 5, barX, y, Graphics.TOP | Graphics.LEFT );
			y += 5;
			// Side lines span the bar less its two 5-pixel caps, so caps and sides make up
			// barHeight exactly.
			int sideHeight = barHeight - 10;
			fillRectColor( g, barX, y, 2, sideHeight, 3355443 );
			fillRectColor( g, barX + barW - 2, y, 2, sideHeight, 3355443 );
			int bottomY = y + sideHeight;
			drawImageRegion( barImage, g, 0, 5, barW, 5, barX, bottomY, Graphics.TOP | Graphics.LEFT );
			bottomY += 8;
			drawTile( tileId, g, i, columnX, bottomY + arrowH );

			if ( i == selectedStat )
			{
				String costText = "-";
				if ( upgradeLevels[i] < 8 )
				{
					// Shows the next upgrade's cost, or "-" once the stat reaches level 8.
					costText = "+" + upgradeCosts[upgradeLevels[i]];
				}
				drawTile( tileId, g, 5, columnX + tileW / 2, top - arrowH - ( labelH + tileHeight ) / 2 );
				drawString( fontSmall, g, costText, columnX + tileW / 2, top - arrowH - ( labelH + fontHeight ) / 2, Graphics.TOP | Graphics.RIGHT );
				drawPlainBox( g, barX - 1, top, barW + 2, barHeight );
				if ( upgradeLevels[i] < 8 && upgradeCoins >= upgradeCosts[upgradeLevels[i]] )
				{
					// The up arrow shows only when an upgrade is possible and affordable; the down
					// arrow only above level 0.
					drawTile( arrowTiles, g, 2, columnX + ( tileW - arrowW ) / 2, top - arrowH );
				}
				if ( upgradeLevels[i] > 0 )
				{
					drawTile( arrowTiles, g, 3, columnX + ( tileW - arrowW ) / 2, bottomY );
				}
			}

			columnX += tileW + gap;
		}
	}

	public static final void showBanner( int shape )
	{
		bannerShape = shape;
		// Each new target restarts the timer at 1000.
		bannerTimer = 1000;
	}

	// fills the transformed rectangle in yellow
	private static final void fillBannerRect( Graphics g, int x, int y, int width, int height )
	{
		// Corners go through the 16.16 scale and translation and are shifted back to pixels; size
		// is far corner minus near corner, so it follows the scale.
		int x0 = mulFixed( bannerWidth, x ) + mulFixed( 0, y ) + bannerLeft >> 16;
		int y0 = mulFixed( 0, x ) + mulFixed( bannerHeight, y ) + bannerTop >> 16;
		fillRectColor( g, x0, y0, ( mulFixed( bannerWidth, x + width ) + mulFixed( 0, y + height ) + bannerLeft >> 16 ) - x0,
		 ( mulFixed( 0, x + width ) + mulFixed( bannerHeight, y + height ) + bannerTop >> 16 ) - y0, 16776960 );
	}

    /*
     * Keeps game state in static fields and changes it through a queue of integer commands. Routines
     * such as queueStartup and loadLevel append commands with pushCommand, and handleCommand runs each
     * one later, so loading and releasing resources happens in small separate steps. A command with
     * high bits set picks its action from those bits and passes the low 16 bits as its argument; small
     * values are whole commands of their own. Level loading runs in numbered stages that must run in
     * order, because later stages read fields that earlier stages set. Geometry helpers use 16.16
     * fixed point, where 65536 is 1.0.
     */

    /**
     * The inputs are in 16.16 map units, and one map unit is 24 pixels. The view's left and top
     * pixel go into cameraLeft and cameraTop, clamped so the view stays inside the map.
     * Example: width 240, inX = 10<<16 and mapWidth 20 give a centre at pixel 240 and a left edge
     * at 120, inside 0..240; cameraCenterX then becomes (120+120<<16)/24 = 10<<16 again.
     */
    private static final void setCameraPosition(final int inX, final int inY) {
        cameraTargetX = inX;
        cameraTargetY = inY;
        cameraLeft = (cameraTargetX * 24 >> 16) - screenWidth / 2;
        cameraLeft = clampValue(cameraLeft, 0, mapWidth * 24 - screenWidth);
        // The + binds tighter than <<, so this turns the clamped left edge plus half the screen
        // back into a 16.16 centre in map units.
        cameraCenterX = (cameraLeft + screenWidth / 2 << 16) / 24;
        // viewMinX and viewMinY sit a fixed 393216 and 502442 before the clamped centre.
        viewMinX = cameraCenterX - 393216;
        cameraTop = (cameraTargetY * 24 >> 16) - screenHeight / 2;
        cameraTop = clampValue(cameraTop, 0, mapHeight * 24 - screenHeight);
        cameraCenterY = (cameraTop + screenHeight / 2 << 16) / 24;
        viewMinY = cameraCenterY - 502442;
    }

    /**
     * Aims the camera at the player's position plus 20 frames of velocity, with the lead capped at
     * ±229376 on x and ±305834 on y. With a false moveNow only the target is stored, and
     * setCameraPosition is not called.
     */
    private static final void updateCamera(final boolean moveNow) {
        RaceCar player = followedCar;
        int targetX = player.posX + clampValue(20 * player.velX, -229376, 229376);
        int targetY = player.posY + clampValue(20 * player.velY, -305834, 305834);
        lookAheadX = targetX;
        lookAheadY = targetY;
        if (moveNow) {
            setCameraPosition(lookAheadX, lookAheadY);
        }
    }
    /**
     * A non-zero inEffect starts a fade in mode 1 that lasts inTimer ticks; inTimer must then be
     * non-zero, because fadeProgress() divides by fadeLength. A zero inEffect clears every fade field.
     */
    private static void startFade(final int inEffect, final int inTimer) {
        if (inEffect != 0) {
            fadeEffect = inEffect;
            fadeLength = inTimer;
            fadeTimeLeft = inTimer;
            fadeMode = 1;
        } else {
            fadeEffect = inEffect;
            fadeLength = 0;
            fadeTimeLeft = 0;
            fadeMode = 0;
        }
    }

    /**
     * A non-zero inEffect starts a mode-2 transition of 333 ticks toward the action (inMenuId,
     * inOption). A zero inEffect runs that action at once through handleAction, with no fade.
     */
    private static void startTransition(final int inMenuId, final int inOption, final int inEffect) {
        if (inEffect != 0) {
            fadeEffect = inEffect;
            fadeMenu = inMenuId;
            fadeOption = inOption;
            fadeLength = 333;
            fadeTimeLeft = 333;
            fadeMode = 2;
        } else {
            fadeEffect = inEffect;
            fadeMenu = inMenuId;
            fadeOption = inOption;
            fadeLength = 0;
            fadeTimeLeft = 0;
            fadeMode = 0;
            handleAction(fadeMenu, fadeOption);
        }
    }
    private static boolean isFadeActive() {
        return fadeTimeLeft > 0;
    }
    private static boolean isEffectVisible(final int currentSlice) {
        return (fadeTimeLeft > 0 && fadeEffect == 1);
    }
    /**
     * Returns a 16.16 fraction. Mode 1 counts down from 65536 as fadeTimeLeft falls, and mode 2
     * counts up from 0. Example in mode 2: length 333 and progress 111 give (222<<16)/333 = 43690,
     * about two thirds. Any other mode returns 0.
     */
    private static int fadeProgress() {
        if (fadeMode == 1) {
            return (fadeTimeLeft << 16) / fadeLength;
        }
        if (fadeMode == 2) {
            return (fadeLength - fadeTimeLeft << 16) / fadeLength;
        }
        return 0;
    }
    /**
     * Stops every sound, reloads the play gate from soundEnabled, and then restarts the selected
     * track if the gate allows it.
     */
    private static void restartMusic() {
        stopAllSounds();
        musicEnabled = soundEnabled;
        updateMusic();
    }
    public static final void updateMusic() {
        if (musicTrack != -1 && musicEnabled) {
            playSound(loadSound(musicTrack), -1);
        } else if (musicTrack != -1) {
            stopSound(loadSound(musicTrack));
        }
    }
    public static final void vibrateHint() {
        if (vibrationEnabled && vibrateCooldown <= 0) {
            vibrate(100);
            vibrateCooldown = 150;
        }
    }

    /**
     * Choosing the current track again does nothing, so a track that is already playing is not
     * restarted. Passing -1 stops the old track and leaves none selected. Example: moving from 144
     * to 145 stops 144 and then plays 145 if musicEnabled is set.
     */
    private static void selectMusic(final int inTrack) {
        if (musicTrack != -1 && inTrack != musicTrack) {
            stopSound(loadSound(musicTrack));
        }
        if (musicTrack != inTrack) {
            musicTrack = inTrack;
            if (musicTrack != -1 && musicEnabled) {
                playSound(loadSound(musicTrack), -1);
            }
        }
    }
    /**
     * Mode 0 selects track 144; any other mode selects 145 + levelIndex. Because soundPlayers has four
     * slots indexed by id - 144, levelIndex must stay within 0..2.
     */
    private static void setPlayMode(final int inMode) {
        playMode = inMode;
        if (playMode == 0) {
            restartMusic();
            selectMusic(144);
            return;
        }
        restartMusic();
        selectMusic(145 + levelIndex);
    }
    public static final void pauseGame() {
        requestPause(true);
    }
    /**
     * Acts only in mode 1 with no change pending. An instant request opens the pause menu at once;
     * otherwise it starts a transition to screen (22, 214).
     */
    private static void requestPause(final boolean instantly) {
        final boolean canSwitch = playMode == 1 && !racePaused;
        if (canSwitch) {
            racePaused = true;
            if (instantly) {
                showPauseMenu(0, 0);
            } else {
                startTransition(22, 214, 1);
            }
        }
    }
    private static void resumePhase() {
        racePaused = false;
        setPhase(dialogResult);
    }
    /**
     * Replaces each placeholder with its text from strings 57 to 61, so the strings table must
     * already be loaded when this is called.
     */
    private static String formatText(final String inText) {
        String output = inText;
        output = replaceAllText(output, "%L", strings[57]);
        output = replaceAllText(output, "%R", strings[58]);
        output = replaceAllText(output, "%D", strings[59]);
        output = replaceAllText(output, "%F", strings[60]);
        output = replaceAllText(output, "%A", strings[61]);
        return output;
    }
    public static final void flashBadge(final int inTime, final int inColor) {
        badgeFlashTime = inTime;
        badgeColor = inColor;
    }
    /**
     * Stores the text with 3000 in messageTime; loadLevel clears both.
     */
    public static final void showMessage(final int inAnim, final String inText) {
        messageTime = 3000;
        messageText = inText;
    }
    /**
     * Allocates a panel of kind 9 and records inStyle in loadingStyle before the screen is shown.
     */
    private static void showLoadingScreen(final int inStyle, final int inMode) {
        int panel = allocPanel(9);
        loadingStyle = inStyle;
        showMenu(panel, inMode);
    }
    /**
     * Each zero command makes handleCommand sleep 100 ms, so inCount blanks add that many pauses
     * to the queue.
     */
    private static void pushBlanks(int inCount) {
        while (--inCount >= 0) {
            pushCommand(0);
        }
    }
    // Appends a command to the circular queue of 64 entries.
    private static void pushCommand(final int inCommand) {
        // The queue does not check for overflow, so callers must keep fewer than 64 commands
        // pending, or unread entries are overwritten. eventsDone is reset on every push.
        eventBuffer[eventTail] = inCommand;
        eventTail = (eventTail + 1) % 64;
        eventsDone = 0;
        eventsTotal = wrapValue(eventTail - eventHead, 0, 64);
    }
    // Runs one queued command; the high bits select the kind, the low 16 bits carry its argument.
    private static final void handleCommand(final int command) {
        final int mask = command & ~0xFFFF;
        final int arg = command & 0xFFFF;
        // Command 0 is a pause: handleCommand sleeps 100 ms, and an interrupted sleep ends the
        // command the same way.
        if (command == 0) {
            try {
                Thread.sleep(100L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (command == 13) {
            for (int i = shortTables.length; --i >= 16;) {
                spriteInfo[0 + (i << 2)] = 0;
                shortTables[i] = null;
                releaseImageSlot(spriteImages[i]);
                spriteImages[i] = -1;
            }
            return;
        }
        // Releases audio slots 64 down to 55.
        if (command == 14) {
            for (int slot = 65; --slot >= 55;) {
                releasePalette(slot);
            }
        } else {
            // Resets every racer. Sprites of type 2 keep their own index; the others get a
            // running count taken from the highest index down. The bodies of the first activeCount
            // entries then become carBodies, and state 1 begins with a fresh time mark.
            if (command == 9) {
                int activeCount = 0;
                for (int n = racers.length; --n >= 0;) {
                    if (racers[n].type == 2) {
                        racers[n].reset(n);
                    } else {
                        racers[n].reset(activeCount);
                        ++activeCount;
                    }
                }
                carBodies = new RaceCar[activeCount];
                for (int n2 = activeCount; --n2 >= 0;) {
                    carBodies[n2] = racers[n2].body;
                }
                racePaused = false;
                setGameState(1);
                setPhase(dialogResult);
                return;
            }
            if (command == 11) {
                releaseData();
                cellWalls = null;
            } else if (command == 12) {
                releaseData();
            } else if (command == 1) {
                languageIndex = 0;
                vibrationEnabled = true;
                RecordStore store = null;
                try {
                    store = RecordStore.openRecordStore("SettingsStore", false);
                    final byte[] settingsRecord = store.getRecord(1);
                    store.closeRecordStore();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settingsRecord));
                    languageIndex = dis.readInt();
                    vibrationEnabled = dis.readBoolean();
                } catch (Exception e) {
                    try {
                        store.closeRecordStore();
                    }
                    catch (Exception ex) {}
                }
                loadStrings(languageIndex);
                // initGameState runs first so defaults exist. If the tournament record is missing
                // or short, it runs again and replaces any arrays that were partly read. The reads
                // must follow the record's layout exactly.
                initGameState();
                RecordStore store1 = null;
                try {
                    store1 = RecordStore.openRecordStore("TournamentStore", false);
                    final byte[] tournamentRecord = store1.getRecord(1);
                    final DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(tournamentRecord));
                    racePlaces = readIntArray(dis2);
                    trackRecords = readIntArray(dis2);
                    raceSelections = readIntArray(dis2);
                    upgradePoints = readIntArray(dis2);
                    playerUpgrades = readIntArrays(dis2);
                    playerModels = readIntArray(dis2);
                    playerColors = readIntArray(dis2);
                    savedQuickTrack = dis2.readInt();
                    savedQuickMode = dis2.readInt();
                    savedQuickWeather = dis2.readInt();
                    dis2.close();
                    store1.closeRecordStore();
                } catch (Exception e) {
                    initGameState();
                    try {
                        store1.closeRecordStore();
                    } catch (Exception ex2) {}
                }
                markUnlocked();
            } else if (command == 2) {
                clearImage(3);
                startTransition(22, 250, 1);
            } else if (command == 3) {
                System.gc();
                setPlayMode(1);
                showRaceView(1, 333);
            } else if (command == 4) {
                showMainMenu(1, 333);
            } else if (command == 7) {
                handleAction(resultMenu, 140);
            } else if (command == 10) {
                startTransition(22, 232, 1);
            } else if (command == 8) {
                System.gc();
            } else if (command == 720896) {
                ensureTileLoaded(tilesetId);
            } else if (mask == 65536) {
                ensureImageLoaded(arg);
            } else if (mask == 131072) {
                loadSound(arg);
            } else if (mask == 1114112) {
                final int typeSlot = arg - 144;
                if (soundPlayers[typeSlot] != null) {
                    try {
                        final Player p = (Player)soundPlayers[typeSlot];
                        p.stop();
                        p.deallocate();
                        p.close();
                    } catch (Exception ex3) {}
                }
                soundPlayers[typeSlot] = null;
                soundFormats[typeSlot] = 0;
            } else if (mask == 1245184) {
                final int typeSlot = arg - 39;
                spriteInfo[0 + (typeSlot << 2)] = 0;
                shortTables[typeSlot] = null;
                clearImage(spriteImages[typeSlot]);
                spriteImages[typeSlot] = -1;
            } else if (mask == 1048576) {
                clearImage(arg);
            } else if (mask == 196608) {
                ensureSheetLoaded(arg);
            } else if (mask == 327680) {
                ensureFontLoaded(arg);
            } else if (mask == 393216) {
                ensureTileLoaded(arg);
            } else if (mask == 458752) {
                switch (arg) {
                    case 1: {
                        mapCols = mapWidth;
                        mapRows = mapHeight;
                        mapTileSet = ensureTileLoaded(tilesetId);
                        mapCells = mapData;
                        mapTileFrames = tileFrames;
                        break;
                    }
                    case 2: {
                        followedCar = playerCar();
                        updateCamera(true);
                        break;
                    }
                    case 3: {
                        rebuildSpriteLists();
                        break;
                    }
                }
            } else if (mask == 524288) {
                switch (arg) {
                    case 1: {
                        pushCommand(1048584);
                        pushCommand(1048585);
                        pushCommand(1048586);
                        pushCommand(1048587);
                        pushCommand(1310797);
                        break;
                    }
                    case 2: {
                        break;
                    }
                    case 3: {
                        final int typeSlot;
                        tileSetInfo[0 + (typeSlot = tilesetId - 29) * 6] = 0;
                        clearImage(tileSetInfo[5 + typeSlot * 6]);
                        mapCells = null;
                        mapTileFrames = null;
                        break;
                    }
                }
            } else if (mask == 589824) {
                setPlayMode(0);
            } else if (mask == 655360) {
                try {
                    switch (arg) {
                        case 0: {
                            int b;
                            // Stage 0 reads the level header from asset 78 + levelNumber. Its
                            // mapNumber and band flags are needed by stages 1 and 2 and by
                            // readSprites, so it must run first.
                            final DataInputStream levels = new DataInputStream(openAsset(78 + levelNumber));
                            mapNumber = levels.readUnsignedByte();
                            lapCount = levels.readUnsignedByte();
                            // A stored 0 becomes Integer.MAX_VALUE.
                            if (lapCount == 0) {
                                lapCount = Integer.MAX_VALUE;
                            }
                            b = levels.readUnsignedByte();
                            // Bits 0 to 2 are the band spawn flags, and bit 3 selects the hard
                            // variant used in readSprites.
                            layerEnabled[0] = ((b & 0x1) != 0x0);
                            layerEnabled[1] = ((b & 0x2) != 0x0);
                            layerEnabled[2] = ((b & 0x4) != 0x0);
                            hardMode = ((b & 0x8) != 0x0);
                            readTimeBonuses(levels);
                            readRoadLines(levels);
                            readGridPositions(levels);
                            readRegions(levels);
                            readWaypoints(levels);
                            readRamps(levels);
                            readBarriers(levels);
                            levels.close();
                            break;
                        }

                        case 1: {
                            // Stage 1 uses the mapNumber read in stage 0. The map index sets
                            // tilesetId (index + 36), tileTypesAssetId (index + 141, used by stage
                            // 3) and levelIndex, which picks the music track.
                            final DataInputStream maps = new DataInputStream(openAsset(132 + mapNumber));
                            final int mapIndex = maps.readUnsignedByte();
                            tilesetId = mapIndex + 36;
                            tileTypesAssetId = mapIndex + 141;
                            levelIndex = mapIndex;
                            // The band heights must be read before readSprites, because
                            // readSprites uses them to place each sprite in a band.
                            layerHeights[0] = maps.readUnsignedByte() << 16;
                            layerHeights[1] = maps.readUnsignedByte() << 16;
                            layerHeights[2] = maps.readUnsignedByte() << 16;
                            readOccluders(maps);
                            readLevelLines(maps);
                            readEdges(maps);
                            readSprites(maps);
                            maps.close();
                            break;
                        }
                        case 2: {
                            final DataInputStream dis = new DataInputStream(openAsset(123 + mapNumber));
                            readMapBitmap(dis);
                            dis.close();
                            break;
                        }

                        case 3: {
                            final DataInputStream dis = new DataInputStream(openAsset(tileTypesAssetId));
                            readTileTypes(dis);
                            dis.close();
                            break;
                        }

                        // Stage 4 clears the per-level counters and bubble state before
                        // initRain runs.
                        case 4: {
                            skidMarkCount = 0;
                            skidMarkStart = 0;
                            bitmapCount = 0;
                            sprayTypes = new byte[16];
                            nextSpraySlot = 0;
                            bannerTimer = 0;
                            initRain();
                            break;
                        }

                        // Stage 5 is queued by loadLevel only on a fresh load, so a restart keeps
                        // the existing collision grid.
                        case 5: {
                            buildCollisionGrid();
                            break;
                        }
                    }
                }
                catch (Exception eE) {}
            }
        }
    }
    /**
     * Queues the startup loads: images 4, 12 to 14, 23 down to 15 and 7; tiles 34 and 35; sound
     * 144. Last comes 589824, which switches to mode 0 and so selects track 144.
     */
    private static final void queueStartup() {
        pushCommand(65540);
        pushCommand(393250);
        pushCommand(393251);
        pushCommand(131216);
        pushCommand(65548);
        pushCommand(65549);
        pushCommand(65550);
        int image = 24;
        while (--image >= 15) {
            pushCommand(65536 | image);
        }
        pushCommand(65543);
        pushCommand(589824);
    }
    /**
     * The pushed inReleaseCommand runs as a whole command, so loadLevel's 12 releases data. Table
     * slots 15 down to 0 are cleared, and the level's player slot is released after the track is
     * deselected at once.
     */
    private static final void queueRestart(final int inReleaseCommand) {
        pushCommand(524289);
        pushCommand(524290);
        pushCommand(524291);
        pushCommand(inReleaseCommand);
        int id = 55;
        while (--id >= 39) {
            pushCommand(1245184 | id);
        }
        pushCommand(1310797);
        selectMusic(-1);
        pushCommand(1114112 | 145 + levelIndex);
        pushCommand(13);
    }

    /**
     * Fields read by queued commands are read when each command runs, not when it is queued, so
     * levelNumber, weather and the message fields must not change before the queue drains. A fresh load
     * (inRestart 0) frees the previous screen's images and player slot 0. A restart takes the
     * queueRestart path and skips stage 5.
     */
    private static void loadLevel(final int inLevel, final int inRestart) {
        if (inRestart == 0) {
            selectMusic(-1);
            pushCommand(1048580);
            pushCommand(1376290);
            pushCommand(1376291);
            pushCommand(1048588);
            pushCommand(1048589);
            pushCommand(1048590);
            int i = 24;
            while (--i >= 15) {
                pushCommand(0x100000 | i);
            }
            // These images are released now, not through the queue; entries of -1 are skipped.
            int i2 = carImages.length;
            while (--i2 >= 0) {
                if (carImages[i2] != -1) {
                    releaseImage(carImages[i2]);
                }
            }
            pushCommand(1048583);
            pushCommand(1114256);
        } else {
            queueRestart(12);
        }
        pushCommand(8);
        int i = 50;
        while (--i >= 39) {
            pushCommand(196608 | i);
        }
        weather = raceWeather;
        lightningFrames = 0;
        levelNumber = inLevel;
        pushCommand(655360);
        pushCommand(655361);
        pushCommand(655362);
        pushCommand(655363);
        pushCommand(655364);
        if (inRestart == 0) {
            pushCommand(655365);
        }
        pushCommand(655366);
        pushCommand(720896);
        // Command 9 runs after all stages and tile loading, so the sprite resets see the new
        // level.
        pushCommand(9);
        pushCommand(65544);
        pushCommand(65545);
        pushCommand(65546);
        pushCommand(65547);
        pushCommand(327757);
        badgeColor = 0;
        badgeFlashTime = 0;
        messageTime = 0;
        messageText = null;
        pushCommand(458753);
        pushCommand(458754);
        pushCommand(458755);
        pushCommand(8);
        // Command 3 comes last: it selects the level track and shows the main menu. showLoadingScreen
        // below runs at once, before any queued command.
        pushCommand(3);
        showLoadingScreen(1, 1);
    }

    /**
     * Squared length in 16.16. The multiply uses long so large components do not overflow before
     * the shift. Example: (3<<16, 4<<16) gives 25<<16.
     */
    private static int distanceSq(final int inX, final int inY) {
        return (int) (inX * (long) inX + inY * (long) inY >> 16);
    }
    /**
     * ua and ub are products of two 16.16 values, so they have 32 fraction bits; denom is shifted
     * back to 16.16, which makes ua/denom and ub/denom 16.16 parameters along each segment. Both
     * must lie in 0..65536, ends included, so segments that only touch still count. Parallel
     * segments, and any whose denom shifts down to 0, return false.
     */
    public static final boolean segmentsIntersect(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        final long ua = (y1 - y3) * (long) (x4 - x3) - (x1 - x3) * (long) (y4 - y3);
        final long ub = (y1 - y3) * (long) (x2 - x1) - (x1 - x3) * (long) (y2 - y1);
        final int denom = (int)((x2 - x1) * (long) (y4 - y3) - (y2 - y1) * (long) (x4 - x3) >> 16);
        if (denom == 0) {
            return false;
        }
        final int ta = (int)(ua / denom);
        final int tb = (int)(ub / denom);
        return ta >= 0 && ta <= 65536 && tb >= 0 && tb <= 65536;
    }

    /**
     * Dot product of (ax, ay) and (bx, by) in 16.16.
     */
    public static final int dotProduct(final int ax, final int ay, final int bx, final int by) {
        return mulFixed(ax, bx) + mulFixed(ay, by);
    }
    /**
     * Java's % keeps the sign of the dividend, so negative results are shifted up by one period of
     * 23592960 (360<<16). Example: -65536 becomes 23527424.
     */
    public static final int normalizeAngle(int inAngle) {
        if ((inAngle %= 23592960) < 0) {
            inAngle += 23592960;
        }
        return inAngle;
    }
    /**
     * Picks the shorter way around the period. Example: inAngle1 = 1<<16 and inAngle2 = 359<<16 differ by
     * -358<<16, which is at most -11796480, so inAngle1 gains 23592960 and the result is 2<<16. The
     * inputs are expected to be normalized already.
     */
    public static final int angleDiff(int inAngle1, int inAngle2) {
        if (inAngle1 - inAngle2 <= -11796480) {
            inAngle1 += 23592960;
        } else if (inAngle1 - inAngle2 >= 11796480) {
            inAngle2 += 23592960;
        }
        return (inAngle1 - inAngle2);
    }
    /**
     * Projects the point onto the segment, with t clamped to 0..65536 so the nearest point stays
     * between the ends, and then compares the squared distance in 16.16 with inRadiusSq. inRadiusSq is
     * therefore a squared radius. A zero-length segment is measured from its first end.
     */
    public static final boolean isWithinRadius(final int inX1, final int inY1, final int inX2, final int inY2, final int inX, final int inY, final int inRadiusSq) {
        int lineVx = inX2 - inX1;
        int lineVy = inY2 - inY1;
        int relX = inX - inX1;
        int relY = inY - inY1;
        final int lenSq;
        if ((lenSq = distanceSq(lineVx, lineVy)) != 0) {
            int t = divFixed(dotProduct(relX, relY, lineVx, lineVy), lenSq);
            t = clampValue(t, 0, 65536);
            relX -= mulFixed(t, lineVx);
            relY -= mulFixed(t, lineVy);
        }
        return distanceSq(relX, relY) <= inRadiusSq;
    }

    /**
     * A zero vector returns 0. Otherwise the vector is scaled to unit length with sqrtFixed,
     * acosFixed converts its x part, ny chooses the sign, and the result is offset from
     * 17694720 (270<<16) and reduced by the full period.
     */
    public static final int vectorAngle(final int vx, final int vy) {
        int mag;
        if ((mag = (int) (vx * (long) vx + vy * (long) vy >> 16)) == 0) {
            return 0;
        }
        mag = sqrtFixed(mag);
        final int nx = (int)(((long)vx << 16) / mag);
        final int ny = (int)(((long)vy << 16) / mag);
        int ang = (ny >= 0) ? acosFixed(nx) : (-acosFixed(nx));
        ang = (17694720 - ang) % 23592960;
        return ang;
    }

    /**
     * Passes the trigger to every layer entry, from the last index to the first.
     */
    public static final void triggerBarriers(final int inId, final boolean inByPlayer) {
        int i = barriers.length;
        while (--i >= 0) {
            barriers[i].onTrigger(inId, inByPlayer);
        }
    }

    /**
     * Each entry holds two tables, each prefixed by its length, followed by the setup fields. Java
     * evaluates arguments left to right, so the reads inside the setupScript call follow the
     * stream order. Entries fill from the end, so the first record lands in barriers[length - 1].
     */
    private static void readBarriers(final DataInputStream dis) throws IOException {
        barriers = new RaceCar[dis.readUnsignedByte()];
        int i = barriers.length;
        while (--i >= 0) {
            final RaceCar layer = new RaceCar();
            int count = dis.readUnsignedByte();
            final byte[] pattern = new byte[count];
            dis.readFully(pattern);
            count = dis.readUnsignedByte();
            final byte[] script = new byte[count];
            dis.readFully(script);
            // The * binds tighter than <<, so the last byte becomes (b*3)<<16.
            layer.setupScript(dis.readByte(), toFixed10(dis.readShort()), toFixed10(dis.readShort()), dis.readByte(), dis.readByte(), dis.readUnsignedByte(), dis.readByte() * 3 << 16, pattern, script);
            barriers[i] = layer;
        }
    }
    /**
     * The array grows before any spawn so addActive has room. x and y bytes are shifted by 15,
     * so one step is half a unit (byte 3 gives 1.5<<16), and the angle byte is a whole unit.
     */
    private static void readSprites(final DataInputStream dis) throws IOException {
        final int count = dis.readShort();
        if (spriteCount + count >= levelSprites.length) {
            levelSprites = resizeArray(levelSprites, spriteCount + count);
        }
        for (int i = count; --i >= 0;) {
            final int type = dis.readUnsignedByte();
            final int x = dis.readUnsignedByte() << 15;
            final int y = dis.readUnsignedByte() << 15;
            final int angle = dis.readUnsignedByte() << 16;
            final int kind = type - 224;
            // Types below 224 are skipped; kind 8 spawns only in normal levels and kind 9 only in
            // hard ones.
            if (kind >= 0 && (kind != 8 || !hardMode) && (kind != 9 || hardMode)) {
                int heightSum = 0;
                int band = -1;
                // Finds the first band whose running height sum reaches y. Example: heights of
                // 10<<16 each and y = 15<<16 give band 1.
                for (int n = 0; n < 3; ++n) {
                    if ((heightSum += layerHeights[n]) >= y) {
                        band = n;
                        break;
                    }
                }
                if (layerEnabled[band]) {
                    final RaceCar sprite;
                    (sprite = new RaceCar()).spawn(kind, x, mapToVisibleRow(y), angle);
                    addActive(sprite);
                }
            }
        }
        // Sprites with flag 2 are counted and then copied in index order, because both the scan
        // and the fill run from the end.
        knockableCount = 0;
        int n2 = spriteCount;
        while (--n2 >= 0) {
            if (levelSprites[n2].hasFlag(2)) {
                knockableCount++;
            }
        }
        knockableSprites = new RaceCar[knockableCount];
        int n3 = knockableCount;
        int n4 = spriteCount;
        while (--n4 >= 0) {
            final RaceCar knockable;
            if ((knockable = levelSprites[n4]).hasFlag(2)) {
                knockableSprites[--n3] = knockable;
            }
        }
        rebuildSpriteLists();
    }
    /**
     * Arrays are replaced only when too small, so entries past upperCount and lowerCount may be
     * stale. Sprites that are off screen are left out. On-screen sprites with flag 16 go to
     * lowerSprites, counted by lowerCount, and the rest go to upperSprites, both in reverse index
     * order.
     */
    private static void rebuildSpriteLists() {
        if (upperSprites == null || upperSprites.length < spriteCount) {
            upperSprites = new RaceCar[spriteCount];
        }
        if (lowerSprites == null || lowerSprites.length < spriteCount) {
            lowerSprites = new RaceCar[spriteCount];
        }
        upperCount = 0;
        lowerCount = 0;
        int n = spriteCount;
        while (--n >= 0) {
            final RaceCar s;
            if (isOnScreen(s = levelSprites[n])) {
                if (s.hasFlag(16)) {
                    lowerSprites[lowerCount++] = s;
                } else {
                    upperSprites[upperCount++] = s;
                }
            }
        }
    }

    /*
     * Holds the shared static state of a racing game together with helpers that load resources and
     * track data, keep entity lists, rank racers and apply race rules. Track readers fill flat int
     * arrays for polygons, edges, boxes and regions, keeping only the levels whose layerEnabled flag
     * is set. buildCollisionGrid then buckets the edge records into overlapping grid windows, which
     * getCellShapes looks up. startRace resets timers and ordering; completeLap, sortRacers and
     * finishRacer then advance laps, ranks and the game state. Positions are mostly 16.16 fixed point and
     * become screen pixels through multiplying by 24 and shifting right by 16.
     */

	public static final void applyBarriers(RaceCar entity, int[] out)
	{
		// Each barrier's resolveCollision result is handed to entity.setBlocked, from the last barrier
		// to the first, and the same out array goes to every call.
		int index = barriers.length;
		while (--index >= 0) {
			entity.setBlocked(barriers[index].resolveCollision(entity, out));
		}
	}

	private static void addActive(RaceCar entity)
	{
		// When the array is full it is replaced by resize with capacity max(2 * length, 16), so 0
		// slots become 16 and 16 become 32.
		if (spriteCount >= levelSprites.length) {
			levelSprites = resizeArray(levelSprites, max(2 * levelSprites.length, 16));
		}
		levelSprites[spriteCount++] = entity;
	}

	public static final void removeKnockable(RaceCar entity)
	{
		// Removes only the first match found from the end by moving the last live knockable sprite into its
		// slot; if the entity is absent, nothing changes.
		int index = knockableCount;
		while (--index >= 0) {
			if (knockableSprites[index] == entity) {
				knockableSprites[index] = knockableSprites[--knockableCount];
				break;
			}
		}
	}

	public static final void removeActive(RaceCar entity)
	{
		int index = spriteCount;
		while (--index >= 0) {
			if (levelSprites[index] == entity) {
				levelSprites[index] = levelSprites[--spriteCount];
				break;
			}
		}
	}

	public static boolean isOnScreen(RaceCar entity)
	{
		int left = entity.posX;
		int top = entity.posY;
		// these kinds are positioned by their centre
		if (entity.level == 255 || entity.level == 224 && entity.type < 11) {
			left -= entity.spanX / 2;
			top -= entity.spanY / 2;
		}
		// Tests the entity's box against a rectangle of fixed size whose corner is the camera
		// position.
		return rectsOverlap(viewMinX, viewMinY, 786432, 1004885, left, top, entity.spanX, entity.spanY);
	}

	public static final void addSpray(byte type, int x, int y, int anchor)
	{
		// Offsets are based on the pixel size of sprite 41.
		int size = getFrameHeight(ensureSheetLoaded(41));
		// For type 6 the anchor picks a variant: bit 0x20 gives 8 and bit 8 then adds one, so
		// anchor 0x28 gives 9 and anchor 8 alone gives 7.
		if (type == 6) {
			if ((anchor & 0x20) != 0) {
				type = 8;
			}
			if ((anchor & 8) != 0) {
				type++;
			}
		}
		sprayTypes[nextSpraySlot] = type;
		// A 16.16 world coordinate becomes pixels here; x = 65536 gives 24. Anchor bit 8 shifts
		// left by the full sprite size, and bit 1 shifts left by half.
		int screenX = x * 24 >> 16;
		if ((anchor & 8) != 0) {
			screenX = screenX - size;
		} else if ((anchor & 1) != 0) {
			screenX = screenX - size / 2;
		}
		sprayX[nextSpraySlot] = (short) screenX;
		// The vertical anchor works the same way, with bit 0x20 shifting by the full size and bit
		// 2 by half.
		int screenY = y * 24 >> 16;
		if ((anchor & 0x20) != 0) {
			screenY = screenY - size;
		} else if ((anchor & 2) != 0) {
			screenY = screenY - size / 2;
		}
		sprayY[nextSpraySlot] = (short) screenY;
		// The sixteenth spray after this one overwrites this slot.
		sprayFrames[nextSpraySlot] = 0;
		// sprays are kept in a ring buffer of 16
		nextSpraySlot = (nextSpraySlot + 1) % sprayTypes.length;
	}

	private static boolean isModeAllowed(int track, int mode)
	{
		// For example, trackModes[9] is 5, so mode 1 tests bit 2 and returns false.
		if ((trackModes[track] & 1 << mode) != 0) {
			return true;
		}
		return false;
	}

	private static String modeName(int mode)
	{
		// Modes 0 to 4 map to strings 62 to 66; any other mode throws
		// ArrayIndexOutOfBoundsException.
		return (new String[]{strings[62], strings[63], strings[64], strings[65], strings[66]})[mode];
	}

	private static boolean isKnockoutMode(int mode)
	{
		if (mode != 3 && mode != 4) {
			return false;
		}
		return true;
	}

	private static int scaledStat(int race, int statIndex)
	{
		// Progress along the path as a 16.16 fraction; position 50 of 200 points gives 16384,
		// which is 0.25.
		int progress = (selectedRace << 16) / raceList.length;
		// The first three values are start offsets and the last three end offsets, one pair per
		// stat index 0 to 2.
		int[] bounds = new int[]{30, 35, 45, 20, 25, 35};
		int start = bounds[statIndex];
		int end = bounds[statIndex + 3];
		// Mode 1 negates and doubles the offsets and mode 2 doubles them, so stat 0 in mode 1
		// interpolates from 40 to 60.
		if (race / 9 == 1) {
			start *= -2;
			end *= -2;
		} else if (race / 9 == 2) {
			start <<= 1;
			end <<= 1;
		}
		return lerpFixed(start + 100, end + 100, progress);
	}

	private static int baseStat(int race, int statIndex)
	{
		// For example, stat 2 in mode 2 gives 35 << 1 = 70, so the result is 170.
		int value = (new int[]{20, 25, 35})[statIndex];
		if (race / 9 == 1) {
			value *= -2;
		} else if (race / 9 == 2) {
			value <<= 1;
		}
		return value + 100;
	}

	private static int trackStat(int race, int statIndex, int mode)
	{
		if (mode == 0) {
			// raceBaseStats holds two percentages per race: even slots for mode 0 and odd slots
			// otherwise. A base of 120 at 90 percent gives 108.
			return scaledStat(race, statIndex) * raceBaseStats[race << 1] / 100;
		}
		return baseStat(race, statIndex) * raceBaseStats[(race << 1) + 1] / 100;
	}

	public static final int trackStat(int race, int statIndex)
	{
		return trackStat(race, statIndex, gameMode);
	}

	private static void startRace(int track, int mode, RaceCar[] entries)
	{
		raceId = mode * 9 + track;
		raceMode = mode;
		raceTrack = track;
		int index = entries.length;
		// The search runs from the end, so the highest-indexed player wins; if no entry is a
		// player, playerIndex keeps its previous value.
		while (--index >= 0) {
			if (entries[index].isPlayer()) {
				playerIndex = index;
				break;
			}
		}
		// A new array, but it holds the same RaceCar objects as entries.
		racers = new RaceCar[entries.length];
		int copyIndex = entries.length;
		while (--copyIndex >= 0) {
			racers[copyIndex] = entries[copyIndex];
		}
		raceTime = 0;
		frameNumber = 0;
		// Starts as the identity permutation until sortRacers reorders it.
		raceOrder = new int[entries.length];
		int orderIndex = entries.length;
		while (--orderIndex >= 0) {
			raceOrder[orderIndex] = orderIndex;
		}
		tickCount = 0;
		lastSelection = 0;
		startY = 0;
		startX = 0;
		lastTime = -1;
	}

	private static final void setGameState(int newState)
	{
		gameState = newState;
		stateTime = 0;
	}

	private static void setPhase(int newPhase)
	{
		lastTime = newPhase;
		System.currentTimeMillis();
	}

	private static boolean isAdvancedMode()
	{
		if (gameMode >= 2) {
			return true;
		}
		return false;
	}

	public static final void finishRacer(RaceCar racer)
	{
		// The finish time is the race clock at this moment; only the player's finish moves the
		// game to state 6.
		racer.finishTime = raceTime;
		if (racer.owner.isPlayer()) {
			setGameState(6);
		}
	}

	public static final void sortRacers()
	{
		// For each position from the back, the racer that is ahead is swapped into that slot, so
		// raceOrder[outer] ends up as the best of positions outer to the end. Ties are never swapped.
		int outer = racers.length;
		while (--outer >= 0) {
			int inner = racers.length;
			while (--inner >= outer) {
				RaceCar first = racers[raceOrder[inner]].body;
				RaceCar second = racers[raceOrder[outer]].body;
				// more laps, then a later checkpoint, then reaching it earlier ranks ahead
				boolean ahead = first.lapsDone == second.lapsDone
						? first.checkpoint == second.checkpoint
								? first.checkpointTime < second.checkpointTime
								: first.checkpoint > second.checkpoint
						: first.lapsDone > second.lapsDone;
				if (ahead) {
					int swap = raceOrder[inner];
					raceOrder[inner] = raceOrder[outer];
					raceOrder[outer] = swap;
				}
			}
		}
		// Rank is the position in raceOrder, so the leader gets rank 0.
		int rank = racers.length;
		while (--rank >= 0) {
			racers[raceOrder[rank]].body.raceRank = rank;
		}
	}

	private static RaceCar playerCar()
	{
		return racers[playerIndex].body;
	}

	public static final void completeLap(RaceCar racer)
	{
		// Mode 1 only counts laps, with no stopping, messages or knockout.
		if (raceMode == 1) {
			racer.lapsDone++;
			return;
		}
		// Reaching lapCount laps stops the racer's controller; otherwise the player sees 6 minus the
		// new lap count.
		if (++racer.lapsDone == lapCount) {
			racer.owner.stop();
		} else if (racer.owner.isPlayer() && raceMode != 4) {
			showBanner(6 - racer.lapsDone);
		}
		// knockout mode: retire the racers left one lap behind
		if (raceMode == 4) {
			// Counts racers still short of the lap just completed. With four racers, the check
			// passes only when the third racer reaches lap 1, leaving one behind, who is retired.
			int behind = 0;
			int index = racers.length;
			while (--index >= 0) {
				if (racers[index].body.lapsDone < racer.lapsDone) {
					behind++;
				}
			}
			if (behind == racer.lapsDone) {
				int retireIndex = racers.length;
				while (--retireIndex >= 0) {
					if (racers[retireIndex].body.lapsDone == racer.lapsDone - 1) {
						racers[retireIndex].stop();
						// A retired player gets message 67, and continue skips hiding it; other
						// racers get message 68 with their name and are hidden.
						if (racers[retireIndex].isPlayer()) {
							showMessage(3000, strings[67]);
							continue;
						}
						showMessage(3000, formatText(strings[68], RaceCar.getModelName(racers[retireIndex].body.type)));
						racers[retireIndex].body.active = false;
						racers[retireIndex].body.visible = false;
					}
				}
			}
		}
	}

	public static final void addPenalty(int value)
	{
		// Adds a fixed 2000 to raceTime, only while gameState is 5 or 6; in any other state
		// nothing changes.
		if (gameState == 5 || gameState == 6) {
			raceTime += 2000;
		}
	}

	private static byte[] readAllBytes(InputStream stream) throws IOException
	{
		ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
		byte[] bytes = new byte[256];
		int amountRead;
		// Reads 256-byte chunks until read returns 0 or -1; closing the stream is left to the
		// caller.
		while ((amountRead = stream.read(bytes, 0, bytes.length)) > 0) 
		    byteArrayOutput.write(bytes, 0, amountRead);
		return byteArrayOutput.toByteArray();
	}

	private static final InputStream openResource(String path)
	{
		return resourcePaths.getClass().getResourceAsStream(path);
	}

	private static InputStream openAsset(int resIndex)
	{
		String path;
		// Packed entries are read fully into memory, while plain paths are streamed directly.
		if ((path = resourcePaths[resIndex]).indexOf(':') != -1) 
			return new ByteArrayInputStream(loadAssetBytes(resIndex));
		return openResource(path);
	}

	private static byte[] loadAssetBytes(int resIndex) 
	{
		return readResourceBytes(resourcePaths[resIndex]);
	}

	// "file:entry" paths name an entry in a packed file with a table of offsets and lengths
	private static byte[] readResourceBytes(String path) 
	{
		try
		{
			if (path.indexOf(':') != -1)
			{
				String resPath = path.substring(0, path.indexOf(':'));
				int entryIndex = Integer.parseInt(path.substring(path.indexOf(':') + 1));
				DataInputStream reader = new DataInputStream(openResource(resPath));
				// The header holds 4-byte entries, each an unsigned offset from the file start
				// followed by a length.
				reader.skip(entryIndex << 2);
				int offset = reader.readUnsignedShort();
				int length = reader.readUnsignedShort();
				// After the entry's 4 bytes the stream sits at entryIndex * 4 + 4, so this skips
				// to the data. Entry 2 at offset 100 skips 8, reads 4, then skips 88.
				reader.skip(offset - (entryIndex << 2) - 4);
				byte[] bytes = new byte[length];
				reader.readFully(bytes);
				reader.close();
				return bytes;
			} 
			else 
			{
				InputStream stream = openResource(path);
				byte[] bytes = readAllBytes(stream);
				stream.close();
				return bytes;
			}
		} 
		catch (Exception exceptionIgnored)
		{
			return null;
		}
	}

	private static void loadStrings(int language)
	{
		languageIndex = language;
		// Language n reads resource 148 + n: a count byte followed by that many UTF strings.
		int resIndex = language + 148;
		try
		{
			DataInputStream stream = new DataInputStream(openAsset(resIndex));
			// The array is assigned before reading, so a failure part way leaves the later slots
			// null.
			strings = new String[stream.readUnsignedByte()];
			for (int i = 0; i < strings.length; i++) 
				strings[i] = stream.readUTF();
			stream.close();
			System.gc();
		} 
        catch (Exception ignored)
        {
        }
	}

	private static void saveSettings()
	{
		RecordStore recordStore = null;
        try
        {
            ByteArrayOutputStream byteAOS;
            DataOutputStream dos = new DataOutputStream(byteAOS = 
            		new ByteArrayOutputStream());
            // Field order is language then sound, and any reader must use the same order.
            dos.writeInt(languageIndex);
            dos.writeBoolean(vibrationEnabled);
            dos.close();
            byte[] data = byteAOS.toByteArray();
            // Record ids start at 1, so an existing store has its first record overwritten;
            // otherwise the record is added.
            if ((recordStore = RecordStore.openRecordStore(
            		"SettingsStore", true)).getNumRecords() >= 1) 
            {
                recordStore.setRecord(1, data, 0, data.length);
            } 
            else
                recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } 
        catch (Exception exceptionIgnored)
        {
            // If opening failed, recordStore is null and this close throws, which the inner catch
            // absorbs.
            try 
            {
                recordStore.closeRecordStore();
            } 
            catch (Exception exceptionIgnored1) 
            {
            }
        }
	}

	private static String trackName(int track)
	{
		// Tracks 0 to 8 map to strings 73 to 81.
		return (new String[]{strings[73], strings[74], strings[75], strings[76], strings[77], strings[78], strings[79],
				strings[80], strings[81]})[track];
	}

	private static void releaseData()
	{
		// Drops the track data so it can be collected; every reader must run again before
		// surfaceLevelAt, getCellShapes or regionStat use it.
		mapData = null;
		tileFrames = null;
		tileProperties = null;
		waypoints = null;
		nextWaypoints = null;
		ramps = null;
		regionData = null;
		timeBonusCheckpoints = null;
		timeBonuses = null;
		quickRaceTimeBonuses = null;
		roadLines = null;
		occluderRects = null;
		wallEdges = null;
		levelLines = null;
		levelSprites = null;
		upperSprites = null;
		barriers = null;
		lowerSprites = null;
		knockableSprites = null;
	}

	private static final void readTimeBonuses(DataInputStream stream) throws IOException
	{
		// Each entry is one byte plus two unsigned shorts; after them come timeAllowance and one
		// further short that is read and discarded.
		int count = stream.readUnsignedByte();
		timeBonusCheckpoints = new byte[count];
		timeBonuses = new int[count];
		quickRaceTimeBonuses = new int[count];
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				timeBonusCheckpoints[i] = stream.readByte();
				timeBonuses[i] = stream.readUnsignedShort();
				quickRaceTimeBonuses[i] = stream.readUnsignedShort();
			}
			timeAllowance = stream.readUnsignedShort();
			stream.readUnsignedShort();
			return;
		}
		// With zero entries no trailing shorts are read.
		timeAllowance = 0;
	}

	private static final void readRoadLines(DataInputStream stream) throws IOException
	{
		// Five shorts per frame; the scaled ints are truncated to short.
		roadLineCount = stream.readUnsignedByte();
		int total = roadLineCount * 5;
		roadLines = new short[total];
		for (int i = 0; i < total; i++) {
			// the first value of each record is a byte, the others are scaled ints
			roadLines[i] = (short) (i % 5 == 0 ? stream.readUnsignedByte() : stream.readInt() * 24 >> 16);
		}
	}

	public static final int surfaceLevelAt(int x, int y, int radius)
	{
		int pos = -1;
		// pos always points one before the next record, and left-to-right argument order supplies
		// x1, y1, x2 and y2. The first record within 30976 of the point returns its fifth value;
		// -1 means none matched.
		int count = levelLines.length / 5;
		while (--count >= 0) {
			if (isWithinRadius(levelLines[++pos], levelLines[++pos], levelLines[++pos], levelLines[++pos], x, y, 30976)) {
				return levelLines[++pos];
			}
			// Steps over the unused fifth value of a record that did not match.
			pos++;
		}
		return -1;
	}

	private static final void readLevelLines(DataInputStream stream) throws IOException
	{
		// The three header counts are records per level; each byte shifted left by 15 is half a
		// unit in 16.16, so 3 becomes 98304.
		int[] counts = {stream.readUnsignedByte(), stream.readUnsignedByte(), stream.readUnsignedByte()};
		int total = 0;
		for (int level = 0; level < 3; level++) {
			if (layerEnabled[level]) {
				total += counts[level];
			}
		}
		levelLines = new int[total * 5];
		int pos = -1;
		for (int level = 0; level < 3; level++) {
			if (layerEnabled[level]) {
				int remaining = counts[level];
				while (--remaining >= 0) {
					levelLines[++pos] = stream.readUnsignedByte() << 15;
					levelLines[++pos] = mapToVisibleRow(stream.readUnsignedByte() << 15);
					levelLines[++pos] = stream.readUnsignedByte() << 15;
					levelLines[++pos] = mapToVisibleRow(stream.readUnsignedByte() << 15);
					// The first half of each level's records gets 0 and the rest get 1: with 5
					// records, the first three get 0 because 5 / 2 is 2.
					levelLines[++pos] = remaining >= counts[level] / 2 ? 0 : 1;
				}
			} else {
				stream.skipBytes(4 * counts[level]);
			}
		}
	}

	private static final void readEdges(DataInputStream stream) throws IOException
	{
		int[] counts = {stream.readUnsignedByte(), stream.readUnsignedByte(), stream.readUnsignedByte()};
		int total = 0;
		for (int level = 0; level < 3; level++) {
			if (layerEnabled[level]) {
				total += counts[level];
			}
		}
		// Seven ints per edge, with room for four records beyond those read; nothing here writes
		// those four.
		wallEdges = new int[(total + 4) * 7];
		int pos = -1;
		int shift = 0;
		for (int level = 0; level < 3; level++) {
			if (layerEnabled[level]) {
				int remaining = counts[level];
				while (--remaining >= 0) {
					// Each edge is five bytes: x1, y1, x2, y2 and flags. addEdge returns the new
					// write position.
					pos = addEdge(stream.readUnsignedByte() << 15, (stream.readUnsignedByte() << 15) - shift,
							stream.readUnsignedByte() << 15, (stream.readUnsignedByte() << 15) - shift,
							stream.readUnsignedByte(), pos);
				}
			} else {
				// Each skipped level lowers the y of every later kept edge by that level's
				// layerHeights value.
				shift += layerHeights[level];
				stream.skipBytes(5 * counts[level]);
			}
		}
	}

	private static void buildCollisionGrid()
    {
        // Each cell step is 4 << 16, one column or row per four map units.
        int cellSize = 262144;
        if (((cellCols = mapWidth / 4) << 2) + 4 < mapWidth)
        {
            cellCols++;
        }
        if (((cellRows = mapHeight / 4) << 2) + 4 < mapHeight) {
            cellRows++;
        }
        cellWalls = new short[cellCols * cellRows][];
        // The window tested for each cell is a square twice the cell step, starting one step
        // before the cell's grid point, so neighbouring windows overlap by half. Cells are
        // numbered row by row from the top left.
        int rowY = cellSize;
        int cell = 0;
        int row = cellRows;
        while (--row >= 0)
        {
            int colX = cellSize;
            int col = cellCols;
            while (--col >= 0)
            {
                // Walks the records from the end; pos -= 4 lands on y2, since each record ends
                // with normal x, normal y and flags.
                int pos = wallEdges.length;
                short[] hits = new short[pos / 7];
                int hitCount = 0;
                int polyIndex = pos / 7;
                while (--polyIndex >= 0)
                {
                	// each edge record is x1, y1, x2, y2, normal x, normal y, flags
                	pos -= 4;
                	int y2 = wallEdges[pos];
                	int x2 = wallEdges[--pos];
                	int y1 = wallEdges[--pos];
                	int x1 = wallEdges[--pos];
                    int size = cellSize << 1;
                    int top = rowY - cellSize;
                    int left = colX - cellSize;
                    // Bounding boxes are compared first; an edge is kept if either endpoint lies
                    // in the window or it crosses one of the window's four sides.
                    if (rectsOverlap(left, top, size, size, 
                            min(x1, x2), min(y1, y2), 
                            abs(x2 - x1), abs(y2 - y1)))
                    {
                        if (isBetweenUnordered(x1, left, left + size) 
                                && isBetweenUnordered(y1, top, top + size)
                                || isBetweenUnordered(x2, left, left + size) 
                                && isBetweenUnordered(y2, top, top + size)
                                || segmentsIntersect(x1, y1, x2, y2, left, 
                                		top, left + size, top)
                                || segmentsIntersect(x1, y1, x2, y2, left, 
                                		top, left, top + size)
                                || segmentsIntersect(x1, y1, x2, y2, left, top +
                                		size, left + size, top + size)
                                || segmentsIntersect(x1, y1, x2, y2, left + size,
                                		top, left + size, top + size))
                        {
                            hits[hitCount] = (short) polyIndex;
                            ++hitCount;
                        }
                    }
                }
                // Trims the scratch array to the hits found.
                cellWalls[cell] = new short[hitCount];
                System.arraycopy(hits, 0, cellWalls[cell], 0, hitCount);
                colX += cellSize;
                ++cell;
            }
            rowY += cellSize;
        }
    }

	public static short[] getCellShapes(int x, int y)
    {
        // The base column is units / 4 - 1, and moving to the next column when x is in the second
        // half of a step picks the window whose centre is nearest. At 9 units this gives col 1
        // (window 4 to 12); at 11 units it gives col 2 (window 8 to 16).
        int col = ((x >> 16) / 4) - 1;
        int row = ((y >> 16) / 4) - 1;
        int cellSize = 262144;
        if (col >= 0 && x % cellSize >= cellSize / 2) {
            ++col;
        }
        int clampedCol = clampValue(col, 0, cellCols - 1);
        if (row >= 0 && y % cellSize >= cellSize / 2) {
            ++row;
        }
        // Clamping sends points beyond the grid to its edge cells.
        int cell = clampValue(row, 0, cellRows - 1) * cellCols + clampedCol;
        return cellWalls[cell];
    }

	private static int addEdge(int x1, int y1, int x2, int y2, int flags, int pos)
	{
		wallEdges[++pos] = x1;
		wallEdges[++pos] = y1;
		wallEdges[++pos] = x2;
		wallEdges[++pos] = y2;
		// unit normal of the edge in 16.16 fixed point
		int[] normal = {y1 - y2, x2 - x1};
		int normalX = normal[0];
		int normalY = normal[1];
		// The squared length is shifted right by 16 so that sqrtFixed gets a 16.16 value.
		int length = sqrtFixed((int) ((long) normalX * normalX + (long) normalY * normalY >> 16));
		normal[0] = (int) (((long) normal[0] << 16) / length);
		normal[1] = (int) (((long) normal[1] << 16) / length);
		wallEdges[++pos] = normal[0];
		wallEdges[++pos] = normal[1];
		wallEdges[++pos] = flags;
		return pos;
	}

	private static final void readOccluders(DataInputStream stream) throws IOException
	{
		int[] counts = {stream.readUnsignedByte(), stream.readUnsignedByte(), stream.readUnsignedByte()};
		int total = 0;
		int level = 3;
		while (--level >= 0) {
			if (layerEnabled[level]) {
				total += counts[level];
			}
		}
		occluderRects = new int[total << 2];
		int pos = -1;
		for (int layer = 0; layer < 3; layer++) {
			if (layerEnabled[layer]) {
				int remaining = counts[layer];
				while (--remaining >= 0) {
					// Four ints per box, each a half-unit value scaled to pixels; the second is
					// lowered by 9 and the fourth has 19 added.
					occluderRects[++pos] = (stream.readUnsignedByte() << 15) * 24 >> 16;
					occluderRects[++pos] = (mapToVisibleRow(stream.readUnsignedByte() << 15) * 24 >> 16) - 9;
					occluderRects[++pos] = (stream.readUnsignedByte() << 15) * 24 >> 16;
					occluderRects[++pos] = 19 + ((stream.readUnsignedByte() << 15) * 24 >> 16);
				}
			} else {
				stream.skipBytes(4 * counts[layer]);
			}
		}
	}

	private static final void readRegions(DataInputStream stream) throws IOException
	{
		// Seven values per region: a byte whose largest value is kept in lastCheckpoint, four half-unit
		// coordinates, then two percentages. lastCheckpoint stays 0 when there are no regions.
		regionCount = stream.readUnsignedByte();
		lastCheckpoint = 0;
		regionData = new int[regionCount * 7];
		int pos = -1;
		int remaining = regionCount;
		while (--remaining >= 0) {
			regionData[++pos] = stream.readUnsignedByte();
			if (regionData[pos] > lastCheckpoint) {
				lastCheckpoint = regionData[pos];
			}
			regionData[++pos] = stream.readUnsignedByte() << 15;
			regionData[++pos] = stream.readUnsignedByte() << 15;
			regionData[++pos] = stream.readUnsignedByte() << 15;
			regionData[++pos] = stream.readUnsignedByte() << 15;
			regionData[++pos] = stream.readUnsignedShort();
			regionData[++pos] = stream.readUnsignedShort();
		}
	}

	public static final int regionStat(int region, int statIndex)
	{
		int race = raceId;
		if (gameMode == 0) {
			// Same formula as trackStat, but the percentage comes from the region record and the
			// race is the current raceId.
			return scaledStat(race, statIndex) * regionData[region * 7 + 5] / 100;
		}
		return baseStat(race, statIndex) * regionData[region * 7 + 6] / 100;
	}

    /*
     * Holds the game's shared state in static fields and works on it through static methods: it reads
     * level data from a DataInputStream (routes, waypoints, pieces, a tile map and tile types),
     * answers position queries in 16.16 fixed point, and converts those positions to screen pixels at
     * 24 pixels per map unit. A 64-entry ring buffer records events in pixel units. A tournament over
     * a grid of cells is tracked in racePlaces and related arrays, saved to a RecordStore and shown
     * through menu and panel setup methods. The readers fill arrays that the getters index directly,
     * so each reader must run before its getters, and readMapBitmap needs layerHeights, layerEnabled
     * and wallEdges already set.
     */

    // Checks the region before the given one, that one and the next (records of 7 ints each).
    public static final int findRegion(int x, int y, int radius, int segment) {
        // Sets pos as if the previous record had just been read up to its fifth int, so the first
        // pass of the loop lands on the start of record wrapValue(segment - 1, 0, regionCount).
        int pos = 7 * wrapValue(segment - 1, 0, regionCount) - 7 + 4;
        int remaining = 3;
        while (--remaining >= 0) {
            // Each pass adds 7 and takes back the 4 reads made below, moving from offset 4 of one
            // record to offset 0 of the next; wrapValue over the array length lets the scan run
            // from the last record to the first.
            pos = wrapValue((pos += 7) - 4, 0, regionData.length);
            int id = regionData[pos];
            // The record's ints 1 to 4 go to isWithinRadius with the point and a fixed value of
            // 30976; the first record that matches wins and the rest are not checked.
            if (isWithinRadius(regionData[++pos], regionData[++pos], regionData[++pos], regionData[++pos], x, y, 30976)) {
                return id;
            }
        }
        return -1;
    }

    private static final void readGridPositions(DataInputStream stream) throws IOException {
        // The count comes first as one unsigned byte, followed by three ints per route that
        // getGridX, getGridY and getGridAngle read back at route * 3 + 0, 1 and 2.
        FixedMath.gridPositionCount = stream.readUnsignedByte();
        int total = FixedMath.gridPositionCount * 3;
        FixedMath.gridPositions = new int[total];
        for (int i = 0; i < total; ++i) {
            FixedMath.gridPositions[i] = stream.readInt();
        }
    }

    /**
     * route must be below gridPositionCount, or the index runs past gridPositions.
     */
    public static final int getGridX(final int route) {
        return FixedMath.gridPositions[route * 3];
    }

    public static final int getGridY(final int route) {
        return FixedMath.gridPositions[route * 3 + 1];
    }

    public static final int getGridAngle(final int route) {
        return FixedMath.gridPositions[route * 3 + 2];
    }

    private static void readWaypoints(final DataInputStream stream) throws IOException {
        // With a count of zero neither array is allocated, so waypoints and nextWaypoints keep
        // whatever they held before.
        FixedMath.waypointCount = stream.readUnsignedByte();
        if (FixedMath.waypointCount > 0) {
            FixedMath.waypoints = new int[FixedMath.waypointCount][7];
            FixedMath.nextWaypoints = new byte[FixedMath.waypointCount * 3];
            int pos = -1;
            for (int i = 0; i < FixedMath.waypointCount; ++i) {
                for (int j = 0; j <= 3; ++j) {
                    // Each corner byte is shifted by 15, so one byte step is half a unit in 16.16
                    // form: a byte of 2 gives 0x10000.
                    FixedMath.waypoints[i][j] = stream.readUnsignedByte() << 15;
                }
                // A byte b becomes the 16.16 fraction b / 20; for b = 10 that is 32768, so the
                // point ends up halfway between corner (0,1) and corner (2,3) through mulFixed.
                final int fraction = (stream.readUnsignedByte() << 16) / 20;
                FixedMath.waypoints[i][4] = FixedMath.waypoints[i][0] + mulFixed(fraction, FixedMath.waypoints[i][2] - FixedMath.waypoints[i][0]);
                FixedMath.waypoints[i][5] = FixedMath.waypoints[i][1] + mulFixed(fraction, FixedMath.waypoints[i][3] - FixedMath.waypoints[i][1]);
                FixedMath.waypoints[i][6] = stream.readByte();
                // Three code bytes per waypoint go to nextWaypoints at 3 * i, 3 * i + 1 and 3 * i +
                // 2, in the order they are read.
                FixedMath.nextWaypoints[++pos] = stream.readByte();
                FixedMath.nextWaypoints[++pos] = stream.readByte();
                FixedMath.nextWaypoints[++pos] = stream.readByte();
            }
        }
    }

    public static final int getWaypointKind(final int waypoint) {
        return FixedMath.waypoints[waypoint][6];
    }

    public static final int getWaypointLeft(final int waypoint) {
        return FixedMath.waypoints[waypoint][0];
    }

    public static final int getWaypointTop(final int waypoint) {
        return FixedMath.waypoints[waypoint][1];
    }

    public static final int getWaypointRight(final int waypoint) {
        return FixedMath.waypoints[waypoint][2];
    }

    public static final int getWaypointBottom(final int waypoint) {
        return FixedMath.waypoints[waypoint][3];
    }

    public static final int getWaypointX(final int waypoint) {
        return FixedMath.waypoints[waypoint][4];
    }

    public static final int getWaypointY(final int waypoint) {
        return FixedMath.waypoints[waypoint][5];
    }

    // Picks one of the set (not -1) codes of the given waypoint at random.
    public static final int pickNextWaypoint(final int waypoint) {
        int first = waypoint * 3;
        int end;
        // end starts at the first slot and grows by one for each set code, so codes must be packed
        // from the first slot for the random range to cover only set ones.
        for (int i = end = first; i < first + 3; ++i) {
            if (FixedMath.nextWaypoints[i] != -1) {
                ++end;
            }
        }
        // The & 0xFF returns the byte as 0 to 255, not as a signed value.
        return FixedMath.nextWaypoints[randomInt(first, end)] & 0xFF;
    }

    /**
     * The search runs backward and compares bytes, so waypoint is cut to its low 8 bits, and when two
     * waypoints share a code the higher index is returned.
     */
    public static final int findPreviousWaypoint(final int waypoint) {
        final byte code = (byte) waypoint;
        int i = FixedMath.nextWaypoints.length;
        while (--i >= 0) {
            if (FixedMath.nextWaypoints[i] == code) {
                return i / 3;
            }
        }
        return -1;
    }

    private static final void readRamps(final DataInputStream stream) throws IOException {
        // Stream layout per piece: five ints for ramps, then an unsigned byte, two ints
        // and an unsigned byte shifted into 16.16 form for spawn.
        final int count = stream.readUnsignedByte();
        // Both counters are reset before any piece is added, so addActive starts from an empty
        // list.
        upperCount = 0;
        spriteCount = 0;
        FixedMath.levelSprites = new RaceCar[max(1, count)];
        FixedMath.ramps = new int[count * 5];
        int pos = -1;
        for (int i = count; --i >= 0; ) {
            FixedMath.ramps[++pos] = stream.readInt();
            FixedMath.ramps[++pos] = stream.readInt();
            FixedMath.ramps[++pos] = stream.readInt();
            FixedMath.ramps[++pos] = stream.readInt();
            FixedMath.ramps[++pos] = stream.readInt();
            final RaceCar piece;
            (piece = new RaceCar()).spawn(stream.readUnsignedByte(), stream.readInt(), stream.readInt(), stream.readUnsignedByte() << 16);
            addActive(piece);
        }
    }

    public static final int[] findRamp(final int x, final int y, final int radius) {
        int pos = -1;
        // i only counts records; pos moves through the array, taking four reads per record plus the
        // loop's own increment to skip the fifth int.
        for (int i = FixedMath.ramps.length / 5; --i >= 0; ++pos) {
            if (isWithinRadius(FixedMath.ramps[++pos], FixedMath.ramps[++pos], FixedMath.ramps[++pos], FixedMath.ramps[++pos], x, y, radius)) {
                // With pos on offset 3 of the matching record, this returns {r[1] - r[3], r[0] -
                // r[2], r[4]} as a new array; no match gives null.
                return new int[]{FixedMath.ramps[pos - 2] - FixedMath.ramps[pos], FixedMath.ramps[pos - 3] - FixedMath.ramps[pos - 1], FixedMath.ramps[pos + 1]};
            }
        }
        return null;
    }

    private static final void readMapBitmap(final DataInputStream stream) throws IOException {
        FixedMath.mapWidth = stream.readUnsignedByte();
        mapHeight = stream.readUnsignedByte();
        // Only the enabled layers are kept, so the height is their summed rows.
        int height = 0;
        for (int i = FixedMath.layerHeights.length; --i >= 0; ) {
            if (FixedMath.layerEnabled[i]) {
                height += FixedMath.layerHeights[i];
            }
        }
        // layerHeights hold 16.16 values, so the sum is shifted down once to get whole rows.
        mapHeight = height >> 16;
        FixedMath.mapData = new byte[FixedMath.mapWidth * mapHeight];
        int offset = 0;
        for (int j = 0; j < 3; ++j) {
            // Layers are stored back to back in the stream, so unused ones must still be skipped
            // to keep the later ones aligned.
            final int layerSize = FixedMath.mapWidth * (FixedMath.layerHeights[j] >> 16);
            if (FixedMath.layerEnabled[j]) {
                stream.readFully(FixedMath.mapData, offset, layerSize);
                offset += layerSize;
            }
            else {
                stream.skipBytes(layerSize);
            }
        }
        // The four addEdge calls chain through their return values, starting from a slot near the
        // end of wallEdges, and trace the map's border in 16.16 units: (0,0) to (w,0) to (w,h) to
        // (0,h) and back.
        final int pos = FixedMath.wallEdges.length - 28 - 1;
        final int afterTop = addEdge(0, 0, FixedMath.mapWidth << 16, 0, 3, pos);
        final int afterRight = addEdge(FixedMath.mapWidth << 16, 0, FixedMath.mapWidth << 16, mapHeight << 16, 3, afterTop);
        final int afterBottom = addEdge(FixedMath.mapWidth << 16, mapHeight << 16, 0, mapHeight << 16, 3, afterRight);
        addEdge(0, mapHeight << 16, 0, 0, 3, afterBottom);
    }

    private static final void readTileTypes(final DataInputStream stream) throws IOException {
        FixedMath.tileTypeCount = stream.readUnsignedByte();
        // tileFrames and tileProperties both hold tileTypeCount entries, read in that order; every byte
        // in mapData must be below tileTypeCount for getTileFlags to index tileProperties.
        stream.readFully(FixedMath.tileFrames = new byte[FixedMath.tileTypeCount]);
        int index = 0;
        FixedMath.tileProperties = new short[FixedMath.tileTypeCount];
        for (int i = FixedMath.tileTypeCount; --i >= 0; FixedMath.tileProperties[index++] = stream.readShort()) {}
    }

    /**
     * Coordinates are 16.16; shifting by 16 gives the tile, so -0x8000 becomes -1 and counts as
     * off the map.
     */
    private static final int getTileFlags(final int x, final int y, final int mask) {
        final int col = x >> 16;
        final int row = y >> 16;
        if (col < 0 || col >= FixedMath.mapWidth || row < 0 || row >= mapHeight) {
            return -1;
        }
        return FixedMath.tileProperties[FixedMath.mapData[FixedMath.mapWidth * row + col] & 0xFF] & mask;
    }

    public static final int getSurfaceSpeedFactor(int n, final int n2) {
        // A full nibble of 15 becomes -1 and is then handled like an off-map tile, so both produce
        // nibble 0 and the top value.
        if ((n = getTileFlags(n, n2, 240)) == 240) {
            n = -1;
        }
        // Passes (15 - nibble) << 16 and 983040 (15 << 16) to divFixed; nibble 0 passes 15 << 16,
        // and nibble 15 cannot reach this point.
        return divFixed(15 - ((n == -1) ? 0 : (n >> 4)) << 16, 983040);
    }

    public static final int getSurfaceTurnFactor(int n, final int n2) {
        if ((n = getTileFlags(n, n2, 3840)) == -1) {
            n = 0;
        }
        // For an off-map tile the nibble is taken as 0, the same as a tile with no east bits set.
        return divFixed(15 - (n >> 8) << 16, 983040);
    }

    public static final int getSurfaceAccelFactor(int n, final int n2) {
        if ((n = getTileFlags(n, n2, 61440)) == -1) {
            n = 0;
        }
        return divFixed(15 - (n >> 12) << 16, 983040);
    }

    public static final int getSurfaceType(int n, final int n2) {
        if ((n = getTileFlags(n, n2, 15)) == -1) {
            n = 0;
        }
        // Unlike the other three getters this returns the raw 0 to 15 nibble, not a divFixed
        // result.
        return n;
    }

    public static final int toPixels(final int n) {
        // 16.16 units to pixels at 24 per unit: 0x18000 (1.5 units) gives 36. n * 24 overflows an
        // int once |n| passes Integer.MAX_VALUE / 24, about 1365 whole units.
        return n * 24 >> 16;
    }

    public static final int toScreenX(final int x) {
        // Same conversion, then shifted by cameraLeft so the result is relative to the visible area.
        return (x * 24 >> 16) - cameraLeft;
    }

    public static final int toScreenY(final int y) {
        return (y * 24 >> 16) - cameraTop;
    }

    public static final int wrapDistance(final int from, final int to) {
        // When to lies behind from, the constant 23592960 is added so the distance runs forward
        // around a cycle of that length: from = 23000000 and to = 100000 give 692960.
        if (from > to) {
            return to + 23592960 - from;
        }
        return to - from;
    }

    private static int mapToVisibleRow(int y) {
        int layerEnd = 0;
        // Layer ends add up as k rises; for each layer not in use, a y at or past that layer's
        // end is moved down by that layer's size, so rows count only used layers.
        for (int k = 0; k < 3; ++k) {
            layerEnd += FixedMath.layerHeights[k];
            if (!FixedMath.layerEnabled[k] && y >= layerEnd) {
                y -= FixedMath.layerHeights[k];
            }
        }
        return y;
    }

    public static final int getTimeBonusCheckpoint(final int index) {
        return FixedMath.timeBonusCheckpoints[index];
    }

    /**
     * The scan runs from the end, so the last matching key wins; a missing key gives 0, which
     * cannot be told apart from a stored 0.
     */
    public static final int findTimeBonus(final int key) {
        int index = FixedMath.timeBonusCheckpoints.length;
        while (--index >= 0) {
            if (FixedMath.timeBonusCheckpoints[index] == key) {
                if (FixedMath.gameMode == 0) {
                    return FixedMath.timeBonuses[index];
                }
                return FixedMath.quickRaceTimeBonuses[index];
            }
        }
        return 0;
    }

    // Ring buffer of 64 entries; the oldest entry is dropped once it is full.
    public static final void addSkidMark(int x1, int y1, int x2, int y2, final int color) {
        // Both end points are stored in pixels and cast to short, so values outside the
        // short range wrap.
        x1 = x1 * 24 >> 16;
        y1 = y1 * 24 >> 16;
        x2 = x2 * 24 >> 16;
        // The write slot is skidMarkStart + skidMarkCount modulo 64: with skidMarkStart 10 and skidMarkCount 64
        // the entry goes to slot 10, over the oldest, and skidMarkStart moves to 11.
        final int index = (FixedMath.skidMarkStart + FixedMath.skidMarkCount) % 64;
        FixedMath.skidMarkColors[index] = color;
        int pos = index << 2;
        FixedMath.skidMarks[pos] = (short)x1;
        FixedMath.skidMarks[++pos] = (short)y1;
        FixedMath.skidMarks[++pos] = (short)x2;
        FixedMath.skidMarks[++pos] = (short)(y2 = y2 * 24 >> 16);
        if (FixedMath.skidMarkCount < 64) {
            ++FixedMath.skidMarkCount;
        }
        else {
            FixedMath.skidMarkStart = (FixedMath.skidMarkStart + 1) % 64;
        }
    }

    private static final int getCellValue(final int cell) {
        int value = FixedMath.raceList[cell];
        // Keeps the low 6 bits, 0 to 63; bit 8 and the group bits are dropped. For 95 this gives
        // 31, so row 3 and column 4.
        value &= 0x3F;
        return value;
    }

    private static int getCellRow(final int cell) {
        return getCellValue(cell) / 9;
    }

    private static int getCellCol(final int cell) {
        return getCellValue(cell) % 9;
    }

    private static int getCellGroup(final int cell) {
        // Bits 6 and 7 give 0 to 3; 95 (0x5F) is in group 1.
        return (FixedMath.raceList[cell] & 0xC0) >> 6;
    }

    /**
     * Sets, for every cell that is not locked, its column flag in unlockedTracks, its row flag in
     * unlockedModes and its group flag in unlockedWeathers; it only sets flags and never clears them.
     */
    private static void markUnlocked() {
        int cell = FixedMath.racePlaces.length;
        while (--cell >= 0) {
            if (FixedMath.racePlaces[cell] >= 0) {
                FixedMath.unlockedTracks[getCellCol(cell)] = true;
                FixedMath.unlockedModes[getCellRow(cell)] = true;
                FixedMath.unlockedWeathers[getCellGroup(cell)] = true;
            }
        }
    }

    private static void initGameState() {
        int stat;
        int i = RaceCar.typeStats.length;
        // Each of statRanges[0..4] is raised to the largest amount by which a car type's stat
        // exceeds RaceCar.defaultStats.
        while (--i >= 0) {
            stat = 5;
            while (--stat >= 0) {
                FixedMath.statRanges[stat] = max(FixedMath.statRanges[stat], RaceCar.typeStats[i][stat] - RaceCar.defaultStats[stat]);
            }
        }
        // raceList is pointed at the same array as championshipRaces, and racePlaces gets one entry per
        // cell.
        FixedMath.racePlaces = new int[(FixedMath.raceList = FixedMath.championshipRaces).length];
        for (int j = FixedMath.racePlaces.length; --j >= 0; FixedMath.racePlaces[j] = -1) {}
        // All cells start locked except the first three, which are open and not yet placed.
        FixedMath.racePlaces[2] = (FixedMath.racePlaces[1] = (FixedMath.racePlaces[0] = 0));
        FixedMath.unlockedTracks = new boolean[9];
        FixedMath.unlockedModes = new boolean[5];
        FixedMath.unlockedWeathers = new boolean[3];
        FixedMath.savedQuickWeather = 0;
        // One entry per grid position, 5 rows by 9 columns, filled by trackStat.
        FixedMath.trackRecords = new int[5 * 9];
        FixedMath.playerUpgrades = resizeIntArrays(FixedMath.startUpgrades, FixedMath.startUpgrades.length);
        i = FixedMath.trackRecords.length;
        while (--i >= 0) {
            FixedMath.trackRecords[i] = trackStat(i, 0, 1);
        }
        FixedMath.raceSelections = new int[2];
        (FixedMath.upgradePoints = new int[2])[0] = 18;
        FixedMath.upgradePoints[1] = 72;
        FixedMath.playerModels = new int[2];
        FixedMath.playerColors = new int[2];
        // Runs last because it reads the racePlaces values set above.
        markUnlocked();
    }

    private static void setGameMode(final int activeSet) {
        FixedMath.gameMode = activeSet;
        // Restores the race stored for this set; set 1 keeps its current raceList and the
        // other sets go back to championshipRaces.
        FixedMath.selectedRace = FixedMath.raceSelections[FixedMath.gameMode];
        if (FixedMath.gameMode != 1) {
            FixedMath.raceList = FixedMath.championshipRaces;
        }
        startTransition(22, 208, 1);
    }

    private static int[] buildRaceIds() {
        final int[] ids = new int[FixedMath.raceList.length];
        for (int i = FixedMath.raceList.length; --i >= 0; ids[i] = getCellValue(i)) {}
        return ids;
    }

    private static void enterPlayScreen() {
        FixedMath.nextStep = 2;
        // Set 0 opens a list of cells; other sets open a board whose open-entry arrays share, not
        // copy, the flag arrays filled by markUnlocked.
        if (FixedMath.gameMode == 0) {
            final int[] raceIds = buildRaceIds();
            final int menu = allocMenu(10);
            FixedMath.showLogo = false;
            final int panel = allocPanel(10);
            FixedMath.panelMenuIds[panel] = 10;
            FixedMath.scrollSpeed = 0;
            FixedMath.championshipPanel = panel;
            // paintMenu draws the list straight from these fields.
            FixedMath.listSelection = FixedMath.selectedRace;
            FixedMath.listRaceIds = raceIds;
            FixedMath.listPlaces = FixedMath.racePlaces;
            FixedMath.pathLength = FixedMath.gameMode;
            initListView();
            setChildPanel(menu, FixedMath.championshipPanel);
            setSoftKey(menu, 1, 11);
            setMenuState(menu, 1, 333);
        }
        else {
            final int menu = allocMenu(11);
            FixedMath.showLogo = false;
            final int panel = allocPanel(5);
            FixedMath.panelMenuIds[panel] = 24;
            FixedMath.quickList = allocMenuSlot(24);
            FixedMath.quickParentMenu = 11;
            lockedSelectable = true;
            showRecord = true;
            FixedMath.trackSlide = 0;
            FixedMath.modeSlide = 0;
            FixedMath.quickRacePanel = panel;
            FixedMath.quickTracksOpen = FixedMath.unlockedTracks;
            FixedMath.quickModesOpen = FixedMath.unlockedModes;
            FixedMath.quickWeathersOpen = FixedMath.unlockedWeathers;
            // The selected race is split into a column (selectedRace % 9) and a row (selectedRace / 9) on the
            // 9-wide grid.
            FixedMath.quickTrack = FixedMath.selectedRace % 9;
            FixedMath.quickMode = FixedMath.selectedRace / 9;
            FixedMath.quickWeather = FixedMath.savedQuickWeather;
            setChildPanel(menu, FixedMath.quickRacePanel);
            setSoftKey(menu, 1, 11);
            setMenuState(menu, 1, 333);
        }
    }

    private static void setSelectedRace(final int race) {
        // Writes both values so that a later setGameMode for this set restores the same race.
        FixedMath.selectedRace = (FixedMath.raceSelections[FixedMath.gameMode] = race);
    }

    private static void createRacers() {
        // Set 1 takes the row from savedQuickMode; other sets take it from the selected race's cell.
        final int row = (FixedMath.gameMode == 1) ? FixedMath.savedQuickMode : getCellRow(FixedMath.selectedRace);
        FixedMath.raceCars = new RaceCar[4];
        int i = 4;
        while (--i >= 0) {
            FixedMath.raceCars[i] = new RaceCar();
            // Slot 0 always gets body 0; the other three get body 1 or 2 depending on
            // isKnockoutMode for the row.
            if (i == 0) {
                FixedMath.raceCars[i].createBody(0);
            }
            else {
                FixedMath.raceCars[i].createBody(isKnockoutMode(row) ? 1 : 2);
            }
        }
        FixedMath.nextStep = 4;
        startTransition(22, 209, 1);
    }

    private static void showCarScreen() {
        // All values come from the arrays entry for the active set, so gameMode must be 0 or 1
        // here.
        final int menu = allocMenu(12);
        FixedMath.showLogo = false;
        final int panel = allocPanel(4);
        FixedMath.panelMenuIds[panel] = 23;
        FixedMath.carList = allocMenuSlot(23);
        FixedMath.carModel = FixedMath.playerModels[FixedMath.gameMode];
        FixedMath.carColor = FixedMath.playerColors[FixedMath.gameMode];
        FixedMath.animating = true;
        FixedMath.carParentMenu = 12;
        FixedMath.carModels = new int[] {0, 1, 2, 3, 4};
        FixedMath.carPoints = FixedMath.upgradePoints[FixedMath.gameMode];
        FixedMath.carUpgrades = FixedMath.playerUpgrades[FixedMath.gameMode];
        (FixedMath.carImages = new int[2])[1] = -1;
        FixedMath.carImages[0] = -1;
        FixedMath.carImageIndex = 1;
        setChildPanel(menu, panel);
        setSoftKey(menu, 1, 11);
        setMenuState(menu, 1, 333);
    }

    private static void equipRacer(final RaceCar racer, final int model, final int color, final int[] equip) {
        final RaceCar body;
        (body = new RaceCar()).setVariant(model, color);
        // loadStats is called on racer.body after attachBody, so the equipment goes to the body
        // just attached.
        racer.attachBody(body);
        racer.body.loadStats(equip);
    }

    private static final void beginRace() {
        FixedMath.nextStep = 7;
        // Set 1 uses the stored position and savedQuickWeather; other sets get column, row and group from
        // the selected race. Both pass the raceCars array that createRacers fills.
        if (FixedMath.gameMode == 1) {
            FixedMath.raceWeather = FixedMath.savedQuickWeather;
            startRace(FixedMath.savedQuickTrack, FixedMath.savedQuickMode, FixedMath.raceCars);
            FixedMath.cheatActive = true;
        }
        else {
            FixedMath.raceWeather = getCellGroup(FixedMath.selectedRace);
            startRace(getCellCol(FixedMath.selectedRace), getCellRow(FixedMath.selectedRace), FixedMath.raceCars);
            FixedMath.cheatActive = true;
        }
        FixedMath.resultMenu = 20;
    }

    private static int computeBonus(final int cell) {
        // cell / 3 - 1 must be between 0 and 7, so cell must be between 3 and 26; for cell = 6 this is 12
        // minus the points earned by cells 0 to 5.
        return FixedMath.unlockThresholds[cell / 3 - 1] - sumBonusAt(cell);
    }

    private static final int sumBonusAt(final int cell) {
        int sum = 0;
        int i = cell;
        // Cells below cell count only with a placing above 0; with racePlaces {1, 2, -1, 0} and cell = 4
        // the sum is 6 + 3 = 9.
        while (--i >= 0) {
            int place;
            if ((place = FixedMath.racePlaces[i]) > 0) {
                sum += FixedMath.placePoints[place - 1];
            }
        }
        return sum;
    }

    private static final void endRound() {
        // When championshipComplete is set, progress is saved and a final menu opens with strings[47] as
        // its text.
        if (FixedMath.championshipComplete) {
            FixedMath.nextStep = 10;
            saveTournament();
            final int menu = allocMenu(19);
            FixedMath.showLogo = false;
            setChildPanel(menu, createTextPanelLeft(FixedMath.strings[47]));
            setSoftKey(menu, 0, 14);
            setMenuState(menu, 1, 333);
        }
        else {
            // Move on to the next cell that has not been played yet.
            if (FixedMath.gameMode == 0 && FixedMath.firstFinish) {
                // i starts at 1, so the current cell is skipped; with 27 cells and selectedRace 25 the
                // search checks 26, 0, 1 and on. If no cell is open and unplayed, the selection
                // stays as it is.
                for (int i = 1; i < FixedMath.raceList.length; ++i) {
                    final int cell = wrapValue(i + FixedMath.selectedRace, 0, FixedMath.raceList.length);
                    if (FixedMath.racePlaces[cell] == 0) {
                        FixedMath.selectedRace = cell;
                        break;
                    }
                }
            }
            startTransition(22, 208, 1);
        }
    }

    private static void saveTournament() {
        try {
            RecordStore recordStore = null;
            // Removes the old record and the store itself first; if the store does not exist,
            // recordStore stays null, closing it throws, and that error is swallowed like the
            // rest.
            try {
                (recordStore = RecordStore.openRecordStore("TournamentStore", false)).deleteRecord(1);
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
            RecordStore.deleteRecordStore("TournamentStore");
        }
        catch (Exception ex3) {}
        RecordStore recordStore = null;
        try {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteStream);
            // The order of these writes is the record format: any reader has to read the same
            // arrays and ints in the same sequence.
            writeIntArray(out, FixedMath.racePlaces);
            writeIntArray(out, FixedMath.trackRecords);
            writeIntArray(out, FixedMath.raceSelections);
            writeIntArray(out, FixedMath.upgradePoints);
            writeIntArrays(out, FixedMath.playerUpgrades);
            writeIntArray(out, FixedMath.playerModels);
            writeIntArray(out, FixedMath.playerColors);
            out.writeInt(FixedMath.savedQuickTrack);
            out.writeInt(FixedMath.savedQuickMode);
            out.writeInt(FixedMath.savedQuickWeather);
            out.close();
            final byte[] data = byteStream.toByteArray();
            (recordStore = RecordStore.openRecordStore("TournamentStore", true)).addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch (Exception ex4) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex5) {}
        }
    }

    private static String weatherName(final int weather) {
        // weather must be 0, 1 or 2; the three strings are put into a new array on every call.
        return new String[] { FixedMath.strings[84], FixedMath.strings[85], FixedMath.strings[86] }[weather];
    }

    private static void initRain() {
        // When weather is 0 nothing is set up; otherwise all 92 slots share one random direction
        // code.
        if (FixedMath.weather != 0) {
            final byte code = (byte)randomInt(0, rainSpeeds.length);
            int slot = FixedMath.rainX.length;
            while (--slot >= 0) {
                placeRainStreak(slot, code);
            }
            FixedMath.lightningTimer = 1000 * randomInt(10, 16);
        }
    }

    private static final void placeRainStreak(final int slot, final byte code) {
        // slot / 23 % 2 picks the left or right half and slot / 46 picks the top or bottom half, giving
        // four groups of 23. With a width of 240 each half spans 144 pixels, starting 24 pixels
        // before cameraLeft; slot 30 lands in the right half of the top row.
        FixedMath.rainX[slot] = (short)(FixedMath.cameraLeft - 24 + (24 + FixedMath.screenWidth / 2) * (slot / 23 % 2) + randomInt(0, 24 + FixedMath.screenWidth / 2));
        FixedMath.rainY[slot] = (short)(cameraTop - 24 + (24 + FixedMath.screenHeight / 2) * (slot / 46) + randomInt(0, 24 + FixedMath.screenHeight / 2));
        FixedMath.rainSpeedIndex[slot] = code;
    }
    /*
     * The small helpers, the panel and list system, the layout and drawing helpers, the wrapped text
     * block and the car screen that the code above calls, then the per-kind screen dispatch, the
     * command pump and the race tick. A panel is a slot 0..8: panelKinds holds its kind, panelMenuIds
     * the menu id its options go to, panelSoftKeys its soft-key options and panelChildren its child panel. One
     * list (menuRows, menuOptionIds, menuLinks) and one text block (textLines) are on screen at a time.
     */

    public static final int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * The low bound is tested first, so when hi < lo (a map smaller than the screen) a value below
     * lo gives lo and any other gives hi.
     */
    public static final int clampValue(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // Wraps v into [lo, hi) for any v, so 0 - 1 over [0, 9) gives 8.
    public static final int wrapValue(int v, int lo, int hi) {
        int r = (v - lo) % (hi - lo);
        return lo + (r < 0 ? r + hi - lo : r);
    }

    // Uniform in [lo, hi).
    public static final int randomInt(int lo, int hi) {
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
    }

    public static final boolean randomBool() {
        return (random.nextInt() & 1) != 0;
    }

    // Intervals given as start and length; a negative length runs down from its start.
    public static final boolean rangesOverlap(int aStart, int aLen, int bStart, int bLen) {
        return max(aStart, aStart + aLen) >= min(bStart, bStart + bLen) && max(bStart, bStart + bLen) >= min(aStart, aStart + aLen);
    }

    // Edges touching count, so boxes of zero width or height still overlap.
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    private static boolean isBetweenUnordered(int v, int a, int b) {
        return min(a, b) <= v && v <= max(a, b);
    }

    private static RaceCar[] resizeArray(RaceCar[] a, int n) {
        RaceCar[] b = new RaceCar[n];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
        return b;
    }

    // Milliseconds as minutes, seconds and hundredths, "01:05:30".
    public static final String formatTime(int ms) {
        return padLeft(Integer.toString(ms / 60000), 2, '0') + ":" + padLeft(Integer.toString(ms / 1000 % 60), 2, '0') + ":"
                + padLeft(Integer.toString(ms / 10 % 100), 2, '0');
    }

    // Waypoint kind 1 marks a straight where the computer cars switch boost on.
    public static final boolean isBoostKind(int kind) {
        return kind == 1;
    }

    /**
     * Takes the first free slot, records its kind and clears its links, child and menu id.
     */
    private static int allocPanel(int kind) {
        int p = 0;
        while (panelKinds[p] != 0) {
            p++;
        }
        panelKinds[p] = kind;
        panelSoftKeys[p][0] = -1;
        panelSoftKeys[p][1] = -1;
        panelChildren[p] = -1;
        panelMenuIds[p] = -1;
        return p;
    }

    /**
     * Frees the slot and its child; the car screen (kind 4) and the board (kind 5) also free the
     * list they own in carList and quickList.
     */
    private static void releasePanel(int p) {
        if (p == -1) {
            return;
        }
        releasePanel(panelChildren[p]);
        if (panelKinds[p] == 4) {
            releasePanel(carList);
        } else if (panelKinds[p] == 5) {
            releasePanel(quickList);
        }
        panelKinds[p] = 0;
    }

    /**
     * Runs when setMenuState has made the panel active: restarts the auto-exit timer and builds
     * what the panel and its child show first.
     */
    private static void openMenu(int p) {
        goodbyeTimer = 0;
        switch (panelKinds[p]) {
            case 2:
                if (panelChildren[p] != -1) {
                    openMenu(panelChildren[p]);
                }
                break;
            case 3:
                showPage(0);
                break;
            case 4:
                refreshCar();
                break;
            case 5:
                checkUnlocks();
                buildOptionsMenu();
                break;
        }
    }

    // A list panel whose options go to handleAction(menuId, option); its rows come from setItems.
    private static int allocMenuSlot(int menuId) {
        int p = allocPanel(6);
        panelMenuIds[p] = menuId;
        menuSelection = 0;
        menuTop = 0;
        menuScroll = 0;
        menuTextTime = 0;
        return p;
    }

    private static void setItems(String[] rows, int[] ids) {
        setItems(rows, ids, null);
    }

    // The selection is kept, so a list rebuilt after a choice stays on its row.
    private static void setItems(String[] rows, int[] ids, int[] links) {
        menuRows = rows;
        menuOptionIds = ids;
        menuLinks = links;
    }

    // Puts the cursor on the row at once, with one row above it in view.
    private static void scrollTo(int list, int row) {
        menuSelection = row;
        menuScroll = row << 16;
        menuTextTime = 0;
        menuTop = getVisibleRows() >= 3 ? row - 1 : row;
    }

    private static int currentSelection() {
        return wrapValue(menuSelection, 0, menuOptionIds.length);
    }

    // Not wrapped: every reader wraps it, and updateScroll eases the list toward it.
    private static void setSelection(int row) {
        menuSelection = row;
        menuTextTime = 0;
    }

    private static void removeItem(int optionId) {
        int count = menuOptionIds.length - 1;
        String[] rows = new String[count];
        int[] ids = new int[count];
        int[] links = menuLinks == null ? null : new int[count];
        for (int i = 0, j = 0; i <= count; i++) {
            if (menuOptionIds[i] != optionId) {
                rows[j] = menuRows[i];
                ids[j] = menuOptionIds[i];
                if (links != null) {
                    links[j] = menuLinks[i];
                }
                j++;
            }
        }
        setItems(rows, ids, links);
    }

    private static int getVisibleRows() {
        return max(1, min(maxMenuRows, menuOptionIds.length));
    }

    private static void applyOption(int panel, int option) {
        if (option != -1) {
            handleAction(panelMenuIds[panel], option);
        }
    }

    // One font row plus the margin above and below it, as selectionHeight.
    private static int getTitleHeight() {
        return fontLineHeight(ensureFontLoaded(75)) + 2 * borderColors[0].length;
    }

    // Content starts below the logo when it is shown, else below the title, else at the top.
    private static int getTopInset() {
        if (showLogo) {
            return belowLogoY;
        }
        return panelTitle != null ? 4 + getTitleHeight() + 3 : 4;
    }

    // The height of the content area, which ends above the soft-key band.
    private static int getContentHeight() {
        return screenHeight - softKeyBarHeight - getTopInset() - 3;
    }

    // The full-screen backdrop, image 5, with the band of image 6 across its top.
    private static void drawBackground(Graphics g) {
        drawImage(ensureImageLoaded(5), g, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawImage(ensureImageLoaded(6), g, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // The top edge of a band, one line per colour of the row; returns the y below it.
    private static int drawGradientBand(Graphics g, int x, int y, int w, int style) {
        int[] colors = borderColors[style];
        for (int i = 0; i < colors.length; i++) {
            fillRectColor(g, x, y + i, w, 1, colors[i]);
        }
        return y + colors.length;
    }

    // The bottom edge of a band, the top edge's colours upside down; returns the y below it.
    private static int drawBandBottom(Graphics g, int x, int y, int w, int style) {
        int[] colors = borderColors[style];
        for (int i = 0; i < colors.length; i++) {
            fillRectColor(g, x, y + i, w, 1, colors[colors.length - 1 - i]);
        }
        return y + colors.length;
    }

    // An outline only, since it is drawn over what it frames.
    private static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
        drawRectColor(g, x, y, w - 1, h - 1, borderColors[style][0]);
        drawRectColor(g, x + 1, y + 1, w - 3, h - 3, borderColors[style][2]);
    }

    /**
     * Centred on x 120. A text wider than maxWidth is clipped to it and, unless time is -1,
     * scrolls 30 pixels a second and waits a second at its end before it starts over.
     */
    private static void drawCenteredText(Graphics g, int font, String text, int y, int maxWidth, int time) {
        int w = getTextWidth(font, text);
        if (w <= maxWidth) {
            drawString(font, g, text, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int left = screenWidth / 2 - maxWidth / 2;
        g.clipRect(left, cy, maxWidth, ch);
        int shift = time < 0 ? 0 : min(time / 33 % (w - maxWidth + 30), w - maxWidth);
        drawString(font, g, text, left - shift, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * The glyph of an option in tile set 32, in the left (anchor 4) or right (anchor 8) corner of
     * the soft-key band: 1 no or exit, 2 next, 3 back, and 0 for yes or to select a list row.
     */
    private static void drawSoftKey(Graphics g, int optionId, int anchor) {
        int tiles = ensureTileLoaded(32);
        int glyph = optionId == 17 || optionId == 6 ? 1 : optionId == 14 ? 2 : optionId == 11 ? 3 : 0;
        drawTile(tiles, g, glyph, anchor == Graphics.LEFT ? 4 : 236 - getTileWidth(tiles), screenHeight - 6 - getTileHeight(tiles));
    }

    // Arrow tile frame of set 34; anchor bit 8 puts x at its right edge, bit 2 y at its middle.
    private static void drawArrow(int frame, Graphics g, int x, int y, int anchor) {
        int tiles = ensureTileLoaded(34);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= getTileWidth(tiles);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getTileHeight(tiles) / 2;
        }
        drawTile(tiles, g, frame, x, y);
    }

    /**
     * One cell per championship race, coloured by its state (-1 locked, 0 open, 1 to 4 the best
     * place), with the current cell framed.
     */
    private static void drawOptionBar(Graphics g, int y, int[] ids, int[] states, int current) {
        int[] colors = { 4210752, 16777215, 16765004, 12632256, 12615744, 8421504 };
        int w = 232 / ids.length;
        int x = (screenWidth - w * ids.length) / 2;
        for (int i = 0; i < ids.length; i++, x += w) {
            fillRectColor(g, x + 1, y, w - 2, 6, colors[states[i] + 1]);
            if (i == current) {
                drawPlainBox(g, x - 1, y - 2, w + 2, 10);
            }
        }
    }

    // The track picture of the race, or a dark panel in its place while it is locked (lock 0).
    private static void drawTrackPicture(Graphics g, int lock, int slot, int y, int h, int x) {
        if (lock == -1) {
            drawImage(ensureImageLoaded(12 + slot % 9 / 3), g, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            fillRectColor(g, x, y, screenWidth, h, 2105376);
        }
    }

    /**
     * The race's own row over the picture band: the track image unless locked and the mode name at
     * the bottom; with noPicture it lays its own background first.
     */
    private static void drawTileRow(Graphics g, boolean locked, int slot, int y, int h, int x, boolean noPicture) {
        if (noPicture) {
            fillRectColor(g, x, y, screenWidth, h, 2105376);
        }
        if (!locked) {
            drawImage(ensureImageLoaded(15 + slot % 9), g, x + screenWidth / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawString(ensureFontLoaded(76), g, modeName(slot / 9), x + screenWidth / 2, y + h - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * The championship list (kind 10): the strip of cells, then the selected race's picture and
     * track name, and the start key while the race is open.
     */
    private static void paintMenu(Graphics g) {
        int y = getTopInset() + 3;
        drawOptionBar(g, y, listRaceIds, listPlaces, listSelection);
        int slot = listRaceIds[listSelection];
        boolean locked = listPlaces[listSelection] < 0;
        int h = getImageHeight(ensureImageLoaded(12 + slot % 9 / 3));
        y = drawGradientBand(g, 0, y + 12, screenWidth, 0);
        drawTrackPicture(g, locked ? 0 : -1, slot, y, h, 0);
        drawTileRow(g, locked, slot, y, h, 0, false);
        y = drawBandBottom(g, 0, y + h, screenWidth, 0);
        drawString(ensureFontLoaded(76), g, locked ? lockedName(slot % 9) : trackName(slot % 9), screenWidth / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
        if (!locked) {
            drawSoftKey(g, 14, Graphics.LEFT);
        }
    }

    // The cell list draws straight from the fields enterPlayScreen sets.
    private static void initListView() {
    }

    // The speed as the HUD scales it.
    private static int getSpeed(int speed) {
        return speed;
    }

    private static boolean isBusy() {
        return isFadeActive();
    }

    // The name shown for a locked track, weather or mode.
    private static String lockedName(int index) {
        return strings[19];
    }

    /**
     * Wraps each paragraph of the text to width pixels in font 75 into textLines, with the font each
     * line starts in, and keeps the block's width, height, alignment (1 centred, 4 left) and
     * content height for drawTextBlock.
     */
    private static void setWrappedText(String text, int width, int height, int format) {
        int font = ensureFontLoaded(75);
        String[] paragraphs = splitLines(text, '\n');
        StringBuffer wrapped = new StringBuffer();
        for (int i = 0; i < paragraphs.length; i++) {
            if (i > 0) {
                wrapped.append('\n');
            }
            if (paragraphs[i] != null) {
                wrapped.append(wrapText(paragraphs[i], font, width));
            }
        }
        textLines = splitLines(wrapped.toString(), '\n');
        for (int i = textLines.length; --i >= 0; ) {
            if (textLines[i] == null) {
                textLines[i] = "";
            }
        }
        lineFonts = parseColorCodes(textLines);
        textBlockWidth = width;
        textBlockHeight = height;
        textAlign = format;
        textContentHeight = textLines.length * fontLineHeight(font);
    }

    // Draws the wrapped lines scrolled up by textScroll, clipped to the block.
    private static void drawTextBlock(Graphics g, int x, int y) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, textBlockWidth, textBlockHeight);
        int h = fontLineHeight(ensureFontLoaded(75));
        for (int i = 0; i < textLines.length; i++) {
            drawText(g, textLines[i], textAlign == 1 ? x + textBlockWidth / 2 : x, y + i * h - textScroll, textAlign, lineFonts[i]);
        }
        g.setClip(cx, cy, cw, ch);
    }

    private static int getContentLength() {
        return textContentHeight;
    }

    private static int getVisibleLength() {
        return min(textBlockHeight, textContentHeight);
    }

    // The car screen's rows: start, model, colour and upgrades, with side links on model and colour.
    private static void rebuildList() {
        setItems(new String[] { strings[93], RaceCar.getModelName(carModel), RaceCar.getBrandName(carColor), strings[87] },
                resizeIntArray(carRowIds, carRowIds.length), resizeIntArray(carRowLinks, carRowLinks.length));
    }

    /**
     * Rebuilds the rows and the picture of the chosen model in the chosen colour, which goes in
     * the carImages slot not shown; the picture shown until now is released.
     */
    private static void refreshCar() {
        rebuildList();
        int patch = carPatches[carModel * 3 + carColor];
        int img = patch == -1 ? ensureImageLoaded(24 + carModel) : loadBundledImage(24 + carModel, getPalette(loadPalette(patch)));
        carImages[1 - carImageIndex] = img;
        if (carImages[carImageIndex] != -1 && carImages[carImageIndex] != img) {
            releaseImage(carImages[carImageIndex]);
        }
        carImageIndex = 1 - carImageIndex;
    }

    private static void saveAll() {
        saveSettings();
        saveTournament();
    }
    /*
     * Keys, soft keys and frames reach the active panel by its kind; a titled menu (kind 2) hands
     * them to its child first.
     */
    private static void onKey(int p, int keyCode) {
        int mask = GameScreen.toKeyMask(keyCode);
        switch (panelKinds[p]) {
            case 1:
                if (mask == 16) {
                    boostPressed = true;
                }
                break;
            case 2:
                if (panelChildren[p] != -1) {
                    onKey(panelChildren[p], keyCode);
                }
                break;
            case 3:
                textKey(mask);
                break;
            case 4:
                handleListKey(carList, keyCode);
                break;
            case 5:
                handleListKey(quickList, keyCode);
                break;
            case 6:
                handleListKey(p, keyCode);
                break;
            case 7:
                upgradeKey(mask);
                break;
            case 10:
                cellKey(p, mask);
                break;
            case 11:
                pageKey(mask);
                break;
        }
    }

    /**
     * Soft key 0 (left) or 1 (right); returns false when the panel does not use it, so that a
     * parent menu follows its own link for that key.
     */
    private static boolean onSoftKey(int p, int softKey) {
        switch (panelKinds[p]) {
            case 1:
                requestPause(false);
                return true;
            case 2:
                return titledPanelKey(p, softKey);
            case 3:
                return textPageKey(softKey);
            case 4:
                return confirmSelection(carList, softKey);
            case 5:
                return confirmSelection(quickList, softKey);
            case 6:
                return confirmSelection(p, softKey);
            case 10:
                return softKey == 0 && cellFire(p);
        }
        return false;
    }

    private static void updateSlot(int p) {
        int step = 262144 * GameScreen.elapsed() / 1000;
        switch (panelKinds[p]) {
            case 1:
                raceTick();
                break;
            case 2:
                if (panelChildren[p] != -1) {
                    updateSlot(panelChildren[p]);
                }
                break;
            case 4:
                updateScroll(carList);
                break;
            case 5:
                // The track and mode pictures slide in at the list's speed.
                updateScroll(quickList);
                trackSlide = towardZero(trackSlide, step);
                modeSlide = towardZero(modeSlide, step);
                break;
            case 6:
                updateScroll(p);
                break;
            case 7:
                upgradeBlinkTime += GameScreen.elapsed();
                break;
            case 9:
                // One queued command a frame, in the order pushCommand queued them, so the bar
                // moves and the 100-ms pauses hold the screen.
                if (eventHead != eventTail) {
                    int command = eventBuffer[eventHead];
                    eventHead = (eventHead + 1) % 64;
                    eventsDone++;
                    handleCommand(command);
                }
                break;
            case 11:
                leftArrowSlide = towardZero(leftArrowSlide, step);
                rightArrowSlide = towardZero(rightArrowSlide, step);
                break;
        }
    }

    private static int towardZero(int v, int step) {
        return v > 0 ? max(v - step, 0) : min(v + step, 0);
    }

    // Text pages: up and down scroll a line, left and right turn the page.
    private static void textKey(int mask) {
        if (mask == 1 || mask == 2) {
            pageScroll = scrollLine(pageScroll, mask);
            pageTextScroll = pageScroll;
        } else if ((mask == 4 || mask == 8) && pageTitles != null && pageTitles.length > 1) {
            showPage(wrapValue(currentPage + (mask == 4 ? -1 : 1), 0, pageTitles.length));
        }
    }

    // The text block's scroll one line up (mask 1) or down, kept within the text.
    private static int scrollLine(int pos, int mask) {
        int line = fontLineHeight(ensureFontLoaded(75));
        return clampValue(pos + (mask == 1 ? -line : line), 0, max(0, getContentLength() - getVisibleLength()));
    }

    // The left soft key turns to the next page while there is more than one.
    private static boolean textPageKey(int softKey) {
        if (softKey == 0 && pageTitles != null && pageTitles.length > 1 && !isBusy()) {
            showPage(wrapValue(currentPage + 1, 0, pageTitles.length));
            return true;
        }
        return false;
    }

    /**
     * Upgrade board: left and right choose a stat, up buys its next level when the coins allow,
     * and down sells the last level back.
     */
    private static void upgradeKey(int mask) {
        if (mask == 4 || mask == 8) {
            selectStat(selectedStat + (mask == 4 ? -1 : 1));
        } else if (mask == 1 && upgradeLevels[selectedStat] < 8 && upgradeCoins >= upgradeCosts[upgradeLevels[selectedStat]]) {
            upgradeCoins -= upgradeCosts[upgradeLevels[selectedStat]++];
        } else if (mask == 2 && upgradeLevels[selectedStat] > 0) {
            upgradeCoins += upgradeCosts[--upgradeLevels[selectedStat]];
        }
    }

    // Championship list: the arrows move over the cells, fire starts an open one.
    private static void cellKey(int p, int mask) {
        if (mask == 16) {
            cellFire(p);
        } else if (mask != 0) {
            listSelection = wrapValue(listSelection + (mask == 1 || mask == 4 ? -1 : 1), 0, listRaceIds.length);
        }
    }

    private static boolean cellFire(int p) {
        boolean open = listPlaces[listSelection] >= 0;
        if (open) {
            applyOption(p, 14);
        }
        return open;
    }

    // Instruction pages: left and right turn the page, up and down scroll a text that overflows.
    private static void pageKey(int mask) {
        if (mask == 4 || mask == 8) {
            instructionPage = wrapValue(instructionPage + (mask == 4 ? -1 : 1), 0, instructionImages.length);
            instructionScroll = 0;
            if (mask == 4) {
                leftArrowSlide = 65536;
            } else {
                rightArrowSlide = 65536;
            }
        } else if ((mask == 1 || mask == 2) && instructionOverflows) {
            instructionScroll = scrollLine(instructionScroll, mask);
        }
    }

    /**
     * One tick of the race view: the countdown (states 2 to 4, one second each) starts the cars
     * in state 5; three seconds after the player finishes (state 6) the results follow. The race
     * clock counts 83 ms a tick, the frame time the cars assume.
     */
    private static void raceTick() {
        int dt = GameScreen.elapsed();
        if (racePaused) {
            return;
        }
        stateTime += dt;
        switch (gameState) {
            case 1:
                if (!isFadeActive()) {
                    setGameState(2);
                    showBanner(0);
                }
                break;
            case 2:
            case 3:
            case 4:
                if (stateTime >= 1000) {
                    setGameState(gameState + 1);
                    if (gameState < 5) {
                        showBanner(gameState - 2);
                    } else {
                        for (int i = racers.length; --i >= 0; ) {
                            racers[i].start();
                        }
                        if (raceMode != 1 && raceMode != 4) {
                            showBanner(6);
                        }
                    }
                }
                break;
            case 6:
                if (stateTime >= 3000 && !isFadeActive()) {
                    finishGhosts();
                    startTransition(22, 222, 1);
                }
                break;
        }
        if (gameState == 5 || gameState == 6) {
            raceTime += 83;
        }
        playerCar().owner.setInput((GameScreen.keys & 15) | (boostPressed ? 16 : 0));
        boostPressed = false;
        for (int i = racers.length; --i >= 0; ) {
            racers[i].processControl();
        }
        for (int i = carBodies.length; --i >= 0; ) {
            carBodies[i].update();
        }
        // Cars that touch are pushed apart along the line between them.
        for (int i = carBodies.length; --i > 0; ) {
            for (int j = i; --j >= 0; ) {
                RaceCar a = carBodies[i];
                RaceCar b = carBodies[j];
                if (a.collidesWith(b)) {
                    int angle = vectorAngle(b.posX - a.posX, b.posY - a.posY);
                    a.nudge(angle, true);
                    b.nudge(angle, false);
                }
            }
        }
        // A held item goes off when a car comes near it; the downward loop survives removals.
        for (int i = knockableCount; --i >= 0; ) {
            RaceCar item = knockableSprites[i];
            for (int c = carBodies.length; --c >= 0; ) {
                if (item.hasFlag(2) && carBodies[c].isNear(item)) {
                    carBodies[c].deploy(item);
                }
            }
            item.advanceProjectile();
        }
        for (int i = barriers.length; --i >= 0; ) {
            barriers[i].tickAnimation();
        }
        for (int i = sprayTypes.length; --i >= 0; ) {
            if (sprayTypes[i] != 0 && sprayFrames[i] < 3) {
                sprayFrames[i]++;
            }
        }
        if (messageTime > 0) {
            messageTime -= dt;
        }
        if (badgeFlashTime > 0 && (badgeFlashTime -= dt) <= 0) {
            badgeFlashTime = 0;
            badgeColor = 0;
        }
        bannerTimer = max(bannerTimer - dt, 0);
        if (weather != 0) {
            // Rain streaks that left the view come back in it; now and then lightning flashes.
            for (int n = rainX.length; --n >= 0; ) {
                if (!rectsOverlap(cameraLeft - 24, cameraTop - 24, screenWidth + 48, screenHeight + 48, rainX[n], rainY[n], 0, 0)) {
                    placeRainStreak(n, rainSpeedIndex[n]);
                }
            }
            if ((lightningTimer -= dt) <= 0) {
                lightningFrames = 6;
                lightningTimer = 1000 * randomInt(10, 16);
            }
            if (lightningFrames > 0) {
                lightningFrames--;
            }
        }
        updateCamera(true);
        rebuildSpriteLists();
    }

    // Timed rivals that have not finished when the player does are given their target time.
    private static void finishGhosts() {
        for (int i = racers.length; --i >= 0; ) {
            RaceCar rival = racers[i];
            if (rival.type == 2 && rival.body.lapsDone < lapCount) {
                rival.stop();
                rival.applyRecordedResult();
            }
        }
        sortRacers();
    }
}
