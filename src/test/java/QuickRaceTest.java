/*
 * Drives the quick-race board through Phone.step, which moves to a selector row by option id (160
 * track, 163 weather, 165 mode) and presses left or right. The first test checks that locked
 * entries can be stepped onto and then read as string 19. The second checks that a chosen track,
 * weather and mode survive a restart and set the race's fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The quick-race board (menu 11, its list menu 24): track, weather class and mode, then the race. */
public class QuickRaceTest {

    private Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void selectorsStepThroughEveryEntryAndShowLockedOnesAsLocked() throws Exception {
        // At first the open championship races are track 0 mode 0, track 1 mode 3 and track 4
        // mode 2. The board (lockedSelectable) steps onto every entry; a locked one reads as locked.
        phone = Phone.fresh();
        phone.choose(21);
        phone.waitForMenu(11);
        // Track 1 is open and its row shows string 74; track 2 is locked and shows string 19
        // instead.
        phone.step(160, Phone.RIGHT);
        assertEquals(1, phone.number("quickTrack"));
        assertEquals(phone.label(94).replace("%1", phone.label(74)), phone.rows()[1]);
        phone.step(160, Phone.RIGHT);
        assertEquals(2, phone.number("quickTrack"));
        assertEquals(phone.label(94).replace("%1", phone.label(19)), phone.rows()[1]);
        phone.step(160, Phone.LEFT);
        // Left on the mode row wraps from mode 0 to mode 4, which is still locked.
        phone.step(165, Phone.LEFT);
        assertEquals(4, phone.number("quickMode"));
        assertEquals(phone.label(96).replace("%1", phone.label(19)), phone.rows()[3]);
    }

    @Test
    public void chosenTrackWeatherAndModeAreKeptAndRaced() throws Exception {
        phone = Phone.fresh();
        // CROWBAR opens every entry, so any combination can be raced.
        phone.type("2769227");
        phone.choose(21);
        phone.waitForMenu(11);
        // Five rights from track 0 give track 5; one left each on weather and mode leaves weather
        // 2 and mode 4.
        for (int i = 0; i < 5; i++) {
            phone.step(160, Phone.RIGHT);
        }
        phone.step(163, Phone.LEFT);
        phone.step(165, Phone.LEFT);
        assertArrayEquals(new String[] {phone.label(93), phone.label(94).replace("%1", phone.label(78)),
                phone.label(95).replace("%1", phone.label(86)), phone.label(96).replace("%1", phone.label(66))}, phone.rows());
        phone.soft(1);
        phone.waitForMenu(3);
        phone.quit();

        phone = Phone.atMainMenu();
        phone.choose(21);
        phone.waitForMenu(11);
        assertEquals(5, phone.number("quickTrack"));
        assertEquals(2, phone.number("quickWeather"));
        assertEquals(4, phone.number("quickMode"));
        phone.choose(150);
        phone.waitForMenu(12);
        phone.choose(150);
        phone.waitForMenu(20, 60000);
        // With mode 4 and track 5, raceId is 4 * 9 + 5 = 41.
        assertEquals("race id = mode * 9 + track", 4 * 9 + 5, phone.number("raceId"));
        assertEquals("weather", 2, phone.number("weather"));
        assertEquals(4, phone.number("raceMode"));
    }
}
