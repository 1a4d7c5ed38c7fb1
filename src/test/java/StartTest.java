/*
 * Starts and ends the game inside MicroEmulator. The tests cover the first start with no saved
 * records, the choice of language and whether it is kept, the music prompt, and the exit prompt
 * with its save. Each test stores its phone in the field, and the @After hook quits it. Menus are
 * identified by number, and texts are compared against labels taken from the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starting the game (loading, language, music prompt) and leaving it. */
public class StartTest {

    private Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void startLoadsThenAsksLanguageAndMusicThenShowsMainMenu() throws Exception {
        // Clearing the records makes this a first start, with no language saved.
        Phone.clearRecords();
        phone = Phone.start();
        phone.waitForMenu(0);
        // The row under menuSelection must be English when nothing is saved.
        assertEquals("English", phone.rows()[phone.number("menuSelection")]);
        phone.press(Phone.DOWN);
        phone.frames(6);
        // Moving down one row and pressing fire picks the next language, and the prompt's label 52
        // must then be in German.
        phone.press(Phone.FIRE);
        phone.waitForMenu(2);
        assertEquals("Musik einschalten?", phone.label(52).substring(0, 18));
        phone.soft(1);
        phone.waitForMenu(3);
        // The main menu must have seven rows.
        assertEquals(7, phone.rows().length);
    }

    @Test
    public void chosenLanguageIsUsedAndOfferedFirstAtTheNextStart() throws Exception {
        // This is the text table of language 2. Labels 52, 25 and 26 are compared against it.
        String[] french = Phone.language(2);
        phone = Phone.start();
        phone.waitForMenu(0);
        phone.choose(52);
        phone.waitForMenu(2);
        assertEquals(french[52], phone.text());
        phone.soft(1);
        phone.waitForMenu(3);
        assertEquals(french[25], phone.rows()[0]);
        phone.quit();

        phone = Phone.start();
        phone.waitForMenu(0);
        // At the next start, option 52 is preselected and labels already come from the saved
        // language.
        assertEquals(52, phone.selectedOption());
        assertEquals(french[26], phone.label(26));
    }

    @Test
    public void musicPromptTurnsTheMusicOnOrLeavesItOff() throws Exception {
        phone = Phone.start();
        phone.waitForMenu(0);
        phone.choose(50);
        phone.waitForMenu(2);
        assertEquals(phone.shown(52), phone.text());
        // Soft key 0 answers yes. Row 0 of menu 4 must then show label 33 with %1 replaced by
        // label 34.
        phone.soft(0);
        phone.waitForMenu(3);
        phone.choose(2);
        phone.waitForMenu(4);
        assertEquals(phone.label(33).replace("%1", phone.label(34)), phone.rows()[0]);
        phone.quit();

        // This start is answered through atMainMenu. The same row must then show label 35 in place
        // of label 34.
        phone = Phone.atMainMenu();
        phone.choose(2);
        phone.waitForMenu(4);
        assertEquals(phone.label(33).replace("%1", phone.label(35)), phone.rows()[0]);
    }

    /**
     * Without --quit, MicroEmulator answers notifyDestroyed in-process: it calls destroyApp again
     * and opens its launcher, and the JVM goes on. So the test sees the game loop stop, the
     * launcher take the game's place and, after a restart, what the exit saved.
     */
    @Test
    public void exitAsksFirstThenSavesAndEndsTheGame() throws Exception {
        phone = Phone.fresh();
        // The first exit prompt is cancelled with soft key 1, which must return to the main menu
        // with nothing ended.
        phone.choose(5);
        phone.waitForMenu(7);
        assertEquals(phone.shown(53), phone.text());
        phone.soft(1);
        phone.waitForMenu(3);
        phone.type("2769227");
        // The running MIDlet is kept so the test can detect the emulator's launcher replacing it.
        Object game = MIDletBridge.getCurrentMIDlet();
        phone.choose(5);
        phone.waitForMenu(7);
        phone.soft(0);
        phone.waitForMenu(9);
        // The closing text is labels 30, 31 and 32 joined by single spaces.
        assertEquals(phone.shown(30) + " " + phone.shown(31) + " " + phone.shown(32), phone.text());
        phone.soft(0);
        phone.waitUntil("the game to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        // GameScreen is loaded through the game's own class loader because the emulator loads the
        // game with that loader. A null static runner shows that the loop has ended.
        java.lang.reflect.Field runner = game.getClass().getClassLoader().loadClass("GameScreen").getDeclaredField("runner");
        runner.setAccessible(true);
        assertNull("the game loop stopped", runner.get(null));

        phone = Phone.start();
        phone.waitForMenu(0);
        // After the restart, every racePlaces cell must be 1, which was typed in before the exit.
        for (int cell : phone.ints("racePlaces")) {
            assertEquals("CROWBAR's unlocks saved on exit", 1, cell);
        }
    }
}
