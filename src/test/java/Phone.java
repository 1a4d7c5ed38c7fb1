import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game MIDlet on MicroEmulator's headless device, as the phone would, and drives it
 * through its canvas: keys, soft keys and waiting for frames. Each start loads the game in a new
 * class loader, so its state starts fresh; RecordStores are files under a temporary home that
 * stays for the whole JVM, so a restart reads back what the game saved.
 */
final class Phone {

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    private final Class<?> game;
    private final Canvas canvas;

    private Phone(MIDlet midlet) throws Exception {
        game = midlet.getClass();
        canvas = (Canvas) read("gameView");
    }

    static Phone start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("phone.home") == null) {
            System.setProperty("phone.home", java.nio.file.Files.createTempDirectory("phone").toString());
            System.setProperty("user.home", System.getProperty("phone.home"));
        }
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--rms", "file", "FixedMath"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.waitFor("state", 1);
        return phone;
    }

    /** Starts the game and answers the first questions: English, music off; ends on the main menu. */
    static Phone atMainMenu() throws Exception {
        Phone phone = start();
        phone.waitForMenu(0);
        phone.press(FIRE);
        phone.waitForMenu(2);
        phone.soft(1);
        phone.waitForMenu(3);
        return phone;
    }

    Object read(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void write(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    int number(String name) throws Exception {
        return ((Integer) read(name)).intValue();
    }

    /** Calls a static method of the game class; the argument types are the primitive ones. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The menu id of the active screen (cellValues[activeIndex]). */
    int menu() throws Exception {
        int active = number("activeIndex");
        return active < 0 ? -1 : ((int[]) read("cellValues"))[active];
    }

    String label(int index) throws Exception {
        return ((String[]) read("strings"))[index];
    }

    String[] rows() throws Exception {
        return (String[]) read("itemLabels");
    }

    /** The option id of the selected list row. */
    int selectedOption() throws Exception {
        int[] ids = (int[]) read("animFrames");
        int row = number("animIndex") % ids.length;
        return ids[row < 0 ? row + ids.length : row];
    }

    private void canvasCall(String name, int keyCode) throws Exception {
        Method m = canvas.getClass().getMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, Integer.valueOf(keyCode));
    }

    void key(int keyCode) throws Exception {
        canvasCall("keyPressed", keyCode);
        frames(2);
        canvasCall("keyReleased", keyCode);
        frames(2);
    }

    void press(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    void hold(int gameAction, int ms) throws Exception {
        canvasCall("keyPressed", canvas.getKeyCode(gameAction));
        Thread.sleep(ms);
        canvasCall("keyReleased", canvas.getKeyCode(gameAction));
    }

    /** Soft key 0 (left) or 1 (right). */
    void soft(int index) throws Exception {
        key(index == 0 ? -6 : -7);
    }

    /** Moves the list cursor down to the row with this option id and fires it. */
    void choose(int option) throws Exception {
        for (int i = 0; i < 12 && selectedOption() != option; i++) {
            press(DOWN);
            frames(4);
        }
        if (selectedOption() != option) {
            throw new AssertionError("no row " + option);
        }
        frames(6);
        press(FIRE);
    }

    void frames(int n) throws InterruptedException {
        Thread.sleep(90L * n);
    }

    void waitFor(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Integer.valueOf(value).equals(read(field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " stayed " + read(field) + ", expected " + value);
            }
            Thread.sleep(30);
        }
    }

    /** Waits until the screen with this menu id is up and its fade is over. */
    void waitForMenu(int id) throws Exception {
        waitForMenu(id, 30000);
    }

    void waitForMenu(int id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (menu() != id || number("fadeProgress") > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu " + menu() + ", expected " + id);
            }
            Thread.sleep(30);
        }
        frames(2);
    }

    void quit() throws Exception {
        Method stop = canvas.getClass().getMethod("stop");
        stop.setAccessible(true);
        stop.invoke(canvas);
        MIDletBridge.setCurrentMIDlet(null);
    }
}
