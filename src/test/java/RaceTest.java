/*
 * Drives the emulated game through the Phone helper. Each test starts a fresh phone, unlocks
 * everything, starts a quick race on a given track and mode, holds or presses keys, waits on named
 * game fields, and then checks the pause menu or the results menu. The game is read only by field
 * names such as gameState, raceTime and resultValues, and by label indexes, so renaming or
 * renumbering any of these in the game breaks these tests. The test must store its phone in the
 * field so the @After hook can quit it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Races from the start to the results, and the pause menu during a race. */
public class RaceTest {

    private Phone phone;

    @After
    public void quit() throws Exception {
        // Phone.fresh() can throw before the field is set, so a failed start leaves phone null and
        // there is nothing to quit.
        if (phone != null) {
            phone.quit();
        }
    }

    /** A quick race with everything unlocked (CROWBAR typed on the main menu). */
    private void race(int track, int mode) throws Exception {
        // The phone is created here, after the @After guard, so each test gets its own emulator
        // from a fresh start.
        phone = Phone.fresh();
        phone.type("2769227");
        phone.quickRace(track, mode);
    }

    @Test
    public void timeAllowanceRunsOutAndTheResultsShowTheLapsReached() throws Exception {
        race(0, 1);
        Object player = phone.player();
        // The allowance is read before waiting because it is the reference for both the countdown
        // check and the finish time.
        int allowance = phone.number("timeAllowance");
        assertTrue(allowance > 0);
        int left = Phone.num(player, "timeLeft");
        assertTrue("counting down from the allowance", left > 0 && left <= allowance);
        // The player brakes (and backs away from the line), so no checkpoint adds time.
        phone.holdDown(Phone.DOWN);
        // gameState 6 is the value these tests treat as the race being over, whether by time out
        // or by knockout.
        phone.waitUntil("the time to run out", 60000, () -> phone.number("gameState") == 6);
        phone.letGo(Phone.DOWN);
        assertEquals(0, Phone.num(player, "timeLeft"));
        // The delta of 83 accepts a finish time up to 83 away from the allowance. For example, an
        // allowance of 1000 passes for any finish time from 917 to 1083.
        assertEquals("the race lasted the allowance", allowance, Phone.num(player, "finishTime"), 83);
        phone.waitForMenu(17, 60000);
        assertEquals(1, phone.number("resultMode"));
        // The results have four rows, 0 to 3. The player's value is at index 3 and is 0, so the
        // rivals fill rows 0 to 2.
        assertEquals("the player did no lap: last behind the rivals' laps", 3, phone.number("resultPlayerRow"));
        int[] laps = phone.ints("resultValues");
        assertEquals(0, laps[3]);
        // The rivals' values must be in descending order, and the last rival must have done more
        // than nothing.
        assertTrue("a rival's laps and quarters", laps[0] >= laps[1] && laps[1] >= laps[2] && laps[2] > 0);
    }

    @Test
    public void playerLeftBehindInKnockoutIsRetiredAndTheResultsFollow() throws Exception {
        // Mode 4 is the knockout mode named by the test.
        race(0, 4);
        // Left over from the last race of a championship that also opened races: the results of a
        // quick race must not show them again.
        phone.write("unlockMessages", new String[] {phone.label(69), null, null, null});
        // These fields are written after the race has started, so they stand as leftovers when the
        // results are built.
        phone.write("unlockCount", 1);
        phone.write("championshipComplete", true);
        Object player = phone.player();
        phone.holdDown(Phone.DOWN);
        phone.waitUntil("the player to be knocked out", 90000, () -> phone.number("gameState") == 6);
        phone.letGo(Phone.DOWN);
        assertEquals(phone.label(67), phone.read("messageText"));
        assertEquals("no lap done", 0, Phone.num(player, "lapsDone"));
        Object[] cars = (Object[]) phone.read("racers");
        // Only cars of type 1 are checked. Each of them must have done exactly one lap when the
        // player is out.
        for (Object car : cars) {
            if (Phone.num(car, "type") == 1) {
                assertEquals("a rival finished the lap", 1, Phone.num(Phone.get(car, "body"), "lapsDone"));
            }
        }
        phone.waitForMenu(17, 60000);
        assertEquals(4, phone.number("resultMode"));
        assertEquals("the player's row is last", 3, phone.number("resultPlayerRow"));
        // Soft key 0 leaves the results, and the game must go on to menu 11.
        phone.soft(0);
        phone.waitForMenu(11);
    }

    @Test
    public void pauseStopsTheRaceAndContinuesRestartsOrQuitsIt() throws Exception {
        race(0, 0);
        phone.soft(0);
        phone.waitForMenu(13);
        // Labels 20 to 24 are the expected pause rows, in this order.
        int[] labels = {20, 21, 22, 23, 24};
        String[] expected = new String[5];
        for (int i = 0; i < 5; i++) {
            expected[i] = phone.label(labels[i]);
        }
        assertArrayEquals(expected, phone.rows());
        int clock = phone.number("raceTime");
        // Eight frames pass while paused, and raceTime must not move during them.
        phone.frames(8);
        assertEquals("the clock stands still", clock, phone.number("raceTime"));
        // Option 16 resumes the race, which is shown as menu 20.
        phone.choose(16);
        phone.waitForMenu(20);
        phone.frames(6);
        assertTrue("the clock runs again", phone.number("raceTime") > clock);

        phone.soft(0);
        phone.waitForMenu(13);
        // Option 2 opens menu 4 from the pause menu, where only option ids 40 and 43 may appear.
        phone.choose(2);
        phone.waitForMenu(4);
        assertArrayEquals("no language or reset during a race", new int[] {40, 43}, phone.ints("menuOptionIds"));
        phone.soft(1);
        phone.waitForMenu(13);

        // The restart prompt is answered twice. Soft key 1 cancels back to the pause menu, then
        // the prompt is opened again and soft key 0 confirms.
        phone.choose(1);
        phone.waitForMenu(15);
        assertEquals(phone.shown(55), phone.text());
        phone.soft(1);
        phone.waitForMenu(13);
        phone.choose(1);
        phone.waitForMenu(15);
        phone.soft(0);
        phone.waitForMenu(20, 60000);
        // After a restart, gameState is below 5 and the clock is back at 0 until the race reaches
        // state 5 again.
        assertTrue("the race starts over", phone.number("gameState") < 5);
        assertEquals(0, phone.number("raceTime"));
        phone.waitFor("gameState", 5);

        phone.soft(0);
        phone.waitForMenu(13);
        // Option 10 asks to quit. Confirming it goes to menu 3, and the track's mapCells must be
        // null by then.
        phone.choose(10);
        phone.waitForMenu(16);
        assertEquals(phone.shown(56), phone.text());
        phone.soft(0);
        phone.waitForMenu(3, 60000);
        assertNull("the track's map is let go", phone.read("mapCells"));
    }
}
