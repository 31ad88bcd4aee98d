/*
 * Reads a one-byte format code and then the rest of a stream into memory, and plays those bytes
 * through the media API. The player is held in a static field, so all instances share one player:
 * each prepare replaces it, and stop and release act on whichever player was prepared last.
 * prepare must run before playOnce, playLooping or setVolume, because only prepare creates the
 * player. The instance registers itself as listener, and for one-shot playback it stops the player
 * when the media reaches its end.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import app.engine.io.StreamUtil;

public final class AudioPlayer implements PlayerListener {

    /**
     * Static, so it is shared by every AudioPlayer; the static stop() relies on this.
     */
    private static Player player;
    private VolumeControl volumeControl;
    private byte[] data;
    private int type = 1; // 0=WAV, 1=MIDI, 2=AMR, 3=MP3
    private boolean looping;

    /**
     * The first byte of the stream selects the format (codes as listed on the type field); every
     * remaining byte is kept as audio data, and the stream is closed here.
     */
    public AudioPlayer(InputStream in) throws IOException {
        this.type = in.read();
        this.data = StreamUtil.readAll(in);
        in.close();
    }

    /**
     * Prepare audio player for playback
     */
    public final boolean prepare(int volume) throws IOException, MediaException {
        ByteArrayInputStream bais = new ByteArrayInputStream(this.data);

        // A code outside 0 to 3 matches no case, so player keeps whatever value it had before this
        // call.
        switch (this.type) {
            case 0:
                player = Manager.createPlayer(bais, "audio/x-wav");
                break;
            case 1:
                player = Manager.createPlayer(bais, "audio/midi");
                break;
            case 2:
                player = Manager.createPlayer(bais, "audio/amr");
                break;
            case 3:
                player = Manager.createPlayer(bais, "audio/mpeg");
        }
        player.addPlayerListener(this);
        // realize and prefetch run before setVolume because the media API hands out controls such
        // as VolumeControl only once a player is realized.
        player.realize();
        player.prefetch();
        setVolume(volume);

        // Always returns true; failures reach the caller as exceptions.
        return true;
    }

    /**
     * Stop audio playback
     */
    public static void stop() throws MediaException {
        if (player == null) {
            return;
        }
        player.stop();
    }

    /**
     * Start playback in looping mode
     */
    public final boolean playLooping() throws MediaException {
        this.looping = true;
        // The clip repeats 10000 times rather than indefinitely, which a loop count of -1 would
        // give.
        player.setLoopCount(10000);
        player.start();
        return true;
    }

    /**
     * Start playback once
     */
    public final boolean playOnce() throws MediaException {
        this.looping = false;
        player.setLoopCount(1);
        player.start();

        return true;
    }

    @Override
    public final void playerUpdate(Player p, String event, Object eventData) {
        // Only one-shot playback is stopped here; the listener cannot throw a checked exception,
        // so any failure from stop is dropped.
        if (event == END_OF_MEDIA && !this.looping) {
            try {
                stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Set audio volume
     */
    public final void setVolume(int volume) {
        try {
            // getControl returns null when the device offers no volume control, and then the level
            // is left as it is.
            this.volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(volume);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Deallocate and close player
     */
    public final void release() {
        // Stops, deallocates and closes the shared player and clears it, so a later stop() returns
        // at once and a new prepare is needed before playing again.
        try {
            this.data = null;
            this.volumeControl = null;
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
