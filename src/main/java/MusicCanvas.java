/*
 * Holds four MIDI players loaded from numbered resources and plays one at a time through static
 * methods; the canvas itself draws nothing. loadPlayers must run before playTrack, which indexes
 * the static players array. soundEnabled is checked on every playTrack call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicCanvas extends Canvas {


    public static boolean ready = true;

    public static boolean looping = true;

    public static boolean soundEnabled = true;


    private static Player[] players;
    private static Player currentPlayer;


    public MusicCanvas() {
    }

    public void loadPlayers() {
        players = new Player[4];
        try {
            for (int i = 0; i < players.length; i++) {
                // Reads /0.mid to /3.mid. Realizing and prefetching each one here means less setup
                // when start is called later. An exception ends the loop and leaves the remaining
                // slots null.
                players[i] = Manager.createPlayer(MainCanvas.midlet.getClass().getResourceAsStream("/" + i + ".mid"), "audio/midi");
                players[i].realize();
                players[i].prefetch();
            }
        } catch (Exception e) {
        }
    }

    public static void playTrack(int num) {
        if (!soundEnabled) {
            return;
        }
        // Stopping first means only one track sounds at a time. num must be 0 to 3, or the array
        // access throws outside the try.
        stopTrack();
        currentPlayer = players[num];

        try {
            currentPlayer.start();
        } catch (Exception e) {
        }
    }

    public static void stopTrack() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
        } catch (Exception e) {
        }

    }




    public void setActive(boolean active) {
    }

    public void paint(Graphics g) {
    }

    public static void setColor(Graphics g, int c) {
        g.setColor(c);
    }
}
