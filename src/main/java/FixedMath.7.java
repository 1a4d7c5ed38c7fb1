/*
 * Keeps game state in static fields and changes it through a queue of integer commands. Routines
 * such as queueStartup and loadLevel append commands with pushHistory, and handleCommand runs each
 * one later, so loading and releasing resources happens in small separate steps. A command with
 * high bits set picks its action from those bits and passes the low 16 bits as its argument; small
 * values are whole commands of their own. Level loading runs in numbered stages that must run in
 * order, because later stages read fields that earlier stages set. Geometry helpers use 16.16
 * fixed point, where 65536 is 1.0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// One part of the FixedMath class: camera, fade transitions, music selection, the queued
// loading commands, level loading, fixed-point geometry and sprite list building.
// Members called here but not declared here are declared in the other parts.
public final class FixedMath extends MIDlet {
    private static int pivotX;
    private static int borderColor;
    private static int flashColor;
    private static String message2;
    private static RaceCar effectSprites[];
    private static RaceCar activeSprites[];
    private static RaceCar activeSprites2[];
    private static int spriteCount;
    private static RaceCar deadSprites[];
    private static int dynamicCount;
    private static RaceCar dynamicObjs[];
    private static int bulletCount;
    private static RaceCar bulletSprites[];
    private static int bulletCount2;
    private static byte bubbleStates[];
    /**
     * The values below are shared by the camera, music and loading code in this part; most are
     * written by one routine and read by another, so the order of calls matters.
     */
    protected static int frameRate;
    private static int cameraX3;
    private static int lookupPosX;
    public static int choice;
    private static int lookupPosY;
    private static int lookupSize;
    private static int fadeTimer;
    public static int dialogState;
    public static int dialogIndex;
    /**
     * Id of the selected music track, or -1 for none; selectItem changes it and drawSelection
     * plays or stops it according to inMenu.
     */
    private static int pendingCommand = -1;
    private static int stateTimer;
    /**
     * Copied from highContrast by refreshState; while false, a selected track is stopped instead
     * of played.
     */
    private static boolean inMenu;

    /**
     * Cooldown for playHintSound: set to 150 after each vibration, and a new vibration is allowed
     * only once it is zero or below.
     */
    private static int hintTimer = 0;
    /**
     * Write index of the circular eventBuffer; eventHead is the read side.
     */
    private static int eventTail;
    private static int historyDepth;

    private static final byte abort[] = new byte[] { 0, 0, 0, 0 };
    private static int kindTotalP;
    /**
     * Look-ahead camera target that updateCamera computes, kept even when the camera is not moved
     * at once.
     */
    private static int kindTotalQ;
    private static int cameraY;
    /**
     * Set while a phase change is pending, so requestPhaseChange does nothing again until
     * resumePhase or command 9 clears it.
     */
    private static boolean dirty;
    /**
     * Camera centre in 16.16 map units, as passed to setCameraPosition before clamping.
     */
    private static int cameraX2;

    private static FixedMath instance;
    private static Image[] images = new Image[55];
    private static final byte[][] dataBlocks = new byte[3][];
    private static String[] strings = null;
    /**
     * Four music player slots, indexed by track id minus 144; abort holds one flag per slot and is
     * cleared when the slot is released.
     */
    private static final Object[] handles = new Object[4];
    private static int menuSelection;
    private static int[] cache64 = new int[64];
    /**
     * Slots 0 to 15 are cleared by command kind 19 with arguments 39 to 54; cache64 holds one
     * value per slot at every fourth index.
     */
    private static short[][] shortTables = new short[16][];
    private static int[] tableSizes = new int[16];
    private static int[] rowHeights = {12, 12, 13, 6, 4, 4, 11, 10, 10, 9};
    private static final int[] bigBuffer = new int[60];
    private static int keyCode;
    private static final String[] cheatCodes = {"CROWBAR", "CHEETAH", "GIVEUP"};
    private static boolean[] cheatFlags = new boolean[0];
    private static final int[] cheatProgress = new int[3];
    private static int selectedIndex = -1;
    private static int phase;
    private static int subPhase;
    private static int phaseTimer;
    private static int menuIndex;
    private static int menuScroll;
    private static int keysDown;
    private static int keysPressed;
    private static byte[][] resourceData = new byte[20][];
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static String[] menuItems;
    private static int[] menuValues;
    private static int menuCount;
    private static int fontIndex;
    private static int lastTick;
    private static int combo;
    private static byte[] inputBuffer;
    private static byte[] musicData;
    private static final int[] resultTable = new int[9];
    private static int[] counters;
    private static int pendingX;
    private static int soundSlot;
    public static int cursorY2;
    private static int viewMinX;
    private static int viewMinY;
    private static RaceCar currentScreen;
    private static int activeMode;
    private static int levelIndex;
    /**
     * Circular command queue of 64 entries filled by pushHistory.
     */
    private static int[] eventBuffer = new int[64];
    private static int eventHead;
    private static int eventCount;
    private static RaceCar effects[];
    private static int bubbleCount;
    private static int bubbleIndex;
    public static int elapsedTime;
    public static int difficulty2;
    private static int initialScore;
    public static int offsetX;
    public static int offsetY;
    private static int languageIndex;
    private static boolean soundOn;
    private static boolean highContrast;
    public static final byte[] paletteSizes = {1, 2, 3, 4, 4, 3, 6, 5, 10};
    public static final int[] paletteColors = {11175987, 5065020, 11167266, 4605440, 10061909, 8930304, 6052940, 3364181, 11162914};
    private static int mapWidth;
    private static int mapHeight;
    private static int dataPage;
    private static int dataPageAlt;
    private static int highlightIndex;
    private static int dataOffset;
    private static byte[] mapData;
    private static byte[] tileFlags;
    /**
     * Heights of three horizontal bands in 16.16; readSprites finds a sprite's band by summing
     * them.
     */
    private static int[] channelLevels = new int[3];
    /**
     * Per-band flags from the stage-0 flag byte; readSprites spawns a sprite only when its band's
     * flag is set.
     */
    private static boolean[] channelMuted = new boolean[3];
    public static int touchX;
    public static int touchY;
    protected static int[] keyMap;
    private static boolean hardMode;
    private static short[][] labels;
    private static int levelScore;
    private static int levelTime;
    private static int[] bestScores;
    private static int[] bestTimes;
    private static int[] wins;
    private static int[] bestMoves;
    private static int[][] bracket;
    private static int[] lastTimes;
    private static int[] lastMoves;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public static int score;
    private static int bonusRemainder;

    /**
     * The inputs are in 16.16 map units, and one map unit is 24 pixels. The view's left and top
     * pixel go into dialogState and dialogIndex, clamped so the view stays inside the map.
     * Example: width 240, inX = 10<<16 and mapWidth 20 give a centre at pixel 240 and a left edge
     * at 120, inside 0..240; cursorY2 then becomes (120+120<<16)/24 = 10<<16 again.
     */
    private static final void setCameraPosition(final int inX, final int inY) {
        cameraX2 = inX;
        cameraY = inY;
        dialogState = (cameraX2 * 24 >> 16) - screenWidth / 2;
        dialogState = clampValue(dialogState, 0, mapWidth * 24 - screenWidth);
        // The + binds tighter than <<, so this turns the clamped left edge plus half the screen
        // back into a 16.16 centre in map units.
        cursorY2 = (dialogState + screenWidth / 2 << 16) / 24;
        // viewMinX and viewMinY sit a fixed 393216 and 502442 before the clamped centre.
        viewMinX = cursorY2 - 393216;
        dialogIndex = (cameraY * 24 >> 16) - screenHeight / 2;
        dialogIndex = clampValue(dialogIndex, 0, mapHeight * 24 - screenHeight);
        choice = (dialogIndex + screenHeight / 2 << 16) / 24;
        viewMinY = choice - 502442;
    }

    private static int effect;

    private static int fadeLength;

    private static int fadeProgress;

    private static int fadeMode;

    private static int fadeX;

    private static int fadeY;
    /**
     * Aims the camera at the player's position plus 20 frames of velocity, with the lead capped at
     * ±229376 on x and ±305834 on y. With a false flag only the target is stored, and
     * setCameraPosition is not called.
     */
    private static final void updateCamera(final boolean flag) {
        RaceCar player = currentScreen;
        int kx = player.posX + clampValue(20 * player.velX, -229376, 229376);
        int ky = player.posY + clampValue(20 * player.velY, -305834, 305834);
        kindTotalP = kx;
        kindTotalQ = ky;
        if (flag) {
            setCameraPosition(kindTotalP, kindTotalQ);
        }
    }
    /**
     * A non-zero flag starts a fade in mode 1 that lasts inTimer ticks; inTimer must then be
     * non-zero, because fadeProgress() divides by fadeLength. A zero flag clears every fade field.
     */
    private static void setFrameFlags(final int inFlag, final int inTimer) {
        if (inFlag != 0) {
            effect = inFlag;
            fadeLength = inTimer;
            fadeProgress = inTimer;
            fadeMode = 1;
        } else {
            effect = inFlag;
            fadeLength = 0;
            fadeProgress = 0;
            fadeMode = 0;
        }
    }

    /**
     * A non-zero flag starts a mode-2 transition of 333 ticks toward the screen at (inX, inY). A
     * zero flag opens that screen at once through openScreen, with no fade.
     */
    private static void startTransition(final int inX, final int inY, final int inFlag) {
        if (inFlag != 0) {
            effect = inFlag;
            fadeX = inX;
            fadeY = inY;
            fadeLength = 333;
            fadeProgress = 333;
            fadeMode = 2;
        } else {
            effect = inFlag;
            fadeX = inX;
            fadeY = inY;
            fadeLength = 0;
            fadeProgress = 0;
            fadeMode = 0;
            openScreen(fadeX, fadeY);
        }
    }
    private static boolean isFadeActive() {
        return fadeProgress > 0;
    }
    private static boolean isEffectVisible(final int currentSlice) {
        return (fadeProgress > 0 && effect == 1);
    }
    /**
     * Returns a 16.16 fraction. Mode 1 counts down from 65536 as fadeProgress falls, and mode 2
     * counts up from 0. Example in mode 2: length 333 and progress 111 give (222<<16)/333 = 43690,
     * about two thirds. Any other mode returns 0.
     */
    private static int fadeProgress() {
        if (fadeMode == 1) {
            return (fadeProgress << 16) / fadeLength;
        }
        if (fadeMode == 2) {
            return (fadeLength - fadeProgress << 16) / fadeLength;
        }
        return 0;
    }
    /**
     * Stops every sound, reloads the play gate from highContrast, and then restarts the selected
     * track if the gate allows it.
     */
    private static void refreshState() {
        stopAllSounds();
        inMenu = highContrast;
        drawSelection();
    }
    public static final void drawSelection() {
        if (pendingCommand != -1 && inMenu) {
            playSound(loadSound(pendingCommand), -1);
        } else if (pendingCommand != -1) {
            stopSound(loadSound(pendingCommand));
        }
    }
    public static final void playHintSound() {
        if (soundOn && hintTimer <= 0) {
            vibrate2(100);
            hintTimer = 150;
        }
    }

    /**
     * Choosing the current track again does nothing, so a track that is already playing is not
     * restarted. Passing -1 stops the old track and leaves none selected. Example: moving from 144
     * to 145 stops 144 and then plays 145 if inMenu is set.
     */
    private static void selectItem(final int newSelection) {
        if (pendingCommand != -1 && newSelection != pendingCommand) {
            stopSound(loadSound(pendingCommand));
        }
        if (pendingCommand != newSelection) {
            pendingCommand = newSelection;
            if (pendingCommand != -1 && inMenu) {
                playSound(loadSound(pendingCommand), -1);
            }
        }
    }
    /**
     * Mode 0 selects track 144; any other mode selects 145 + levelIndex. Because handles has four
     * slots indexed by id - 144, levelIndex must stay within 0..2.
     */
    private static void setGameMode2(final int inMode) {
        activeMode = inMode;
        if (activeMode == 0) {
            refreshState();
            selectItem(144);
            return;
        }
        refreshState();
        selectItem(145 + levelIndex);
    }
    public static final void requestPhase() {
        requestPhaseChange(true);
    }
    /**
     * Acts only in mode 1 with no change pending. An instant request opens the pause menu at once;
     * otherwise it starts a transition to screen (22, 214).
     */
    private static void requestPhaseChange(final boolean instantly) {
        final boolean canSwitch = activeMode == 1 && !dirty;
        if (canSwitch) {
            dirty = true;
            if (instantly) {
                showPauseMenu(0, 0);
            } else {
                startTransition(22, 214, 1);
            }
        }
    }
    private static void resumePhase() {
        dirty = false;
        markTime(stateTimer);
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
    public static final void setPivot(final int inXMode, final int inYMode) {
        pivotX = inXMode;
        borderColor = inYMode;
    }
    /**
     * Stores the text with 3000 in flashColor; loadLevel clears both.
     */
    public static final void showMessage(final int inAnim, final String inText) {
        flashColor = 3000;
        message2 = inText;
    }
    /**
     * Allocates panel 9 and records inSlot in pendingX before the screen is shown.
     */
    private static void beginLevel(final int inSlot, final int inMode) {
        int z = allocPanel(9);
        pendingX = inSlot;
        showScreenWithMode(z, inMode);
    }
    /**
     * Each zero command makes handleCommand sleep 100 ms, so inCount blanks add that many pauses
     * to the queue.
     */
    private static void pushBlanks(int inCount) {
        while (--inCount >= 0) {
            pushHistory(0);
        }
    }
    // Appends a command to the circular queue of 64 entries.
    private static void pushHistory(final int inEvent) {
        // The queue does not check for overflow, so callers must keep fewer than 64 commands
        // pending, or unread entries are overwritten. eventCount is reset on every push.
        eventBuffer[eventTail] = inEvent;
        eventTail = (eventTail + 1) % 64;
        eventCount = 0;
        historyDepth = wrapValue(eventTail - eventHead, 0, 64);
    }
    // Runs one queued command; the high bits select the kind, the low 16 bits carry its argument.
    private static final void handleCommand(final int i) {
        final int mask = i & ~0xFFFF;
        final int type2 = i & 0xFFFF;
        // Command 0 is a pause: handleCommand sleeps 100 ms, and an interrupted sleep ends the
        // command the same way.
        if (i == 0) {
            try {
                Thread.sleep(100L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (i == 13) {
            for (int i2 = shortTables.length; --i2 >= 16;) {
                cache64[0 + (i2 << 2)] = 0;
                shortTables[i2] = null;
                releaseImageSlot(tableSizes[i2]);
                tableSizes[i2] = -1;
            }
            return;
        }
        // Releases audio slots 64 down to 55.
        if (i == 14) {
            for (int i3 = 65; --i3 >= 55;) {
                releaseAudio(i3);
            }
        } else {
            // Resets every effect sprite. Sprites of type 2 keep their own index; the others get a
            // running count taken from the highest index down. The bodies of the first activeCount
            // entries then become activeSprites, and state 1 begins with a fresh time mark.
            if (i == 9) {
                int activeCount = 0;
                for (int n = effectSprites.length; --n >= 0;) {
                    if (effectSprites[n].type == 2) {
                        effectSprites[n].reset(n);
                    } else {
                        effectSprites[n].reset(activeCount);
                        ++activeCount;
                    }
                }
                activeSprites = new RaceCar[activeCount];
                for (int n2 = activeCount; --n2 >= 0;) {
                    activeSprites[n2] = effectSprites[n2].body;
                }
                dirty = false;
                setState(1);
                markTime(stateTimer);
                return;
            }
            if (i == 11) {
                releaseData();
                labels = null;
            } else if (i == 12) {
                releaseData();
            } else if (i == 1) {
                languageIndex = 0;
                soundOn = true;
                RecordStore store = null;
                try {
                    store = RecordStore.openRecordStore("SettingsStore", false);
                    final byte[] tempRecord = store.getRecord(1);
                    store.closeRecordStore();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tempRecord));
                    languageIndex = dis.readInt();
                    soundOn = dis.readBoolean();
                } catch (Exception e) {
                    try {
                        store.closeRecordStore();
                    }
                    catch (Exception ex) {}
                }
                // initGameState runs first so defaults exist. If the tournament record is missing
                // or short, it runs again and replaces any arrays that were partly read. The reads
                // must follow the record's layout exactly.
                initGameState();
                RecordStore store1 = null;
                try {
                    store1 = RecordStore.openRecordStore("TournamentStore", false);
                    final byte[] tempRecord2 = store1.getRecord(1);
                    final DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(tempRecord2));
                    bestTimes = readIntArray(dis2);
                    wins = readIntArray(dis2);
                    bestScores = readIntArray(dis2);
                    bestMoves = readIntArray(dis2);
                    bracket = readIntArrays(dis2);
                    lastTimes = readIntArray(dis2);
                    lastMoves = readIntArray(dis2);
                    lookupPosX = dis2.readInt();
                    lookupPosY = dis2.readInt();
                    lookupSize = dis2.readInt();
                    dis2.close();
                    store1.closeRecordStore();
                } catch (Exception e) {
                    initGameState();
                    try {
                        store1.closeRecordStore();
                    } catch (Exception ex2) {}
                }
                clearMenus();
            } else if (i == 2) {
                clearImage(3);
                startTransition(22, 250, 1);
            } else if (i == 3) {
                System.gc();
                setGameMode2(1);
                showMainMenu(1, 333);
            } else if (i == 4) {
                showConfirmMenu(1, 333);
            } else if (i == 7) {
                openScreen(cameraX3, 140);
            } else if (i == 10) {
                startTransition(22, 232, 1);
            } else if (i == 8) {
                System.gc();
            } else if (i == 720896) {
                ensureTileLoaded(highlightIndex);
            } else if (mask == 65536) {
                ensureImageLoaded(type2);
            } else if (mask == 131072) {
                loadSound(type2);
            } else if (mask == 1114112) {
                final int typeSlot = type2 - 144;
                if (handles[typeSlot] != null) {
                    try {
                        final Player p = (Player)handles[typeSlot];
                        p.stop();
                        p.deallocate();
                        p.close();
                    } catch (Exception ex3) {}
                }
                handles[typeSlot] = null;
                abort[typeSlot] = 0;
            } else if (mask == 1245184) {
                final int typeSlot = type2 - 39;
                cache64[0 + (typeSlot << 2)] = 0;
                shortTables[typeSlot] = null;
                clearImage(tableSizes[typeSlot]);
                tableSizes[typeSlot] = -1;
            } else if (mask == 1048576) {
                clearImage(type2);
            } else if (mask == 196608) {
                ensureImageLoaded2(type2);
            } else if (mask == 327680) {
                ensureFontLoaded(type2);
            } else if (mask == 393216) {
                ensureTileLoaded(type2);
            } else if (mask == 458752) {
                switch (type2) {
                    case 1: {
                        final int mapw = mapWidth;
                        final int maph = mapHeight;
                        final int tiles = ensureTileLoaded(highlightIndex);
                        final byte[] map = mapData;
                        final byte[] attr = tileFlags;
                        lastTick = mapw;
                        combo = maph;
                        fontIndex = tiles;
                        inputBuffer = map;
                        musicData = attr;
                        break;
                    }
                    case 2: {
                        currentScreen = getCurrentItem();
                        updateCamera(true);
                        break;
                    }
                    case 3: {
                        rebuildSpriteLists();
                        break;
                    }
                }
            } else if (mask == 32768) {
                switch (type2) {
                    case 1: {
                        pushHistory(1048584);
                        pushHistory(1048585);
                        pushHistory(1048586);
                        pushHistory(1048587);
                        pushHistory(1310797);
                        break;
                    }
                    case 2: {
                        break;
                    }
                    case 3: {
                        final int typeSlot;
                        bigBuffer[0 + (typeSlot = highlightIndex - 29) * 6] = 0;
                        clearImage(bigBuffer[5 + typeSlot * 6]);
                        inputBuffer = null;
                        musicData = null;
                        break;
                    }
                }
            } else if (mask == 589824) {
                setGameMode2(0);
            } else if (mask == 655360) {
                try {
                    switch (type2) {
                        case 0: {
                            int b;
                            // Stage 0 reads the level header from asset 78 + dataPage. Its
                            // dataPageAlt and band flags are needed by stages 1 and 2 and by
                            // readSprites, so it must run first.
                            final DataInputStream levels = new DataInputStream(openAsset(78 + dataPage));
                            dataPageAlt = levels.readUnsignedByte();
                            difficulty2 = levels.readUnsignedByte();
                            // A stored 0 becomes Integer.MAX_VALUE.
                            if (difficulty2 == 0) {
                                difficulty2 = Integer.MAX_VALUE;
                            }
                            b = levels.readUnsignedByte();
                            // Bits 0 to 2 are the band spawn flags, and bit 3 selects the hard
                            // variant used in readSprites.
                            channelMuted[0] = ((b & 0x1) != 0x0);
                            channelMuted[1] = ((b & 0x2) != 0x0);
                            channelMuted[2] = ((b & 0x4) != 0x0);
                            hardMode = ((b & 0x8) != 0x0);
                            readSegments(levels);
                            readFrames(levels);
                            readRouteTable(levels);
                            readRegions(levels);
                            readWaypoints(levels);
                            readPieces(levels);
                            readLayers(levels);
                            levels.close();
                            break;
                        }

                        case 1: {
                            // Stage 1 uses the dataPageAlt read in stage 0. The map index sets
                            // highlightIndex (index + 36), dataOffset (index + 141, used by stage
                            // 3) and levelIndex, which picks the music track.
                            final DataInputStream maps = new DataInputStream(openAsset(132 + dataPageAlt));
                            final int mapIndex = maps.readUnsignedByte();
                            highlightIndex = mapIndex + 36;
                            dataOffset = mapIndex + 141;
                            levelIndex = mapIndex;
                            // The band heights must be read before readSprites, because
                            // readSprites uses them to place each sprite in a band.
                            channelLevels[0] = maps.readUnsignedByte() << 16;
                            channelLevels[1] = maps.readUnsignedByte() << 16;
                            channelLevels[2] = maps.readUnsignedByte() << 16;
                            readBoxes(maps);
                            readQuads(maps);
                            readEdgeData(maps);
                            readSprites(maps);
                            maps.close();
                            break;
                        }
                        case 2: {
                            final DataInputStream dis = new DataInputStream(openAsset(123 + dataPageAlt));
                            readMapBitmap(dis);
                            dis.close();
                            break;
                        }

                        case 3: {
                            final DataInputStream dis = new DataInputStream(openAsset(dataOffset));
                            readTileTypes(dis);
                            dis.close();
                            break;
                        }

                        // Stage 4 clears the per-level counters and bubble state before
                        // initSprites runs.
                        case 4: {
                            levelTime = 0;
                            levelScore = 0;
                            bubbleCount = 0;
                            bubbleStates = new byte[16];
                            bubbleIndex = 0;
                            fadeTimer = 0;
                            initSprites();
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
        pushHistory(65540);
        pushHistory(393250);
        pushHistory(393251);
        pushHistory(131216);
        pushHistory(65548);
        pushHistory(65549);
        pushHistory(65550);
        int x = 24;
        while (--x >= 15) {
            pushHistory(65536 | x);
        }
        pushHistory(65543);
        pushHistory(589824);
    }
    /**
     * The pushed inStartupImages runs as a whole command, so loadLevel's 12 releases data. Table
     * slots 15 down to 0 are cleared, and the level's player slot is released after the track is
     * deselected at once.
     */
    private static final void queueRestart(final int inStartupImages) {
        pushHistory(32769);
        pushHistory(32770);
        pushHistory(32771);
        pushHistory(inStartupImages);
        int mapFont = 55;
        while (--mapFont >= 39) {
            pushHistory(1245184 | mapFont);
        }
        pushHistory(1310797);
        selectItem(-1);
        pushHistory(1114112 | 145 + levelIndex);
        pushHistory(13);
    }

    /**
     * Fields read by queued commands are read when each command runs, not when it is queued, so
     * dataPage, score and the message fields must not change before the queue drains. A fresh load
     * (inRestart 0) frees the previous screen's images and player slot 0. A restart takes the
     * queueRestart path and skips stage 5.
     */
    private static void loadLevel(final int inLevel, final int inRestart) {
        if (inRestart == 0) {
            selectItem(-1);
            pushHistory(1048580);
            pushHistory(1376290);
            pushHistory(1376291);
            pushHistory(1048588);
            pushHistory(1048589);
            pushHistory(1048590);
            int i = 24;
            while (--i >= 15) {
                pushHistory(0x100000 | i);
            }
            // These images are released now, not through the queue; entries of -1 are skipped.
            int i2 = counters.length;
            while (--i2 >= 0) {
                if (counters[i2] != -1) {
                    releaseImage(counters[i2]);
                }
            }
            pushHistory(1048583);
            pushHistory(1114256);
        } else {
            queueRestart(12);
        }
        pushHistory(8);
        int i = 50;
        while (--i >= 39) {
            pushHistory(196608 | i);
        }
        score = initialScore;
        bonusRemainder = 0;
        dataPage = inLevel;
        pushHistory(655360);
        pushHistory(655361);
        pushHistory(655362);
        pushHistory(655363);
        pushHistory(655364);
        if (inRestart == 0) {
            pushHistory(655365);
        }
        pushHistory(655366);
        pushHistory(720896);
        // Command 9 runs after all stages and tile loading, so the sprite resets see the new
        // level.
        pushHistory(9);
        pushHistory(65544);
        pushHistory(65545);
        pushHistory(65546);
        pushHistory(65547);
        pushHistory(327757);
        borderColor = 0;
        pivotX = 0;
        flashColor = 0;
        message2 = null;
        pushHistory(458753);
        pushHistory(458754);
        pushHistory(458755);
        pushHistory(8);
        // Command 3 comes last: it selects the level track and shows the main menu. beginLevel
        // below runs at once, before any queued command.
        pushHistory(3);
        beginLevel(1, 1);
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
    public static final int addScaledVectors(final int ax, final int ay, final int bx, final int by) {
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
     * Picks the shorter way around the period. Example: inX = 1<<16 and inY = 359<<16 differ by
     * -358<<16, which is at most -11796480, so inX gains 23592960 and the result is 2<<16. The
     * inputs are expected to be normalized already.
     */
    public static final int angleDiff(int inX, int inY) {
        if (inX - inY <= -11796480) {
            inX += 23592960;
        } else if (inX - inY >= 11796480) {
            inY += 23592960;
        }
        return (inX - inY);
    }
    /**
     * Projects the point onto the segment, with t clamped to 0..65536 so the nearest point stays
     * between the ends, and then compares the squared distance in 16.16 with inRadius. inRadius is
     * therefore a squared radius. A zero-length segment is measured from its first end.
     */
    public static final boolean isWithinRadius(final int inX1, final int inY1, final int inX2, final int inY2, final int inX, final int inY, final int inRadius) {
        int lineVx = inX2 - inX1;
        int lineVy = inY2 - inY1;
        int relX = inX - inX1;
        int relY = inY - inY1;
        final int lenSq;
        if ((lenSq = distanceSq(lineVx, lineVy)) != 0) {
            int t = divFixed(addScaledVectors(relX, relY, lineVx, lineVy), lenSq);
            t = clampValue(t, 0, 65536);
            relX -= mulFixed(t, lineVx);
            relY -= mulFixed(t, lineVy);
        }
        return distanceSq(relX, relY) <= inRadius;
    }

    /**
     * A zero vector returns 0. Otherwise the vector is scaled to unit length with sqrtFixed,
     * fixedToAngle converts its x part, ny chooses the sign, and the result is offset from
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
        int ang = (ny >= 0) ? fixedToAngle(nx) : (-fixedToAngle(nx));
        ang = (17694720 - ang) % 23592960;
        return ang;
    }

    /**
     * Passes the trigger to every layer entry, from the last index to the first.
     */
    public static final void notifyLayers(final int inId, final boolean inB) {
        int i = effects.length;
        while (--i >= 0) {
            effects[i].onTrigger(inId, inB);
        }
    }

    /**
     * Each entry holds two tables, each prefixed by its length, followed by the setup fields. Java
     * evaluates arguments left to right, so the reads inside the setupScript call follow the
     * stream order. Entries fill from the end, so the first record lands in effects[length - 1].
     */
    private static void readLayers(final DataInputStream dis) throws IOException {
        effects = new RaceCar[dis.readUnsignedByte()];
        int i = effects.length;
        while (--i >= 0) {
            final RaceCar e = new RaceCar();
            int n2 = dis.readUnsignedByte();
            final byte[] tab1 = new byte[n2];
            dis.readFully(tab1);
            n2 = dis.readUnsignedByte();
            final byte[] tab2 = new byte[n2];
            dis.readFully(tab2);
            // The * binds tighter than <<, so the last byte becomes (b*3)<<16.
            e.setupScript(dis.readByte(), toFixed10(dis.readShort()), toFixed10(dis.readShort()), dis.readByte(), dis.readByte(), dis.readUnsignedByte(), dis.readByte() * 3 << 16, tab1, tab2);
            effects[i] = e;
        }
    }
    /**
     * The array grows before any spawn so addToActive has room. x and y bytes are shifted by 15,
     * so one step is half a unit (byte 3 gives 1.5<<16), and the angle byte is a whole unit.
     */
    private static void readSprites(final DataInputStream dis) throws IOException {
        final int e = dis.readShort();
        if (spriteCount + e >= activeSprites2.length) {
            activeSprites2 = resizeArray(activeSprites2, spriteCount + e);
        }
        final boolean hard = hardMode;
        for (int v7 = e; --v7 >= 0;) {
            final int t = dis.readUnsignedByte();
            final int x = dis.readUnsignedByte() << 15;
            final int y = dis.readUnsignedByte() << 15;
            final int a = dis.readUnsignedByte() << 16;
            final int kind = t - 224;
            // Types below 224 are skipped; kind 8 spawns only in normal levels and kind 9 only in
            // hard ones.
            if (kind >= 0 && (kind != 8 || !hard) && (kind != 9 || hard)) {
                int s = 0;
                int mapGroup = -1;
                // Finds the first band whose running height sum reaches y. Example: heights of
                // 10<<16 each and y = 15<<16 give band 1.
                for (int n = 0; n < 3; ++n) {
                    if ((s += channelLevels[n]) >= y) {
                        mapGroup = n;
                        break;
                    }
                }
                if (channelMuted[mapGroup]) {
                    final RaceCar sprite;
                    (sprite = new RaceCar()).spawn(kind, x, mapToVisibleRow(y), a);
                    addToActive(sprite);
                }
            }
        }
        // Sprites with flag 2 are counted and then copied in index order, because both the scan
        // and the fill run from the end.
        bulletCount2 = 0;
        int n2 = spriteCount;
        while (--n2 >= 0) {
            if (activeSprites2[n2].hasFlag(2)) {
                bulletCount2++;
            }
        }
        bulletSprites = new RaceCar[bulletCount2];
        int n3 = bulletCount2;
        int n4 = spriteCount;
        while (--n4 >= 0) {
            final RaceCar s2;
            if ((s2 = activeSprites2[n4]).hasFlag(2)) {
                bulletSprites[--n3] = s2;
            }
        }
        rebuildSpriteLists();
    }
    /**
     * Arrays are replaced only when too small, so entries past dynamicCount and bulletCount may be
     * stale. Sprites that are off screen are left out. On-screen sprites with flag 16 go to
     * deadSprites, counted by bulletCount, and the rest go to dynamicObjs, both in reverse index
     * order.
     */
    private static void rebuildSpriteLists() {
        if (dynamicObjs == null || dynamicObjs.length < spriteCount) {
            dynamicObjs = new RaceCar[spriteCount];
        }
        if (deadSprites == null || deadSprites.length < spriteCount) {
            deadSprites = new RaceCar[spriteCount];
        }
        dynamicCount = 0;
        bulletCount = 0;
        int n = spriteCount;
        while (--n >= 0) {
            final RaceCar s;
            if (isOnScreen(s = activeSprites2[n])) {
                if (s.hasFlag(16)) {
                    deadSprites[bulletCount++] = s;
                } else {
                    dynamicObjs[dynamicCount++] = s;
                }
            }
        }
    }
}
