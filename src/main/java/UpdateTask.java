import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.MediaException;

/**
 * TimerTask that calls resumeIfLooping on every registered player.
 */
public final class UpdateTask extends TimerTask {
    /**
     * Runs once, 2 s after SoundManager.startResumeTimer schedules it.
     */
    public final void run() {
        // Get all registered audio players
        Vector players = SoundManager.getPlayers();
        
        TrackPlayer player;
        for (int i = 0; i < players.size(); i++) {
            if ((player = (TrackPlayer) players.elementAt(i)) != null) {
                try {
                    player.resumeIfLooping();
                } catch (MediaException e) {
                    // Ignored
                }
            }
        }
    }
}
