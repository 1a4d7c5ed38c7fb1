/*
 * Exercises the game's panel slots by reflection and through its menus. panelKinds holds each
 * slot's kind, with 0 meaning free, and used() counts the taken ones. One test calls allocPanel,
 * setChildPanel, allocMenuSlot and releasePanel itself and checks that the count comes back. The
 * others check that moving between the quick-race board and the car screen keeps the count, and
 * that the main list wraps. One game is shared by all tests, as in MenuTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules every menu rests on: the nine panel slots (allocPanel, releasePanel) and lists that
 * wrap round.
 */
public class PanelTest {

    private static Phone phone;
    private int[] kinds;

    @Before
    public void mainMenu() throws Exception {
        phone = Phone.onMainMenu(phone);
        // This is the game's own array object, so used() sees the game's later changes to its
        // entries.
        kinds = phone.ints("panelKinds");
    }

    @AfterClass
    public static void quit() throws Exception {
        phone.quit();
        phone = null;
    }

    private int used() {
        int n = 0;
        for (int kind : kinds) {
            n += kind != 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * allocPanel returns the index of the slot it took.
     */
    private int alloc(int kind) throws Exception {
        return (Integer) phone.call("allocPanel", kind);
    }

    @Test
    public void releasingAPanelFreesItsChildAndTheListOfACarScreenOrBoard() throws Exception {
        int before = used();
        // Kinds 4 and 5 own the list stored in carList and quickList respectively. Each gets a
        // child of kind 3 and a list slot from allocMenuSlot(23), so three slots are taken in all.
        for (int kind = 4; kind <= 5; kind++) {
            int panel = alloc(kind);
            int child = alloc(3);
            phone.call("setChildPanel", panel, child);
            int list = (Integer) phone.call("allocMenuSlot", 23);
            phone.write(kind == 4 ? "carList" : "quickList", list);
            assertEquals(before + 3, used());
            phone.call("releasePanel", panel);
            assertEquals("kind " + kind + " freed with its child and list", before, used());
            // The freed panel slot is again the lowest free one, so the next allocation gets the
            // same index.
            assertEquals("the lowest free slot is reused", panel, alloc(2));
            phone.call("releasePanel", panel);
        }
        // A plain list panel does not own the car screen's list.
        int list = (Integer) phone.call("allocMenuSlot", 23);
        // Releasing a kind 6 panel must leave this list slot taken, so it is released separately
        // afterwards.
        phone.write("carList", list);
        int other = alloc(6);
        phone.call("releasePanel", other);
        assertNotEquals(0, kinds[list]);
        phone.call("releasePanel", list);
        assertEquals(before, used());
    }

    @Test
    public void goingBetweenTheBoardAndTheCarScreenKeepsTheSameSlotsInUse() throws Exception {
        // Option 21 opens the quick-race board, option 150 opens the car screen, menu 12, and the
        // right soft key returns. Three round trips must leave the slot count unchanged.
        phone.choose(21);
        phone.waitForMenu(11);
        int board = used();
        for (int i = 0; i < 3; i++) {
            phone.choose(150);
            phone.waitForMenu(12);
            assertEquals(board, used());
            phone.soft(1);
            phone.waitForMenu(11);
            assertEquals(board, used());
        }
        phone.soft(1);
        phone.waitForMenu(3);
    }

    @Test
    public void movingUpFromTheFirstRowSelectsTheLastAndDownComesBack() throws Exception {
        // Up from the first row, option 20, wraps to the last row, option 5.
        assertEquals(20, phone.selectedOption());
        phone.press(Phone.UP);
        phone.settle();
        assertEquals(5, phone.selectedOption());
        phone.press(Phone.DOWN);
        phone.settle();
        assertEquals(20, phone.selectedOption());
        phone.press(Phone.UP);
        phone.settle();
        // Fire on the last row, option 5, opens menu 7.
        phone.press(Phone.FIRE);
        phone.waitForMenu(7);
        phone.soft(1);
        phone.waitForMenu(3);
    }
}
