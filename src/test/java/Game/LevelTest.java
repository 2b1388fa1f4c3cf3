/*
 * JUnit tests that drive a real Engine through Phone's simulated keys and steps, opening a level
 * the way the menus do and checking what LevelScreen and GameObject produce. open sets the level's
 * static mode and index, requests screen 2 and steps once; judged starts the machine and steps
 * until the round is judged; passed reads the page that Fire leads to. Most tests clear the level
 * and build a small machine of their own with add, at pixel positions. The tests share static
 * state in Engine, LevelScreen and Hud, so each one sets the fields it depends on before it opens.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The level job as Engine joins it: LevelScreen on GameObject's machine and the level maps.
 */
public class LevelTest {

    private Engine engine;
    private LevelScreen level;

    /** Opens a level as the menus hand it over, then passes its intro. */
    private void open(int mode, int index) throws Exception {
        LevelScreen.gameMode = mode;
        LevelScreen.levelIndex = index;
        // Requesting screen 2 makes the first step build a fresh LevelScreen and run one update.
        Engine.screen = 2;
        engine = Phone.start();
        engine.step();
        level = Engine.levelScreen;
        Phone.press(engine, Phone.FIRE);
    }

    /** Runs the machine (key 0) until LevelScreen judges the round. */
    private void judged() {
        Phone.press(engine, Canvas.KEY_NUM0);
        // Steps while Hud's right icon stays at 2, capped at 400 steps, so a round that never ends
        // cannot hang the test.
        for (int n = 0; Hud.rightIcon == 2 && n < 400; n++) {
            engine.step();
        }
    }

    /** Fire after the judgement: the "watch it again?" page (icon 4) if the round passed, else
     * back to edit (2) with the objects reset. */
    private boolean passed() {
        Phone.press(engine, Phone.FIRE);
        return Hud.rightIcon == 4;
    }

    private boolean run() {
        judged();
        return passed();
    }

    /** An object of the machine at pixel x, y, in a level emptied for the test. */
    private GameObject add(int type, int x, int y, int flags) {
        GameObject o = new GameObject(type);
        // Shifting by 8 gives 8.8 fixed point, so 40 px becomes 10240. startX and startY are set
        // as well, so a reset brings the object back here.
        o.startX = o.x = x << 8;
        o.startY = o.y = y << 8;
        o.flags = flags;
        level.appendObject(o);
        // setMode(0) runs after the object has joined the ring; for a plank this creates its two
        // parts in the level.
        o.setMode((byte) 0);
        return o;
    }

    private int count(int type) {
        int n = 0;
        // objectRing is the ring's head; the walk stops when it comes back to it.
        for (GameObject o = level.objectRing.next; o != level.objectRing; o = o.next) {
            n += o.type == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void tutorialPlacesItsPartRunsAndPassesToLevelTwo() throws Exception {
        open(0, 0);
        assertTrue(level.tutorialMode);
        GameObject part = level.objectRing.next;
        // Flag 0x40 marks a part still in the box.
        while ((part.flags & 0x40) == 0) {
            part = part.next;
        }
        Phone.press(engine, Canvas.KEY_STAR);
        assertEquals(2, Hud.rightIcon);
        // taken from the box, it stands at the screen centre on the grid: its place in the map
        Phone.press(engine, Phone.FIRE);
        // After placing, flag 0x20 is set and 0x40 is cleared.
        assertEquals(0x20, part.flags & 0x60);
        assertEquals(part.startX, part.x);
        assertEquals(part.startY, part.y);
        Phone.press(engine, Phone.FIRE);
        assertEquals(0, Hud.leftIcon);
        Phone.press(engine, Phone.FIRE);
        assertTrue(run());
        Phone.press(engine, Phone.RIGHT_SOFT);
        for (int n = 0; n < 3 && level.tutorialMode; n++) {
            Phone.press(engine, Phone.FIRE);
        }
        assertFalse(level.tutorialMode);
        assertEquals(1, LevelScreen.levelIndex);
        assertTrue(level.objectRing.next != level.objectRing);
    }

    @Test
    public void everyLevelFailsWithItsSparesInTheBoxAndPassesWithThemInPlace() throws Exception {
        open(1, 0);
        StringBuffer wrong = new StringBuffer();
        // Indexes 0 to 79, one for each level map.
        for (int i = 0; i < 80; i++) {
            if (i > 0) {
                LevelScreen.levelIndex = i;
                level.clearObjects();
                level.startLevel();
                Phone.press(engine, Phone.FIRE);
            }
            int spares = 0;
            for (GameObject o = level.objectRing.next; o != level.objectRing; o = o.next) {
                spares += (o.flags & 0x40) != 0 ? 1 : 0;
            }
            // A level with no spares also counts as wrong; the || skips the run in that case.
            if (spares == 0 || run()) {
                wrong.append(" " + (i + 1) + " passes with its spares in the box;");
            }
            placeSpares();
            // placed, each stands on the 8 px grid and overlaps nothing
            for (GameObject o = level.objectRing.next; o != level.objectRing; o = o.next) {
                for (GameObject p = level.objectRing.next; (o.flags & 0x20) != 0 && p != level.objectRing; p = p.next) {
                    // 2048 is 8 px in 8.8 fixed point; collides skips the object itself and
                    // objects out of play.
                    if (o.x % 2048 != 0 || o.y % 2048 != 0 || o.collides(p)) {
                        wrong.append(" " + (i + 1) + " has a spare off the grid or on type " + p.type + ";");
                    }
                }
            }
            if (!run()) {
                wrong.append(" " + (i + 1) + " fails with its spares in place;");
            }
        }
        assertEquals("", wrong.toString());
    }

    @Test
    public void aGoalTakesABodyAndABodyBelowTheLevelLeavesPlay() throws Exception {
        open(1, 0);
        level.clearObjects();
        // The girder's top and the goal's bottom both lie at y 96. The ball at x 40 falls into the
        // goal, which is not solid. The faller at x 100 misses the girder, which spans 16 to 64,
        // and drops below the level.
        add(5, 40, 100, 0);
        GameObject goal = add(17, 40, 88, 0x80);
        GameObject ball = add(15, 40, 40, 0);
        GameObject faller = add(15, 100, 40, 0);
        assertTrue(run());
        assertEquals(0x10, ball.flags & 0x10);
        assertEquals(2, goal.status);
        assertEquals(0x10, faller.flags & 0x10);
    }

    @Test
    public void a38GoalAlsoNeedsItsLinkCleared() throws Exception {
        open(1, 0);
        level.clearObjects();
        add(5, 40, 100, 0);
        add(5, 90, 100, 0);
        GameObject goal = add(17, 40, 88, 0);
        GameObject tied = add(38, 90, 88, 0x80);
        // Only one ball falls, into the tied goal, so it fills but keeps its link; after a second
        // ball fills the linked goal, update clears the link.
        tied.link = tied.startLink = goal;
        add(15, 90, 40, 0);
        judged();
        assertEquals(2, tied.status);
        assertSame(goal, tied.link);
        assertFalse(passed());
        add(15, 40, 40, 0);
        assertTrue(run());
        assertEquals(null, tied.link);
    }

    @Test
    public void resetDisposesHelpersAndRestoresTheStartState() throws Exception {
        open(1, 0);
        level.clearObjects();
        // Maker 14 drops its helper ball onto the long girder, which spans x 28 to 92. The ball at
        // x 100 passes the girder's end and leaves play.
        add(14, 40, 20, 0);
        add(8, 60, 100, 0);
        GameObject ball = add(15, 100, 20, 0);
        add(17, 120, 60, 0x80);
        judged();
        assertEquals(1, count(30));
        // make prepends the helper, so it is the first object in the ring.
        int helperY = level.objectRing.next.y;
        int ballY = ball.y;
        assertEquals(0x10, ball.flags & 0x10);
        assertFalse(passed());
        assertEquals(0, count(30));
        assertEquals(0, ball.flags & 0x10);
        assertEquals(ball.startY, ball.y);
        judged();
        // A second run from the reset state must repeat the same positions.
        assertEquals(helperY, level.objectRing.next.y);
        assertEquals(ballY, ball.y);
    }

    @Test
    public void aPlaceOverlappingAnObjectIsRefused() throws Exception {
        open(1, 0);
        level.clearObjects();
        int x = LevelScreen.cameraX + (Engine.screenWidth >> 1);
        int y = LevelScreen.cameraY + (Engine.screenHeight >> 1);
        // A block is placed on the grid cell at the screen centre, so the spare taken out there
        // overlaps it and its placing is refused.
        add(0, x - x % 8, y - y % 8, 0);
        GameObject part = add(0, 16, 16, 0x40);
        Phone.press(engine, Canvas.KEY_STAR);
        Phone.press(engine, Phone.FIRE);
        assertEquals(-1, Hud.leftIcon);
        Phone.press(engine, Phone.FIRE);
        assertEquals(16 << 8, part.startX);
        // Holding 6 for two steps moves the spare 16 px right, clear of the block, and placing it
        // is then accepted.
        engine.keyPressed(Canvas.KEY_NUM6);
        Phone.steps(engine, 2);
        engine.keyReleased(Canvas.KEY_NUM6);
        Phone.steps(engine, 1);
        assertEquals(0, Hud.leftIcon);
        Phone.press(engine, Phone.FIRE);
        assertEquals((x - x % 8 + 16) << 8, part.startX);
    }

    private void placeSpares() {
        for (GameObject o = level.objectRing.next; o != level.objectRing; o = o.next) {
            if ((o.flags & 0x40) != 0) {
                // Puts every spare at its map position without using keys: 0x40 is cleared and
                // 0x20 is set.
                o.flags = o.flags & ~0x40 | 0x20;
            }
        }
    }

    @Test
    public void theLastLevelEndsOnTheClosingPageThenStatsAndAChosenLevelBackOnLevelSelect() throws Exception {
        open(0, 59);
        placeSpares();
        assertTrue(run());
        Phone.press(engine, Phone.RIGHT_SOFT);
        for (int n = 0; n < 3 && Engine.screen == 2; n++) {
            Phone.press(engine, Phone.FIRE);
        }
        assertEquals(60, LevelScreen.currentLevel);
        assertEquals(10, Engine.menuPage);
        Phone.steps(engine, 1);
        assertEquals(10, StageScreen.currentScene);
        // Index 64 is expected to set bit 4 of bonusCompleted and to return to menu page 15.
        open(1, 64);
        placeSpares();
        assertTrue(run());
        Phone.press(engine, Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(1, Engine.screen);
        assertEquals(15, Engine.menuPage);
        assertEquals(1 << 4, LevelScreen.bonusCompleted & 1 << 4);
    }

    @Test
    public void thePauseMenuResumesTogglesSoundShowsInfoQuitsAndExits() throws Exception {
        open(1, 2);
        Phone.press(engine, Phone.RIGHT_SOFT);
        assertTrue(LevelScreen.pauseMenuOpen);
        Phone.press(engine, Phone.FIRE);
        assertFalse(LevelScreen.pauseMenuOpen);
        assertEquals(2, Hud.rightIcon);
        boolean sound = Engine.soundOn;
        // RIGHT_SOFT opens the pause menu, DOWN moves to the second item and FIRE toggles sound.
        Phone.press(engine, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(!sound, Engine.soundOn);
        Phone.press(engine, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(LevelScreen.pauseMenuOpen);
        Phone.press(engine, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        // Screen 4 is the value that ends run's loop; the test steps the engine itself, so the
        // test goes on.
        assertEquals(4, Engine.screen);
        open(1, 2);
        Phone.press(engine, Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(1, Engine.screen);
        assertEquals(7, Engine.menuPage);
    }
}
