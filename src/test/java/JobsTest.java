/*
 * Drives each job of the game through the emulator as a player would. Keys are sent through Phone,
 * and the test waits for the canvas loop to act on them. All tests share the one running MIDlet,
 * so each one first walks to the screen it needs through Phone.toLevelMenu or Phone.startMatch.
 * NAME_ASCENDING fixes the job01 to job10 order, which matters because job10 destroys the app and
 * stops the loop for good.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, run on the emulator's headless device the way a player drives it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    @Test
    public void job01StartShowsLevelMenuWithTitleTrack()
    {
        // The strings file must load all 29 entries, with the round label at index 27.
        assertEquals(29, AppMidlet.strings.length);
        assertEquals("Round ", AppMidlet.strings[27]);
        Phone.toLevelMenu();
        // Opening the level menu calls playMidi(0), so the next track is the title track, 0.
        assertEquals(0, Phone.getInt(MidiCanvas.class, "nextTrack"));
        int frame = MainCanvas.frameCounter;
        // Frames still counting after the menu opens show that the loop is running.
        Phone.waitFor(() -> MainCanvas.frameCounter > frame + 2);
    }

    @Test
    public void job02LevelPicksTargetAndTrail()
    {
        Phone.toLevelMenu();
        // DOWN moves the menu choice from 0 to 1, so FIRE starts level 1.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.state == 1);
        assertEquals(1, MainCanvas.selectedLevel);
        assertEquals(3, Actor.trailLength);
        SpriteSheet[] frames = (SpriteSheet[]) Phone.get(Phone.get(Phone.game, "shotAimer"), "frames");
        // On level 1 the aim draws the target2 sprite as its first frame and trails three
        // positions behind it.
        assertSame(Phone.get(Phone.game, "target2"), frames[0]);
    }

    @Test
    public void job03NewGameShowsRoundPanelUntilAKey()
    {
        Phone.startMatch();
        // State 6 is the round panel, and a new game starts at round 0 with a score of 0.
        assertEquals(6, Phone.getInt(Phone.game, "state"));
        assertEquals(0, Phone.getInt(Phone.game, "round"));
        assertEquals(0, PenaltyShootout.score);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> Phone.getInt(Phone.game, "state") == 0);
    }

    @Test
    public void job04PenaltyIsAimedShotAndMarked()
    {
        Phone.startMatch();
        Phone.tap(Phone.FIRE);
        Actor aim = (Actor) Phone.get(Phone.game, "shotAimer");
        // KEY_NUM9 becomes the diagonal bit 0x10000. Holding it for 600 ms, about ten 60 ms
        // frames, must move the aim right of x 66 and below y 55.
        Phone.keys().keyPressed(Canvas.KEY_NUM9);
        Phone.sleep(600);
        assertTrue(aim.posX > 66 << 8 && aim.posY > 55 << 8);
        Phone.keys().keyReleased(Canvas.KEY_NUM9);
        // The first FIRE closed the round panel, and this one shoots. Game state 1 is then the
        // computer's kick.
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> Phone.getInt(Phone.game, "state") == 1);
        // the computer kicks next, and the player's kick is marked in the first row
        assertEquals(0xE6E600, markAt(1) & 0xFFFFFF);
        assertEquals(0x3C3C3C, markAt(9) & 0xFFFFFF);
        assertEquals(0, PenaltyShootout.opponentGoals);
    }

    @Test
    public void job05KeeperIsSteeredAndComputerShoots()
    {
        Phone.startMatch();
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> Phone.getInt(Phone.game, "state") == 1);
        Actor keeper = (Actor) Phone.get(Phone.game, "keeperAimer");
        // KEY_NUM4 is the left bit 8, which moves the keeper's marker until its x falls below 50.
        Phone.keys().keyPressed(Canvas.KEY_NUM4);
        Phone.waitFor(() -> keeper.posX < 50 << 8);
        Phone.keys().keyReleased(Canvas.KEY_NUM4);
        // The game's state goes back to 0, the player's kick, only after the computer's shot is
        // done. Its mark then shows at x 9.
        Phone.waitFor(() -> Phone.getInt(Phone.game, "state") == 0);
        assertEquals(0xE6E600, markAt(9) & 0xFFFFFF);
    }

    @Test
    public void job06MatchEndsLeadToNextOpponentChampionOrGameOver()
    {
        Phone.startMatch();
        Phone.holdLoop();
        // A 3 to 0 lead with the computer's kick taken wins, which moves the round on and shows
        // the panel again while the canvas stays in the match.
        Phone.judgeKicks(2, false, 3, 0);
        assertEquals(1, Phone.getInt(Phone.game, "round"));
        assertEquals(6, Phone.getInt(Phone.game, "state"));
        assertEquals(1, MainCanvas.state);
        // Winning with the round set to 4 gives the champion screen, 21, instead of a next
        // opponent.
        Phone.set(Phone.game, "round", 4);
        Phone.judgeKicks(2, false, 3, 0);
        assertEquals(21, MainCanvas.state);
        MainCanvas.state = 1;
        Phone.judgeKicks(2, false, 0, 3);
        assertEquals(3, MainCanvas.state);
        MainCanvas.paused = false;
        // On the game-over screen any pressed key returns to the level menu, state 2.
        Phone.tap(Canvas.KEY_NUM5);
        Phone.waitFor(() -> MainCanvas.state == 2);
    }

    @Test
    public void job07OptionsMenuContinuesAndQuits()
    {
        Phone.startMatch();
        Phone.openOptions();
        // The first options item is the continue label. Choosing it returns to the match.
        assertEquals(AppMidlet.strings[10], Phone.canvas.optionsMenu[0]);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.state == 1);
        Phone.openOptions();
        // Two DOWNs reach item 2, which chooseMenuItem treats as going back to the level menu.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.state == 2);
    }

    @Test
    public void job08MusicIsSwitchedOffAndOn()
    {
        Phone.startMatch();
        Phone.openOptions();
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> !MidiCanvas.musicEnabled);
        // Item 1's label swaps between strings 14 and 13 as the music goes off and on. The menu
        // stays open through both toggles.
        assertEquals(AppMidlet.strings[14], Phone.canvas.optionsMenu[1]);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> MidiCanvas.musicEnabled);
        assertEquals(AppMidlet.strings[13], Phone.canvas.optionsMenu[1]);
        assertEquals(14, MainCanvas.state);
    }

    @Test
    public void job09PauseOpensOptionsOnReturn()
    {
        Phone.startMatch();
        // Showing another screen hides the canvas. Frames must then stop counting for 300 ms, five
        // frames' time.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor(() -> MainCanvas.paused);
        int frame = MainCanvas.frameCounter;
        Phone.sleep(300);
        assertEquals(frame, MainCanvas.frameCounter);
        Phone.display().setCurrent(Phone.canvas);
        Phone.waitFor(() -> MainCanvas.state == 14);
        // Coming back, the loop has already used the resume request and cleared it.
        assertFalse(MainCanvas.resumeRequested);

        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.state == 1);
        // Pausing the app through the emulator's bridge must also end up in the options menu.
        MIDletBridge.getMIDletAccess(AppMidlet.instance).pauseApp();
        Phone.waitFor(() -> MainCanvas.state == 14);
    }

    @Test
    public void job10EndStopsTheLoop() throws Exception
    {
        Phone.toLevelMenu();
        MIDletBridge.getMIDletAccess(AppMidlet.instance).destroyApp(true);
        assertFalse(Phone.canvas.running);
        // Waiting 200 ms lets a frame already under way finish before the counter is read.
        Phone.sleep(200);
        int frame = MainCanvas.frameCounter;
        Phone.sleep(300);
        assertEquals(frame, MainCanvas.frameCounter);
    }

    private static int markAt(int x)
    {
        int[] pixel = new int[1];
        ((Image) Phone.get(Phone.game, "scoreboardImage")).getRGB(pixel, 0, 1, x + 2, 13, 1, 1);
        return pixel[0];
    }
}
