/*
 * A MIDlet that keeps all its state in static fields: screen and transition state, keypad cheat
 * sequences, a growable table of image slots, bitmap fonts, sound players and 16.16 fixed-point
 * math. paint, update, handleKey and onKeyRelease do their work only while state is 1, and each
 * forwards to the screen numbered activeIndex. Each image slot has an Image in images and three
 * ints in tileFlags2 (header word, width, height), and a header of 0 marks the slot free. Font ids
 * 75 to 77 use slots 0 to 2, which index hwToSlot at offsets 0, 3, 6 and 9 and also bitmapData and
 * bitmapMasks. Sound assets 144 to 147 use player slots 0 to 3 in handles.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class FixedMath extends MIDlet {
    private static FixedMath instance;
    /**
     * paint, update, handleKey and onKeyRelease act only when this is 1.
     */
    private static int state;

    // three ints per image slot: source magic, width, height
    private static int[] tileFlags2 = new int[165];

    /**
     * Starts with 55 slots to match the 165 ints of tileFlags2, and findFreeImageSlot doubles both
     * tables together so that images.length times 3 always equals tileFlags2.length.
     */
    private static Image[] images = new Image[55];

    // per font slot: status at +0, spacing at +3, baseline at +6, tile slot at +9
    private static int[] hwToSlot = new int[12];

    /**
     * Per font slot, glyph advance widths indexed by glyph index; null means every glyph advances
     * by the font tile's width.
     */
    private static final byte[][] bitmapData = new byte[3][];
    /**
     * Per font slot, a map from (char minus space) to an unsigned glyph index; null means the
     * glyph index is the char minus space directly.
     */
    private static final byte[][] bitmapMasks = new byte[3][];
    /**
     * getLabel and paint index into this array, so it must be filled before either runs.
     */
    private static String[] strings = null;

    /**
     * Per sound slot, the format code found by loadSound (1, 4 or 6), or 0 while the slot is not
     * yet loaded or its format is unknown.
     */
    private static final byte[] byteScratch = new byte[4];
    /**
     * Player objects per sound slot, filled by createPlayer.
     */
    private static final Object[] handles = new Object[4];
    /**
     * Slot of the player most recently started by playSound, or -1 once it has been stopped.
     */
    private static int counter;
    private static int[] cache64 = new int[64];
    private static int[] tableSizes = new int[16];
    private static int clockBase;

    /**
     * Letter sequences typed on the keypad and matched one key at a time in handleKey; sequence 0
     * resets bestTimes, and sequences 1 and 2 change the current car.
     */
    private static final String[] modeNames = {"CROWBAR", "CHEETAH", "GIVEUP"};

    private static boolean[] flags = new boolean[0];

    /**
     * For each entry of modeNames, the position of the next letter expected.
     */
    private static final int[] counts = new int[3];

    /**
     * Set by handleKey to the sequence that just fired, then read by paint to choose the message.
     */
    private static int selectedIndex = -1;

    /**
     * Set to 1000 when a sequence fires; update subtracts the elapsed time while hasPending()
     * holds.
     */
    private static int pendingAction;

    private static final int[] keyCodes = {20, 21, 2, 3, 4, 230, 5};

    private static final int[] softKeyCodes = {40, 43, 44, 45};

    private static int currentLevel;
    private static int lastKey;
    private static int lastKey2;
    private static int keyIndex;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Adds up elapsed time while the active screen's cell value is 9, and handleCommand(9, 14)
     * fires once it passes 5000.
     */
    private static int comboTimer;
    /**
     * -1 means no screen; otherwise it indexes cellValues and is the screen number passed to
     * drawScreen, onKey, pressKey and updateSlot.
     */
    private static int activeIndex;

    private static int baseRow;
    /**
     * Vertical centre of the effect 2 transition: the sprite grows around this row, and the
     * opening spreads from it.
     */
    private static int baseCol;
    private static int menuBottom;
    private static int colOffset;

    /**
     * Effect 2 reads the length of row 0 (3) times 4, that is 12, as the final sprite height.
     */
    private static final int[][] brightColorPairs = {
        {0xFF7744, 0xFFAA66, 0x991100},
        {0x733925, 0x744B2F, 0x270106}
    };

    /**
     * Grows by the elapsed time on each update while isEffectVisible(1) is false.
     */
    private static int fadeLevel;
    private static int fadeLevel2;

    private static int combo;

    private static byte[] inputBuffer;

    /**
     * A value of 9 for the active screen starts the 5-second comboTimer countdown in update.
     */
    private static int[] cellValues = new int[9];

    private static int frameCount;

    public static int bestScore;
    public static int dotThreshold;
    public static int effect1;

    /**
     * Picks which transition paint draws over the screen while a fade is active: 1 or 2.
     */
    private static int effect;
    /**
     * fadeX and fadeY are the arguments that update passes to handleCommand when a mode-2 fade
     * finishes.
     */
    private static int fadeX;
    private static int fadeY;
    /**
     * 0 means no fade; 2 runs handleCommand(fadeX, fadeY) when the fade finishes; any other
     * nonzero value just ends.
     */
    private static int fadeMode;
    /**
     * Stepped down by update toward 0, and the fade ends when it reaches 0.
     */
    private static int fadeProgress;

    /**
     * Counted down by the elapsed time while it is positive.
     */
    private static int hintTimer = 0;

    private static int activeMode;

    /**
     * Chooses which cars sequences 1 and 2 change: 1 touches only the current car's damage and
     * streak, and 3 or more also resets every type-1 effect sprite, with 4 also reassigning their
     * damage by index.
     */
    public static int difficulty;
    public static int difficulty2;

    private static boolean cheatActive;

    /**
     * Passed as the first argument of getStat when cheat sequences set car times.
     */
    protected static int frameRate;

    private static RaceCar[] effectSprites;

    public static int cameraY2;

    public static final int[] colorTable = {0xAA8833, 0x4D493C, 0xAA6622, 0x464600, 0x998855, 0x884400, 0x5C5C4C, 0x335555, 0xAA5522};

    /**
     * Sequence 0 sets every entry to 1.
     */
    private static int[] bestTimes;

    public static int cameraY;

    /**
     * Draws in layers: first the active screen, then the effect 1 or 2 transition while a fade is
     * active, then, while a message is pending, a black full-screen panel with the text centred.
     * After each partial background draw the clip goes back to 240×320 so that later drawing is
     * not cut off.
     */
    public static final void paint(Graphics paramGraphics) {
        if (state == 1) {
            if (activeIndex != -1) {
                drawScreen(activeIndex, paramGraphics);
            }

            if (isFadeActive()) {
                int i = fadeProgress();
                if (effect == 1) {
                    // Effect 1 opens a band from the centre: its width j runs from 0 to 240 and
                    // its half-height k from 0 to 160 through lerpFixed, where lerpFixed(0, 240,
                    // 32768) is 120; the band covers rows 160-k to 160+k and is centred
                    // horizontally at n.
                    int j = lerpFixed(0, 240, 10 * minOf(fadeProgress(), 26214) / 4);
                    int k = lerpFixed(0, 160, 10 * getFrameIndex(0, fadeProgress() - 26214) / 6);
                    int m = 160 - k;
                    int n = (240 - j) / 2;
                    // Only the band is cleared to background, and the gradient band and frame then
                    // edge it at its top row m and bottom row m+2k.
                    paramGraphics.setClip(0, m, 240, k << 1);
                    drawBackground(paramGraphics);
                    paramGraphics.setClip(0, 0, 240, 320);
                    drawGradientBand(paramGraphics, n, m, j, 0);
                    drawFrameSimple(paramGraphics, n, m + (k << 1), j, 0);
                } else if (effect == 2) {
                    int j = baseCol;
                    // Effect 2 runs in two phases that split at 13107: first a sprite's height
                    // grows from colOffset to 12 around row baseCol, and then the area between
                    // rows m and n opens toward 0 and 320.
                    if (i < 13107) {
                        int k = lerpFixed(colOffset, 4 * brightColorPairs[0].length, i * 10 / 2);
                        drawSprite(paramGraphics, (240 - menuBottom) / 2, j - k / 2, menuBottom, k);
                    } else {
                        int k = 10 * getFrameIndex(0, i - 13107) / 8;
                        // Small values snap to 0, so m equals n and the clip height is 0 for a
                        // short time before the opening starts.
                        if (k < 6553) {
                            k = 0;
                        }
                        // Example: with baseCol 160 and k 32768, m is 160 + (-160×32768 >> 16) =
                        // 80 and n is 160 + 80 = 240.
                        int m = lerpFixed(j, 0, k);
                        int n = lerpFixed(j, 320, k);
                        paramGraphics.setClip(0, m, 240, n - m);
                        drawBackground(paramGraphics);
                        paramGraphics.setClip(0, 0, 240, 320);
                        drawGradientBand(paramGraphics, 0, m, 240, 0);
                        drawFrameSimple(paramGraphics, 0, n, 240, 0);
                    }
                }

            }

            if (hasPending()) {
                fillRectColor(paramGraphics, 0, 0, 240, 320, 0);
                StringBuffer localStringBuffer = new StringBuffer(
                        (new String[]{strings[14], strings[15], strings[16]})[selectedIndex]);
                if (selectedIndex < 0) {
                    localStringBuffer.append(' ').append(flags[selectedIndex] ? strings[17] : strings[18]);
                }
                // Anchor 65 is 0x40|0x1, so drawString centres the text on x 120 and shifts it up
                // by the baseline offset stored for font 75.
                drawString(ensureFontLoaded(75), paramGraphics, localStringBuffer.toString(), 120, 160, 65);
            }
        }

    }

    /**
     * Passes each key to all three sequence matchers and then, unless a fade is running, to the
     * active screen's onKey, so a key that is part of a sequence still reaches the screen.
     */
    public static final void handleKey(int paramInt) {
        if (state == 1) {
            int i = 3;
            while (--i >= 0) {
                // counts[i] indexes the next expected letter, which the next line turns into a key
                // code: 'C' gives 50 + 2/3 = 50, 'R' gives 55 + 2/4 = 55, and 'W' to 'Z' all give
                // 57.
                char c2 = modeNames[i].charAt(counts[i]);
                // key code of the phone keypad digit that carries this letter
                int c3 = c2 >= 'W' ? 57 : c2 >= 'P' ? 55 + (c2 - 'P') / 4 : 50 + (c2 - 'A') / 3;
                // A match moves the sequence forward; a mismatch falls through to the reset below,
                // and the key is not tried again as that sequence's first letter.
                if (c3 == paramInt) {
                    // A sequence that completes is reset to 0 so it can be typed again.
                    if (++counts[i] == modeNames[i].length()) {
                        counts[i] = 0;
                        if (i < 0) {
                            flags[i] = !flags[i];
                        } else {
                            boolean applied;
                            // Sequences 1 and 2 act only when activeMode is 1, cheatActive is set
                            // and cameraY2 is 5; otherwise applied stays false, and no message is
                            // shown.
                            if (activeMode == 1 && cheatActive && cameraY2 == 5) {
                                if (i == 1 || i == 2) {
                                    // bool2 is true for sequence 1, which gives the current car
                                    // damage difficulty2; sequence 2 sets its damage to 0.
                                    boolean bool2 = i == 1;
                                    RaceCar localRaceCar;
                                    (localRaceCar = getCurrentItem()).owner.stop();
                                    if (bool2) {
                                        localRaceCar.damage = difficulty2;
                                        localRaceCar.checkpoint = 0;
                                        // With difficulty 1 only the current car's damage and
                                        // streak change, and no times are set.
                                        if (difficulty == 1) {
                                            localRaceCar.damage = 9;
                                            localRaceCar.streak = 3;
                                        } else {
                                            // With difficulty 3 or more, each type-1 effect
                                            // sprite's car is stopped, given damage difficulty2,
                                            // and given times getStat(frameRate, 0), then 1, 2 and
                                            // so on, taken in order of falling array index.
                                            if (difficulty >= 3) {
                                                int i1 = 0;
                                                int m;
                                                for (m = effectSprites.length; --m >= 0; ) {
                                                    if (effectSprites[m].type == 1) {
                                                        RaceCar localRaceCar2;
                                                        (localRaceCar2 = effectSprites[m].body).owner.stop();
                                                        localRaceCar2.damage = difficulty2;
                                                        localRaceCar2.hits = localRaceCar2.checkpointTime = getStat(frameRate, i1++);
                                                        localRaceCar2.checkpoint = 0;
                                                    }
                                                }
                                                // Example: with 4 sprites, index 0 gets damage 3 and
                                                // index 3 gets 0; sequence 2 assigns damage = n
                                                // instead, which reverses the order.
                                                if (difficulty == 4) {
                                                    int n;
                                                    for (n = effectSprites.length; --n >= 0; ) {
                                                        effectSprites[n].body.damage = effectSprites.length - n - 1;
                                                    }
                                                }
                                            }
                                            localRaceCar.owner.stop();
                                            // Sequence 1 sets the current car's time to getStat
                                            // index 0 minus randomInt(1, 20) times 100, while
                                            // sequence 2 below uses index 2 plus that amount.
                                            localRaceCar.hits = localRaceCar.checkpointTime = getStat(frameRate, 0) - randomInt(1, 20) * 100;
                                        }
                                    } else {
                                        localRaceCar.checkpoint = 0;
                                        localRaceCar.damage = 0;
                                        if (difficulty == 1) {
                                            localRaceCar.streak = 0;
                                        } else {
                                            if (difficulty >= 3) {
                                                int i1 = 0;
                                                int m;
                                                for (m = effectSprites.length; --m >= 0; ) {
                                                    if (effectSprites[m].type == 1) {
                                                        RaceCar localRaceCar2;
                                                        (localRaceCar2 = effectSprites[m].body).owner.stop();
                                                        localRaceCar2.damage = difficulty2;
                                                        localRaceCar2.hits = localRaceCar2.checkpointTime = getStat(frameRate, i1++);
                                                        localRaceCar2.checkpoint = 0;
                                                    }
                                                }
                                                if (difficulty == 4) {
                                                    int n;
                                                    for (n = effectSprites.length; --n >= 0; ) {
                                                        effectSprites[n].body.damage = n;
                                                    }
                                                }
                                            }
                                            localRaceCar.hits = localRaceCar.checkpointTime = getStat(frameRate, 2) + randomInt(1, 20) * 100;
                                        }
                                    }
                                    // resetState runs only after a change made by sequence 1 or 2.
                                    resetState();
                                    applied = true;
                                } else {
                                    applied = false;
                                }
                            } else if (i == 0) {
                                // Sequence 0 works in any mode: it sets every best time to 1 and
                                // clears the menus.
                                for (int i1 = bestTimes.length; --i1 >= 0; ) {
                                    bestTimes[i1] = 1;
                                }

                                clearMenus();
                                applied = true;
                            } else {
                                applied = false;
                            }
                            // A sequence that was not applied skips the message, so selectedIndex
                            // and pendingAction stay unchanged.
                            if (!applied) {
                                continue;
                            }
                        }
                        // The message display starts with 1000, which update counts down by the
                        // elapsed time.
                        selectedIndex = i;
                        pendingAction = 1000;
                    }
                    continue;
                }
                counts[i] = 0;
            }

            if ((!isFadeActive()) && (activeIndex != -1)) {
                onKey(activeIndex, paramInt);
            }
        }
    }

    /**
     * Advances every timer by Clock.elapsed(): the pending message (even when state is not 1), the
     * fade, fadeLevel, the active screen's 5-second auto command and hintTimer, and then updates
     * the active screen.
     */
    public static final void update() {
        if (hasPending()) {
            pendingAction -= Clock.elapsed();
        }
        if (state == 1) {
            if (fadeMode != 0) {
                // The fade finishes only when getFrameIndex yields exactly 0 here.
                fadeProgress = getFrameIndex(fadeProgress - Clock.elapsed(), 0);
                if (fadeProgress == 0) {
                    // fadeMode is cleared before handleCommand runs, so a fade that the command
                    // starts is not wiped out afterward.
                    if (fadeMode == 2) {
                        fadeMode = 0;
                        handleCommand(fadeX, fadeY);
                    } else {
                        fadeMode = 0;
                    }
                }
            }
            if (!isEffectVisible(1)) {
                fadeLevel += Clock.elapsed();
            }
            if (activeIndex != -1) {
                // The && short-circuit makes comboTimer grow only while the cell value is 9; at 50
                // ms per frame it passes 5000 on the 101st frame.
                if ((cellValues[activeIndex] == 9)
                        && ((comboTimer += Clock.elapsed()) > 5000)) {
                    handleCommand(9, 14);
                }

                updateSlot(activeIndex);
            }
            if (hintTimer > 0) {
                hintTimer -= Clock.elapsed();
            }
        }
    }

    /**
     * Forwards a key to the active screen's pressKey under the same rule as handleKey: state 1, no
     * fade, and a screen present.
     */
    public static final void onKeyRelease(int k) {
        if (state == 1) {
            if ((!isFadeActive()) && (activeIndex != -1)) {
                pressKey(activeIndex, k);
            }
        }
    }

    /**
     * Writes the length and then the elements from last to first, with null written as length -1;
     * for example {5, 7} writes 2, 7, 5, and readIntArray fills from the end as well, so the order
     * survives a round trip.
     */
    private static void writeIntArray(DataOutputStream paramDataOutputStream, int[] paramArrayOfInt)
            throws IOException {
        if (paramArrayOfInt == null) {
            paramDataOutputStream.writeInt(-1);
        } else {
            paramDataOutputStream.writeInt(paramArrayOfInt.length);
            int i = paramArrayOfInt.length;
            while (--i >= 0) {
                paramDataOutputStream.writeInt(paramArrayOfInt[i]);
            }
        }
    }

    /**
     * Same layout one level up: the outer count (or -1 for null), then each inner array from last
     * to first.
     */
    private static void writeIntArrays(DataOutputStream paramDataOutputStream, int[][] paramArrayOfInt)
            throws IOException {
        if (paramArrayOfInt == null) {
            paramDataOutputStream.writeInt(-1);
        } else {
            paramDataOutputStream.writeInt(paramArrayOfInt.length);
            int i = paramArrayOfInt.length;
            while (--i >= 0) {
                writeIntArray(paramDataOutputStream, paramArrayOfInt[i]);
            }
        }
    }

    /**
     * Mirrors writeIntArray: a negative count gives null, and otherwise it fills the array from
     * its last index down.
     */
    private static int[] readIntArray(DataInputStream paramDataInputStream)
            throws IOException {
        int i;
        if ((i = paramDataInputStream.readInt()) < 0) {
            return null;
        }
        int[] arrayOfInt = new int[i];
        int j = i;
        while (--j >= 0) {
            arrayOfInt[j] = paramDataInputStream.readInt();
        }
        return arrayOfInt;
    }

    /**
     * Mirrors writeIntArrays, and each inner entry may itself come back null.
     */
    private static int[][] readIntArrays(DataInputStream paramDataInputStream)
            throws IOException {
        int i;
        if ((i = paramDataInputStream.readInt()) < 0) {
            return null;
        }
        int[][] arrayOfInt = new int[i][];
        int j = i;
        while (--j >= 0) {
            arrayOfInt[j] = readIntArray(paramDataInputStream);
        }
        return arrayOfInt;
    }

    /**
     * Copies the common prefix into a new array, so shrinking cuts off the tail and growing pads
     * it with zeros.
     */
    private static int[] resizeIntArray(int[] paramArrayOfInt, int paramInt) {
        int[] arrayOfInt = new int[paramInt];
        System.arraycopy(paramArrayOfInt, 0, arrayOfInt, 0, Math.min(paramArrayOfInt.length, paramInt));
        return arrayOfInt;
    }

    private static int[][] resizeIntArrays(int[][] paramArrayOfInt, int paramInt) {
        int[][] arrayOfInt = new int[paramInt][];
        System.arraycopy(paramArrayOfInt, 0, arrayOfInt, 0, Math.min(paramArrayOfInt.length, paramInt));
        return arrayOfInt;
    }

    private static int countTrue(boolean[] paramArrayOfBoolean) {
        int i = 0;
        int j = paramArrayOfBoolean.length;
        while (--j >= 0) {
            if (paramArrayOfBoolean[j]) {
                i++;
            }
        }
        return i;
    }

    private static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Graphics.drawRect outlines an area one pixel wider and taller than w by h.
     */
    private static void drawFrameClipped(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws a line from (x, y) to the point (w, h) in the given colour.
     */
    private static void drawFrameCentered(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawLine(x, y, w, h);
    }

    /**
     * Decodes the first paramInt3 bytes of the array, records the decoded width and height, and
     * sets the header to -1, replacing any header stored before the call.
     */
    private static final void loadImageFromBytes(int paramInt1, byte[] paramArrayOfByte, int paramInt2,
                                                 int paramInt3) {
        int i = paramInt1 * 3;
        images[paramInt1] = Image.createImage(paramArrayOfByte, 0, paramInt3);
        tileFlags2[(i + 1)] = images[paramInt1].getWidth();
        tileFlags2[(i + 2)] = images[paramInt1].getHeight();
        tileFlags2[i + 0] = -1;
    }

    /**
     * Reads a 4-byte big-endian header into the slot, then collects the rest of the stream in
     * 256-byte chunks until read returns 0 or -1, and decodes the header and data as one array.
     */
    private static final void loadImageFromStream(int slot, InputStream paramInputStream)
            throws IOException {
        int i;
        tileFlags2[0 + slot * 3] = (i = readInt32(paramInputStream));
        // the header word was consumed above, so it is written back in front of the data
        byte[] arrayOfByte1 = new byte[]{
                (byte) (i >> 24), (byte) (i >> 16 & 0xFF),
                (byte) (i >> 8 & 0xFF), (byte) (i & 0xFF)};

        // The header bytes go into the buffer first so that the decoder sees the complete original
        // data.
        ByteArrayOutputStream localByteArrayOutputStream;
        (localByteArrayOutputStream = new ByteArrayOutputStream()).write(arrayOfByte1);

        byte[] arrayOfByte2 = new byte[256];
        while ((i = paramInputStream.read(arrayOfByte2, 0, 256)) > 0) {
            localByteArrayOutputStream.write(arrayOfByte2, 0, i);
        }
        arrayOfByte2 = localByteArrayOutputStream.toByteArray();
        loadImageFromBytes(slot, arrayOfByte2, 0, arrayOfByte2.length);
    }

    /**
     * Returns the slot it filled, or -1 if anything throws; the slot comes from findFreeImageSlot,
     * which may grow the tables even when decoding then fails.
     */
    private static int loadImageWithMask(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
        try {
            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
                    paramArrayOfByte1);
            int slot = findFreeImageSlot();

            readImageWithPrefix(slot, localByteArrayInputStream, paramArrayOfByte2);

            return slot;
        } catch (Exception ignore) {
        }
        return -1;
    }

    /**
     * Returns the slot even when loading fails, and in that case the slot's header stays 0, so the
     * slot still counts as free.
     */
    private static int loadBundledImage(int paramInt, byte[] paramArrayOfByte) {
        int slot = findFreeImageSlot();

        try {
            InputStream localInputStream = openAsset(paramInt);
            readImageWithPrefix(slot, localInputStream, paramArrayOfByte);

            localInputStream.close();
        } catch (Exception ignore) {
        }
        return slot;
    }

    // overwrites the bytes that end at offset 41 with the given patch before decoding
    private static final void readImageWithPrefix(int slot, InputStream paramInputStream,
                                                  byte[] paramArrayOfByte)
            throws IOException {
        byte[] data = readAllBytes(paramInputStream);
        // The patch is copied backwards from index 41 + length - 1, so it lands at data[41]
        // onward; a 4-byte patch fills data[41] to data[44].
        int i = 41 + paramArrayOfByte.length;
        int j = paramArrayOfByte.length;
        while (--j >= 0) {
            data[(--i)] = paramArrayOfByte[j];
        }
        loadImageFromBytes(slot, data, 0, data.length);
    }

    /**
     * Loads asset paramInt2 into slot paramInt1, and any exception is ignored.
     */
    private static final void loadImageById(int paramInt1, int paramInt2) {
        InputStream localInputStream;
        try {
            localInputStream = openAsset(paramInt2);

            loadImageFromStream(paramInt1, localInputStream);

            localInputStream.close();
            return;
        } catch (Exception ignore) {
        }
    }

    private static final int findFreeImageSlot() {
        int j;
        // The search starts at slot 55 (26 + 15 + 14) and moves up to the first header of 0; slots
        // below 55 are never handed out here.
        int i = 26 + 15 + 14;
        for (j = tileFlags2.length / 3; (j != i) && (i < j)
                && (tileFlags2[0 + i * 3] != 0); i++) {
        }
        if (i < j) {
            return i;
        }
        // no free slot left: double both tables
        tileFlags2 = resizeIntArray(tileFlags2, tileFlags2.length << 1);
        Image[] arrayOfImage = new Image[images.length << 1];
        System.arraycopy(images, 0, arrayOfImage, 0, Math.min(images.length, arrayOfImage.length));
        images = arrayOfImage;
        return j;
    }

    /**
     * Searches down from slot 54 for a header of 0, so these slots come from below the range that
     * findFreeImageSlot uses; returns -1 if loading throws.
     */
    private static int allocImageSlot(byte[] paramArrayOfByte) {
        try {
            int slot = 26 + 15 + 13;
            while (tileFlags2[0 + slot * 3] != 0) {
                slot--;
            }
            loadImageFromStream(slot, new ByteArrayInputStream(paramArrayOfByte));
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
            tileFlags2[0 + slot * 3] = 0;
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
            tileFlags2[0 + slot * 3] = 0;
            images[slot] = null;
        }
    }

    /**
     * Reads the width recorded at load time rather than asking the Image.
     */
    private static int getImageWidth(int slot) {
        return tileFlags2[1 + slot * 3];
    }

    private static int getImageHeight(int slot) {
        return tileFlags2[2 + slot * 3];
    }

    /**
     * A header equal to one of the three listed values draws the Image directly; any other header
     * draws its full recorded area through drawRegion with transform 0, and images loaded through
     * loadImageFromBytes always take the direct path.
     */
    private static void drawImage(int slot, Graphics g, int x, int y, int anchor) {
        int i = slot * 3;
        if ((tileFlags2[i + 0] != -1991225785) && (tileFlags2[i + 0] != -2555936) && (tileFlags2[i + 0] != -1)) {
            drawImageRegion(slot, g, 0, 0, tileFlags2[(i + 1)], tileFlags2[(i + 2)], x, y, anchor);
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
        int i;
        if (tileFlags2[(0 + (i = slot) * 3)] == 0) {
            loadImageById(i, slot);
        }
        return i;
    }

    /**
     * Stores the spacing at +3, a baseline offset of 0 at +6, the glyph tables, and the tile at
     * +9, and sets status -2 last to mark the font usable; for example, font 75 passes 29 and gets
     * tile 0, and font 77 gets tile 2.
     */
    private static void defineFont(int slot, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
        hwToSlot[(slot + 3)] = paramInt3;
        hwToSlot[(slot + 6)] = 0;
        bitmapData[slot] = paramArrayOfByte1;
        bitmapMasks[slot] = paramArrayOfByte2;

        int tile = paramInt2 - 29;
        loadTileInfo(tile, paramInt2);
        hwToSlot[(slot + 9)] = tile;

        hwToSlot[(slot + 0)] = -2;
    }

    /**
     * Gives the tile width, which fixed-width fonts use as their advance, or 0 for a font whose
     * status is not -2.
     */
    private static final int fontHeight(int paramInt) {
        if (hwToSlot[(paramInt + 0)] == -2) {
            return getTileWidth(hwToSlot[(paramInt + 9)]);
        }
        return 0;
    }

    /**
     * Adds every glyph width plus one spacing between each adjacent pair: "AB" with widths 5 and 6
     * and spacing -1 gives -1 + 5 + 6 = 10, and an empty string gives minus the spacing.
     */
    private static int getTextWidth(int paramInt, String paramString) {
        if (bitmapData[paramInt] == null) {
            return paramString.length() * fontHeight(paramInt);
        }
        int i = (paramString.length() - 1) * hwToSlot[(paramInt + 3)];
        int j = paramString.length();
        while (--j >= 0) {
            char localChar = paramString.charAt(j);

            i += charWidth(paramInt, localChar);
        }

        return i;
    }

    /**
     * A character with no glyph has width 0.
     */
    private static int charWidth(int paramInt, char paramChar) {
        if (bitmapData[paramInt] == null) {
            return fontHeight(paramInt);
        }
        int i;
        if ((i = charIndex(paramInt, paramChar)) != -1) {
            return bitmapData[paramInt][i];
        }
        return 0;
    }

    /**
     * Gives the tile height, or 0 for a font whose status is not -2.
     */
    private static int fontLineHeight(int paramInt) {
        if (hwToSlot[(paramInt + 0)] == -2) {
            return getTileHeight(hwToSlot[(paramInt + 9)]);
        }
        return 0;
    }

    /**
     * With a map, char minus 32 must fall inside the map, and the stored byte is read unsigned (0
     * to 255); without a map, any char from space up gives char minus 32, so 'A' (65) gives 33.
     */
    private static final int charIndex(int paramInt, char paramChar) {
        int i;
        if (bitmapMasks[paramInt] != null) {
            i = paramChar - ' ';
            if ((i < 0) || (i >= bitmapMasks[paramInt].length)) {
                return -1;
            }

            return bitmapMasks[paramInt][i] & 0xFF;
        }
        if ((i = paramChar - ' ') >= 0) {
            return i;
        }
        return -1;
    }

    /**
     * Anchor bits follow the MIDP Graphics constants: 0x8 right and 0x1 centre horizontally, and
     * 0x20 bottom, 0x40 baseline and 0x2 centre vertically. For example, text 100 wide at x 120
     * with bit 0x1 starts at 70. Characters without a glyph are skipped without moving x, and
     * nothing is drawn unless the font's status is -2.
     */
    public static final void drawString(int paramInt1, Graphics paramGraphics, String paramString, int paramInt2, int paramInt3, int paramInt4) {
        if ((paramInt4 & 0x8) != 0) {
            paramInt2 -= getTextWidth(paramInt1, paramString);
        } else if ((paramInt4 & 0x1) != 0) {
            paramInt2 -= getTextWidth(paramInt1, paramString) >> 1;
        }
        if ((paramInt4 & 0x20) != 0) {
            paramInt3 -= fontLineHeight(paramInt1);
        } else if ((paramInt4 & 0x40) != 0) {
            paramInt3 -= hwToSlot[(paramInt1 + 6)];
        } else if ((paramInt4 & 0x2) != 0) {
            paramInt3 -= fontLineHeight(paramInt1) >> 1;
        }
        int i = hwToSlot[(paramInt1 + 0)] == -2 ? 1 : 0;
        int j = hwToSlot[(paramInt1 + 9)];
        int k = hwToSlot[(paramInt1 + 3)];
        int m = paramString.length();
        for (int n = 0; n < m; n++) {
            char c1 = paramString.charAt(n);
            int i1;
            if ((i1 = charIndex(paramInt1, c1)) != -1 && i != 0) {
                drawTile(j, paramGraphics, i1, paramInt2, paramInt3);
                if (bitmapData[paramInt1] == null) {
                    paramInt2 += fontHeight(paramInt1) + k;
                } else {
                    paramInt2 += bitmapData[paramInt1][i1] + k;
                }
            }
        }
    }

    /**
     * Maps font ids 75 to 77 to slots 0 to 2 and returns the slot; fonts 75 and 76 get spacing -1
     * with tables from assets 154 and 153, and font 77 gets spacing 1 with tables from assets 156
     * and 155. Exceptions are swallowed, so the status stays 0.
     */
    public static final int ensureFontLoaded(int paramInt) {
        int slot = paramInt - 75;
        if (hwToSlot[(slot + 0)] == 0) {
            int j = paramInt;
            int k = slot;
            try {
                InputStream localInputStream;
                if ((localInputStream = openAsset(j))
                        != null) {
                    localInputStream.close();
                } else {
                    int m = j;
                    int i1 = k;
                    if (m == 75) {
                        defineFont(i1, 75 - 46, -1, 0, loadAssetBytes(154), loadAssetBytes(153));
                    } else if (m == 76) {
                        defineFont(i1, 76 - 46, -1, 0, loadAssetBytes(154), loadAssetBytes(153));
                    } else if (m == 77) {
                        defineFont(i1, 77 - 46, 1, 0, loadAssetBytes(156), loadAssetBytes(155));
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
    private static int readInt32(InputStream paramInputStream) throws IOException {
        return (paramInputStream.read() & 0xFF) << 24 | (paramInputStream.read() & 0xFF) << 16 | (paramInputStream.read() & 0xFF) << 8 | (paramInputStream
                .read() & 0xFF);
    }

    public static final String getLabel(int paramInt) {
        return strings[paramInt];
    }

    // 16.16 fixed-point helpers
    private static int toFixed10(int paramInt) {
        // Converts a count of tenths to 16.16: 5 gives 5 × 65536 / 10 = 32768, one half.
        return (int) (((long) paramInt << 16) / 10L);
    }

    /**
     * Uses a 64-bit product so it does not overflow before the shift; 2.0 × 1.5 is 131072 × 98304
     * >> 16 = 196608, which is 3.0.
     */
    public static final int mulFixed(int paramInt1, int paramInt2) {
        return (int) ((long) paramInt1 * paramInt2 >> 16);
    }

    public static final int squareFixed(int paramInt1) {
        return (int) ((long) paramInt1 * paramInt1 >> 16);
    }

    /**
     * A divisor of 0 throws ArithmeticException; 1.0 / 2 as a 16.16 value is 65536 × 65536 /
     * 131072 = 32768.
     */
    public static final int divFixed(int paramInt1, int paramInt2) {
        return (int) (((long) paramInt1 << 16) / paramInt2);
    }

    /**
     * t of 0 gives a and t of 65536 gives b; t is not clamped, so values outside that range
     * extrapolate.
     */
    public static final int lerpFixed(int paramInt1, int paramInt2, int paramInt3) {
        return paramInt1 + (int) ((long) (paramInt2 - paramInt1) * paramInt3 >> 16);
    }

    // Newton iteration, stops once a step is within 1/16
    public static final int sqrtFixed(int paramInt) {
        // The first guess is the input itself, and each step averages i with x·65536/i; for 4.0
        // (262144) the guesses are 163840, 134348 and then about 131112, where the step is under
        // 4096 and it stops. An input of 0 divides by zero.
        int i = paramInt;
        int j = 32;
        while (--j >= 0) {
            int k = i;
            i = (int) (i + ((long) paramInt << 16) / i >> 1);
            if ((i - k <= 4096) && (i - k >= -4096)) {
                break;
            }
        }
        return i;
    }

    public static final boolean hasTileFlag(int paramInt1, int paramInt2) {
        // True when the two values differ by at most 4096 in either direction.
        if ((paramInt1 - paramInt2 >= -4096) && (paramInt1 - paramInt2 <= 4096)) {
            return true;
        }
        return false;
    }

    // angle in fixed-point degrees (5898240 is 90 degrees), looked up in a quarter-wave table
    public static final int getFrameCount(int paramInt) {
        int b;
        // 5898240 is 90 << 16, so the angle is scaled to 64 table steps per 90 degrees and wrapped
        // by wrapValue with bounds 0 and 256; the four branches mirror and negate the quarter
        // table, and 180 degrees gives b = 128, which returns SIN[0].
        if ((b = wrapValue(paramInt * 64 / 5898240, 0, 256)) <= 64) {
            return SIN[b];
        }
        if (b <= 128) {
            return SIN[(128 - b)];
        }
        if (b <= 192) {
            return -SIN[(b - 128)];
        }
        return -SIN[(256 - b)];
    }

    public static final int cosFixed(int paramInt) {
        // Shifts the angle by 90 degrees.
        return getFrameCount(paramInt + 5898240);
    }

    /**
     * Clamps the input to ±1.0 and finds the first SIN entry not below its size, then turns that
     * index back into an angle: 64 - j steps for positive values and 64 + j for negative ones, so
     * j = 64 gives 0 or 180 degrees.
     */
    private static int fixedToAngle(int paramInt) {
        int i = paramInt < 0 ? 1 : 0;
        paramInt = Math.abs(clampValue(paramInt, -65536, 65536));
        int j = 0;
        while (SIN[j] < paramInt) {
            j++;
        }
        if (i != 0) {
            return (j + 64) * 5898240 / 64;
        }
        return (64 - j) * 5898240 / 64;
    }

    /**
     * A failure leaves the earlier handle in that slot unchanged.
     */
    private static final void createPlayer(int paramInt1, int paramInt2, String paramString) {
        try {
            Player localPlayer = Manager.createPlayer(openAsset(paramInt2), paramString);
            handles[paramInt1] = localPlayer;
            return;
        } catch (Exception ignore) {
        }
    }

    /**
     * setLoopCount is not allowed on a started player, so stop is called first; both calls are
     * wrapped on their own so that a failure in either does not stop start, and -1 loops the sound
     * without end.
     */
    private static void playSound(int paramInt1, int paramInt2) {
        try {
            if ((counter >= 0) && (handles[counter] != null)
                    && (paramInt1 != counter)) {
                counter = -1;
            }
            try {
                ((Player) handles[paramInt1]).stop();
            } catch (Exception ignore) {
            }
            try {
                ((Player) handles[paramInt1]).setLoopCount(-1);
            } catch (Exception ignore) {
            }
            ((Player) handles[paramInt1]).start();
            counter = paramInt1;
            return;
        } catch (Exception ignore) {
        }
    }

    private static void stopSound(int paramInt) {
        if (handles[paramInt] != null) {
            try {
                ((Player) handles[paramInt]).stop();
            } catch (Exception ignore) {
            }
        }

        if (counter == paramInt) {
            counter = -1;
        }
    }

    /**
     * Covers all four sound slots, and stopSound resets counter when it matches.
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
    private static int loadSound(int paramInt) {
        int i = paramInt - 144;
        if (byteScratch[i] == 0) {
            try {
                InputStream localInputStream = openAsset(paramInt);

                DataInputStream localDataInputStream = new DataInputStream(
                        localInputStream);
                int magic = localDataInputStream.readInt();

                // "MThd" is MIDI, "RIFF" is WAV, "#!AM" is AMR
                int j = magic == 1297377380 ? 1 : magic == 1380533830 ? 4
                        : magic == 589381965 ? 6 : 0;

                if (j == 1) {
                    FixedMath.createPlayer(i, paramInt, "audio/midi");
                } else if (j == 4) {
                    FixedMath.createPlayer(i, paramInt, "audio/x-wav");
                } else if (j == 6) {
                    FixedMath.createPlayer(i, paramInt, "audio/amr");
                }
                byteScratch[i] = ((byte) j);
            } catch (Exception ignore) {
            }
        }
        return i;
    }

}
