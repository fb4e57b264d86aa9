/*
 * Starts AppMidlet once on MicroEmulator's headless device, then gives tests keys to send, waits
 * to sync with the canvas loop, and reflective access to private state. start stores the canvas
 * and its game in static fields, which every later call reads. tap, toLevelMenu, openOptions and
 * startMatch act through the live loop. holdLoop and judgeKicks instead let a test step the game
 * itself.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs AppMidlet once on MicroEmulator's headless device, sends it keys and reads the game back.
 */
final class Phone
{
    /**
     * MainCanvas.keyBits maps -6 straight to the soft-key bit 2048. -2 and -5 go through
     * getGameAction.
     */
    static final int DOWN = -2, FIRE = -5, SOFT = -6;

    static MainCanvas canvas;
    static PenaltyShootout game;

    private Phone()
    {
    }

    static synchronized void start()
    {
        // Being synchronized with this null check means both test classes share one launch in the
        // same JVM.
        if (canvas == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "AppMidlet"});
            // The emulator starts the MIDlet on its own thread, so the canvas is read only once it
            // is showing.
            waitFor(() -> AppMidlet.instance != null && display().getCurrent() instanceof MainCanvas);
            canvas = (MainCanvas) display().getCurrent();
            game = (PenaltyShootout) get(canvas, "game");
        }
    }

    static Display display()
    {
        return Display.getDisplay(AppMidlet.instance);
    }

    static DisplayAccess keys()
    {
        return MIDletBridge.getMIDletAccess(AppMidlet.instance).getDisplayAccess();
    }

    /** Presses a key for a few frames, as a thumb would. */
    static void tap(int keyCode)
    {
        keys().keyPressed(keyCode);
        // 200 ms spans more than three 60 ms frames, so at least one update sees the press. The
        // 150 ms pause after the release lets that update act before the next tap.
        sleep(200);
        keys().keyReleased(keyCode);
        sleep(150);
    }

    /** Leaves whatever screen is showing for the level menu, the way a player would. */
    static void toLevelMenu()
    {
        // A paused loop ignores keys, so it is unpaused first. Each step then leads to the next:
        // the end screens, then the match, then the options menu.
        MainCanvas.paused = false;
        if (MainCanvas.state == 3 || MainCanvas.state == 21)
        {
            tap(FIRE);
        }
        if (MainCanvas.state == 1)
        {
            openOptions();
        }
        if (MainCanvas.state == 14)
        {
            // Item 2 of the options menu goes back to the level menu.
            while (getInt(canvas, "menuChoice") != 2)
            {
                tap(DOWN);
            }
            tap(FIRE);
        }
        waitFor(() -> MainCanvas.state == 2);
    }

    /** Opens the options menu during a match with the soft key. */
    static void openOptions()
    {
        tap(SOFT);
        waitFor(() -> MainCanvas.state == 14);
    }

    /** Starts a new game on the first level; the round panel shows. */
    static void startMatch()
    {
        toLevelMenu();
        tap(FIRE);
        waitFor(() -> MainCanvas.state == 1);
    }

    /** Stops the loop's updates, so the test can step the game itself. */
    static void holdLoop()
    {
        // 150 ms lets an update already under way finish. Keys and the options request left by
        // earlier taps are then dropped, so they cannot act when the test steps the game.
        MainCanvas.paused = true;
        sleep(150);
        MainCanvas.clearKeys();
        MainCanvas.optionsMenuRequested = false;
    }

    /** Sets the kicks taken and the goals, then lets the shootout judge whether the match is over. */
    static void judgeKicks(int kickIndex, boolean playerKick, int playerGoals, int opponentGoals)
    {
        set(game, "kickIndex", kickIndex);
        set(game, "playerKick", playerKick);
        PenaltyShootout.playerGoals = playerGoals;
        PenaltyShootout.opponentGoals = opponentGoals;
        // checkRoundEnd is private, so it is called by reflection with the fields just set.
        call(game, "checkRoundEnd");
    }

    static void waitFor(BooleanSupplier condition)
    {
        // Twenty seconds are allowed; a condition still false then fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting");
            }
            sleep(10);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String name)
    {
        try
        {
            // A Class owner means a static field, read with no instance.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object owner, String name)
    {
        // Unboxing assumes the field is an int.
        return (Integer) get(owner, name);
    }

    static void set(Object owner, String name, Object value)
    {
        try
        {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object owner, String name, Object... args)
    {
        try
        {
            // The method is found by name and argument count only, and only among the methods the
            // owner's class itself declares. invoke unboxes Integer arguments for int parameters.
            for (Method m : owner.getClass().getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
            throw new NoSuchMethodException(name);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException
    {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // getDeclaredField looks only at the class itself, not its superclasses, and setAccessible
        // opens private fields.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
