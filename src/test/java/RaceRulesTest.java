/*
 * Tests the race rules by calling the game's methods directly. grid() builds four RaceCar objects
 * in the game's class loader, equips them and enters them with startRace, then sets lapCount 3,
 * raceTime 12345 and gameState 5, so completeLap and sortRacers can run without a real race. The
 * split and time-allowance tests instead start a real quick race, open menu 13 with the left soft
 * key, and step single cars by hand. One game serves all tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The race rules: lap counting and ranking (completeLap, sortRacers), the knockout retirement,
 * the time allowance and the splits of the rivals that run on times. The lap rules run on four
 * cars built as the car screen builds them and entered with startRace, while the game waits on
 * its main menu.
 */
public class RaceRulesTest {

    private static Phone phone;
    private Object[] cars;

    @Before
    public void mainMenu() throws Exception {
        phone = Phone.onMainMenu(phone);
    }

    @AfterClass
    public static void quit() throws Exception {
        phone.quit();
        phone = null;
    }

    /** The player (index 0) and three rivals driven by the computer, running a race of three laps in this mode. */
    private void grid(int mode) throws Exception {
        // Array.newInstance gives an array whose element type is the game's car class rather than
        // Object.
        Object player = phone.create("RaceCar");
        cars = (Object[]) Array.newInstance(player.getClass(), 4);
        for (int i = 0; i < 4; i++) {
            cars[i] = i == 0 ? player : phone.create("RaceCar");
            // createBody gets 0 for the player and 1 for the rivals; equipRacer gets the car, its
            // index, 0 and an int array of five zeros.
            Phone.invoke(cars[i], "createBody", i == 0 ? 0 : 1);
            phone.call("equipRacer", cars[i], i, 0, new int[5]);
        }
        phone.call("startRace", 0, mode, cars);
        // Written after startRace so that these values are the ones in force.
        phone.write("lapCount", 3);
        phone.write("raceTime", 12345);
        phone.write("gameState", 5);
        for (Object car : cars) {
            Phone.invoke(car, "start");
            // visible and active are set by hand; the knockout test checks that retirement clears
            // them.
            Phone.set(Phone.get(car, "body"), "visible", true);
            Phone.set(Phone.get(car, "body"), "active", true);
        }
    }

    private Object body(int car) throws Exception {
        return Phone.get(cars[car], "body");
    }

    private void lap(int car) throws Exception {
        phone.call("completeLap", body(car));
    }

    /**
     * State 1 is still racing; finishing or retiring changes it.
     */
    private boolean running(int car) throws Exception {
        return Phone.num(cars[car], "state") == 1;
    }

    private void progress(int car, int laps, int checkpoint, int time) throws Exception {
        Phone.set(body(car), "lapsDone", laps);
        Phone.set(body(car), "checkpoint", checkpoint);
        Phone.set(body(car), "checkpointTime", time);
    }

    @Test
    public void racersRankByLapsThenCheckpointThenWhoReachedItFirst() throws Exception {
        grid(0);
        // Car 1 leads with two laps. Car 3 leads the one-lap cars with checkpoint 3. Cars 2 and 0
        // share checkpoint 2, and car 2 reached it first, at 4000 against 5000. raceOrder lists
        // car indexes from first place, and raceRank gives each car its 0-based place.
        progress(0, 1, 2, 5000);
        progress(1, 2, 0, 9000);
        progress(2, 1, 2, 4000);
        progress(3, 1, 3, 8000);
        phone.call("sortRacers");
        assertArrayEquals(new int[] {1, 3, 2, 0}, phone.ints("raceOrder"));
        int[] ranks = new int[4];
        for (int i = 0; i < 4; i++) {
            ranks[i] = Phone.num(body(i), "raceRank");
        }
        assertArrayEquals(new int[] {3, 0, 2, 1}, ranks);
    }

    @Test
    public void aLapIsCountedAndTheLastLapFinishesTheRacerAtTheRaceTime() throws Exception {
        grid(0);
        // Each completeLap adds one to lapsDone. The third of three stops the car and sets its
        // finishTime to the current raceTime, 12345.
        lap(1);
        assertEquals(1, Phone.num(body(1), "lapsDone"));
        assertTrue(running(1));
        lap(1);
        lap(1);
        assertEquals(3, Phone.num(body(1), "lapsDone"));
        assertFalse("stopped after the third lap", running(1));
        assertEquals(12345, Phone.num(body(1), "finishTime"));
        assertEquals("a rival's finish does not end the race", 5, phone.number("gameState"));
        // The player is set to two laps, so one more lap is its last; only the player's finish
        // moves gameState from 5 to 6.
        progress(0, 2, 0, 0);
        lap(0);
        assertEquals("the player's finish ends the race", 6, phone.number("gameState"));
    }

    @Test
    public void timeAllowanceModeOnlyCountsLaps() throws Exception {
        grid(1);
        // In mode 1, laps go past the three set, to 4, and the car keeps running.
        progress(1, 2, 0, 0);
        lap(1);
        lap(1);
        assertEquals(4, Phone.num(body(1), "lapsDone"));
        assertTrue(running(1));
    }

    @Test
    public void knockoutRetiresTheLastCarOnceAllTheOthersHaveDoneTheLap() throws Exception {
        // After lap 1 by cars 1 and 0, cars 2 and 3 have not done it, so nobody retires. Once car
        // 2 has, car 3 is alone behind and is retired, hidden and made inactive. Message 68 names
        // it through label 1 + 3.
        grid(4);
        lap(1);
        lap(0);
        for (int i = 0; i < 4; i++) {
            assertTrue("nobody out while two are behind", running(i));
        }
        lap(2);
        assertFalse("car 3 is last after lap 1", running(3));
        assertEquals("hidden", false, Phone.get(body(3), "visible"));
        assertEquals(false, Phone.get(body(3), "active"));
        assertEquals(phone.label(68).replace("%1", phone.label(1 + 3)), phone.read("messageText"));
        assertTrue(running(0) && running(1) && running(2));

        // In lap 2, car 1 and then car 2 finish, leaving the player last. The player is retired
        // with message 67 and the race ends, but its car stays visible.
        lap(1);
        assertTrue("nobody out while two are behind", running(0) && running(2));
        lap(2);
        assertFalse("the player is last after lap 2", running(0));
        assertEquals(phone.label(67), phone.read("messageText"));
        assertEquals(6, phone.number("gameState"));
        assertEquals("the player's car stays in view", true, Phone.get(body(0), "visible"));
    }

    @Test
    public void aTimedRivalIsCreditedWithTheSplitItReached() throws Exception {
        // In a quick race on track 0, mode 0, three rivals are of type 2, the kind that runs on
        // split times.
        phone.quickRace(0, 0);
        phone.soft(0);
        phone.waitForMenu(13);
        int timed = 0;
        for (Object rival : (Object[]) phone.read("racers")) {
            if (Phone.num(rival, "type") == 2) {
                Object body = Phone.get(rival, "body");
                int checkpoint = Phone.num(body, "checkpoint");
                // Setting raceTime to a rival's nextSplitTime and calling processControl once must
                // move it on one checkpoint, credited with exactly that time.
                int split = Phone.num(rival, "nextSplitTime");
                phone.write("raceTime", split);
                Phone.invoke(rival, "processControl");
                assertEquals(checkpoint + 1, Phone.num(body, "checkpoint"));
                assertEquals(split, Phone.num(body, "checkpointTime"));
                timed++;
            }
        }
        assertEquals(3, timed);
    }

    @Test
    public void runningOutOfTimeStopsThePlayerAndEndsTheRace() throws Exception {
        // CROWBAR opens mode 1 for the quick race.
        phone.type("2769227");
        phone.quickRace(0, 1);
        Object player = phone.player();
        // The allowance only runs with the race clock: none of it went during the countdown.
        phone.soft(0);
        phone.waitForMenu(13);
        int clock = phone.number("raceTime");
        // timeLeft plus the clock must equal timeAllowance.
        assertEquals(phone.number("timeAllowance"), Phone.num(player, "timeLeft") + clock);
        // Each update takes 83 off, so 166 goes to 83 and then 0. Reaching 0 sets gameState to 6
        // and finishTime to the clock read above. A further update leaves timeLeft at 0, not
        // below.
        Phone.set(player, "timeLeft", 166);
        Phone.invoke(player, "update");
        assertEquals(83, Phone.num(player, "timeLeft"));
        assertEquals(5, phone.number("gameState"));
        Phone.invoke(player, "update");
        assertEquals(0, Phone.num(player, "timeLeft"));
        assertEquals("the race is over for the player", 6, phone.number("gameState"));
        assertEquals(clock, Phone.num(player, "finishTime"));
        Phone.invoke(player, "update");
        assertEquals(0, Phone.num(player, "timeLeft"));
    }
}
