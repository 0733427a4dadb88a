/*
 * Plays looping MIDI music from the MIDI archive through one Player at a time. play records the
 * file name, and when autoPlay is on, startPlayback closes any old player before it creates,
 * prefetches and starts a new one. The stored volume is applied again to every new player. Media
 * errors are all caught and dropped, so a missing file or absent player leaves the music silent
 * rather than failing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private Player player;
    public String fileName = "";
    public boolean autoPlay = true;
    private int volume;

    public MidiPlayer() {
    }

    private final Player createPlayer(String fileName) {
        Player player = null;
        try {
            byte[] data = GameUtil.loadMidiBytes(fileName);
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        } catch (Exception e) {
        }
        return player;
    }

    public final void play(String fileName) {
        if (fileName == null)
            return;
        // Asking for the tune already set does nothing, so the music goes on without restarting.
        if (this.fileName.compareTo(fileName) == 0)
            return;
        this.fileName = fileName;
        if (autoPlay)
            startPlayback();
    }

    private final void startPlayback() {
        stopPlayback();
        player = createPlayer(this.fileName);
        try {
            player.realize();
            player.prefetch();
            applyVolume();
            // A loop count of -1 repeats the tune without end.
            player.setLoopCount(-1);
            player.start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void stopPlayback() {
        // With no player yet, these calls fail inside the try and return quietly; otherwise the
        // player is stopped, released and dropped.
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void reset() {
        stopPlayback();
        // Clearing the name lets a later play of the same file start again.
        fileName = "";
    }

    public final void setAutoPlay(boolean enabled) {
        autoPlay = enabled;
        if (autoPlay)
            startPlayback();
        else
            stopPlayback();
    }

    public final void setVolume(int value) {
        volume = value;
        applyVolume();
    }

    private final void applyVolume() {
        try {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final int getVolume() {
        try {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            return volumeControl.getLevel();
        } catch (Exception e) {
            return 0;
        }
    }

    public final void release() {
        reset();
    }
}
