/*
 * Runs the game as a canvas and its loop: a thread calls run, which performs one step per frame
 * and sleeps out the rest of FRAME_TIME until screen becomes 4, then saves progress and ends the
 * MIDlet. Each step builds the screen that the static screen field asks for, turns keys gathered
 * by the key callbacks into keysPressed, updates the menu or the level and ticks the sound. Steps,
 * paint and the key handlers share the canvas lock. Static helpers serve both screens: text layout
 * with one small font, a tiled background, sound slots held by SoundManager, and two record stores
 * for settings and progress.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and loop. screen is 1 for the menus (StageScreen, opened at menuPage), 2 for
 * a level (LevelScreen) and 4 to leave the game.
 */
public final class Engine extends Canvas implements Runnable {

    /**
     * Milliseconds a frame should take; run sleeps only for what is left, so a 20 ms step waits 30
     * ms and a 70 ms step waits the 1 ms minimum.
     */
    private static final int FRAME_TIME = 50;

    public static int screenWidth;
    public static int screenHeight;

    /** Key bits newly down this frame, and key bits held down. */
    public static int keysPressed;
    public static int keysHeld;
    /**
     * Bits gathered by keyPressed since the last step; step moves them into keysPressed and clears
     * them, so a key tapped and released between two frames still counts once.
     */
    private static int keysDown;

    public static int screen = 1;
    public static int menuPage = 1;
    /**
     * Starts at 0, which matches no screen, so the first step always builds the screen that screen
     * names.
     */
    private int shownScreen;
    private StageScreen stageScreen;
    public static LevelScreen levelScreen;

    private static Font font;
    public static int lineHeight;
    public static int fontHeight;
    public static int textOffsetY;

    public static boolean soundOn = true;
    public static int language = -1;
    public static boolean keepScores;
    public static MIDlet midlet;

    private static Image background;
    /**
     * Level scroll that drawBackground uses to shift the tiles.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * When set, the next paint clears the screen to black before the screen paints, and then drops
     * the flag.
     */
    private static boolean fullRedraw;

    /** SoundManager slots of the music track and of the sounds playSound names. */
    private static int musicSlot = -1;
    /**
     * The constructor fills only indexes 1 and 2, so index 0 stays -1 and play skips it.
     */
    private static int[] soundSlots = { -1, -1, -1 };

    public Engine(MIDlet midlet) {
        Engine.midlet = midlet;
        // Full screen mode is set before the size is read; sizeChanged keeps the size current
        // afterwards.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        lineHeight = fontHeight + 1;
        textOffsetY = font.getBaselinePosition();
        // The records are loaded before the Hud calls, so the saved track and background indexes
        // are the ones applied.
        new SoundManager();
        loadRecord(1);
        loadRecord(2);
        Hud.initBar();
        Hud.initMessagePanel();
        Hud.setBackground(Hud.backgroundIndex);
        Hud.setTrack(Hud.trackIndex);
        // Loads resources 313 and 314 into slots 1 and 2; a load that fails leaves -1 there, and
        // that sound stays silent.
        for (int i = 1; i < soundSlots.length; i++) {
            soundSlots[i] = loadSound(312 + i);
        }
    }

    protected void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void run() {
        while (screen != 4) {
            long start = currentTime();
            step();
            long wait = start + FRAME_TIME - currentTime();
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        // Progress is saved once more when the loop ends, before the MIDlet is told it is
        // destroyed.
        saveRecord(2);
        midlet.notifyDestroyed();
    }

    /**
     * One frame: the screen that screen names, the keys newly down, its update and its paint.
     */
    void step() {
        // The lock keeps paint and the key handlers from running in the middle of a screen change
        // or an update.
        synchronized (this) {
            if (screen != shownScreen) {
                showScreen();
            }
            keysPressed = keysDown;
            keysDown = 0;
            // Any shown screen other than 1 is treated as the level.
            if (shownScreen == 1) {
                stageScreen.update();
            } else {
                levelScreen.update();
            }
            SoundManager.tick();
        }
        // These calls run outside the lock: serviceRepaints waits for paint, and paint needs the
        // same lock.
        repaint();
        serviceRepaints();
    }

    /**
     * Leaving a level unloads its sprites and saves the progress.
     */
    private void showScreen() {
        // Leaving a level clears the static levelScreen and unloads every loaded sprite entry
        // before the next screen is built.
        if (shownScreen == 2) {
            levelScreen = null;
            for (int i = 0; i < SpriteAsset.entries.length; i++) {
                if (SpriteAsset.entries[i] != null) {
                    SpriteAsset.entries[i].unload();
                }
            }
            saveRecord(2);
        }
        shownScreen = screen;
        // Clears the input so that a key still held on the old screen does not act on the new one.
        resetInput();
        if (screen == 1) {
            stageScreen = new StageScreen();
            stageScreen.load();
        } else {
            levelScreen = new LevelScreen();
            levelScreen.loadImages();
            levelScreen.startLevel();
        }
    }

    /**
     * Paints between two updates, never during one.
     */
    protected synchronized void paint(Graphics g) {
        if (fullRedraw) {
            fullRedraw = false;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Before the first step, shownScreen is 0 and only the optional clear is painted.
        if (shownScreen == 1) {
            stageScreen.paint(g);
        } else if (shownScreen == 2) {
            levelScreen.paint(g);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        keysDown |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
        case KEY_NUM4:
            return 1;
        case KEY_NUM6:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM8:
            return 8;
        case KEY_NUM5:
            return 0x10;
        case KEY_NUM0:
            return 0x80;
        case KEY_STAR:
            return 0x100;
        case KEY_NUM1:
            return 0x200;
        case KEY_NUM3:
            return 0x400;
        case KEY_NUM7:
            return 0x800;
        case KEY_NUM9:
            return 0x2000;
        // Raw codes -6 and -7 get their own bits; any code not listed falls through to the game
        // action below, so the arrow keys share bits 1 to 0x10 with keys 4, 6, 2, 8 and 5.
        case -6:
            return 0x20;
        case -7:
            return 0x40;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a key; such a code
        // gives 0 and sets no bit.
        try {
            switch (getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 0x10;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    public static void resetInput() {
        keysPressed = 0;
        keysHeld = 0;
        keysDown = 0;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static String getText(int id) {
        return ResourceLoader.loadString(id);
    }

    public static void setLanguage(int language) {
        Engine.language = language;
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * y is the baseline of the text.
     */
    public static void drawText(Graphics g, String text, int x, int y) {
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.BASELINE);
    }

    public static String numberToString(int number) {
        return Integer.toString(number);
    }

    /**
     * Breaks the text at each "\n" and between words where a line would be wider than width; a
     * word wider than width is broken between letters.
     */
    public static String[] wrapText(String text, int width) {
        // Each pass takes one source line, ending at the next newline or at the text's end.
        // Because the loop runs while start is at most the length, empty text gives one empty line
        // and a trailing newline adds an empty last line.
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Example with a width that fits "ab cd" but not "ab cd ef": the last space is at 5,
            // "ab cd" fits, so that part is added and "ef" is left.
            while (font.stringWidth(line) > width) {
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                // With no space that gives a fitting prefix, the line is cut letter by letter, but
                // at least one letter is kept.
                if (cut <= 0) {
                    cut = line.length() - 1;
                    while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                        cut--;
                    }
                }
                lines.addElement(line.substring(0, cut));
                // The rest is trimmed so that the next line does not start with the space at the
                // cut.
                line = line.substring(cut).trim();
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void setBackground(Image image) {
        background = image;
    }

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Tiles the background image over the screen, moved with the level by setOffset.
     */
    public static void drawBackground(Graphics g) {
        if (background == null) {
            return;
        }
        int w = background.getWidth();
        int h = background.getHeight();
        // Tiling starts one tile before offset % size. Java's % keeps the sign, so with h = 32 an
        // offset of 40 starts at -24 and an offset of -5 starts at -37; both cover the top edge.
        for (int y = offsetY % h - h; y < screenHeight; y += h) {
            for (int x = offsetX % w - w; x < screenWidth; x += w) {
                g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void setFullRedraw(boolean on) {
        fullRedraw = on;
    }

    private static int loadSound(int id) {
        try {
            // Any failure, a missing resource included, returns slot -1.
            return SoundManager.loadMidi(ResourceLoader.loadBytes(id));
        } catch (Exception e) {
            return -1;
        }
    }

    private static void play(int slot, boolean loop) {
        if (soundOn && slot >= 0) {
            SoundManager.playSound(slot, loop);
        }
    }

    /**
     * Sound 1 is the click of a choice, sound 2 the tune of a passed round.
     */
    public static void playSound(int sound) {
        // The sound number indexes soundSlots directly, so only 0 to 2 are valid.
        play(soundSlots[sound], false);
    }

    public static void playMusic(boolean loop) {
        play(musicSlot, loop);
    }

    public static void stopSound() {
        if (musicSlot >= 0) {
            // Only the music slot is stopped; the short sounds are left to finish.
            SoundManager.stopSound(musicSlot);
        }
    }

    public static void setSound(boolean on) {
        if (!on) {
            // Music is stopped while soundOn is still true, and then the flag is cleared.
            stopSound();
        }
        soundOn = on;
    }

    /** Drops the music track. */
    public static void releaseTrack() {
        if (musicSlot >= 0) {
            SoundManager.releaseSound(musicSlot);
        }
        musicSlot = -1;
    }

    /** Makes the players ready: music and the two sounds. */
    public static void initPlayers() {
        SoundManager.initPlayers(3);
    }

    /** Takes the music track of this resource id. */
    public static void setTrackId(int id) {
        // Overwrites musicSlot; a failed load leaves -1, and playMusic then plays nothing.
        musicSlot = loadSound(id);
    }

    /**
     * Record 1 holds the settings: sound, language, music track and background. Record 2 holds
     * the progress kept in LevelScreen.
     */
    public static void saveRecord(int record) {
        try {
            // Fields are written in a fixed order, and loadRecord reads them in the same order.
            // Record 2 holds six ints followed by one int for each scoreCounts entry.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (record == 1) {
                out.writeBoolean(soundOn);
                out.writeInt(language);
                out.writeInt(Hud.trackIndex);
                out.writeInt(Hud.backgroundIndex);
            } else {
                out.writeInt(LevelScreen.currentLevel);
                out.writeInt(LevelScreen.unlockedLevels);
                out.writeInt(LevelScreen.bestRating);
                out.writeInt(LevelScreen.bonusCompleted);
                out.writeInt(LevelScreen.unlockedTracks);
                out.writeInt(LevelScreen.unlockedBackgrounds);
                for (int i = 0; i < LevelScreen.scoreCounts.length; i++) {
                    out.writeInt(LevelScreen.scoreCounts[i]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Game" + record, true);
            // The first save adds the store's first record, which takes id 1; later saves
            // overwrite that record. Any failure is dropped, and the stored data stays as it was.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the values as they are where nothing was saved yet.
     */
    private static void loadRecord(int record) {
        try {
            // Opening with create set means a store that does not exist yet is made empty instead
            // of failing. A short record throws during a read, and fields read before that point
            // keep their new values.
            RecordStore store = RecordStore.openRecordStore("Game" + record, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                if (record == 1) {
                    soundOn = in.readBoolean();
                    language = in.readInt();
                    Hud.trackIndex = in.readInt();
                    Hud.backgroundIndex = in.readInt();
                } else {
                    LevelScreen.currentLevel = in.readInt();
                    LevelScreen.unlockedLevels = in.readInt();
                    LevelScreen.bestRating = in.readInt();
                    LevelScreen.bonusCompleted = in.readInt();
                    LevelScreen.unlockedTracks = in.readInt();
                    LevelScreen.unlockedBackgrounds = in.readInt();
                    for (int i = 0; i < LevelScreen.scoreCounts.length; i++) {
                        LevelScreen.scoreCounts[i] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
