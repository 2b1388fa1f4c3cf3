/*
 * Drives the game's Engine through Phone's headless emulator, pressing keys and stepping frames,
 * then checks the StageScreen scene or Engine state that results, reading private fields by
 * reflection. Each test starts through Phone.open, which sets Engine.screen and Engine.menuPage
 * before building a new Engine, so static values set before open, such as the current level, reach
 * that Engine. Timed tests sleep past a delay and then step one frame so the change is picked up.
 * Engine and StageScreen keep their state in static fields, so values left by one test carry into
 * later tests in the same JVM.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The menus as the game joins them: Engine showing StageScreen.
 */
public class MenuTest {

    private Engine engine;

    private void open(int page) throws Exception {
        engine = Phone.open(page);
    }

    private void press(int... keys) {
        Phone.press(engine, keys);
    }

    /**
     * Reads a private field of the StageScreen held in Phone.engine's private stageScreen field;
     * Phone.open returns Phone.engine, so it is the same object as engine here.
     */
    private static Object field(String name) throws Exception {
        return Phone.field(StageScreen.class, Phone.field(Engine.class, Phone.engine, "stageScreen"), name);
    }

    @Test
    public void firstStartShowsSplashesLanguageAndSoundPagesThenMainMenu() throws Exception {
        // Engine.language is static, so this holds only while no earlier test in the JVM has
        // chosen a language.
        assertEquals(-1, Engine.language);
        open(1);
        int[] scenes = { 2, 3, 6 };
        for (int i = 0; i < scenes.length; i++) {
            // Each wait of just over two seconds, followed by one frame, is expected to move to
            // the next scene in order: 2, then 3, then 6.
            Thread.sleep(2050);
            Phone.steps(engine, 1);
            assertEquals(scenes[i], StageScreen.currentScene);
        }
        // On scene 6, one DOWN and FIRE leave language 1 and scene 4, and one more FIRE reaches 7.
        press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, Engine.language);
        assertEquals(4, StageScreen.currentScene);
        press(Phone.FIRE);
        assertEquals(7, StageScreen.currentScene);
    }

    @Test
    public void mainMenuEntriesOpenTheirPagesAndBackReturns() throws Exception {
        open(7);
        // Each row gives the DOWN presses from the first entry, the scene FIRE then opens, and the
        // key that returns to 7; for example, {4, 10, FIRE} takes four DOWNs, opens scene 10, and
        // leaves it with FIRE. The DOWNs are never undone, so the counts only match if returning
        // to 7 puts the selection back on the first entry.
        int[][] paths = { { 1, 15, Phone.RIGHT_SOFT }, { 2, 9, Phone.RIGHT_SOFT }, { 3, 8, Phone.RIGHT_SOFT }, { 4, 10, Phone.FIRE },
            { 5, 13, Phone.RIGHT_SOFT } };
        for (int i = 0; i < paths.length; i++) {
            for (int d = 0; d < paths[i][0]; d++) {
                press(Phone.DOWN);
            }
            press(Phone.FIRE);
            assertEquals(paths[i][1], StageScreen.currentScene);
            press(paths[i][2]);
            assertEquals(7, StageScreen.currentScene);
        }
        // Two DOWNs and FIRE open scene 9, then i more DOWNs pick its i-th entry; for example, i =
        // 2 gives scene 16. Two RIGHT_SOFT presses climb back to 7, so each round starts from the
        // same place.
        int[] options = { 4, 6, 16, 17, 18 };
        for (int i = 0; i < options.length; i++) {
            press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            for (int d = 0; d < i; d++) {
                press(Phone.DOWN);
            }
            press(Phone.FIRE);
            assertEquals(options[i], StageScreen.currentScene);
            press(Phone.RIGHT_SOFT);
            assertEquals(9, StageScreen.currentScene);
            press(Phone.RIGHT_SOFT);
        }
    }

    @Test
    public void helpAndAboutScrollAndAboutShowsTheVersion() throws Exception {
        open(8);
        press(Phone.FIRE);
        assertEquals(11, StageScreen.currentScene);
        press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, field("scrollOffset"));
        press(Phone.UP);
        assertEquals(1, field("scrollOffset"));
        // FIRE leaves scene 11, then DOWN and FIRE pick the next entry, which opens scene 12.
        press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(12, StageScreen.currentScene);
        assertEquals("v1.0.0", ((String[]) field("textLines"))[0]);
    }

    @Test
    public void aboutShorterThanAPagePaints() throws Exception {
        open(8);
        // The test replaces entry 1 of ResourceLoader's static texts array with one short sentence
        // before the page loads it. The finally block puts the original back, so later tests see
        // it even if press throws.
        String[] texts = (String[]) Phone.field(ResourceLoader.class, null, "texts");
        String about = texts[1];
        texts[1] = "A short text.";
        try {
            press(Phone.DOWN, Phone.FIRE);
        } finally {
            texts[1] = about;
        }
        assertEquals(12, StageScreen.currentScene);
        // Painting onto an off-screen image of screen size passes as long as nothing throws while
        // the text is shorter than a page.
        engine.paint(Image.createImage(Engine.screenWidth, Engine.screenHeight).getGraphics());
    }

    @Test
    public void clippedRegionDrawsOnlyThePixelsOnTheImage() throws Exception {
        // Starts the emulator only so that Image and Graphics can be used; the Engine it makes
        // goes unused.
        Phone.start();
        Image source = Image.createImage(4, 4);
        Graphics g = source.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 4);
        Image target = Image.createImage(8, 8);
        // The 4x4 red square is drawn at (-2, -2) on the white 8x8 target, so only its lower-right
        // 2x2 quarter lands, on x and y 0 to 1. Pixel (1, 1) is red, while (3, 0) and (0, 3) stay
        // white; the 0xFFFFFF mask drops alpha.
        GraphicsUtil.drawClippedRegion(target.getGraphics(), source, -2, -2, 4, 4, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[64];
        target.getRGB(pixels, 0, 8, 0, 0, 8, 8);
        assertEquals(0xFF0000, pixels[1 * 8 + 1] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[0 * 8 + 3] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[3 * 8 + 0] & 0xFFFFFF);
    }

    @Test
    public void statsCountUpToEveryEntry() throws Exception {
        open(10);
        assertEquals(0, field("entryCount"));
        for (int i = 1; i <= 5; i++) {
            // After each wait of just over half a second, one frame raises entryCount by one, up
            // to 5, and a sixth wait leaves it at 5.
            Thread.sleep(510);
            Phone.steps(engine, 1);
            assertEquals(i, field("entryCount"));
        }
        Thread.sleep(510);
        Phone.steps(engine, 1);
        assertEquals(5, field("entryCount"));
    }

    @Test
    public void exitAsksAndEndsTheGame() throws Exception {
        open(7);
        // UP from the first entry is expected to wrap to the entry that five DOWNs reach (scene
        // 13). FIRE there sets Engine.screen to 4.
        press(Phone.UP, Phone.FIRE);
        assertEquals(13, StageScreen.currentScene);
        press(Phone.FIRE);
        assertEquals(4, Engine.screen);
    }

    @Test
    public void playHandsOverToTheLevelScreen() throws Exception {
        LevelScreen.currentLevel = 3;
        open(7);
        press(Phone.FIRE);
        assertEquals(2, Engine.screen);
        assertEquals(0, LevelScreen.gameMode);
        assertEquals(3, LevelScreen.levelIndex);
        // Engine.levelScreen is only expected after one more frame. A ring whose next link is not
        // itself holds at least one object.
        Phone.steps(engine, 1);
        assertNotNull(Engine.levelScreen);
        assertTrue(Engine.levelScreen.objectRing.next != Engine.levelScreen.objectRing);
    }
}
