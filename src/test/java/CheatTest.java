/*
 * Checks on the options screen, menu 4, that the two race-only cheats and a near miss of CROWBAR
 * change nothing. It then checks that CROWBAR sets every race place to 1, opens every track, mode
 * and weather flag, and shows a message that times out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The keypad cheats: CROWBAR (2769227) on any screen. CHEETAH (2433824) and GIVEUP (448387) act
 * only in a race, where ChampionshipTest uses them to finish first and last.
 */
public class CheatTest {

    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    @Test
    public void crowbarUnlocksEverythingWhileRaceCheatsAndWrongDigitsDoNothing() throws Exception {
        phone = Phone.fresh();
        phone.choose(2);
        phone.waitForMenu(4);
        phone.type("2433824");
        phone.type("448387");
        // The last digit is wrong, so the whole sequence does not match.
        phone.type("2769223");
        assertTrue("no message", phone.number("cheatMessageTimer") <= 0);
        assertEquals(-1, phone.ints("racePlaces")[3]);

        phone.type("2769227");
        // lastCheat 0 identifies CROWBAR's message.
        assertEquals("its message is shown", 0, phone.number("lastCheat"));
        assertTrue(phone.number("cheatMessageTimer") > 0);
        for (int cell : phone.ints("racePlaces")) {
            assertEquals(1, cell);
        }
        for (String open : new String[] {"unlockedTracks", "unlockedModes", "unlockedWeathers"}) {
            for (boolean flag : (boolean[]) phone.read(open)) {
                assertTrue("every track, mode and class is open", flag);
            }
        }
        // Twelve frames of 90 ms is about a second, by which time the timer has run out; menu 4 is
        // still up.
        phone.frames(12);
        assertTrue("the message goes after a second", phone.number("cheatMessageTimer") <= 0);
        assertEquals(4, phone.menu());
    }
}
