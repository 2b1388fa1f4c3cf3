/*
 * Checks that language, sound, track, background and level progress are read back after a restart.
 * Before each test, the emulator starts, the record stores Game1 and Game2 are deleted, and the
 * statics are set to first-start values. restart() sets those statics again and opens page 7, so
 * any other value seen afterwards must come from what the new Engine loads. The values live in
 * static fields of Engine, Hud and LevelScreen, which is why forget writes each one by hand.
 */
package Game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

/**
 * Languages, the options pages and what the record store keeps between starts.
 */
public class SettingsTest {

    private Engine engine;

    private void open(int page) throws Exception {
        engine = Phone.open(page);
    }

    private void press(int... keys) {
        Phone.press(engine, keys);
    }

    @Before
    public void firstStart() throws Exception {
        Phone.start();
        // A missing store is not an error here, because on a first run neither Game1 nor Game2
        // exists yet.
        for (int i = 1; i <= 2; i++) {
            try {
                RecordStore.deleteRecordStore("Game" + i);
            } catch (RecordStoreNotFoundException e) {
            }
        }
        forget();
    }

    /** Puts the saved values back to those of a first start, then starts again. */
    private void restart() throws Exception {
        forget();
        open(7);
    }

    private static void forget() {
        Engine.soundOn = true;
        Engine.language = -1;
        Hud.trackIndex = 0;
        Hud.backgroundIndex = 0;
        LevelScreen.currentLevel = 0;
        LevelScreen.unlockedLevels = 0;
        LevelScreen.bestRating = 0;
        LevelScreen.bonusCompleted = 0;
        LevelScreen.unlockedTracks = 1;
        LevelScreen.unlockedBackgrounds = 1;
        // A fresh five-zero array, so a test that writes into scoreCounts does not leave its
        // values in the next test's array.
        LevelScreen.scoreCounts = new int[5];
    }

    @Test
    public void choosingALanguageChangesTheTextsAndIsKept() throws Exception {
        open(6);
        String english = Engine.getText(26);
        // On page 6, two DOWNs and FIRE choose language 2. Scene 4 follows, and text 26 becomes
        // "Jouer".
        press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, StageScreen.currentScene);
        assertEquals("Jouer", Engine.getText(26));
        assertFalse(english.equals(Engine.getText(26)));
        // After the restart, language 2 is kept and the start goes straight to scene 7.
        restart();
        assertEquals(2, Engine.language);
        assertEquals(7, StageScreen.currentScene);
    }

    @Test
    public void settingsAndProgressAreBackAfterARestart() throws Exception {
        open(7);
        Engine.setSound(false);
        Hud.setTrack(2);
        Hud.setBackground(4);
        Engine.saveRecord(1);
        // The progress values are set while Engine.screen is 2. No explicit save follows, so the
        // test expects the frame after switching back to screen 1 to store them.
        Engine.screen = 2;
        Phone.steps(engine, 1);
        LevelScreen.currentLevel = 6;
        LevelScreen.unlockedLevels = 6;
        LevelScreen.bestRating = 3;
        LevelScreen.bonusCompleted = 5;
        LevelScreen.unlockedTracks = 4;
        LevelScreen.unlockedBackgrounds = 2;
        LevelScreen.scoreCounts = new int[] { 1, 2, 3, 0, 0 };
        Engine.screen = 1;
        Phone.steps(engine, 1);
        restart();
        assertFalse(Engine.soundOn);
        assertEquals(2, Hud.trackIndex);
        assertEquals(4, Hud.backgroundIndex);
        // After loading, getBackground returns the very object cached in backgroundImage.
        assertSame(Hud.backgroundImage, Hud.getBackground());
        assertEquals(6, LevelScreen.currentLevel);
        assertEquals(6, LevelScreen.unlockedLevels);
        assertEquals(3, LevelScreen.bestRating);
        assertEquals(5, LevelScreen.bonusCompleted);
        assertEquals(4, LevelScreen.unlockedTracks);
        assertEquals(2, LevelScreen.unlockedBackgrounds);
        assertArrayEquals(new int[] { 1, 2, 3, 0, 0 }, LevelScreen.scoreCounts);
    }

    @Test
    public void aLockedTrackOrBackgroundCannotBeChosen() throws Exception {
        LevelScreen.unlockedTracks = 2;
        LevelScreen.unlockedBackgrounds = 2;
        open(16);
        // With two tracks unlocked, two RIGHTs move trackIndex from 0 to 2. FIRE on a locked track
        // is refused and the scene stays 16, while LEFT to 1 and FIRE accept it and return to 9.
        press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(16, StageScreen.currentScene);
        assertEquals(2, Hud.trackIndex);
        press(Phone.LEFT, Phone.FIRE);
        assertEquals(9, StageScreen.currentScene);
        assertEquals(1, Hud.trackIndex);
        Engine.menuPage = 17;
        open(17);
        // Background 1 is unlocked; background 2 is not, so FIRE is refused. RIGHT_SOFT then
        // leaves, and backgroundIndex falls back to 0, the last accepted value.
        press(Phone.RIGHT);
        assertEquals(1, Hud.backgroundIndex);
        press(Phone.RIGHT, Phone.FIRE);
        assertEquals(17, StageScreen.currentScene);
        press(Phone.RIGHT_SOFT);
        assertEquals(9, StageScreen.currentScene);
        assertEquals(0, Hud.backgroundIndex);
        restart();
        assertEquals(1, Hud.trackIndex);
        assertEquals(0, Hud.backgroundIndex);
    }

    @Test
    public void resetStartsAgainFromTheFirstLevel() throws Exception {
        // Scene 18 is entered with level 9 and a first score of 9; FIRE there returns to 9.
        LevelScreen.currentLevel = 9;
        LevelScreen.scoreCounts[0] = 9;
        open(18);
        press(Phone.FIRE);
        assertEquals(9, StageScreen.currentScene);
        restart();
        assertEquals(0, LevelScreen.currentLevel);
        assertEquals(0, LevelScreen.scoreCounts[0]);
        // FIRE on page 7 starts play at level index 0.
        press(Phone.FIRE);
        assertEquals(0, LevelScreen.levelIndex);
    }
}
