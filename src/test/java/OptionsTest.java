/*
 * Drives the options screen, menu 4, from erased records and checks each row's text and what a
 * restart keeps. Rows are table strings with %1 replaced by a value string, and row() builds the
 * expected text the same way. The persistence checks quit and start again with atMainMenu or
 * start, which keep the record files, then read the screen afresh.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The options list (menu 4): music, vibration, language and the reset of the records. */
public class OptionsTest {

    private Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    /**
     * For example, row(33, 35) is string 33 with string 35 put in place of %1.
     */
    private String row(int format, int value) throws Exception {
        return phone.label(format).replace("%1", phone.label(value));
    }

    @Test
    public void musicAndVibrationToggleAndVibrationIsKeptForTheNextStart() throws Exception {
        phone = Phone.fresh();
        phone.choose(2);
        phone.waitForMenu(4);
        // Fire on the first row switches the music value from string 35 to 34, and choosing option
        // 43 switches vibration from 34 to 35.
        assertArrayEquals(new String[] {row(33, 35), row(36, 34), phone.label(37).replace("%1", "English"), phone.label(38)},
                phone.rows());
        phone.press(Phone.FIRE);
        assertEquals(row(33, 34), phone.rows()[0]);
        phone.choose(43);
        assertEquals(row(36, 35), phone.rows()[1]);
        assertEquals(43, phone.selectedOption());
        phone.soft(1);
        phone.waitForMenu(3);
        phone.quit();

        // Music reads 35 again because atMainMenu answers music off, while vibration keeps its 35
        // from storage.
        phone = Phone.atMainMenu();
        phone.choose(2);
        phone.waitForMenu(4);
        assertEquals(row(33, 35), phone.rows()[0]);
        assertEquals(row(36, 35), phone.rows()[1]);
    }

    @Test
    public void languageChosenInTheOptionsChangesTheTextsAndIsSaved() throws Exception {
        // Language 3's string table read straight from its packed resource, so the texts can be
        // checked independently of the game's current language.
        String[] italian = Phone.language(3);
        phone = Phone.fresh();
        phone.choose(2);
        phone.waitForMenu(4);
        // Option 44 opens the language list, menu 1, with option 50 selected; option 53 picks the
        // language whose texts are then shown.
        phone.choose(44);
        phone.waitForMenu(1);
        assertEquals(50, phone.selectedOption());
        phone.choose(53);
        phone.waitForMenu(4);
        assertEquals(italian[37].replace("%1", "Italiano"), phone.rows()[2]);
        phone.soft(1);
        phone.waitForMenu(3);
        assertEquals(italian[25], phone.rows()[0]);
        phone.quit();

        // start() rather than atMainMenu, so the language question is left up with its cursor on
        // the saved choice, 53.
        phone = Phone.start();
        phone.waitForMenu(0);
        assertEquals(53, phone.selectedOption());
    }

    @Test
    public void resetRecordsAsksFirstThenDeletesTheSavedProgress() throws Exception {
        phone = Phone.fresh();
        // CROWBAR fills every race place with 1, so the reset has progress to erase.
        phone.type("2769227");
        phone.choose(20);
        phone.waitForMenu(10);
        phone.soft(1);
        phone.waitForMenu(3);
        phone.choose(2);
        phone.waitForMenu(4);
        phone.choose(45);
        phone.waitForMenu(8);
        assertEquals(phone.shown(54), phone.text());
        // The right soft key on the prompt, menu 8, declines and cell 26 keeps its 1; the left
        // soft key below confirms.
        phone.soft(1);
        phone.waitForMenu(4);
        assertEquals(1, phone.ints("racePlaces")[26]);
        phone.choose(45);
        phone.waitForMenu(8);
        phone.soft(0);
        phone.waitForMenu(4);
        phone.quit();

        phone = Phone.atMainMenu();
        int[] cells = phone.ints("racePlaces");
        // After the reset and a restart, cells 0 and 2 are open, cells 3 and 26 are locked again,
        // and the points are back to {18, 72}.
        assertEquals(0, cells[0]);
        assertEquals(0, cells[2]);
        assertEquals(-1, cells[3]);
        assertEquals(-1, cells[26]);
        assertArrayEquals(new int[] {18, 72}, phone.ints("upgradePoints"));
    }
}
