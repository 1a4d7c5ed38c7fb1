import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startLoadsThenAsksLanguageAndMusicThenShowsMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.waitForMenu(0);
        assertEquals("English", phone.rows()[phone.number("animIndex")]);
        phone.press(Phone.DOWN);
        phone.frames(6);
        phone.press(Phone.FIRE);
        phone.waitForMenu(2);
        assertEquals("Musik einschalten?", phone.label(52).substring(0, 18));
        phone.soft(1);
        phone.waitForMenu(3);
        assertEquals(7, phone.rows().length);
        phone.quit();
    }
}
