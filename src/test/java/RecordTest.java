/*
 * Checks that the tournament record is saved and read back. Every field of the record is written
 * with a known value, then saved with saveTournament, wiped with initGameState, and reloaded
 * through handleCommand(1) and again after a restart. One phone is shared by the whole class and
 * brought back to the main menu before each test. The second test replaces record 1 with a
 * truncated stream and expects defaults rather than a partly read record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The tournament record ("TournamentStore", saveTournament), read back by the start-up command 1
 * (handleCommand(1)).
 */
public class RecordTest {

    private static Phone phone;

    @Before
    public void mainMenu() throws Exception {
        // The helper gets the phone left by the previous test, which is null before the first one.
        phone = Phone.onMainMenu(phone);
    }

    @AfterClass
    public static void quit() throws Exception {
        phone.quit();
        phone = null;
    }

    /**
     * The array lengths match racePlaces (27) and trackRecords (45), which the record stores in
     * full.
     */
    private static final int[] CELLS = new int[27], WINS = new int[45];

    static {
        for (int i = 0; i < 27; i++) {
            // i % 6 - 1 cycles through -1 to 4. For example, i=0 gives -1, i=5 gives 4 and i=6
            // gives -1 again, so a value read into the wrong cell shows up.
            CELLS[i] = i % 6 - 1;
        }
        for (int i = 0; i < 45; i++) {
            // Every value is distinct, from 1000 up to 1000 + 37 * 44 = 2628, so any shift in the
            // read order fails the comparison.
            WINS[i] = 1000 + 37 * i;
        }
    }

    private void assertTournament() throws Exception {
        assertArrayEquals(CELLS, phone.ints("racePlaces"));
        assertArrayEquals(WINS, phone.ints("trackRecords"));
        assertArrayEquals(new int[] {5, 7}, phone.ints("raceSelections"));
        assertArrayEquals(new int[] {31, 60}, phone.ints("upgradePoints"));
        assertArrayEquals(new int[][] {{1, 2, 3, 4, 5}, {8, 7, 6, 5, 4}}, (int[][]) phone.read("playerUpgrades"));
        assertArrayEquals(new int[] {3, 1}, phone.ints("playerModels"));
        assertArrayEquals(new int[] {2, 0}, phone.ints("playerColors"));
        assertEquals(6, phone.number("savedQuickTrack"));
        assertEquals(2, phone.number("savedQuickMode"));
        assertEquals(1, phone.number("savedQuickWeather"));
    }

    @Test
    public void tournamentRecordReadsBackEveryFieldInItsPlace() throws Exception {
        // The clones keep the arrays given to the game separate from the expected constants.
        phone.write("racePlaces", CELLS.clone());
        phone.write("trackRecords", WINS.clone());
        phone.write("raceSelections", new int[] {5, 7});
        phone.write("upgradePoints", new int[] {31, 60});
        phone.write("playerUpgrades", new int[][] {{1, 2, 3, 4, 5}, {8, 7, 6, 5, 4}});
        phone.write("playerModels", new int[] {3, 1});
        phone.write("playerColors", new int[] {2, 0});
        phone.write("savedQuickTrack", 6);
        phone.write("savedQuickMode", 2);
        phone.write("savedQuickWeather", 1);
        // Saved twice: a save replaces the record, which must stay record 1.
        phone.call("saveTournament");
        phone.call("saveTournament");
        phone.call("initGameState");
        // CELLS[3] is 3 % 6 - 1 = 2, so -1 here proves initGameState cleared the fields before the
        // reload.
        assertEquals(-1, phone.ints("racePlaces")[3]);
        phone.call("handleCommand", 1);
        assertTournament();
        // The second check runs after a restart, which loads the record through the start-up path
        // instead of a direct call.
        phone.quit();

        phone = Phone.start();
        phone.waitForMenu(0);
        assertTournament();
    }

    @Test
    public void aShortTournamentRecordGivesTheDefaultsNotAHalfReadRecord() throws Exception {
        phone.type("2769227");
        phone.call("saveTournament");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream holds a count of 27, 27 ones, then a count of 45 with no values after it, so
        // reading ends partway through trackRecords.
        out.writeInt(27);
        for (int i = 0; i < 27; i++) {
            out.writeInt(1);
        }
        out.writeInt(45);
        out.close();
        // false opens the store without creating it, so it must already exist from the
        // saveTournament call above.
        RecordStore store = RecordStore.openRecordStore("TournamentStore", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        phone.call("handleCommand", 1);
        int[] cells = phone.ints("racePlaces");
        // A 0 in the first cell, where the stream held 1, shows that none of the values read
        // before the failure were kept.
        assertEquals(0, cells[0]);
        assertEquals(-1, cells[26]);
        assertEquals(45, phone.ints("trackRecords").length);
        assertArrayEquals(new int[] {18, 72}, phone.ints("upgradePoints"));
    }
}
