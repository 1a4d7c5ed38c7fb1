/*
 * Loads packed sprite sheets and tile sets from assets, draws frames, tiles and multi-colour
 * tagged text, and builds the game's menus from the shared string table. Sprite metadata sits in
 * cache64 at four ints per slot, and shortTables, intTables and tableSizes are indexed by the same
 * slot number; tile sets use six ints each in bigBuffer. Loading must come first, because
 * drawFrameAt and drawTile only read what loadImageEntry and loadTileInfo stored. Text drawing
 * keeps the current font in clockBase, and each colour tag switches it partway through a string.
 * Menu builders keep list handles and selection state in static fields such as closeOnSelect,
 * lastKey2 and currentLevel.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class FixedMath extends MIDlet
{
    private static Image[] images = new Image[55];        

    /**
     * Per-font values; index fontId + 3 holds the extra pixel spacing that wrapText and drawText
     * add between words and segments.
     */
    private static int[] counters2 = new int[12];

    private static int[] tileFlags2 = new int[165];

    private static final byte[][] bitmapData = new byte[3][];

    private static final byte[][] bitmapMasks = new byte[3][];        

    private static String[] strings = null;
    
    /**
     * Four ints per sprite slot: +0 header value, +1 frame width, +2 frame height, +3 frames per
     * group used as a stride in drawFrameAt; 64 ints give 16 slots until loadImage doubles it.
     */
    private static int[] cache64 = new int[64];

    private static short[][] shortTables = new short[16][];

    private static int[][] intTables = new int[16][];

    /**
     * Per slot, the image handle returned by allocImageSlot or loadImageWithMask, passed to
     * drawRegion and getImageWidth.
     */
    private static int[] tableSizes = new int[16];
    
    /**
     * Per tile set, the number of tiles down the image; stored at bigBuffer offset +2 and used to
     * divide the image height.
     */
    private static int[] levelWidths = new int[]{
        9, 9, 1, 1, 2, 1, 1, 8, 8, 9
    };

    /**
     * Per tile set, the number of tiles across the image; stored at bigBuffer offset +1 and used
     * both to divide the width and as the row length in drawTile.
     */
    private static int[] colDeltas = new int[]{
        12, 12, 13, 6, 4, 4, 11, 10, 10, 9
    };

    /**
     * Six ints per tile set for the ten sets: header, tiles across, tiles down, tile width, tile
     * height, image id.
     */
    private static final int[] bigBuffer = new int[60];        
    
    /**
     * Font id in use for text; set by drawText and changed by setTextColor when a colour tag is
     * met, so it still holds the last tag's font after a draw.
     */
    private static int clockBase;        
        
    private static boolean[] flags = new boolean[0];

    private static final int[] counts = new int[3];        
        
    private static int selectedIndex = -1;

    private static int pendingAction;        

    /**
     * Action ids paired by position with the seven labels in showConfirmMenu.
     */
    private static final int[] keyCodes = new int[]{
        20, 21, 2, 3, 4, 230, 5
    };
    
    /**
     * Action ids paired by position with the four labels in showLanguageMenu; ids 44 and 45 are
     * dropped in mode 1.
     */
    private static final int[] menuKeys = new int[]{
        40, 43, 44, 45
    };
    
    private static int currentLevel;

    private static int lastKey;

    private static int lastKey2;

    private static int keyIndex;        
    
    private static int boxWidth;

    private static int boxHeight;

    private static int boardIndex;
    
    private static int cursorIndex;

    private static int comboTimer;                

    private static int dialogWidth;

    private static int baseCol;

    private static int combo;

    private static int[] cellValues = new int[9];
    
    private static int frameCount;

    private static boolean closeOnSelect;                

    private static int blinkTicks;        
 
    private static int listMode;        

    private static int[] iconIds;        
    
    private static int iconX;

    private static int[] iconY;        

    private static int hitCount;

    private static int missCount;

    private static int[] ballX;

    private static int ballY;        

    public static int bestScore;        

    public static int cursorY2;

    public static int choice;        
        
    private static int activeMode;

    public static int difficulty;                
    
    private static int currentPlayer;

    public static int difficulty2;                
    
    private static RaceCar[] effectSprites;

    private static int[] itemOrder;
    
    public static int cameraY;
    
    public static int actionCode;        
    
    /**
     * Passed to Display.getDisplay so vibration targets this MIDlet's display.
     */
    private static FixedMath instance;

    private static String[] languageNames       = new String[]{
        "English", 
        "Deutsch", 
        "Français", 
        "Italiano",
        "Español"
    };

    private static int languageIndex;        

    private static boolean soundOn;

    private static boolean highContrast;

    public static final byte[] bitTable = new byte[]{
        1, 2, 3, 4, 4, 3, 6, 5, 10
    };
    
    protected static int[] bestTimes2;        
    
    private static int[] choiceValues = {
        0, 1
    };

    private static int activeSet;

    private static int[] bestTimes;        
    
    private static int chapter;

    public static int score;        

    /**
     * Reads one sprite record after its header: an unsigned-short count stored at slot +3 and used
     * to size shortTables, a skipped int, a counted list of ints into intTables, another skipped
     * int, the frame width and height, then a length-prefixed image blob. The fields must be read
     * in exactly this order, because DataInputStream has no markers and one missed read shifts
     * every later value.
     */
    private static final void loadImageEntry(int index, InputStream stream, byte[] mask) throws IOException
    {
        DataInputStream dataStream = new DataInputStream(stream);
        
        int tableCount = dataStream.readUnsignedShort();
        cache64[3 + (index << 2)] = tableCount;
        
        shortTables[index] = new short[tableCount];                        
        dataStream.readInt();
        
        intTables[index] = new int[dataStream.readUnsignedShort()];
        for (int i = 0; i < intTables[index].length; i++)
        {
            intTables[index][i] = dataStream.readInt();
        }        
        
        dataStream.readInt();
        
        cache64[1 + (index << 2)] = dataStream.readUnsignedShort();
        cache64[2 + (index << 2)] = dataStream.readUnsignedShort();
        
        byte[] imageData = new byte[dataStream.readInt()];
        dataStream.readFully(imageData);
        
        // With no mask the blob becomes a plain image; otherwise loadImageWithMask combines both,
        // and either handle goes into tableSizes for drawing.
        if (mask == null)
        {
            tableSizes[index] = allocImageSlot(imageData);
        }
        else
        {            
            tableSizes[index] = loadImageWithMask(imageData, mask);
        }
    }

    /**
     * Scans intTables for the slot from the end and returns the position of the matching entry, or
     * 0 when none matches, so a missing value acts like position 0.
     */
    private static final int indexOfFrame(int index, int frame)
    {
        int i = intTables[index].length;
        while (--i >= 0)
        {
            if (intTables[index][i] == frame)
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
    public static final int loadImage(int assetId, byte[] mask)
    {
        // find the first free slot from 16 up; grow all tables when none is free
        int imageIndex = 0;
        // Slots below 16 are left for ensureImageLoaded2; a slot counts as taken once its header
        // int is nonzero.
        for (imageIndex = 16; imageIndex < (cache64.length / 4) && cache64[0 + (imageIndex << 2)] != 0; imageIndex++)
        {            
            ;
        }

        // With the initial 64-int cache the search stops at 16, so the first call doubles all four
        // tables to 32 slots and takes slot 16.
        if (imageIndex >= (cache64.length / 4))
        {
            cache64 = resizeIntArray(cache64, cache64.length << 1);
            short[][] temp = new short[shortTables.length << 1][];
            System.arraycopy(shortTables, 0, temp, 0, Math.min(shortTables.length, temp.length));
            shortTables = temp;
            intTables = resizeIntArrays(intTables, intTables.length << 1);
            tableSizes = resizeIntArray(tableSizes, tableSizes.length << 1);
        }

        try
        {
            InputStream stream = openAsset(assetId);            
            
            // Writing the header marks the slot as used before the body is parsed; any other value
            // than 1414746194 leaves the slot claimed but without frame data.
            cache64[0 + (imageIndex << 2)] = readInt32(stream);            
            
            if (cache64[0 + (imageIndex << 2)] == 1414746194)
            {
                loadImageEntry(imageIndex, stream, mask);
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
     * Frames are laid out row by row across the sheet; the value found for anchor in intTables
     * picks a group of frames, skipping widthPerFrame frames per group step. Example: frame width
     * 16, sheet width 64 gives 4 tiles per row; frame 5 with anchor at position 1 and stride 6
     * gives tile 11, so the source is x 48, y 32.
     */
    public static final void drawFrameAt(int index, Graphics g, int frame, int x, int y, int anchor)
    {
        if (cache64[0 + (index << 2)] != 1414746194)
        {
            return;
        }

        int widthPerTile = cache64[1 + (index << 2)];
        int heightPerTile = cache64[2 + (index << 2)];
        int widthPerFrame = cache64[3 + (index << 2)];
        int specialFrame = indexOfFrame(index, anchor);
        int offset = indexOfFrame(index, anchor);
        
        int specialSkip = widthPerFrame * offset;
        int specialFrameValue = frame + specialSkip;        
        
        int tilesPerRow = getImageWidth(tableSizes[index]) / widthPerTile;
                
        // The anchor is passed on as the drawing transform only when its lookup gives position 0,
        // and the final 20 is Graphics.TOP | LEFT, so x and y are the frame's top-left corner.
        drawRegion(tableSizes[index],
                g,
                widthPerTile * (specialFrameValue % tilesPerRow),
                heightPerTile * (specialFrameValue / tilesPerRow),                
                widthPerTile,
                heightPerTile,
                (specialFrame == 0) ? anchor : 0,
                x, y, 20);                
    }

    public static final int getFrameWidth(int tileIndex)
    {
        return cache64[1 + (tileIndex << 2)];
    }

    /**
     * For entries 4 to 7 the height is returned in place of the width, so callers get the
     * horizontal extent after a transform that swaps the axes.
     */
    public static final int getFrameSize(int tileIndex, int entry)
    {
        switch (entry)
        {
            case 4:
            case 5:
            case 6:
            case 7:
                return cache64[2 + (tileIndex << 2)];
                
            default:
                return cache64[1 + (tileIndex << 2)];
        }
    }   
    
    public static final int getFrameHeight(int tileIndex)
    {
        return cache64[2 + (tileIndex << 2)];
    }

    /**
     * Mirror of getFrameSize: for entries 4 to 7 it returns the width, otherwise the height.
     */
    public static final int getFrameAltSize(int tileIndex, int entry)
    {
        switch (entry)
        {
            case 4:
            case 5:
            case 6:
            case 7:
                return cache64[1 + (tileIndex << 2)];
                
            default:
                return cache64[2 + (tileIndex << 2)];
        }
    }        

    /**
     * Asset ids from 39 map directly onto slots from 0, so id 39 is slot 0 and id 40 is slot 1;
     * the asset is read only while the slot header is still 0, and later calls just return the
     * slot.
     */
    public final static int ensureImageLoaded2(int imageId)
    {
        int imageIndex = imageId - 39;
        if (cache64[0 + (imageIndex << 2)] == 0)
        {
            try
            {
                InputStream stream = openAsset(imageId);                
                
                cache64[0 + (imageIndex << 2)] = readInt32(stream);            
                if (cache64[0 + (imageIndex << 2)] == 1414746194)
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
            int index2 = 0;
            if ((index2 = text.indexOf(searchChars.charAt(i), startIndex)) > 0)
            {
                closestIndex = Math.min(index2, closestIndex);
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
    private static String formatText(String my, String mz)
    {
        my = replaceAllText(my, "%%", "%");
        my = replaceAllText(my, "%1", mz);
        return my; 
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
            
            bigBuffer[0 + (index * 6)] = readInt32(stream);
            stream.close();
            
            loadImageById(imageId, imageId);
            int rowCount = colDeltas[index];
            int colCount = levelWidths[index];
            
            bigBuffer[(index * 6) + 5] = imageId;
            bigBuffer[(index * 6) + 1] = rowCount;
            bigBuffer[(index * 6) + 2] = colCount;
            
            bigBuffer[(index * 6) + 3] = getImageWidth(imageId) / rowCount;
            bigBuffer[(index * 6) + 4] = getImageHeight(imageId) / colCount;
        }
        catch (Exception e)
        {
            
        }
    }

    private static int getTileWidth(int index)
    {
        return bigBuffer[3 + (index * 6)];
    }

    private static int getTileHeight(int index)
    {
        return bigBuffer[4 + (index * 6)];
    }

    /**
     * Tiles are numbered row by row using the across count from offset +1; with 12 across, tile 14
     * is column 2, row 1. Anchor 20 draws at the top-left corner.
     */
    private static void drawTile(int index, Graphics g, int tile, int x, int y)
    {
        int rows = bigBuffer[(index * 6) + 1];
        
        int col = tile % rows;
        int row = tile / rows;
        
        int textureWidth = bigBuffer[(index * 6) + 3];
        int textureHeight = bigBuffer[(index * 6) + 4];
        
        int textureCol = col * textureWidth;
        int textureRow = row * textureHeight;
        
        drawImageRegion(bigBuffer[(index * 6) + 5],
                g,
                textureCol,
                textureRow,
                textureWidth,
                textureHeight,
                x, y, 20);                
    }

    /**
     * Tile ids 29 to 38 map onto sets 0 to 9 of bigBuffer; a zero header means the set is not
     * loaded yet, so loading happens on first use only.
     */
    private static int ensureTileLoaded(int tileId)
    {
        int tileIndex = tileId - 29;
        if (bigBuffer[(tileIndex * 6) + 0] == 0)
        {
            loadTileInfo(tileIndex, tileId);
        }
        
        return tileIndex;
    }

    private static void vibrate2(int duration)
    {
        Display.getDisplay(instance).vibrate(100);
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
                
        int spacing = counters2[fontId + 3];
        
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
        int[] colorIndices = new int[text.length];
        while (i < text.length)
        {
            if (text[i] != null)
            {
                colorIndices[i] = clockBase;
                int tagStart = 0;
                
                for (tagStart = text[i].indexOf("<c"); tagStart != -1; tagStart = text[i].indexOf("<c", tagStart + 1))
                {
                    // The digit after "<c" picks the colour, for example "<c2>" selects digit 2.
                    setTextColor(text[i].charAt(tagStart + 2) - '0');
                }                                
            }
            i++;
        }
        
        return colorIndices;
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

    private static final void setTextColor(int charCode)
    {        
        // The digit is turned into a font id counting down from 76, so digit 0 selects font 76 and
        // digit 3 selects font 73.
        clockBase = ensureFontLoaded(76 + -charCode);
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchorAndFlags, int fontId)
    {                        
        clockBase = fontId;
        
        int startIndex = 0;
        int endIndex = 0;
        int totalWidth = 0;        
        String currentText = "";
        
        // Bit 8 (right) and bit 1 (centre) are handled here: x is moved left by the full or half
        // tagged-text width, and the flag is swapped for 4 (left), because the string is drawn
        // piece by piece from the left.
        if ((anchorAndFlags & 8) != 0)
        {
            totalWidth = measureText(clockBase, text);

            x -= totalWidth;            
            anchorAndFlags = (anchorAndFlags & -9) | 4;
        }
        else if ((anchorAndFlags & 1) != 0)
        {
            totalWidth = measureText(clockBase, text) >> 1;

            x -= totalWidth;            
            anchorAndFlags = (anchorAndFlags & -2) | 4;
        }
        
        // Each piece before a tag is drawn in the current font, x is advanced by its width plus
        // the font's spacing, and then the tag's font becomes current; 4 characters are skipped to
        // resume after the tag.
        while ((endIndex = text.indexOf("<c", startIndex)) != -1)
        {
            currentText = text.substring(startIndex, endIndex);            
            drawString(clockBase, g, currentText, x, y, anchorAndFlags);

            int width = getTextWidth(clockBase, currentText);

            x += width + counters2[clockBase + 3];
            setTextColor(text.charAt(endIndex + 2) - '0');
            startIndex = endIndex + 4;
        }
        
        currentText = text.substring(startIndex, text.length());        
        drawString(clockBase, g, currentText, x, y, anchorAndFlags);
    }

    private static boolean hasPending()
    {
        return (pendingAction > 0);
    }    

    private static void showMainMenu(int value, int value2)
    {
        int menuId = allocPanel(1);
        cellValues[menuId] = 20;
        setMenuState(menuId, 1, 333);
    }

    private static void showOptionsMenu(boolean isMainMenu, int value2)
    {
        // The same flag picks both the menu and its list slot; only the main-menu form gets the
        // extra option with id 11.
        int menuId = allocMenu(isMainMenu ? 1 : 0);
        int listId = allocMenuSlot(isMainMenu ? 1 : 0);
                
        // Language entries get ids 50 to 54 in the order of languageNames, for example 50 for the
        // first entry, and the list opens at the current languageIndex.
        int[] languageIds = new int[5];
        for (int i = 0; i < 5; i++)
        {
            languageIds[i] = 50 + i;
        }
        
        setItems(languageNames, languageIds);
        scrollTo(listId, languageIndex);
        
        if (isMainMenu)
        {
            addMenuOption(menuId, 1, 11);
        }

        setMenuColor(menuId, listId);        
        setMenuState(menuId, 1, 333);
    }
    
    private static void showPauseMenu(int value, int value2)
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
        
        // The list handle is kept in lastKey2 and the list opens at keyIndex; the five labels pair
        // by position with ids 16, 1, 2, 3 and 10.
        int menuId = allocMenu(13);
        closeOnSelect = false;
        
        lastKey2 = allocMenuSlot(13);        
        setItems(pauseMenuOptions, pauseMenuOptionIds);
        scrollTo(lastKey2, keyIndex);

        setMenuColor(menuId, lastKey2);
        addMenuOption(menuId, 1, 11);
        setMenuState(menuId, value, value2);
    }    

    private static void showConfirmMenu(int value, int value2)
    {                
        String[] confirmOptions = {
            strings[25],
            strings[26],
            strings[22],
            strings[23],
            strings[27],
            strings[28],
            strings[29],
        };
        
        int menuId = allocMenu(3);
        // The list handle goes into currentLevel and the list opens at lastKey; the seven labels
        // pair by position with keyCodes.
        currentLevel = allocMenuSlot(3);
        setItems(confirmOptions, keyCodes);
        scrollTo(currentLevel, lastKey);

        setMenuColor(menuId, currentLevel);        
        addMenuOption(menuId, 1, 6);
        setMenuState(menuId, value, 333);
    }

    private static final void showLanguageMenu()
    {                
        // Two on/off labels take string 34 or 35 depending on their flag, and the language label
        // shows the current language name.
        String[] languageMenuOptions = {
            formatText(strings[33], (highContrast) ? strings[34] : strings[35]),
            formatText(strings[36], (soundOn) ? strings[34] : strings[35]),
            formatText(strings[37], languageNames[languageIndex]),
            strings[38],
        };
        
        int[] optionIds = menuKeys;        
        
        int totalOptions = languageMenuOptions.length;                
        
        int n2 = 0;
        
        if (activeMode == 1)
        {
            n2 = 1;
        }
        
        // in mode 1 the entries with ids 44 and 45 are left out
        if (n2 != 0)
        {
            totalOptions -= 2;
        }
        
        String[] options = new String[totalOptions];
        int[] actionIds = new int[totalOptions];
        
        int i;
        // Fills from the back so the kept entries stay in order; in mode 1, with 4 labels and ids
        // 40, 43, 44, 45, the last two are skipped, which leaves two labels with ids 40 and 43.
        for (i = languageMenuOptions.length; --i >= 0; )
        {
            if (!((n2 != 0) && ((optionIds[i] == 45) || (optionIds[i] == 44))))
            {
                options[--totalOptions] = languageMenuOptions[i];
                actionIds[totalOptions] = optionIds[i];
            }
        }
            
        setItems(options, actionIds);
    }

    private static void addButton(int menuType, String str, int x, int y)
    {
        addMenuItemWithFlag(menuType, null, str, false, 1, 333);
    }
    
    private static void addMenuEntry(int menuType, String str1, String str2, int x, int y)
    {
        addMenuItemWithFlag(menuType, null, str2, true, 1, 333);
    }

    /**
     * Finds the item through findStringId, records isClickable in closeOnSelect, sizes it from
     * str2's width in font 1, and maps options 0 and 1 to actions 16 and 17 before setting its
     * state.
     */
    private static final void addMenuItemWithFlag(int menuType, String str, String str2, boolean isClickable, int startX, int startY)
    {
        int itemId = findStringId(menuType, str);
        closeOnSelect = isClickable;
        
        setMenuColor(itemId, textWidthLarge(str2, 1));
        addMenuOption(itemId, 0, 16);
        addMenuOption(itemId, 1, 17);
        
        setMenuState(itemId, startX, startY);
    }
    
    private static void showHelpMenu(int menuType, int str, int value2)
    {                                
        int menuId = allocMenu(menuType);        
        closeOnSelect = false;
        
        // Three titles, strings 39 to 41, pair by position with bodies from strings 42 to 44, each
        // passed through resolveText.
        setMenuColor(menuId, createMenu(new String[]{
                    strings[39],
                    strings[40],
                    strings[41]
                }, new String[]{
                    resolveText(strings[42]),
                    resolveText(strings[43]),
                    resolveText(strings[44])
                }, 4));        
        
        addMenuOption(menuId, 1, 11);
        setMenuState(menuId, 1, 333);
    }
        
    private static void showSaveMenu()
    {        
        int menuId = findStringId(17, strings[45]);
        closeOnSelect = false;
        
        // difficulty and currentPlayer are read before resetState is called.
        int totalCars = difficulty;
        int finishedCars = currentPlayer;
        
        int[] carAges = new int[effectSprites.length];
        resetState();
        
        // When difficulty is 1 each car's damage and streak are packed into one int, damage in the
        // upper bits; for example damage 2 and streak 5 give 2 * 256 + 5 = 517. Otherwise only the
        // hit count is kept.
        if (difficulty == 1)
        {
            int count = effectSprites.length;            
            while (--count >= 0)
            {
                // Cars are read through itemOrder, so the result array follows that ordering, not
                // the order of effectSprites.
                RaceCar car = effectSprites[itemOrder[count]].body;                
                carAges[count] = car.damage << 8 | car.streak;
            }            
        }
        else
        {
            int count = effectSprites.length;
            while (--count >= 0)
            {
                carAges[count] = effectSprites[itemOrder[count]].body.hits;
            }
        }
        
        int lastCamberAngle = getCurrentItem().bonus;
        int trackId = choiceValues[activeSet];
                
        hitCount = totalCars;
        missCount = finishedCars;
        listMode = trackId;        
        ballX = carAges;
        ballY = lastCamberAngle;
        
        // The icon fields are cleared first and filled only when activeSet is 0, so other sets
        // leave them null and 0.
        blinkTicks = 0;        
        iconIds = null;

        iconX = 0;
        iconY = null;
                                
        setMenuColor(menuId, allocPanel(8));                        
                
        if (activeSet == 0)
        {
            int[] leagueData = buildMenuIds();
            int[] bestTimes = FixedMath.bestTimes;
            int globalPosition = chapter;
            iconIds = leagueData;
            iconY = bestTimes;
            iconX = globalPosition;
        }
        
        addMenuOption(menuId, 0, 14);        
        setMenuState(menuId, 1, 333);
    }
}
