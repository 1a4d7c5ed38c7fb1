/*
 * Holds the game's shared state in static fields and works on it through static methods: it reads
 * level data from a DataInputStream (routes, waypoints, pieces, a tile map and tile types),
 * answers position queries in 16.16 fixed point, and converts those positions to screen pixels at
 * 24 pixels per map unit. A 64-entry ring buffer records events in pixel units. A tournament over
 * a grid of cells is tracked in bestTimes and related arrays, saved to a RecordStore and shown
 * through menu and panel setup methods. The readers fill arrays that the getters index directly,
 * so each reader must run before its getters, and readMapBitmap needs channelLevels, channelMuted
 * and boxData already set.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class FixedMath extends MIDlet {
    private static FixedMath instance;
    private static int state;
    private static int[] tileFlags2 = new int[165];
    private static Image[] images = new Image[55];
    private static int[] counters2 = new int[12];
    private static final byte[][] bitmapData = new byte[3][];
    private static final byte[][] bitmapMasks = new byte[3][];
    private static String[] strings = null;
    private static final byte[] byteScratch = new byte[4];
    private static final Object[] objectSlots = new Object[4];
    private static int counter;
    private static int[] cache64 = new int[64];
    private static short[][] shortTables = new short[16][];
    private static int[][] intTables = new int[16][];
    private static int[] tableSizes = new int[16];
    private static int[] levelWidths = {9, 9, 1, 1, 2, 1, 1, 8, 8, 9};
    private static int[] colDeltas = {12, 12, 13, 6, 4, 4, 11, 10, 10, 9};
    private static final int[] bigBuffer = new int[60];
    private static int clockBase;
    private static final String[] modeNames = {"CROWBAR", "CHEETAH", "GIVEUP"};
    private static boolean[] flags = new boolean[0];
    private static final int[] counts = new int[3];
    private static int selectedIndex = -1;
    private static int pendingAction;
    private static final int[] keyCodes = {20, 21, 2, 3, 4, 230, 5};
    private static final int[] specialCodes = {40, 43, 44, 45};
    private static int currentLevel;
    private static int lastKey;
    private static int boardIndex;
    private static int cursorIndex;
    private static int dialogWidth;
    private static int baseCol;
    private static final int[][] palette2 = {{10031360, 16733457, 16742178}, {2556166, 7875085, 7943697}};
    private static int frameLimit;
    private static final int[] cellTimers = new int[9];
    private static int[] cellValues = new int[9];
    private static int[] firstFrames = {150, 151, 153, 155};
    private static int[] frameIndexB = {-1, 152, 154, -1};
    private static int[] frameMap = {-1, 65, 66, 67, -1, 68, -1, 69, 70, 71, 72, -1, -1, 73, 74};
    private static int cursorRow;
    private static int cursorCol;
    private static int[] gridCells;
    private static boolean animating;
    private static int activeSlot;
    private static int[] dragCells;
    private static int cursorX;
    private static int cursorY;
    private static int[] counters;
    private static int activeSlot2;
    private static int fillAlpha;
    private static int[] listValues;
    private static int[] listMarks;
    private static int pathLength;
    private static int scrollSpeed;
    private static int frameCount;
    private static boolean closeOnSelect;
    private static int menuOffset;
    private static int defaultState;
    private static boolean[] frozenFlags;
    private static int cellCol;
    private static boolean[] frozenMarks;
    private static int activeCol;
    private static boolean[] dropped;
    private static int carIndex;
    private static boolean isHumanTurn;
    private static boolean hasExtra;
    private static int cursorMode;
    private static int cursorLimit;
    public static int cameraX;
    /**
     * Subtracted from pixel y values in toScreenY and used as the top of the sprite area in
     * setSpriteSlot.
     */
    public static int bestScore;
    public static int cameraY2;
    /**
     * Sized in readPieces from the piece count through getFrameIndex.
     */
    private static RaceCar[] activeSprites2;
    private static int spriteCount;
    private static int dynamicCount;
    public static int difficulty;
    public static int difficulty2;
    private static boolean cheatActive;
    protected static int frameRate;
    private static int cameraX3;
    private static int highlightIndex2;
    public static int actionCode;
    public static int actionParam;
    public static final byte[] kindValues = {1, 2, 3, 4, 4, 3, 6, 5, 10};
    public static final int[] kindColors = {11175987, 5065020, 11167266, 4605440, 10061909, 8930304, 6052940, 3364181, 11162914};
    private static int mapWidth;
    private static int mapHeight;
    /**
     * One unsigned byte per tile, row-major with mapWidth bytes per row; each byte indexes
     * sampleShorts.
     */
    private static byte[] mapData;
    private static byte[] tileFlags;
    /**
     * Per-tile-type flag words, read by readTileTypes; the wall getters mask out 4-bit fields of
     * these.
     */
    private static short[] sampleShorts;
    private static int sampleCount;
    /**
     * Per-layer row counts in 16.16 form (readMapBitmap shifts them right by 16); only layers
     * whose channelMuted entry is true are loaded.
     */
    private static int[] channelLevels = new int[3];
    private static boolean[] channelMuted = new boolean[3];
    private static int channelIndex;
    private static int[] channelOffsets;
    private static int channelTotal;
    /**
     * Seven ints per waypoint: four rectangle edges, a point between two corners, and a signed
     * item index.
     */
    private static int[][] channelMatrix;
    private static byte[] channelBytes;
    /**
     * Five ints per piece; findPiece tests the first four against a point and returns the fifth.
     */
    private static int[] channelTimers;
    private static int regionCount;
    /**
     * Records of 7 ints; findRegion returns the first int of a record and tests the next four.
     */
    private static int[] regionData;
    public static int elapsed;
    private static byte[] hashKeys;
    private static int[] hashValues;
    private static int[] altHashValues;
    public static int optionCount;
    protected static int[] shapeData;
    protected static int[] boxData;
    /**
     * Four shorts per queue entry (x, y, radius, size in pixels), so 64 entries fill the 256
     * slots.
     */
    private static final short[] frameSlots = new short[256];
    private static final int[] frameTags = new int[64];
    /**
     * Slot of the oldest queue entry; it only moves once frameTimer has reached 64.
     */
    private static int frameTick;
    private static int frameTimer;
    /**
     * Indexed by a cell's placing minus one, so a bestTimes value of 1 earns 6 points and 4 earns
     * 0.
     */
    private static int[] bonusPoints = {6, 3, 1, 0};
    /**
     * Each value packs a grid position in its low 6 bits (row = v / 9, col = v % 9) and a group in
     * bits 6 and 7.
     */
    private static short[] cellKinds = {0, 28, 22, 36, 6, 95, 29, 74, 296, 402, 67, 33, 43, 268, 72, 24, 293, 16, 94, 23, 75, 261, 300, 13, 385, 89, 297};
    private static byte[] distanceThresholds = {5, 12, 21, 30, 42, 54, 78, 102};
    private static int[] levelBonuses = new int[5];
    private static int[][] lookupPairs = {{3, 2, 2, 2, 2}, {6, 5, 5, 5, 3}};
    private static int activeSet;
    /**
     * One entry per game set; setGameMode reads it as the chapter to restore and setSelectedLevel
     * writes it.
     */
    private static int[] bestScores;
    /**
     * One entry per cell: -1 for a locked cell, 0 for an open cell not yet placed, 1 to 4 for a
     * placing.
     */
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
    private static int[] bestMoves;
    private static int[][] bracket;
    private static int[] lastTimes;
    private static int[] lastMoves;
    private static RaceCar[] lookupScreens;
    private static short[] cellKinds2;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static final byte[] directionCodes = new byte[]{0, 1, 2, 4, 12};
    /**
     * 92 sprite slots in four quadrants of 23; setSpriteSlot fills x here, y in boardFlags and the
     * code in boardKinds.
     */
    private static final short[] boardCells = new short[92];
    private static final short[] boardFlags = new short[92];
    private static final byte[] boardKinds = new byte[92];
    public static int score;
    private static int bonusTimer2;

    // Checks the three regions that follow the given one (records of 7 ints each).
    public static final int findRegion(int i, int i2, int i3, int i4) {
        // Sets i5 as if the previous record had just been read up to its fifth int, so the first
        // pass of the loop lands on the start of record wrapValue(i4 - 1, 0, regionCount).
        int i5 = 7 * wrapValue(i4 - 1, 0, regionCount) - 7 + 4;
        int i6 = 3;
        while (--i6 >= 0) {
            // Each pass adds 7 and takes back the 4 reads made below, moving from offset 4 of one
            // record to offset 0 of the next; wrapValue over the array length lets the scan run
            // from the last record to the first.
            i5 = wrapValue((i5 += 7) - 4, 0, regionData.length);
            int i7 = regionData[i5];
            // The record's ints 1 to 4 go to isWithinRadius with the point and a fixed value of
            // 30976; the first record that matches wins and the rest are not checked.
            if (isWithinRadius(regionData[++i5], regionData[++i5], regionData[++i5], regionData[++i5], i, i2, 30976)) {
                return i7;
            }
        }
        return -1;
    }

    private static final void readRouteTable(DataInputStream dataInputStream) throws IOException {
        // The count comes first as one unsigned byte, followed by three ints per route that
        // getRouteStart, getRouteLength and getItemCount read back at n * 3 + 0, 1 and 2.
        FixedMath.channelIndex = dataInputStream.readUnsignedByte();
        int n = FixedMath.channelIndex * 3;
        FixedMath.channelOffsets = new int[n];
        for (int i = 0; i < n; ++i) {
            FixedMath.channelOffsets[i] = dataInputStream.readInt();
        }
    }

    /**
     * n must be below channelIndex, or the index runs past channelOffsets.
     */
    public static final int getRouteStart(final int n) {
        return FixedMath.channelOffsets[n * 3];
    }

    public static final int getRouteLength(final int n) {
        return FixedMath.channelOffsets[n * 3 + 1];
    }

    public static final int getItemCount(final int n) {
        return FixedMath.channelOffsets[n * 3 + 2];
    }

    private static void readWaypoints(final DataInputStream dataInputStream) throws IOException {
        // With a count of zero neither array is allocated, so channelMatrix and channelBytes keep
        // whatever they held before.
        FixedMath.channelTotal = dataInputStream.readUnsignedByte();
        if (FixedMath.channelTotal > 0) {
            FixedMath.channelMatrix = new int[FixedMath.channelTotal][7];
            FixedMath.channelBytes = new byte[FixedMath.channelTotal * 3];
            int n = -1;
            for (int i = 0; i < FixedMath.channelTotal; ++i) {
                for (int j = 0; j <= 3; ++j) {
                    // Each corner byte is shifted by 15, so one byte step is half a unit in 16.16
                    // form: a byte of 2 gives 0x10000.
                    FixedMath.channelMatrix[i][j] = dataInputStream.readUnsignedByte() << 15;
                }
                // A byte b becomes the 16.16 fraction b / 20; for b = 10 that is 32768, so the
                // point ends up halfway between corner (0,1) and corner (2,3) through mulFixed.
                final int n2 = (dataInputStream.readUnsignedByte() << 16) / 20;
                FixedMath.channelMatrix[i][4] = FixedMath.channelMatrix[i][0] + mulFixed(n2, FixedMath.channelMatrix[i][2] - FixedMath.channelMatrix[i][0]);
                FixedMath.channelMatrix[i][5] = FixedMath.channelMatrix[i][1] + mulFixed(n2, FixedMath.channelMatrix[i][3] - FixedMath.channelMatrix[i][1]);
                FixedMath.channelMatrix[i][6] = dataInputStream.readByte();
                // Three code bytes per waypoint go to channelBytes at 3 * i, 3 * i + 1 and 3 * i +
                // 2, in the order they are read.
                FixedMath.channelBytes[++n] = dataInputStream.readByte();
                FixedMath.channelBytes[++n] = dataInputStream.readByte();
                FixedMath.channelBytes[++n] = dataInputStream.readByte();
            }
        }
    }

    public static final int getItemIndex(final int n) {
        return FixedMath.channelMatrix[n][6];
    }

    public static final int getWaypointLeft(final int n) {
        return FixedMath.channelMatrix[n][0];
    }

    public static final int getWaypointTop(final int n) {
        return FixedMath.channelMatrix[n][1];
    }

    public static final int getWaypointRight(final int n) {
        return FixedMath.channelMatrix[n][2];
    }

    public static final int getWaypointBottom(final int n) {
        return FixedMath.channelMatrix[n][3];
    }

    public static final int getWaypointX(final int n) {
        return FixedMath.channelMatrix[n][4];
    }

    public static final int getWaypointY(final int n) {
        return FixedMath.channelMatrix[n][5];
    }

    // Picks one of the set (not -1) codes of the given waypoint at random.
    public static final int pickWeightedCode(final int n) {
        int n2 = n * 3;
        int n3;
        // n3 starts at the first slot and grows by one for each set code, so codes must be packed
        // from the first slot for the random range to cover only set ones.
        for (int i = n3 = n2; i < n2 + 3; ++i) {
            if (FixedMath.channelBytes[i] != -1) {
                ++n3;
            }
        }
        // The & 0xFF returns the byte as 0 to 255, not as a signed value.
        return FixedMath.channelBytes[randomInt(n2, n3)] & 0xFF;
    }

    /**
     * The search runs backward and compares bytes, so n is cut to its low 8 bits, and when two
     * waypoints share a code the higher index is returned.
     */
    public static final int findCodeIndex(final int n) {
        final byte code = (byte) n;
        int i = FixedMath.channelBytes.length;
        while (--i >= 0) {
            if (FixedMath.channelBytes[i] == code) {
                return i / 3;
            }
        }
        return -1;
    }

    private static final void readPieces(final DataInputStream dataInputStream) throws IOException {
        final int unsignedByte;
        // Stream layout per piece: five ints for channelTimers, then an unsigned byte, two ints
        // and an unsigned byte shifted into 16.16 form for spawn.
        final int n = unsignedByte = dataInputStream.readUnsignedByte();
        // Both counters are reset before any piece is added, so addToActive starts from an empty
        // list.
        dynamicCount = 0;
        spriteCount = 0;
        FixedMath.activeSprites2 = new RaceCar[getFrameIndex(1, n)];
        FixedMath.channelTimers = new int[unsignedByte * 5];
        int n2 = -1;
        for (int i = unsignedByte; --i >= 0; ) {
            FixedMath.channelTimers[++n2] = dataInputStream.readInt();
            FixedMath.channelTimers[++n2] = dataInputStream.readInt();
            FixedMath.channelTimers[++n2] = dataInputStream.readInt();
            FixedMath.channelTimers[++n2] = dataInputStream.readInt();
            FixedMath.channelTimers[++n2] = dataInputStream.readInt();
            final RaceCar piece;
            (piece = new RaceCar()).spawn(dataInputStream.readUnsignedByte(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readUnsignedByte() << 16);
            addToActive(piece);
        }
    }

    public static final int[] findPiece(final int n, final int n2, final int n3) {
        int n4 = -1;
        // i only counts records; n4 moves through the array, taking four reads per record plus the
        // loop's own increment to skip the fifth int.
        for (int i = FixedMath.channelTimers.length / 5; --i >= 0; ++n4) {
            if (isWithinRadius(FixedMath.channelTimers[++n4], FixedMath.channelTimers[++n4], FixedMath.channelTimers[++n4], FixedMath.channelTimers[++n4], n, n2, n3)) {
                // With n4 on offset 3 of the matching record, this returns {r[1] - r[3], r[0] -
                // r[2], r[4]} as a new array; no match gives null.
                return new int[]{FixedMath.channelTimers[n4 - 2] - FixedMath.channelTimers[n4], FixedMath.channelTimers[n4 - 3] - FixedMath.channelTimers[n4 - 1], FixedMath.channelTimers[n4 + 1]};
            }
        }
        return null;
    }

    private static final void readMapBitmap(final DataInputStream dataInputStream) throws IOException {
        FixedMath.mapWidth = dataInputStream.readUnsignedByte();
        mapHeight = dataInputStream.readUnsignedByte();
        // Only the enabled layers are kept, so the height is their summed rows.
        int n = 0;
        for (int i = FixedMath.channelLevels.length; --i >= 0; ) {
            if (FixedMath.channelMuted[i]) {
                n += FixedMath.channelLevels[i];
            }
        }
        // channelLevels hold 16.16 values, so the sum is shifted down once to get whole rows.
        mapHeight = n >> 16;
        FixedMath.mapData = new byte[FixedMath.mapWidth * mapHeight];
        int n2 = 0;
        for (int j = 0; j < 3; ++j) {
            // Layers are stored back to back in the stream, so unused ones must still be skipped
            // to keep the later ones aligned.
            final int n3 = FixedMath.mapWidth * (FixedMath.channelLevels[j] >> 16);
            if (FixedMath.channelMuted[j]) {
                dataInputStream.readFully(FixedMath.mapData, n2, n3);
                n2 += n3;
            }
            else {
                dataInputStream.skipBytes(n3);
            }
        }
        // The four addEdge calls chain through their return values, starting from a slot near the
        // end of boxData, and trace the map's border in 16.16 units: (0,0) to (w,0) to (w,h) to
        // (0,h) and back.
        final int n4 = FixedMath.boxData.length - 28 - 1;
        final int addEdge = addEdge(0, 0, FixedMath.mapWidth << 16, 0, 3, n4);
        final int addEdge2 = addEdge(FixedMath.mapWidth << 16, 0, FixedMath.mapWidth << 16, mapHeight << 16, 3, addEdge);
        final int addEdge3 = addEdge(FixedMath.mapWidth << 16, mapHeight << 16, 0, mapHeight << 16, 3, addEdge2);
        addEdge(0, mapHeight << 16, 0, 0, 3, addEdge3);
    }

    private static final void readTileTypes(final DataInputStream dataInputStream) throws IOException {
        FixedMath.sampleCount = dataInputStream.readUnsignedByte();
        // tileFlags and sampleShorts both hold sampleCount entries, read in that order; every byte
        // in mapData must be below sampleCount for getTileFlags to index sampleShorts.
        dataInputStream.readFully(FixedMath.tileFlags = new byte[FixedMath.sampleCount]);
        int n = 0;
        FixedMath.sampleShorts = new short[FixedMath.sampleCount];
        for (int i = FixedMath.sampleCount; --i >= 0; FixedMath.sampleShorts[n++] = dataInputStream.readShort()) {}
    }

    /**
     * Coordinates are 16.16; shifting by 16 gives the tile, so -0x8000 becomes -1 and counts as
     * off the map.
     */
    private static final int getTileFlags(final int n, final int n2, final int n3) {
        final int n4 = n >> 16;
        final int n5 = n2 >> 16;
        if (n4 < 0 || n4 >= FixedMath.mapWidth || n5 < 0 || n5 >= mapHeight) {
            return -1;
        }
        return FixedMath.sampleShorts[FixedMath.mapData[FixedMath.mapWidth * n5 + n4] & 0xFF] & n3;
    }

    public static final int getNorthWall(int n, final int n2) {
        // A full nibble of 15 becomes -1 and is then handled like an off-map tile, so both produce
        // nibble 0 and the top value.
        if ((n = getTileFlags(n, n2, 240)) == 240) {
            n = -1;
        }
        // Passes (15 - nibble) << 16 and 983040 (15 << 16) to divFixed; nibble 0 passes 15 << 16,
        // and nibble 15 cannot reach this point.
        return divFixed(15 - ((n == -1) ? 0 : (n >> 4)) << 16, 983040);
    }

    public static final int getEastWall(int n, final int n2) {
        if ((n = getTileFlags(n, n2, 3840)) == -1) {
            n = 0;
        }
        // For an off-map tile the nibble is taken as 0, the same as a tile with no east bits set.
        return divFixed(15 - (n >> 8) << 16, 983040);
    }

    public static final int getSouthWall(int n, final int n2) {
        if ((n = getTileFlags(n, n2, 61440)) == -1) {
            n = 0;
        }
        return divFixed(15 - (n >> 12) << 16, 983040);
    }

    public static final int getWestWall(int n, final int n2) {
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

    public static final int getItemState(final int n) {
        // Same conversion, then shifted by cameraX so the result is relative to the visible area.
        return (n * 24 >> 16) - cameraX;
    }

    public static final int toScreenY(final int n) {
        return (n * 24 >> 16) - bestScore;
    }

    public static final int wrapDistance(final int n, final int n2) {
        // When n2 lies behind n, the constant 23592960 is added so the distance runs forward
        // around a cycle of that length: n = 23000000 and n2 = 100000 give 692960.
        if (n > n2) {
            return n2 + 23592960 - n;
        }
        return n2 - n;
    }

    private static int mapToVisibleRow(int i) {
        int numVisibleRows = 0;
        // Layer ends add up as k rises; for each layer not in use, an i at or past that layer's
        // end is moved down by that layer's size, so rows count only used layers.
        for (int k = 0; k < 3; ++k) {
            numVisibleRows += FixedMath.channelLevels[k];
            if (!FixedMath.channelMuted[k] && i >= numVisibleRows) {
                i -= FixedMath.channelLevels[k];
            }
        }
        return i;
    }

    public static final int getHashKey(final int n) {
        return FixedMath.hashKeys[n];
    }

    /**
     * The scan runs from the end, so the last matching key wins; a missing key gives 0, which
     * cannot be told apart from a stored 0.
     */
    public static final int findHashValue(final int n) {
        int n2 = FixedMath.hashKeys.length;
        while (--n2 >= 0) {
            if (FixedMath.hashKeys[n2] == n) {
                if (FixedMath.activeSet == 0) {
                    return FixedMath.hashValues[n2];
                }
                return FixedMath.altHashValues[n2];
            }
        }
        return 0;
    }

    // Ring buffer of 64 entries; the oldest entry is dropped once it is full.
    public static final void addQueueEntry(int x, int y, int radius, int size, final int tag) {
        // Position, radius and size are stored in pixels and cast to short, so values outside the
        // short range wrap.
        x = x * 24 >> 16;
        y = y * 24 >> 16;
        radius = radius * 24 >> 16;
        // The write slot is frameTick + frameTimer modulo 64: with frameTick 10 and frameTimer 64
        // the entry goes to slot 10, over the oldest, and frameTick moves to 11.
        final int index = (FixedMath.frameTick + FixedMath.frameTimer) % 64;
        FixedMath.frameTags[index] = tag;
        int n2 = index << 2;
        FixedMath.frameSlots[n2] = (short)x;
        FixedMath.frameSlots[++n2] = (short)y;
        FixedMath.frameSlots[++n2] = (short)radius;
        FixedMath.frameSlots[++n2] = (short)(size = size * 24 >> 16);
        if (FixedMath.frameTimer < 64) {
            ++FixedMath.frameTimer;
        }
        else {
            FixedMath.frameTick = (FixedMath.frameTick + 1) % 64;
        }
    }

    private static final int getCellValue(final int n) {
        int cellValue2 = FixedMath.cellKinds2[n];
        // Keeps the low 6 bits, 0 to 63; bit 8 and the group bits are dropped. For 95 this gives
        // 31, so row 3 and column 4.
        cellValue2 &= 0x3F;
        return cellValue2;
    }

    private static int getCellRow(final int n) {
        return getCellValue(n) / 9;
    }

    private static int getCellCol(final int n) {
        return getCellValue(n) % 9;
    }

    private static int getCellGroup(final int n) {
        // Bits 6 and 7 give 0 to 3; 95 (0x5F) is in group 1.
        return (FixedMath.cellKinds2[n] & 0xC0) >> 6;
    }

    /**
     * Sets, for every cell that is not locked, its column flag in lookupFlagsA, its row flag in
     * blockFilled and its group flag in colFilled; it only sets flags and never clears them.
     */
    private static void clearMenus() {
        int cellCount = FixedMath.bestTimes.length;
        while (--cellCount >= 0) {
            if (FixedMath.bestTimes[cellCount] >= 0) {
                FixedMath.lookupFlagsA[getCellCol(cellCount)] = true;
                FixedMath.blockFilled[getCellRow(cellCount)] = true;
                FixedMath.colFilled[getCellGroup(cellCount)] = true;
            }
        }
    }

    private static void initGameState() {
        int playerId;
        int i = RaceCar.typeStats.length;
        // Every car type adds its per-stat difference from RaceCar.defaultStats into
        // levelBonuses[0..4] through getFrameIndex.
        while (--i >= 0) {
            playerId = 5;
            while (--playerId >= 0) {
                FixedMath.levelBonuses[playerId] = getFrameIndex(FixedMath.levelBonuses[playerId], RaceCar.typeStats[i][playerId] - RaceCar.defaultStats[playerId]);
            }
        }
        // cellKinds2 is pointed at the same array as cellKinds, and bestTimes gets one entry per
        // cell.
        final int[] bestTimes = new int[(FixedMath.cellKinds2 = FixedMath.cellKinds).length];
        final int[] bestTimes2 = FixedMath.bestTimes = bestTimes;
        for (int j = bestTimes2.length; --j >= 0; bestTimes2[j] = -1) {}
        // All cells start locked except the first three, which are open and not yet placed.
        FixedMath.bestTimes[2] = (FixedMath.bestTimes[1] = (FixedMath.bestTimes[0] = 0));
        FixedMath.lookupFlagsA = new boolean[9];
        FixedMath.blockFilled = new boolean[5];
        FixedMath.colFilled = new boolean[3];
        FixedMath.lookupSize = 0;
        // One entry per grid position, 5 rows by 9 columns, filled by computeScaledStat.
        FixedMath.wins = new int[5 * 9];
        FixedMath.bracket = resizeIntArrays(FixedMath.lookupPairs, FixedMath.lookupPairs.length);
        i = 45;
        while (--i >= 0) {
            FixedMath.wins[i] = computeScaledStat(i, 0, 1);
        }
        FixedMath.bestScores = new int[2];
        (FixedMath.bestMoves = new int[2])[0] = 18;
        FixedMath.bestMoves[1] = 72;
        FixedMath.lastTimes = new int[2];
        FixedMath.lastMoves = new int[2];
        // Runs last because it reads the bestTimes values set above.
        clearMenus();
    }

    private static void setGameMode(final int activeSet) {
        FixedMath.activeSet = activeSet;
        // Restores the chapter stored for this set; set 1 keeps its current cellKinds2 and the
        // other sets go back to cellKinds.
        FixedMath.chapter = FixedMath.bestScores[FixedMath.activeSet];
        if (FixedMath.activeSet != 1) {
            FixedMath.cellKinds2 = FixedMath.cellKinds;
        }
        startTransition(22, 208, 1);
    }

    private static int[] buildMenuIds() {
        final int[] array = new int[FixedMath.cellKinds2.length];
        for (int i = FixedMath.cellKinds2.length; --i >= 0; array[i] = getCellValue(i)) {}
        return array;
    }

    private static void enterPlayScreen() {
        FixedMath.lookupWidth = 2;
        // Set 0 opens a list of cells; other sets open a board whose frozen arrays share, not
        // copy, the flag arrays filled by clearMenus.
        if (FixedMath.activeSet == 0) {
            final int n = FixedMath.chapter;
            final int[] menuIds = buildMenuIds();
            final int[] array = FixedMath.bestTimes;
            final int activeSet = FixedMath.activeSet;
            final int allocMenu = allocMenu(10);
            FixedMath.closeOnSelect = false;
            final int panel = allocPanel(10);
            FixedMath.cellValues[panel] = 10;
            FixedMath.scrollSpeed = 0;
            FixedMath.cursorIndex = panel;
            // The list fields must be set before initListView runs, since it works from them.
            FixedMath.fillAlpha = n;
            FixedMath.listValues = menuIds;
            FixedMath.listMarks = array;
            FixedMath.pathLength = activeSet;
            initListView();
            attachPanel(allocMenu, FixedMath.cursorIndex);
            setOptions(allocMenu, 1, 11);
            setMenuState(allocMenu, 1, 333);
        }
        else {
            final int chapter = FixedMath.chapter;
            final int allocMenu2 = allocMenu(11);
            FixedMath.closeOnSelect = false;
            final int panel = allocPanel(5);
            FixedMath.cellValues[panel] = 24;
            FixedMath.menuOffset = allocMenuSlot(24);
            FixedMath.defaultState = 11;
            isHumanTurn = true;
            hasExtra = true;
            FixedMath.cursorMode = 0;
            FixedMath.cursorLimit = 0;
            FixedMath.boardIndex = panel;
            final boolean[] lookupFlagsA = FixedMath.lookupFlagsA;
            final boolean[] blockFilled = FixedMath.blockFilled;
            final boolean[] colFilled = FixedMath.colFilled;
            FixedMath.frozenFlags = lookupFlagsA;
            FixedMath.frozenMarks = blockFilled;
            FixedMath.dropped = colFilled;
            // The chapter is split into a column (chapter % 9) and a row (chapter / 9) on the
            // 9-wide grid.
            FixedMath.cellCol = chapter % 9;
            FixedMath.activeCol = chapter / 9;
            FixedMath.carIndex = FixedMath.lookupSize;
            attachPanel(allocMenu2, FixedMath.boardIndex);
            setOptions(allocMenu2, 1, 11);
            setMenuState(allocMenu2, 1, 333);
        }
    }

    private static void setSelectedLevel(final int chapter) {
        // Writes both values so that a later setGameMode for this set restores the same chapter.
        FixedMath.chapter = (FixedMath.bestScores[FixedMath.activeSet] = chapter);
    }

    private static void buildMenuItems() {
        // Set 1 takes the row from lookupPosY; other sets take it from the chapter's cell.
        final int n = (FixedMath.activeSet == 1) ? FixedMath.lookupPosY : getCellRow(FixedMath.chapter);
        FixedMath.lookupScreens = new RaceCar[4];
        int i = 4;
        while (--i >= 0) {
            FixedMath.lookupScreens[i] = new RaceCar();
            // Slot 0 always gets body 0; the other three get body 1 or 2 depending on
            // isSpecialKind for the row.
            if (i == 0) {
                FixedMath.lookupScreens[i].createBody(0);
            }
            else {
                FixedMath.lookupScreens[i].createBody(isSpecialKind(n) ? 1 : 2);
            }
        }
        FixedMath.lookupWidth = 4;
        startTransition(22, 209, 1);
    }

    private static void showResultScreen() {
        // All values come from the arrays entry for the active set, so activeSet must be 0 or 1
        // here.
        final int n = FixedMath.lastTimes[FixedMath.activeSet];
        final int n2 = FixedMath.lastMoves[FixedMath.activeSet];
        final int allocMenu = allocMenu(12);
        FixedMath.closeOnSelect = false;
        final int n3 = FixedMath.bestMoves[FixedMath.activeSet];
        final int[] array = FixedMath.bracket[FixedMath.activeSet];
        final int[] array2 = {0, 1, 2, 3, 4};
        final int panel = allocPanel(4);
        FixedMath.cellValues[panel] = 23;
        FixedMath.cursorX = allocMenuSlot(23);
        FixedMath.cursorRow = n;
        FixedMath.cursorCol = n2;
        FixedMath.animating = true;
        FixedMath.cursorY = 12;
        FixedMath.gridCells = array2;
        FixedMath.activeSlot = n3;
        FixedMath.dragCells = array;
        (FixedMath.counters = new int[2])[1] = -1;
        FixedMath.counters[0] = -1;
        FixedMath.activeSlot2 = 1;
        attachPanel(allocMenu, panel);
        setOptions(allocMenu, 1, 11);
        setMenuState(allocMenu, 1, 333);
    }

    private static void addMenuItem(final RaceCar raceCar, final int n, final int headType, final int[] equip) {
        final RaceCar raceCar2;
        (raceCar2 = new RaceCar()).setVariant(n, headType);
        // loadStats is called on raceCar.body after attachBody, so the equipment goes to the body
        // just attached.
        raceCar.attachBody(raceCar2);
        raceCar.body.loadStats(equip);
    }

    private static final void showHelpScreen() {
        FixedMath.lookupWidth = 7;
        // Set 1 uses the stored position and lookupSize; other sets get column, row and group from
        // the chapter cell. Both pass the lookupScreens array that buildMenuItems fills.
        if (FixedMath.activeSet == 1) {
            FixedMath.highlightIndex2 = FixedMath.lookupSize;
            initRound(FixedMath.lookupPosX, FixedMath.lookupPosY, FixedMath.lookupScreens);
            FixedMath.cheatActive = true;
        }
        else {
            FixedMath.highlightIndex2 = getCellGroup(FixedMath.chapter);
            initRound(getCellCol(FixedMath.chapter), getCellRow(FixedMath.chapter), FixedMath.lookupScreens);
            FixedMath.cheatActive = true;
        }
        FixedMath.cameraX3 = 20;
    }

    private static int computeBonus(final int n) {
        // n / 3 - 1 must be between 0 and 7, so n must be between 3 and 26; for n = 6 this is 12
        // minus the points earned by cells 0 to 5.
        return FixedMath.distanceThresholds[n / 3 - 1] - sumBonusAt(n);
    }

    private static final int sumBonusAt(final int n) {
        int n2 = 0;
        int i = n;
        // Cells below n count only with a placing above 0; with bestTimes {1, 2, -1, 0} and n = 4
        // the sum is 6 + 3 = 9.
        while (--i >= 0) {
            int n3;
            if ((n3 = FixedMath.bestTimes[i]) > 0) {
                n2 += FixedMath.bonusPoints[n3 - 1];
            }
        }
        return n2;
    }

    private static final void endRound() {
        // When bonusReady is set, progress is saved and a final menu opens, sized from the width
        // of strings[47].
        if (FixedMath.bonusReady) {
            FixedMath.lookupWidth = 10;
            saveTournament();
            final int allocMenu = allocMenu(19);
            FixedMath.closeOnSelect = false;
            attachPanel(allocMenu, textWidthSmall(FixedMath.strings[47]));
            setOptions(allocMenu, 0, 14);
            setMenuState(allocMenu, 1, 333);
        }
        else {
            // Move on to the next cell that has not been played yet.
            if (FixedMath.activeSet == 0 && FixedMath.autoSelect) {
                // i starts at 1, so the current cell is skipped; with 27 cells and chapter 25 the
                // search checks 26, 0, 1 and on. If no cell is open and unplayed, the chapter
                // stays as it is.
                for (int i = 1; i < FixedMath.cellKinds2.length; ++i) {
                    final int wrapValue = wrapValue(i + FixedMath.chapter, 0, FixedMath.cellKinds2.length);
                    if (FixedMath.bestTimes[wrapValue] == 0) {
                        FixedMath.chapter = wrapValue;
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
        RecordStore openRecordStore = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The order of these writes is the record format: any reader has to read the same
            // arrays and ints in the same sequence.
            writeIntArray(dataOutputStream, FixedMath.bestTimes);
            writeIntArray(dataOutputStream, FixedMath.wins);
            writeIntArray(dataOutputStream, FixedMath.bestScores);
            writeIntArray(dataOutputStream, FixedMath.bestMoves);
            writeIntArrays(dataOutputStream, FixedMath.bracket);
            writeIntArray(dataOutputStream, FixedMath.lastTimes);
            writeIntArray(dataOutputStream, FixedMath.lastMoves);
            dataOutputStream.writeInt(FixedMath.lookupPosX);
            dataOutputStream.writeInt(FixedMath.lookupPosY);
            dataOutputStream.writeInt(FixedMath.lookupSize);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            (openRecordStore = RecordStore.openRecordStore("TournamentStore", true)).addRecord(byteArray, 0, byteArray.length);
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex4) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex5) {}
        }
    }

    private static String getLevelName(final int n) {
        // n must be 0, 1 or 2; the three strings are put into a new array on every call.
        return new String[] { FixedMath.strings[84], FixedMath.strings[85], FixedMath.strings[86] }[n];
    }

    private static void initSprites() {
        // When score is 0 nothing is set up; otherwise all 92 slots share one random direction
        // code.
        if (FixedMath.score != 0) {
            final byte b = (byte)randomInt(0, directionCodes.length);
            int n = FixedMath.boardCells.length;
            while (--n >= 0) {
                setSpriteSlot(n, b);
            }
            FixedMath.bonusTimer2 = 1000 * randomInt(10, 16);
        }
    }

    private static final void setSpriteSlot(final int n, final byte code) {
        // n / 23 % 2 picks the left or right half and n / 46 picks the top or bottom half, giving
        // four groups of 23. With a width of 240 each half spans 144 pixels, starting 24 pixels
        // before cameraX; slot 30 lands in the right half of the top row.
        FixedMath.boardCells[n] = (short)(FixedMath.cameraX - 24 + (24 + FixedMath.screenWidth / 2) * (n / 23 % 2) + randomInt(0, 24 + FixedMath.screenWidth / 2));
        FixedMath.boardFlags[n] = (short)(bestScore - 24 + (24 + FixedMath.screenHeight / 2) * (n / 46) + randomInt(0, 24 + FixedMath.screenHeight / 2));
        FixedMath.boardKinds[n] = code;
    }

}
