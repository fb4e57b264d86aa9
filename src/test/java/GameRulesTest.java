/*
 * Checks the shootout's rules by stepping the live game directly, with the canvas loop held so
 * nothing else changes it between steps. Phone starts the emulator once, and each test first
 * starts a match on the first level and then pauses the loop. The tests set private fields by
 * reflection, call game.update or private methods, and read the fields back. The helpers at the
 * end set up a kick the computer takes and run updates until a result comes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, stepped by the test on the running game while its loop is held.
 */
public class GameRulesTest
{
    /**
     * Phone.start launches only once, so every test instance gets the same game object.
     */
    private final PenaltyShootout game = startHeld();

    private static PenaltyShootout startHeld()
    {
        Phone.start();
        return Phone.game;
    }

    @Before
    public void holdLoop()
    {
        // The match starts from the level menu, then the loop is paused so that only the test
        // steps the game.
        Phone.startMatch();
        Phone.holdLoop();
    }

    @After
    public void releaseLoop()
    {
        // Unpauses the shared loop so that later tests, in this class or in JobsTest, see it
        // running again.
        MainCanvas.paused = false;
    }

    @Test
    public void shootoutEndsEarlyOnlyWhenTheLeadCannotBeCaught()
    {
        // kickIndex, who kicked last (P player, C computer), player goals, computer goals -> result
        String[] cases = {
            "2 C 3 0 win", "2 C 0 3 loss", "2 C 2 0 on", "2 P 3 0 on",
            "3 P 3 0 win", "3 P 2 0 on", "3 P 0 2 loss", "3 C 2 0 win", "3 C 0 2 loss", "3 C 1 0 on",
            "4 P 3 1 win", "4 P 2 1 on", "4 P 1 2 loss", "4 C 3 2 win", "4 C 2 3 loss", "4 C 2 2 loss"
        };
        // The result is read from two places: canvas state 3 is game over, and a round that moved
        // from 0 to 1 is a win. For example, "2 P 3 0" is "on" while "2 C 3 0" is a win, and "4 C
        // 2 2" ends as a loss.
        for (String line : cases)
        {
            String[] c = line.split(" ");
            // Both values are reset for each case, because a loss leaves the state at 3 and a win
            // moves the round to 1.
            MainCanvas.state = 1;
            Phone.set(game, "round", 0);
            Phone.judgeKicks(Integer.parseInt(c[0]), c[1].equals("P"), Integer.parseInt(c[2]), Integer.parseInt(c[3]));
            String result = MainCanvas.state == 3 ? "loss" : Phone.getInt(game, "round") == 1 ? "win" : "on";
            assertEquals(line, c[4], result);
        }
    }

    @Test
    public void goalMouthHoldsItsEdges()
    {
        // isInGoal takes whole pixels, and its edges are inclusive from x 15 to 112 and from y 30
        // to 68. Each outside point is one pixel past one of those edges.
        int[][] inside = {{15, 30}, {112, 68}};
        int[][] outside = {{14, 50}, {113, 50}, {60, 29}, {60, 69}};
        for (int[] p : inside)
        {
            assertEquals(true, Phone.call(game, "isInGoal", p[0], p[1]));
        }
        for (int[] p : outside)
        {
            assertEquals(false, Phone.call(game, "isInGoal", p[0], p[1]));
        }
    }

    @Test
    public void computerShotIsSavedOnlyWhenTheKeeperMarkerTouchesTheAim()
    {
        // With the keeper's marker on the aim at x 63, the shot is saved and there is no goal. At
        // x 20 it is far off, so the shot scores.
        assertEquals(0, computerKick(63 << 8));
        assertEquals(1, computerKick(20 << 8));
    }

    @Test
    public void computerAimKeepsItsTargetUntilItGetsThere()
    {
        // paused with the new target up-left or down-left, then level with it and heading down
        assertArrayEquals(new int[] {30 << 8, 44 << 8}, wanderTarget(12, 60, 50, 30, 44));
        assertArrayEquals(new int[] {30 << 8, 60 << 8}, wanderTarget(12, 60, 40, 30, 60));
        assertArrayEquals(new int[] {60 << 8, 62 << 8}, wanderTarget(0, 60, 25, 60, 62));
    }

    /**
     * The budget of 5000 gives 500 points, a tenth of it. The bonus is the Manhattan distance, in
     * shifted units, from the game's target to the aim at (40, 40).
     */
    @Test
    public void playerGoalPaysBudgetTenthPlusTheKeeperMiss()
    {
        Actor aim = (Actor) Phone.get(game, "shotAimer");
        Actor keeper = (Actor) Phone.get(game, "keeperAimer");
        Phone.set(game, "state", 0);
        Phone.set(game, "budget", 5000);
        aim.posX = 40 << 8;
        aim.posY = 40 << 8;
        keeper.posX = 100 << 8;
        keeper.posY = 60 << 8;
        game.playerControls = false;
        PenaltyShootout.score = 0;
        PenaltyShootout.playerGoals = 0;
        // Both events go straight to the canvas. The held loop consumes nothing, so the fire press
        // stays in pressedKeys, and the release clears only the held bit.
        Phone.canvas.keyPressed(Canvas.KEY_NUM5);
        Phone.canvas.keyReleased(Canvas.KEY_NUM5);
        playUntilResult();

        assertEquals(1, PenaltyShootout.playerGoals);
        int bonus = Math.abs(Phone.getInt(game, "targetX") - (40 << 8)) + Math.abs(Phone.getInt(game, "targetY") - (40 << 8));
        assertEquals(500 + bonus, PenaltyShootout.score);
    }

    @Test
    public void newGameDrawsFiveDistinctOpponents()
    {
        // 200 resets give the random draw many chances to repeat a name or pick one outside
        // countryNames.
        for (int i = 0; i < 200; i++)
        {
            game.reset(true);
            String[] names = (String[]) Phone.get(game, "opponentNames");
            assertEquals(5, new HashSet<>(Arrays.asList(names)).size());
            assertTrue(Arrays.asList((String[]) Phone.get(PenaltyShootout.class, "countryNames")).containsAll(Arrays.asList(names)));
        }
    }

    @Test
    public void missingStringsFileKeepsTheStrings()
    {
        String[] strings = AppMidlet.strings;
        // A resource that cannot be read must leave the same array in place, not null or an empty
        // one.
        AppMidlet.loadStrings("/missing.dat");
        assertSame(strings, AppMidlet.strings);
    }

    // the computer shoots into the goal with the keeper's marker at keeperX; returns its goals
    private int computerKick(int keeperX)
    {
        Actor aim = (Actor) Phone.get(game, "shotAimer");
        Actor keeper = (Actor) Phone.get(game, "keeperAimer");
        startComputerKick();
        aim.posX = 63 << 8;
        aim.posY = 45 << 8;
        keeper.posX = keeperX;
        keeper.posY = 45 << 8;
        // This one update runs with the threshold still 0, so the shot stays held. Raising the
        // threshold to 20000 afterwards lets it go.
        game.update(0);
        Phone.set(game, "budgetThreshold", 20000);
        playUntilResult();
        return PenaltyShootout.opponentGoals;
    }

    // the computer's aim at (x, y), paused for pause updates, heads for (tx, ty) through the 12
    // updates of a pause in a kick the computer takes; returns its target then
    private int[] wanderTarget(int pause, int x, int y, int tx, int ty)
    {
        Actor aim = (Actor) Phone.get(game, "shotAimer");
        startComputerKick();
        aim.posX = x << 8;
        aim.posY = y << 8;
        Phone.set(aim, "targetX", tx << 8);
        Phone.set(aim, "targetY", ty << 8);
        Phone.set(aim, "pauseTimer", pause);
        for (int i = 0; i < 12; i++)
        {
            game.update(0);
        }
        return new int[] {Phone.getInt(aim, "targetX"), Phone.getInt(aim, "targetY")};
    }

    // a kick the computer takes, its shot held back until the test lets it go
    private void startComputerKick()
    {
        // Setting playerKick to false before startRound makes the round that starts a kick the
        // computer takes.
        game.reset(false);
        Phone.set(game, "playerKick", false);
        Phone.call(game, "startRound");
        Phone.set(game, "budgetThreshold", 0);
    }

    private void playUntilResult()
    {
        // The limit of 200 updates ends the loop even if no result ever comes, so the assertions
        // that follow report the failure instead of hanging.
        for (int i = 0; i < 200 && Phone.getInt(game, "resultState") == 0; i++)
        {
            game.update(0);
        }
    }
}
