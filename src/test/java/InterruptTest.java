/*
 * Showing another screen during a round pauses it in state 1 with the music stopped, even after
 * the canvas returns; over help (state 10) it shows state 30, which FIRE clears.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest {

    @Test
    public void job12_hidingTheCanvasPausesARoundAndShowsANoticeOverOtherScreens() {
        DanceCanvas canvas = Phone.toMenu(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitForMusic(true);
        Phone.show(new Form("Incoming call"));
        assertEquals(1, canvas.state);
        Phone.waitForMusic(false);
        Phone.show(canvas);
        assertEquals(1, canvas.state);
        Phone.show(new Form("Incoming call"));
        assertEquals(1, canvas.state);
        Phone.show(canvas);

        // From the pause menu, DOWN twice, FIRE and the left soft key quit to the menu; four DOWNs
        // and FIRE then open help.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(10, canvas.state);
        Phone.show(new Form("Incoming call"));
        assertEquals(30, canvas.state);
        Phone.show(canvas);
        Phone.press(Phone.FIRE);
        assertEquals(10, canvas.state);
    }
}
