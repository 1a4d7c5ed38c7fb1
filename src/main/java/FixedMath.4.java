/*
 * Drives a MIDlet's menu and race-setup flow. handleAction dispatches on a menu id and an option
 * code, and updates shared static state such as cursors, settings flags, car setup and per-track
 * records. It then either acts at once or passes a follow-up code to scheduleAction. The codes
 * passed with 22 are the same option codes handled in the menu 22 branch, so most screens are
 * reached in two steps: a choice schedules a code, and the menu 22 dispatch builds the next
 * screen. Audio clips are loaded lazily into a fixed array and released by nulling their slot.
 * setMenuState closes the menu recorded in activeIndex before opening and recording a new one.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends MIDlet so the platform can create and destroy it, while all state lives in static
 * fields; handleAction uses instance to call destroyApp and notifyDestroyed.
 */
public final class FixedMath extends MIDlet {
    private static FixedMath instance;
    private static int state;
    /**
     * Holds 55 entries, and loadAudioClip subtracts the same 55 from a resource id to get its
     * audio slot.
     */
    private static Image[] images = new Image[55];
    private static int[] counters2 = new int[12];
    private static final byte[][] bitmapMasks = new byte[3][];
    private static String[] strings = null;
    private static final byte[] byteScratch = new byte[4];
    private static final Object[] handles = new Object[4];
    private static int counter;
    private static int[] cache64 = new int[64];
    private static int[] tableSizes = new int[16];
    private static int[] presetValues = {9, 9, 1, 1, 2, 1, 1, 8, 8, 9};
    private static int clockBase;
    private static final String[] modeNames = {"CROWBAR", "CHEETAH", "GIVEUP"};
    private static boolean[] flags = new boolean[0];
    private static final int[] counts = new int[3];
    private static int selectedIndex = -1;
    private static int pendingAction;
    private static final int[] keyCodes = {20, 21, 2, 3, 4, 230, 5};
    private static final int[] menuKeyCodes = {'(', '+', ',', '-'};
    private static int viewState;
    private static int mainMenuCursor;
    private static int pauseMenuCursor;
    private static int settingsList;
    private static int settingsCursor;
    private static int selectorStep;
    private static int scrollOffset;
    /**
     * Indexed by resource id minus 55, so resource 60 uses slot 5; a null slot means the clip was
     * never loaded or has been released.
     */
    private static byte[][] audioClips = new byte[20][];
    private static int activeIndex;
    private static int dialogWidth;
    private static int gapY;
    private static int headerHeight;
    private static int baseCol;
    private static final int[][] palette2 = 
        {new int[] {0x991100, 0xff5511, 0xff7722}, 
         new int[] {0x270106, 0x782a0d, 0x793611}};
    private static int fadeLevel;
    private static int lineHeight;
    private static int cursorX2;
    private static String[] labels;
    private static int screenIndex;
    private static int timerValue;
    private static int tickCount;
    private static byte[] musicData;
    private static Random random = new Random();
    private static int[] cellValues = new int[9];
    private static int[] frameMap = 
        {-1, 65, 66, 67, -1, 68, -1, 69, 70, 71, 72, -1, -1, 73, 74};
    private static int carModel;
    private static int carColor;
    private static int[] gridCells;
    private static boolean animating;
    private static int activeSlot;
    private static int[] dragCells;
    private static int cursorX;
    private static int cursorY;
    private static int savedPiece;
    private static int moveCount;
    private static int prevY;
    private static int[] counters;
    private static int fillAlpha;
    private static int levelChoice;
    private static int[] animFrames;
    private static String playerName;
    private static int hAnchor;
    private static int hPos;
    private static int frameCount;
    private static int leftSoftOffset;
    private static int drawCount;
    private static int[][] softKeys = new int[9][2];
    private static boolean closeOnSelect;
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
    private static int cursorMode;
    private static int cursorLimit;
    /**
     * Cost of each upgrade level by level index; a slot at level n has cost kindCodes[0] through
     * kindCodes[n - 1], which option 211 subtracts from the budget.
     */
    private static int[] kindCodes = {1, 2, 3, 4, 5, 6, 7, 8};
    private static int[] kindFlags;
    private static int kindTotalA;
    private static int kindTotalB;
    private static int bonusId;
    private static int cursorSlot;
    public static int bestScore;
    public static int cursorY2;
    private static int activeMode;
    public static int difficulty;
    public static int difficulty2;
    protected static int frameRate;
    public static int actionCode;
    private static boolean soundOn;
    private static boolean highContrast;
    public static final byte[] bitTable = {0x01, 0x02, 0x03, 0x04, 0x04, 0x03, 
                                           0x06, 0x05, 0x0a};
    public static final int[] colorTable = {0xaa8833, 0x4d493c, 0xaa6622, 
                                            0x464600, 0x998855, 0x884400, 
                                            0x5c5c4c, 0x335555, 0xaa5522};
    public static int elapsed;
    protected static int[] bestTimes2;
    /**
     * Points for finishing places 1 to 4, read as bonusPoints[place - 1], so a second place is
     * worth 3.
     */
    private static int[] bonusPoints = {6, 3, 1, 0};
    /**
     * Score needed to unlock each group of three tracks; the group starting at track index first
     * uses entry first / 3 - 1, so the group at track 6 needs 0x0c.
     */
    private static byte[] distanceThresholds = {0x05, 0x0c, 0x15, 0x1e, 0x2a, 
                                                0x36, 0x4e, 0x66};
    /**
     * Upgrade levels for race mode 1 opponents, five per model, read at model * 5 + slot for
     * models 0 to 4.
     */
    private static byte[] lookupCodesB = {0x03, 0x03, 0x08, 0x06, 0x03, 0x06, 
                                          0x03, 0x05, 0x05, 0x04, 0x04, 0x07, 
                                          0x05, 0x05, 0x03, 0x03, 0x02, 0x06, 
                                          0x08, 0x02, 0x05, 0x05, 0x05, 0x05, 
                                          0x06};
    private static int raceMode;
    private static int[] trackPlaces;
    private static boolean[] columnAwards;
    private static boolean[] groupAwards;
    private static int selectedVariant;
    private static boolean[] rowAwards;
    private static int[] bestTimes;
    private static int selectedColumn;
    private static int selectedRow;
    private static int nextStep;
    private static int currentTrack;
    private static boolean firstFinish;
    private static boolean allTracksDone;
    private static String[] unlockMessages;
    private static int unlockCount;
    private static int[] modePoints;
    private static int[][] bracket;
    private static int[] lastTimes;
    private static int[] lastMoves;
    /**
     * Race cars in grid order; entry 0 is the player's car, and each automatic car after it is
     * configured from the car before it.
     */
    private static RaceCar[] lookupScreens;
    /**
     * Grows by one entry after each finished race and records whether the player's rank was 0.
     */
    private static boolean[] history = new boolean[0];
    private static short[] cellKinds2;

    // Handles the option chosen in the given menu.
    private static void handleAction(int menu, int option) {
        // Menu ids are checked one after another, and within a menu only the listed option codes
        // have an effect; any unlisted option in most menus does nothing.
        if (menu == 7) {
            if (option == 16) {
                scheduleAction(22, 221, 1);
                return;
            }
            if (option == 17) {
                scheduleAction(22, 203, 1);
            }
        } else if (menu == 0) {
            // Menu 0 option codes start at 50, so option 52 applies choice 2; the settings are
            // saved before moving on to code 200.
            applyChoice(option - 50);
            saveSettings();
            scheduleAction(22, 200, 1);
        } else if (menu == 1) {
            // Option 11 leaves without applying a choice, while any other option is offset by 50
            // as in menu 0.
            if (option != 11) {
                applyChoice(option - 50);
            }
            scheduleAction(22, 206, 1);
        } else if (menu == 2) {
            // Option 16 turns the flag on and plays sound 144; every other option turns it off,
            // and updateSound runs in both cases.
            if (option == 16) {
                highContrast = true;
                playSound(144);
            } else {
                highContrast = false;
            }
            updateSound();
            scheduleAction(22, 203, 1);
        } else if (menu == 15) {
            if (option == 16) {
                pauseMenuCursor = 0;
                prepareRace();
                scheduleAction(22, 31, 1);
                return;
            }
            scheduleAction(22, 214, 1);
        } else if (menu == 9) {
            // Everything is saved before the MIDlet reports itself destroyed, since no later step
            // in this method runs after that.
            saveAll();
            instance.destroyApp(false);
            instance.notifyDestroyed();
        } else if (menu == 16) {
            if (option == 16) {
                pauseMenuCursor = 0;
                scheduleAction(22, 219, 1);
                return;
            }
            scheduleAction(22, 214, 1);
        } else if (menu == 8) {
            if (option == 16) {
                clearRecords();
                saveRecords();
            }
            scheduleAction(22, 206, 1);
        } else if (menu == 3) {
            // The highlighted entry is stored first; option codes 20 and 21 start race modes 0 and
            // 1, and any unlisted code falls through to 205.
            mainMenuCursor = currentSelection();
            if (option == 20) {
                startRaceMode(0);
            } else if (option == 21) {
                startRaceMode(1);
            } else if (option == 2) {
                scheduleAction(22, 206, 2);
            } else if (option == 3) {
                scheduleAction(22, 201, 2);
            } else if (option == 4) {
                scheduleAction(22, 202, 2);
            } else if (option == 230) {
                scheduleAction(22, 233, 2);
            } else {
                scheduleAction(22, 205, 2);
            }
        } else if (menu == 4) {
            // Option 40 toggles highContrast and calls updateSound on both sides of
            // refreshSettings, and option 43 toggles soundOn and vibrates for 100.
            settingsCursor = currentSelection();
            if (option == 45) {
                scheduleAction(22, 207, 1);
            } else if (option == 44) {
                scheduleAction(22, 251, 1);
            } else if (option == 40) {
                highContrast = !highContrast;
                updateSound();
                refreshSettings();
                updateSound();
            } else if (option == 43) {
                soundOn = !soundOn;
                refreshSettings();
                vibrate(100);
            } else if (option == 11) {
                saveSettings();
                settingsCursor = 0;
                // Leaving the settings returns to code 203 when activeMode is 0 and to the pause
                // screen code 214 otherwise.
                if (activeMode == 0) {
                    scheduleAction(22, 203, 1);
                    return;
                }
                scheduleAction(22, 214, 1);
            }
        } else if (menu == 21) {
            scheduleAction(22, 231, 1);
        } else if (menu == 5) {
            scheduleAction(22, 204, 1);
        } else if (menu == 14) {
            scheduleAction(22, 214, 1);
        } else if (menu == 6) {
            scheduleAction(22, 204, 1);
        } else if (menu == 17) {
            if (option == 14) {
                // When unlock messages are pending, nextStep is set to 9 and code 213 shows them;
                // with none, closeUnlocks runs directly.
                if (unlockCount > 0) {
                    nextStep = 9;
                    scheduleAction(22, 213, 1);
                    return;
                }
                closeUnlocks();
            }
        } else if (menu == 18) {
            closeUnlocks();
        } else if (menu == 19) {
            scheduleAction(22, 204, 1);
        } else if (menu == 13) {
            pauseMenuCursor = currentSelection();
            if (option == 1) {
                scheduleAction(22, 217, 2);
            } else if (option == 2) {
                scheduleAction(22, 206, 2);
            } else if (option == 3) {
                scheduleAction(22, 216, 2);
            } else if (option == 10 || option == 5) {
                scheduleAction(22, 218, 2);
            } else if (option == 11 || option == 16) {
                pauseMenuCursor = 0;
                scheduleAction(22, 215, 2);
            }
        } else if (menu == 10) {
            selectTrack(levelChoice);
            if (option == 14) {
                startRace();
                return;
            }
            saveRecords();
            scheduleAction(22, 204, 1);
        } else if (menu == 11) {
            // The chosen track index is row * 9 + column, so row 2 column 4 selects track 22;
            // option 150 starts the race, and option 11 saves and returns to 204.
            selectedVariant = carIndex;
            selectedColumn = cellCol;
            selectedRow = activeCol;
            selectTrack(selectedRow * 9 + selectedColumn);
            if (option == 150) {
                startRace();
            } else if (option == 11) {
                saveRecords();
                scheduleAction(22, 204, 1);
            }
        } else if (menu == 12) {
            // The player's model and colour are stored for the current race mode whatever the
            // option, so they are kept even when going back with option 11.
            lastTimes[raceMode] = carModel;
            lastMoves[raceMode] = carColor;
            if (option == 150) {
                int[] upgrades = dragCells;
                bracket[raceMode] = upgrades;
                setupCar(lookupScreens[0], carModel, carColor, upgrades);
                for (int index = 1; index < lookupScreens.length; index++) {
                    RaceCar car = lookupScreens[index];
                    if (car.isAutomatic()) {
                        // Each automatic car takes the model after the previous car's, passed
                        // through wrapValue with bounds 0 and 5, and a colour from randomRange(0,
                        // 3).
                        int model = wrapValue(lookupScreens[index - 1].stats.model + 1, 0, 5);
                        int color = randomRange(0, 3);
                        int[] levels = new int[5];
                        // Mode 1 reads five levels per model from lookupCodesB, and other modes
                        // read presetUpgrades at 25 entries per track, so track 2 model 3 starts
                        // at 50 + 15 = 65; the countdown fills slots 4 down to 0.
                        if (raceMode == 1) {
                            int offset = model * 5;
                            int slot = 5;
                            while (--slot >= 0) {
                                levels[slot] = lookupCodesB[offset + slot];
                            }
                        } else {
                            int offset = 25 * currentTrack + model * 5;
                            int slot = 5;
                            while (--slot >= 0) {
                                levels[slot] = presetUpgrades[offset + slot];
                            }
                        }
                        setupCar(car, model, color, levels);
                    }
                }
                prepareRace();
                scheduleAction(22, 30, 1);
            } else if (option == 11) {
                scheduleAction(22, 208, 1);
            }
        } else if (menu == 23) {
            if (option == 155) {
                scheduleAction(23, 211, 1);
            } else if (option == 156) {
                scheduleAction(23, 210, 1);
            } else if (option == 211) {
                // The open menu and the player's car state are copied into the kind fields before
                // the upgrade panel is built, and kindTotalB starts from activeSlot as the budget.
                int current = activeIndex;
                cursorSlot = 0;
                kindTotalA = carModel;
                bonusId = counters[fillAlpha];
                kindFlags = dragCells;
                kindTotalB = activeSlot;
                // Subtract the cost of every upgrade level already bought
                int slot = 5;
                while (--slot >= 0) {
                    // A slot at level 3 subtracts kindCodes[2], kindCodes[1] and kindCodes[0],
                    // which is 3 + 2 + 1 = 6.
                    int level = kindFlags[slot];
                    while (--level >= 0) {
                        kindTotalB -= kindCodes[level];
                    }
                }
                int panel = allocPanel(7);
                cellValues[panel] = 23;
                setPanelMode(0);
                setMenuColor(current, panel);
                // The current menu's soft key pair and cell value are saved here, so option 210
                // can restore them with addMenuOption and cellValues.
                moveCount = softKeys[current][0];
                prevY = softKeys[current][1];
                savedPiece = cellValues[current];
                cellValues[current] = 23;
                addMenuOption(current, 0, -1);
                addMenuOption(current, 1, 156);
                startTransition(1, 333);
            } else if (option == 210) {
                int current = activeIndex;
                int panel = allocPanel(4);
                cellValues[panel] = 23;
                cursorX = createList(23);
                rebuildList();
                int list = cursorX;
                // Searches animFrames from the end for code 155 and puts the list cursor there; if
                // no entry matches, setListCursor is not called.
                int index = animFrames.length;
                while (--index >= 0) {
                    if (animFrames[index] == 155) {
                        setListCursor(list, index);
                        break;
                    }
                }
                setMenuColor(current, panel);
                cellValues[current] = savedPiece;
                addMenuOption(current, 0, moveCount);
                addMenuOption(current, 1, prevY);
                startTransition(1, 333);
            } else if (option == 151) {
                int index;
                // carModel must be present in gridCells for this search to stop; the next model is
                // then taken with wraparound through wrapValue.
                for (index = 0; gridCells[index] != carModel; index++) {}
                carModel = gridCells[wrapValue(index + 1, 0, gridCells.length)];
                refreshCar();
            } else if (option == 152) {
                int index;
                for (index = 0; gridCells[index] != carModel; index++) {}
                carModel = gridCells[wrapValue(index - 1, 0, gridCells.length)];
                refreshCar();
            } else if (option == 153) {
                carColor = wrapValue(carColor + 1, 0, 3);
                refreshCar();
            } else if (option == 154) {
                carColor = wrapValue(carColor - 1, 0, 3);
                refreshCar();
            } else {
                // Any other option is dispatched again as if it had been chosen in the menu id
                // stored in cursorY.
                handleAction(cursorY, option);
            }
        } else if (menu == 24) {
            int step = selectorStep;
            // Input is handled only while cursorLimit is zero or below, and options 160 and 165
            // set it to -65536 again.
            if (cursorLimit <= 0) {
                if (option == 160) {
                    boolean all = isHumanTurn;
                    cursorRow2 = cellCol;
                    dropCount = activeCol;
                    cursorMode = -65536;
                    cursorLimit = -65536;
                    // Steps cellCol with wraparound until frozenFlags marks the column, or takes
                    // exactly one step when isHumanTurn is true; with isHumanTurn false, at least
                    // one flag must be true or the loop never ends.
                    do {
                        cellCol = wrapValue(cellCol + 1, 0, 9);
                    } while (!frozenFlags[cellCol] && !all);
                } else if (option == 161) {
                    previousColumn(isHumanTurn);
                } else if (option == 163) {
                    boolean all = isHumanTurn;
                    do {
                        // Same stepping as for columns, but over three variants checked against
                        // dropped.
                        carIndex = wrapValue(carIndex + 1, 0, 3);
                    } while (!dropped[carIndex] && !all);
                } else if (option == 164) {
                    previousVariant(isHumanTurn);
                } else if (option == 165) {
                    boolean all = isHumanTurn;
                    dropCount = activeCol;
                    cursorRow2 = cellCol;
                    cursorLimit = -65536;
                    do {
                        // Rows wrap over five values and stop on an entry marked in frozenMarks
                        // unless isHumanTurn allows any row.
                        activeCol = wrapValue(activeCol + 1, 0, 5);
                    } while (!frozenMarks[activeCol] && !all);
                } else if (option == 166) {
                    previousRow(isHumanTurn);
                } else {
                    // Options that are not selector moves go to the menu stored in defaultState,
                    // and updateSelector then runs for every option handled in this branch.
                    handleAction(defaultState, option);
                }
                updateSelector();
            }
        } else if (menu == 20) {
            if (option == 140) {
                // Places, points, best times and awards are updated only in race mode 0; other
                // modes go straight to saving and the win history.
                if (raceMode < 2 && raceMode == 0) {
                    int slot = trackSlot(currentTrack);
                    int previousPlace = trackPlaces[currentTrack];
                    // trackPlaces holds -1 for a locked track, 0 for an unlocked track not yet
                    // placed, and otherwise the best place.
                    firstFinish = previousPlace == 0;
                    int place = lookupScreens[0].stats.rank + 1;
                    // A place is stored only on a first finish or an improvement, and only the
                    // difference in points is added: going from 3rd to 1st adds 6 - 1 = 5.
                    if (previousPlace < 1 || place < previousPlace) {
                        trackPlaces[currentTrack] = place;
                        int gained = bonusPoints[place - 1];
                        if (previousPlace > 0) {
                            gained -= bonusPoints[previousPlace - 1];
                        }
                        modePoints[raceMode] += gained;
                    }
                    int best = bestTimes[slot];
                    // The best time for the track's slot is replaced only by a strictly lower race
                    // time.
                    if (lookupScreens[0].stats.raceTime < best) {
                        bestTimes[slot] = lookupScreens[0].stats.raceTime;
                    }
                    // unlockMessages has room for four entries, and unlockCount counts the filled
                    // ones.
                    unlockMessages = new String[4];
                    unlockCount = 0;
                    boolean allRaced = true;
                    int index = cellKinds2.length;
                    // Any track with a place of 0 or below means not every track has been raced.
                    while (--index >= 0) {
                        if (trackPlaces[index] <= 0) {
                            allRaced = false;
                            break;
                        }
                    }
                    // Set only when this finish completes the last track, not when every track was
                    // already placed before.
                    allTracksDone = allRaced && firstFinish;
                    // Slots are laid out nine per row, so slot 22 gives column 4 and row 2; each
                    // column, row and group award is granted once and adds one message.
                    int column = trackSlot(currentTrack) % 9;
                    if (!columnAwards[column]) {
                        columnAwards[column] = true;
                        unlockMessages[unlockCount++] = formatText(strings[71], columnName(column));
                    }
                    int row = trackSlot(currentTrack) / 9;
                    if (!rowAwards[row]) {
                        rowAwards[row] = true;
                        unlockMessages[unlockCount++] = formatText(strings[70], rowName(row));
                    }
                    int group = trackGroup(currentTrack);
                    if (!groupAwards[group]) {
                        groupAwards[group] = true;
                        unlockMessages[unlockCount++] = formatText(strings[72], groupName(group));
                    }
                    // Unlock each locked group of three tracks whose score threshold is reached
                    for (int first = cellKinds2.length - 3; first > 0; first -= 3) {
                        // Scans groups from the last one down to the group starting at track 3, so
                        // the group at track 0 is never checked; a group counts as locked while
                        // its first track's place is -1.
                        if (trackPlaces[first] == -1 && groupScore(first) >= distanceThresholds[first / 3 - 1]) {
                            trackPlaces[first] = 0;
                            trackPlaces[first + 1] = 0;
                            trackPlaces[first + 2] = 0;
                            unlockMessages[unlockCount++] = strings[69];
                        }
                    }
                }
                saveRecords();
                boolean won = playerStats().rank == 0;
                // The history array is replaced by a copy one entry longer, and the new last entry
                // records whether the player finished with rank 0.
                int size = history.length + 1;
                boolean[] grown = new boolean[size];
                System.arraycopy(history, 0, grown, 0, Math.min(history.length, size));
                history = grown;
                grown[history.length - 1] = won;
                // Setting nextStep to 8 lets a later code 220 route to showResults.
                nextStep = 8;
                scheduleAction(22, 212, 1);
            }
        } else if (menu == 22) {
            if (option == 30) {
                beginStage(frameRate, 0);
            } else if (option == 31) {
                beginStage(frameRate, 1);
            } else if (option == 233) {
                // The screens are queued in order with pushScreen and pushStep, and runScreens
                // then starts them.
                pushScreen(65536);
                pushScreen(65537);
                pushScreen(65538);
                pushScreen(8);
                pushStep(12);
                pushScreen(10);
                runScreens(1, 1);
            } else if (option == 232) {
                // Menu 21 gets a panel of kind 11, and its scroll and frame counters are reset to
                // 0 before it is shown with a name from strings[91].
                int id = allocMenu(21);
                closeOnSelect = false;
                int panel = allocPanel(11);
                cellValues[panel] = 21;
                hPos = 0;
                hAnchor = 0;
                frameCount = 0;
                drawCount = 0;
                leftSoftOffset = 0;
                playerName = strings[91];
                labels = null;
                setMenuColor(id, panel);
                addMenuOption(id, 1, 11);
                showMenu(id, 1);
            } else if (option == 231) {
                pushScreen(1048576);
                pushScreen(1048577);
                pushScreen(1048578);
                pushScreen(8);
                pushStep(12);
                pushScreen(4);
                runScreens(1, 1);
            } else if (option == 200) {
                showPrompt(2, null, strings[52], 1, 333);
            } else if (option == 201) {
                showPage(5, 1, 333);
            } else if (option == 202) {
                int id = allocMenu(6);
                closeOnSelect = false;
                setMenuColor(id, createTable(new String[]{strings[48], strings[49]},
                        new String[]{strings[50], strings[51]}, 4));
                addMenuOption(id, 1, 11);
                setMenuState(id, 1, 333);
            } else if (option == 203) {
                showMainMenu(2, 333);
            } else if (option == 204) {
                showMainMenu(1, 333);
            } else if (option == 205) {
                showPrompt(7, null, strings[53], 1, 333);
            } else if (option == 206) {
                int id = allocMenu(4);
                if (activeMode == 1) {
                    closeOnSelect = false;
                }
                // The list is rebuilt from the current settings and reopened on settingsCursor,
                // which the menu 4 branch stores on each choice.
                settingsList = createList(4);
                refreshSettings();
                setListCursor(settingsList, settingsCursor);
                setMenuColor(id, settingsList);
                addMenuOption(id, 1, 11);
                setMenuState(id, 2, 333);
            } else if (option == 207) {
                showPrompt(8, null, strings[54], 1, 333);
            } else if (option == 208) {
                resumeFlow();
            } else if (option == 209) {
                retryFlow();
            } else if (option == 222) {
                clearScreens(11);
                pushScreen(8);
                resetGame();
                pushScreen(8);
                pushScreen(7);
                runScreens(1, 1);
            } else if (option == 213) {
                int id = allocMenu(18);
                closeOnSelect = false;
                StringBuffer buffer = new StringBuffer(strings[46]);
                // The countdown appends the messages after the header in reverse order, so the
                // most recent unlock is listed first.
                int index = unlockCount;
                while (--index >= 0) {
                    buffer.append('\n').append(unlockMessages[index]);
                }
                setMenuColor(id, createTextPanel(buffer.toString()));
                addMenuOption(id, 0, 14);
                setMenuState(id, 1, 333);
            } else if (option == 214) {
                showPauseMenu(2, 333);
            } else if (option == 215) {
                finishRace();
                showTrackMenu(1, 333);
            } else if (option == 216) {
                showPage(14, 1, 333);
            } else if (option == 217) {
                showConfirm(15, strings[55], 1, 333);
            } else if (option == 218) {
                showConfirm(16, strings[56], 1, 333);
            } else if (option == 219) {
                clearScreens(11);
                pushScreen(8);
                resetGame();
                pushScreen(8);
                pushScreen(4);
                runScreens(1, 1);
            } else if (option == 221) {
                int id = allocMenu(9);
                closeOnSelect = false;
                String first = strings[30];
                String second = strings[31];
                String third = strings[32];
                String text = new StringBuffer().append(first).append(second).append(third).toString();
                // Put each part on its own line when the joined text is too wide
                if (textWidth(fontFor(75), text) > 202) {
                    text = new StringBuffer().append(first).append("\n").append(second).append("\n")
                            .append(third).toString();
                }
                setMenuColor(id, createWrappedPanel(text, 1));
                addMenuOption(id, 0, 14);
                showMenu(id, 1);
            } else if (option == 212) {
                showResults();
            } else if (option == 220) {
                // nextStep chooses where code 220 continues; values other than 2, 4, 7 and 8 do
                // nothing.
                if (nextStep == 2) {
                    resumeFlow();
                } else if (nextStep == 4) {
                    retryFlow();
                } else if (nextStep == 7) {
                    finishRace();
                    showTrackMenu(1, 333);
                } else if (nextStep == 8) {
                    showResults();
                }
            } else if (option == 250) {
                showScores(false, 1);
            } else if (option == 251) {
                showScores(true, 1);
            }
        }
    }

    /**
     * Takes a slot index, such as the one loadAudioClip returns, and gives null when that slot is
     * not loaded.
     */
    public static final byte[] getAudioClip(int index) {
        return audioClips[index];
    }

    // Loads the resource once; its first byte gives the entry count of the data that follows.
    public static final int loadAudioClip(int resource) {
        // Slot index is the resource id minus 55; an already filled slot is returned at once
        // without reading the resource again.
        int index = resource - 55;
        if (audioClips[index] == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource(resource));
                try {
                    // The count byte is not stored; a count of 9 gives (9 + 1) * 3 + 4 = 34 bytes
                    // read into the slot.
                    int size = ((stream.readUnsignedByte() & 0xff) + 1) * 3 + 4;
                    // The array is placed in the slot before readFully, so a stream that ends
                    // early leaves a partly filled array there and the error is swallowed.
                    stream.readFully(audioClips[index] = new byte[size]);
                } catch (Exception e) {}
                stream.close();
            } catch (Exception e) {}
        }
        // The slot index is returned whether or not loading worked, so callers must check
        // getAudioClip for null.
        return index;
    }

    /**
     * Takes a resource id like loadAudioClip, not a slot index like getAudioClip, and frees the
     * slot for a later reload.
     */
    private static void releaseAudio(int id) {
        audioClips[id - 55] = null;
    }

    /**
     * Any menu recorded in activeIndex is closed before the new one is opened and recorded, so the
     * transition always starts from the new menu.
     */
    private static void setMenuState(int menu, int mode, int delay) {
        if (activeIndex != -1) {
            closeMenu(activeIndex);
        }
        activeIndex = menu;
        openMenu(menu);
        startTransition(mode, delay);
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
}
