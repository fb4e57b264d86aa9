import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. It runs the main loop, turns key presses into the game's key bits, shows the
 * level menu, the options menu and the end screens, and hands the match to PenaltyShootout. All
 * drawing assumes a 132 x 176 screen.
 */
public class MainCanvas extends MidiCanvas implements Runnable
{
    // id and state of the level menu; state 1 is a match, 3 game over, 14 the options menu and 21
    // the champion screen
    private static final short LEVEL_MENU = 2;

    // milliseconds per frame: the kick budget loses 60 a frame, so budget / 1000 counts seconds
    private static final int FRAME_TIME = 60;

    // the MIDlet the canvas was made for; MusicCanvas loads the tracks through it
    public static MIDlet midlet;

    // the main loop runs while this is set
    public boolean running = true;

    // set while the canvas is hidden; the loop then only repaints
    public static boolean paused;

    // makes the next match update open the options menu
    public static boolean optionsMenuRequested;

    // set by showNotify, so the loop resumes the music once
    public static boolean resumeRequested;

    // what the loop updates and paints
    public static int state;

    // 0, 1 or 2, chosen in the level menu
    public static int selectedLevel;

    // counts the frames, for blinking and animation
    public static int frameCounter;

    // key bits held down and pressed since they were last consumed
    private static int heldKeys;
    private static int pressedKeys;

    private static final Random random = new Random();

    // the options menu's items, set by PenaltyShootout
    public String[] optionsMenu;

    // frame 0 points at who kicks
    public SpriteSheet[] scrollArrows;

    private final PenaltyShootout game;

    private final String[] levelMenu;

    private String[] menuItems;

    private int menuChoice;

    public MainCanvas(final MIDlet midlet)
    {
        MainCanvas.midlet = midlet;
        scrollArrows = new SpriteSheet("arrow.png").split(7, 5);
        game = new PenaltyShootout(this);
        levelMenu = new String[] {AppMidlet.strings[3], AppMidlet.strings[4], AppMidlet.strings[5]};

        openLevelMenu();
        Display.getDisplay(midlet).setCurrent(this);

        new Thread(this).start();
    }

    public final void run()
    {
        while (running)
        {
            final long start = System.currentTimeMillis();

            if (resumeRequested)
            {
                resumeRequested = false;
                resumeMidi();
            }

            if (paused == false)
            {
                frameCounter++;
                update();
            }

            repaint();
            serviceRepaints();

            try
            {
                Thread.sleep(Math.max(1, FRAME_TIME - (System.currentTimeMillis() - start)));
            }
            catch (final InterruptedException e)
            {
                // the loop goes on
            }
        }
    }

    private final void update()
    {
        if (state == 1)
        {
            game.update(heldKeys);
        }
        else if (state == 3 || state == 21)
        {
            // any key returns to the level menu
            if (pressedKeys != 0)
            {
                openLevelMenu();
            }
        }
        else if (consumeKey(2))
        {
            menuChoice = (menuChoice + menuItems.length - 1) % menuItems.length;
        }
        else if (consumeKey(4))
        {
            menuChoice = (menuChoice + 1) % menuItems.length;
        }
        else if (consumeKey(1024))
        {
            chooseMenuItem();
        }
    }

    private final void chooseMenuItem()
    {
        if (state == LEVEL_MENU)
        {
            selectedLevel = menuChoice;
            game.reset(true);
            state = 1;
        }
        else if (menuChoice == 0)
        {
            // continue: the round panel is drawn again over the whole scene
            game.showIntro = true;
            setState((short) 1);
        }
        else if (menuChoice == 1)
        {
            musicEnabled = !musicEnabled;

            if (musicEnabled)
            {
                resumeMidi();
            }
            else
            {
                stopMidi();
            }

            optionsMenu[1] = musicEnabled ? AppMidlet.strings[13] : AppMidlet.strings[14];
        }
        else
        {
            openLevelMenu();
        }
    }

    private final void openLevelMenu()
    {
        setMenu(levelMenu, LEVEL_MENU);
        playMidi(0);
    }

    public final void setMenu(final String[] items, final short id)
    {
        menuItems = items;
        menuChoice = 0;
        setState(id);
    }

    public final void setState(final short newState)
    {
        state = newState;
        clearKeys();
    }

    public final void paint(final Graphics g)
    {
        // the match stays in view behind the menus and the end screens
        game.render(g);

        if (state == 3 || state == 21)
        {
            drawPanel(g, 59, 58);
            drawShadowText(g, AppMidlet.strings[state == 21 ? 7 : 6], 66, 64, Graphics.TOP | Graphics.HCENTER);
            drawShadowText(g, AppMidlet.strings[8] + " " + PenaltyShootout.score, 66, 76, Graphics.TOP | Graphics.HCENTER);

            if ((frameCounter & 8) != 0)
            {
                drawShadowText(g, AppMidlet.strings[2], 66, 100, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (state != 1)
        {
            final int top = 88 - menuItems.length * 6 - 4;

            drawPanel(g, top, menuItems.length * 12 + 8);

            for (int i = 0; i < menuItems.length; i++)
            {
                if (i == menuChoice)
                {
                    setDrawColor(g, 0xFCA000);
                    g.fillRect(8, top + 4 + i * 12, 116, 12);
                }

                drawShadowText(g, menuItems[i], 66, top + 4 + i * 12, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // a filled panel across the screen, with a light edge
    public final static void drawPanel(final Graphics g, final int y, final int height)
    {
        g.setClip(0, 0, 132, 176);
        setDrawColor(g, 0x203080);
        g.fillRect(0, y, 132, height);
        setDrawColor(g, 0xFFFFFF);
        g.drawRect(0, y, 131, height - 1);
    }

    public final static void drawShadowText(final Graphics g, final String text, final int x, final int y, final int anchor)
    {
        g.setFont(defaultFont);
        setDrawColor(g, 0x000000);
        g.drawString(text, x + 1, y + 1, anchor);
        setDrawColor(g, 0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    protected final void keyPressed(final int keyCode)
    {
        changeKeys(keyBits(keyCode), true);
    }

    protected final void keyReleased(final int keyCode)
    {
        changeKeys(keyBits(keyCode), false);
    }

    // the bit of a key: 2 up, 4 down, 8 left, 0x10 right, 0x2000 to 0x10000 the diagonals 1, 3, 7
    // and 9, 1024 fire, 2048 the soft keys
    private final int keyBits(final int keyCode)
    {
        switch (keyCode)
        {
            case KEY_NUM1:
                return 0x2000;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 0x4000;
            case KEY_NUM4:
                return 8;
            case KEY_NUM5:
                return 1024;
            case KEY_NUM6:
                return 0x10;
            case KEY_NUM7:
                return 0x8000;
            case KEY_NUM8:
                return 4;
            case KEY_NUM9:
                return 0x10000;
            case -6:
            case -7:
                return 2048;
            default:
                break;
        }

        switch (getGameAction(keyCode))
        {
            case UP:
                return 2;
            case DOWN:
                return 4;
            case LEFT:
                return 8;
            case RIGHT:
                return 0x10;
            case FIRE:
                return 1024;
            default:
                return 0;
        }
    }

    private final static synchronized void changeKeys(final int bits, final boolean down)
    {
        if (down)
        {
            heldKeys |= bits;
            pressedKeys |= bits;
        }
        else
        {
            heldKeys &= ~bits;
        }
    }

    // return whether a key of the mask was pressed, and forget that press
    public final static synchronized boolean consumeKey(final int mask)
    {
        final boolean pressed = (pressedKeys & mask) != 0;
        pressedKeys &= ~mask;
        return pressed;
    }

    public final static synchronized void clearKeys()
    {
        heldKeys = 0;
        pressedKeys = 0;
    }

    // a random number with |r| < n
    public final static int nextRandom(final int n)
    {
        return random.nextInt() % n;
    }

    // a random number from 0 to n - 1
    public final static int nextPositiveRandom(final int n)
    {
        return random.nextInt(n);
    }

    // the bytes of a resource at the jar's root, or null if it can't be read
    public final static byte[] readResourceBytes(final String name)
    {
        try
        {
            final InputStream in = AppMidlet.instance.getClass().getResourceAsStream("/" + name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;

            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }

            in.close();
            return out.toByteArray();
        }
        catch (final Exception e)
        {
            return null;
        }
    }
}
