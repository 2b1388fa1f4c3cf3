package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game's canvas and runs its loop.
 */
public final class Main extends MIDlet {

    private Engine engine;

    protected void startApp() {
        // startApp runs again after a pause, so the engine and its thread are made once only.
        if (engine == null) {
            engine = new Engine(this);
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Progress is saved when the phone ends the MIDlet.
        Engine.saveRecord(2);
    }
}
