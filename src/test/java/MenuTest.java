/*
 * Checks the main menu and the help, instructions and about screens it opens. All tests share one
 * running game: onMainMenu reuses the static phone while it sits on menu 3 with no fade running,
 * and it is quit once after the class. Each test therefore ends back on menu 3, so the next one
 * does not need a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens to read: help, instructions, about. One game for the class. */
public class MenuTest {

    private static Phone phone;

    @Before
    public void mainMenu() throws Exception {
        // Starts a new game only if the previous test left another screen or a fade running.
        phone = Phone.onMainMenu(phone);
    }

    @AfterClass
    public static void quit() throws Exception {
        phone.quit();
        phone = null;
    }

    /**
     * The first wrapped line, cut to 10 characters, so it can be compared with the start of a
     * table string however the text wraps.
     */
    private String firstLine() throws Exception {
        return ((String[]) phone.read("textLines"))[0].substring(0, 10);
    }

    @Test
    public void mainMenuListsItsSevenEntriesAndComesBackOnTheChosenOne() throws Exception {
        // String table indexes of the seven row labels, in row order. menuOptionIds pairs each row
        // with the option it chooses; for example row 2, label 22, chooses option 2.
        int[] labels = {25, 26, 22, 23, 27, 28, 29};
        String[] expected = new String[7];
        for (int i = 0; i < 7; i++) {
            expected[i] = phone.label(labels[i]);
        }
        assertArrayEquals(expected, phone.rows());
        assertArrayEquals(new int[] {20, 21, 2, 3, 4, 230, 5}, phone.ints("menuOptionIds"));
        // Option 4 opens the about screen, menu 6. Its right soft key goes back with the cursor
        // still on option 4.
        phone.choose(4);
        phone.waitForMenu(6);
        phone.soft(1);
        phone.waitForMenu(3);
        assertEquals(4, phone.selectedOption());
    }

    @Test
    public void helpShowsThreePagesWithTheKeyNamesFilledIn() throws Exception {
        // Help pages wrap: right from page 3 goes to 1 and left from 1 goes to 3. The left soft
        // key also turns forward.
        phone.choose(3);
        phone.waitForMenu(5);
        assertEquals(phone.label(39) + " 1/3", phone.title());
        phone.soft(0);
        assertEquals(phone.label(40) + " 2/3", phone.title());
        phone.press(Phone.RIGHT);
        assertEquals(phone.label(41) + " 3/3", phone.title());
        phone.press(Phone.RIGHT);
        assertEquals(phone.label(39) + " 1/3", phone.title());
        String text = phone.text();
        assertTrue(text, text.contains(phone.label(57)) && text.contains(phone.label(60)));
        // Key names replace % markers in the help text, so none may be left over.
        assertFalse(text, text.contains("%"));
        phone.press(Phone.LEFT);
        assertEquals(phone.label(41) + " 3/3", phone.title());
        phone.soft(1);
        phone.waitForMenu(3);
    }

    @Test
    public void instructionPagesTurnBothWaysAndFreeTheirPicturesOnLeaving() throws Exception {
        // Option 230 loads the instruction pictures, hence the longer wait.
        phone.choose(230);
        phone.waitForMenu(21, 30000);
        Object[] images = (Object[]) phone.read("images");
        assertTrue(images[0] != null && images[1] != null && images[2] != null);
        assertEquals(0, phone.number("instructionPage"));
        // Left from page 0 wraps to page 3, the text page, and two rights from 3 reach 1, so there
        // are four pages.
        phone.press(Phone.LEFT);
        assertEquals(3, phone.number("instructionPage"));
        // Gives the game three frames after the page turn before textLines is read.
        phone.frames(3);
        assertEquals("the text page", phone.label(91).substring(0, 10), firstLine());
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.number("instructionPage"));
        phone.soft(1);
        phone.waitForMenu(3, 30000);
        images = (Object[]) phone.read("images");
        // Leaving the screen sets all three picture slots back to null.
        assertTrue(images[0] == null && images[1] == null && images[2] == null);
    }

    @Test
    public void aboutShowsTwoPagesAndGoesBack() throws Exception {
        phone.choose(4);
        phone.waitForMenu(6);
        assertEquals(phone.label(48) + " 1/2", phone.title());
        assertEquals(phone.label(50).substring(0, 10), firstLine());
        // About has two pages; the left soft key turns from 1 to 2 and back to 1.
        phone.soft(0);
        assertEquals(phone.label(49) + " 2/2", phone.title());
        assertEquals(phone.label(51).substring(0, 10), firstLine());
        phone.soft(0);
        assertEquals(phone.label(48) + " 1/2", phone.title());
        phone.soft(1);
        phone.waitForMenu(3);
    }
}
