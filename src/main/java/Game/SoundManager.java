/*
 * Manages MIDI playback through a pool of MMAPI players held in parallel arrays indexed by slot:
 * the player, its state (1 playing, 0 stopped), its loop flag, a saved media time and a start
 * time. loadMidi places a new player in the first free slot, growing every array by one when none
 * is free, and returns that slot for playSound, stopSound and releaseSound. The SoundManager
 * instance is the listener attached to each player, so it must be constructed before any sound is
 * loaded, and playerUpdate keeps the state array in step with end-of-media and device events. The
 * slot methods return 1 on success, 0 when the slot holds no player, -2 on an exception, and
 * playSound and stopSound return -3 while disabled.
 */
package Game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;


public final class SoundManager implements PlayerListener {

    private static SoundManager instance;
    private static boolean enabled = true;
    private static long remainingTicks = 0;
    private static boolean ticking = false;
    public static String lastError;
    public static int volume = 50;
    private static boolean muted = false;
    /**
     * Holds the control of the most recently created player only; createPlayer overwrites it each
     * time.
     */
    private static VolumeControl volumeControl;
    private static int playerCount = 0;
    private static int states[];
    private static boolean loops[];
    private static long mediaTimes[];
    private static long startTimes[];
    private static Player players[] = null;

    public SoundManager() {
        instance = this;
        lastError = "no error";
    }

    /**
     * With remainingTicks at 3, three ticks bring it to 0 and the fourth clears ticking; nothing
     * changes while ticking is false.
     */
    private static void updateTimer() {
        if (ticking) {
            if (remainingTicks <= 0) {
                remainingTicks = 0;
                ticking = false;
            } else {
                remainingTicks--;
            }
        }
    }

    public static void tick() {
        updateTimer();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Finds the slot by identity; a player not in the pool falls back to slot 0.
        int pj = 0;
        for (int j = 0; players != null && j < players.length; j++) {
            if (players[j] == player) {
                pj = j;
            }
        }
        try {
            if (event.equals(PlayerListener.END_OF_MEDIA) && player.getState() != Player.CLOSED) {
                System.out.println("NEOMAD -->> MADMedia::playerUpdate -- stop player");
                // A looping player keeps state 1; only a non-looping one is marked stopped.
                if (loops[pj] == true) {
                    return;
                }
                states[pj] = 0;
            } else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE) && player.getState() != Player.CLOSED) {
                mediaTimes[pj] = player.getMediaTime();
                // State stays 1 here, which is what lets the DEVICE_AVAILABLE branch restart the
                // player with its loop count set again.
                player.stop();
                lastError = "DEVICE_UNAVAILABLE";
            } else if (event.equals(PlayerListener.DEVICE_AVAILABLE) && player.getState() != Player.CLOSED) {
                if (states[pj] == 1) {
                    if (loops[pj] == true) {
                        player.setLoopCount(-1);
                    } else {
                        player.setLoopCount(1);
                    }
                    player.start();
                }
                lastError = "DEVICE_AVAILABLE";
            }
        } catch (Exception e) {
            lastError = "MADMedia::playerUpdate: " + e.getMessage();
            System.out.println("NEOMAD -->> " + lastError);
        }
    }

    public static int initPlayers(int numPlayers) {
        // Allocates only on first use; a call while players already exist returns 0 without
        // touching the arrays. Each new slot starts empty, stopped, not looping, at media time 0
        // and start time -1.
        if (playerCount != 0) {
            return 0;
        }
        playerCount = numPlayers;
        if (players != null && players.length > 0) {
            return 0;
        } else {
            players = new Player[playerCount];
        }
        for (int i = 0; i < playerCount; i++) {
            players[i] = null;
        }
        states = new int[playerCount];
        for (int i = 0; i < playerCount; i++) {
            states[i] = 0; //stop
        }
        loops = new boolean[playerCount];
        for (int i = 0; i < playerCount; i++) {
            loops[i] = false; //loop off
        }
        mediaTimes = new long[playerCount];
        for (int i = 0; i < playerCount; i++) {
            mediaTimes[i] = 0;
        }
        startTimes = new long[playerCount];
        for (int i = 0; i < playerCount; i++) {
            startTimes[i] = -1;
        }
        return 1;
    }

    private static void growPlayers() {
        // Copies each existing slot into arrays one longer and resets the new last slot; for
        // example, 2 slots become 3, slots 0 and 1 kept and slot 2 empty. With no slots yet it
        // just sets up a single one.
        if (playerCount == 0) {
            initPlayers(1); //init at least one sound
            return;
        }

        playerCount++;
        int newPlayerCount = playerCount;
        boolean loopsCpy[] = new boolean[newPlayerCount];
        long mediaTimesCpy[] = new long[newPlayerCount];
        long startTimesCpy[] = new long[newPlayerCount];
        int states2[] = new int[newPlayerCount];
        Player players2[] = new Player[newPlayerCount];
        int pj;
        for (pj = 0; pj < newPlayerCount - 1; pj++) {
            players2[pj] = players[pj];
            states2[pj] = states[pj];
            loopsCpy[pj] = loops[pj];
            mediaTimesCpy[pj] = mediaTimes[pj];
            startTimesCpy[pj] = startTimes[pj];
        }
        players2[pj] = null;
        loopsCpy[pj] = false;
        mediaTimesCpy[pj] = 0;
        startTimesCpy[pj] = -1;
        states2[pj] = 0;
        players = null;
        states = null;
        loops = null;
        mediaTimes = null;
        startTimes = null;
        players = players2;
        loops = loopsCpy;
        mediaTimes = mediaTimesCpy;
        startTimes = startTimesCpy;
        states = states2;
    }

    private static int createPlayer(byte audio[], String rmstype) {
        int idx = 0;
        // Takes the first null slot, so released slots are reused: with [p0, null, p2] the new
        // player goes to slot 1; with all 3 full, idx is 3 and growPlayers makes that slot exist.
        while (idx < playerCount) {
            if (players[idx] == null) {
                break;
            }

            idx++;
        }
        if (idx == playerCount) {
            growPlayers();
        }
        ByteArrayInputStream bais;
        try {
            bais = new ByteArrayInputStream(audio);
            players[idx] = Manager.createPlayer(bais, rmstype);
            players[idx].realize();
            volumeControl = (VolumeControl) players[idx].getControl("VolumeControl");
            // Each new player starts with the current static volume and mute setting.
            volumeControl.setLevel(volume);
            volumeControl.setMute(muted);
            players[idx].addPlayerListener(instance);
            return idx;
        } catch (Exception e2) {
            lastError = "MADMedia::loadSound -- " + e2.toString() + ": " + e2.getMessage();
            System.out.println("NEOMAD -->> " + lastError);
        }
        // On failure the slot is closed and cleared, but the pool keeps any size it just grew to.
        if (players[idx] != null) {
            players[idx].close();
        }
        players[idx] = null;
        return -2;
    }

    public static int loadMidi(byte audio[]) {
        return createPlayer(audio, "audio/midi");
    }

    public static int releaseSound(int pj) {
        try {
            if (players == null) {
                return 0;
            }

            if (players[pj] == null) {
                return 0;
            }

            players[pj].stop();
            players[pj].deallocate();
            players[pj].close();
            players[pj] = null;
        } catch (Exception e2) {
            lastError = "MADMedia::releaseSound -- " + e2.toString() + ": " + e2.getMessage();
            System.out.println("NEOMAD -->> " + lastError);
            return -2;
        }
        return 1;
    }

    public static int releaseAll() {
        int j = 0;
        // Counts only players actually released; resetting playerCount and players afterwards
        // makes the next load start again from a one-slot pool.
        for (int pj = 0; pj < playerCount; pj++) {
            int res = releaseSound(pj);
            if (res == 1) {
                j++;
            }

        }

        playerCount = 0;
        players = null;

        return j;
    }

    public static int playSound(int pj, boolean loop) {
        if (enabled == false) {
            return -3;
        }

        loops[pj] = loop;
        try {
            if (players == null) {
                return 0;
            }

            if (players[pj] == null) {
                return 0;
            }

            startTimes[pj] = System.currentTimeMillis();
            mediaTimes[pj] = 0;
            states[pj] = 1; // play

            // MMAPI rejects setLoopCount on a started or closed player, so the loop count is only
            // set when it is neither; -1 loops forever and 1 plays once.
            if (players[pj].getState() != Player.STARTED && players[pj].getState() != Player.CLOSED) {
                if (loop == true) {
                    players[pj].setLoopCount(-1);
                } else {
                    players[pj].setLoopCount(1);
                }
            }
            players[pj].start();
        } catch (Exception e2) {
            lastError = "MADMedia::playLoadedSound (" + pj + ") -- " + e2.toString() + ": " + e2.getMessage();
            System.out.println("NEOMAD -->> " + lastError);

            try { // frees the other players and tries to start this one again
                int pi = 0;
                while (pi < playerCount) {
                    if (pi != pj && players[pi] != null) {
                        players[pi].deallocate();
                    }
                    pi++;
                }
                // A second failure gives -2; the other players stay deallocated and are not
                // restarted.
                players[pj].start();
            } catch (Exception e3) {
                System.out.println("NEOMAD -->> MADMedia::playLoadedSound (" + pj + ") -- " + e3.toString() + ": " + e3.getMessage());
                return -2;
            }
        }

        return 1;
    }

   /*
    * retorna si detuvo algo o no
    */

    public static int stopSound(int pj) {
        if (enabled == false) {
            return -3;
        }
        try {
            if (players == null) {
                return 0;
            }
            if (players[pj] == null) {
                return 0;
            }
            // Clearing the state before stopping means playerUpdate will not restart this slot on
            // DEVICE_AVAILABLE.
            startTimes[pj] = -1;
            mediaTimes[pj] = 0;
            states[pj] = 0; // stop
            players[pj].stop();
            // Looping players also release their resources; the player is then rewound to media
            // time 0 unless it is unrealized.
            if (loops[pj] == true) {
                players[pj].deallocate();
            }
            if (players[pj].getState() != Player.UNREALIZED) {
                players[pj].setMediaTime(mediaTimes[pj]);
            }
        } catch (Exception e2) {
            lastError = "MADMedia::stopLoadedSound (" + pj + ") -- " + e2.toString() + ": " + e2.getMessage();
            System.out.println("NEOMAD -->> " + lastError);
            return -2;
        }
        return 1;
    }

}
