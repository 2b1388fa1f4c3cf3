package Game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts headless MicroEmulator with this MIDlet, which hands itself to the test: the test makes
 * the game's Engine on it and steps its frames one by one.
 */
public final class Phone extends MIDlet {

    /**
     * These are static because MicroEmulator creates the MIDlet itself; startApp hands the
     * instance over.
     */
    static Phone midlet;
    static Engine engine;

    static Engine start() throws Exception {
        // The emulator is launched once per JVM. The test assumes startApp has run when main
        // returns. Every call still builds a fresh Engine.
        if (midlet == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "Game.jad", "Game.Phone" });
        }
        engine = new Engine(midlet);
        // Making the Engine the current displayable lets the emulator treat it as the shown
        // canvas.
        Display.getDisplay(midlet).setCurrent(engine);
        return engine;
    }

    protected void startApp() {
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Frames run only when the test steps them. Pages driven by time still need real sleeps.
     */
    static void steps(Engine engine, int count) {
        for (int i = 0; i < count; i++) {
            engine.step();
        }
    }

    /** Starts the game on this menu page. */
    static Engine open(int page) throws Exception {
        // These are set before the Engine is built so that it starts on this page. The first step
        // enters the page.
        Engine.screen = 1;
        Engine.menuPage = page;
        start();
        steps(engine, 1);
        return engine;
    }

    /** Presses and releases each key between two frames. */
    static void press(Engine engine, int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            engine.keyPressed(keyCodes[i]);
            engine.keyReleased(keyCodes[i]);
            // Tests expect each key's effect to be complete after these two frames.
            steps(engine, 2);
        }
    }

    /** A private field's value, of the object or (object null) of the class. */
    static Object field(Class type, Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared on this exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * FIRE and the soft keys are raw negative key codes. The directions are the number keys 2, 4,
     * 6 and 8.
     */
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;
    static final int LEFT_SOFT = -6;
    static final int UP = Canvas.KEY_NUM2;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int DOWN = Canvas.KEY_NUM8;
}
