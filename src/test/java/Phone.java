import java.io.DataInputStream;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
        phone.choose(50);
        phone.waitForMenu(2);
        phone.soft(1);
        phone.waitForMenu(3);
        return phone;
    }

    /** A first start with no saved data (the RecordStores deleted), ending on the main menu. */
    static Phone fresh() throws Exception {
        clearRecords();
        return atMainMenu();
    }

    static void clearRecords() {
        if (System.getProperty("phone.home") != null) {
            delete(new File(System.getProperty("phone.home"), ".microemulator"));
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** For tests that share a game: this one if it is on the main menu, else a new one that is. */
    static Phone onMainMenu(Phone phone) throws Exception {
        if (phone != null && phone.menu() == 3 && phone.number("fadeTimeLeft") == 0) {
            return phone;
        }
        if (phone != null) {
            phone.quit();
        }
        return atMainMenu();
    }

    void quit() throws Exception {
        invoke(canvas, "stop");
        MIDletBridge.setCurrentMIDlet(null);
    }

    // The game's state by reflection: static fields and methods of the game class, fields of its objects.
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object read(String name) throws Exception { return field(game, name).get(null); }
    void write(String name, Object value) throws Exception { field(game, name).set(null, value); }
    int number(String name) throws Exception { return (Integer) read(name); }
    int[] ints(String name) throws Exception { return (int[]) read(name); }
    static int num(Object target, String name) throws Exception { return (Integer) get(target, name); }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a static method of the game class; the argument types are the primitive ones. */
    Object call(String name, Object... args) throws Exception { return run(game, null, name, args); }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        return run(target.getClass(), target, name, args);
    }

    /** A new object of a game class (RaceCar), from the game's class loader. */
    Object create(String className) throws Exception {
        Constructor<?> c = game.getClassLoader().loadClass(className).getDeclaredConstructor();
        c.setAccessible(true);
        return unchecked(MethodHandles.lookup().unreflectConstructor(c));
    }

    /**
     * Calls through a method handle, not Method.invoke: after a few calls, Method.invoke makes an
     * accessor class in the declaring class's loader, which MicroEmulator's MIDlet class loader
     * cannot define (IllegalAccessError).
     */
    private static Object run(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                return unchecked(Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target), args);
            }
        }
        if (type.getSuperclass() == null) {
            throw new NoSuchMethodException(name);
        }
        return run(type.getSuperclass(), target, name, args);
    }

    private static Object unchecked(MethodHandle h, Object... args) throws Exception {
        try {
            return h.invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** The menu id of the active screen (panelMenuIds[activePanel]). */
    int menu() throws Exception {
        int active = number("activePanel");
        return active < 0 ? -1 : ints("panelMenuIds")[active];
    }

    String label(int index) throws Exception { return ((String[]) read("strings"))[index]; }
    String[] rows() throws Exception { return (String[]) read("menuRows"); }

    /** The option id of the selected list row. */
    int selectedOption() throws Exception {
        int[] ids = ints("menuOptionIds");
        return ids[Math.floorMod(number("menuSelection"), ids.length)];
    }

    /** The title over the active menu, or null. */
    String title() throws Exception { return (String) read("panelTitle"); }

    /** The text block on screen (a prompt, a help page): its wrapped lines joined by spaces. */
    String text() throws Exception {
        String[] lines = (String[]) read("textLines");
        return lines == null ? null : String.join(" ", lines).replaceAll(" +", " ").trim();
    }

    /** A string of the game's table as text() gives it back. */
    String shown(int index) throws Exception {
        return label(index).replace('\n', ' ').replaceAll(" +", " ").trim();
    }

    /** The player's car (its body). */
    Object player() throws Exception { return call("playerCar"); }

    /** The strings of a language (0-4) as the build packed them: u8 count, then that many UTF strings. */
    static String[] language(int n) throws Exception {
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/" + (char) ('q' + n)));
        String[] s = new String[in.readUnsignedByte()];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.readUTF();
        }
        in.close();
        return s;
    }

    void key(int keyCode) throws Exception {
        invoke(canvas, "keyPressed", keyCode);
        frames(1);
        invoke(canvas, "keyReleased", keyCode);
        frames(1);
    }

    void press(int gameAction) throws Exception { key(canvas.getKeyCode(gameAction)); }

    /** Holds a key down until letGo: a race reads the keys held at each tick. */
    void holdDown(int gameAction) throws Exception { invoke(canvas, "keyPressed", canvas.getKeyCode(gameAction)); }
    void letGo(int gameAction) throws Exception { invoke(canvas, "keyReleased", canvas.getKeyCode(gameAction)); }

    /** Soft key 0 (left) or 1 (right). */
    void soft(int index) throws Exception { key(index == 0 ? -6 : -7); }

    /** Types keypad digits, as a cheat is typed. */
    void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    /** Moves the list cursor down to the row with this option id. */
    void moveTo(int option) throws Exception {
        for (int i = 0; i < 12 && selectedOption() != option; i++) {
            press(DOWN);
            settle();
        }
        if (selectedOption() != option) {
            throw new AssertionError("no row " + option);
        }
        settle();
    }

    /** Waits until the list has scrolled onto its selected row: a list takes a choice only then. */
    void settle() throws Exception {
        waitUntil("the list to settle", 3000, () -> number("menuScroll") == number("menuSelection") << 16);
    }

    void choose(int option) throws Exception {
        moveTo(option);
        press(FIRE);
    }

    /** On the quick-race board: left or right on a selector row, then waits until the board takes keys again. */
    void step(int row, int action) throws Exception {
        moveTo(row);
        press(action);
        waitUntil("the board to slide", 3000, () -> number("modeSlide") == 0);
    }

    /** From the main menu, a quick race on this (open) track in this (open) mode, until the cars start (state 5). */
    void quickRace(int track, int mode) throws Exception {
        choose(21);
        waitForMenu(11);
        for (int i = 0; i < 9 && number("quickTrack") != track; i++) {
            step(160, RIGHT);
        }
        for (int i = 0; i < 5 && number("quickMode") != mode; i++) {
            step(165, RIGHT);
        }
        if (number("quickTrack") != track || number("quickMode") != mode) {
            throw new AssertionError("board on track " + number("quickTrack") + " mode " + number("quickMode"));
        }
        choose(150);
        waitForMenu(12);
        choose(150);
        waitForMenu(20, 60000);
        waitFor("gameState", 5);
    }

    void frames(int n) throws InterruptedException { Thread.sleep(90L * n); }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitUntil(String what, long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    void waitFor(String field, int value) throws Exception {
        waitUntil(field + " = " + value, 20000, () -> number(field) == value);
    }

    /** Waits until the screen with this menu id is up and its fade is over. */
    void waitForMenu(int id) throws Exception { waitForMenu(id, 30000); }

    void waitForMenu(int id, long ms) throws Exception {
        Condition up = () -> menu() == id && number("fadeTimeLeft") <= 0;
        try {
            waitUntil("menu " + id, ms, up);
            // A screen is made active a moment before its opening fade starts: look again a frame later.
            frames(1);
            waitUntil("menu " + id, ms, up);
        } catch (AssertionError e) {
            throw new AssertionError("menu " + menu() + ", expected " + id);
        }
    }
}
