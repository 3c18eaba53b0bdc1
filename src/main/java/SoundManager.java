/*
 * Keeps a static list of TrackPlayer wrappers, one added for each player created through
 * createPlayer, so other code can act on all of them together. resumePlayers and stopOthers walk
 * that list, removePlayer drops entries by identity, and startResumeTimer schedules an UpdateTask
 * two seconds later on a new Timer. The active flag is read and set by the license canvas's
 * hideNotify.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager
{
    /**
     * Guards hideNotify so it calls resumePlayers only when this flag is false, and sets it before
     * doing so.
     */
    public static boolean active = false; 
    public static Vector players = new Vector();
    public static Timer timer = null;
    public static UpdateTask resumeTask = null;

    public final static void removePlayer(TrackPlayer tp)
    {
        for (int i=0; i<players.size(); i++)
        {
            // Matches by reference, not equals.
            if (players.elementAt(i) == tp)
            {
                players.removeElementAt(i);
            }
        }
    }

    public final static Player createPlayer(InputStream stream, String type)
                                            throws IOException,
                                                   MediaException
    {
        Player player = null;
        TrackPlayer tp = null;

        // The stream is handed to the platform Manager; only a non-null player is wrapped and
        // registered, so a null result returns null.
        player = Manager.createPlayer(stream , type);

        if (player != null)
        {
            tp = new TrackPlayer(player);
            players.addElement(tp);
        }

        return tp;
    }

    public final static Vector getPlayers()
    {
        return players;
    }

    public final static void resumePlayers() throws MediaException
    {
        TrackPlayer tp = null;

        for (int i=0; i<players.size(); i++)
        {
            tp = (TrackPlayer) players.elementAt(i);

            if (tp != null)
            {
                // Calls pausePlayer on every non-null entry in the list.
                tp.pausePlayer();
            }
        }
    }

    public final static void startResumeTimer() throws MediaException
    {
        // Each call makes a new Timer and task, replacing the references held in the static
        // fields.
        timer = new Timer();
        resumeTask = new UpdateTask();
        timer.schedule(resumeTask, 2000L);
    }

    public final static void stopOthers(TrackPlayer primary) throws MediaException
    {
        TrackPlayer temp = null;

        for (int i=0; i<players.size(); i++)
        {
            temp = (TrackPlayer) players.elementAt(i);

            // Every entry other than the given one by reference gets stop().
            if (temp != primary)
            {
                temp.stop();
            }
        }
    }
}
