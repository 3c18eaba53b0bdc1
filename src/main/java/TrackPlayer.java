/*
 * Wraps a media Player and forwards most calls to it, adding a remembered loop count and a started
 * flag. Starting one track stops the others through SoundManager.stopOthers, and closing removes
 * the wrapper from SoundManager once the inner player reports CLOSED. pausePlayer and
 * resumeIfLooping form a pair: only a track that loops endlessly and was playing restarts.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class TrackPlayer implements Player {
	public Player player;
    public int loopCount = 1;
    public SpareStub listeners;
    public boolean started;

    public TrackPlayer(Player wrapped) {
        this.listeners = new SpareStub();
        this.player = wrapped;
    }

    public final void addPlayerListener(PlayerListener listener) {
        this.player.addPlayerListener(listener);
    }

    public final void close() {
        this.player.close();

        // Removed only once the inner player reports CLOSED.
        if (this.player.getState() == Player.CLOSED) {
            SoundManager.removePlayer(this);
        }
    }

    public final void deallocate() {
        this.player.deallocate();
    }

    public final String getContentType() {
        return this.player.getContentType();
    }

    public final Control getControl(String type) {
        return this.player.getControl(type);
    }

    public final Control[] getControls() {
        return this.player.getControls();
    }

    public final long getDuration() {
        return this.player.getDuration();
    }

    public final long getMediaTime() {
        return this.player.getMediaTime();
    }

    public final int getState() {
        return this.player.getState();
    }


    public final void pausePlayer() throws MediaException {
    	// Remembers whether it was playing before the stop, so resumeIfLooping knows whether to
    	// restart it.
    	started = this.player.getState() == Player.STARTED;

    	this.player.stop();

    }

    public final void prefetch() throws MediaException {
        this.player.prefetch();
    }

    public final void realize() throws MediaException {
        this.player.realize();
    }

    public final void removePlayerListener(PlayerListener listener) {
        this.player.removePlayerListener(listener);
    }

    public final void resumeIfLooping() throws MediaException {
        // A loop count of -1 means endless looping in the Player API.
        if (this.loopCount == -1 && started) {
            this.player.start();
        }
    }

    public final void setLoopCount(int count) {
        this.loopCount = count;
        this.player.setLoopCount(count);
    }

    public final long setMediaTime(long time) throws MediaException {
        return this.player.setMediaTime(time);
    }

    public final void start() throws MediaException {
        // Others are stopped first so only this track plays.
        SoundManager.stopOthers(this);
        this.player.start();
        started = true;
    }

    public final void stop() throws MediaException {
    	player.stop();
        started = false;
    }
}
