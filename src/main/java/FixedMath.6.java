/*
 * Draws and runs the game's menu screens: a scrolling list menu, a race results table, a track,
 * car and mode selection panel with sliding previews, and a stat upgrade board. All state is
 * static, so every screen reads and writes the same selection, scroll, panel and unlock fields.
 * List scrolling keeps a 16.16 fixed-point position, menuScroll. updateScroll eases it each frame
 * toward menuSelection << 16. The draw and key methods read the remaining gap through getNextFrame
 * to blend the highlight and to hold back confirm keys until the scroll settles.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class FixedMath extends MIDlet
{
	private static int screenId;
	private static Image[] images = new Image[55];
	private static final byte[][] bitmapData = new byte[ 3 ][];
	private static final byte[][] bitmapMasks = new byte[ 3 ][];
	private static String[] strings = null;
	private static int[] slotValues = new int[64];
	private static short[][] shortTables = new short[16][];
	private static int[] tileCounts = { 9, 9, 1, 1, 2, 1, 1, 8, 8, 9 };
	private static int[] tileIndexes = { 12, 12, 13, 6, 4, 4, 11, 10, 10, 9 };
	private static final int[] scratchValues = new int[60];
	private static int scratchCount;
	private static final int[] counts = new int[3];
	private static int selectedIndex = -1;
	private static int pendingIndex;
	private static final int[] resourceIds = { 40, 43, 44, 45 };
	private static int layoutX;
	private static int layoutY;
	private static int layoutZ;
	private static int menuItem;
	private static boolean paused = false;
	private static int activePanel;
	private static int highlightY;
	private static int highlightWidth;
	private static int rowGap;
	/**
	 * Each frame style has three colours, and the code also uses that count, 3, as a pixel offset
	 * around rows and boxes.
	 */
	private static final int[][] frameColors = { { 16742212, 16755302, 10031360 }, { 7551269, 7621423, 2556166 } };
	private static final int[][] pressedFrameColors = { { 10031360, 16733457, 16742178 }, { 2556166, 7875085, 7943697 } };
	private static final int[][] flatFrameColors = { { 16742212, 16755302, 16742212 }, { 7551269, 7621423, 7551269 } };
	private static int animTimer;
	private static int fadeLevel;
	private static int waitTimer;
	private static Random random = new Random();
	private static int[] cellValues = new int[9];
	private static int noticeTimer;
	private static String[] menuLabels;
	private static int[] menuIcons;
	private static int[] menuLinks;
	private static int menuSelection;
	/**
	 * Index of the first visible list row; updateScroll moves it so the scrolling row stays inside
	 * the window.
	 */
	private static int menuTop;
	/**
	 * 16.16 fixed-point list position where 65536 is one row; it equals menuSelection << 16 once
	 * scrolling has settled.
	 */
	private static int menuScroll;
	private static int menuTextTime;
	/**
	 * Two option ids per panel slot, -1 for none; the first index is a panel number from 0 to 8,
	 * the second a key index 0 or 1.
	 */
	private static int[][] panelLinks = new int[9][2];
	/**
	 * Child panel that gets keys before the panel's own links, -1 when there is none.
	 */
	private static int[] panelChildren = new int[9];
	private static String message;
	private static int messageKind;
	private static boolean closeOnSelect;
	/**
	 * Icon tiles read in pairs per result row; the player's row draws from the second half, eight
	 * entries further on.
	 */
	private static final int[] resultIcons = { 10, 10, 10, -1, 9, -1, -1, -1, 8, 8, 8, -1, 5, -1, -1, -1 };
	private static int resultsState;
	private static int[] barItems;
	private static int barCount;
	private static int[] barValues;
	private static int raceType;
	private static int trackIndex;
	/**
	 * In lap races the lap count sits above bit 8 and the number of lit bars, 0 to 3, sits in the
	 * low byte; otherwise each entry is a time.
	 */
	private static int[] raceResults;
	private static int playerRank;
	private static String[] pageTitles;
	private static String[] pageTexts;
	private static int currentPage;
	private static int pageScroll;
	private static int pageScrollTime;
	private static boolean pageScrolls;
	private static int pageFormat;
	private static int[] optionLinks = { 150, 160, 163, 165 };
	private static int[] optionBackLinks = { -1, 161, 164, 166 };
	private static int optionsMenuMode;
	private static boolean[] trackUnlocked;
	private static int previousTrack;
	private static int selectedTrack;
	private static boolean[] modeUnlocked;
	private static int previousMode;
	private static int selectedMode;
	private static boolean[] carUnlocked;
	private static int selectedCar;
	private static boolean allUnlocked;
	private static boolean showRecord;
	/**
	 * 16.16 slide progress for the preview pictures; a change of selection sets it to 65536.
	 */
	private static int trackSlide;
	private static int modeSlide;
	/**
	 * Cost of the next upgrade, indexed by the stat's current level; level 8 is the cap.
	 */
	private static int[] upgradeCosts = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static int[] upgradeLevels;
	private static int statsCar;
	private static int coins;
	private static int carImage;
	private static int selectedStat;
	private static int blinkTimer;
	private static int targetY;
	private static int targetTimer;
	private static int scaleX;
	private static int scaleY;
	private static int translateX;
	private static int translateY;
	public static int keyStates;
	public static int keysPressed;
	public static int keysReleased;
	public static int keyCode;
	protected static int frameCounter;
	private static BitSprite[] racers;
	public static int score;
	public static final byte[] trackValues = { 1, 2, 3, 4, 4, 3, 6, 5, 10 };
	public static final int[] trackColors = { 11175987, 5065020, 11167266, 4605440, 10061909, 8930304, 6052940, 3364181, 11162914 };
	public static int currentLevel;
	protected static int[] params;
	private static int[] statRanges = new int[5];
	/**
	 * Indexed by mode * 9 + track, matching the layout drawStatsPanel uses.
	 */
	private static int[] bestRecords;
	public static int soundVolume;


	private static void drawListMenu( int mode, Graphics graphics, int top )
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
		int previous = wrapValue( menuSelection - getNextFrame(), 0, menuIcons.length );
		String[] labels = menuLabels;
		int first = menuTop;
		int rows = getVisibleRows();
		int current = wrapValue( menuSelection, 0, menuIcons.length );
		int[] links = menuLinks;
		int hasIcon = menuIcons[previous] != -1 ? 1 : 0;

		int activeFont;
		int rowHeight = getFontHeight( activeFont = getFont( 75 ) );
		int font = getFont( 76 );
		// Each visible row takes rowHeight plus 6 pixels, the frame offset above and below it.
		int totalHeight = rows * rowHeight + rows * 6;
		int arrows = ensureTileLoaded( 34 );
		int arrowTextWidth = 212 - 2 * getTileWidth( arrows );
		int[] widths;
		int n = ( widths = new int[labels.length] ).length;
		while ( --n >= 0 )
		{
			// Rows with a side link leave room for the two arrow tiles, so their text is clipped
			// to the narrower width.
			widths[n] = minOf( links != null && links[n] != -1 ? arrowTextWidth : 212, getStringWidth( activeFont, labels[n] ) );
		}
		if ( top == -1 )
		{
			// Passing -1 as top centres the whole list vertically between the top inset and the
			// bottom limit.
			top = getTopInset() + ( getBottomLimit() - totalHeight ) / 2 + frameColors[0].length;
		}
		int previousY = top;
		// Starts below the last row, so a current row outside the visible window places the box
		// off the list.
		int currentY = top + frameColors[0].length + rows * ( rowHeight + frameColors[0].length );
		for ( int row = first; row < first + rows; row++ )
		{
			int index = wrapValue( row, 0, labels.length );
			int color = font;
			if ( index == previous )
			{
				// The previous row gets the active font only when the selection has an icon and no
				// fade is running.
				if ( !isFadeActive() && hasIcon != 0 )
				{
					color = activeFont;
				}
				previousY = top;
			}
			if ( index == current )
			{
				currentY = top;
			}
			int textY = top + frameColors[0].length;
			// Only the previous row gets menuTextTime, so only it animates its text; the others
			// pass -1.
			drawMenuText( graphics, color, labels[index], textY, widths[index], index == previous ? menuTextTime : -1 );
			top = textY + rowHeight;
		}
		// Example: scroll 1.5 rows toward selection 2 gives offset -32768 and blend 32768, half
		// way between the two rows' y.
		int boxY = lerpFixed( previousY, currentY, blend );
		if ( rows == 1 )
		{
			// With one visible row both rows share the same top, so the lower of the two y values
			// is used instead of blending.
			boxY = minOf( previousY, currentY );
		}
		int boxWidth = lerpFixed( widths[previous] + 12, widths[current] + 12, blend );
		highlightY = boxY + rowGap / 2;
		highlightWidth = boxWidth;
		if ( !isFadeActive() )
		{
			// The box is centred on x 120 and is as wide as the blended text width plus 12.
			drawSelectionBox( graphics, 120 - boxWidth / 2, boxY, boxWidth, rowHeight + 2 * frameColors[0].length );
			if ( links != null && links[current] != -1 )
			{
				int arrowY = boxY + ( rowHeight + 2 * frameColors[0].length - getTileHeight( arrows ) ) / 2;
				drawTile( arrows, graphics, 0, 120 - boxWidth / 2 - getTileWidth( arrows ), arrowY );
				drawTile( arrows, graphics, 1, 120 + boxWidth / 2, arrowY );
			}
		}
		int iconId;
		if ( ( iconId = menuIcons[wrapValue( menuSelection, 0, menuIcons.length )] ) != -1 )
		{
			drawIcon( graphics, iconId, 4 );
		}
	}


	private static void handleListKey( int mode, int eventType )
	{
		// Confirm and link actions are taken only once the scroll has settled; up and down moves
		// are taken at any time.
		int eventAction = Clock.getAction( eventType );

		if ( getNextFrame() == 0 )
		{
			if ( eventAction == 16 )
			{
				// Action 16 confirms the current row; action 8 confirms only if the row has a
				// link, and action 4 applies the link id.
				confirmSelection( mode, 0 );
			}
			else if ( menuLinks != null )
			{
				int id = menuLinks[wrapValue( menuSelection, 0, menuIcons.length )];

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
			// The current row's menuIcons entry serves as the option id; any type other than 0
			// applies nothing and returns false.
			applyOption( mode, menuIcons[wrapValue( menuSelection, 0, menuIcons.length )] );
			return true;
		}

		return false;
	}


	// 1 while scrolling down towards the selection, -1 while scrolling up, 0 when settled
	private static int getNextFrame()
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
		if ( getNextFrame() != 0 )
		{
			if ( getNextFrame() == 1 )
			{
				// If the advanced position falls between the target and one step past it, it snaps
				// to the target so it cannot overshoot.
				if ( isBetween( menuScroll += 262144 * Clock.getDelta() / 1000, menuSelection << 16, ( menuSelection << 16 ) + 262144 * Clock.getDelta() / 1000 ) )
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
			else if ( getNextFrame() == -1 )
			{
				if ( isBetween( menuScroll -= 262144 * Clock.getDelta() / 1000, ( menuSelection << 16 ) - 262144 * Clock.getDelta() / 1000, menuSelection << 16 ) )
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
			menuTextTime += Clock.getDelta();
		}
	}


	private static int findStringId( int format, String menu )
	{
		// Clears the new panel, then sets the message with kind 0.
		int id = allocMenu( format );
		setMessage( menu, 0 );
		return id;
	}


	private static int allocMenu( int format )
	{
		// allocMenu resets both links, the child panel and the message, so the caller has to add
		// options after it.
		int panelNo = allocPanel( 2 );
		int[] links = panelLinks[panelNo];
		panelLinks[panelNo][1] = -1;
		links[0] = -1;
		panelChildren[panelNo] = -1;
		message = null;
		closeOnSelect = true;
		// The panel number doubles as an index into cellValues, so it must stay below 9.
		cellValues[panelNo] = format;
		return panelNo;
	}


	private static void setMessage( String text, int kind )
	{
		message = text;
		messageKind = kind;
	}


	private static boolean applySlot( int selection, int key )
	{
		// Keys are dropped during a fade, but the method still returns true, so callers always see
		// the key as taken.
		if ( !isFadeActive() )
		{
			// The child panel gets the key first; only if it does not take it does the panel
			// follow its own link for that key.
			if ( panelChildren[selection] != -1 && pressKey( panelChildren[selection], key ) )
			{
				return true;
			}
			if ( panelLinks[selection][key] != -1 )
			{
				applyOption( selection, panelLinks[selection][key] );
			}
		}

		return true;
	}


	private static void addMenuOption( int selection, int index, int id )
	{
		panelLinks[selection][index] = id;
	}


	private static void setMenuColor( int panel, int child )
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


	private static void drawBackground2( Graphics dc )
	{
		int fontSmall = getFont( 75 );
		int fontSmallActive = getFont( 76 );
		int textHeight = getFontHeight( fontSmall );
		int tileId;
		int i1 = getTileWidth( tileId = ensureTileLoaded( 35 ) );
		int track = trackIndex;
		// Selects the preview for this race, e.g. raceType 1 on track 4 gives 13.
		int diff = raceType * 9 + track;
		int y = getTopInset() + 3;

		if ( resultsState == 0 )
		{
			drawOptionBar( dc, y, barItems, barValues, barCount );
		}

		// Height of the results block: one text row per racer, 6 pixels padding and the frame
		// offset top and bottom.
		int h2 = racers.length * textHeight + 6 + 2 * frameColors[0].length;
		int imgID;
		int imgHeight = getImageHeight( imgID = ensureImageLoaded( 12 + trackIndex / 3 ) );
		int yy;

		// With room for the full track picture it sits a third of the way into the spare space;
		// otherwise a 78-pixel strip is drawn if that fits.
		if ( ( yy = getBottomLimit() + getTopInset() - h2 - y - imgHeight - 2 * frameColors[0].length ) > 0 )
		{
			int j = drawGradientBand( dc, 0, y + yy / 3, 240, 0 );
			drawImage( imgID, dc, 0, j, 20 );
			drawTileRow( dc, false, diff, j, imgHeight, 0, false );
			y = drawFrameSimple( dc, 0, j + imgHeight, 240, 0 );
		}
		else
		{
			int space;
			if ( ( space = getBottomLimit() + getTopInset() - h2 - y - 78 ) > 0 )
			{
				y += space / 3;
				drawTileRow( dc, false, diff, y, 78, 0, true );
				y += 78;
			}
		}

		// Centres the results block in the space left below the picture.
		int rowY = drawGradientBand( dc, 0, y + ( getTopInset() + getBottomLimit() - y - h2 ) / 2, 240, 0 );
		fillRect( dc, 0, rowY, 240, h2 - 2 * frameColors[0].length, 0 );

		int w = getStringWidth( fontSmall, "0. 00:00:00" );

		if ( raceType == 1 )
		{
			w = getStringWidth( fontSmall, "0. LAP 0 " ) + 39;
		}

		int textWidth = w;
		if ( resultsState == 0 )
		{
			// While resultsState is 0 each row also reserves room for two icon tiles to the right
			// of the text.
			w = textWidth + ( i1 << 1 );
		}
		rowY += 3;
		int key = -1;

		for ( int i = 0; i < racers.length; i++ )
		{
			int x = ( 240 - w ) / 2;
			int font = fontSmallActive;
			int x_Shift = 0;

			if ( i == playerRank )
			{
				if ( resultsState != 2 )
				{
					font = fontSmall;
					// The player's row gets the other font and, unless resultsState is 2, takes
					// its icons eight entries further into resultIcons.
					x_Shift = resultIcons.length / 2;
				}
				else
				{
					font = fontSmall;
				}
			}

			int textX = x + getStringWidth( fontSmall, "0. " );
			drawString( font, dc, ( i + 1 ) + ". ", textX, rowY, 24 );

			if ( raceType == 1 )
			{
				drawString( font, dc, "LAP " + ( raceResults[i] >> 8 ), textX, rowY, 20 );
				int barX = x + textWidth + 1;
				int bar = 3;
				// Three 12-pixel bars are drawn right to left, 13 pixels apart; bar n is lit when
				// n is below the low byte, so 0x0502 shows LAP 5 with the two left bars lit.
				while ( --bar >= 0 )
				{
					barX -= 13;
					fillRect( dc, barX, rowY + ( textHeight - 3 ) / 2, 12, 3, bar < ( raceResults[i] & 0xff ) ? 16377897 : 4866605 );
				}
			}
			else if ( raceType == 4 )
			{
				// In race type 4 only the winner's row shows a time; every other row shows
				// strings[92].
				drawString( font, dc, i == 0 ? formatTime( raceResults[i] ) : strings[92], textX, rowY, 20 );
			}
			else
			{
				// A zero or negative result shows dashes in place of a time.
				drawString( font, dc, raceResults[i] > 0 ? formatTime( raceResults[i] ) : "--:--:--", textX, rowY, 20 );
			}

			int x_w = x + ( textWidth + 6 );

			if ( resultsState == 0 )
			{
				// key advances by two per racer, so racer i tests entries 2i and 2i+1 but draws
				// them with the player's shift added.
				if ( resultIcons[++key] != -1 )
				{
					drawTile( tileId, dc, resultIcons[key + x_Shift], x_w, rowY - ( getTileHeight( tileId ) - textHeight ) / 2 );
				}

				int nextX = x_w + i1;

				if ( resultIcons[++key] != -1 )
				{
					drawTile( tileId, dc, resultIcons[key + x_Shift], nextX, rowY - ( getTileHeight( tileId ) - textHeight ) / 2 );
				}
			}

			rowY += textHeight;
		}

		rowY += 3;
		drawFrameSimple( dc, 0, rowY, 240, 0 );
	}


	private static int textWidthSmall( String text )
	{
		// Opens a one-page text panel with format 4 and returns its panel number.
		return createMenu( null, new String[] { text }, 4 );
	}


	private static int textWidthLarge( String text, int kind )
	{
		// Same as textWidthSmall with format 1; kind is not used.
		return createMenu( null, new String[] { text }, 1 );
	}


	private static int createMenu( String[] titles, String[] texts, int format )
	{
		// Titles, texts and format live in shared static fields, so a newer text panel replaces
		// the content of an older one.
		int panelNo = allocPanel( 3 );
		pageTitles = titles;
		pageTexts = texts;
		pageFormat = format;
		return panelNo;
	}


	private static final int length( boolean wide )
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

		pageScrollTime = 0;
		pageScroll = 0;
		int curItemHeight = getFontHeight( getFont( 75 ) );
		int space = getBottomLimit() - 6;
		// Rounds the space down to whole rows: a 300-pixel space with 14-pixel rows gives 294.
		int pageHeight = space - space % curItemHeight;
		String text;
		setWrappedText( text = pageTexts[page], length( false ), pageHeight, pageFormat );

		// text too long for one page: wrap narrower to leave room for the scroll bar
		if ( pageScrolls = getScrollPage() < getScrollRange() )
		{
			setWrappedText( text, length( true ), pageHeight, pageFormat );
		}
	}


	private static void checkUnlocks()
	{
		// Each locked selection steps back to the nearest unlocked entry, so at least one entry of
		// each kind must be unlocked or the search never ends.
		if ( !trackUnlocked[selectedTrack] )
		{
			selectPrevRow( false );
		}

		if ( !carUnlocked[selectedCar] )
		{
			selectPrevCar( false );
		}

		if ( !modeUnlocked[selectedMode] )
		{
			selectPrevStage( false );
		}
	}


	private static void buildOptionsMenu()
	{
		int slot = menuItem;
		// The header shows the current mode and track; locked items show formatRoundLabel in place
		// of their names.
		setMessage( getOptionLabel( selectedMode ) + ": " + getMenuLabel( selectedTrack ), 0 );
		String[] tempMenu1 = {
			strings[93],
			formatText( strings[94], trackUnlocked[selectedTrack] ? getMenuLabel( selectedTrack ) : formatRoundLabel( selectedTrack ) ),
			formatText( strings[95], carUnlocked[selectedCar] ? getLevelName( selectedCar ) : formatRoundLabel( selectedCar ) ),
			formatText( strings[96], modeUnlocked[selectedMode] ? getOptionLabel( selectedMode ) : formatRoundLabel( selectedMode ) )
		};
		int[] links = optionLinks;
		int[] tempSteps1 = resizeIntArray( links, links.length );
		int[] backLinks = optionBackLinks;
		int[] tempTargets1 = resizeIntArray( backLinks, backLinks.length );
		// With a single car unlocked the car row gets no forward or back link, so it cannot be
		// cycled.
		if ( !allUnlocked && countTrue( carUnlocked ) == 1 )
		{
			tempSteps1[2] = -1;
			tempTargets1[2] = -1;
		}
		setItemsAndLinks( tempMenu1, tempSteps1, tempTargets1 );
		if ( !allUnlocked )
		{
			if ( countTrue( trackUnlocked ) == 1 )
			{
				// The track row (160) and mode row (165) are removed entirely when only one of
				// each is unlocked.
				removeItem( 160 );
			}
			if ( countTrue( modeUnlocked ) == 1 )
			{
				removeItem( 165 );
			}
		}
	}


	private static void drawStatsPanel( Graphics dc )
	{
		int i2;
		int i3 = getTileHeight( i2 = ensureTileLoaded( 35 ) );
		int i4 = getTileWidth( i2 );
		int fontSmall = getFont( 75 );
		int track = selectedTrack;
		// Combined index mode * 9 + track, used for the tile row and for bestRecords.
		int i7 = selectedMode * 9 + track;
		int prevTrack = previousTrack;
		int i9 = previousMode * 9 + prevTrack;
		int y = drawGradientBand( dc, 0, getTopInset(), 240, 0 );
		int i12;
		int h = getImageHeight( i12 = ensureImageLoaded( 12 + selectedTrack / 3 ) );
		int i13 = maxOf( 240, getImageWidth( i12 ) );
		boolean currentLocked = !trackUnlocked[selectedTrack];
		boolean previousLocked = !trackUnlocked[previousTrack];
		int i11 = 0;
		// Tracks share a picture per group of three, so the picture slides only when the group
		// changes or either track is locked: track 2 to 4 slides, 3 to 5 does not.
		if ( currentLocked || previousLocked || i7 % 9 / 3 != i9 % 9 / 3 )
		{
			i11 = lerpFixed( 0, -i13, trackSlide );
		}
		int i10k = lerpFixed( 0, -i13, modeSlide );
		drawResultScreen( dc, currentLocked ? 0 : -1, i7, y, h, i11 );
		// The outgoing view is drawn one width plus 2 pixels beside the incoming one, with the
		// 2-pixel black strips between them.
		drawResultScreen( dc, previousLocked ? 0 : -1, i9, y, h, i11 + ( i11 < 0 ? i13 + 2 : -i13 - 2 ) );
		fillRect( dc, i11 - 2, y, 2, h, 0 );
		fillRect( dc, i11 + i13, y, 2, h, 0 );
		drawTileRow( dc, currentLocked, i7, y, h, i10k, false );
		drawTileRow( dc, previousLocked, i9, y, h, i10k + ( i10k < 0 ? i13 + 2 : -i13 - 2 ), false );
		int textY = drawFrameSimple( dc, 0, y + h, 240, 0 );
		textY += 3;

		if ( showRecord )
		{
			int rh2 = maxOf( getFontHeight( fontSmall ), i3 );
			if ( !currentLocked )
			{
				int vv = bestRecords[i7];
				// In mode 1 the record packs laps as value / 4 and lit bars as value % 4, e.g. 14
				// shows LAP 3 with two bars lit.
				if ( i7 / 9 == 1 )
				{
					int sw = getStringWidth( fontSmall, "LAP 0 " ) + 39;
					int sx = ( 240 - sw ) / 2;
					drawString( fontSmall, dc, "LAP " + ( vv / 4 ), sx, textY + rh2 / 2, 6 );
					int barX = sx + ( sw + 1 );
					int bar = 3;
					while ( --bar >= 0 )
					{
						barX -= 13;
						fillRect( dc, barX, textY + ( rh2 - 3 ) / 2, 12, 3, bar < vv % 4 ? 16377897 : 4866605 );
					}
				}
				else
				{
					// Centres the tile and a time string of the same width as formatTime(0).
					int x_1 = ( 240 - i4 - 6 - getStringWidth( fontSmall, formatTime( 0 ) ) ) / 2;
					drawTile( i2, dc, 7, x_1, textY + ( rh2 - i3 ) / 2 );
					drawString( fontSmall, dc, formatTime( vv ), x_1 + i4 + 6, textY + rh2 / 2, 6 );
				}
			}
			textY += rh2 + 3;
		}

		int listTop;
		// Centres the list in the space below the record line.
		int listY = ( listTop = textY + frameColors[0].length ) + ( getBottomLimit() - ( listTop - getTopInset() ) - getVisibleRows() * ( getFontHeight( fontSmall ) + frameColors[0].length ) ) / 2;
		drawListMenu( optionsMenuMode, dc, listY );
	}


	private static final void selectPrevRow( boolean ignoreLock )
	{
		previousTrack = selectedTrack;
		previousMode = selectedMode;

		// Both slides restart at 65536 and previousTrack and previousMode are kept so
		// drawStatsPanel can slide from the old view.
		trackSlide = 65536;
		modeSlide = 65536;

		do
		{
			// Wraps over 9 tracks, e.g. 0 steps to 8; ignoreLock true stops after one step.
			selectedTrack = wrapValue( selectedTrack - 1, 0, 9 );
		}
		while ( !trackUnlocked[selectedTrack] && !ignoreLock );
	}

	private static final void selectPrevCar( boolean ignoreLock )
	{
		do
		{
			// Wraps over 3 cars; no slide is started.
			selectedCar = wrapValue( selectedCar - 1, 0, 3 );
		}
		while ( !carUnlocked[selectedCar] && !ignoreLock );
	}

	private static final void selectPrevStage( boolean ignoreLock )
	{
		previousMode = selectedMode;
		previousTrack = selectedTrack;

		// Only the mode slide restarts, so the track picture stays put while the tile row slides.
		modeSlide = 65536;

		do
		{
			// Wraps over 5 modes.
			selectedMode = wrapValue( selectedMode - 1, 0, 5 );
		}
		while ( !modeUnlocked[selectedMode] && !ignoreLock );
	}

	private static void setCheerIndex( int stat )
	{
		// Limits the selection to the five stat bars, e.g. -1 gives 0 and 7 gives 4.
		selectedStat = clampValue( stat, 0, 4 );
	}


	private static void drawScoreBoard( Graphics dc )
	{
		int fontSmall;
		int fontHeight = getFontHeight( fontSmall = getFont( 75 ) );
		int tileId;
		int tileHeight = getTileHeight( tileId = ensureTileLoaded( 35 ) );
		int tW = getTileWidth( tileId );
		int i5;
		int i9 = getImageWidth( i5 = ensureImageLoaded( 7 ) );
		int i7;
		int i10 = getTileWidth( i7 = ensureTileLoaded( 34 ) );
		int i10h = getTileHeight( i7 );
		int showCar = 1;
		int h2 = minOf( fontHeight, tileHeight );
		int car = carImage;
		int desiredH;

		// without room for the car picture the board is drawn without it
		if ( ( desiredH = 3 + ( tileHeight << 1 ) + 89 + 24 + 6 + h2 + ( i10h << 1 ) ) >= getBottomLimit() )
		{
			desiredH -= 89;
			showCar = 0;
		}

		// Spare height goes to the bars and is rounded down to a multiple of 3, the height of one
		// bar segment.
		int ySpace = maxOf( 0, ( getBottomLimit() - desiredH ) / 3 * 3 );
		int by = getTopInset() + ( getBottomLimit() - ( desiredH + ySpace ) ) / 2 + 3;

		int i1k = tW + 18 + getStringWidth( fontSmall, "000" );
		int i1kx = 232 - i1k;
		drawTile( tileId, dc, 8, i1kx + 6, by );
		// Coin count is right-aligned in a box at the top right whose width fits a tile and three
		// digits.
		drawString( fontSmall, dc, Integer.toString( coins ), i1kx + i1k - 6, by + tileHeight / 2, 10 );
		drawBox( dc, i1kx, by, i1k, tileHeight, 1 );

		if ( showCar != 0 )
		{
			by += tileHeight;
			drawImage( car, dc, 120, by + ( 89 - getImageHeight( car ) ) / 2, 17 );
			by += 89;
		}

		int barTop = by + ( h2 + i10h );
		int x_c;
		// Five columns with equal gaps of (240 - 5 tile widths) / 7; the first starts 8 pixels
		// past one gap.
		int i10w = ( x_c = ( 240 - tW * 5 ) / 7 ) + 8;

		for ( int i = 0; i < 5; i++ )
		{
			// Base bar height scales the car's stat over its range, e.g. ySpace 60, stat 5 above
			// minimum, range 10 gives 30 pixels, 10 segments.
			int v1 = ySpace * ( BitSprite.carStats[statsCar][i] - BitSprite.minStats[i] ) / statRanges[i];
			int v1v = v1 - v1 % 3;
			int xx2 = i10w + ( tW - i9 ) / 2;
			int barHeight = v1v + 24 + 6;
			int y = barTop + ySpace + 24 + 6 - barHeight;
			int filled = upgradeLevels[i];

			// the next affordable upgrade blinks on the selected bar
			if ( i == selectedStat && filled < 8 && coins >= upgradeCosts[filled] && blinkTimer % 500 < 250 )
			{
				// The added segment shows for 250 ms of every 500 ms, only when the next level is
				// affordable.
				filled++;
			}

			// Segments fill from the top: 8 - filled empty ones, then filled ones, then the base
			// ones, 24 + v1v pixels in all inside the 5-pixel caps.
			int segmentY = y + 3;
			int q = 8 - filled;
			while ( --q >= 0 )
			{
				drawImageRegion( i5, dc, 0, 13, i9, 3, xx2, segmentY, 20 );
				segmentY += 3;
			}
			q = filled;
			while ( --q >= 0 )
			{
				drawImageRegion( i5, dc, 0, 10, i9, 3, xx2, segmentY, 20 );
				segmentY += 3;
			}
			q = v1v / 3;
			while ( --q >= 0 )
			{
				drawImageRegion( i5, dc, 0, 16, i9, 3, xx2, segmentY, 20 );
				segmentY += 3;
			}

			int top = y;
			drawImageRegion( i5, dc, 0, 0, i9, 5, xx2, y, 20 );
			y += 5;
			// Side lines span the bar less its two 5-pixel caps, so caps and sides make up
			// barHeight exactly.
			int sideHeight = barHeight - 10;
			fillRect( dc, xx2, y, 2, sideHeight, 3355443 );
			fillRect( dc, xx2 + i9 - 2, y, 2, sideHeight, 3355443 );
			int bottomY = y + sideHeight;
			drawImageRegion( i5, dc, 0, 5, i9, 5, xx2, bottomY, 20 );
			bottomY += 8;
			drawTile( tileId, dc, i, i10w, bottomY + i10h );

			if ( i == selectedStat )
			{
				String out = "-";
				if ( upgradeLevels[i] < 8 )
				{
					// Shows the next upgrade's cost, or "-" once the stat reaches level 8.
					out = "+" + upgradeCosts[upgradeLevels[i]];
				}
				drawTile( tileId, dc, 5, i10w + tW / 2, top - i10h - ( h2 + tileHeight ) / 2 );
				drawString( fontSmall, dc, out, i10w + tW / 2, top - i10h - ( h2 + fontHeight ) / 2, 24 );
				drawSelectionBox( dc, xx2 - 1, top, i9 + 2, barHeight );
				if ( upgradeLevels[i] < 8 && coins >= upgradeCosts[upgradeLevels[i]] )
				{
					// The up arrow shows only when an upgrade is possible and affordable; the down
					// arrow only above level 0.
					drawTile( i7, dc, 2, i10w + ( tW - i10 ) / 2, top - i10h );
				}
				if ( upgradeLevels[i] > 0 )
				{
					drawTile( i7, dc, 3, i10w + ( tW - i10 ) / 2, bottomY );
				}
			}

			i10w += tW + x_c;
		}
	}


	public static final void setTargetY( int height )
	{
		targetY = height;
		// Each new target restarts the timer at 1000.
		targetTimer = 1000;
	}


	// fills the transformed rectangle in yellow
	private static final void drawHighlight( Graphics g, int x, int y, int width, int height )
	{
		// Corners go through the 16.16 scale and translation and are shifted back to pixels; size
		// is far corner minus near corner, so it follows the scale.
		int x0 = mulFixed( scaleX, x ) + mulFixed( 0, y ) + translateX >> 16;
		int y0 = mulFixed( 0, x ) + mulFixed( scaleY, y ) + translateY >> 16;
		fillRect( g, x0, y0, ( mulFixed( scaleX, x + width ) + mulFixed( 0, y + height ) + translateX >> 16 ) - x0,
		 ( mulFixed( 0, x + width ) + mulFixed( scaleY, y + height ) + translateY >> 16 ) - y0, 16776960 );
	}
}
