/*
 * Holds the shared static state of a racing game together with helpers that load resources and
 * track data, keep entity lists, rank racers and apply race rules. Track readers fill flat int
 * arrays for polygons, edges, boxes and regions, keeping only the levels whose channelMuted flag
 * is set. buildCollisionGrid then buckets the edge records into overlapping grid windows, which
 * getCellShapes looks up. startRace resets timers and ordering; completeLap, sortRacers and
 * finishRacer then advance laps, ranks and gameState. Positions are mostly 16.16 fixed point and
 * become screen pixels through multiplying by 24 and shifting right by 16.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class FixedMath extends MIDlet
{
	private static int state;
	private static String[] strings = null;
	private static int[][] cachedArrays = new int[16][];
	private static int[] cachedSizes = new int[16];
	private static int[] rangeStart = {9, 9, 1, 1, 2, 1, 1, 8, 8, 9};
	private static int[] rangeEnd = {12, 12, 13, 6, 4, 4, 11, 10, 10, 9};
	private static final int[] workBuffer = new int[60];
	private static final int[] codeTable = {20, 21, 2, 3, 4, 230, 5};
	private static final int[] eventCodes = {40, 43, 44, 45};
	private static int selection;
	private static int menuIndex;
	private static int menuTop;
	private static int menuCount;
	private static int menuScroll;
	private static int menuTimer;
	private static byte[] soundData;
	private static byte[] musicData;
	private static Random random = new Random();
	private static final int[] trackRecords = new int[9];
	private static int bestScore;
	public static int screenWidth;
	public static int screenHeight;
	public static int tick;
	private static int cameraX;
	private static int cameraY;
	private static Entity[] effects;
	/**
	 * Live entries occupy indices 0 to activeCount-1 in no fixed order, because removal moves the
	 * last entry into the gap.
	 */
	private static Entity[] activeSprites2;
	private static int activeCount;
	private static Entity[] dynamicObjs;
	private static Entity[] deadSprites;
	private static Entity[] bulletSprites;
	private static int bulletCount;
	/**
	 * Sixteen-slot ring of markers, with markerAges, markerX and markerY sharing the same slot
	 * index, markerIndex.
	 */
	private static byte[] markerTypes;
	private static final byte[] markerAges = new byte[16];
	private static final short[] markerX = new short[16];
	private static final short[] markerY = new short[16];
	private static int markerIndex;
	/**
	 * Bit mask per track in which bit n allows mode n: 7 allows modes 0 to 2, 5 allows 0 and 2, 3
	 * allows 0 and 1, and 6 allows 1 and 2.
	 */
	private static byte[] trackModes = {7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 6, 6, 3, 6, 6, 3, 6, 6, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
	public static int raceMode;
	private static int trackIndex;
	public static int lapCount;
	/**
	 * Encodes mode * 9 + track, so race / 9 recovers the mode in the stat helpers.
	 */
	protected static int raceId;
	private static Entity[] racers;
	private static int playerIndex;
	private static int phase;
	/**
	 * Permutation of racer indices; after sortRacers, order[0] is the leading racer.
	 */
	private static int[] order;
	public static int gameState;
	private static int stateTicks;
	public static int raceTime;
	private static int pauseTime;
	private static int lastLapTime;
	private static int bestLapTime = -1;
	private static int checkpointTime;
	private static int penaltyTime;
	private static int languageIndex;
	private static boolean soundOn;
	public static final byte[] bitTable = {1, 2, 3, 4, 4, 3, 6, 5, 10};
	public static final int[] colorTable = {11175987, 5065020, 11167266, 4605440, 10061909, 8930304, 6052940, 3364181, 11162914};
	private static int mapWidth;
	private static int mapHeight;
	private static byte[] mapData;
	private static byte[] tileFlags;
	private static short[] sampleShorts;
	private static int[] channelLevels = new int[3];
	/**
	 * A true entry makes the track readers keep that level's records; false levels are skipped in
	 * the stream.
	 */
	private static boolean[] channelMuted = new boolean[3];
	private static int[][] channelMatrix;
	private static byte[] channelBytes;
	private static int[] channelTimers;
	private static int regionCount;
	/**
	 * Seven ints per region; entries 5 and 6 are the percentages used by regionStat.
	 */
	private static int[] regionData;
	public static int elapsed;
	private static byte[] hashKeys;
	private static int[] hashValues;
	private static int[] altHashValues;
	public static int optionCount;
	private static int frameCount;
	private static short[] frameData;
	protected static int[] boxData;
	protected static int[] bestTimes2;
	/**
	 * Five ints per record: two segment endpoints, then the value regionAt returns.
	 */
	private static int[] polyData;
	/**
	 * For each grid cell, the indices of the edge records in bestTimes2 that touch that cell's
	 * window.
	 */
	private static short[][] cellShapes;
	private static int cellCols;
	private static int cellRows;
	private static int statMode;
	private static int pathPosition;
	private static short[] pathPoints;
	public static int selectedItem;

	public static final void applyEffects(Entity entity, int[] out)
	{
		// Each effect's interact result is handed to entity.receive, from the last effect to the
		// first, and the same out array goes to every call.
		int index = effects.length;
		while (--index >= 0) {
			entity.receive(effects[index].interact(entity, out));
		}
	}

	private static void addActive(Entity entity)
	{
		// When the array is full it is replaced by resize with capacity max(2 * length, 16), so 0
		// slots become 16 and 16 become 32.
		if (activeCount >= activeSprites2.length) {
			activeSprites2 = resize(activeSprites2, maxOf(2 * activeSprites2.length, 16));
		}
		activeSprites2[activeCount++] = entity;
	}

	public static final void removeBullet(Entity entity)
	{
		// Removes only the first match found from the end by moving the last live bullet into its
		// slot; if the entity is absent, nothing changes.
		int index = bulletCount;
		while (--index >= 0) {
			if (bulletSprites[index] == entity) {
				bulletSprites[index] = bulletSprites[--bulletCount];
				break;
			}
		}
	}

	public static final void removeActive(Entity entity)
	{
		int index = activeCount;
		while (--index >= 0) {
			if (activeSprites2[index] == entity) {
				activeSprites2[index] = activeSprites2[--activeCount];
				break;
			}
		}
	}

	public static boolean isOnScreen(Entity entity)
	{
		int left = entity.x;
		int top = entity.y;
		// these kinds are positioned by their centre
		if (entity.kind == 255 || entity.kind == 224 && entity.index < 11) {
			left -= entity.width / 2;
			top -= entity.height / 2;
		}
		// Tests the entity's box against a rectangle of fixed size whose corner is the camera
		// position.
		return rectsOverlap(cameraX, cameraY, 786432, 1004885, left, top, entity.width, entity.height);
	}

	public static final void addMarker(byte type, int x, int y, int anchor)
	{
		// Offsets are based on the pixel size of sprite 41.
		int size = spriteSize(spriteFor(41));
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
		markerTypes[markerIndex] = type;
		// A 16.16 world coordinate becomes pixels here; x = 65536 gives 24. Anchor bit 8 shifts
		// left by the full sprite size, and bit 1 shifts left by half.
		int screenX = x * 24 >> 16;
		if ((anchor & 8) != 0) {
			screenX = (short) (screenX - size);
		} else if ((anchor & 1) != 0) {
			screenX = (short) (screenX - size / 2);
		}
		markerX[markerIndex] = (short) screenX;
		// The vertical anchor works the same way, with bit 0x20 shifting by the full size and bit
		// 2 by half.
		int screenY = y * 24 >> 16;
		if ((anchor & 0x20) != 0) {
			screenY = (short) (screenY - size);
		} else if ((anchor & 2) != 0) {
			screenY = (short) (screenY - size / 2);
		}
		markerY[markerIndex] = (short) screenY;
		// The sixteenth marker after this one overwrites this slot.
		markerAges[markerIndex] = 0;
		// markers are kept in a ring buffer of 16
		markerIndex = (markerIndex + 1) % 16;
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
		int progress = (pathPosition << 16) / pathPoints.length;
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
		return interpolate(start + 100, end + 100, progress);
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
			// statPercents holds two percentages per race: even slots for mode 0 and odd slots
			// otherwise. A base of 120 at 90 percent gives 108.
			return scaledStat(race, statIndex) * statPercents[race << 1] / 100;
		}
		return baseStat(race, statIndex) * statPercents[(race << 1) + 1] / 100;
	}

	public static final int trackStat(int race, int statIndex)
	{
		return trackStat(race, statIndex, statMode);
	}

	private static void startRace(int track, int mode, Entity[] entries)
	{
		raceId = mode * 9 + track;
		raceMode = mode;
		trackIndex = track;
		int index = entries.length;
		// The search runs from the end, so the highest-indexed player wins; if no entry is a
		// player, playerIndex keeps its previous value.
		while (--index >= 0) {
			if (entries[index].isPlayer()) {
				playerIndex = index;
				break;
			}
		}
		// A new array, but it holds the same Entity objects as entries.
		racers = new Entity[entries.length];
		int copyIndex = entries.length;
		while (--copyIndex >= 0) {
			racers[copyIndex] = entries[copyIndex];
		}
		raceTime = 0;
		pauseTime = 0;
		// Starts as the identity permutation until sortRacers reorders it.
		order = new int[entries.length];
		int orderIndex = entries.length;
		while (--orderIndex >= 0) {
			order[orderIndex] = orderIndex;
		}
		lastLapTime = 0;
		bestLapTime = 0;
		penaltyTime = 0;
		checkpointTime = 0;
		phase = -1;
	}

	private static final void setGameState(int newState)
	{
		gameState = newState;
		stateTicks = 0;
	}

	private static void setPhase(int newPhase)
	{
		phase = newPhase;
		System.currentTimeMillis();
	}

	private static boolean isAdvancedMode()
	{
		if (statMode >= 2) {
			return true;
		}
		return false;
	}

	public static final void finishRacer(Entity racer)
	{
		// The finish time is the race clock at this moment; only the player's finish moves the
		// game to state 6.
		racer.finishTime = raceTime;
		if (racer.controller.isPlayer()) {
			setGameState(6);
		}
	}

	public static final void sortRacers()
	{
		// For each position from the back, the racer that is ahead is swapped into that slot, so
		// order[outer] ends up as the best of positions outer to the end. Ties are never swapped.
		int outer = racers.length;
		while (--outer >= 0) {
			int inner = racers.length;
			while (--inner >= outer) {
				Entity first = racers[order[inner]].stats;
				Entity second = racers[order[outer]].stats;
				// more laps, then a later checkpoint, then less distance left ranks ahead
				boolean ahead = first.lap == second.lap
						? first.checkpoint == second.checkpoint
								? first.distance < second.distance
								: first.checkpoint > second.checkpoint
						: first.lap > second.lap;
				if (ahead) {
					int swap = order[inner];
					order[inner] = order[outer];
					order[outer] = swap;
				}
			}
		}
		// Rank is the position in order, so the leader gets rank 0.
		int rank = racers.length;
		while (--rank >= 0) {
			racers[order[rank]].stats.rank = rank;
		}
	}

	private static Entity playerStats()
	{
		return racers[playerIndex].stats;
	}

	public static final void completeLap(Entity racer)
	{
		// Mode 1 only counts laps, with no stopping, messages or knockout.
		if (raceMode == 1) {
			racer.lap++;
			return;
		}
		// Reaching lapCount stops the racer's controller; otherwise the player sees 6 minus the
		// new lap count.
		if (++racer.lap == lapCount) {
			racer.controller.stop();
		} else if (racer.controller.isPlayer() && raceMode != 4) {
			showLapsLeft(6 - racer.lap);
		}
		// knockout mode: retire the racers left one lap behind
		if (raceMode == 4) {
			// Counts racers still short of the lap just completed. With four racers, the check
			// passes only when the third racer reaches lap 1, leaving one behind, who is retired.
			int behind = 0;
			int index = racers.length;
			while (--index >= 0) {
				if (racers[index].stats.lap < racer.lap) {
					behind++;
				}
			}
			if (behind == racer.lap) {
				int retireIndex = racers.length;
				while (--retireIndex >= 0) {
					if (racers[retireIndex].stats.lap == racer.lap - 1) {
						racers[retireIndex].stop();
						// A retired player gets message 67, and continue skips hiding it; other
						// racers get message 68 with their name and are hidden.
						if (racers[retireIndex].isPlayer()) {
							showMessage(3000, strings[67]);
							continue;
						}
						showMessage(3000, formatText(strings[68], Entity.nameOf(racers[retireIndex].stats.index)));
						racers[retireIndex].stats.running = false;
						racers[retireIndex].stats.visible = false;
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
            dos.writeBoolean(soundOn);
            dos.close();
            byte[] bs = byteAOS.toByteArray();
            // Record ids start at 1, so an existing store has its first record overwritten;
            // otherwise the record is added.
            if ((recordStore = RecordStore.openRecordStore(
            		"SettingsStore", true)).getNumRecords() >= 1) 
            {
                recordStore.setRecord(1, bs, 0, bs.length);
            } 
            else
                recordStore.addRecord(bs, 0, bs.length);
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
		// regionAt, getCellShapes or regionStat use it.
		mapData = null;
		tileFlags = null;
		sampleShorts = null;
		channelMatrix = null;
		channelBytes = null;
		channelTimers = null;
		regionData = null;
		hashKeys = null;
		hashValues = null;
		altHashValues = null;
		frameData = null;
		boxData = null;
		bestTimes2 = null;
		polyData = null;
		activeSprites2 = null;
		dynamicObjs = null;
		effects = null;
		deadSprites = null;
		bulletSprites = null;
	}

	private static final void readHashTable(DataInputStream stream) throws IOException
	{
		// Each entry is one byte plus two unsigned shorts; after them come optionCount and one
		// further short that is read and discarded.
		int count = stream.readUnsignedByte();
		hashKeys = new byte[count];
		hashValues = new int[count];
		altHashValues = new int[count];
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				hashKeys[i] = stream.readByte();
				hashValues[i] = stream.readUnsignedShort();
				altHashValues[i] = stream.readUnsignedShort();
			}
			optionCount = stream.readUnsignedShort();
			stream.readUnsignedShort();
			return;
		}
		// With zero entries no trailing shorts are read.
		optionCount = 0;
	}

	private static final void readFrames(DataInputStream stream) throws IOException
	{
		// Five shorts per frame; the scaled ints are truncated to short.
		frameCount = stream.readUnsignedByte();
		int total = frameCount * 5;
		frameData = new short[total];
		for (int i = 0; i < total; i++) {
			// the first value of each record is a byte, the others are scaled ints
			frameData[i] = (short) (i % 5 == 0 ? stream.readUnsignedByte() : stream.readInt() * 24 >> 16);
		}
	}

	public static final int regionAt(int x, int y, int z)
	{
		int pos = -1;
		// pos always points one before the next record, and left-to-right argument order supplies
		// x1, y1, x2 and y2. The first record within 30976 of the point returns its fifth value;
		// -1 means none matched.
		int count = polyData.length / 5;
		while (--count >= 0) {
			if (nearSegment(polyData[++pos], polyData[++pos], polyData[++pos], polyData[++pos], x, y, 30976)) {
				return polyData[++pos];
			}
			// Steps over the unused fifth value of a record that did not match.
			pos++;
		}
		return -1;
	}

	private static final void readPolyData(DataInputStream stream) throws IOException
	{
		// The three header counts are records per level; each byte shifted left by 15 is half a
		// unit in 16.16, so 3 becomes 98304.
		int[] counts = {stream.readUnsignedByte(), stream.readUnsignedByte(), stream.readUnsignedByte()};
		int total = 0;
		for (int level = 0; level < 3; level++) {
			if (channelMuted[level]) {
				total += counts[level];
			}
		}
		polyData = new int[total * 5];
		int pos = -1;
		for (int level = 0; level < 3; level++) {
			if (channelMuted[level]) {
				int remaining = counts[level];
				while (--remaining >= 0) {
					polyData[++pos] = stream.readUnsignedByte() << 15;
					polyData[++pos] = mapToVisibleRow(stream.readUnsignedByte() << 15);
					polyData[++pos] = stream.readUnsignedByte() << 15;
					polyData[++pos] = mapToVisibleRow(stream.readUnsignedByte() << 15);
					// The first half of each level's records gets 0 and the rest get 1: with 5
					// records, the first three get 0 because 5 / 2 is 2.
					polyData[++pos] = remaining >= counts[level] / 2 ? 0 : 1;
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
			if (channelMuted[level]) {
				total += counts[level];
			}
		}
		// Seven ints per edge, with room for four records beyond those read; nothing here writes
		// those four.
		bestTimes2 = new int[(total + 4) * 7];
		int pos = -1;
		int shift = 0;
		for (int level = 0; level < 3; level++) {
			if (channelMuted[level]) {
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
				// channelLevels value.
				shift += channelLevels[level];
				stream.skipBytes(5 * counts[level]);
			}
		}
	}

	private static void buildCollisionGrid()
    {
        int[] polyBuf = bestTimes2;
        // Each cell step is 4 << 16, one column or row per four map units.
        int cellSize = 262144;
        if (((cellCols = mapWidth / 4) << 2) + 4 < mapWidth)
        {
            cellCols++;
        }
        if (((cellRows = mapHeight / 4) << 2) + 4 < mapHeight) {
            cellRows++;
        }
        cellShapes = new short[cellCols * cellRows][];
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
                int pos = polyBuf.length;
                short[] hits = new short[pos / 7];
                int hitCount = 0;
                int polyIndex = pos / 7;
                while (--polyIndex >= 0)
                {
                	// each edge record is x1, y1, x2, y2, normal x, normal y, flags
                	pos -= 4;
                	int y2 = polyBuf[pos];
                	int x2 = polyBuf[--pos];
                	int y1 = polyBuf[--pos];
                	int x1 = polyBuf[--pos];
                    int size = cellSize << 1;
                    int top = rowY - cellSize;
                    int left = colX - cellSize;
                    // Bounding boxes are compared first; an edge is kept if either endpoint lies
                    // in the window or it crosses one of the window's four sides.
                    if (rectsOverlap(left, top, size, size, 
                            minOf(x1, x2), minOf(y1, y2), 
                            absValue(x2 - x1), absValue(y2 - y1)))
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
                cellShapes[cell] = new short[hitCount];
                System.arraycopy(hits, 0, cellShapes[cell], 0, hitCount);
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
        return cellShapes[cell];
    }

	private static int addEdge(int x1, int y1, int x2, int y2, int flags, int pos)
	{
		bestTimes2[++pos] = x1;
		bestTimes2[++pos] = y1;
		bestTimes2[++pos] = x2;
		bestTimes2[++pos] = y2;
		// unit normal of the edge in 16.16 fixed point
		int[] normal = {y1 - y2, x2 - x1};
		int normalX = normal[0];
		int normalY = normal[1];
		// The squared length is shifted right by 16 so that fixedSqrt gets a 16.16 value.
		int length = fixedSqrt((int) ((long) normalX * normalX + (long) normalY * normalY >> 16));
		normal[0] = (int) (((long) normal[0] << 16) / length);
		normal[1] = (int) (((long) normal[1] << 16) / length);
		bestTimes2[++pos] = normal[0];
		bestTimes2[++pos] = normal[1];
		bestTimes2[++pos] = flags;
		return pos;
	}

	private static final void readBoxes(DataInputStream stream) throws IOException
	{
		int[] counts = {stream.readUnsignedByte(), stream.readUnsignedByte(), stream.readUnsignedByte()};
		int total = 0;
		int level = 3;
		while (--level >= 0) {
			if (channelMuted[level]) {
				total += counts[level];
			}
		}
		boxData = new int[total << 2];
		int pos = -1;
		for (int levelIndex = 0; levelIndex < 3; levelIndex++) {
			if (channelMuted[levelIndex]) {
				int remaining = counts[levelIndex];
				while (--remaining >= 0) {
					// Four ints per box, each a half-unit value scaled to pixels; the second is
					// raised by 9 and the fourth has 19 added.
					boxData[++pos] = (stream.readUnsignedByte() << 15) * 24 >> 16;
					boxData[++pos] = (mapToVisibleRow(stream.readUnsignedByte() << 15) * 24 >> 16) - 9;
					boxData[++pos] = (stream.readUnsignedByte() << 15) * 24 >> 16;
					boxData[++pos] = 19 + ((stream.readUnsignedByte() << 15) * 24 >> 16);
				}
			} else {
				stream.skipBytes(4 * counts[levelIndex]);
			}
		}
	}

	private static final void readRegions(DataInputStream stream) throws IOException
	{
		// Seven values per region: a byte whose largest value is kept in elapsed, four half-unit
		// coordinates, then two percentages. elapsed stays 0 when there are no regions.
		regionCount = stream.readUnsignedByte();
		elapsed = 0;
		regionData = new int[regionCount * 7];
		int pos = -1;
		int remaining = regionCount;
		while (--remaining >= 0) {
			regionData[++pos] = stream.readUnsignedByte();
			if (regionData[pos] > elapsed) {
				elapsed = regionData[pos];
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
		if (statMode == 0) {
			// Same formula as trackStat, but the percentage comes from the region record and the
			// race is the current raceId.
			return scaledStat(race, statIndex) * regionData[region * 7 + 5] / 100;
		}
		return baseStat(race, statIndex) * regionData[region * 7 + 6] / 100;
	}

}
