// The canvas's music player: plays one MIDI track resource through javax.microedition.media.
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    Player player;

    public MusicPlayer(String resource, String type) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
            player.setLoopCount(-1);
        } catch (Exception e) {
        }
    }
    // the player's state: 100 unrealized, 400 started; a player that could not be made counts as closed (0)
    final int getState() {
        return player == null ? Player.CLOSED : player.getState();
    }
    // mode 0 is sound off, 2 sound on
    final void play(int mode) {
        try {
            if (mode != 0) {
                player.start();
            }
        } catch (Exception e) {
        }
    }
    final void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
    final void close() {
        if (player != null) {
            player.close();
        }
    }
    final void setMode(int mode) {
        if (mode == 0) {
            stop();
        } else {
            play(mode);
        }
    }
}
