import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * MagicBlebMid as MicroEmulator starts it, with the canvas's own 62 ms loop stopped so that a test
 * steps the loop body itself: updateState, then paint.
 */
class Game {
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int UP = '2';
    static final int DOWN = '8';
    static final int FIRE = '5';
    static final int SOFT_LEFT = -6;
    static final int BACK = -7;
    static final int MENU = 2;
    static final int PLAY = 4;
    static final int INPUT = 2;
    static final int PASS = 9;

    private static boolean hostStarted;
    final MagicBlebMid midlet;
    final BubbleCanvas canvas;
    private final Graphics screen = Image.createImage(176, 220).getGraphics();

    private Game(MagicBlebMid midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
        Thread loop = null;
        for (long end = System.currentTimeMillis() + 5000; loop == null && System.currentTimeMillis() < end; ) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals("BubbleCanvas") && e.getMethodName().equals("run")) {
                        loop = t;
                    }
                }
            }
        }
        if (loop == null) {
            throw new AssertionError("the canvas's loop does not run");
        }
        canvas.midlet = null; // the loop ends without destroying the MIDlet
        set("exitRequested", true);
        loop.join();
        set("exitRequested", false);
        canvas.midlet = midlet;
    }

    /** A first start: a new MIDlet with an empty record store. */
    static Game start() throws Exception {
        if (hostStarted) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return startAgain();
    }

    /** The host's next start of the MIDlet, keeping the record store. */
    static Game startAgain() throws Exception {
        if (hostStarted) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MagicBlebMid"});
            hostStarted = true;
        }
        return new Game((MagicBlebMid) MIDletBridge.getCurrentMIDlet());
    }

    void step() throws Exception {
        call("updateState");
        if (!(Boolean) get("exitRequested")) {
            canvas.paint(screen);
        }
    }

    void steps(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        step();
        canvas.keyReleased(keyCode);
    }

    /** Steps until the field holds the value; fails after 500 frames. */
    void until(String field, int value) throws Exception {
        for (int i = 0; i < 500 && num(field) != value; i++) {
            step();
        }
        if (num(field) != value) {
            throw new AssertionError(field + " stays " + num(field) + ", not " + value);
        }
    }

    void toMenu() throws Exception {
        until("state", 13);
        press(FIRE);
    }

    /** From the main menu: moves to the item and confirms it. */
    void open(int item) throws Exception {
        while (num("menuSelection") != item) {
            press(num("menuSelection") < item ? DOWN : UP);
            steps(8);
        }
        press(FIRE);
    }

    /** From the main menu: a new game, stepped to the input phase of level 1. */
    void newGame() throws Exception {
        open(0);
        until("state", PLAY);
        until("phase", INPUT);
    }

    /** From the main menu: a new game with level 1 passed, at the input phase of level 2. */
    void passLevelOne() throws Exception {
        newGame();
        turns("L");
        until("level", 2);
        until("phase", INPUT);
    }

    /** From the title: a new game at the input phase of the level, reached with '3' and '1'. */
    void playLevel(int level) throws Exception {
        toMenu();
        newGame();
        while (canvas.level < level) {
            press('3');
        }
        press('1');
    }

    /** Aims and confirms each turn, then steps until the input phase or the pass screen. */
    void turns(String turns) throws Exception {
        for (int i = 0; i < turns.length(); i++) {
            press(new int[] {LEFT, RIGHT, UP, DOWN}["LRUD".indexOf(turns.charAt(i))]);
            press(FIRE);
            for (int n = 0; n < 500 && num("phase") != INPUT && num("phase") != PASS; n++) {
                step();
            }
        }
    }

    int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    Object get(String field) throws Exception {
        return field(field).get(canvas);
    }

    void set(String field, Object value) throws Exception {
        field(field).set(canvas, value);
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : BubbleCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(String name) throws Exception {
        Field f = BubbleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
