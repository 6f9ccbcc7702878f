/*
 * Checks single rules on the objects of a game that answered no to sound and waits in its menu,
 * calling judge, checkHit, updateNotes and the canvas's private methods directly. Each test starts
 * from a reset board; addNote builds notes by hand in lane 0, where y 23 counts as distance 0, so
 * a test sets each note's distance exactly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the game's own objects while it waits in its menu. */
public class RulesTest {
    static DanceCanvas canvas;
    static Board board;
    static Lane lane;

    @BeforeClass
    public static void startWithoutSound() {
        canvas = Phone.toMenu(Phone.SOFT_RIGHT);
        board = (Board) Phone.get(canvas, "scoreKeeper");
        lane = ((Lane[]) Phone.get(board, "lanes"))[0];
    }

    @Before
    public void clearBoard() {
        board.reset();
    }

    static Note addNote(int y) {
        Sprite sprite = new Sprite(board.getArrowImage(0), 30, 30);
        sprite.setPosition(3, y);
        board.getLayers().insert(sprite, 0);
        Note note = new Note(lane, sprite, lane);
        Lane.getNotes(lane).addElement(note);
        return note;
    }

    static void judge(int distance, int score, String word) {
        // The score is cumulative across calls, so each expected score includes every earlier
        // rating.
        board.judge(distance, lane);
        assertEquals(score, board.getScore());
        assertEquals(word, Phone.get(lane, "message"));
    }

    @Test
    public void noOnTheSoundPromptKeepsMusicOffInARound() {
        assertEquals(0, Phone.getInt(canvas, "savedSelection"));
        Phone.press(Phone.FIRE);
        assertEquals(20, canvas.state);
        Phone.waitUntil("slideOffset", 88, 5000);
        assertNotEquals(Player.STARTED, Phone.player().getState());
        Phone.quitRound();
    }

    @Test
    public void judgeRatesEachBandAndOnlyPerfectAndGreatBuildTheCombo() {
        // Bands traced: 3 gives +10, 4 and 8 give +6, 9 and 13 give +4, 14 and 19 give +2, and 20
        // costs 5, so the score runs 10, 16, 22, 26, 30, 32, 34, 29.
        judge(3, 10, "Perfect!");
        judge(4, 16, "Great!");
        judge(8, 22, "Great!");
        assertEquals(3, board.combo);
        // A Good breaks the run, yet the best combo of 3 stays.
        judge(9, 26, "Good");
        assertEquals(0, board.combo);
        judge(13, 30, "Good");
        judge(14, 32, "Okay");
        judge(19, 34, "Okay");
        judge(20, 29, "Missed");
        assertEquals(3, board.getBestCombo());
        // the word stays up for ten updates
        FlashTimer shown = (FlashTimer) Phone.get(lane, "flashTimer");
        for (int i = 0; i < 10; i++) {
            assertTrue(shown.getRemaining() != 0);
            lane.updateNotes();
        }
        assertEquals(0, shown.getRemaining());
        // Four Perfects in a row set a new best of 4, and the counts include every call above: 1 +
        // 4 Perfects, 2 Greats, 2 Goods, 2 Okays and 1 Missed.
        for (int i = 0; i < 4; i++) {
            board.judge(0, lane);
        }
        assertEquals(4, board.getBestCombo());
        assertEquals(5, board.getPerfectCount());
        assertEquals(2, board.getGreatCount());
        assertEquals(2, board.getGoodCount());
        assertEquals(2, board.getOkayCount());
        assertEquals(1, board.getMissedCount());
    }

    @Test
    public void aPressJudgesAtMostTwoNotesAndStopsAfterACloseOne() {
        // Oldest first: the note 30 away is Missed and the one 10 away Good, then the press stops,
        // leaving the note at 23 unjudged.
        addNote(23 + 30);
        addNote(23 + 10);
        addNote(23);
        lane.checkHit();
        assertEquals(1, board.getMissedCount());
        assertEquals(1, board.getGoodCount());
        assertEquals(0, board.getPerfectCount());

        board.reset();
        // The Good at 10 away ends the press, so the note 1 away is never rated Perfect.
        addNote(23 + 10);
        addNote(23 + 1);
        lane.checkHit();
        assertEquals(1, board.getGoodCount());
        assertEquals(0, board.getPerfectCount());

        board.reset();
        // Notes 60 and 50 away are not rated, and the note at 23 is not reached either, so the
        // score stays 0.
        addNote(23 + 60);
        addNote(23 + 50);
        addNote(23);
        lane.checkHit();
        assertEquals(0, board.getScore());

        // a judged note is not judged by the next press while it plays out
        board.reset();
        addNote(23 + 10);
        lane.checkHit();
        lane.checkHit();
        assertEquals(1, board.getGoodCount());
        assertEquals(4, board.getScore());
    }

    @Test
    public void spawningStopsAtAHundredNotesAndANoteRisingPastIsMissed() {
        assertTrue(board.isActive());
        for (int i = 0; i < 99; i++) {
            board.countSpawn();
        }
        assertTrue(board.isActive());
        board.countSpawn();
        assertFalse(board.isActive());

        board.setRiseSpeed(2);
        // At rise speed 2 the note at y -5 survives one update and leaves on the second, counted
        // as Missed without adding a spawn.
        addNote(-5);
        lane.updateNotes();
        assertEquals(1, lane.getNoteCount());
        lane.updateNotes();
        assertEquals(0, lane.getNoteCount());
        assertEquals(1, board.getMissedCount());
        assertEquals(100, board.getSpawnCount());
    }

    @Test
    public void speedLevelsSetTheRiseAndTheGapAfterASpawn() {
        // Each row is level, rise speed, holdDelay; levels 1 and 2 share rise 2 but wait 12 and 10
        // updates.
        int[][] levels = {{1, 2, 12}, {2, 2, 10}, {3, 4, 8}, {4, 5, 7}, {5, 6, 6}};
        for (int i = 0; i < levels.length; i++) {
            Phone.call(canvas, "setSpeedLevel", Integer.valueOf(levels[i][0]));
            assertEquals(levels[i][1], board.getRiseSpeed());
            assertEquals(levels[i][2], Phone.getInt(board, "holdDelay"));
        }
        Phone.call(canvas, "setSpeedLevel", Integer.valueOf(1));
        board.reset();
        int updates = 0;
        while (board.getSpawnCount() == 0) {
            assertTrue(++updates < 1000);
            board.update();
        }
        assertEquals(1, board.getSpawnCount());
        // With holdDelay 12 at level 1, twelve more updates pass without a second spawn, and the
        // next still comes within 1000 updates.
        for (int i = 0; i < 12; i++) {
            board.update();
        }
        assertEquals(1, board.getSpawnCount());
        for (updates = 0; board.getSpawnCount() == 1; updates++) {
            assertTrue(updates < 1000);
            board.update();
        }
    }

    static void type(int key, String expected) {
        // Name entry acts on key release, so keyReleased alone types; trim drops the space
        // padding.
        canvas.keyReleased(key);
        char[] name = (char[]) Phone.get(canvas, "nameChars");
        assertEquals(expected, new String(name).trim());
    }

    @Test
    public void multiTapCyclesLettersThenTheDigitWithinASecond() {
        Phone.set(canvas, "enteringName", Boolean.TRUE);
        try {
            type(Canvas.KEY_NUM2, "A");
            type(Canvas.KEY_NUM2, "B");
            type(Canvas.KEY_NUM2, "C");
            // The fourth quick press gives the digit and the fifth wraps to A; after the 1.1 s
            // pause the same key starts a new character.
            type(Canvas.KEY_NUM2, "2");
            type(Canvas.KEY_NUM2, "A");
            Phone.sleep(1100);
            type(Canvas.KEY_NUM2, "AA");
            String[] seven = {"P", "Q", "R", "S", "7"};
            String[] nine = {"W", "X", "Y", "Z", "9"};
            for (int i = 0; i < 5; i++) {
                type(Canvas.KEY_NUM7, "AA" + seven[i]);
            }
            for (int i = 0; i < 5; i++) {
                type(Canvas.KEY_NUM9, "AA7" + nine[i]);
            }
            // 1 adds a dash on every press instead of cycling; with six characters the name is
            // full, so 8 adds nothing until the left soft key deletes the last one.
            type(Canvas.KEY_NUM1, "AA79-");
            type(Canvas.KEY_NUM1, "AA79--");
            type(Canvas.KEY_NUM8, "AA79--");
            type(Phone.SOFT_LEFT, "AA79-");
            type(Canvas.KEY_NUM8, "AA79-T");
        } finally {
            // Reset even when an assertion fails, so later tests do not start in name entry.
            Phone.set(canvas, "enteringName", Boolean.FALSE);
        }
    }

    static int[] save(int score) {
        assertTrue(((Boolean) Phone.call(canvas, "qualifiesHighScore", Integer.valueOf(score))).booleanValue());
        Phone.call(canvas, "saveHighScore", Integer.valueOf(score));
        return (int[]) Phone.get(canvas, "highScores");
    }

    @Test
    public void scoreTablesKeepTheBestFiveHighestFirst() {
        int[] scores = {30, 10, 50, 20, 40};
        for (int i = 0; i < scores.length; i++) {
            save(scores[i]);
        }
        assertArrayEquals(new int[]{50, 40, 30, 20, 10}, (int[]) Phone.get(canvas, "highScores"));
        // Saved out of order, the table still runs highest first; with 10 lowest of five, 9 does
        // not qualify, while 25 goes in fourth and pushes 10 out.
        assertFalse(((Boolean) Phone.call(canvas, "qualifiesHighScore", Integer.valueOf(9))).booleanValue());
        assertArrayEquals(new int[]{50, 40, 30, 25, 20}, save(25));
        assertFalse(((Boolean) Phone.call(canvas, "qualifiesCombo", Integer.valueOf(0))).booleanValue());
        assertTrue(((Boolean) Phone.call(canvas, "qualifiesCombo", Integer.valueOf(1))).booleanValue());
    }

    static String[] wrap(String text) {
        // wrapText fills wrappedLines and returns how many of its entries are in use, so only that
        // many are copied.
        int count = ((Integer) Phone.call(canvas, "wrapText", text, Integer.valueOf(166), Integer.valueOf(1))).intValue();
        String[] lines = new String[count];
        System.arraycopy((String[]) Phone.get(canvas, "wrappedLines"), 0, lines, 0, count);
        return lines;
    }

    @Test
    public void textWrapsAtTildesAndBeforeTheWidth() {
        // A tilde forces a break, and a double tilde adds no empty line between TWO and THREE.
        assertArrayEquals(new String[]{"ONE", "TWO", "THREE"}, wrap("ONE~TWO~~THREE"));
        int step = Phone.getInt(canvas, "charWidth") + 1;
        String words = "DANCE WITH THE ARROWS AS THEY RISE, AND KEEP THE COMBO GOING TO LIGHT THE FLOOR";
        String[] lines = wrap(words);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each character advances charWidth + 1 pixels; the check lets the last character of a
            // line start just under 166.
            assertTrue(lines[i], (lines[i].length() - 1) * step < 166);
            if (i < lines.length - 1) {
                assertTrue(lines[i], lines[i].endsWith(" ") || lines[i].endsWith(","));
            }
            joined.append(lines[i]);
        }
        // Lines break after a space or comma and keep it, so joining them gives back the text
        // unchanged.
        assertEquals(words, joined.toString());
        String[] cut = wrap("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        assertTrue(cut.length > 1);
        // Fifty letters with no break point are cut inside the word over two or three lines, and
        // none is lost.
        assertEquals(50, (cut[0] + cut[1] + (cut.length > 2 ? cut[2] : "")).length());
    }

    static void frame() {
        // Does by hand one update's key bookkeeping: the old Now becomes Prev and Now takes
        // getKeyStates; as the test shows, isKeyDown reports a bit only when it is in Now but not
        // in Prev.
        Phone.set(canvas, "keyStatesPrev", Phone.get(canvas, "keyStatesNow"));
        Phone.set(canvas, "keyStatesNow", Integer.valueOf(canvas.getKeyStates()));
    }

    @Test
    public void aHeldKeyIsReportedDownOnlyOnItsFirstFrame() {
        frame();
        Phone.display().keyPressed(Phone.LEFT);
        frame();
        assertTrue(canvas.isKeyDown(GameCanvas.LEFT_PRESSED));
        frame();
        assertFalse(canvas.isKeyDown(GameCanvas.LEFT_PRESSED));
        Phone.display().keyReleased(Phone.LEFT);
        // Two frames after the release clear both Now and Prev, so the next press is a fresh first
        // frame.
        frame();
        frame();
        Phone.display().keyPressed(Phone.LEFT);
        frame();
        assertTrue(canvas.isKeyDown(GameCanvas.LEFT_PRESSED));
        Phone.display().keyReleased(Phone.LEFT);
        Phone.settle();
    }
}
