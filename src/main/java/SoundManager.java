/*
 * Plays WAV effects and MIDI music through Mobile Media API players, with one static field for the
 * effect player and one for the music player. playInThread starts a SoundThread with its arguments
 * unless the last one is still alive. playEffect maps an effect id to a resource and lets a new
 * effect cut in only with a higher priority. The same object listens to both players: playerUpdate
 * closes and clears them when they end or stop, and replays music started with loop -1. enabled
 * and midiEnabled gate effects and music.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundManager
implements PlayerListener
{
    public static boolean enabled;
    public static byte musicLevel;
    /**
     * Priority of the last started effect; a new effect is refused while an effect player exists
     * and its priority is not higher.
     */
    private static int currentPriority = 0;
    private static String currentSfxPath;
    private static InputStream sfxStream = null;
    /**
     * Id of the last started effect, used to decide whether the prefetched player can be reused.
     */
    private static int currentSfxId = -1;
    private static Player sfxPlayer = null;
    private static Thread playThread = null;
    public static boolean midiEnabled;
    public static byte volume;
    private static Player midiPlayer = null;
    /**
     * -1 marks endless looping, which playerUpdate carries out by rewinding and restarting at each
     * end of media.
     */
    private static int midiLoopCount;

    final void playPop()
    {
        this.playInThread(0, MathUtil.random(400) / 100, 0);
    }

    final void playBounce()
    {
        this.playInThread(1, 10, 0);
    }

    final void playMenuMusic()
    {
        // A loop count of -1 plays until stopped; the stage and win tunes pass 1 and play once.
        this.playMidi("/mls.mid", -1);
    }

    final void playStageMusic()
    {
        this.playMidi("/mlst.mid", 1);
    }

    final void playWinMusic()
    {
        this.playMidi("/mac.mid", 1);
    }

    final void playMainMusic()
    {
        this.playMidi("/mm.mid", -1);
    }

    SoundManager() {
        // The player field is static, so creating any instance drops the reference to a playing
        // effect.
        sfxPlayer = null;
    }

    public static void clearPlayers() {
        sfxPlayer = null;
        midiPlayer = null;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (player == sfxPlayer) {
            // For the effect player, STOPPED leads to close, and the CLOSED event that follows
            // clears the field; END_OF_MEDIA does both at once.
            if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
                sfxPlayer.close();
                sfxPlayer = null;
            } else if (event.compareTo(PlayerListener.STOPPED) == 0) {
                sfxPlayer.close();
            } else if (event.compareTo(PlayerListener.CLOSED) == 0) {
                sfxPlayer = null;
            }
        }
        if (player==midiPlayer) {
            if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
                // Music started with loop -1 is replayed from the start here; any other count
                // closes the player when it ends.
                if (midiLoopCount == -1) {
                    try {
                        midiPlayer.setMediaTime(0);
                        setVolume(volume);
                        midiPlayer.start();
                    }
                    catch (Exception e) {
                    }
                } else {
                    midiPlayer.close();
                }
            } else if (event.compareTo(PlayerListener.STOPPED) == 0) {
                midiPlayer.close();
            } else if (event.compareTo(PlayerListener.CLOSED) == 0) {
                midiPlayer = null;
            }
        }
    }

    public final void playInThread(int kind, int effectId, int priority) {
        System.out.println("playSound() - in");
        if (!enabled) {
            System.out.println("playSound() - skipped");
            return;
        }
        // Only one sound thread runs at a time; a request made while it is alive is dropped, not
        // queued.
        if (playThread != null) {
            if (playThread.isAlive()) {
                return;
            }
        }
        playThread = null;
        playThread = new SoundThread(this, kind, effectId, priority);
        playThread.start();
        System.out.println("playSound() - out");
    }

    /**
     * Closes and forgets the current effect stream; errors on close are ignored.
     */
    private static void closeStream() {
        if (sfxStream == null) {
            return;
        }
        try {
            sfxStream.close();
        }
        catch (Throwable t) {
        }
        sfxStream = null;
        System.gc();
    }

    final void playEffect(int soundId, int priority) {
        
        if (!enabled) {
            return;
        }
        
        String pth = "";
        switch (soundId) {
            case 4: {
                pth = "/h1.wav";
                break;
            }
            case 5: {
                pth = "/h2.wav";
                break;
            }
            case 6: {
                pth = "/h3.wav";
                break;
            }
            // Ids 0 to 3 fall through to the same effect file.
            case 0: {
            }
            case 1: {
            }
            case 2: {
            }
            case 3: {
                pth = "/p1.wav";
                break;
            }
            case 11: {
                pth = "/vf.wav";
                break;
            }
            case 7: {
                pth = "/n1.wav";
                break;
            }
            case 8: {
                pth = "/n2.wav";
                break;
            }
            case 9: {
                pth = "/n3.wav";
                break;
            }
            case 10: {
                pth = "/b1.wav";
            }
        }
        currentSfxPath = pth;
        closeStream();

        try {
            Player player;
            // Example: with an effect already held at priority 0, another priority 0 request
            // returns here; once playerUpdate clears the field when that effect ends, any priority
            // plays.
            if (sfxPlayer != null && priority <= currentPriority) {
                return;
            }
            SoundManager.stopPlayer(sfxPlayer);
            // A prefetched player for a different id holds the wrong sound, so it is closed and
            // rebuilt; for the same id the existing player is restarted.
            if (sfxPlayer != null && currentSfxId != soundId && (player = sfxPlayer).getState() == Player.PREFETCHED) {
                player.close();
                sfxPlayer = null;
            }
            if (sfxPlayer == null) {
                sfxStream = this.getClass().getResourceAsStream(currentSfxPath);
                sfxPlayer = Manager.createPlayer(sfxStream, "audio/x-wav");
                sfxPlayer.addPlayerListener(this);
                sfxPlayer.prefetch();
            }
            
            // If prefetching did not complete, the player is abandoned and the stored priority and
            // id stay as they were.
            if (sfxPlayer.getState() != Player.PREFETCHED) {
                sfxPlayer = null;
                closeStream();
                return;
            }
            sfxPlayer.start();
            currentPriority = priority;
            currentSfxId = soundId;
        } catch (Throwable e) {
            Log.log("playSound Exception ...");
            Log.log(e.toString());
        }
        closeStream();
    }

    private void playMidi(String pth, int loop) {
        if (!midiEnabled) {
            return;
        }
        // Any previous music is shut down and a running effect is stopped before the new tune is
        // created.
        SoundManager.stopMidi();
        try {
            SoundManager.stopPlayer(sfxPlayer);
            midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(pth), "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            // Volume is applied after realize and prefetch because the player only offers
            // VolumeControl once it is realized.
            SoundManager.setVolume(volume);
            
            midiLoopCount = loop;
            midiPlayer.setLoopCount(loop);
            midiPlayer.start();
        } catch (Throwable e) {
            Log.log(e.toString());
        }
    }

    /**
     * Does nothing without a music player; the level follows VolumeControl's 0 to 100 scale.
     */
    public static void setVolume(int level) {
        if (midiPlayer != null) {
            ((VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(level);
        }
    }

    private static boolean isClosed() {
        if (midiPlayer.getState() == Player.CLOSED) {
            return true;
        }
        return false;
    }

    static void stopMidi() {
        // If any step throws, the exception is swallowed and midiPlayer keeps its reference.
        try {
            if (midiPlayer != null) {
                if (!SoundManager.isClosed()) {
                    midiPlayer.stop();
                }
                midiPlayer.close();
                if (!SoundManager.isClosed()) {
                    midiPlayer.deallocate();
                }
                midiPlayer = null;
            }
        } catch (Throwable e) {
            return;
        }
    }

    private static void stopPlayer(Player p) {
        if (p != null) {
            if (p.getState() == Player.STARTED) {
                try {
                    p.stop();
                } catch (Throwable e) {
                    Log.log(e.toString());
                }
            }
            // Spins until the player leaves the STARTED state, so the caller blocks until the stop
            // has taken effect.
            while (p.getState() == Player.STARTED) {
            }
        }
    }
}
