import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The car screen (menu 12, its list menu 23): model, colour and the upgrade board. */
public class CarTest {

    private Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    private void toCarScreen() throws Exception {
        phone.choose(21);
        phone.waitForMenu(11);
        phone.choose(150);
        phone.waitForMenu(12);
    }

    private void side(int row, int action) throws Exception {
        phone.moveTo(row);
        phone.press(action);
        phone.frames(2);
    }

    @Test
    public void modelColourAndUpgradesAreChosenAndKeptForTheNextRace() throws Exception {
        phone = Phone.fresh();
        toCarScreen();
        assertArrayEquals(new String[] {phone.label(93), phone.label(1), phone.label(11), phone.label(87)}, phone.rows());
        side(151, Phone.RIGHT);
        assertEquals(phone.label(2), phone.rows()[1]);
        side(151, Phone.LEFT);
        side(151, Phone.LEFT);
        assertEquals("models wrap round", phone.label(5), phone.rows()[1]);
        side(153, Phone.RIGHT);
        assertEquals(phone.label(12), phone.rows()[2]);

        // The quick-race budget (72 coins) is spent on the starting levels 6,5,5,5,3.
        phone.choose(155);
        phone.waitUntil("the upgrade board", 3000, () -> phone.number("upgradeCarModel") == 4 && phone.number("fadeTimeLeft") == 0);
        assertEquals(0, phone.number("upgradeCoins"));
        phone.press(Phone.UP);
        assertArrayEquals(new int[] {6, 5, 5, 5, 3}, phone.ints("upgradeLevels"));
        phone.press(Phone.DOWN);
        assertEquals("selling level 6 gives its 6 coins back", 6, phone.number("upgradeCoins"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(0, phone.number("upgradeCoins"));
        assertArrayEquals(new int[] {5, 6, 5, 5, 3}, phone.ints("upgradeLevels"));
        phone.soft(1);
        phone.waitForMenu(12);
        assertEquals(155, phone.selectedOption());
        phone.soft(1);
        phone.waitForMenu(11);
        phone.soft(1);
        phone.waitForMenu(3);
        phone.quit();

        phone = Phone.atMainMenu();
        toCarScreen();
        assertArrayEquals(new String[] {phone.label(93), phone.label(5), phone.label(12), phone.label(87)}, phone.rows());
        phone.choose(150);
        phone.waitForMenu(20, 60000);
        Object player = phone.player();
        assertEquals(4, Phone.num(player, "type"));
        assertEquals(1, Phone.num(player, "variant"));
        assertArrayEquals(new int[] {5, 6, 5, 5, 3}, ((int[][]) phone.read("playerUpgrades"))[1]);
    }
}
