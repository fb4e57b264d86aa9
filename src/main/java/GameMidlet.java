/*
 * Loads the string table from a resource into the static texts array, then creates the MainCanvas
 * game. The lifecycle callbacks only set MainCanvas's paused and running flags. The static
 * instance is how loadTexts reaches the MIDlet.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {


    public static String[] texts;

    public static GameMidlet instance;
    private MainCanvas game;

    public GameMidlet() {
        // This must run before loadTexts, which reads the resource through instance.getClass(); a
        // null instance would throw inside the try and leave texts unset.
        GameMidlet.instance = this;
        GameMidlet.loadTexts("/lang.dat");
        game = new MainCanvas(this);
    }

    public void startApp() {
    }

    public void pauseApp() {
        if (game != null) {
            game.paused = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        game.running = false;
    }

    public static void loadTexts(String fileName) {
        InputStream in = null;
        try {
            in = GameMidlet.instance.getClass().getResourceAsStream(fileName);
            DataInputStream din = new DataInputStream(in);
            // The resource holds an int count followed by that many readUTF strings. Read errors
            // are swallowed, so texts can stay null or keep null entries.
            int numTexts = din.readInt();
            texts = new String[numTexts];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = din.readUTF();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
