/*
 * Plays one round at the fastest level as five ordered steps that share the canvas and its Board,
 * so each step starts on the screen the previous one left. Setup commits the level and starts the
 * round; the steps then try the pause menu, play every note by watching sprite positions, and
 * follow the results through name entry to the record stores and a new canvas that reads them
 * back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One whole round at the fastest level, from the pause menu to the saved high score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    /**
     * Same order as the Board's lanes array, so step 2 presses LANE_KEYS[i] for lanes[i].
     */
    static final int[] LANE_KEYS = {Phone.LEFT, Phone.DOWN, Phone.UP, Phone.RIGHT};
    static DanceCanvas canvas;
    static Board board;

    @BeforeClass
    public static void startRound() {
        canvas = Phone.toMenu(Phone.SOFT_LEFT);
        board = (Board) Phone.get(canvas, "scoreKeeper");
        // FASTEST keeps the round short
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Four DOWNs reach the last level in game options, and the right soft key leaves them and
        // commits it, as StartTest shows with rise speed 6.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(20, canvas.state);
    }

    /** The oldest note of the lane that no press has judged yet, or null. */
    static Note risingNote(Lane lane) {
        Vector notes = Lane.getNotes(lane);
        // The game thread can drop notes while this loop reads the Vector, so an index that has
        // gone past the end ends the scan with null instead of failing the test.
        try {
            for (int i = 0; i < notes.size(); i++) {
                Note note = (Note) notes.elementAt(i);
                if (!((Boolean) Phone.get(note, "launched")).booleanValue()) {
                    return note;
                }
            }
        } catch (ArrayIndexOutOfBoundsException removedMeanwhile) {
        }
        return null;
    }

    @Test
    public void step1_job11_pauseMenuResumesWithoutTheCurtainAndAsksBeforeQuitting() {
        // slideOffset must still be 88 right after resuming, so the curtain is not replayed; the
        // music has to be playing before the pause can show it stopping.
        Phone.waitUntil("slideOffset", 88, 5000);
        Phone.waitForMusic(true);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, canvas.state);
        Phone.waitForMusic(false);
        Phone.press(Phone.FIRE);
        assertEquals(20, canvas.state);
        assertEquals(88, Phone.getInt(canvas, "slideOffset"));

        // The pause menu's second item opens state 2 and its third the quit question, state 22;
        // the right soft key backs out of either into state 1, and FIRE there resumes.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, canvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, canvas.state);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(22, canvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, canvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(20, canvas.state);
    }

    @Test
    public void step2_job04_pressesAreJudgedAndBuildTheComboUntilAHundredNotesHaveRisen() {
        Lane[] lanes = (Lane[]) Phone.get(board, "lanes");
        Note[] pressedFor = new Note[4];
        // Plays as a player would: a lane's key goes down when its oldest unjudged note is within
        // 3 pixels of y 23, which RulesTest rates Perfect, and up once that note is judged or
        // gone, for at most two minutes.
        long end = System.currentTimeMillis() + 120000;
        while (canvas.state == 20 && System.currentTimeMillis() < end) {
            for (int i = 0; i < 4; i++) {
                Note note = risingNote(lanes[i]);
                if (pressedFor[i] != null) {
                    if (note != pressedFor[i]) {
                        // Raw display events keep the key held across polls; Phone.press would
                        // release it at once.
                        Phone.display().keyReleased(LANE_KEYS[i]);
                        pressedFor[i] = null;
                    }
                } else if (note != null && Math.abs(note.getSprite().getY() - 23) <= 3) {
                    Phone.display().keyPressed(LANE_KEYS[i]);
                    pressedFor[i] = note;
                }
            }
            Phone.sleep(2);
        }
        assertEquals(21, canvas.state);
        // Exactly 100 notes spawn and none remain on the board; the bound of 80 leaves room for
        // some lesser ratings.
        assertEquals(100, board.getSpawnCount());
        assertEquals(0, board.getTotalNotes());
        assertTrue(board.getPerfectCount() + board.getGreatCount() > 80);
        assertTrue(board.getBestCombo() > 80);
        assertNotNull(Phone.get(canvas, "pillarSprites"));
        assertNotNull(Phone.get(canvas, "discoSprite"));
        assertTrue(((int[]) Phone.get(canvas, "glitterY"))[0] != 0);
    }

    @Test
    public void step3_job05_resultsFollowTheClosingCurtainAndContinueGoesOn() {
        // The results follow once slideOffset reaches 0; with the five counts summing to 100,
        // every spawned note got exactly one rating.
        Phone.waitUntil("slideOffset", 0, 8000);
        assertEquals(1000, board.getEnergy());
        assertEquals(100, board.getPerfectCount() + board.getGreatCount() + board.getGoodCount()
                + board.getOkayCount() + board.getMissedCount());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(12, canvas.state);
    }

    @Test
    public void step4_job06_theEnteredNameIsSavedToBothRecordStores() throws Exception {
        // Quick presses cycle a key's letters, so 2 twice gives B, then 1 adds a dash and 9 a W;
        // nameChars keeps six characters, padded with spaces.
        Phone.press(Canvas.KEY_NUM2, 2);
        Phone.press(Canvas.KEY_NUM1);
        Phone.press(Canvas.KEY_NUM9);
        assertEquals("B-W   ", new String((char[]) Phone.get(canvas, "nameChars")));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, canvas.state);
        assertEquals(board.getScore(), storedScore("HighScoreSnake", "B-W   "));
        assertEquals(board.getBestCombo(), storedScore("HighCombosSnake", "B-W   "));
    }

    @Test
    public void step5_job07_highScoresShowTheTablesAsARestartReadsThem() {
        Phone.press(Phone.FIRE);
        assertTrue(((Boolean) Phone.get(canvas, "showScores")).booleanValue());
        int[] scores = (int[]) Phone.get(canvas, "highScores");
        assertEquals(board.getScore(), scores[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, canvas.state);

        // A new canvas on the same MIDlet reads its tables from the stores, so equal arrays show
        // the saved rows come back in the same order.
        DanceCanvas restarted = new DanceCanvas(Phone.midlet);
        assertArrayEquals(scores, (int[]) Phone.get(restarted, "highScores"));
        assertArrayEquals((String[]) Phone.get(canvas, "highScoreNames"), (String[]) Phone.get(restarted, "highScoreNames"));
        assertArrayEquals((int[]) Phone.get(canvas, "comboScores"), (int[]) Phone.get(restarted, "comboScores"));
    }

    /** The score stored under the name, read from the record store itself. */
    static int storedScore(String store, String name) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            // No filter and no comparator: every record is visited once, in no set order, each an
            // int score followed by a UTF name.
            RecordEnumeration all = records.enumerateRecords(null, null, false);
            while (all.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(all.nextRecord()));
                int score = in.readInt();
                if (in.readUTF().equals(name)) {
                    return score;
                }
            }
        } finally {
            // Runs on the early return too, so a found score never leaves the store open.
            records.closeRecordStore();
        }
        throw new AssertionError(name + " not in " + store);
    }
}
