/*
 * Draws every screen of a MIDlet game from static fields that are filled in elsewhere. drawScreen
 * looks up a screen kind for the given state in cooldowns and runs one switch branch for that
 * kind: the race view with its heads-up display, a titled screen with soft keys, scrolling text,
 * an icon menu, stats, a score board, a loading bar or a paged view. The race view paints its
 * layers back to front, so anything drawn later covers what came before. A titled screen can draw
 * another state's screen over itself by calling drawScreen again through overlayScreens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class FixedMath extends MIDlet
{
    private static int state;
    private static int[] tableA = new int[165];
    private static Image[] icons = new Image[55];
    private static int[] tableB = new int[12];
    private static final byte objectPool[][] = new byte[3][];
    private static int[] slotValues = new int[16];
    private static final int cooldownTimes[] = new int[3];
    private static int selectedItem = -1;
    private static int pressedKey;
    private static final int keyMap[] = {
        40, 43, 44, 45
    };
    private static int boxW;
    private static int boxH;
    private static int origin;
    private static int current2;
    private static int origin2;
    private static final int palette[][] = {
        {
            16742212, 16755302, 10031360
        }, {
            7551269, 7621423, 2556166
        }
    };
    private static int scrollSpeed;
    private static int rowOffset;
    private static int itemSpacing;
    private static String topRow[];
    private static int scrollPos;
    private static int startX;
    private static int tileSetId;
    private static int mapWidth;
    private static int mapHeight;
    private static byte tiles2[];
    private static byte tiles1[];
    /**
     * Indexed by state. Each value picks the switch branch in drawScreen, and a value outside 1 to
     * 11 draws nothing.
     */
    private static final int cooldowns[] = new int[9];
    private static int current;
    private static int tableC[];
    private static int newSelection;
    private static int startY;
    private static int pageImageIds[] = {
        0, 1, 2, -1
    };
    private static String topRow2;
    private static int pageScroll;
    private static boolean drawFront;
    private static int pageIndex;
    private static int leftSoftOffset;
    private static int rightSoftOffset;
    /**
     * Left and right soft-key label ids for each state. A value of -1 hides that key.
     */
    private static int softKeyLabels[][] = new int[9][2];
    /**
     * The state whose screen is drawn over a titled screen, or -1 for none.
     */
    private static int overlayScreens[] = new int[9];
    private static String titleText;
    private static int titleStyle;
    private static boolean showLogo;
    private static String menuPages[];
    private static int scrollOffset;
    private static int textScroll;
    private static boolean showScrollBar;
    private static int difficulty;
    private static int pausedByUser;
    private static int fillX;
    private static int fillOffsetX;
    private static int fillOffsetY;
    private static int fillY;
    private static int fillX2;
    private static int fillY2;
    public static int cameraX;
    public static int cameraY;
    public static int actionRowY;
    public static int groundOffsetY;
    private static int badgeColor;
    private static int warmLv;
    private static String warmUpMsg;
    private static int _drawCount;
    private static int totalDuration;
    private static TeamSprite renderingObjects[];
    private static TeamSprite dynamicObjs[];
    private static TeamSprite effects[];
    private static TeamSprite bullets[];
    private static int effectIndex;
    private static int bulletIndex;
    /**
     * Holds one type per spark slot, for 16 slots. Type 0 marks a free slot; otherwise it picks a
     * group of three frames on sheet 41.
     */
    private static byte sparkTypes[];
    private static final byte sparkFrames[] = new byte[16];
    private static final short sparkX[] = new short[16];
    private static final short sparkY[] = new short[16];
    public static int raceMode;
    public static int gameMode;
    public static int defaultTime;
    public static final byte itemWeights[] = {
        1, 2, 3, 4, 4, 3, 6, 5, 10
    };
    public static final int itemColors[] = {
        11175987, 5065020, 11167266, 4605440, 10061909, 8930304, 6052940, 3364181, 11162914
    };
    private static int lineColors[] = {
        16777215, 16777215, 16777215, 16777215, 16777215, 16777215
    };
    private static int levelId;
    public static int levelIndex;
    public static int levelCount;
    private static int visibleElementsCount;
    /**
     * Each road line takes five consecutive shorts: a colour index into lineColors, then x1, y1,
     * x2 and y2 in world coordinates.
     */
    private static short mShorts[];
    protected static int[] mInts;
    protected static int[] mInts2;
    /**
     * Holds four shorts (x1, y1, x2, y2) for each of the 64 ring entries in mVisibleElementsInts,
     * which holds that entry's colour.
     */
    private static final short mVisibleElementsShorts[] = new short[256];
    private static final int mVisibleElementsInts[] = new int[64];
    private static int mVisibleElementsBegin;
    private static int mVisibleElementsNum;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static final byte itemTypes[] = {
        0, 1, 2, 4, 12
    };
    /**
     * Holds the x of 92 moving streaks. Despite the names, lineStart holds x and lineEnd holds y,
     * and both are advanced on every frame that draws them.
     */
    private static final short lineStart[] = new short[92];
    private static final short lineEnd[] = new short[92];
    private static final byte lineType[] = new byte[92];
    public static int playerHealth;
    private static int lineTimer;

    /**
     * Draws one frame for the given state. The method only reads the shared fields, apart from the
     * per-frame changes to the spark slots, the streak positions and the fill/scroll fields noted
     * below.
     */
    private static void drawScreen(int state, Graphics g)
    {
        switch(cooldowns[state])
        {
        case 1:
        {
            // visible part of the tile map
            int viewX = cameraX;
            int viewY = cameraY;
            int viewW = screenWidth;
            int viewH = screenHeight;
            // The visible column and row span is clamped to the map. For example, cameraX 100,
            // tileW 16 and width 240 give columns 6 to 21, with the first column drawn at x = 96 -
            // 100 = -4.
            int tileW = getTileWidth(tileSetId);
            int tileH = getTileHeight(tileSetId);
            int firstCol = max(viewX / tileW, 0);
            int lastCol = min((viewX + viewW - 1) / tileW, mapWidth - 1);
            int firstRow = max(viewY / tileH, 0);
            int lastRow = min((viewY + viewH - 1) / tileH, mapHeight - 1);
            int drawY = firstRow * tileH - viewY;
            for(int row = firstRow; row <= lastRow; row++)
            {
                int drawX = firstCol * tileW - viewX;
                int index = row * mapWidth + firstCol;
                for(int col = firstCol; col <= lastCol; col++)
                {
                    // The map byte is read unsigned and looked up in tiles1. A result of 0 means
                    // an empty cell; otherwise tile - 1 is the frame that gets drawn.
                    byte tile = tiles1[tiles2[index] & 0xff];
                    if(tile > 0)
                    {
                        drawTile(tileSetId, g, tile - 1, drawX, drawY);
                    }
                    index++;
                    drawX += tileW;
                }
                drawY += tileH;
            }

            // thick road lines
            int currentPos = 0;
            // Each level owns two colours. Level 37 starts at entry 2, so with colour indices 0 or
            // 1, only levels 36 to 38 stay inside the six-entry lineColors table.
            int rowOffset = 2 * (levelId - 36);
            int lineCount = visibleElementsCount;
            while(--lineCount >= 0)
            {
                g.setColor(lineColors[rowOffset + mShorts[currentPos++]]);
                int x1 = mShorts[currentPos++] - cameraX;
                int y1 = mShorts[currentPos++] - cameraY;
                int x2 = mShorts[currentPos++] - cameraX;
                int y2 = mShorts[currentPos++] - cameraY;
                int areaW = screenWidth + 48;
                int areaH = screenHeight + 48;
                int dy = y2 - y1;
                int dx = x2 - x1;
                // The line is skipped unless its x span and its y span both reach an area that
                // extends 24 pixels past every screen edge.
                if(!rangesOverlap(-24, -24 + areaW, x1, x1 + dx) || !rangesOverlap(-24, -24 + areaH, y1, y1 + dy))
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
            int currentPos2 = mVisibleElementsBegin;
            int elementCount = mVisibleElementsNum;
            while(--elementCount >= 0)
            {
                g.setColor(mVisibleElementsInts[currentPos2]);
                // Each entry takes four shorts, so the entry number times 4 is the offset of its
                // x1.
                int index = currentPos2 << 2;
                g.drawLine(mVisibleElementsShorts[index] - cameraX, mVisibleElementsShorts[++index] - cameraY, mVisibleElementsShorts[++index] - cameraX, mVisibleElementsShorts[++index] - cameraY);
                currentPos2 = (currentPos2 + 1) % 64;
            }

            int sheet = getSpriteSheet(41);
            for(int i = 16; --i >= 0;)
            {
                byte type = sparkTypes[i];
                if(type != 0)
                {
                    byte frame = sparkFrames[i];
                    if(frame < 3)
                    {
                        // Each type has three frames on the sheet. For example, type 2 at frame 1
                        // draws frame 4.
                        drawFrame(sheet, g, (type - 1) * 3 + frame, sparkX[i] - cameraX, sparkY[i] - cameraY);
                    } else
                    {
                        // A spark whose frame has reached 3 is freed here, during drawing, so its
                        // slot can be reused. Nothing in this method advances the frame.
                        sparkTypes[i] = 0;
                    }
                }
            }

            // Only the first bulletIndex slots are painted, and empty slots are skipped.
            for(int i = bulletIndex; --i >= 0;)
            {
                if(bullets[i] != null)
                {
                    bullets[i].paint(g);
                }
            }

            for(int i = dynamicObjs.length; --i >= 0;)
            {
                if(isOnScreen(dynamicObjs[i]))
                {
                    dynamicObjs[i].paintLayer(g);
                }
            }

            // sort by depth, then draw from the deepest
            int len = renderingObjects.length;
            int sortIndex[] = new int[len];
            int depths[] = new int[len];
            int h = len;
            while(--h >= 0)
            {
                sortIndex[h] = h;
                depths[h] = renderingObjects[h].depth;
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
                if(isOnScreen(renderingObjects[sortIndex[i]]))
                {
                    renderingObjects[sortIndex[i]].drawItem(g);
                }
            }

            for(int i = effectIndex; --i >= 0;)
            {
                if(effects[i] != null)
                {
                    effects[i].paint(g);
                }
            }

            if(playerHealth != 0)
            {
                g.setColor(4491468);
                for(int i = 92; --i >= 0;)
                {
                    // Java evaluates the arguments left to right, so each streak is drawn from its
                    // old point to its moved point. For example, lineType 3 selects step 4, which
                    // moves x by -2 and y by +4 per frame. lineType must stay in 0 to 4, the size
                    // of itemTypes.
                    g.drawLine(lineStart[i] - cameraX, lineEnd[i] - cameraY, (lineStart[i] -= itemTypes[lineType[i]] / 2) - cameraX, (lineEnd[i] += itemTypes[lineType[i]]) - cameraY);
                }

                // When playerHealth is 2, the whole screen is filled on every even positive
                // lineTimer value. lineTimer is not changed here.
                if(playerHealth == 2 && lineTimer > 0 && lineTimer % 2 == 0)
                {
                    fillRectColor(g, 0, 0, screenWidth, screenHeight, 16777215);
                }
            }
            if(pausedByUser > 0)
            {
                // sizes are 16.16 fixed point
                int totalSpretch = (min(screenWidth, screenHeight) << 16) / 3;
                // 11796480 equals 180 << 16, so pausedByUser 1000 passes 180 << 16 to sinFixed and
                // 500 passes 90 << 16. The sine result then scales the one-third size.
                int p = mulFixed(sinFixed((int)((11796480L * pausedByUser) / 1000L)), totalSpretch);
                int size = p;
                fillY = p;
                fillX = p;
                if(difficulty >= 4)
                {
                    // From difficulty 4 on, the box is 8/3 as wide and 6/10 as tall. For example,
                    // p = 80 << 16 gives a width of about 213 pixels and a height of 48 pixels,
                    // both in 16.16.
                    fillX = (size << 3) / 3;
                    fillY = size * 6 / 10;
                }
                fillOffsetY = 0;
                fillOffsetX = 0;
                // fillX2 and fillY2 are the left and top offsets that centre the box. For a width
                // of about 213 pixels on a 240-pixel screen, fillX2 is about 13 pixels in 16.16.
                fillX2 = ((screenWidth << 16) - fillX) / 2;
                fillY2 = ((screenHeight << 16) - fillY) / 2;
                // Difficulty picks the set of rectangles to draw. Their coordinates lie between 0
                // and 65536, which is 0 to 1.0 in 16.16, and a difficulty above 6 draws none.
                int shape = difficulty;
                if(shape == 0)
                {
                    drawHighlight(g, 0, 0, 65536, 13107);
                    drawHighlight(g, 10922, 26214, 54613, 13107);
                    drawHighlight(g, 0, 52428, 65536, 13107);
                    drawHighlight(g, 49152, 0, 16384, 65536);
                } else
                if(shape == 1)
                {
                    drawHighlight(g, 0, 0, 65536, 13107);
                    drawHighlight(g, 0, 26214, 65536, 13107);
                    drawHighlight(g, 0, 52428, 65536, 13107);
                    drawHighlight(g, 49152, 0, 16384, 32768);
                    drawHighlight(g, 0, 32768, 16384, 32768);
                } else
                if(shape == 2)
                {
                    drawHighlight(g, 24576, 0, 16384, 65536);
                    drawHighlight(g, 16384, 0, 16384, 13107);
                } else
                if(shape == 3)
                {
                    drawHighlight(g, 16384, 0, 32768, 49152);
                    drawHighlight(g, 16384, 57344, 32768, 8192);
                } else
                if(shape == 4)
                {
                    drawHighlight(g, 0, 0, 3276, 65536);
                    drawHighlight(g, 0, 52428, 13107, 13107);
                    drawHighlight(g, 14563, 0, 3276, 65536);
                    drawHighlight(g, 24393, 0, 3276, 65536);
                    drawHighlight(g, 14563, 0, 13107, 13107);
                    drawHighlight(g, 14563, 26214, 13107, 13107);
                    drawHighlight(g, 29127, 0, 3276, 65536);
                    drawHighlight(g, 29127 + 9830, 0, 3276, 39321);
                    drawHighlight(g, 29127, 0, 13107, 10922);
                    drawHighlight(g, 29127, 26214, 13107, 13107);
                    drawHighlight(g, 50972, 0, 13107, 13107);
                    drawHighlight(g, 50972 + 2184, 26214, 10922, 13107);
                    drawHighlight(g, 50972, 52428, 13107, 13107);
                    drawHighlight(g, 50972 + 9830, 0, 3276, 65536);
                } else
                if(shape == 5)
                {
                    drawHighlight(g, 0, 0, 3276, 65536);
                    drawHighlight(g, 0, 52428, 13107, 13107);
                    drawHighlight(g, 14563, 0, 3276, 65536);
                    drawHighlight(g, 24393, 0, 3276, 65536);
                    drawHighlight(g, 14563, 0, 13107, 13107);
                    drawHighlight(g, 14563, 26214, 13107, 13107);
                    drawHighlight(g, 29127, 0, 3276, 65536);
                    drawHighlight(g, 29127 + 9830, 0, 3276, 39321);
                    drawHighlight(g, 29127, 0, 13107, 10922);
                    drawHighlight(g, 29127, 26214, 13107, 13107);
                    drawHighlight(g, 50972, 0, 13107, 13107);
                    drawHighlight(g, 50972, 26214, 13107, 13107);
                    drawHighlight(g, 50972, 52428, 13107, 13107);
                    drawHighlight(g, 50972 + 9830, 0, 3276, 32768);
                    drawHighlight(g, 50972, 32768, 3276, 32768);
                } else
                if(shape == 6)
                {
                    drawHighlight(g, 0, 0, 3276, 65536);
                    drawHighlight(g, 0, 52428, 13107, 13107);
                    drawHighlight(g, 14563, 0, 3276, 65536);
                    drawHighlight(g, 24393, 0, 3276, 65536);
                    drawHighlight(g, 14563, 0, 13107, 13107);
                    drawHighlight(g, 14563, 26214, 13107, 13107);
                    drawHighlight(g, 29127, 0, 3276, 65536);
                    drawHighlight(g, 29127 + 9830, 0, 3276, 39321);
                    drawHighlight(g, 29127, 0, 13107, 10922);
                    drawHighlight(g, 29127, 26214, 13107, 13107);
                    drawHighlight(g, 50972 + 4915, 0, 3276, 65536);
                    drawHighlight(g, 50972 + 3276, 0, 3276, 13107);
                }
            }
            TeamSprite player = getCurrentItem();
            int f = ensureFontLoaded(77);
            drawImage(ensureImageLoaded(10), g, 0, 1, 20);
            // Shows proceedPoint + 1 padded to two digits.
            drawString(f, g, padLeft(Integer.toString(player.proceedPoint + 1), 2, '0'), 4, 10, 20);
            if(gameMode > 1)
            {
                // The lap image holds two halves side by side. raceMode 1 shows the right half,
                // and every other mode shows the left half.
                int lapImage = ensureImageLoaded(8);
                int kW = getImageWidth(lapImage) / 2;
                int sx = screenWidth - kW;
                drawImageRegion(lapImage, g, raceMode == 1 ? kW : 0, 0, kW, getImageHeight(lapImage), sx, 1, 20);
                if(raceMode == 1)
                {
                    // In raceMode 1 the number shown is currentCool, followed by three small bars.
                    // The first coolDown bars use the first colour.
                    int teamScore = min(player.currentCool + 1, gameMode);
                    if(raceMode == 1)
                    {
                        teamScore = player.currentCool;
                    }
                    drawString(f, g, Integer.toString(teamScore), sx + 36, 10, 24);
                    sx += 2;
                    for(int i = 0; i < 3; i++)
                    {
                        fillRectColor(g, sx, 23, 12, 3, i < player.coolDown ? 16377897 : 4866605);
                        sx += 13;
                    }

                } else
                {
                    // Shows the current count, capped at gameMode, next to the total. For example,
                    // currentCool 3 with gameMode 3 still shows 3.
                    drawString(f, g, Integer.toString(min(player.currentCool + 1, gameMode)), sx + 7, 10, 20);
                    drawString(f, g, Integer.toString(gameMode), sx + 25, 10, 20);
                }
            }
            // Shows rowHeight in raceMode 1. Otherwise it shows the lap time, or defaultTime while
            // the lap time is still 0.
            String info1 = formatTime(raceMode == 1 ? player.rowHeight : player.lapTime != 0 ? player.lapTime : defaultTime);
            int textW = getTextWidth(f, info1);
            int kH = getFontHeight(f) + 6;
            // kX is the width of the '*' prefix plus a per-font extra taken from tableB. The badge
            // is centred on a 240-pixel width and spans the text, the prefix and 8 pixels of
            // padding.
            int kX = charWidth(f, '*') + tableB[f + 3];
            int sx = (240 - textW) / 2 - kX - 4;
            int badgeW = textW + (kX + 8);
            drawFrameClipped(g, sx + 1, 7, badgeW - 3, kH - 1, badgeColor);
            fillRectColor(g, sx, 8, badgeW, kH - 2, badgeColor);
            drawString(f, g, (new StringBuffer()).append('*').append(info1).toString(), sx + 4, 10, 20);
            int speed = getSpeed(player.space);
            int speedImage = ensureImageLoaded(11);
            int FixedSpeedMath = getImageWidth(speedImage) / 2;
            int imgHeight = getImageHeight(speedImage);
            int sy5 = screenHeight - imgHeight - 1;
            drawImageRegion(speedImage, g, player.direction ? FixedSpeedMath : 0, 0, FixedSpeedMath, imgHeight, screenWidth - FixedSpeedMath, sy5, 20);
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
            drawString(f, g, padLeft(s.toString(), 3, '0'), 236, sy5 + 3, 24);
            int hpImage = ensureImageLoaded(9);
            int imgWidth = getImageWidth(hpImage);
            int imgHeight2 = getImageHeight(hpImage) / 2;
            // The fill width runs from 2 to 42 pixels in proportion to hp. For example, hp 50 of
            // 100 gives 22. The max(1, ...) keeps a maxHp of 0 from dividing by zero.
            int hpFillWidth = 2 + (40 * player.hp) / max(1, player.maxHp);
            if(hpFillWidth > 0)
            {
                int hpX = screenWidth - imgWidth;
                // The health image stacks a frame row above a fill row. Both rows are drawn at the
                // same spot, just above the speed image, and the fill row is cropped to
                // hpFillWidth.
                int hpY = sy5 - (imgHeight2 + 1);
                drawImageRegion(hpImage, g, 0, 0, imgWidth, imgHeight2, hpX, hpY, 20);
                drawImageRegion(hpImage, g, 0, imgHeight2, hpFillWidth, imgHeight2, hpX, hpY, 20);
            }
            if(warmLv > 0)
            {
                drawString(ensureFontLoaded(75), g, warmUpMsg, screenWidth / 2, screenHeight / 2, 3);
            }
            break;
        }

        case 2:
        {
            drawBackground(g);
            if(showLogo)
            {
                drawImage(ensureImageLoaded(4), g, 120, 26, 17);
            }
            if(titleText != null)
            {
                String text = titleText;
                int x = titleStyle;
                int f = ensureFontLoaded(75);
                int arrowTile = ensureTileLoaded(34);
                // With titleStyle 0 there is an 8-pixel margin on each side. With titleStyle 1 the
                // margin also leaves room for an arrow tile, and the arrows are drawn beside the
                // panel.
                int sx = 8 + (x == 0 ? 0 : getTileWidth(arrowTile));
                int available = 240 - (sx << 1);
                // The panel is as wide as the title plus six spaces, but no wider than the space
                // left. For example, sx 8 leaves 224 pixels.
                int cellW = min(available, getTextWidth(f, (new StringBuffer()).append(text).append("      ").toString()));
                drawPanel(g, sx + (available - cellW) / 2, 4, cellW, getTitleHeight());
                drawCenteredText(g, f, text, 7, cellW - getTextWidth(f, "  "), scrollSpeed);
                if(x == 1)
                {
                    int ty = 4 + getTitleHeight() / 2;
                    int cx = (240 - cellW) / 2;
                    drawAnchoredText(0, g, cx, ty, 10);
                    drawAnchoredText(1, g, cx + cellW, ty, 6);
                }
            }
            // The overlay is drawn before the soft keys, so the keys stay on top of it.
            if(overlayScreens[state] != -1)
            {
                drawScreen(overlayScreens[state], g);
            }
            if(softKeyLabels[state][0] != -1)
            {
                drawSoftKey(g, softKeyLabels[state][0], 4);
            }
            if(softKeyLabels[state][1] != -1)
            {
                drawSoftKey(g, softKeyLabels[state][1], 8);
            }
            break;
        }

        case 3:
        {
            boolean hasPages = menuPages != null && menuPages.length > 1;
            int barH = itemSpacing + 6;
            // Centres a bar itemSpacing + 6 pixels high inside the area between the top inset and
            // the bottom limit.
            int ty = getTopInset() + (getBottomLimit() - barH) / 2 + 3;
            // scrollPos is a field shared with the paged view, so it is set just before each
            // drawTextBlock call.
            scrollPos = textScroll;
            drawTextBlock(g, 14, ty);
            if(showScrollBar)
            {
                // The thumb position and size are proportional to the scroll position and the
                // visible fraction. For example, content 300, visible 100, offset 50 and spacing
                // 60 give top 10 and bottom 30. max(1, ...) keeps the thumb at least one pixel
                // tall.
                int thumbTop = scrollOffset * itemSpacing / getContentLength();
                int thumbBottom = (scrollOffset + getVisibleLength()) * itemSpacing / getContentLength();
                int barX = 14 + rowOffset + 6;
                int height = itemSpacing;
                int thumbH = max(1, thumbBottom - thumbTop);
                drawFrameClipped(g, barX, ty, 3, height - 1, 16274968);
                fillRectColor(g, barX + 1, ty - 1, 2, height + 2, 16609572);
                fillRectColor(g, barX + 1, ty + thumbTop, 2, thumbH, 16777215);
            }
            // The page soft key (label 14) appears only when more than one page exists and isBusy
            // reports false.
            if(!isBusy() && hasPages)
            {
                drawSoftKey(g, 14, 4);
            }
            break;
        }

        case 4:
        {
            int menuFont = ensureFontLoaded(75);
            int iconID = tableC[newSelection];
            int iconW = 86;
            // Splits the space left after the 86-pixel icon area and the option rows into three
            // equal gaps. Each option row takes the font height plus palette[0].length pixels.
            int spacing = (getBottomLimit() - iconW - getOptionCount() * (getFontHeight(menuFont) + palette[0].length)) / 3;
            int sx = getTopInset() + spacing;
            drawImage(iconID, g, 120, sx + (iconW - getImageHeight(iconID)) / 2, 17);
            drawListMenu(current, g, sx + (spacing + iconW - 6));
            break;
        }

        case 5:
        {
            drawStatsPanel(g);
            break;
        }

        case 6:
        {
            drawListMenu(state, g, -1);
            break;
        }

        case 7:
        {
            drawScoreBoard(g);
            break;
        }

        case 8:
        {
            drawBackground2(g);
            break;
        }

        case 9:
        {
            // The progress fill runs from 0 to 210 pixels while _drawCount stays within
            // totalDuration. For example, 30 of 60 gives 105, and a totalDuration of 0 gives no
            // fill.
            int fillWidth = totalDuration > 0 ? (_drawCount * 210) / totalDuration : 0;
            if(startY == 1)
            {
                drawBackground(g);
                int margin1 = getFontHeight(ensureFontLoaded(75));
                // Rounds the font height up to an even number and adds 4. For example, a font
                // height of 15 gives a bar 20 high with 16 inner rows, split into two halves of 7
                // rows.
                int barH = margin1 + margin1 % 2 + 4;
                int baseY = 320 - origin2 - barH;
                int innerHeight = barH - 4;
                fillRectColor(g, 10, baseY, 222, 2, 3355443);
                fillRectColor(g, 10, baseY + 2 + innerHeight, 222, 2, 3355443);
                fillRectColor(g, 9, baseY + 1, 2, barH - 2, 3355443);
                drawColoredLine(g, 8, baseY + 2, 8, baseY + innerHeight + 1, 3355443);
                fillRectColor(g, 231, baseY + 1, 2, barH - 2, 3355443);
                drawColoredLine(g, 233, baseY + 2, 233, baseY + innerHeight + 1, 3355443);
                if(fillWidth != 0)
                {
                    drawColoredLine(g, 11, baseY + 2, fillWidth + 8 + 2, baseY + 2, 13386803);
                    drawColoredLine(g, 11, baseY + innerHeight + 1, fillWidth + 8 + 2, baseY + innerHeight + 1, 16755302);
                    fillRectColor(g, 11, baseY + 3, fillWidth, innerHeight / 2 - 1, 16742178);
                    fillRectColor(g, 11, baseY + 2 + innerHeight / 2, fillWidth, innerHeight / 2 - 1, 16733457);
                    return;
                }
            } else
            if(startY == 0)
            {
                fillRectColor(g, 0, 0, 240, 320, 16777215);
                int img = ensureImageLoaded(3);
                int numY = (320 - getImageHeight(img)) / 2;
                drawImage(img, g, (240 - getImageWidth(img)) / 2, numY, 20);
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
            int sx = getBottomLimit();
            int sy = getTopInset() + sx / 2;
            int tileID = ensureTileLoaded(34);
            int kW = getTileWidth(tileID);
            int negY = sy - getTileHeight(tileID) / 2;
            // The arrow tiles slide outward by up to 8 pixels, as leftSoftOffset and
            // rightSoftOffset run through lerpFixed.
            drawTile(tileID, g, 0, lerpFixed(0, -8, leftSoftOffset) + 16, negY);
            drawTile(tileID, g, 1, lerpFixed(0, 8, rightSoftOffset) + 240 - 16 - kW, negY);
            // Pages 0 to 2 show an image and return early. Only a page whose pageImageIds entry is
            // -1 reaches the text below.
            if(pageImageIds[pageIndex] != -1)
            {
                drawImage(ensureImageLoaded(pageImageIds[pageIndex]), g, 120, sy, 3);
                return;
            }
            if(topRow == null)
            {
                int wrapHeight = getBottomLimit() - 6;
                int arrowW = getTileWidth(ensureTileLoaded(34));
                // The text is wrapped once. If the wrapped content is longer than what fits,
                // drawFront is set and the text is wrapped again 4 pixels narrower with mode 4.
                wrapText(topRow2, 212 - (arrowW << 1) - 12, wrapHeight, 1);
                if(drawFront = getVisibleLength() < getContentLength())
                {
                    wrapText(topRow2, 212 - (arrowW << 1) - 16, wrapHeight, 4);
                }
            }
            // The text block is at most sx - 6 pixels tall, and startX can make it shorter. It is
            // centred vertically below the top inset.
            int max_y = min(sx - 6, startX);
            int block_y = getTopInset() + (sx - max_y) / 2;
            scrollPos = pageScroll;
            drawTextBlock(g, palette[0].length + 12 + kW, block_y);
            break;
        }

        default:
            break;
        }
    }

}
