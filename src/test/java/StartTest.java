/*
 * Walks one game in name order from launch to exit, each test starting on the screen the previous
 * one left: the sound prompt and a repeated startApp, the splash, the menu, game options, sounds,
 * help and the exit question. The last test leaves the game loop ended and the MIDlet destroyed.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs that need no finished round, in the order a player meets them: one game for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static DanceCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Phone.start();
    }

    @Test
    public void job01_startShowsTheSoundPromptAndASecondStartOnlyShowsTheCanvas() {
        // The stub ad manager sets startMainApp when its start ad hands on, so true shows the
        // MIDlet began through it.
        assertTrue(VservManager.startMainApp);
        assertTrue(canvas.running);
        assertEquals(-2, canvas.state);
        String[] lines = (String[]) Phone.get(canvas, "wrappedLines");
        assertEquals("DO YOU WANT SOUND IN THE GAME?", (lines[0] + lines[1]).trim());
        assertSame(canvas, Phone.display().getCurrent());
        Thread thread = (Thread) Phone.get(canvas, "gameThread");

        // A second startApp keeps the same canvas and game thread and leaves the canvas current.
        Phone.midlet.startApp();
        Phone.settle();
        assertSame(canvas, Phone.midlet.canvas);
        assertSame(thread, Phone.get(canvas, "gameThread"));
        assertSame(canvas, Phone.display().getCurrent());
        // the emulator hides and shows the canvas again, which the game answers with its notice
        Phone.press(Phone.FIRE);
        assertEquals(-2, canvas.state);
    }

    @Test
    public void job02_yesTurnsMusicOnThenThreeSplashImagesLeadToTheMenu() {
        long start = System.currentTimeMillis();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(-1, canvas.state);
        // The yes answer sets savedSelection and volume level to 1 and moves to state -1, where
        // the splash images play.
        assertEquals(1, Phone.getInt(canvas, "savedSelection"));
        assertEquals(1, Phone.getInt(canvas, "volumeLevel"));
        Phone.waitFor(0, 10000);
        // The menu comes up within ten seconds but no sooner than six after the answer, with the
        // music not yet playing.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        assertNotEquals(Player.STARTED, Phone.player().getState());
    }

    @Test
    public void job03_menuWrapsAndOpensItemsWithFireOrTheLeftSoftKey() {
        // UP from item 0 wraps to item 6, and DOWN wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(6, Phone.getInt(canvas, "selectedItem"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt(canvas, "selectedItem"));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(5, canvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN, 5);
        // The left soft key opens the selected item just as FIRE does.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(11, canvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, canvas.state);
    }

    @Test
    public void job08_gameOptionsBackCommitsTheLevelTheNextRoundUses() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, canvas.state);
        // Options open on item 0; FIRE on the fifth level keeps the screen open, and the right
        // soft key commits it on the way back.
        assertEquals(0, Phone.getInt(canvas, "selectedItem"));
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(4, canvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, canvas.state);

        Phone.press(Phone.FIRE);
        assertEquals(20, canvas.state);
        Board board = (Board) Phone.get(canvas, "scoreKeeper");
        // Rise speed 6 and holdDelay 6 are the last row of RulesTest's level table.
        assertEquals(6, board.getRiseSpeed());
        assertEquals(6, Phone.getInt(board, "holdDelay"));
        Lane lane = ((Lane[]) Phone.get(board, "lanes"))[0];
        long end = System.currentTimeMillis() + 10000;
        while (Lane.getNotes(lane).isEmpty()) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.sleep(5);
        }
        Note note = (Note) Lane.getNotes(lane).elementAt(0);
        int y = note.getSprite().getY();
        // Waits for the first note in lane 0 to move once, so the difference is exactly one
        // update's rise.
        while (note.getSprite().getY() == y) {
            Phone.sleep(2);
        }
        assertEquals(y - 6, note.getSprite().getY());
        Phone.quitRound();
    }

    @Test
    public void job09_soundsSetTheVolumeAndMusicPlaysOnlyInARound() {
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(2, canvas.state);
        // Sounds opens on item 1 and two DOWNs raise the volume to 3, yet the menu keeps the music
        // stopped.
        assertEquals(1, Phone.getInt(canvas, "selectedItem"));
        Phone.press(Phone.DOWN, 2);
        assertEquals(3, Phone.getInt(canvas, "volumeLevel"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, canvas.state);
        assertNotEquals(Player.STARTED, Phone.player().getState());

        Player before = Phone.player();
        Phone.press(Phone.FIRE);
        // Starting a round makes a new Player, which plays until the pause.
        assertNotSame(before, Phone.player());
        Phone.waitForMusic(true);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMusic(false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, canvas.state);
        // Three UPs in sounds set savedSelection to 0, and after resuming the music stays off.
        Phone.press(Phone.UP, 3);
        assertEquals(0, Phone.getInt(canvas, "savedSelection"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, canvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(20, canvas.state);
        Phone.sleep(500);
        assertNotEquals(Player.STARTED, Phone.player().getState());
        Phone.quitRound();
    }

    @Test
    public void job10_helpScrollsWithinItsTextAndBackReturns() {
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(10, canvas.state);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt(canvas, "scrollOffset"));
        // last is the largest scrollOffset: with, say, 20 lines and 8 per page it is 12, and 15
        // DOWN presses still stop there.
        int last = Phone.getInt(canvas, "lineCount") - Phone.getInt(canvas, "linesPerPage");
        assertTrue(last > 0);
        Phone.press(Phone.DOWN, last + 3);
        assertEquals(last, Phone.getInt(canvas, "scrollOffset"));
        Phone.press(Phone.UP);
        assertEquals(last - 1, Phone.getInt(canvas, "scrollOffset"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, canvas.state);
    }

    @Test
    public void job13_exitAsksThenEndsTheLoopAndDestroysTheMidlet() throws InterruptedException {
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(23, canvas.state);
        // The right soft key answers no and returns to the menu; the left one answers yes.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, canvas.state);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(canvas.running);
        long end = System.currentTimeMillis() + 5000;
        // Destroying the MIDlet clears its context in the bridge; the test then waits for the game
        // thread to end and checks the music is off.
        while (MIDletBridge.getMIDletContext(Phone.midlet) != null) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.sleep(10);
        }
        Thread loop = (Thread) Phone.get(canvas, "gameThread");
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNotEquals(Player.STARTED, Phone.player().getState());
    }
}
