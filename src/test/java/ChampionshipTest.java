/*
 * Drives championship races end to end through Phone. Each test starts from erased records, opens
 * the championship list (menu 10) and starts a cell's race with raceSelectedCell. It then reads
 * the result screens and the game's static arrays by reflection. Both tests then quit and start
 * again with atMainMenu, which keeps the record files, to check that the placings and points were
 * saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The championship: its list of 27 races, a race to its results, the placings, points and unlocks. */
public class ChampionshipTest {

    /**
     * Keypad digit strings typed as cheats; raceSelectedCell types one only after gameState has
     * reached 5.
     */
    private static final String CHEETAH = "2433824", GIVEUP = "448387", CROWBAR = "2769227";

    private Phone phone;

    @After
    public void quit() throws Exception {
        // phone stays null if Phone.fresh threw, so the check keeps the teardown from adding a
        // NullPointerException to the real failure.
        if (phone != null) {
            phone.quit();
        }
    }

    /** From the championship list: starts the selected cell's race and types a cheat once the cars go. */
    private void raceSelectedCell(String cheat) throws Exception {
        // Fire opens menu 12, and option 150 there starts the race; loading may take up to a
        // minute. The cheat must move gameState from 5 straight to 6 before the results screen,
        // menu 17, comes up.
        phone.press(Phone.FIRE);
        phone.waitForMenu(12);
        phone.choose(150);
        phone.waitForMenu(20, 60000);
        phone.waitFor("gameState", 5);
        phone.type(cheat);
        assertEquals(6, phone.number("gameState"));
        phone.waitForMenu(17, 60000);
    }

    @Test
    public void winningAnOpenCellPlacesItScoresSixPointsOpensThreeRacesAndIsSaved() throws Exception {
        phone = Phone.fresh();
        phone.choose(20);
        phone.waitForMenu(10);
        assertEquals(0, phone.number("listSelection"));
        // listSelection counts cells from 0, so three steps right land on cell 3, which is locked
        // on a fresh start.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(3, phone.number("listSelection"));
        phone.press(Phone.FIRE);
        phone.soft(0);
        phone.frames(6);
        // Fire and the left soft key on a locked cell leave the list, menu 10, on screen.
        assertEquals("a locked cell does not start", 10, phone.menu());
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.number("listSelection"));

        raceSelectedCell(CHEETAH);
        assertEquals("the player's row", 0, phone.number("resultPlayerRow"));
        phone.soft(0);
        phone.waitForMenu(18);
        assertEquals(phone.shown(46) + " " + phone.shown(69), phone.text());
        phone.soft(0);
        phone.waitForMenu(10);
        assertEquals("the next open race is selected", 1, phone.number("listSelection"));
        // In racePlaces -1 marks a locked cell and 0 an open one not yet placed; cell 0 holds 1
        // for the win. Only the first seven of the 27 cells are compared.
        int[] expected = {1, 0, 0, 0, 0, 0, -1};
        int[] cells = phone.ints("racePlaces");
        assertArrayEquals(expected, java.util.Arrays.copyOf(cells, 7));
        // 18 is the starting first entry of upgradePoints, as a reset restores {18, 72}; a first
        // place adds 6, giving 24.
        assertEquals(18 + 6, phone.ints("upgradePoints")[0]);
        phone.quit();

        // A restart keeps the RecordStore files, so the same values must come back from storage.
        phone = Phone.atMainMenu();
        assertArrayEquals(expected, java.util.Arrays.copyOf(phone.ints("racePlaces"), 7));
        assertEquals(18 + 6, phone.ints("upgradePoints")[0]);
    }

    @Test
    public void lastPlaceInTheLastOpenRaceShowsTheResultsThenCompletesTheChampionship() throws Exception {
        phone = Phone.fresh();
        // CROWBAR sets every place to 1; clearing cell 0 leaves it the only unplaced race, so
        // finishing it completes the championship.
        phone.type(CROWBAR);
        phone.ints("racePlaces")[0] = 0;
        phone.choose(20);
        phone.waitForMenu(10);
        raceSelectedCell(GIVEUP);
        assertEquals(phone.label(45), phone.title());
        // resultValues holds one time per car, four cars, fastest first; GIVEUP puts the player in
        // the last row, 3, with the slowest time.
        int[] times = phone.ints("resultValues");
        assertEquals(4, times.length);
        assertEquals("the player's row", 3, phone.number("resultPlayerRow"));
        for (int i = 1; i < 4; i++) {
            assertTrue("times in rank order", times[i - 1] <= times[i]);
        }
        assertEquals(times[3], Phone.num(phone.player(), "finishTime"));
        phone.soft(0);
        // After the results, menu 19 shows string 47, and its left soft key goes straight back to
        // the main menu, menu 3.
        phone.waitForMenu(19);
        assertEquals(phone.shown(47), phone.text());
        phone.soft(0);
        phone.waitForMenu(3);
        phone.quit();

        phone = Phone.atMainMenu();
        // Last place stores 4 in cell 0 and adds nothing to the 18 points.
        assertEquals(4, phone.ints("racePlaces")[0]);
        assertEquals(18, phone.ints("upgradePoints")[0]);
    }
}
