import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Main MIDP class. This class loads the strings that are needed
 * before anything else and creates the game.
 */
public class AppMidlet extends MIDlet
{
    // singleton instance of the app's MIDlet class
    public static AppMidlet instance;

    // loaded game strings
    public static String[] strings;
    
    // singleton instance of the app's game class
    private MainCanvas game;

    public AppMidlet()
    {
        // This must be set before loadStrings, which looks up the resource through instance.
        instance = this;
        loadStrings("/lang.dat");
    }

    public final void startApp()
    {
        // startApp can run again after a pause, so the game is created only once.
        if (game == null)
        {
            this.game = new MainCanvas(this);
        }
    }

    public final void pauseApp()
    {
        if (game != null)
        {
            MainCanvas.optionsMenuRequested = true;
        }
    }

    public final void destroyApp(final boolean unconditional)
    {
        // quit the game's main loop -- terminate things
        game.running = false;
    }

    /**
     * Load texts of the program and set them up in the correspondent array.
     *
     * @param fileName resource path of the strings file
     */
    public final static void loadStrings(final String fileName)
    {
        DataInputStream myReader = null;
        InputStream inputStream = null;

        try
        {
            inputStream = AppMidlet.instance.getClass().getResourceAsStream(fileName);
            myReader = new DataInputStream(inputStream);

            // The file holds an int count followed by that many UTF strings. If reading fails
            // before the count is read, strings is left as it was. A failure after that leaves the
            // remaining entries null.
            strings = new String[myReader.readInt()];
            
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = myReader.readUTF();
            }
        }
        catch (final Exception ex)
        {
            // ignore exception
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (final Exception ex)
            {
                // closing failed; nothing else to do
            }
        }
    }
}
