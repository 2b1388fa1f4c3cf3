/*
 * Exercises SoundManager's static slot table, a Player array with a parallel states array read by
 * reflection, through MicroEmulator's Manager, and Engine's music and effect calls on top of it.
 * load() makes a player from resource 214's bytes and returns its slot. The tests expect a freed
 * slot to be reused before the table grows, play and stop to return 1 when they acted and 0
 * otherwise, and a state of 1 while playing and 0 when stopped. The fields are static, so slots
 * left by one test remain in the next.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * SoundManager through MicroEmulator's real Manager and Player, and the music as Engine uses it.
 */
public class SoundTest {

    private static Player[] players() throws Exception {
        return (Player[]) Phone.field(SoundManager.class, null, "players");
    }

    private static int state(int slot) throws Exception {
        return ((int[]) Phone.field(SoundManager.class, null, "states"))[slot];
    }

    private static int load() throws Exception {
        return SoundManager.loadMidi(ResourceLoader.loadBytes(214));
    }

    @Test
    public void musicPlaysOnTheMenuStopsForALevelAndObeysTheSoundSetting() throws Exception {
        Engine.menuPage = 7;
        Engine engine = Phone.start();
        // musicSlot is a private static, so it is read with a null object.
        int music = ((Integer) Phone.field(Engine.class, null, "musicSlot")).intValue();
        Player track = players()[music];
        // One frame on page 7 starts the music; FIRE then leaves the page and stops it.
        Phone.steps(engine, 1);
        assertEquals(1, state(music));
        assertEquals(Player.STARTED, track.getState());
        Phone.press(engine, Phone.FIRE);
        assertEquals(0, state(music));
        // With sound off, playMusic(true) leaves the music stopped.
        Engine.setSound(false);
        Engine.playMusic(true);
        assertEquals(0, state(music));
        Engine.setSound(true);
        // Changing the track closes the old player and puts a new one in the same slot.
        Hud.setTrack(3);
        assertEquals(Player.CLOSED, track.getState());
        assertEquals(music, ((Integer) Phone.field(Engine.class, null, "musicSlot")).intValue());
        assertNotSame(track, players()[music]);
        Engine.playMusic(true);
        assertEquals(1, state(music));
        Engine.playSound(2);
        // soundSlots maps an effect number to its slot; playing effect 2 marks that slot as 1.
        assertEquals(1, state(((int[]) Phone.field(Engine.class, null, "soundSlots"))[2]));
    }

    @Test
    public void slotsAreReusedGrownAndReleased() throws Exception {
        Phone.start();
        // releaseAll empties the table first. initPlayers returns 1 when it makes the table, and 0
        // once a table exists, even for a larger size.
        SoundManager.releaseAll();
        assertEquals(0, SoundManager.releaseSound(0));
        assertEquals(1, SoundManager.initPlayers(2));
        assertEquals(0, SoundManager.initPlayers(5));
        assertEquals(0, load());
        assertEquals(1, load());
        Player first = players()[0];
        // A third load grows the table to three, and each earlier player stays at its index.
        assertEquals(2, load());
        assertEquals(3, players().length);
        assertSame(first, players()[0]);
        // Releasing a slot returns 1, and releasing it again returns 0. The next load reuses slot
        // 1 instead of growing.
        assertEquals(1, SoundManager.releaseSound(1));
        assertEquals(0, SoundManager.releaseSound(1));
        assertNull(players()[1]);
        assertEquals(1, load());
        // releaseAll returns the three it released and drops the array; play and stop on it then
        // return 0.
        assertEquals(3, SoundManager.releaseAll());
        assertNull(players());
        assertEquals(0, SoundManager.playSound(0, false));
        assertEquals(0, SoundManager.stopSound(0));
    }

    @Test
    public void playAndStopReportWhatTheyDid() throws Exception {
        Phone.start();
        int slot = load();
        int empty = load();
        SoundManager.releaseSound(empty);
        assertEquals(0, SoundManager.playSound(empty, false));
        assertEquals(0, SoundManager.stopSound(empty));
        assertEquals(1, SoundManager.playSound(slot, false));
        assertEquals(1, state(slot));
        assertEquals(Player.STARTED, players()[slot].getState());
        assertEquals(1, SoundManager.stopSound(slot));
        assertEquals(0, state(slot));
        // Stopping also rewinds the media time to 0.
        assertEquals(0L, players()[slot].getMediaTime());
    }

    @Test
    public void playerEventsStopResumeOrKeepLooping() throws Exception {
        Phone.start();
        int once = load();
        int looping = load();
        SoundManager.playSound(once, false);
        SoundManager.playSound(looping, true);
        // A fresh SoundManager serves as listener. END_OF_MEDIA keeps a looping slot playing but
        // marks a one-shot slot stopped.
        SoundManager listener = new SoundManager();
        listener.playerUpdate(players()[looping], PlayerListener.END_OF_MEDIA, null);
        assertEquals(1, state(looping));
        players()[once].stop();
        listener.playerUpdate(players()[once], PlayerListener.END_OF_MEDIA, null);
        assertEquals(0, state(once));
        // Device events are recorded by name in lastError. Only a slot marked playing is restarted
        // on DEVICE_AVAILABLE, so the one-shot player stays prefetched.
        listener.playerUpdate(players()[looping], PlayerListener.DEVICE_UNAVAILABLE, null);
        assertEquals("DEVICE_UNAVAILABLE", SoundManager.lastError);
        assertEquals(Player.PREFETCHED, players()[looping].getState());
        listener.playerUpdate(players()[looping], PlayerListener.DEVICE_AVAILABLE, null);
        assertEquals("DEVICE_AVAILABLE", SoundManager.lastError);
        assertEquals(Player.STARTED, players()[looping].getState());
        listener.playerUpdate(players()[once], PlayerListener.DEVICE_AVAILABLE, null);
        assertEquals(Player.PREFETCHED, players()[once].getState());
    }
}
