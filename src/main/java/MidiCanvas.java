import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A simple canvas drawing class that plays midi music.
 */
public class MidiCanvas extends GameCanvas
{

    // sound on / off
    public static boolean soundEnabled = true;

    // determines if music is played through the MIDI player
    public static boolean musicEnabled = true;

    // the default draw font
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // the MIDI object used to play music
    private static Player player;

    // looping track to resume, or -1 if none
    private static int nextTrack = -1;

    public MidiCanvas()
    {
        // Calls the parent canvas constructor
        super(false);
        // Passing false keeps key events flowing to the canvas key callbacks alongside the polled
        // key state.
        setFullScreenMode(true);
    }

    // this method is called when the game loses focus
    public final void hideNotify()
    {
        MainCanvas.paused = true;

        if (MainCanvas.state == 1)
        {
            MainCanvas.optionsMenuRequested = true;
        }

        // stop any playing MIDI music
        stopMidi();
    }

    // this method is called when the game re-gains focus after being lost
    public final void showNotify()
    {
        MainCanvas.resumeRequested = true;
        MainCanvas.paused = false;
        MainCanvas.clearKeys();
    }

    public final static void playMidi(final int trackNumber)
    {
        // Only track 0 is remembered for resuming; any other track plays once and is not
        // restarted. This is set before the early return, so a request made while muted or paused
        // can still be resumed later.
        nextTrack = (trackNumber == 0) ? trackNumber : -1;

        if (musicEnabled == false || MainCanvas.paused == true)
        {
            return;
        }

        try
        {
            // if there is a MIDI playing then stop it
            stopMidi();

            // The track number picks the resource, e.g. track 3 loads "/3.mid".
            player = Manager.createPlayer(AppMidlet.instance.getClass().getResourceAsStream("/" + trackNumber + ".mid"), "audio/midi");

            player.realize();
            player.prefetch();

            // Track 0 loops without end (-1); every other track plays once.
            player.setLoopCount((trackNumber == 0) ? -1 : 1);
            player.start();
        }
        catch (Exception e)
        {
            // catch any exceptions, but don't do anything -- prefer smooth gameplay to failed
            // MIDI playback
        }
    }

    // stop and close any playing MIDI player
    public final static void stopMidi()
    {
        try
        {
            if (player != null)
            {
                player.deallocate();
                player.stop();
                player.close();
                
                // Clearing the reference makes isPlaying report false and makes the next playMidi
                // create a new player.
                player = null;
            }
        }
        catch (final Exception e)
        {
            // catch any exceptions, but don't do anything -- prefer smooth gameplay to failed
            // MIDI playback
        }
    }

    // restart the saved track if it is not playing
    // return whether a MIDI is playing afterwards
    public final boolean resumeMidi()
    {
        if (musicEnabled == false)
        {
            // With music switched off, nothing has to play, so this counts as success.
            return true;
        }

        // only resume midi if it is not playing
        if (nextTrack != -1 && isPlaying() == false)
        {
            playMidi(nextTrack);
            // This is false when playback did not start, e.g. while paused or after a swallowed
            // exception.
            return (isPlaying());
        }
        
        return true;
    }

    // whether the MIDI player is currently playing a track
    private boolean isPlaying()
    {
        if (player != null)
        {
            // Only STARTED counts; a realized or prefetched player that is stopped is reported as
            // not playing.
            return player.getState() == Player.STARTED;
        }
        
        return false;
    }

    // nothing is painted by this canvas itself
    public void paint(final Graphics g)
    {
    }

    /**
     * Sets the drawing colour for the graphics object.
     */
    public final static void setDrawColor(final Graphics g, int n)
    {
        g.setColor(n);
    }
}
